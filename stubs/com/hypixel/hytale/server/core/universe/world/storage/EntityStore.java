/* Stand-in for the game server API (not part of the plug-in): the entity store of one world. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.atomic.AtomicInteger;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store;
    private final AtomicInteger nextNetworkId = new AtomicInteger(1);

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    public Store<EntityStore> getStore() { return store; }

    public World getWorld() { return world; }

    /** The next free network id of an entity in this world. */
    public int takeNextNetworkId() { return nextNetworkId.getAndIncrement(); }
}
