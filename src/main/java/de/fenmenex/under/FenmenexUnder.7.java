package de.fenmenex.under;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.PrefabUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

    private UnderConfig config = new UnderConfig();
    private Map<String, Map<String, Integer>> vinesByWorld = new ConcurrentHashMap<>();
    private volatile boolean vinesDirty = false;

    /** Breaks the column of undervine hanging below a removed block and drops it as items. */
    private void fellHangingVines(World world, Vector3i origin) {
        if (!vineChunkLoaded(world, origin.x, origin.z)) {
            return;
        }
        List<Vector3i> hanging = new ArrayList<>();
        // The scan covers at most 255 blocks below the origin.
        for (int y = origin.y - 1; y > origin.y - 256; y--) {
            BlockType type = WorldOps.getBlockType(world, new Vector3i(origin.x, y, origin.z));
            // Stop at the first non-vine block or at a vine still held by a wall.
            if (type == null || !"FenmenexUndervine".equals(type.getId())
                    || findVineWall(world, origin.x, y, origin.z, -1) >= 0) {
                break;
            }
            hanging.add(new Vector3i(origin.x, y, origin.z));
        }
        if (hanging.isEmpty()) {
            return;
        }
        Map<String, Integer> vines = vinesByWorld.get(world.getName());
        List<ItemStack> drops = new ArrayList<>();
        for (Vector3i pos : hanging) {
            WorldOps.setBlock(world, pos.x, pos.y, pos.z, "Empty");
            // The registry entry is removed as well, so persisted vine data does not keep
            // positions that are now empty.
            if (vines != null && vines.remove(bloomKey(pos.x, pos.y, pos.z)) != null) {
                vinesDirty = true;
            }
            drops.add(new ItemStack("FenmenexUndervine", 1));
        }
        try {
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(world.getEntityStore().getStore(), drops,
                    new Vector3d(origin.x + 0.5, origin.y - 0.2, origin.z + 0.5),
                    new Rotation3f(0.0F, 0.0F, 0.0F));
            // The drops spawn just under the removed block, centred in its column.
            world.getEntityStore().getStore().addEntities(holders, AddReason.SPAWN);
        } catch (Exception e) {
            // Item drops are best effort; the vines are already removed.
        }
    }

    private static final String[] STRUCTURES = {"Fenmenex/FenmenexUnder_Watchtower_001",
            "Fenmenex/FenmenexUnder_Temple_001", "Fenmenex/FenmenexUnder_Oceantower_001",
            "Fenmenex/FenmenexUnder_Ruintower_001"};
    private static final String CHEST_BLOCK = "Furniture_Dungeon_Chest_Epic";
    private static final String CHEST_LOOT = "Ingredient_Bar_Adamantite";
    private static final String GUARD_ROLE = "FenmenexUnderguard";
    static final float GUARD_HEALTH = 600.0F;
    private static final double GUARD_CHEST_RANGE = 20.0;
    private static final String GUARDS_FILE = "plugins/FenmenexUnder/guards.json";

    /** Finds a prefab file by name in any loaded asset pack, or null. */
    private Path resolvePackPrefab(String name) {
        for (PrefabStore.AssetPackPrefabPath packPath : PrefabStore.get().getAllAssetPrefabPaths()) {
            Path candidate = packPath.prefabsPath().resolve(name + ".prefab.json");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Pastes a random structure at the centre of the given chunk if the ground there is flat enough. */
    private void placeStructure(World world, int chunkX, int chunkZ) {
        try {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            String name = STRUCTURES[random.nextInt(STRUCTURES.length)];
            Path path = resolvePackPrefab(name);
            if (path == null) {
                logErr("structure prefab not found: " + name, null);
                return;
            }
            IPrefabBuffer buffer = PrefabBufferUtil.getCached(path);
            Rotation rotation = (new Rotation[]{Rotation.None, Rotation.Ninety, Rotation.OneEighty, Rotation.TwoSeventy})[random.nextInt(4)];
            PrefabRotation prefabRotation = PrefabRotation.fromRotation(rotation);
            // Bit shift 5 scales the chunk index by 32 blocks, and +16 picks the middle. For
            // example, chunkX 3 gives 96 + 16 = 112.
            int centerX = (chunkX << 5) + 16;
            int centerZ = (chunkZ << 5) + 16;
            int minX = buffer.getMinX(prefabRotation);
            int maxX = buffer.getMaxX(prefabRotation);
            int minZ = buffer.getMinZ(prefabRotation);
            int maxZ = buffer.getMaxZ(prefabRotation);

            // Survey the footprint: at least 80% of the columns need ground, and the spread stays small.
            int surfaceMax = Integer.MIN_VALUE;
            int surfaceMin = Integer.MAX_VALUE;
            int groundColumns = 0;
            int columns = 0;
            for (int dx = minX; dx <= maxX; dx++) {
                for (int dz = minZ; dz <= maxZ; dz++) {
                    columns++;
                    int surface = findStructureSurface(world, centerX + dx, centerZ + dz);
                    if (surface >= 0) {
                        groundColumns++;
                        surfaceMax = Math.max(surfaceMax, surface);
                        surfaceMin = Math.min(surfaceMin, surface);
                    }
                }
            }
            // Integer form of "at least 80% of columns have ground", avoiding floating point. For
            // example, 100 columns need 80 ground columns; 79 rejects the site.
            if (groundColumns * 100 < columns * 80) {
                return;
            }
            // surfaceMax and surfaceMin are only set when at least one column has ground. The 80%
            // check above guarantees that, so the subtraction never sees the MIN/MAX sentinels.
            if (surfaceMax - surfaceMin > 14) {
                return;
            }
            // The floor sits one block above the highest surface, so no column of the footprint
            // cuts into the structure's base.
            int floorY = surfaceMax + 1;
            // Rejects sites where the structure's top would rise more than 60 blocks above
            // config.heightMax.
            if (floorY + buffer.getMaxY() - buffer.getMinY() > config.heightMax + 60) {
                return;
            }
            // Offsets by the buffer's minimum Y so the prefab's lowest layer lands exactly on
            // floorY.
            Vector3i pastePos = new Vector3i(centerX, floorY - buffer.getMinY(), centerZ);
            Store<EntityStore> store = world.getEntityStore().getStore();
            // The paste needs a command buffer; borrow the first one the store hands out.
            boolean[] pasted = {false};
            // The callback may run for many chunks. The flag makes sure the paste happens at most
            // once and lets the caller detect that no chunk was visited.
            store.forEachChunk(TransformComponent.getComponentType(), (chunk, commandBuffer) -> {
                if (pasted[0]) {
                    return;
                }
                pasted[0] = true;
                // The rotation passed here must match prefabRotation, or the footprint bounds used
                // for the survey and searches would not line up with the pasted blocks.
                PrefabUtil.paste(buffer, world, pastePos, rotation, true, new Random(), 0, false, false, false, commandBuffer);
            });
            if (!pasted[0]) {
                logErr("structure paste found no command buffer", null);
                return;
            }

            // Fill the gap under overhanging structure blocks with understone.
            for (int dx = minX; dx <= maxX; dx++) {
                for (int dz = minZ; dz <= maxZ; dz++) {
                    BlockType type = WorldOps.getBlockType(world, new Vector3i(centerX + dx, floorY, centerZ + dz));
                    if (type != null && !isAir(type)) {
                        String id = type.getId();
                        // Only structure blocks get a support column. The chest is excluded, and
                        // the fill stops at the first solid block, at most 20 blocks down and
                        // never below config.heightMin.
                        if (id != null && id.startsWith("Fenmenex") && !CHEST_BLOCK.equals(id)) {
                            for (int y = floorY - 1; y >= Math.max(config.heightMin, floorY - 20); y--) {
                                BlockType below = WorldOps.getBlockType(world, new Vector3i(centerX + dx, y, centerZ + dz));
                                if (below != null && !isAir(below)) {
                                    break;
                                }
                                WorldOps.setBlock(world, centerX + dx, y, centerZ + dz, "FenmenexUnderstone");
                            }
                        }
                    }
                }
            }

            // Locate the structure's chest.
            int foundX = Integer.MIN_VALUE;
            int foundY = 0;
            int foundZ = 0;
            // Same height as the limit tested above, so the search covers the whole pasted volume
            // from floor to top.
            int topY = floorY + buffer.getMaxY() - buffer.getMinY();
            // The labelled break stops at the first chest found scanning bottom-up, so only one
            // chest is filled and guarded.
            search: for (int y = floorY; y <= topY; y++) {
                for (int dx = minX; dx <= maxX; dx++) {
                    for (int dz = minZ; dz <= maxZ; dz++) {
                        BlockType type = WorldOps.getBlockType(world, new Vector3i(centerX + dx, y, centerZ + dz));
                        if (type != null && CHEST_BLOCK.equals(type.getId())) {
                            foundX = centerX + dx;
                            foundY = y;
                            foundZ = centerZ + dz;
                            break search;
                        }
                    }
                }
            }
            // Integer.MIN_VALUE is the "no chest found" marker. With zero configured bars, neither
            // loot nor guard is set up.
            if (foundX != Integer.MIN_VALUE && config.structureChestBars > 0) {
                boolean isTower = name.contains("Watchtower") || name.contains("Ruintower");
                // The captures are copied into final locals for the lambda, since foundX/Y/Z are
                // reassigned in the loop.
                int chestX = foundX;
                int chestY = foundY;
                int chestZ = foundZ;
                whenChestLive(world, chestX, chestY, chestZ, 0, () -> {
                    fillChest(world, chestX, chestY, chestZ);
                    Store<EntityStore> entityStore = world.getEntityStore().getStore();
                    // Tower structures first try to place the guard at the foot of the structure.
                    // Other structures, and towers where that fails, spawn the guard beside the
                    // chest.
                    if (!isTower || !spawnGuardAtFoot(world, entityStore, centerX, centerZ, minX, maxX, minZ, maxZ, floorY, chestX, chestY, chestZ)) {
                        spawnGuard(world, entityStore, chestX, chestY, chestZ, floorY);
                    }
                });
            }

            // Register the vines that came with the prefab.
            int vinesFound = 0;
            for (int y = floorY; y <= topY; y++) {
                for (int dx = minX; dx <= maxX; dx++) {
                    for (int dz = minZ; dz <= maxZ; dz++) {
                        BlockType type = WorldOps.getBlockType(world, new Vector3i(centerX + dx, y, centerZ + dz));
                        if (type != null && "FenmenexUndervine".equals(type.getId())) {
                            int rotationIndex;
                            try {
                                // If the rotation cannot be read, the vine is registered with
                                // rotation index 0 rather than being skipped.
                                rotationIndex = rotationIndexAt(world, centerX + dx, y, centerZ + dz);
                            } catch (Exception e) {
                                rotationIndex = 0;
                            }
                            registerVine(world.getName(), centerX + dx, y, centerZ + dz, rotationIndex);
                            vinesFound++;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so that any error, such as a failed prefab load, only logs and
            // never escapes into the chunk-generation caller. Non-Exception throwables are wrapped
            // for logErr.
            logErr("placeStructure failed", e instanceof Exception ? (Exception) e : new RuntimeException(e));
        }
    }

    /** Raises the guard's max and current health to GUARD_HEALTH through reflection. */
    void applyGuardHealth(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            int healthIndex = EntityStatType.getAssetMap().getIndex("Health");
            EntityStatMap statMap = store.getComponent(ref, EntityStatMap.getComponentType());
            if (statMap == null || healthIndex < 0) {
                logErr("guard health: no stat map", null);
                return;
            }
            EntityStatValue health = statMap.get(healthIndex);
            if (health == null) {
                logErr("guard health: no Health stat", null);
                return;
            }
            // Relies on EntityStatValue having private fields named "max" and "value". A
            // NoSuchFieldException only logs.
            Field maxField = EntityStatValue.class.getDeclaredField("max");
            maxField.setAccessible(true);
            // The write is skipped when max is already at least 599, which keeps repeated calls
            // from resetting a damaged guard's current health back to full.
            if (maxField.getFloat(health) < 599.0F) {
                Field valueField = EntityStatValue.class.getDeclaredField("value");
                valueField.setAccessible(true);
                maxField.setFloat(health, GUARD_HEALTH);
                valueField.setFloat(health, GUARD_HEALTH);
            }
        } catch (Exception e) {
            logErr("applyGuardHealth failed", e);
        }
    }

    /** Runs the action once the chest's block entity exists, retrying every 250 ms up to 20 times. */
    private void whenChestLive(World world, int x, int y, int z, int attempt, Runnable action) {
        try {
            long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
            Ref chunkRef = WorldOps.chunkRef(world, chunkIndex);
            if (chunkRef != null) {
                // The chunk is pinned ticking so the chest's block entity can be created. Every
                // exit path below unpins it: after the action, after giving up, but not when an
                // exception is thrown.
                WorldOps.setTicking(world, chunkRef, true);
            }
            Ref sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            BlockComponentSection section = sectionRef == null ? null
                    : (BlockComponentSection) world.getChunkStore().getStore()
                    .getComponent(sectionRef, BlockComponentSection.getComponentType());
            Ref blockRef = section == null ? null : section.getBlockReference(ChunkUtil.indexBlock(x, y, z));
            if (blockRef != null && blockRef.isValid()) {
                try {
                    action.run();
                } finally {
                    WorldOps.unpinTicking(world, chunkIndex);
                }
                return;
            }
            // With 20 retries at 250 ms, the code gives up after roughly 5 seconds.
            if (attempt >= 20) {
                logErr("structure chest never became live at " + x + "," + y + "," + z + " (section asleep?)", null);
                WorldOps.unpinTicking(world, chunkIndex);
                return;
            }
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // The delay runs on the shared scheduler, but the retry is handed back to the
                // world thread, because block and chunk stores are accessed there.
                world.execute(() -> whenChestLive(world, x, y, z, attempt + 1, action));
            }, 250L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logErr("whenChestLive failed", e);
        }
    }

    /** Puts the structure loot into the first slot of the chest. */
    private void fillChest(World world, int x, int y, int z) {
        try {
            Ref sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null) {
                logErr("chest chunk not loaded", null);
                return;
            }
            BlockComponentSection section = (BlockComponentSection) world.getChunkStore().getStore()
                    .getComponent(sectionRef, BlockComponentSection.getComponentType());
            if (section == null) {
                logErr("no BlockComponentSection for chest", null);
                return;
            }
            Ref blockRef = section.getBlockReference(ChunkUtil.indexBlock(x, y, z));
            if (blockRef == null || !blockRef.isValid()) {
                logErr("chest has no block entity ref", null);
                return;
            }
            ItemContainerBlock containerBlock = (ItemContainerBlock) world.getChunkStore().getStore()
                    .getComponent(blockRef, ItemContainerBlock.getComponentType());
            if (containerBlock == null) {
                logErr("chest has no ItemContainerBlock", null);
                return;
            }
            SimpleItemContainer itemContainer = containerBlock.getItemContainer();
            if (itemContainer == null) {
                logErr("chest ItemContainer null", null);
                return;
            }
            // Slot 0 is overwritten, so any item the prefab placed there is replaced by the loot.
            itemContainer.setItemStackForSlot((short) 0, new ItemStack(CHEST_LOOT, config.structureChestBars));
        } catch (Exception e) {
            logErr("fillChest failed", e);
        }
    }

    /** Spawns the guard on free ground near the chest, falling back to the surface 8 blocks east. */
    private void spawnGuard(World world, Store<EntityStore> store, int chestX, int chestY, int chestZ, int floorY) {
        try {
            int spawnX = Integer.MIN_VALUE;
            int spawnY = 0;
            int spawnZ = 0;
            // Search square rings around the chest for solid ground with four blocks of headroom.
            search: for (int ring = 1; ring <= 5; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only cells on the ring's border (Chebyshev distance == ring) are tested,
                        // so each ring checks its new cells once. Rings run up to 5 blocks out.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                            int x = chestX + dx;
                            int z = chestZ + dz;
                            // Candidate feet heights range within 3 blocks of the chest, never
                            // below config.heightMin. A spot needs a solid block under it and four
                            // air blocks from the feet upward.
                            for (int y = Math.max(config.heightMin, chestY - 3); y <= chestY + 3; y++) {
                                BlockType below = WorldOps.getBlockType(world, new Vector3i(x, y - 1, z));
                                if (below != null && !isAir(below)) {
                                    boolean clear = true;
                                    for (int h = 0; h < 4; h++) {
                                        if (!isAir(WorldOps.getBlockType(world, new Vector3i(x, y + h, z)))) {
                                            clear = false;
                                            break;
                                        }
                                    }
                                    if (clear) {
                                        spawnX = x;
                                        spawnY = y;
                                        spawnZ = z;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (spawnX == Integer.MIN_VALUE) {
                // This fallback ignores headroom and only requires some surface, placing the guard
                // one block above it.
                int surface = findStructureSurface(world, chestX + 8, chestZ);
                if (surface >= 0) {
                    spawnX = chestX + 8;
                    spawnY = surface + 1;
                    spawnZ = chestZ;
                }
            }
            if (spawnX == Integer.MIN_VALUE) {
                return;
            }
            spawnGuardAt(world, store, spawnX, spawnY, spawnZ, chestX, chestY, chestZ);
        } catch (Exception e) {
            logErr("spawnGuard failed", e);
        }
    }

    /** Tries to spawn the guard just outside one of the four sides of the structure footprint. */
    private boolean spawnGuardAtFoot(World world, Store<EntityStore> store, int centerX, int centerZ, int minX, int maxX, int minZ,
            int maxZ, int floorY, int chestX, int chestY, int chestZ) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int midX = centerX + (minX + maxX) / 2;
        int midZ = centerZ + (minZ + maxZ) / 2;
        // {x, z, axis}: axis 1 slides along x, axis 0 slides along z.
        int[][] sides = {{midX, centerZ + minZ - 2, 1}, {midX, centerZ + maxZ + 2, 1}, {centerX + minX - 2, midZ, 0}, {centerX + maxX + 2, midZ, 0}};
        // A Fisher–Yates shuffle, so every side order is equally likely.
        for (int i = sides.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int[] swap = sides[i];
            sides[i] = sides[j];
            sides[j] = swap;
        }
        for (int[] side : sides) {
            for (int offset = 0; offset <= 3; offset++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    // Offsets alternate -k, +k along the side for k = 0 to 3. At offset 0 both
                    // signs give the same point, so the inner break skips the duplicate.
                    int x = side[0] + (side[2] == 1 ? offset * sign : 0);
                    int z = side[1] + (side[2] == 0 ? offset * sign : 0);
                    // Descend to the first solid block, then require four blocks of headroom.
                    int y = floorY + 3;
                    // The scan goes from 3 above the floor down to 8 below it, clamped at
                    // heightMin. It stops at the first solid block, and if there is no headroom it
                    // moves on to the next point instead of looking further down.
                    while (y >= Math.max(config.heightMin, floorY - 8)) {
                        BlockType below = WorldOps.getBlockType(world, new Vector3i(x, y - 1, z));
                        if (below == null || isAir(below)) {
                            y--;
                            continue;
                        }
                        boolean clear = true;
                        for (int h = 0; h < 4; h++) {
                            if (!isAir(WorldOps.getBlockType(world, new Vector3i(x, y + h, z)))) {
                                clear = false;
                                break;
                            }
                        }
                        if (clear) {
                            spawnGuardAt(world, store, x, y, z, chestX, chestY, chestZ);
                            return true;
                        }
                        break;
                    }
                    if (offset == 0) {
                        break;
                    }
                }
            }
        }
        return false;
    }

    /** Spawns the guard NPC, boosts its health and tracks it against its chest. */
    private void spawnGuardAt(World world, Store<EntityStore> store, int x, int y, int z, int chestX, int chestY, int chestZ) {
        try {
            int roleIndex = NPCPlugin.get().getIndex(GUARD_ROLE);
            if (roleIndex < 0) {
                logErr("guard role missing: " + GUARD_ROLE, null);
                return;
            }
            // The spawn is wrapped in WorldOps.awake for the guard's column. The result is only
            // used when its first element is a valid ref.
            Pair<?, ?> spawned = WorldOps.awake(world, x, z,
                    () -> NPCPlugin.get()
                    .spawnEntity(store, roleIndex, new Vector3d(x + 0.5, y, z + 0.5), new Rotation3f(0.0F, 0.0F, 0.0F),
                    null, null));
            if (spawned != null && spawned.first() != null && ((Ref<?>) spawned.first()).isValid()) {
                Ref<EntityStore> guardRef = (Ref<EntityStore>) spawned.first();
                applyGuardHealth(store, guardRef);
                trackGuard(store, guardRef, chestX, chestY, chestZ);
                // Anchors are saved only when tracking marked them changed.
                if (guardsDirty) {
                    saveGuardAnchors();
                }
            }
        } catch (Exception e) {
            logErr("spawnGuardAt failed", e);
        }
    }

    private final Set<Ref<EntityStore>> guardRefs = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Ref<EntityStore>, String> guardUuidByRef = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, int[]> guardAnchors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardProvokedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardTeleportAt = new ConcurrentHashMap<>();
    private volatile boolean guardsDirty = false;
}
