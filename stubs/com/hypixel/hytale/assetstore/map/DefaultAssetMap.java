/* Stand-in for the game server API (not part of the plug-in): loaded assets of one kind, by id and by load index. */
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DefaultAssetMap<T> {
    private final Map<String, T> assets = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<T> byIndex = Collections.synchronizedList(new ArrayList<>());

    @Nullable
    public T getAsset(String id) { return id == null ? null : assets.get(id); }

    @Nullable
    public T getAsset(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    /** The load index of the asset, -1 when unknown. */
    public int getIndex(String id) {
        T asset = getAsset(id);
        return asset == null ? -1 : byIndex.indexOf(asset);
    }

    public Map<String, T> getAssetMap() {
        synchronized (assets) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(assets));
        }
    }

    /** Stand-in member for the asset loading: adds (or replaces) an asset. */
    public synchronized void putAsset(String id, T asset) {
        T old = assets.put(id, asset);
        if (old != null) byIndex.set(byIndex.indexOf(old), asset);
        else byIndex.add(asset);
    }
}
