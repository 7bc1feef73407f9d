/* Stand-in for the game server API (not part of the plug-in): a player connected (the entity is not in a world yet). */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerConnectEvent {
    private final PlayerRef playerRef;
    private final Holder<EntityStore> holder;

    public PlayerConnectEvent(PlayerRef playerRef, Holder<EntityStore> holder) {
        this.playerRef = playerRef;
        this.holder = holder;
    }

    public PlayerRef getPlayerRef() { return playerRef; }

    public Holder<EntityStore> getHolder() { return holder; }
}
