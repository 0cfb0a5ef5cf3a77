package de.fenmenex.under;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

    private UnderConfig config = new UnderConfig();

    // ===== Underbloom =====

    /** Bekannte Bloom-Bloecke je Welt: "x:y:z" → Wachstumsstadium. */
    private Map<String, Map<String, Integer>> bloomsByWorld = new ConcurrentHashMap<>();
    /**
     * These flags are volatile because event handlers set them while scheduled ticks read and
     * clear them.
     */
    private volatile boolean chorusDirty = false;

    private static final int[] CDX = {+1, -1, 0, 0};
    private static final int[] CDZ = {0, 0, +1, -1};

    /** Bloom-Eintrag entfernen. */
    void unregisterBloom(String worldName, int nx, int ny, int nz) {
        Map<String, Integer> m = bloomsByWorld.get(worldName);
        // The dirty flag is only set when an entry was actually removed, so unknown positions
        // cause no save.
        if (m != null && m.remove(bloomKey(nx, ny, nz)) != null) chorusDirty = true;
    }

    /** Wachstums-Tick aller bekannten Bloom-Bloecke; speichert vorher, falls etwas geaendert wurde. */
    private void chorusTick() {
        // The save happens before growth, so changes made in this tick are written on the next
        // tick.
        if (chorusDirty) saveChorus();
        for (Map.Entry<String, Map<String, Integer>> e : bloomsByWorld.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            World world = Universe.get().getWorld(e.getKey());
            if (world == null) continue;
            Map<String, Integer> m = e.getValue();
            try {
                // Growth runs on the world's own thread, since blocks are only read and set there.
                world.execute(() -> {
                    ThreadLocalRandom rnd = ThreadLocalRandom.current();
                    // Iterates over a snapshot, because chorusGrowStep removes and adds entries in
                    // m while looping.
                    for (Map.Entry<String, Integer> be : new ArrayList<>(m.entrySet())) {
                        // Each entry takes a step with probability plantGrowthChance. A value of 0
                        // or below blocks all growth, and 1 or above always grows.
                        if (rnd.nextDouble() > config.plantGrowthChance) continue;
                        try {
                            String[] k = be.getKey().split(":");
                            chorusGrowStep(world, m, Integer.parseInt(k[0]), Integer.parseInt(k[1]),
                                    Integer.parseInt(k[2]), be.getValue(), rnd);
                        } catch (Exception ignored) {}
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /** Ein Wuchs-Tick eines Underbloom-Eintrags (Welt-Thread): waechst nach oben weiter oder
     *  treibt seitliche Ausleger; ist der Block kein Bloom mehr, wird der Eintrag vergessen. */
    private void chorusGrowStep(World world, Map<String, Integer> m, int x, int y, int z, int stage,
            ThreadLocalRandom rnd) {
        BlockType cur = W7.getBlockType(world, new Vector3i(x, y, z));
        if (cur == null) return;
        // A cell that is no longer a bloom, or has reached stage 5, is dropped from the map for
        // good.
        if (!"FenmenexUnderbloom".equals(cur.getId()) || stage >= 5) {
            m.remove(bloomKey(x, y, z)); chorusDirty = true; return;
        }
        BlockType above = W7.getBlockType(world, new Vector3i(x, y + 1, z));
        if (above == null || !isAir(above)) return;
        boolean grow = false;
        boolean rooted = false;
        BlockType below = W7.getBlockType(world, new Vector3i(x, y - 1, z));
        if (below == null) return;
        if ("FenmenexUnderstone".equals(below.getId())) {
            grow = true;
        } else if (isStem(below.getId())) {
            // Stielhoehe zaehlen (hoechstens 4 weitere Stielbloecke), Fundament auf Understone merken
            int height = 1;
            // The scan is bounded to 4 extra blocks, so height never exceeds 5. An unreadable
            // block (null) aborts the whole step without touching the entry.
            for (int j = 0; j < 4; j++) {
                BlockType t = W7.getBlockType(world, new Vector3i(x, y - height - 1, z));
                if (t == null) return;
                if (isStem(t.getId())) { height++; continue; }
                if ("FenmenexUnderstone".equals(t.getId())) rooted = true;
                break;
            }
            // Stems shorter than 2 always grow. Otherwise growth needs height < nextInt(4), or
            // nextInt(5) on a Understone root. With height 3 that is 1 in 4 unrooted and 2 in 5
            // rooted, and at height 5 only rooted stems can still grow.
            if (height < 2 || height <= rnd.nextInt(rooted ? 5 : 4)) grow = true;
        } else if (isAir(below)) {
            grow = true;
        }
        if (grow && chorusNeighborsEmpty(world, x, y + 1, z, -1)
                && isAir(W7.getBlockType(world, new Vector3i(x, y + 2, z)))) {
            W7.setBlock(world, x, y, z, "FenmenexUnderplant");
            W7.setBlock(world, x, y + 1, z, "FenmenexUnderbloom");
            reshapeAround(world, x, y, z);
            m.remove(bloomKey(x, y, z));
            m.put(bloomKey(x, y + 1, z), stage);
            chorusDirty = true;
        } else if (stage < 4) {
            // Draws 0..3 branches, plus 1 when rooted. The same direction can be drawn twice, but
            // the second try fails because that cell is no longer air.
            int branches = rnd.nextInt(4) + (rooted ? 1 : 0);
            boolean spread = false;
            for (int b = 0; b < branches; b++) {
                int dir = rnd.nextInt(4);
                int nx = x + CDX[dir], nz = z + CDZ[dir];
                BlockType t = W7.getBlockType(world, new Vector3i(nx, y, nz));
                BlockType tb = W7.getBlockType(world, new Vector3i(nx, y - 1, nz));
                if (t != null && tb != null && isAir(t) && isAir(tb)
                        && chorusNeighborsEmpty(world, nx, y, nz, dir ^ 1)) {
                    W7.setBlock(world, nx, y, nz, "FenmenexUnderbloom");
                    m.put(bloomKey(nx, y, nz), stage + 1);
                    spread = true;
                    chorusDirty = true;
                }
            }
            // The entry is removed whether or not a branch spread. Without a spread the bloom
            // block stays in the world but is no longer ticked.
            m.remove(bloomKey(x, y, z));
            chorusDirty = true;
            if (spread) {
                W7.setBlock(world, x, y, z, "FenmenexUnderplant");
                reshapeAround(world, x, y, z);
            }
        } else {
            m.remove(bloomKey(x, y, z));
            chorusDirty = true;
        }
    }

    /** Streut 10-15 Underbloom-Pflanzen zufaellig in einen Chunk und laesst sie sofort wachsen. */
    private void scatterPlantGrove(World world, int chunkX, int chunkZ) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int want = 10 + rnd.nextInt(6);
        // Attempts are capped at six per wanted plant (want 12 → at most 72 tries), so crowded or
        // surfaceless chunks cannot loop long.
        for (int a = 0, placed = 0; a < want * 6 && placed < want; a++) {
            // A chunk here spans 32 blocks, so shifting by 5 multiplies by 32. For example, chunkX
            // 3 covers x 96..127.
            int x = (chunkX << 5) + rnd.nextInt(32), z = (chunkZ << 5) + rnd.nextInt(32);
            int sy = findPlantSurface(world, x, z);
            if (sy < 0) continue;
            if (!chorusNeighborsEmpty(world, x, sy + 1, z, -1)) continue;
            W7.setBlock(world, x, sy + 1, z, "FenmenexUnderbloom");
            instantGrowPlant(world, x, sy + 1, z, rnd);
            placed++;
        }
    }

    // ===== Underranken =====

    private static final int[] WDX = {0, -1, 0, +1};
    private static final int[] WDZ = {-1, 0, +1, 0};

    /** Bekannte FenmenexUndervine-Bloecke je Welt: "x:y:z" → Ausrichtungsindex. */
    private Map<String, Map<String, Integer>> vinesByWorld = new ConcurrentHashMap<>();
    private volatile boolean vinesDirty = false;

    private void loadVines() {
        try {
            Path p = Path.of("plugins/FenmenexUnder/vines.json");
            if (!Files.exists(p)) return;
            Type t = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();
            Map<String, Map<String, Integer>> loaded = new Gson().fromJson(Files.readString(p), t);
            if (loaded != null) {
                // Copies into ConcurrentHashMaps because these maps are later updated from event
                // handlers and world threads at the same time. A null loaded result leaves the
                // current map in place.
                Map<String, Map<String, Integer>> conv = new ConcurrentHashMap<>();
                for (Map.Entry<String, Map<String, Integer>> e : loaded.entrySet())
                    conv.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
                vinesByWorld = conv;
            }
        } catch (Exception e) { logErr("loadVines failed", e); }
    }

    private void saveVines() {
        try {
            Path p = Path.of("plugins/FenmenexUnder/vines.json");
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, new Gson().toJson(vinesByWorld));
            // Writing to a .tmp file first and then moving it atomically means vines.json is
            // either the old or the new full content. The dirty flag is cleared only after the
            // move succeeds.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            vinesDirty = false;
        } catch (Exception e) { logErr("saveVines failed", e); }
    }

    /** Traegt eine bekannte Ranke ein. */
    void registerVine(String worldName, int x, int y, int z, int rotIdx) {
        vinesByWorld.computeIfAbsent(worldName, k -> new ConcurrentHashMap<>())
                .put(bloomKey(x, y, z), rotIdx);
        vinesDirty = true;
    }

    /** Ranken-Wachstum: je Tick mit config.vineGrowthChance ein Wachstumsschritt pro bekannter Ranke. */
    private void vineTick() {
        // This is the same save-then-grow order as chorusTick. The save still runs when vine
        // growth is turned off.
        if (vinesDirty) saveVines();
        if (config.vineGrowthChance <= 0) return;
        for (Map.Entry<String, Map<String, Integer>> e : vinesByWorld.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            World world = Universe.get().getWorld(e.getKey());
            if (world == null) continue;
            Map<String, Integer> m = e.getValue();
            try {
                world.execute(() -> {
                    ThreadLocalRandom rnd = ThreadLocalRandom.current();
                    for (String key : new ArrayList<>(m.keySet())) {
                        if (rnd.nextDouble() > config.vineGrowthChance) continue;
                        try { String[] k = key.split(":");
                            vineGrowStep(world, m, Integer.parseInt(k[0]), Integer.parseInt(k[1]), Integer.parseInt(k[2]), rnd);
                        } catch (Exception ignored) {}
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /** Ist der Chunk des Blocks geladen? */
    private boolean vineChunkLoaded(World world, int bx, int bz) {
        return W7.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(bx, bz)) != null;
    }

    /** Trittfester Wandblock fuer Rankengrund: fest (kein Luft/Ranke/Bloom/Stiel). */
    private boolean isVineWall(BlockType t) {
        if (t == null || isAir(t)) return false;
        String id = t.getId();
        return id != null && !"FenmenexUndervine".equals(id)
                && !"FenmenexUnderbloom".equals(id) && !isStem(id);
    }

    /** Erster trittfester Nachbarblock (bevorzugt preferred-Seite). */
    private int findVineWall(World world, int bx, int y, int bz, int preferred) {
        // The returned side is an index into WDX/WDZ and is stored as the vine rotation. Note that
        // this order differs from CDX/CDZ.
        for (int k = -1; k < 4; k++) {
            int i = k < 0 ? preferred : k;
            // The first pass (k = -1) tests the preferred side. The later passes test 0..3 but
            // skip the preferred one so it is not checked twice. A preferred value outside 0..3
            // just skips the first pass.
            if (i < 0 || i > 3 || (k >= 0 && i == preferred)) continue;
            int nx = bx + WDX[i], nz = bz + WDZ[i];
            if (!vineChunkLoaded(world, nx, nz)) continue;
            if (isVineWall(W7.getBlockType(world, new Vector3i(nx, y, nz)))) return i;
        }
        return -1;
    }

    /** Begrenzter Scan (9x9x3, Randchunks muessen geladen sein): hoechstens 4 Ranken in der
     *  Umgebung, sonst keine Ausbreitung. */
    private boolean vineCanSpread(World world, int bx, int y, int bz) {
        // Checks only the four corners of the 9x9 area, at offsets ±4. A 9-wide area spans at most
        // two chunks per axis, so the corners cover every chunk touched.
        for (int ox = -4; ox <= 4; ox += 8)
            for (int oz = -4; oz <= 4; oz += 8)
                if (!vineChunkLoaded(world, bx + ox, bz + oz)) return false;
        int n = 0;
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockType t = W7.getBlockType(world, new Vector3i(bx + x, y + dy, bz + z));
                    // The cell itself and the new neighbour are both counted. The scan stops as
                    // soon as a fifth vine is seen, which also keeps the cost below 243 lookups.
                    if (t != null && "FenmenexUndervine".equals(t.getId()) && ++n > 4) return false;
                }
        return true;
    }

    private void placeVine(World world, int x, int y, int z, int rotIdx) {
        try {
            int vineIdx = BlockType.getAssetMap().getIndex("FenmenexUndervine");
            BlockType vineBt = BlockType.getAssetMap().getAsset(vineIdx);
            WorldChunk wc = W7.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z));
            // An index of 0 or below, a missing asset, or an unloaded chunk makes this a silent
            // no-op, and no entry is registered.
            if (vineIdx <= 0 || vineBt == null || wc == null) return;
            W7.setBlock(world, x, y, z, vineIdx, vineBt, rotIdx, 0, 0);
            registerVine(world.getName(), x, y, z, rotIdx);
        } catch (Exception ex) { logErr("placeVine failed", ex); }
    }

    /** Ein Wachstumstick einer Rankenzelle (Welt-Thread). */
    private void vineGrowStep(World world, Map<String, Integer> m, int x, int y, int z, ThreadLocalRandom rnd) {
        if (!vineChunkLoaded(world, x, z)) return;     // Chunk nicht geladen
        BlockType cur = W7.getBlockType(world, new Vector3i(x, y, z));
        if (cur == null) return;
        if (!"FenmenexUndervine".equals(cur.getId())) { // keine Ranke mehr: Eintrag vergessen
            m.remove(bloomKey(x, y, z)); vinesDirty = true; return;
        }
        if (!vineHasGrowthRoom(world, x, y, z)) {      // kein Platz zum Wachsen: Eintrag entfaellt
            m.remove(bloomKey(x, y, z)); vinesDirty = true; return;
        }
        int rot;
        // If the rotation cannot be read, 0 is used so growth still proceeds.
        try { rot = rotationIndexAt(world, x, y, z); } catch (Exception ignored) { rot = 0; }
        // Wachstumsrichtung: 0-3 horizontal, 4 abwaerts (halbe Chance), 5 Ruhe; nie aufwaerts.
        int dir = rnd.nextInt(6);
        if (dir == 5) return;
        if (dir == 4) {
            // Together with the 1-in-6 draw, a downward step is taken with chance 1/12 per
            // selected tick.
            if (rnd.nextBoolean()) return;
            // Vines may hang at most 32 blocks below config.heightMin. vineHasGrowthRoom uses the
            // same bound, so both stay consistent.
            if (y - 1 < config.heightMin - 32) return;
            BlockType below = W7.getBlockType(world, new Vector3i(x, y - 1, z));
            if (below == null || !isAir(below)) return;
            int anchor = findVineWall(world, x, y - 1, z, rot);
            // When no wall is found below, the vine keeps its current rotation so hanging strands
            // can still extend.
            if (anchor < 0) anchor = rot;
            placeVine(world, x, y - 1, z, anchor);
            return;
        }
        int nx = x + CDX[dir], nz = z + CDZ[dir];
        if (!vineChunkLoaded(world, nx, nz)) return;
        BlockType cand = W7.getBlockType(world, new Vector3i(nx, y, nz));
        if (cand == null || !isAir(cand)) return;      // nur freie Bloecke, nie ueber Besetztes
        int anchor = findVineWall(world, nx, y, nz, rot);
        // Sideways growth always needs a wall on the same level, unlike downward growth.
        if (anchor < 0) return;                        // kein Wandkontakt auf Ebene: kein Wachstum
        if (!vineCanSpread(world, x, y, z)) return;    // regionale Obergrenze erreicht
        placeVine(world, nx, y, nz, anchor);
    }

    // ===== Auto-Registrierung gesetzter Ranken =====

    public class VinePlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public VinePlaceSystem() { super(PlaceBlockEvent.class); }
        /**
         * An empty query means the system receives the event for every entity, without filtering
         * by components.
         */
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb, @Nonnull PlaceBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                // A protected position cancels the placement before any vine is registered.
                if (spawnProtectCancel(world, pos, chunk, index)) {
                    event.setCancelled(true); return;
                }
                ItemStack inHand = event.getItemInHand();
                // A hand-placed vine starts with rotation 0. Its real rotation is read on later
                // wake-ups or growth steps.
                if (inHand != null && "FenmenexUndervine".equals(inHand.getItemId()))
                    registerVine(world.getName(), pos.x, pos.y, pos.z, 0);
                // Nachbar-Ranken nach kurzer Verzoegerung neu registrieren.
                Vector3i p = new Vector3i(pos.x, pos.y, pos.z);
                // Delayed by 200 ms so the placed block is already in the world when neighbours
                // are re-scanned, and then handed to the world thread.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> world.execute(() -> wakeVinesAround(world, p)), 200, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    // ===== Ranken-Abbau =====

    public class VineBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public VineBreakSystem() { super(BreakBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb, @Nonnull BreakBlockEvent event) {
            try {
                if (event.isCancelled()) return;
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                Vector3i p0 = new Vector3i(pos.x, pos.y, pos.z);
                if ("FenmenexUndervine".equals(bt.getId())) {
                    Map<String, Integer> m = vinesByWorld.get(world.getName());
                    if (m != null && m.remove(bloomKey(pos.x, pos.y, pos.z)) != null) vinesDirty = true;
                    // Scheduled at 100 ms so hanging vines are felled before wakeVinesAround runs
                    // at 200 ms and re-registers what remains.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(
                            () -> world.execute(() -> fellHangingVines(world, p0)), 100, TimeUnit.MILLISECONDS);
                }
                // Nachbar-Ranken nach kurzer Verzoegerung neu registrieren.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> world.execute(() -> wakeVinesAround(world, p0)), 200, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /** Kann die Ranke noch wachsen: Luft darunter oder ein freier Nachbar mit Wandkontakt. */
    private boolean vineHasGrowthRoom(World world, int x, int y, int z) {
        if (y - 1 >= config.heightMin - 32 && isAir(W7.getBlockType(world, new Vector3i(x, y - 1, z))))
            return true;
        for (int i = 0; i < 4; i++) {
            int nx = x + CDX[i], nz = z + CDZ[i];
            // An unloaded neighbour counts as possible room, so vines at chunk borders are not
            // forgotten while the world is only partly loaded.
            if (!vineChunkLoaded(world, nx, nz)) return true;   // ungeladener Nachbar: Ranke behalten
            BlockType t = W7.getBlockType(world, new Vector3i(nx, y, nz));
            if (t == null || isAir(t))                           // Luft nur, wenn Wandkontakt moeglich
                if (findVineWall(world, nx, y, nz, -1) >= 0) return true;
        }
        return false;
    }

    /** Registriert Ranken neben und ueber einer Position neu. */
    private void wakeVinesAround(World world, Vector3i p) {
        // Covers the four sides and the block above, but not the block below.
        for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}}) {
            int nx = p.x + d[0], ny = p.y + d[1], nz = p.z + d[2];
            // nur geladene Chunks
            if (!vineChunkLoaded(world, nx, nz)) continue;
            BlockType nt = W7.getBlockType(world, new Vector3i(nx, ny, nz));
            if (nt == null || !"FenmenexUndervine".equals(nt.getId())) continue;
            int rot; try { rot = rotationIndexAt(world, nx, ny, nz); } catch (Exception e) { rot = 0; }
            registerVine(world.getName(), nx, ny, nz, rot);
        }
    }
}
