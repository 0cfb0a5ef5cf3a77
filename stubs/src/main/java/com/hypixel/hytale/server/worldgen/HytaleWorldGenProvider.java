// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGenProvider;

/** The "Hytale" world generation of a world config: makes the world's generator once. */
public class HytaleWorldGenProvider implements IWorldGenProvider {
    private IWorldGen generator;

    @Override
    public synchronized IWorldGen getGenerator() {
        if (generator == null) generator = new ChunkGenerator();
        return generator;
    }
}
