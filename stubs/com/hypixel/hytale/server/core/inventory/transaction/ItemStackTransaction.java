/* Stand-in for the game server API (not part of the plug-in): the result of adding a stack to a container. */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {
    private final boolean succeeded;
    private final ItemStack query;

    public ItemStackTransaction(boolean succeeded, ItemStack query) {
        this.succeeded = succeeded;
        this.query = query;
    }

    public boolean succeeded() { return succeeded; }

    public ItemStack getQuery() { return query; }
}
