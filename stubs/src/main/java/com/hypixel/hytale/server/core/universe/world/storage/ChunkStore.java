// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chunks of a world in memory, as entities of a chunk-store: each loaded chunk, its ten section
 * entities and the block entities. A chunk loaded for the first time is generated; an unloaded chunk
 * is kept as saved and comes back as it was.
 */
public class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store = new Store<>(this, List::of);
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Ref<ChunkStore>[]> sections = new ConcurrentHashMap<>();
    private final Map<Long, WorldChunk> saved = new ConcurrentHashMap<>();
    private volatile IWorldGen generator;

    public ChunkStore(World world) { this.world = world; }

    public World getWorld() { return world; }

    public Store<ChunkStore> getStore() { return store; }

    public IWorldGen getGenerator() { return generator; }

    public void setGenerator(IWorldGen generator) { this.generator = generator; }

    public Ref<ChunkStore> getChunkReference(long index) { return chunks.get(index); }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        Ref<ChunkStore>[] refs = sections.get(ChunkUtil.indexChunkFromBlock(x, z));
        return refs == null || y < 0 || y >= WorldChunk.HEIGHT ? null : refs[y >> 5];
    }

    /** The chunk if it is in memory; never loads one. */
    public WorldChunk getLoadedChunk(long index) {
        Ref<ChunkStore> ref = chunks.get(index);
        return ref == null ? null : store.getComponent(ref, WorldChunk.getComponentType());
    }

    public Set<Long> getLoadedChunkIndexes() { return chunks.keySet(); }

    /** Loads (or first generates) a chunk on the world thread; the pre-load event sees it before it joins. */
    @SuppressWarnings("unchecked")
    public WorldChunk loadChunk(int chunkX, int chunkZ) {
        long index = ChunkUtil.indexChunk(chunkX, chunkZ);
        WorldChunk known = getLoadedChunk(index);
        if (known != null) return known;
        WorldChunk chunk = saved.remove(index);
        boolean fresh = chunk == null;
        Holder<ChunkStore> holder;
        if (fresh) {
            holder = generator.generate((int) world.getWorldConfig().getSeed(), chunkX, chunkZ);
            chunk = holder.getComponent(WorldChunk.getComponentType());
        } else {
            holder = new Holder<>();
            holder.putComponent(WorldChunk.getComponentType(), chunk);
        }
        EventBus.dispatch(new ChunkPreLoadProcessEvent(world, chunk, holder, fresh));
        chunks.put(index, store.addEntity(holder, AddReason.LOAD));
        Ref<ChunkStore>[] refs = new Ref[WorldChunk.HEIGHT / 32];
        for (int i = 0; i < refs.length; i++) {
            Holder<ChunkStore> section = new Holder<>();
            section.putComponent(BlockComponentSection.getComponentType(), new BlockComponentSection());
            refs[i] = store.addEntity(section, AddReason.LOAD);
        }
        sections.put(index, refs);
        return chunk;
    }

    /** Takes a chunk out of memory, with its sections and block entities; it is kept as saved. */
    public void unloadChunk(long index) {
        Ref<ChunkStore> ref = chunks.remove(index);
        if (ref == null) return;
        WorldChunk chunk = store.getComponent(ref, WorldChunk.getComponentType());
        for (Ref<ChunkStore> sectionRef : sections.remove(index)) {
            BlockComponentSection section = store.getComponent(sectionRef, BlockComponentSection.getComponentType());
            for (Ref<ChunkStore> blockRef : section.getBlockReferences()) {
                if (blockRef.isValid()) store.removeEntity(blockRef, RemoveReason.UNLOAD);
            }
            store.removeEntity(sectionRef, RemoveReason.UNLOAD);
        }
        store.removeEntity(ref, RemoveReason.UNLOAD);
        chunk.setTicking(false);
        saved.put(index, chunk);
    }
}
