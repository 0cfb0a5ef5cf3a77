// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;

/** A block kind; "Empty" (index 0) is air. A container block gets an item container as its block entity. */
public class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();
    private final String id;
    private final boolean container;

    public BlockType(String id, boolean container) {
        this.id = id;
        this.container = container;
    }

    public static AssetMap<BlockType> getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    public boolean isContainer() { return container; }
}
