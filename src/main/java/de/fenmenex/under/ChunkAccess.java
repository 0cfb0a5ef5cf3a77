package de.fenmenex.under;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Access to a chunk's holder while the chunk is pre-loaded, before it joins its world. */
final class ChunkAccess {

    private ChunkAccess() {}

    /** The 32-high section that holds the world y, or null where the chunk has none there. */
    static BlockSection sectionAtBlockY(Holder<ChunkStore> chunkHolder, int blockY) {
        // The holder may lack a WorldChunk component; then no section can be read, so null is
        // returned.
        WorldChunk chunk = chunkHolder.getComponent(WorldChunk.getComponentType());
        return chunk == null ? null : chunk.getSection(blockY);
    }

    /** Gives every column of the chunk the environment. */
    static void setEnvironment(Holder<ChunkStore> chunkHolder, int environmentIndex) {
        WorldChunk chunk = chunkHolder.getComponent(WorldChunk.getComponentType());
        if (chunk == null) return;
        // Local columns run 0..31 on both axes, the 32 x 32 footprint of one chunk, so this makes
        // 1024 calls.
        for (int x = 0; x < 32; x++)
            for (int z = 0; z < 32; z++) chunk.setEnvironment(x, z, environmentIndex);
    }
}
