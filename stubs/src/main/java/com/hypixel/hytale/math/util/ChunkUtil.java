// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.math.util;

/** Chunks and sections are 32 blocks wide and 32 high; a chunk column holds ten sections (y 0..319). */
public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(int block) { return block >> 5; }

    public static long indexChunk(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }

    public static long indexChunkFromBlock(int blockX, int blockZ) { return indexChunk(blockX >> 5, blockZ >> 5); }

    public static int xOfChunkIndex(long index) { return (int) (index >> 32); }

    public static int zOfChunkIndex(long index) { return (int) index; }

    /** Index of a block inside its 32x32x32 section. */
    public static int indexBlock(int x, int y, int z) { return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31); }
}
