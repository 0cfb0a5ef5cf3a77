package de.fenmenex.under;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

  private UnderConfig config = new UnderConfig();


  private Map<String, PortalOrigin> portalOrigins = new ConcurrentHashMap<>();

  private volatile boolean portalsDirty = false;

  static class PortalOrigin {
    String world; int x, y, z;
    PortalOrigin(String world, int x, int y, int z){ this.world=world; this.x=x; this.y=y; this.z=z; }
  }

  private final Map<String, Vector3i> returnGates = new ConcurrentHashMap<>();

  Transform findSpawnPoint(World under) {
    int sx = config.spawnX, sz = config.spawnZ;
    int baseY = (config.heightMin + config.heightMax) / 2;
    Vector3i gate = returnGates.get(under.getName());
    if (gate != null && isStandable(under, gate.x, gate.y + 1, gate.z + 1)) {
      return standingTransform(gate.x + 0.5, gate.y + 1, gate.z + 1.5);
    }
    try {
      ChunkStore store = under.getChunkStore();
      final int MAX_R = 48;
      // walk square rings around the spawn point, only in loaded chunks
      for (int r = 0; r <= MAX_R; r += 2) {
        for (int dx = -r; dx <= r; dx += 2) for (int dz = -r; dz <= r; dz += 2) {
          // Only cells on the ring's edge are kept. Because of the step of 2, only even offsets
          // from the spawn are ever tested.
          if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
          if (dx == 0 && dz == 0) continue;
          int wx = sx + dx, wz = sz + dz;
          long idx = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(wx), ChunkUtil.chunkCoordinate(wz));
          if (store.getChunkReference(idx) == null) continue;
          // The scan never starts above y 317, whatever heightMax is.
          int top = Math.min(317, config.heightMax);
          for (int y = top; y >= config.heightMin; y--) {
            if (WorldBlocks.getBlock(under, wx, y, wz) == 0) continue;
            if (WorldBlocks.getBlock(under, wx, y + 1, wz) == 0 && WorldBlocks.getBlock(under, wx, y + 2, wz) == 0) {
              return standingTransform(wx + 0.5, y + 1.0, wz + 0.5);
            }
            // This is the first solid block from the top. If there are not two air blocks above
            // it, the whole column is rejected rather than searched lower down.
            break;
          }
        }
      }
    } catch (Exception e) { logErr("findSpawnPoint failed", e); }
    // This fallback is used when no gate is standable and no loaded column fits. It places the
    // player 8 blocks above the midpoint of the configured height range.
    return standingTransform(sx + 0.5, baseY + 8.0, sz + 1.5);
  }

  /**
   * A missing type, a missing id, or the "Empty" id all count as air.
   */
  private static boolean isAir(BlockType bt) { return bt == null || bt.getId() == null || "Empty".equals(bt.getId()); }
  private static boolean idEquals(World w, int x, int y, int z, String id) {
    BlockType bt = WorldBlocks.getBlockType(w, new Vector3i(x, y, z));
    return bt != null && id.equals(bt.getId());
  }
  private boolean isStandable(World w, int x, int y, int z) {
    try {
      // Unloaded chunks count as not standable. This check never forces a chunk load.
      if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return false;
      if (!isAir(WorldBlocks.getBlockType(w, new Vector3i(x, y, z)))) return false;
      if (!isAir(WorldBlocks.getBlockType(w, new Vector3i(x, y + 1, z)))) return false;
      return !isAir(WorldBlocks.getBlockType(w, new Vector3i(x, y - 1, z)));
    } catch (Exception e) { return false; }
  }

  void tryIgnitePortal(World w, Vector3i at) {
    for (int axis = 0; axis < 2; axis++)
      for (int W = 1; W <= 3; W++) for (int H = 2; H <= 4; H++)
        for (int dx = -W - 1; dx <= 1; dx++) for (int dy = -H - 1; dy <= 1; dy++) {
          // Axis 0 lays the opening along x and axis 1 along z. The dx and dy ranges cover every
          // lower-corner position from which a W x H opening could include the clicked block.
          int x = axis == 0 ? (at.x + dx) : at.x, z = axis == 0 ? at.z : (at.z + dx), y = at.y + dy;
          // Smaller widths and heights are tried first. The first complete frame found is filled,
          // and the search ends there.
          if (checkAndIgnite(w, axis, x, y, z, W, H)) return;
        }
  }

  // (x, y, z) is the lower corner of the inner W x H opening; fills it when air and fully framed
  private boolean checkAndIgnite(World w, int axis, int x, int y, int z, int W, int H) {
    // The step runs only along the chosen axis. The frame is a single vertical layer.
    int dx = axis == 0 ? 1 : 0, dz = axis == 0 ? 0 : 1;
    for (int i = 0; i < W; i++) for (int j = 0; j < H; j++)
      if (!isAir(WorldBlocks.getBlockType(w, new Vector3i(x + i * dx, y + j, z + i * dz)))) return false;
    for (int i = 0; i < W; i++) {
      if (!idEquals(w, x + i * dx, y - 1, z + i * dz, "FenmenexUnderrock")) return false;
      if (!idEquals(w, x + i * dx, y + H, z + i * dz, "FenmenexUnderrock")) return false;
    }
    for (int j = 0; j < H; j++) {
      if (!idEquals(w, x - dx, y + j, z - dz, "FenmenexUnderrock")) return false;
      if (!idEquals(w, x + W * dx, y + j, z + W * dz, "FenmenexUnderrock")) return false;
    }
    for (int i = 0; i < W; i++) for (int j = 0; j < H; j++)
      WorldBlocks.setBlock(w, x + i * dx, y + j, z + i * dz, "FenmenexUnderportal");
    return true;
  }

  void collapsePortalAt(World w, Vector3i hit) {
    final String PORTAL = "FenmenexUnderportal";
    ArrayDeque<Vector3i> q = new ArrayDeque<>();
    Set<Long> seen = new HashSet<>();
    int[][] d6 = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    for (int[] d : d6) q.add(new Vector3i(hit.x + d[0], hit.y + d[1], hit.z + d[2]));
    int removed = 0;
    // The fill starts from the six neighbours of the hit block, not from the hit block itself. It
    // stops after 64 removals, so a very large portal sheet is only partly cleared in one call.
    while (!q.isEmpty() && removed < 64) {
      Vector3i p = q.poll();
      // pack x (26 bits), y (12 bits), z (26 bits) into one key
      long key = ((long) (p.x & 0x3FFFFFF) << 38) | ((long) (p.y & 0xFFF) << 26) | (p.z & 0x3FFFFFF);
      if (!seen.add(key)) continue;
      if (!idEquals(w, p.x, p.y, p.z, PORTAL)) continue;
      WorldBlocks.setBlock(w, p.x, p.y, p.z, "Empty", 3076);
      removed++;
      for (int[] d : d6) q.add(new Vector3i(p.x + d[0], p.y + d[1], p.z + d[2]));
    }
  }



  private int gateInX0(int spawnX) { return spawnX - 0; }
  private int gateX0(int spawnX) { return gateInX0(spawnX) - 1; }
  private static final int[] SPOT_DX = {0, 0, 1, -1, 1, 1, -1, -1};
  private static final int[] SPOT_DZ = {1, -1, 0, 0, 1, -1, 1, -1};
  private static final String UNDERMAN_ROLE = "FenmenexUnderman";
  private static final double STARE_TOLERANCE = 0.025;
  private static final double UNDERMAN_EYE = 3.2;

  private void removeRecipes(String what, Predicate<String> match) {
    try {
      Map recipes = CraftingRecipe.getAssetMap().getAssetMap();
      int removed = 0;
      String example = null;
      Iterator it = recipes.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        if (key != null && match.test(key)) {
          if (example == null) example = key;
          // Removing through the iterator deletes entries from the live recipe asset map.
          it.remove();
          removed++;
        }
      }
      logI("recipes disabled by config: %s \u2014 %d entries removed (e.g. '%s')", what, removed, example);
    } catch (Exception e) { logErr("failed to remove recipes: " + what, e); }
  }

  private void loadPortalOrigins() {
    try {
      Path path = Path.of("plugins/FenmenexUnder/portals.json");
      if (!Files.exists(path)) return;
      Type type = new TypeToken<Map<String, PortalOrigin>>() {}.getType();
      Map<String, PortalOrigin> loaded = new Gson().fromJson(Files.readString(path), type);
      // An empty file parses to null. In that case the current map is kept instead of being
      // replaced.
      if (loaded != null) portalOrigins = new ConcurrentHashMap<>(loaded);
    } catch (Exception e) { logErr("loadPortalOrigins failed", e); }
  }

  private void savePortalOrigins() {
    try {
      Path path = Path.of("plugins/FenmenexUnder/portals.json");
      Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
      Files.writeString(tmp, new Gson().toJson(portalOrigins));
      // The JSON is written to a temp file and moved into place atomically, so a crash mid-write
      // cannot leave a truncated portals.json. The dirty flag is cleared only when the move
      // succeeds.
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      portalsDirty = false;
    } catch (Exception e) { logErr("savePortalOrigins failed", e); }
  }

  private void rememberOrigin(World w, UUID uuid, Vector3d pos) {
    try {
      // floor is used instead of a cast so that negative coordinates round down to the block that
      // contains them.
      Vector3i spot = findFreeSpotBeside(w, (int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));
      // With no standable spot beside the player, the previously stored origin is left unchanged.
      if (spot == null) return;
      portalOrigins.put(uuid.toString(), new PortalOrigin(w.getName(), spot.x, spot.y, spot.z));
      portalsDirty = true;
      savePortalOrigins();
    } catch (Exception e) { logErr("rememberOrigin failed", e); }
  }

  private Vector3i findFreeSpotBeside(World w, int x, int y, int z) {
    // The eight neighbouring columns are tried at foot level first, then one block lower.
    for (int head = 0; head >= -1; head--) for (int i = 0; i < SPOT_DX.length; i++) {
      int nx = x + SPOT_DX[i], ny = y + head, nz = z + SPOT_DZ[i];
      if (isStandable(w, nx, ny, nz)) return new Vector3i(nx, ny, nz);
    }
    return null;
  }

  private int gateGround(World under, int spawnX, int spawnZ) {
    try {
      // Returns -1 when the spawn chunk is not loaded yet, so the caller can try other columns.
      if (WorldBlocks.getChunkIfInMemory(under, ChunkUtil.indexChunkFromBlock(spawnX, spawnZ)) == null) return -1;
      for (int y = Math.min(317, config.heightMax); y >= config.heightMin; y--)
        if (!isAir(WorldBlocks.getBlockType(under, new Vector3i(spawnX, y, spawnZ)))) return y;
      return -1;
    } catch (Exception e) { logErr("gateGround failed", e); return -1; }
  }

  private int findGateSill(World under, int spawnX, int spawnZ) {
    int base = -1;
    int top = Math.min(317, config.heightMax);
    for (int y = top; y >= config.heightMin; y--)
      if ("FenmenexUnderportal".equals(idAt(under, spawnX, y, spawnZ))) base = y;
    // The loop runs downward and overwrites base on every portal block it finds, so base ends as
    // the lowest portal block in the column. The block one below it is returned as the sill. A
    // lowest portal at y 0 or below counts as not found.
    return base > 0 ? base - 1 : -1;
  }

  private void clearGateColumn(World under, int spawnX, int spawnZ) {
    // This clears from gateX0 - 1 to gateX0 + 4, one column beyond the frame on each side. For
    // spawnX 10 that is x 8 to 13. Only frame and portal blocks are removed.
    for (int x = gateX0(spawnX) - 1; x <= gateX0(spawnX) + 4; x++)
      for (int y = Math.min(317, config.heightMax); y >= config.heightMin; y--) {
        String id = idAt(under, x, y, spawnZ);
        if ("FenmenexUnderportal".equals(id) || "FenmenexUnderrock".equals(id))
          WorldBlocks.setBlock(under, x, y, spawnZ, "Empty", 3076);
      }
    returnGates.remove(under.getName());
  }

  private void ensureReturnGateSoon(World under) {
    try {
      // The gate is built 3 seconds later on the world's own thread, since block edits are made
      // through under.execute.
      HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> under.execute(() -> ensureReturnGate(under)), 3, TimeUnit.SECONDS);
    } catch (Exception e) { logErr("ensureReturnGateSoon failed", e); }
  }


  int ensureReturnGate(World under) {
    try {
      if (under == null || !isUnderWorld(under.getName())) return -1;
      int spawnX = config.spawnX, spawnZ = config.spawnZ;
      int base = findGateSill(under, spawnX, spawnZ);
      // An existing gate in the spawn column is reused, and nothing is rebuilt.
      if (base >= 0) { returnGates.put(under.getName(), new Vector3i(spawnX, base, spawnZ)); return base; }
      int ground = gateGround(under, spawnX, spawnZ);
      if (ground < 0) {
        int R = Math.max(1, config.spawnProtectRadius);
        outer:
        for (int r = 1; r <= R; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
          int g = gateGround(under, config.spawnX + dx, config.spawnZ + dz);
          if (g >= 0) { spawnX = config.spawnX + dx; spawnZ = config.spawnZ + dz; ground = g; break outer; }
        }
      }
      if (ground < 0) return -1;
      // The nearest loaded column can differ from the configured spawn column, so an existing gate
      // is looked for again there before a new one is built.
      base = findGateSill(under, spawnX, spawnZ);
      if (base >= 0) { returnGates.put(under.getName(), new Vector3i(spawnX, base, spawnZ)); return base; }
      final String FRAME = "FenmenexUnderrock", PORTAL = "FenmenexUnderportal", STONE = "FenmenexUnderstone";
      // The gate is recorded at ground level. findSpawnPoint later tests (x, ground + 1, z + 1),
      // which is the cleared cell in front of the gate above the stone floor laid below.
      returnGates.put(under.getName(), new Vector3i(spawnX, ground, spawnZ));
      // The outer frame is 4 x 5, which leaves a 2 wide, 3 high portal opening. With gateX0 =
      // spawnX - 1, the frame covers spawnX - 1 to spawnX + 2.
      final int W = 4, H = 5, x0 = gateX0(spawnX);
      for (int i = 0; i < W; i++) {
        WorldBlocks.setBlock(under, x0 + i, ground, spawnZ, FRAME);
        WorldBlocks.setBlock(under, x0 + i, ground + H - 1, spawnZ, FRAME);
      }
      for (int j = 1; j <= H - 2; j++) {
        WorldBlocks.setBlock(under, x0, ground + j, spawnZ, FRAME);
        WorldBlocks.setBlock(under, x0 + W - 1, ground + j, spawnZ, FRAME);
        for (int i = 0; i < W - 2; i++) WorldBlocks.setBlock(under, x0 + 1 + i, ground + j, spawnZ, PORTAL);
      }
      // floor and headroom in front of the gate
      for (int x = x0; x < x0 + W; x++) {
        if (isAir(WorldBlocks.getBlockType(under, new Vector3i(x, ground, spawnZ + 1))))
          WorldBlocks.setBlock(under, x, ground, spawnZ + 1, STONE);
        for (int y = ground + 1; y <= ground + 2; y++) {
          if (!isAir(WorldBlocks.getBlockType(under, new Vector3i(x, y, spawnZ + 1))))
            WorldBlocks.setBlock(under, x, y, spawnZ + 1, "Empty", 3076);
        }
      }
      return ground;
    } catch (Exception e) { logErr("ensureReturnGate failed", e); return -1; }
  }

  private String idAt(World w, int x, int y, int z) {
    try {
      // Returns null for unloaded chunks, so the column scans that use it treat them as having no
      // portal or frame.
      if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return null;
      BlockType bt = WorldBlocks.getBlockType(w, new Vector3i(x, y, z));
      return bt != null ? bt.getId() : null;
    } catch (Exception e) { return null; }
  }



  private boolean isInPortal(World w, Vector3d pos) {
    int x = (int) Math.floor(pos.x()), y = (int) Math.floor(pos.y()), z = (int) Math.floor(pos.z());
    if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return false;
    // A portal block at either the feet or the head level counts.
    return idEquals(w, x, y, z, "FenmenexUnderportal") || idEquals(w, x, y + 1, z, "FenmenexUnderportal");
  }

  private void scanPortalPlayers() {
    for (World w : Universe.get().getWorlds().values()) {
      if (w == null) continue;
      World fw = w;
      // Each world is scanned on its own thread. A world that rejects the task is skipped.
      try { fw.execute(() -> scanPortalPlayersInWorld(fw)); } catch (Exception ignored) {}
    }
  }

}
