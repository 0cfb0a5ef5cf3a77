// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.container;

/** Prefabs a biome scatters; the stand-in's base biomes have none. */
public class PrefabContainer {
    public static class PrefabContainerEntry {}

    PrefabContainer(PrefabContainerEntry[] entries) {}
}
