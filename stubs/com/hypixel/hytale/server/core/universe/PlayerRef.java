/* Stand-in for the game server API (not part of the plug-in): a connected player's handle (component of the player entity). */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);
    private final UUID uuid;
    private final String username;
    private final boolean op;
    private final PacketHandler packetHandler;
    private volatile Ref<EntityStore> reference;
    /** Nodes set for this player on the server: granted (true) or denied (false); an unset node takes the default. */
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    /** Stand-in constructor: an operator holds every permission. */
    public PlayerRef(UUID uuid, String username, boolean op) {
        this.uuid = uuid;
        this.username = username;
        this.op = op;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    @Override
    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    @Override
    public String getDisplayName() { return username; }

    @Override
    public boolean hasPermission(String node) { return hasPermission(node, false); }

    @Override
    public boolean hasPermission(String node, boolean defaultValue) { return permissions.getOrDefault(node, op || defaultValue); }

    /** Stand-in: grants or denies a node for this player (console line `perm NAME +node|-node`). */
    public void setPermission(String node, boolean granted) { permissions.put(node, granted); }

    @Override
    public void sendMessage(Message message) { Out.say(username, "chat: " + message); }

    /** The player's entity, null while the player is not in a world. */
    @Nullable
    public Ref<EntityStore> getReference() { return reference; }

    /** Stand-in member: set when the player entity enters or leaves a world. */
    public void setReference(@Nullable Ref<EntityStore> reference) { this.reference = reference; }

    public PacketHandler getPacketHandler() { return packetHandler; }

    @Nullable
    public <T> T getComponent(ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = reference;
        return ref == null ? null : ref.getStore().getComponent(ref, type);
    }

    @Override
    public String toString() { return "PlayerRef(" + username + ")"; }
}
