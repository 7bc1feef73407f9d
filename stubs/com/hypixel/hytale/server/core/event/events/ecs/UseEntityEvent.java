/* Stand-in for the game server API (not part of the plug-in): ECS event when a player uses (F key) an entity. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class UseEntityEvent extends EcsEvent {
    private final Ref<EntityStore> target;

    public UseEntityEvent(Ref<EntityStore> target) { this.target = target; }

    public Ref<EntityStore> getTarget() { return target; }
}
