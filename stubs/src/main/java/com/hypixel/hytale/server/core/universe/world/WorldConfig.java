// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGenProvider;

/** Settings of one world, from its config.json where it has one. */
public class WorldConfig {
    private final long seed;
    private final IWorldGenProvider worldGenProvider;
    private volatile ISpawnProvider spawnProvider;
    private volatile ISpawnProvider defaultSpawnProvider;
    private volatile boolean gameTimePaused;
    private volatile boolean spawningNPC;

    public WorldConfig(long seed, boolean spawningNPC, IWorldGenProvider worldGenProvider) {
        this.seed = seed;
        this.spawningNPC = spawningNPC;
        this.worldGenProvider = worldGenProvider;
    }

    public long getSeed() { return seed; }

    public IWorldGenProvider getWorldGenProvider() { return worldGenProvider; }

    public ISpawnProvider getSpawnProvider() { return spawnProvider; }

    public void setSpawnProvider(ISpawnProvider spawnProvider) { this.spawnProvider = spawnProvider; }

    public ISpawnProvider getDefaultSpawnProvider() { return defaultSpawnProvider; }

    public void setDefaultSpawnProvider(ISpawnProvider defaultSpawnProvider) { this.defaultSpawnProvider = defaultSpawnProvider; }

    public boolean isGameTimePaused() { return gameTimePaused; }

    public void setGameTimePaused(boolean gameTimePaused) { this.gameTimePaused = gameTimePaused; }

    public boolean isSpawningNPC() { return spawningNPC; }

    public void setSpawningNPC(boolean spawningNPC) { this.spawningNPC = spawningNPC; }

    /** Nothing of a world config is written back here: it lives in memory. */
    public void markChanged() {}
}
