// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.assetstore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Loaded assets of one kind by id, each with a fixed index; an unknown id has the index Integer.MIN_VALUE. */
public class AssetMap<T> {
    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, Integer> indexes = new ConcurrentHashMap<>();
    private final Map<String, T> assets = new ConcurrentHashMap<>();

    public synchronized int register(String id, T asset) {
        Integer known = indexes.get(id);
        if (known != null) { byIndex.set(known, asset); assets.put(id, asset); return known; }
        byIndex.add(asset);
        indexes.put(id, byIndex.size() - 1);
        assets.put(id, asset);
        return byIndex.size() - 1;
    }

    public int getIndex(String id) { return id == null ? Integer.MIN_VALUE : indexes.getOrDefault(id, Integer.MIN_VALUE); }

    public synchronized T getAsset(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public T getAsset(String id) { return id == null ? null : assets.get(id); }

    /** The live map of assets by id. */
    public Map<String, T> getAssetMap() { return assets; }
}
