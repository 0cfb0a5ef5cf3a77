// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Makes the chunks of a world; also gives a default spawn point. */
public interface IWorldGen extends ISpawnProvider {
    Holder<ChunkStore> generate(int seed, int chunkX, int chunkZ);
}
