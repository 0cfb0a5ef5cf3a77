// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A 32x32 column of ten sections (y 0..319), made as needed, with one environment per column.
 * A ticking chunk gets block entities for its container blocks; a sleeping one does not.
 */
public class WorldChunk implements Component<ChunkStore> {
    public static final int HEIGHT = 320;
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>();
    private final int x;
    private final int z;
    private final BlockSection[] sections = new BlockSection[HEIGHT / 32];
    private final int[] environments = new int[32 * 32];
    private final Set<Integer> containerBlocks = ConcurrentHashMap.newKeySet();
    private volatile boolean ticking;

    public WorldChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() { return TYPE; }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** The section that holds y, or null where none was made (all air) or y is outside 0..319. */
    public BlockSection getSection(int y) { return y < 0 || y >= HEIGHT ? null : sections[y >> 5]; }

    /** Block id at world coordinates of this chunk; 0 (air) outside 0..319. */
    public int getBlock(int bx, int y, int bz) {
        BlockSection section = getSection(y);
        return section == null ? 0 : section.get(bx & 31, y & 31, bz & 31);
    }

    public int getRotationIndex(int bx, int y, int bz) {
        BlockSection section = getSection(y);
        return section == null ? 0 : section.getRotationIndex(bx & 31, y & 31, bz & 31);
    }

    public void setBlock(int bx, int y, int bz, int blockId, int rotationIndex) {
        if (y < 0 || y >= HEIGHT) return;
        if (sections[y >> 5] == null) {
            if (blockId == 0) return;
            sections[y >> 5] = new BlockSection();
        }
        sections[y >> 5].set(bx & 31, y & 31, bz & 31, blockId, rotationIndex, 0);
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        int packed = (y << 10) | ((bz & 31) << 5) | (bx & 31);
        if (type != null && type.isContainer()) containerBlocks.add(packed);
        else containerBlocks.remove(packed);
    }

    /** Positions of container blocks set through setBlock, packed as y << 10 | z << 5 | x (local x and z). */
    public Set<Integer> getContainerBlocks() { return containerBlocks; }

    public int getEnvironment(int bx, int bz) { return environments[((bz & 31) << 5) | (bx & 31)]; }

    public void setEnvironment(int bx, int bz, int environment) { environments[((bz & 31) << 5) | (bx & 31)] = environment; }

    public boolean isTicking() { return ticking; }

    public void setTicking(boolean ticking) { this.ticking = ticking; }
}
