// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.prefab.selection.buffer.impl;

import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import java.util.List;

/** The blocks of a prefab, as offsets from its paste position; bounds are 0 for an empty prefab. */
public interface IPrefabBuffer {
    record PrefabBlock(int x, int y, int z, String name, int rotation) {}

    List<PrefabBlock> getBlocks();

    private int bound(java.util.function.ToIntFunction<PrefabBlock> f, boolean max) {
        return getBlocks().stream().mapToInt(f).reduce(max ? Math::max : Math::min).orElse(0);
    }

    default int getMinX(PrefabRotation r) { return bound(b -> r.x(b.x(), b.z()), false); }

    default int getMaxX(PrefabRotation r) { return bound(b -> r.x(b.x(), b.z()), true); }

    default int getMinZ(PrefabRotation r) { return bound(b -> r.z(b.x(), b.z()), false); }

    default int getMaxZ(PrefabRotation r) { return bound(b -> r.z(b.x(), b.z()), true); }

    default int getMinY() { return bound(PrefabBlock::y, false); }

    default int getMaxY() { return bound(PrefabBlock::y, true); }
}
