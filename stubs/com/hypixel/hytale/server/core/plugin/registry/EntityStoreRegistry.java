/* Stand-in for the game server API (not part of the plug-in): the entity-store systems a plug-in registered. */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntityStoreRegistry {
    private final List<ISystem<EntityStore>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(ISystem<EntityStore> system) { systems.add(system); }

    public List<ISystem<EntityStore>> getSystems() { return List.copyOf(systems); }
}
