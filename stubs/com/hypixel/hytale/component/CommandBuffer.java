/* Stand-in for the game server API (not part of the plug-in): component access handed to systems and interactions. */
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
    private final Store<ECS> store;

    public CommandBuffer(Store<ECS> store) { this.store = store; }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return store.getComponent(ref, type); }

    public ECS getExternalData() { return store.getExternalData(); }
}
