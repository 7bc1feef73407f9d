/* Stand-in for the game server API (not part of the plug-in): item quality (rarity) assets. */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

public class ItemQuality {
    private static final DefaultAssetMap<ItemQuality> ASSETS = new DefaultAssetMap<>();

    static {
        for (String id : new String[]{"Default", "Junk", "Common", "Uncommon", "Rare", "Epic", "Legendary"}) {
            ASSETS.putAsset(id, new ItemQuality(id));
        }
    }

    private final String id;

    public ItemQuality(String id) { this.id = id; }

    public static DefaultAssetMap<ItemQuality> getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    @Override
    public String toString() { return id; }
}
