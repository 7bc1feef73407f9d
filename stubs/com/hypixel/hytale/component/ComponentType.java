/* Stand-in for the game server API (not part of the plug-in): the key of one component class in an entity store. */
package com.hypixel.hytale.component;

public final class ComponentType<ECS, T> {
    private final Class<T> type;

    public ComponentType(Class<T> type) { this.type = type; }

    public Class<T> getTypeClass() { return type; }

    @Override
    public String toString() { return "ComponentType(" + type.getSimpleName() + ")"; }
}
