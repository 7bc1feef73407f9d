/* Stand-in for the game server API (not part of the plug-in): damage cause assets. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

public class DamageCause {
    private static final DefaultAssetMap<DamageCause> ASSETS = new DefaultAssetMap<>();

    static {
        for (String id : new String[]{"Physical", "Projectile", "Fall", "Drowning", "Fire", "Suffocation",
                "Poison", "Environment", "Command", "OutOfWorld"}) {
            ASSETS.putAsset(id, new DamageCause(id));
        }
    }

    private final String id;

    public DamageCause(String id) { this.id = id; }

    public static DefaultAssetMap<DamageCause> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
