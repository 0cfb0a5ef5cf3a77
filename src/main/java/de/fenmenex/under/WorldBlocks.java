package de.fenmenex.under;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.joml.Vector3i;

/**
 * Block access of the plugin, on the world's thread. It never loads a chunk: an unloaded position
 * reads as null (or air as a block id) and is not written.
 */
final class WorldBlocks {

    /** Chunks pinned ticking per world name; WorldHooks keeps them awake. */
    private static final Map<String, Set<Long>> PINNED = new ConcurrentHashMap<>();

    private WorldBlocks() {}

    /** Block id at the position; 0 (air) where the chunk is not in memory. */
    static int getBlock(World w, int x, int y, int z) {
        // The chunk comes from the block's x/z column alone; reading it never loads the chunk.
        WorldChunk chunk = getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? 0 : chunk.getBlock(x, y, z);
    }

    /** Block type at the position; null where the chunk is not in memory or y is outside 0..319. */
    static BlockType getBlockType(World w, Vector3i pos) {
        return w.getBlockType(pos.x, pos.y, pos.z);
    }

    static WorldChunk getChunkIfInMemory(World w, long chunkIndex) {
        // Null while the chunk is not in memory; every caller must handle that instead of
        // expecting a load.
        return w.getChunkStore().getLoadedChunk(chunkIndex);
    }

    static void setBlock(World w, int x, int y, int z, String blockId) {
        setBlock(w, x, y, z, blockId, 0);
    }

    /** The settings flags of the game are not needed here; an unknown id sets nothing. */
    static void setBlock(World w, int x, int y, int z, String blockId, int settings) {
        int index = BlockType.getAssetMap().getIndex(blockId);
        // A negative index means the id is not in the block asset map, and the block is left as it
        // is. The rotation is always 0 here.
        if (index >= 0) w.setBlock(x, y, z, index, 0);
    }

    static void setBlock(World w, int x, int y, int z, int blockIndex, BlockType blockType, int rotationIndex, int a, int b) {
        w.setBlock(x, y, z, blockIndex, rotationIndex);
    }

    static int getRotationIndex(World w, int x, int y, int z) {
        return w.getRotationIndex(x, y, z);
    }

    /** The world's spawn point for the player: its spawn provider, else its default one. */
    static Transform spawnPointOn(World world, Ref<EntityStore> player, Store<EntityStore> store) {
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        // A world with no spawn provider of its own falls back to the default provider of its
        // config.
        if (provider == null) provider = world.getWorldConfig().getDefaultSpawnProvider();
        UUIDComponent id = store.getComponent(player, UUIDComponent.getComponentType());
        // A player without a UUIDComponent passes a null UUID to the provider.
        UUID uuid = id == null ? null : id.getUuid();
        return provider.getSpawnPoint(world, uuid);
    }

    static Ref<ChunkStore> chunkRef(World w, long chunkIndex) {
        return w.getChunkStore().getChunkReference(chunkIndex);
    }

    /** Sets a chunk ticking; ticking true also pins it, so that it stays ticking until unpinned. */
    static void setTicking(World w, Ref<ChunkStore> chunkRef, boolean ticking) {
        // A ref that carries no WorldChunk is ignored, and no pin is added or removed.
        WorldChunk chunk = w.getChunkStore().getStore().getComponent(chunkRef, WorldChunk.getComponentType());
        if (chunk == null) return;
        // The pin key comes from the chunk's own x/z, the same index that isPinned and the sleep
        // hook in WorldHooks compute.
        long index = ChunkUtil.indexChunk(chunk.getX(), chunk.getZ());
        // The pin is changed before the ticking flag. Ticking false also drops an earlier pin, so
        // the server may put the chunk to sleep again.
        if (ticking) pin(w, index);
        else unpinTicking(w, index);
        chunk.setTicking(ticking);
    }

    private static void pin(World w, long chunkIndex) {
        // Pins are keyed by world name, so two worlds with one name share a set. Pinning an index
        // twice adds nothing.
        PINNED.computeIfAbsent(w.getName(), k -> ConcurrentHashMap.newKeySet()).add(chunkIndex);
    }

    /** Lets the server put the chunk to sleep again. */
    static void unpinTicking(World w, long chunkIndex) {
        Set<Long> pinned = PINNED.get(w.getName());
        // Unpinning an index that was never pinned does nothing.
        if (pinned != null) pinned.remove(chunkIndex);
    }

    static boolean isPinned(World w, long chunkIndex) {
        Set<Long> pinned = PINNED.get(w.getName());
        return pinned != null && pinned.contains(chunkIndex);
    }

    /** Keeps the chunk of the column ticking while the action runs, and returns its result. */
    static <T> T awake(World w, int blockX, int blockZ, Supplier<T> action) {
        long index = ChunkUtil.indexChunkFromBlock(blockX, blockZ);
        WorldChunk chunk = getChunkIfInMemory(w, index);
        // An unloaded chunk is not loaded, and a chunk already ticking needs no pin, so the action
        // just runs.
        if (chunk == null || chunk.isTicking()) return action.get();
        // An existing pin is remembered so that it outlasts the action.
        boolean pinned = isPinned(w, index);
        pin(w, index);
        chunk.setTicking(true);
        try {
            return action.get();
        } finally {
            // Runs even when the action throws. It drops only the pin this call added; the chunk's
            // ticking flag is left as set.
            if (!pinned) unpinTicking(w, index);
        }
    }
}
