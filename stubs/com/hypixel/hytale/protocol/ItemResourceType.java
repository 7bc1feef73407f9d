/* Stand-in for the game server API (not part of the plug-in): a resource an item counts as (e.g. fuel), with its amount. */
package com.hypixel.hytale.protocol;

public class ItemResourceType {
    public String id;
    public int quantity;

    public ItemResourceType(String id, int quantity) {
        this.id = id;
        this.quantity = quantity;
    }
}
