/* Replacement of the core plug-in (not part of the plug-in): a player's item containers. */
package com.draterel.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public final class PlayerInventoryAccess {
    private final Inventory inventory;

    private PlayerInventoryAccess(Inventory inventory) { this.inventory = inventory; }

    public static PlayerInventoryAccess of(Player player) { return new PlayerInventoryAccess(player.getInventory()); }

    public ItemContainer getHotbar() { return inventory == null ? null : inventory.getHotbar(); }

    public ItemContainer getStorage() { return inventory == null ? null : inventory.getStorage(); }

    /** Null when the player has no backpack. */
    public ItemContainer getBackpack() {
        ItemContainer b = inventory == null ? null : inventory.getBackpack();
        return b == null || b.getCapacity() <= 0 ? null : b;
    }
}
