package de.fenmenex.under;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

    private UnderConfig config = new UnderConfig();

    /** Horizontal neighbour offsets (+x, -x, +z, -z). */
    private static final int[] CDX = {1, -1, 0, 0};
    private static final int[] CDZ = {0, 0, 1, -1};

    // --- Guard brain ---------------------------------------------------
    // The nearest player within 20 blocks of a guard's anchor provokes the
    // guard at most once per 5s (0.01 ENVIRONMENT damage sourced from that
    // player). If the guard is more than 4.5 blocks from the player it is
    // teleported onto a ring around them, at most once per 4s. Anchors are
    // persisted to plugins/FenmenexUnder/guards.json.
    private final Set<Ref<EntityStore>> guardRefs = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Ref<EntityStore>, String> guardUuidByRef = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, int[]> guardAnchors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardProvokedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardTeleportAt = new ConcurrentHashMap<>();
    private volatile boolean guardsDirty = false;
    private static final String UNDERWARD_EFFECT = "FenmenexUnderward";

    @SuppressWarnings("unchecked")
    private void loadGuardAnchors() {
        try {
            java.nio.file.Path file = java.nio.file.Path.of("plugins/FenmenexUnder/guards.json");
            if (!java.nio.file.Files.exists(file)) return;
            Type type = new com.google.gson.reflect.TypeToken<java.util.Map<String, String>>() {}.getType();
            java.util.Map<String, String> map = new com.google.gson.Gson()
                    .fromJson(java.nio.file.Files.readString(file), type);
            if (map == null) return;
            for (java.util.Map.Entry<String, String> e : map.entrySet()) {
                try {
                    // Values are "x:y:z" integers, matching the format saveGuardAnchors writes. A
                    // malformed entry is skipped on its own and does not abort the rest of the
                    // load.
                    String[] p = e.getValue().split(":");
                    guardAnchors.put(e.getKey(),
                            new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            logErr("loadGuardAnchors failed", e);
        }
    }

    private void saveGuardAnchors() {
        try {
            java.util.Map<String, String> map = new java.util.HashMap<>();
            for (java.util.Map.Entry<String, int[]> e : guardAnchors.entrySet()) {
                map.put(e.getKey(), e.getValue()[0] + ":" + e.getValue()[1] + ":" + e.getValue()[2]);
            }
            java.nio.file.Path file = java.nio.file.Path.of("plugins/FenmenexUnder/guards.json");
            // The data is written to a sibling .tmp file and then atomically moved over the
            // original. A crash mid-write therefore leaves the previous guards.json intact.
            java.nio.file.Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, new com.google.gson.Gson().toJson(map));
            java.nio.file.Files.move(tmp, file,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            // If the write or move throws, the dirty flag stays set, so the save is retried on a
            // later tick.
            guardsDirty = false;
        } catch (Exception e) {
            logErr("saveGuardAnchors failed", e);
        }
    }

    /** Stable UUID string for an NPC ref, cached per ref. */
    private String guardUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        // The cache is keyed by ref; a missing UUID component is not cached, so it is looked up
        // again next time.
        String cached = guardUuidByRef.get(ref);
        if (cached != null) return cached;
        try {
            UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uuidComp == null || uuidComp.getUuid() == null) return null;
            String uuid = uuidComp.getUuid().toString();
            guardUuidByRef.put(ref, uuid);
            return uuid;
        } catch (Exception e) {
            return null;
        }
    }

    void trackGuard(Store<EntityStore> store, Ref<EntityStore> ref, int cx, int cy, int cz) {
        guardRefs.add(ref);
        String uuid = guardUuid(store, ref);
        // An existing anchor is never overwritten, so a guard keeps its first recorded anchor even
        // if it is tracked again at another spot.
        if (uuid != null && !guardAnchors.containsKey(uuid)) {
            guardAnchors.put(uuid, new int[] { cx, cy, cz });
            guardsDirty = true; // written on the next radar tick
        }
    }

    /** Provokes and teleports tracked guards towards nearby players; drops dead guards. */
    private void guardRadarTick() {
        if (guardRefs.isEmpty()) return;
        World world = Universe.get().getWorld(config.worldName);
        if (world == null) return;
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            java.util.List<Ref<EntityStore>> players = new java.util.ArrayList<>();
            try {
                @SuppressWarnings("unchecked")
                SpatialResource<Ref<EntityStore>, EntityStore> sr =
                        store.getResource(EntityModule.get().getPlayerSpatialResourceType());
                // A huge radius around the origin collects every player in the spatial structure.
                // If the resource lookup fails, the whole tick is skipped.
                sr.getSpatialStructure().collect(new org.joml.Vector3d(0, 0, 0), 100000.0d, players);
            } catch (Exception e) {
                return;
            }
            if (players.isEmpty()) return;
            long now = System.currentTimeMillis();
            // Anchors are only saved inside a tick that found players. With no player online,
            // dirty anchors wait.
            if (guardsDirty) saveGuardAnchors();
            // Cooldown entries older than 10 minutes are pruned. They are far past both the 5 s
            // and 4 s windows, so pruning them never shortens a cooldown.
            guardProvokedAt.values().removeIf(t -> t < now - 600_000L);
            guardTeleportAt.values().removeIf(t -> t < now - 600_000L);
            boolean died = false;
            for (Ref<EntityStore> gref : guardRefs) {
                // Removing from guardRefs while iterating it is allowed because it is a
                // ConcurrentHashMap key set. The guard's anchor is kept, since it is keyed by UUID
                // rather than ref.
                if (gref == null || !gref.isValid()) {
                    guardRefs.remove(gref);
                    guardUuidByRef.remove(gref);
                    died = true;
                    continue;
                }
                TransformComponent gt = store.getComponent(gref, TransformComponent.getComponentType());
                if (gt == null) continue;
                org.joml.Vector3d gp = gt.getPosition();
                // Distances are measured from the guard's anchor; without one, from its position.
                String suid = guardUuid(store, gref);
                int[] anchor = suid != null ? guardAnchors.get(suid) : null;
                double ax = anchor != null ? anchor[0] + 0.5d : gp.x();
                double ay = anchor != null ? anchor[1] + 0.5d : gp.y();
                double az = anchor != null ? anchor[2] + 0.5d : gp.z();
                // The target is the nearest player within 20 blocks of the anchor.
                Ref<EntityStore> targetRef = null;
                org.joml.Vector3d targetPos = null;
                double td = Double.MAX_VALUE;
                for (Ref<EntityStore> pref : players) {
                    if (!pref.isValid()) continue;
                    TransformComponent pt = store.getComponent(pref, TransformComponent.getComponentType());
                    if (pt == null) continue;
                    org.joml.Vector3d pp = pt.getPosition();
                    double adx = ax - pp.x(), ady = ay - pp.y(), adz = az - pp.z();
                    double ad = Math.sqrt(adx * adx + ady * ady + adz * adz);
                    if (ad > 20.0d) continue;
                    if (ad < td) {
                        td = ad;
                        targetRef = pref;
                        targetPos = pp;
                    }
                }
                // A guard without a UUID is never provoked or moved, because both cooldown maps
                // are keyed by UUID string.
                if (targetRef == null || suid == null) continue;
                Long lastPk = guardProvokedAt.get(suid);
                // The cooldown is stamped before the damage is invoked, so a throwing invoke still
                // waits the full 5 s before the next try.
                if (lastPk == null || now - lastPk >= 5_000) {
                    guardProvokedAt.put(suid, now);
                    try {
                        // The damage is tiny, but its EntitySource is the player.
                        // GuardDamageSystem only multiplies damage whose attacker is an Underguard
                        // NPC, so this provoking hit stays at 0.01.
                        store.invoke(gref, new Damage(new Damage.EntitySource(targetRef), DamageCause.ENVIRONMENT, 0.01f));
                    } catch (Exception ignored) {
                    }
                }
                // Within 4.5 blocks of the target: no teleport.
                double gdx = gp.x() - targetPos.x(), gdy = gp.y() - targetPos.y(), gdz = gp.z() - targetPos.z();
                // 20.25 is 4.5 squared, so this compares squared distances and avoids a square
                // root.
                if (gdx * gdx + gdy * gdy + gdz * gdz <= 20.25d) continue;
                Long lastTp = guardTeleportAt.get(suid);
                if (lastTp != null && now - lastTp < 4_000) continue;
                // Try 8 points on a 2.5-block ring around the target, starting at a random one.
                int start = ThreadLocalRandom.current().nextInt(8);
                for (int k = 0; k < 8; k++) {
                    // The angle steps by 45°, starting at a random slot; the modulo wraps the
                    // index back into 0..7. Each point sits 2.5 blocks out horizontally and 2
                    // blocks above the target. The first point that tryLand accepts wins, and the
                    // teleport cooldown is stamped only then, so a guard with no valid landing
                    // spot is tried again on the next tick.
                    double ang = Math.PI * 2 * ((start + k) % 8) / 8.0;
                    if (tryLand(world, gt, targetPos.x() + Math.cos(ang) * 2.5d, targetPos.y() + 2.0d,
                            targetPos.z() + Math.sin(ang) * 2.5d)) {
                        guardTeleportAt.put(suid, now);
                        break;
                    }
                }
            }
            // The world census runs only when at least one guard ref was found invalid during this
            // tick.
            if (died) censusWorld(world);
        });
    }

    /** Y of the topmost non-air block in the height band if it is FenmenexUnderstone, else -1. */
    private int findStructureSurface(World world, int x, int z) {
        if (W7.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return -1;
        for (int y = config.heightMax; y >= config.heightMin; y--) {
            BlockType bt = W7.getBlockType(world, new Vector3i(x, y, z));
            // An unloaded or unknown block ends the search with -1 rather than skipping past it.
            if (bt == null) return -1;
            // Only the first non-air block counts: anything other than Understone there means -1,
            // even if Understone lies deeper.
            if (!isAir(bt)) return "FenmenexUnderstone".equals(bt.getId()) ? y : -1;
        }
        return -1;
    }

    /** Like findStructureSurface, but also needs three air blocks above the surface. */
    private int findPlantSurface(World world, int x, int z) {
        if (W7.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return -1;
        int y = config.heightMax;
        while (y >= config.heightMin) {
            BlockType bt = W7.getBlockType(world, new Vector3i(x, y, z));
            if (bt == null) return -1;
            if (isAir(bt)) {
                y--;
                continue;
            }
            if (!"FenmenexUnderstone".equals(bt.getId())) return -1;
            for (int dy = 1; dy <= 3; dy++) {
                // A null block type above the surface is passed to isAir as is.
                if (!isAir(W7.getBlockType(world, new Vector3i(x, y + dy, z)))) return -1;
            }
            return y;
        }
        return -1;
    }

    /** Runs up to 80 chorus growth rounds at once, starting from a single bud. */
    private void instantGrowPlant(World world, int x, int y, int z, ThreadLocalRandom random) {
        Map<String, Integer> buds = new HashMap<>();
        buds.put(bloomKey(x, y, z), 0);
        for (int round = 0; round < 80 && !buds.isEmpty(); round++) {
            // The loop walks a snapshot of the buds, so chorusGrowStep can add or remove buds in
            // the shared map during a round. Growth stops after 80 rounds, or earlier once no buds
            // remain.
            for (Map.Entry<String, Integer> e : new ArrayList<>(buds.entrySet())) {
                try {
                    String[] p = e.getKey().split(":");
                    chorusGrowStep(world, buds, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                            Integer.parseInt(p[2]), e.getValue(), random);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** True if all horizontal neighbours except direction {@code skipDir} are loaded air. */
    private boolean chorusNeighborsEmpty(World world, int x, int y, int z, int skipDir) {
        for (int d = 0; d < 4; d++) {
            if (d == skipDir) continue;
            BlockType bt = W7.getBlockType(world, new Vector3i(x + CDX[d], y, z + CDZ[d]));
            // An unloaded neighbour (null) counts as not empty.
            if (bt == null || !isAir(bt)) return false;
        }
        return true;
    }

    /** An Underbloom may only be placed on Understone or a chorus stem; placed blooms are registered. */
    public class BloomPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public BloomPlaceSystem() { super(PlaceBlockEvent.class); }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull PlaceBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                ItemStack item = event.getItemInHand();
                if (item == null || !"FenmenexUnderbloom".equals(item.getItemId())) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i target = event.getTargetBlock();
                // Support is checked directly below the placed position. Anything other than
                // Understone or a stem cancels the placement.
                BlockType below = W7.getBlockType(world, new Vector3i(target.x, target.y - 1, target.z));
                boolean supported = below != null
                        && ("FenmenexUnderstone".equals(below.getId()) || isStem(below.getId()));
                if (!supported) {
                    event.setCancelled(true);
                    return;
                }
                // A newly placed bloom is registered with value 0.
                registerBloom(world.getName(), target.x, target.y, target.z, 0);
            } catch (Exception ignored) {
            }
        }
    }

    /** Breaking a stem or bloom fells everything of the chorus above it, shortly after the break. */
    public class BloomBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public BloomBreakSystem() { super(BreakBlockEvent.class); }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                String id = bt.getId();
                if (!isStem(id) && !"FenmenexUnderbloom".equals(id)) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i target = event.getTargetBlock();
                Vector3i pos = new Vector3i(target.x, target.y, target.z);
                if ("FenmenexUnderbloom".equals(id)) {
                    unregisterBloom(world.getName(), pos.x, pos.y, pos.z);
                }
                // The fill runs 100 ms later on the world thread rather than inside the event.
                // Without the delay the broken block itself would still be present when the fill
                // starts.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> fellChorus(world, pos));
                }, 100L, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Flood-fills connected stems and blooms at or above {@code origin} (at most 512 visits),
     * removes them and drops one item per removed block at the origin.
     */
    private void fellChorus(World world, Vector3i origin) {
        ArrayDeque<Vector3i> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        queue.add(origin);
        seen.add(packPos(origin.x, origin.y, origin.z));
        List<ItemStack> drops = new ArrayList<>();
        List<Vector3i> felled = new ArrayList<>();
        int visits = 0;
        // visits counts dequeued blocks, not found blocks. A large chorus can therefore leave up
        // to six neighbours per visit queued but unvisited once the cap of 512 is reached, and
        // those blocks stay standing.
        while (!queue.isEmpty() && visits++ < 512) {
            Vector3i cur = queue.poll();
            for (int[] d : dirs) {
                int nx = cur.x + d[0];
                int ny = cur.y + d[1];
                int nz = cur.z + d[2];
                // Neighbours below the origin are never entered, so the fill spreads sideways and
                // upward but never down past the broken block. The seen-set add also marks blocks
                // that turn out to be non-chorus, so each position is looked up at most once.
                if (ny < origin.y || !seen.add(packPos(nx, ny, nz))) continue;
                BlockType bt = W7.getBlockType(world, new Vector3i(nx, ny, nz));
                if (bt == null) continue;
                String id = bt.getId();
                if (!isStem(id) && !"FenmenexUnderbloom".equals(id)) continue;
                felled.add(new Vector3i(nx, ny, nz));
                drops.add(new ItemStack(isStem(id) ? "FenmenexUnderplant" : "FenmenexUnderbloom", 1));
                if ("FenmenexUnderbloom".equals(id)) {
                    unregisterBloom(world.getName(), nx, ny, nz);
                }
                queue.add(new Vector3i(nx, ny, nz));
            }
        }
        if (felled.isEmpty()) return;
        // All blocks are cleared only after the fill has finished. This keeps neighbour lookups
        // during the fill seeing the intact structure.
        for (Vector3i p : felled) {
            W7.setBlock(world, p.x, p.y, p.z, "Empty");
        }
        try {
            // Every drop spawns at the broken block's centre (+0.5, +0.8, +0.5), not at each
            // felled block. Stems drop FenmenexUnderplant and blooms drop FenmenexUnderbloom.
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(world.getEntityStore().getStore(), drops,
                    new Vector3d(origin.x + 0.5, origin.y + 0.8, origin.z + 0.5),
                    new Rotation3f(0.0F, 0.0F, 0.0F));
            world.getEntityStore().getStore().addEntities(holders, AddReason.SPAWN);
        } catch (Exception ignored) {
        }
    }

    /** Packs a block position into a long: 26 bits x, 12 bits y, 26 bits z. */
    private static long packPos(int x, int y, int z) {
        // Each field is masked before shifting, so negative coordinates wrap into their bit range
        // instead of spilling into the neighbouring field. Positions whose x or z differ by a
        // multiple of 2^26, or whose y differ by a multiple of 4096, pack to the same key.
        // Example: (-1, 64, 3) packs x as 0x3ffffff shifted by 38, y as 64 shifted by 26, and z as
        // 3.
        return (x & 0x3ffffffL) << 38 | (y & 0xfffL) << 26 | z & 0x3ffffffL;
    }

    private final ConcurrentHashMap<UUID, Integer> underwardCharges = new ConcurrentHashMap<>();
    private static final float GUARD_DAMAGE_MULT = 5.0F;

    /** Multiplies damage dealt by FenmenexUnderguard NPCs, before it is applied. */
    public class GuardDamageSystem extends EntityEventSystem<EntityStore, Damage> {
        public GuardDamageSystem() { super(Damage.class); }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        /**
         * The order places this after damage is gathered and filtered but before it is applied, so
         * the multiplied amount is the one dealt.
         */
        private final Set<Dependency<EntityStore>> deps = Set.of(
                new SystemDependency(Order.BEFORE, DamageSystems.ApplyDamage.class),
                new SystemGroupDependency(Order.AFTER, DamageModule.get().getGatherDamageGroup()),
                new SystemGroupDependency(Order.AFTER, DamageModule.get().getFilterDamageGroup()));

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return deps;
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull Damage dmg) {
            try {
                // Cancelled or non-positive damage is left untouched.
                if (dmg.isCancelled() || dmg.getAmount() <= 0.0F) return;
                if (!(dmg.getSource() instanceof Damage.EntitySource src)) return;
                Ref<EntityStore> attacker = src.getRef();
                if (attacker == null || !attacker.isValid()) return;
                NPCEntity npc = store.getComponent(attacker, NPCEntity.getComponentType());
                if (npc == null || !"FenmenexUnderguard".equals(npc.getRoleName())) return;
                // Example: a 4.0 hit from an Underguard becomes 20.0.
                dmg.setAmount(dmg.getAmount() * GUARD_DAMAGE_MULT);
            } catch (Exception ignored) {
            }
        }
    }
}
