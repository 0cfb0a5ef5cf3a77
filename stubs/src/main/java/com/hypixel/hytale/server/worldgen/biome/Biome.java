// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.biome;

import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.worldgen.container.CoverContainer;
import com.hypixel.hytale.server.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.server.worldgen.container.LayerContainer;
import com.hypixel.hytale.server.worldgen.container.PrefabContainer;
import com.hypixel.hytale.server.worldgen.container.WaterContainer;

/**
 * How a biome's columns are made: solid where the height-threshold interpreter gives 1, filled with the
 * layer container's block; the environment container gives each column's environment.
 */
public class Biome {
    private IHeightThresholdInterpreter heightmapInterpreter;
    private NoiseProperty heightmapNoise;
    private LayerContainer layerContainer;
    private WaterContainer waterContainer;
    private CoverContainer coverContainer;
    private PrefabContainer prefabContainer;
    private EnvironmentContainer environmentContainer;

    public Biome(IHeightThresholdInterpreter heightmapInterpreter, LayerContainer layerContainer, EnvironmentContainer environmentContainer) {
        this.heightmapInterpreter = heightmapInterpreter;
        this.layerContainer = layerContainer;
        this.environmentContainer = environmentContainer;
    }

    public void generateColumn(int seed, int x, int z, WorldChunk chunk) {
        double columnNoise = heightmapInterpreter.getContext(seed, x, z);
        for (int y = 0; y < WorldChunk.HEIGHT; y++) {
            if (heightmapInterpreter.getThreshold(seed, x, z, y, columnNoise) >= 0.5f) chunk.setBlock(x, y, z, layerContainer.getFillBlock(), 0);
        }
        chunk.setEnvironment(x, z, environmentContainer.getEnvironmentAt(seed, x, z));
    }

    /** Top solid block of a column plus one, or 0 when the column is empty. */
    public int getSurfaceY(int seed, int x, int z) {
        double columnNoise = heightmapInterpreter.getContext(seed, x, z);
        for (int y = WorldChunk.HEIGHT - 1; y >= 0; y--) if (heightmapInterpreter.getThreshold(seed, x, z, y, columnNoise) >= 0.5f) return y + 1;
        return 0;
    }
}
