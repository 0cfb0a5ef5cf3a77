// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

import java.util.Random;

public final class PrefabUtil {
    private PrefabUtil() {}

    /** Sets the prefab's known blocks, turned by the rotation, at the position (in loaded chunks). */
    public static void paste(IPrefabBuffer buffer, World world, Vector3i position, Rotation rotation, boolean force, Random random,
                             int setBlockSettings, boolean a, boolean b, boolean c, CommandBuffer<EntityStore> commandBuffer) {
        PrefabRotation turn = PrefabRotation.fromRotation(rotation);
        for (IPrefabBuffer.PrefabBlock block : buffer.getBlocks()) {
            int id = BlockType.getAssetMap().getIndex(block.name());
            if (id < 0) continue;
            world.setBlock(position.x + turn.x(block.x(), block.z()), position.y + block.y(), position.z + turn.z(block.x(), block.z()),
                    id, (block.rotation() + rotation.ordinal()) & 3);
        }
    }
}
