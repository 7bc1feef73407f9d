/* Stand-in for the game server API (not part of the plug-in): a reference to one entity of a store. */
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    private final Store<ECS> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS> getStore() { return store; }

    public int getIndex() { return index; }

    /** False once the entity was removed from its store. */
    public boolean isValid() { return valid; }

    void invalidate() { valid = false; }

    @Override
    public String toString() { return "Ref{" + index + (valid ? "" : ", removed") + "}"; }
}
