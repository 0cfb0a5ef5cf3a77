// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.container;

/** Cover blocks of a biome; the stand-in's base biomes have none. */
public class CoverContainer {
    public static class CoverContainerEntry {}

    public CoverContainer(CoverContainerEntry[] entries) {}
}
