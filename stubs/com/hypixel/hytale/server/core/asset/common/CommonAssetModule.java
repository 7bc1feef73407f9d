/* Stand-in for the game server API (not part of the plug-in): the common assets that plug-ins add at run time. */
package com.hypixel.hytale.server.core.asset.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonAssetModule {
    private static final CommonAssetModule INSTANCE = new CommonAssetModule();
    private final Map<String, CommonAsset> assets = new ConcurrentHashMap<>();

    public static CommonAssetModule get() { return INSTANCE; }

    public void addCommonAsset(String pack, CommonAsset asset, boolean ignored) { assets.put(asset.getName(), asset); }
}
