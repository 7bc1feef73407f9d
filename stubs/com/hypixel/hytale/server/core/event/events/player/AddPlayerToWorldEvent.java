/* Stand-in for the game server API (not part of the plug-in): a player's entity is about to enter a world. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class AddPlayerToWorldEvent {
    private final Holder<EntityStore> holder;

    public AddPlayerToWorldEvent(Holder<EntityStore> holder) { this.holder = holder; }

    public Holder<EntityStore> getHolder() { return holder; }
}
