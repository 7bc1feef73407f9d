/* Stand-in for the game server API (not part of the plug-in): where an entity is. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent.class);
    private final Vector3d position;

    public TransformComponent(Vector3d position) { this.position = new Vector3d(position); }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    /** The live position (changes when the entity moves). */
    public Vector3d getPosition() { return position; }

    public void setPosition(Vector3d position) { this.position.set(position); }
}
