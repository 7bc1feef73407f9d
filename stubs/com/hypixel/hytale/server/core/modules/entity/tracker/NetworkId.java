/* Stand-in for the game server API (not part of the plug-in): the id by which clients know an entity. */
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NetworkId {
    private static final ComponentType<EntityStore, NetworkId> TYPE = new ComponentType<>(NetworkId.class);
    private final int id;

    public NetworkId(int id) { this.id = id; }

    public static ComponentType<EntityStore, NetworkId> getComponentType() { return TYPE; }

    public int getId() { return id; }
}
