// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.biome;

/** The biomes of a zone; the stand-in has one, everywhere. */
public class BiomePatternGenerator {
    private final Biome[] biomes;

    public BiomePatternGenerator(Biome[] biomes) { this.biomes = biomes; }

    public Biome getBiomeAt(int x, int z) { return biomes[0]; }
}
