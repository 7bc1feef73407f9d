/* Stand-in for the game server API (not part of the plug-in): a system that handles one kind of entity event. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public abstract class EntityEventSystem<ECS, E extends EcsEvent> implements ISystem<ECS> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public Class<E> getEventType() { return eventType; }

    public abstract void handle(Ref<ECS> ref, Store<ECS> store, CommandBuffer<ECS> commandBuffer, E event);
}
