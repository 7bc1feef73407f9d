/* Stand-in for the game server API (not part of the plug-in): the player entity component. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nullable;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);
    private final PlayerRef playerRef;
    private final Inventory inventory;
    private final WorldMapTracker worldMapTracker = new WorldMapTracker();
    private volatile World world;
    private volatile boolean removed;
    private PageManager pageManager;
    private HudManager hudManager;

    /** Stand-in constructor: the player as it enters the world. */
    public Player(PlayerRef playerRef, World world) {
        this.playerRef = playerRef;
        this.world = world;
        this.inventory = new Inventory(this);
    }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PlayerRef getPlayerRef() { return playerRef; }

    public UUID getUuid() { return playerRef.getUuid(); }

    /** The world the player is in; null once removed. */
    @Nullable
    public World getWorld() { return world; }

    public boolean wasRemoved() { return removed; }

    /** Marks the entity removed (it left the world). Returns false when it already was. */
    public boolean remove() {
        if (removed) return false;
        removed = true;
        world = null;
        return true;
    }

    public synchronized PageManager getPageManager() {
        if (pageManager == null) pageManager = new PageManager(this);
        return pageManager;
    }

    public synchronized HudManager getHudManager() {
        if (hudManager == null) hudManager = new HudManager(this);
        return hudManager;
    }

    public Inventory getInventory() { return inventory; }

    public WorldMapTracker getWorldMapTracker() { return worldMapTracker; }

    @Override
    public String toString() { return "Player(" + playerRef.getUsername() + ")"; }
}
