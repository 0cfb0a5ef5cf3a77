// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/** Raised before a ticking chunk far from every player is put to sleep; cancelling keeps it ticking. */
public class ChunkSleepEvent {
    private final World world;
    private final WorldChunk chunk;
    private boolean cancelled;

    public ChunkSleepEvent(World world, WorldChunk chunk) {
        this.world = world;
        this.chunk = chunk;
    }

    public World getWorld() { return world; }

    public WorldChunk getChunk() { return chunk; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
