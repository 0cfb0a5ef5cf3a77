// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkSleepEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A world with its own thread, ticking every 50 ms: teleports, chunks around players (loaded within
 * 2 chunks, ticking within 1), block entities of ticking chunks, projectiles, the clock and natural
 * NPC spawns.
 */
public class World implements Executor {
    private static final int LOAD_RADIUS = 2;
    private static final int TICK_RADIUS = 1;
    private static final int NPC_SPAWN_TICKS = 600;
    private final String name;
    private final WorldConfig config;
    private final ExecutorService thread;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private volatile Thread worldThread;
    private ScheduledFuture<?> tickTask;
    private long ticks;

    public World(String name, WorldConfig config) {
        this.name = name;
        this.config = config;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
    }

    public void start() { tickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> execute(this::tick), 50, 50, TimeUnit.MILLISECONDS); }

    public void stop() {
        if (tickTask != null) tickTask.cancel(false);
        thread.shutdown();
        try { thread.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public String getName() { return name; }

    public WorldConfig getWorldConfig() { return config; }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    /** Runs the task on the world's thread; throws when the world no longer takes tasks. */
    @Override
    public void execute(Runnable task) {
        thread.execute(() -> {
            try { task.run(); } catch (Throwable t) { System.err.println("[WARN] [World " + name + "] task failed: " + t); }
        });
    }

    /** Runs the call on the world's thread and waits for its result. */
    public <T> T call(Supplier<T> call) {
        if (Thread.currentThread() == worldThread) return call.get();
        return CompletableFuture.supplyAsync(call, thread).join();
    }

    public int getPlayerCount() { return entityStore.getStore().getRefs(PlayerRef.getComponentType()).size(); }

    /** Block type at a position; null where the chunk is not in memory or y is outside 0..319. */
    public BlockType getBlockType(int x, int y, int z) {
        WorldChunk chunk = chunkStore.getLoadedChunk(ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk == null || y < 0 || y >= WorldChunk.HEIGHT) return null;
        return BlockType.getAssetMap().getAsset(chunk.getBlock(x, y, z));
    }

    public int getRotationIndex(int x, int y, int z) {
        WorldChunk chunk = chunkStore.getLoadedChunk(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? 0 : chunk.getRotationIndex(x, y, z);
    }

    /** Sets a block in a loaded chunk; a replaced container loses its block entity. False where nothing was set. */
    public boolean setBlock(int x, int y, int z, int blockId, int rotationIndex) {
        WorldChunk chunk = chunkStore.getLoadedChunk(ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk == null || y < 0 || y >= WorldChunk.HEIGHT) return false;
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        BlockComponentSection section = chunkStore.getStore().getComponent(sectionRef, BlockComponentSection.getComponentType());
        Ref<ChunkStore> blockRef = section.removeBlockReference(ChunkUtil.indexBlock(x, y, z));
        if (blockRef != null && blockRef.isValid()) chunkStore.getStore().removeEntity(blockRef, RemoveReason.REMOVE);
        chunk.setBlock(x, y, z, blockId, rotationIndex);
        return true;
    }

    /** A player places the block of the item in hand; the systems see the placement first. */
    public boolean placeBlock(PlayerRef player, int x, int y, int z, String itemId) {
        int blockId = BlockType.getAssetMap().getIndex(itemId);
        if (blockId < 0 || getBlockType(x, y, z) == null) return false;
        PlaceBlockEvent event = new PlaceBlockEvent(new ItemStack(itemId, 1), new Vector3i(x, y, z));
        entityStore.getStore().invoke(player.getReference(), event);
        return !event.isCancelled() && setBlock(x, y, z, blockId, 0);
    }

    /** A player breaks a block; the systems see the break first. */
    public boolean breakBlock(PlayerRef player, int x, int y, int z) {
        BlockType type = getBlockType(x, y, z);
        if (type == null || BlockType.getAssetMap().getIndex(type.getId()) == 0) return false;
        BreakBlockEvent event = new BreakBlockEvent(type, new Vector3i(x, y, z));
        entityStore.getStore().invoke(player.getReference(), event);
        return !event.isCancelled() && setBlock(x, y, z, 0, 0);
    }

    /** Adds an entity that comes into this world; a player's ref follows it. */
    public Ref<EntityStore> addEntity(Holder<EntityStore> holder) {
        Ref<EntityStore> ref = entityStore.getStore().addEntity(holder, AddReason.LOAD);
        PlayerRef player = holder.getComponent(PlayerRef.getComponentType());
        if (player != null) {
            player.setReference(ref, this);
            updateChunks();
        }
        return ref;
    }

    private void tick() {
        ticks++;
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs(Teleport.getComponentType())) teleport(store, ref);
        updateChunks();
        for (Ref<EntityStore> ref : store.getRefs(ProjectileComponent.getComponentType())) moveProjectile(store, ref);
        if (!config.isGameTimePaused()) {
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
            time.setDayTime(time.getDayTime() + 1.0 / 24000, this, store);
        }
        if (ticks % NPC_SPAWN_TICKS == 0 && config.isSpawningNPC()) spawnNaturalNpc(store);
    }

    private void teleport(Store<EntityStore> store, Ref<EntityStore> ref) {
        Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
        store.removeComponent(ref, Teleport.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            transform.setPosition(teleport.getTransform().getPosition());
            transform.setRotation(teleport.getTransform().getRotation());
        }
        World target = teleport.getWorld();
        if (target == this) return;
        Holder<EntityStore> holder = store.removeEntity(ref, RemoveReason.UNLOAD);
        target.execute(() -> target.addEntity(holder));
    }

    /** Loads the chunks around players, unloads far ones, and puts chunks to tick or to sleep. */
    private void updateChunks() {
        Store<EntityStore> store = entityStore.getStore();
        List<Ref<EntityStore>> players = store.getRefs(PlayerRef.getComponentType());
        Set<Long> near = new HashSet<>(), tickingNear = new HashSet<>();
        for (Ref<EntityStore> ref : players) {
            Vector3d pos = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            int cx = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), cz = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
            for (int dx = -LOAD_RADIUS - 1; dx <= LOAD_RADIUS + 1; dx++)
                for (int dz = -LOAD_RADIUS - 1; dz <= LOAD_RADIUS + 1; dz++) {
                    near.add(ChunkUtil.indexChunk(cx + dx, cz + dz));
                    if (Math.max(Math.abs(dx), Math.abs(dz)) <= TICK_RADIUS) tickingNear.add(ChunkUtil.indexChunk(cx + dx, cz + dz));
                    if (Math.max(Math.abs(dx), Math.abs(dz)) <= LOAD_RADIUS) chunkStore.loadChunk(cx + dx, cz + dz);
                }
        }
        for (Long index : Set.copyOf(chunkStore.getLoadedChunkIndexes())) {
            if (!near.contains(index)) { chunkStore.unloadChunk(index); continue; }
            WorldChunk chunk = chunkStore.getLoadedChunk(index);
            if (tickingNear.contains(index)) chunk.setTicking(true);
            else if (chunk.isTicking() && !EventBus.dispatch(new ChunkSleepEvent(this, chunk)).isCancelled()) chunk.setTicking(false);
            if (chunk.isTicking()) createBlockEntities(chunk);
        }
    }

    private void createBlockEntities(WorldChunk chunk) {
        for (int packed : chunk.getContainerBlocks()) {
            int x = (chunk.getX() << 5) | (packed & 31), y = packed >> 10, z = (chunk.getZ() << 5) | ((packed >> 5) & 31);
            BlockComponentSection section = chunkStore.getStore().getComponent(
                    chunkStore.getChunkSectionReferenceAtBlock(x, y, z), BlockComponentSection.getComponentType());
            Ref<ChunkStore> blockRef = section.getBlockReference(ChunkUtil.indexBlock(x, y, z));
            if (blockRef != null && blockRef.isValid()) continue;
            Holder<ChunkStore> holder = new Holder<>();
            holder.putComponent(ItemContainerBlock.getComponentType(), new ItemContainerBlock());
            section.putBlockReference(ChunkUtil.indexBlock(x, y, z), chunkStore.getStore().addEntity(holder, AddReason.SPAWN));
        }
    }

    /** Flies one step: a hit entity takes the projectile's damage, a solid block stops it (on ground). */
    private void moveProjectile(Store<EntityStore> store, Ref<EntityStore> ref) {
        ProjectileComponent projectile = store.getComponent(ref, ProjectileComponent.getComponentType());
        if (projectile.isOnGround()) return;
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Vector3d next = new Vector3d(transform.getPosition()).add(projectile.getVelocity());
        projectile.getVelocity().y -= 0.04;
        Ref<EntityStore> thrower = entityStore.getRefFromUUID(projectile.getCreatorUuid());
        for (Ref<EntityStore> target : store.getRefs(TransformComponent.getComponentType())) {
            if (target == thrower || target == ref || (store.getComponent(target, NPCEntity.getComponentType()) == null
                    && store.getComponent(target, PlayerRef.getComponentType()) == null)) continue;
            Vector3d p = store.getComponent(target, TransformComponent.getComponentType()).getPosition();
            if (Math.abs(next.x - p.x) < 0.6 && Math.abs(next.z - p.z) < 0.6 && next.y >= p.y && next.y <= p.y + 2.5) {
                store.removeEntity(ref, RemoveReason.REMOVE);
                store.invoke(target, new Damage(new Damage.ProjectileSource(thrower), DamageCause.PROJECTILE, 4f));
                return;
            }
        }
        BlockType block = getBlockType((int) Math.floor(next.x), (int) Math.floor(next.y), (int) Math.floor(next.z));
        if (block == null) store.removeEntity(ref, RemoveReason.REMOVE);
        else if (BlockType.getAssetMap().getIndex(block.getId()) != 0) projectile.setOnGround(true);
        else transform.setPosition(next);
    }

    /** The base game's natural spawn: now and then a Void_Spawn on the ground near a player. */
    private void spawnNaturalNpc(Store<EntityStore> store) {
        List<Ref<EntityStore>> players = store.getRefs(PlayerRef.getComponentType());
        int role = NPCPlugin.get().getIndex("Void_Spawn");
        if (players.isEmpty() || role < 0) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Vector3d pos = store.getComponent(players.get(random.nextInt(players.size())), TransformComponent.getComponentType()).getPosition();
        int x = (int) Math.floor(pos.x) + random.nextInt(-16, 17), z = (int) Math.floor(pos.z) + random.nextInt(-16, 17);
        for (int y = WorldChunk.HEIGHT - 1; y > 0; y--) {
            BlockType block = getBlockType(x, y, z);
            if (block == null) return;
            if (BlockType.getAssetMap().getIndex(block.getId()) == 0) continue;
            NPCPlugin.get().spawnEntity(store, role, new Vector3d(x + 0.5, y + 1, z + 0.5), new Rotation3f(0f, 0f, 0f), null, null);
            return;
        }
    }
}
