// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class EntityEffect {
    private static final AssetMap<EntityEffect> ASSETS = new AssetMap<>();
    private final String id;

    public EntityEffect(String id) { this.id = id; }

    public static AssetMap<EntityEffect> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
