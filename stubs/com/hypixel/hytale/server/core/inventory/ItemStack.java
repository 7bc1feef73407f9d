/* Stand-in for the game server API (not part of the plug-in): an amount of one item. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import javax.annotation.Nullable;

public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public boolean isEmpty() { return itemId == null || itemId.isBlank() || "Empty".equals(itemId) || quantity <= 0; }

    /** Not empty and naming a registered item. */
    public boolean isValid() { return !isEmpty() && getItem() != null; }

    public ItemStack withQuantity(int quantity) { return new ItemStack(itemId, quantity); }

    /** The item asset, null when the id is not registered. */
    @Nullable
    public Item getItem() { return itemId == null ? null : Item.getAssetMap().getAsset(itemId); }

    /** The block this item places, null for items that are no block. */
    @Nullable
    public String getBlockKey() {
        Item item = getItem();
        return item == null ? null : item.getBlockId();
    }

    @Override
    public String toString() { return itemId + " x" + quantity; }
}
