// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

/** The blocks of one 32x32x32 section: block ids (0 = air) and rotation indexes, by local y 0..31. */
public class BlockSection {
    private final int[] blocks = new int[32 * 32 * 32];
    private final byte[] rotations = new byte[32 * 32 * 32];

    private static int index(int x, int y, int z) { return (y << 10) | ((z & 31) << 5) | (x & 31); }

    public int get(int x, int y, int z) { return blocks[index(x, y, z)]; }

    public int getRotationIndex(int x, int y, int z) { return rotations[index(x, y, z)]; }

    public void set(int x, int y, int z, int blockId, int rotationIndex, int filler) {
        blocks[index(x, y, z)] = blockId;
        rotations[index(x, y, z)] = (byte) rotationIndex;
    }
}
