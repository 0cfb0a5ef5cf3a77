// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.zone;

import com.hypixel.hytale.server.worldgen.biome.BiomePatternGenerator;
import com.hypixel.hytale.server.worldgen.cave.CaveGenerator;

/** A zone of the world with its caves and biomes. */
public record Zone(CaveGenerator caveGenerator, BiomePatternGenerator biomePatternGenerator) {
}
