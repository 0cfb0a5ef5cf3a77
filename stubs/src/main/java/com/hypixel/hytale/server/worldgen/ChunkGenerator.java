// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.biome.Biome;
import com.hypixel.hytale.server.worldgen.biome.BiomePatternGenerator;
import com.hypixel.hytale.server.worldgen.cave.CaveGenerator;
import com.hypixel.hytale.server.worldgen.cave.CaveType;
import com.hypixel.hytale.server.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.server.worldgen.container.LayerContainer;
import com.hypixel.hytale.server.worldgen.zone.Zone;
import com.hypixel.hytale.server.worldgen.zone.ZonePatternProvider;
import org.joml.Vector3d;

import java.util.UUID;

/** The base game's generator: one zone of one biome, plain flat stone up to y 63. */
public class ChunkGenerator implements IWorldGen {
    private static final int FLAT_HEIGHT = 64;
    private final ZonePatternProvider zonePatternProvider;

    public ChunkGenerator() {
        // This stub builds one zone holding one biome of plain stone, solid below y 64, with no
        // layers, caves or environments, and its thresholds ignore the seed and x/z, so every seed
        // gives the same flat world; the real Hytale generator shapes varied zones, biomes and
        // caves from the seed.
        Biome flat = new Biome(new Flat(), new LayerContainer(BlockType.getAssetMap().getIndex("Rock_Stone"), 0,
                new LayerContainer.StaticLayer[0], new LayerContainer.DynamicLayer[0]),
                new EnvironmentContainer(null, EnvironmentContainer.EnvironmentContainerEntry.EMPTY_ARRAY));
        zonePatternProvider = new ZonePatternProvider(new Zone[]{
                new Zone(new CaveGenerator(new CaveType[0]), new BiomePatternGenerator(new Biome[]{flat}))});
    }

    @Override
    public Holder<ChunkStore> generate(int seed, int chunkX, int chunkZ) {
        WorldChunk chunk = new WorldChunk(chunkX, chunkZ);
        for (int x = chunkX << 5; x < (chunkX + 1) << 5; x++)
            for (int z = chunkZ << 5; z < (chunkZ + 1) << 5; z++) biomeAt(x, z).generateColumn(seed, x, z, chunk);
        Holder<ChunkStore> holder = new Holder<>();
        holder.putComponent(WorldChunk.getComponentType(), chunk);
        return holder;
    }

    /** On top of the terrain at x/z 0. */
    @Override
    public Transform getSpawnPoint(World world, UUID player) {
        int y = biomeAt(0, 0).getSurfaceY((int) world.getWorldConfig().getSeed(), 0, 0);
        return new Transform(new Vector3d(0.5, y, 0.5), new Rotation3f(0f, 0f, 0f));
    }

    private Biome biomeAt(int x, int z) { return zonePatternProvider.getZoneAt(x, z).biomePatternGenerator().getBiomeAt(x, z); }

    /** Solid below FLAT_HEIGHT. */
    private static final class Flat implements IHeightThresholdInterpreter {
        @Override public int getLowestNonOne() { return FLAT_HEIGHT; }
        @Override public int getHighestNonZero() { return FLAT_HEIGHT - 1; }
        @Override public int getLength() { return WorldChunk.HEIGHT; }
        @Override public double getContext(int seed, double x, double z) { return 0; }
        @Override public float getThreshold(int seed, double x, double z, int y) { return y < FLAT_HEIGHT ? 1f : 0f; }
        @Override public float getThreshold(int seed, double x, double z, int y, double columnNoise) { return getThreshold(seed, x, z, y); }
    }
}
