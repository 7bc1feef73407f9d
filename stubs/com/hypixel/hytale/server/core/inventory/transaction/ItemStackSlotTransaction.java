/* Stand-in for the game server API (not part of the plug-in): the result of putting a stack into one slot. */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackSlotTransaction {
    private final boolean succeeded;
    private final short slot;
    private final ItemStack slotBefore;
    private final ItemStack slotAfter;

    public ItemStackSlotTransaction(boolean succeeded, short slot, ItemStack slotBefore, ItemStack slotAfter) {
        this.succeeded = succeeded;
        this.slot = slot;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    public boolean succeeded() { return succeeded; }

    public short getSlot() { return slot; }

    public ItemStack getSlotBefore() { return slotBefore; }

    public ItemStack getSlotAfter() { return slotAfter; }
}
