// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class Environment {
    private static final AssetMap<Environment> ASSETS = new AssetMap<>();
    private final String id;

    public Environment(String id) { this.id = id; }

    public static AssetMap<Environment> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
