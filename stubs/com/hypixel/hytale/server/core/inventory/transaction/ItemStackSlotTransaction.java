/* Stand-in for the game server API (not part of the plug-in): the result of putting a stack into one slot. */
package com.hypixel.hytale.server.core.inventory.transaction;

public class ItemStackSlotTransaction {
    private final boolean succeeded;

    public ItemStackSlotTransaction(boolean succeeded) { this.succeeded = succeeded; }

    public boolean succeeded() { return succeeded; }
}
