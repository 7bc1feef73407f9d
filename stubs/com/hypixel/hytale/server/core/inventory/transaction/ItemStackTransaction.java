/* Stand-in for the game server API (not part of the plug-in): the result of adding a stack to a container. */
package com.hypixel.hytale.server.core.inventory.transaction;

public class ItemStackTransaction {
    private final boolean succeeded;

    public ItemStackTransaction(boolean succeeded) { this.succeeded = succeeded; }

    public boolean succeeded() { return succeeded; }
}
