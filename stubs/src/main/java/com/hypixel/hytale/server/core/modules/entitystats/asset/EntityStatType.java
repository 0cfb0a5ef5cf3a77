// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.AssetMap;

public class EntityStatType {
    private static final AssetMap<EntityStatType> ASSETS = new AssetMap<>();
    private final String id;

    public EntityStatType(String id) { this.id = id; }

    public static AssetMap<EntityStatType> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
