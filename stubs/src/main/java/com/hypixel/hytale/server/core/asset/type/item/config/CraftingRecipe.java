// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class CraftingRecipe {
    private static final AssetMap<CraftingRecipe> ASSETS = new AssetMap<>();
    private final String id;

    public CraftingRecipe(String id) { this.id = id; }

    public static AssetMap<CraftingRecipe> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
