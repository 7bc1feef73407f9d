/* Stand-in for the game server API (not part of the plug-in): ECS event after a change of a player's item container. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class InventoryChangeEvent extends EcsEvent {
    private final ItemContainer itemContainer;

    public InventoryChangeEvent(ItemContainer itemContainer) { this.itemContainer = itemContainer; }

    public ItemContainer getItemContainer() { return itemContainer; }
}
