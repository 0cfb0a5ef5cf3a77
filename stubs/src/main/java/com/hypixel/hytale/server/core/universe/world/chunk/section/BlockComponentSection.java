// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The block entities of one section, by block index inside the section. */
public class BlockComponentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE = new ComponentType<>();
    private final Map<Integer, Ref<ChunkStore>> blockRefs = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() { return TYPE; }

    public Ref<ChunkStore> getBlockReference(int blockIndex) { return blockRefs.get(blockIndex); }

    public void putBlockReference(int blockIndex, Ref<ChunkStore> ref) { blockRefs.put(blockIndex, ref); }

    public java.util.Collection<Ref<ChunkStore>> getBlockReferences() { return blockRefs.values(); }

    public Ref<ChunkStore> removeBlockReference(int blockIndex) { return blockRefs.remove(blockIndex); }
}
