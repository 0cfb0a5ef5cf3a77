package de.fenmenex.under;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

  private UnderConfig config = new UnderConfig();

  /**
   * Walks a line from (fx,fy,fz) to (tx,ty,tz) in one-block steps and reports whether
   * no solid (non-air) voxel blocks it.
   */
  private boolean hasClearLine(World world, double fx, double fy, double fz, double tx, double ty, double tz) {
    // Samples the segment at about one point per block of length, e.g. from (0,0,0) to (3,4,0)
    // gives length 5, so steps = 5 and the points checked are t = 0.2, 0.4, 0.6 and 0.8; both end
    // voxels are never tested.
    double dx = tx - fx, dy = ty - fy, dz = tz - fz;
    int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz));
    if (steps <= 1) return true; // adjacent / same voxel — never blocked
    for (int i = 1; i < steps; i++) {
      double t = i / (double) steps;
      Vector3i p = new Vector3i((int) Math.floor(fx + dx * t), (int) Math.floor(fy + dy * t), (int) Math.floor(fz + dz * t));
      BlockType bt = WorldBlocks.getBlockType(world, p);
      // A null block type is passed to isAir as is, so how unloaded chunks count depends on isAir.
      if (!isAir(bt)) return false;
    }
    return true;
  }

  private final ConcurrentHashMap<UUID, Long> lastProvokedAt = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<UUID, Long> lastBlinkAt = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<UUID, Vector3d> stuckPos = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<UUID, Long> stuckSince = new ConcurrentHashMap<>();
  private static final String ROLE_SPECTRE = "FenmenexSpectre";
  private static final String ROLE_BRUTE = "Void_Spawn";

  private ScheduledFuture<?> autoSpawnTask;
  private static final String PEARL_MODEL = "FenmenexUnderpearl";
  private ScheduledFuture<?> pearlTask;

  /**
   * Cooldown-gated random blink: tries up to searchCap spots within 32 blocks on each
   * horizontal axis and up to 32 blocks up or down (clamped to the height band).
   * Returns true once the entity has landed somewhere.
   */
  boolean blinkTeleport(World world, Store<EntityStore> store, Ref<EntityStore> ref, TransformComponent t, int searchCap) {
    long now = System.currentTimeMillis();
    UUID uuid = uid(store, ref);
    Long last = uuid == null ? null : lastBlinkAt.get(uuid);
    // Blinks share one 2500 ms cooldown per UUID with blinkTowards; an entity without a UUID is
    // never rate limited.
    if (last != null && now - last < 2500L) return false;
    // The cooldown is stamped before the search, so a blink that finds no landing spot still uses
    // up the cooldown.
    if (uuid != null) lastBlinkAt.put(uuid, now);

    ThreadLocalRandom rng = ThreadLocalRandom.current();
    Vector3d pos = t.getPosition();
    for (int i = 0; i < searchCap; i++) {
      // Offsets span [-32, 32) blocks on each horizontal axis around the current position.
      double gx = pos.x() + (rng.nextDouble() - 0.5) * 64.0;
      double gz = pos.z() + (rng.nextDouble() - 0.5) * 64.0;
      // The vertical offset is a whole number in [-32, 31], clamped into [heightMin, heightMax],
      // so a far-out entity is pulled back into the band.
      double gy = Math.max(config.heightMin, Math.min(config.heightMax, pos.y() + rng.nextInt(64) - 32.0));
      if (tryLand(world, t, gx, gy, gz)) return true;
    }
    return false;
  }

  /**
   * Blinks about 16 blocks along the direction to a target, with some jitter.
   * Shares the blink cooldown.
   */
  private void blinkTowards(World world, Store<EntityStore> store, Ref<EntityStore> ref, TransformComponent t, Vector3d target) {
    long now = System.currentTimeMillis();
    UUID uuid = uid(store, ref);
    Long last = uuid == null ? null : lastBlinkAt.get(uuid);
    if (last != null && now - last < 2500L) return;
    if (uuid != null) lastBlinkAt.put(uuid, now);

    ThreadLocalRandom rng = ThreadLocalRandom.current();
    Vector3d pos = t.getPosition();
    double dx = target.x() - pos.x(), dy = target.y() - pos.y(), dz = target.z() - pos.z();
    // The floor of 1.0e-6 avoids dividing by zero when the target sits on the entity; the
    // direction is then meaningless but the jitter still applies.
    double len = Math.max(1.0e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
    double near = 16.0; // distance stepped toward the target
    for (int i = 0; i < 8; i++) {
      double gx = pos.x() + dx / len * near + (rng.nextDouble() - 0.5) * 8.0;
      // Unlike blinkTeleport the height is not clamped here; tryLand still refuses spots at or
      // below heightMin - 1.
      double gy = pos.y() + dy / len * near + rng.nextInt(16) - 8.0;
      double gz = pos.z() + dz / len * near + (rng.nextDouble() - 0.5) * 8.0;
      // Up to 8 tries, and the result is dropped, so callers cannot tell whether the entity moved.
      if (tryLand(world, t, gx, gy, gz)) return;
    }
  }

  /**
   * Scans down from (x, y, z) to the first solid block above the height floor and, if
   * four air blocks sit above it, moves the entity on top. Returns false otherwise.
   */
  private boolean tryLand(World world, TransformComponent t, double gxD, double gyD, double gzD) {
    int x = (int) Math.floor(gxD);
    int z = (int) Math.floor(gzD);
    int fromY = (int) Math.floor(gyD);
    int y = fromY;
    // Scans down only to heightMin; a column that is air all the way down fails at the check
    // below.
    while (y > config.heightMin - 1) {
      BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
      // A null block type is taken to mean unloaded or out of the world and aborts the try instead
      // of counting as air.
      if (bt == null) return false;
      if (!isAir(bt)) break;
      y--;
    }
    // Also covers a start point already below the floor, where the loop never runs.
    if (y <= config.heightMin - 1) return false;
    // require 4 air above so it can actually stand
    for (int k = 1; k <= 4; k++) {
      BlockType above = WorldBlocks.getBlockType(world, new Vector3i(x, y + k, z));
      if (!isAir(above)) return false;
    }
    // Centres the entity on the block and puts it one block up, on the solid surface found.
    t.setPosition(new Vector3d(x + 0.5, y + 1.0, z + 0.5));
    return true;
  }

  /**
   * Damage handler for FenmenexUnderman: a projectile hit makes it blink away and is
   * cancelled if the blink succeeds; other hits make it blink with a 35% chance.
   */
  public class UndermanDamageSystem extends EntityEventSystem<EntityStore, Damage> {
    public UndermanDamageSystem() { super(Damage.class); }
    @Override
    public Query<EntityStore> getQuery() { return Archetype.empty(); }
    // BEFORE ApplyDamage (so cancel prevents the hit); AFTER the gather and filter groups.
    private final Set<Dependency<EntityStore>> deps = Set.of(
        new SystemDependency<EntityStore>(Order.BEFORE, DamageSystems.ApplyDamage.class),
        new SystemGroupDependency<EntityStore>(Order.AFTER, DamageModule.get().getGatherDamageGroup()),
        new SystemGroupDependency<EntityStore>(Order.AFTER, DamageModule.get().getFilterDamageGroup()));
    @Override
    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() { return deps; }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> buffer, @Nonnull Damage event) {
      try {
        NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
        // Only FenmenexUnderman NPCs react; the empty archetype query makes this handler see every
        // damaged entity.
        if (npc == null || !"FenmenexUnderman".equals(npc.getRoleName())) return;
        World world = ((EntityStore) buffer.getExternalData()).getWorld();
        if (world == null) return;
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        // Every hit re-registers the Underman, so one that was never counted by the census still
        // ends up registered.
        registerUnderman(world.getName(), ref);

        // Remember when this Underman was last struck.
        UUID huid = uid(store, ref);
        if (huid != null) lastProvokedAt.put(huid, System.currentTimeMillis());

        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return;
        if (event.getSource() instanceof Damage.ProjectileSource) {
          // Projectile hit: blink away and void the hit if the blink succeeded.
          if (blinkTeleport(world, store, ref, t, 64)) {
            // Cancelling only prevents the hit because this system runs before ApplyDamage;
            // zeroing the amount also covers later readers that ignore the cancel flag.
            event.setCancelled(true);
            event.setAmount(0.0f);
          }
        } else if (event.getAmount() > 0.1f && ThreadLocalRandom.current().nextDouble() < 0.35) {
          // Other hits: 35% chance to blink, with a short 8-try land search.
          blinkTeleport(world, store, ref, t, 8);
        }
      } catch (Exception ignored) {}
    }
  }

  /** Queues a census of the configured world on that world's thread. */
  private void autoSpawnTick() {
    World world = Universe.get().getWorld(config.worldName);
    if (world == null) return;
    try {
      // The census runs on the world's own thread, where forEachChunk and removeEntity are called.
      world.execute(() -> censusWorld(world));
    } catch (Exception ignored) {}
  }

  /**
   * Tracks Underguards, removes this mod's NPCs that fell more than 20 blocks below
   * heightMin, and re-registers the remaining live Undermen.
   */
  private void censusWorld(World world) {
    Store<EntityStore> store = world.getEntityStore().getStore();
    // Refs are collected during iteration and removed afterwards, so the chunks are not changed
    // while they are being walked.
    List<Ref<EntityStore>> stranded = new ArrayList<>();
    try {
      store.forEachChunk((chunk, commandBuffer) -> {
        int size = chunk.size();
        for (int i = 0; i < size; i++) {
          try {
            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
            if (npc == null) continue;
            String r = npc.getRoleName();
            // Only the four roles of this mod are handled; all other NPCs are skipped.
            if (!"FenmenexUnderman".equals(r) && !FenmenexUnder.ROLE_SPECTRE.equals(r)
                && !FenmenexUnder.ROLE_BRUTE.equals(r) && !"FenmenexUnderguard".equals(r)) continue;
            if ("FenmenexUnderguard".equals(r)) {
              Ref<EntityStore> guardRef = chunk.getReferenceTo(i);
              TransformComponent gt = chunk.getComponent(i, TransformComponent.getComponentType());
              if (guardRef != null && guardRef.isValid() && gt != null) {
                Vector3d gp = gt.getPosition();
                trackGuard(store, guardRef, (int) Math.floor(gp.x()), (int) Math.floor(gp.y()), (int) Math.floor(gp.z()));
              }
            }
            TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
            // Anything more than 20 blocks below heightMin is removed, e.g. with heightMin 10 any
            // y below -10; an Underguard is tracked first, even when it is then removed.
            if (t != null && t.getPosition().y() < config.heightMin - 20) {
              Ref<EntityStore> left = chunk.getReferenceTo(i);
              if (left != null && left.isValid()) stranded.add(left);
            } else if ("FenmenexUnderman".equals(r)) {
              Ref<EntityStore> live = chunk.getReferenceTo(i);
              if (live != null && live.isValid()) registerUnderman(world.getName(), live);
            }
          } catch (Exception ignored) {}
        }
      });
    } catch (Exception ignored) {
      // If iteration fails partway, nothing is removed in this pass.
      return;
    }
    for (Ref<EntityStore> dead : stranded) {
      try { store.removeEntity(dead, RemoveReason.REMOVE); } catch (Exception ignored) {}
    }
  }

  /** Last known position of a thrown pearl and the UUID of its thrower. */
  private static final class PearlTrack {
    final String worldName;
    final UUID creator;
    volatile double x;
    volatile double y;
    volatile double z;
    /**
     * Number of the last scan in which the pearl was seen; a track whose value differs from the
     * current scan counts as gone.
     */
    volatile long seenScan;

    PearlTrack(String worldName, UUID creator) {
      this.worldName = worldName;
      this.creator = creator;
    }
  }

  private final ConcurrentHashMap<UUID, PearlTrack> pearls = new ConcurrentHashMap<>();
  private volatile boolean pearlScanErrorLogged = false;

  /** Queues a pearl scan in every world that has players. */
  private void pearlTick() {
    for (World world : Universe.get().getWorlds().values()) {
      if (world == null || world.getPlayerCount() <= 0) continue;
      try {
        world.execute(() -> pearlScanWorld(world));
      } catch (Exception ignored) {}
    }
  }

  private final AtomicLong pearlScanCount = new AtomicLong();
  private static final String STEM = "FenmenexUnderplant";
  private static final String STEM_KNOT = "FenmenexUnderplantKnot";
  private static final String BLOOM = "FenmenexUnderbloom";
  private static final String CHORUS_FILE = "plugins/FenmenexUnder/chorus.json";

  private void pearlScanWorld(World world) {
    try {
      pearlScanWorldInner(world);
    } catch (Throwable e) {
      // Logs only the first failure for the plugin's whole lifetime so a failure that repeats
      // every tick does not flood the log.
      if (!pearlScanErrorLogged) {
        pearlScanErrorLogged = true;
        logErr("[pearl] scan failed", new RuntimeException(e));
      }
    }
  }

  /**
   * Records the position of every FenmenexUnderpearl projectile in the world. When a
   * tracked pearl is gone or lies on the ground, its thrower is teleported to the
   * pearl's last position (a grounded pearl is removed as well).
   */
  private void pearlScanWorldInner(World world) {
    long scan = pearlScanCount.incrementAndGet();
    // Sampling is true on scans 1, 201, 401 and so on; the counts gathered here are not read in
    // this method.
    boolean sample = scan % 200L == 1L;
    int[] counts = new int[4];
    Store<EntityStore> store = world.getEntityStore().getStore();
    List<Ref<EntityStore>> landed = new ArrayList<>();
    List<UUID> landedIds = new ArrayList<>();
    try {
      store.forEachChunk((chunk, commandBuffer) -> {
        int size = chunk.size();
        for (int i = 0; i < size; i++) {
          try {
            if (sample) counts[0]++;
            ProjectileComponent proj = chunk.getComponent(i, ProjectileComponent.getComponentType());
            if (proj == null) continue;
            if (sample) counts[2]++;
            Ref<EntityStore> ref = chunk.getReferenceTo(i);
            if (ref == null || !ref.isValid() || !PEARL_MODEL.equals(proj.getProjectileAssetName())) continue;
            TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
            if (t == null) continue;
            Vector3d pos = t.getPosition();
            UUIDComponent idc = chunk.getComponent(i, UUIDComponent.getComponentType());
            if (idc == null || idc.getUuid() == null) continue;
            // The thrower and world are taken from the first sighting only; later sightings just
            // update the position.
            PearlTrack track = pearls.computeIfAbsent(idc.getUuid(),
                id -> new PearlTrack(world.getName(), proj.getCreatorUuid()));
            track.x = pos.x();
            track.y = pos.y();
            track.z = pos.z();
            track.seenScan = scan;
            if (proj.isOnGround()) {
              landed.add(ref);
              landedIds.add(idc.getUuid());
            }
          } catch (Exception e) {
            if (!pearlScanErrorLogged) {
              pearlScanErrorLogged = true;
              logErr("[pearl] scan entity failed", e);
            }
          }
        }
      });
    } catch (Exception ignored) {
      return;
    }
    for (Map.Entry<UUID, PearlTrack> e : pearls.entrySet()) {
      PearlTrack track = e.getValue();
      // The two-argument remove succeeds only for this exact track, so the thrower is teleported
      // at most once even if another scan removes the entry at the same moment.
      if (track.worldName.equals(world.getName()) && track.seenScan != scan && pearls.remove(e.getKey(), track)) {
        teleportPearlThrower(world, store, track.creator, track.x, track.y, track.z);
      }
    }
    for (int i = 0; i < landed.size(); i++) {
      // A landed pearl is removed from the map, so the next scan cannot teleport its thrower
      // again.
      PearlTrack track = pearls.remove(landedIds.get(i));
      if (track != null) {
        teleportPearlThrower(world, store, track.creator, track.x, track.y, track.z);
        try { store.removeEntity(landed.get(i), RemoveReason.REMOVE); } catch (Exception ignored) {}
      }
    }
  }

  private void teleportPearlThrower(World world, Store<EntityStore> store, UUID thrower, double x, double y, double z) {
    // With pearlTeleport off, pearls are still tracked and grounded ones removed; only the
    // teleport is skipped.
    if (!config.pearlTeleport) return;
    if (thrower == null) return;
    try {
      Ref<EntityStore> ref = world.getEntityStore().getRefFromUUID(thrower);
      if (ref == null || !ref.isValid()) return;
      TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
      // Keeps the thrower's facing; a zero rotation is used when no transform exists.
      Rotation3f rot = t != null ? t.getRotation() : new Rotation3f(0.0f, 0.0f, 0.0f);
      // Lands 0.2 above the pearl's last position, presumably to keep the thrower out of the
      // surface.
      store.addComponent(ref, Teleport.getComponentType(),
          Teleport.createForPlayer(world, new Transform(new Vector3d(x, y + 0.2, z), rot)));
    } catch (Exception ignored) {}
  }

  private static boolean isStem(String id) {
    return STEM.equals(id) || STEM_KNOT.equals(id);
  }

  /** Turns a stem into a knot when a stem or bloom sits beside it, and back otherwise. */
  private void reshapeStem(World world, int x, int y, int z) {
    BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
    if (bt == null || !isStem(bt.getId())) return;
    boolean linked = false;
    // Only the four horizontal neighbours count; stems above or below never link.
    for (int d = 0; d < 4; d++) {
      BlockType side = WorldBlocks.getBlockType(world, new Vector3i(x + CDX[d], y, z + CDZ[d]));
      if (side != null && (isStem(side.getId()) || BLOOM.equals(side.getId()))) {
        linked = true;
        break;
      }
    }
    String want = linked ? STEM_KNOT : STEM;
    // Writes only on a change, so a repeat reshape causes no block updates.
    if (!want.equals(bt.getId())) WorldBlocks.setBlock(world, x, y, z, want);
  }

  /**
   * The centre and its neighbours are all re-evaluated because placing or breaking a stem changes
   * whether its neighbours are linked.
   */
  private void reshapeAround(World world, int x, int y, int z) {
    reshapeStem(world, x, y, z);
    for (int d = 0; d < 4; d++) {
      reshapeStem(world, x + CDX[d], y, z + CDZ[d]);
    }
  }

  /**
   * Parallel arrays giving the four horizontal neighbour offsets (+x, -x, +z, -z).
   */
  private static final int[] CDX = {1, -1, 0, 0};
  private static final int[] CDZ = {0, 0, 1, -1};

  /** Bloom values per world name, keyed by "x:y:z". */
  private Map<String, Map<String, Integer>> bloomsByWorld = new ConcurrentHashMap<>();
  private ScheduledFuture<?> chorusTask;
  private ScheduledFuture<?> guardRadarTask;
  private volatile boolean chorusDirty = false;
  private static final String VINE = "FenmenexUndervine";
  private static final String VINES_FILE = "plugins/FenmenexUnder/vines.json";

  private static String bloomKey(int x, int y, int z) {
    return x + ":" + y + ":" + z;
  }

  private void loadChorus() {
    try {
      Path p = Path.of(FenmenexUnder.CHORUS_FILE);
      if (!Files.exists(p)) return;
      Type t = new TypeToken<Map<String, Map<String, Integer>>>() {}.getType();
      // A file that fails to parse is logged and leaves the current blooms unchanged; an empty or
      // "null" file gives d == null and also keeps them.
      Map<String, Map<String, Integer>> d = new Gson().fromJson(Files.readString(p), t);
      if (d != null) {
        Map<String, Map<String, Integer>> fresh = new ConcurrentHashMap<>();
        // Inner maps are copied into ConcurrentHashMaps so registerBloom can write to them from
        // several threads.
        for (Map.Entry<String, Map<String, Integer>> e : d.entrySet()) fresh.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
        bloomsByWorld = fresh;
      }
    } catch (Exception e) { logErr("loadChorus failed", e); }
  }

  private void saveChorus() {
    try {
      Path p = Path.of(FenmenexUnder.CHORUS_FILE);
      // Writes to a sibling .tmp file and then moves it atomically, so a crash mid-write never
      // leaves a half-written chorus.json.
      Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
      Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(bloomsByWorld));
      Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      // A failed write leaves the dirty flag set, so a later save tries again.
      chorusDirty = false;
    } catch (Exception e) { logErr("saveChorus failed", e); }
  }

  void registerBloom(String world, int x, int y, int z, int count) {
    // A repeat registration at the same coordinates overwrites the earlier count.
    bloomsByWorld.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).put(bloomKey(x, y, z), count);
    chorusDirty = true;
  }
}
