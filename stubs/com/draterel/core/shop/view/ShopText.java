/* Replacement of the core plug-in (not part of the plug-in): item display names and id prettifying. */
package com.draterel.core.shop.view;

import com.draterel.core.util.ItemUtils;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class ShopText {
    private ShopText() {}

    /** "Ingredient_Bar_Iron" -> "Ingredient Bar Iron". */
    public static String pretty(String id) { return ItemUtils.formatItemName(id); }

    public static String itemName(String itemId, PlayerRef viewer) { return ItemUtils.formatItemName(itemId); }

    /** Whether the server knows the item. */
    public static boolean exists(String itemId) {
        return itemId != null && !itemId.isBlank() && Item.getAssetMap().getAsset(itemId) != null;
    }
}
