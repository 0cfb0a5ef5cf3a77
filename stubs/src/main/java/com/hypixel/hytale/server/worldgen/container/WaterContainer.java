// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.container;

/** Water of a biome; the stand-in's base biomes have none. */
public class WaterContainer {
    public static class Entry {}

    public WaterContainer(Entry[] entries) {}
}
