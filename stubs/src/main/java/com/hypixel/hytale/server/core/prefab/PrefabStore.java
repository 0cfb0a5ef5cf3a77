// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.prefab;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The prefab folders of the loaded asset packs. */
public class PrefabStore {
    private static final PrefabStore INSTANCE = new PrefabStore();
    private final List<AssetPackPrefabPath> paths = new CopyOnWriteArrayList<>();

    public record AssetPackPrefabPath(Path prefabsPath) {}

    public static PrefabStore get() { return INSTANCE; }

    public void addAssetPack(Path prefabsPath) { paths.add(new AssetPackPrefabPath(prefabsPath)); }

    public List<AssetPackPrefabPath> getAllAssetPrefabPaths() { return paths; }
}
