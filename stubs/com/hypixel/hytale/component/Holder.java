/* Stand-in for the game server API (not part of the plug-in): the components of one entity. */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Holder<ECS> {
    private final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();

    public <T> T getComponent(ComponentType<ECS, T> type) {
        return type.getTypeClass().cast(components.get(type));
    }

    public <T> void putComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }
}
