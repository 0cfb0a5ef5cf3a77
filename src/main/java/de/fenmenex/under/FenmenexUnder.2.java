package de.fenmenex.under;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.container.CoverContainer;
import com.hypixel.hytale.server.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.server.worldgen.container.PrefabContainer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexUnder extends JavaPlugin {

    // ==================== CONFIGURATION ====================
    private UnderConfig config = new UnderConfig();

    // ==================== RUNTIME STATE ====================
    private final Set<String>    biomeApplied      = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean  patching          = new AtomicBoolean(false);      // set during zone patching
    private final Set<Integer>   patchedGeneratorHashes = ConcurrentHashMap.newKeySet();

    /** Return-gate position per Under world name. */
    private final Map<String, Vector3i> returnGates = new ConcurrentHashMap<>();
    private Map<String, Map<String, Integer>> bloomsByWorld = new ConcurrentHashMap<>();
    private volatile boolean chorusDirty = false;
    private Map<String, Map<String, Integer>> vinesByWorld = new ConcurrentHashMap<>();
    private volatile boolean vinesDirty = false;

    private final Set<Ref<EntityStore>> guardRefs = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Ref<EntityStore>, String> guardUuidByRef = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, int[]> guardAnchors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardProvokedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardTeleportAt = new ConcurrentHashMap<>();
    private volatile boolean guardsDirty = false;

    // ==================== SUPPLIED INTERPRETER ====================
    /**
     * 3D-noise island interpreter for the Under.
     * Between heightMin and heightMax, 3D simplex noise is compared against a cutoff
     * derived from the configured density; the cutoff is raised near the vertical
     * bounds and lowered around the spawn column.
     */
    public static class Island3DInterpreter implements IHeightThresholdInterpreter {
        private final int     heightMin;
        private final int     heightMax;
        private final double  islandSize;
        private final double  cutoff;
        private final int     worldOffsetSeed;
        private final int     spawnX, spawnZ;
        // Within this horizontal radius of the spawn column the cutoff is lowered
        // (down to about -1.05 at the center).
        private static final double SPAWN_ISLAND_RADIUS = 20.0;

        public Island3DInterpreter(int heightMin, int heightMax, double islandSize,
                                   double density, int worldOffsetSeed, int spawnX, int spawnZ) {
            this.heightMin = heightMin;
            this.heightMax = heightMax;
            this.islandSize = islandSize;
            // density is clamped to 0..1 and mapped to a cutoff in -1..1
            this.cutoff     = 1.0 - 2.0 * Math.max(0.0, Math.min(1.0, density));
            this.worldOffsetSeed = worldOffsetSeed;
            this.spawnX = spawnX;
            this.spawnZ = spawnZ;
        }

        @Override public int getLowestNonOne()  { return 0; }
        @Override public int getHighestNonZero(){ return heightMax; }
        /**
         * 320 matches the 0..319 clamp used by the block cleanup below.
         */
        @Override public int getLength()        { return 320; }

        @Override
        /** Maximum of the 3D noise sampled at the band's bottom, middle and top for this column. */
        public double getContext(int seed, double xd, double zd) {
            // Noise coordinates are block coordinates scaled by islandSize, so a smaller
            // islandSize stretches the same noise over more blocks and gives larger islands.
            double sx = xd * islandSize;
            double sz = zd * islandSize;
            double lo = SimplexNoise.INSTANCE.get(seed, worldOffsetSeed, sx, heightMin * islandSize, sz);
            double mid = SimplexNoise.INSTANCE.get(seed, worldOffsetSeed, sx, 0.5 * (heightMin + heightMax) * islandSize, sz);
            double hi = SimplexNoise.INSTANCE.get(seed, worldOffsetSeed, sx, heightMax * islandSize, sz);
            return Math.max(lo, Math.max(mid, hi));
        }

        @Override
        public float getThreshold(int seed, double xd, double zd, int y) {
            // Without column noise, 0.0 is used.
            return getThreshold(seed, xd, zd, y, 0.0);
        }

        @Override
        public float getThreshold(int seed, double xd, double zd, int y, double columnNoise) {
            if (y < heightMin || y > heightMax) {
                return 0.0f;
            }
            // Fixed value in a small column around x/z 0, three blocks tall at mid height.
            int spawnSolidMid = (heightMin + heightMax) / 2;
            // This test uses world x/z 0 and not spawnX/spawnZ. It covers a 5x5 column from -2 to
            // 2 that is always solid for three blocks at the middle height, whatever the noise
            // does.
            if (Math.abs(xd) <= 2 && Math.abs(zd) <= 2 && y >= spawnSolidMid - 1 && y <= spawnSolidMid + 1) {
                return 1.0f;
            }

            double dx = xd - spawnX;
            double dz = zd - spawnZ;
            double distSq = dx * dx + dz * dz;
            boolean inSpawnIsland = distSq < SPAWN_ISLAND_RADIUS * SPAWN_ISLAND_RADIUS;
            // Outside the spawn island, a low column noise skips the 3D sample.
            if (!inSpawnIsland && columnNoise < cutoff - 0.5) {
                return 0.0f;
            }

            double sx = xd * islandSize;
            double sy = y  * islandSize;
            double sz = zd * islandSize;
            double noise = SimplexNoise.INSTANCE.get(seed, worldOffsetSeed, sx, sy, sz);

            // Vertical fade at the bounds: over the lowest 30% and the highest 10% of the
            // range the cutoff rises towards 1 along a 1-x² curve.
            double effectiveCutoff = cutoff;
            double range = (heightMax - heightMin);
            // range is a double, so frac is a real fraction, from 0 at heightMin to 1 at
            // heightMax. If heightMin equals heightMax, the division is by zero.
            double frac = (y - heightMin) / range;
            if (frac < 0.3) {
                double w = frac / 0.3;
                // At the very bottom (w = 0) the cutoff becomes 1.0, which noise never exceeds, so
                // the band's floor stays empty. Example: cutoff 0 at frac 0.15 gives w = 0.5 and
                // an effective cutoff of 0 + 0.75 * 1 = 0.75.
                effectiveCutoff = cutoff + (1.0 - (w * w)) * (1.0 - cutoff);
            } else if (frac > 0.9) {
                // This mirrors the bottom fade over the top 10%. Example: frac 0.95 gives w = 0.5,
                // which raises the cutoff by 75% of its distance to 1.
                double w = (1.0 - frac) / 0.1;
                effectiveCutoff = cutoff + (1.0 - (w * w)) * (1.0 - cutoff);
            }

            // Around spawn, lower the cutoff with a radial falloff and a vertical
            // falloff of 8 blocks around the band's middle.
            double distFromSpawn = Math.sqrt(distSq);
            if (inSpawnIsland) {
                // The vertical weight is 1 at the middle and falls to 0 eight blocks above or
                // below it. Example: 4 blocks off the middle gives 1 - 0.5² = 0.75, and 8 or more
                // blocks off gives 0.
                double spawnColumnWeight = Math.max(0.0, 1.0 - ((y - spawnSolidMid) / 8.0) * ((y - spawnSolidMid) / 8.0));
                double radialWeight = 1.0 - (distFromSpawn / SPAWN_ISLAND_RADIUS);
                double spawnBoost = radialWeight * radialWeight * spawnColumnWeight;
                // At full weight the cutoff becomes exactly -1.05, just below the lowest value
                // simplex noise returns, so the block is always solid there. Example: distance 0
                // and y equal to the band's middle give a boost of 1, and cutoff 0 becomes 0 - 1 *
                // (0 + 1.05) = -1.05.
                effectiveCutoff -= spawnBoost * (effectiveCutoff + 1.05);
            }
            return (noise > effectiveCutoff) ? 1.0f : 0.0f;
        }
    }

    // ==================== PATCH ====================
    private boolean ensurePatched(World world) {
        ChunkStore cs = world.getChunkStore();
        IWorldGen gen = cs.getGenerator();
        if (gen == null) {
            IWorldGen provided;
            try {
                provided = world.getWorldConfig().getWorldGenProvider().getGenerator();
            } catch (Exception e) {
                logErr("ensurePatched(" + world.getName() + "): provider.getGenerator() threw", e);
                return false;
            }
            if (provided == null) return false;
            if (!patchGenerator(provided, world.getName())) return false;
            // The generator is patched before it is installed, so no chunk is produced from the
            // unpatched zones. If patching fails, nothing is installed and false is returned.
            cs.setGenerator(provided);
            // The same patched generator also serves as the default spawn provider, and the config
            // is marked changed so that this is persisted.
            world.getWorldConfig().setDefaultSpawnProvider(provided);
            world.getWorldConfig().markChanged();
            patchedGeneratorHashes.add(System.identityHashCode(provided));
            return true;
        }
        int h = System.identityHashCode(gen);
        // Patched generators are remembered by identity hash, so a generator instance is patched
        // only once per run.
        if (patchedGeneratorHashes.contains(h)) return true;
        if (!patchGenerator(gen, world.getName())) return false;
        patchedGeneratorHashes.add(h);
        return true;
    }

    private boolean patchGenerator(IWorldGen generator, String worldName) {
        // This guard rejects a second patch that overlaps a running one. The loser returns false
        // without waiting or retrying, and callers treat that as "not patched".
        if (patching.getAndSet(true)) return false;
        try {
            try {
                var providerField = generator.getClass().getDeclaredField("zonePatternProvider");
                providerField.setAccessible(true);
                Object zonePatternProvider = providerField.get(generator);

                var zonesField = zonePatternProvider.getClass().getDeclaredField("zones");
                zonesField.setAccessible(true);
                Object[] zones = (Object[]) zonesField.get(zonePatternProvider);

                // String.hashCode depends only on the characters, so the same world name gives the
                // same island layout across restarts.
                int worldOffsetSeed = worldName.hashCode();

                // --- Build custom interpreter ---
                Island3DInterpreter interpreter = new Island3DInterpreter(
                    config.heightMin, config.heightMax, config.islandSize,
                    config.density, worldOffsetSeed, config.spawnX, config.spawnZ);

                // --- Build shared, constant field values ---
                Object golemHeightmapNoise = buildConstantNoiseProperty(0.5);
                Object golemLayerContainer = buildUnderstoneLayerContainer();
                Object golemWaterContainer = buildEmptyWaterContainer();
                CoverContainer golemCoverContainer = new CoverContainer(new CoverContainer.CoverContainerEntry[0]);
                Object golemPrefabContainer = buildEmptyPrefabContainer();
                EnvironmentContainer golemEnvironmentContainer = buildUnderEnvironmentContainer();

                int patched = 0;
                // One shared empty CaveType array is used for every zone to disable caves. A zone
                // without a caveGenerator method, or one that throws, is simply left as it is.
                Object emptyCaveTypes =
                    Array.newInstance(Class.forName("com.hypixel.hytale.server.worldgen.cave.CaveType"), 0);
                for (Object zone : zones) {
                    try {
                        Object caveGenerator = zone.getClass().getMethod("caveGenerator").invoke(zone);
                        if (caveGenerator != null)
                            setFieldReflective(caveGenerator, "caveTypes", emptyCaveTypes);
                    } catch (Exception ignored) {}

                    Object bpg = zone.getClass().getMethod("biomePatternGenerator").invoke(zone);
                    var biomesField = bpg.getClass().getDeclaredField("biomes");
                    biomesField.setAccessible(true);
                    Object[] biomes = (Object[]) biomesField.get(bpg);
                    for (Object biome : biomes) {
                        // Strategy: keep vanilla biome objects, only replace fields.
                        setFieldReflective(biome, "heightmapInterpreter", interpreter);
                        setFieldReflective(biome, "heightmapNoise", golemHeightmapNoise);
                        setFieldReflective(biome, "layerContainer", golemLayerContainer);
                        setFieldReflective(biome, "waterContainer", golemWaterContainer);
                        setFieldReflective(biome, "coverContainer", golemCoverContainer);
                        setFieldReflective(biome, "prefabContainer", golemPrefabContainer);
                        // A null container means the Under environment is unavailable, and each
                        // biome then keeps its own environment.
                        if (golemEnvironmentContainer != null) {
                            setFieldReflective(biome, "environmentContainer", golemEnvironmentContainer);
                        }
                        patched++;
                    }
                }
                // The patched count is only tallied and is not reported.
                return true;
            } catch (Exception e) {
                logErr("patchGenerator(" + worldName + ") FAILED", e);
                return false;
            }
        } finally {
            // The flag is always released, including on failure, so that a later call can try
            // again.
            patching.set(false);
        }
    }

    /**
     * Returns an EnvironmentContainer that reports FenmenexEnvUnder for every
     * position, or null when the environment is missing or the lookup fails.
     */
    private EnvironmentContainer buildUnderEnvironmentContainer() {
        int underEnvId;
        try {
            underEnvId = Environment.getAssetMap().getIndex("FenmenexEnvUnder");
        } catch (Exception e) {
            logErr("environment lookup failed", e);
            return null;
        }
        // Integer.MIN_VALUE is how the asset map reports an unknown key here, so the environment
        // is missing.
        if (underEnvId == Integer.MIN_VALUE) {
            logI("WARNING: environment '%s' not found — native environments kept", "FenmenexEnvUnder");
            return null;
        }
        // The same id is returned for every position, whatever the seed or coordinates.
        return new EnvironmentContainer(null, EnvironmentContainer.EnvironmentContainerEntry.EMPTY_ARRAY) {
            @Override public int getEnvironmentAt(int seed, int x, int z) {
                return underEnvId;
            }
        };
    }

    private Object buildEmptyPrefabContainer() throws Exception {
        Class<?> entryClass = Class.forName(
            "com.hypixel.hytale.server.worldgen.container.PrefabContainer$PrefabContainerEntry");
        Object emptyEntries = java.lang.reflect.Array.newInstance(entryClass, 0);
        Constructor<PrefabContainer> ctor = PrefabContainer.class.getDeclaredConstructor(entryClass.arrayType());
        ctor.setAccessible(true);
        return ctor.newInstance(emptyEntries);
    }

    private Object buildUnderstoneLayerContainer() throws Exception {
        int stoneIndex = BlockType.getAssetMap().getIndex("FenmenexUnderstone");
        // An index of 0 or below is also treated as unusable. If Rock_Stone is also missing, its
        // index is used as it is.
        if (stoneIndex <= 0 || stoneIndex == Integer.MIN_VALUE) {
            // Block not loaded: fall back to vanilla Rock_Stone.
            logI("WARNING: block '%s' not found, falling back to Rock_Stone", "FenmenexUnderstone");
            stoneIndex = BlockType.getAssetMap().getIndex("Rock_Stone");
        }

        Class<?> layerContainerClass = Class.forName(
            "com.hypixel.hytale.server.worldgen.container.LayerContainer");
        Class<?> staticLayerClass = Class.forName(
            "com.hypixel.hytale.server.worldgen.container.LayerContainer$StaticLayer");
        Class<?> dynamicLayerClass = Class.forName(
            "com.hypixel.hytale.server.worldgen.container.LayerContainer$DynamicLayer");

        Object staticLayers = Array.newInstance(staticLayerClass, 0);
        Object dynamicLayers = Array.newInstance(dynamicLayerClass, 0);

        var ctor = layerContainerClass.getDeclaredConstructor(
            int.class, int.class, staticLayerClass.arrayType(), dynamicLayerClass.arrayType());
        // A single fill block is given with depth 0 and no static or dynamic layers, so every
        // solid block of the terrain becomes this block.
        return ctor.newInstance(stoneIndex, 0, staticLayers, dynamicLayers);
    }

    private Object buildConstantNoiseProperty(double value) throws Exception {
        Class<?> constantNoiseClass = Class.forName("com.hypixel.hytale.procedurallib.logic.ConstantNoise");
        Class<?> noiseFunctionClass = Class.forName("com.hypixel.hytale.procedurallib.NoiseFunction");
        Class<?> singleNoisePropertyClass = Class.forName("com.hypixel.hytale.procedurallib.property.SingleNoiseProperty");

        Object constantNoise = constantNoiseClass.getDeclaredConstructor(double.class).newInstance(value);
        return singleNoisePropertyClass.getDeclaredConstructor(noiseFunctionClass).newInstance(constantNoise);
    }

    private Object buildEmptyWaterContainer() throws Exception {
        Class<?> waterContainerClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer");
        Class<?> entryClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer$Entry");
        Object emptyEntries = java.lang.reflect.Array.newInstance(entryClass, 0);
        return waterContainerClass.getDeclaredConstructor(entryClass.arrayType()).newInstance(emptyEntries);
    }

    private void setFieldReflective(Object target, String fieldName, Object value) throws Exception {
        Class<?> cls = target.getClass();
        // The class hierarchy is walked upward, because getDeclaredField only sees fields declared
        // on one class. If no class declares the field, an exception is thrown, which aborts the
        // whole patch.
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ex) { cls = cls.getSuperclass(); }
        }
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in " + target.getClass().getName());
    }


    // ==================== ENVIRONMENT ====================
    /** Force FenmenexEnvUnder on a chunk, if the environment is loaded. */
    private void forceUnderEnvironment(Holder<ChunkStore> chunkHolder) {
        try {
            int envId = Environment.getAssetMap().getIndex("FenmenexEnvUnder");
            if (envId == Integer.MIN_VALUE) return;
            ChunkAccess.setEnvironment(chunkHolder, envId);
        } catch (Exception e) { logErr("forceUnderEnvironment failed", e); }
    }


    // ==================== BLOCK CLEANUP ====================
    private void stripForeignBlocks(Holder<ChunkStore> chunkHolder) {
        int stoneIndex;
        try {
            stoneIndex = BlockType.getAssetMap().getIndex("FenmenexUnderstone");
        } catch (Exception e) { return; }
        // Nothing is stripped if the Under stone is not loaded, because otherwise every solid
        // block would count as foreign.
        if (stoneIndex <= 0 || stoneIndex == Integer.MIN_VALUE) return;
        try {
            // The configured band is clamped to the world's 0..319 block range.
            int minY = Math.max(0, this.config.heightMin);
            int maxY = Math.min(319, this.config.heightMax);
            for (int ry = minY; ry <= maxY; ry++) {
                BlockSection sec = ChunkAccess.sectionAtBlockY(chunkHolder, ry);
                if (sec == null) continue;
                // Sections are 32 blocks tall here. Example: ry 70 gives local y 6.
                int localY = ry & 31;
                for (int x = 0; x < 32; x++)
                    for (int z = 0; z < 32; z++) {
                        int block = sec.get(x, ry, z);
                        // Air (0) and the Under stone are kept, and every other block is set to 0.
                        if (block == 0 || block == stoneIndex) continue;
                        sec.set(x, localY, z, 0, 0, 0);
                    }
            }
        } catch (Exception e) { logErr("stripForeignBlocks failed", e); }
    }
    private void clearBlockRange(Holder<ChunkStore> chunkHolder, int minY, int maxY) {
        // An empty or inverted range does nothing, and any failure leaves the blocks cleared so
        // far in place.
        if (minY > maxY) return;
        try {
            for (int ry = Math.max(0, minY); ry <= Math.min(319, maxY); ry++) {
                BlockSection sec = ChunkAccess.sectionAtBlockY(chunkHolder, ry);
                if (sec == null) continue;
                for (int x = 0; x < 32; x++)
                    for (int z = 0; z < 32; z++)
                        sec.set(x, ry, z, 0, 0, 0);
            }
        } catch (Exception ignored) {}
    }

    // ==================== WORLD TRANSITIONS ====================
    private void say(CommandContext ctx, String msg) {
        // Without a command context, for example when called from the console, the message goes to
        // the log.
        if (ctx != null) ctx.sendMessage(Message.raw(msg));
        else logI("%s", msg);
    }

    private void createAndLoadWorld(CommandContext ctx) {
        try {
            String worldName = this.config.worldName;
            Path worldPath = Path.of("universe/worlds/" + worldName);
            // An existing directory is never overwritten or reused, so this only creates a world.
            if (Files.exists(worldPath)) {
                say(ctx, "World directory already exists: " + worldName);
                return;
            }

            // A fresh world directory is about to be created: reset the plugin's
            // registries for this world and persist the cleared state.
            returnGates.remove(worldName);
            if (bloomsByWorld.remove(worldName) != null) {
                chorusDirty = true;
                saveChorus();
            }
            if (vinesByWorld.remove(worldName) != null) {
                vinesDirty = true;
                saveVines();
            }
            if (!guardAnchors.isEmpty()) {
                guardAnchors.clear();
                guardsDirty = true;
                saveGuardAnchors();
            }
            guardRefs.clear();
            guardUuidByRef.clear();
            guardProvokedAt.clear();
            guardTeleportAt.clear();
            logI("fresh world '%s': plugin registries reset", worldName);

            Files.createDirectories(worldPath);
            // Math.random() is below 1, so the seed falls in the range 0 to Long.MAX_VALUE - 1 and
            // is never negative.
            long seed = (long)(Math.random() * Long.MAX_VALUE);
            UUID uuid = UUID.randomUUID();
            byte[] uuidBytes = new byte[16];
            long hi = uuid.getMostSignificantBits();
            long lo = uuid.getLeastSignificantBits();
            // The two UUID halves are written big-endian into 16 bytes and Base64-encoded as a
            // BSON binary of subtype 04.
            for (int i = 0; i < 8; i++) {
                uuidBytes[i]     = (byte)(hi >>> (56 - i * 8));
                uuidBytes[i + 8] = (byte)(lo >>> (56 - i * 8));
            }
            String uuidBase64 = Base64.getEncoder().encodeToString(uuidBytes);
            String config = "{\n" +
                "  \"Version\": 4,\n" +
                "  \"UUID\": {\"$binary\": \"" + uuidBase64 + "\", \"$type\": \"04\"},\n" +
                "  \"Seed\": " + seed + ",\n" +
                "  \"WorldGen\": {\n" +
                "    \"Type\": \"Hytale\",\n" +
                "    \"Name\": \"Default\",\n" +
                "    \"Version\": \"0.0.0\"\n" +
                "  },\n" +
                "  \"WorldMap\": {\"Type\": \"WorldGen\"},\n" +
                "  \"ChunkStorage\": {\"Type\": \"Hytale\"},\n" +
                "  \"ChunkConfig\": {},\n" +
                "  \"IsTicking\": true,\n" +
                "  \"IsBlockTicking\": true,\n" +
                "  \"IsPvpEnabled\": false,\n" +
                "  \"IsFallDamageEnabled\": true,\n" +
                "  \"IsSpawningNPC\": true,\n" +
                "  \"IsSpawnMarkersEnabled\": true,\n" +
                "  \"IsSavingPlayers\": true,\n" +
                "  \"IsSavingChunks\": true,\n" +
                "  \"SaveNewChunks\": true,\n" +
                "  \"IsUnloadingChunks\": true,\n" +
                "  \"DeleteOnUniverseStart\": false,\n" +
                "  \"DeleteOnRemove\": false,\n" +
                "  \"ResourceStorage\": {\"Type\": \"Hytale\"},\n" +
                "  \"Plugin\": {}\n" +
                "}";
            Files.writeString(worldPath.resolve("config.json"), config);
            say(ctx, "Creating the Under...");
            Universe.get().loadWorld(worldName).thenAccept(world -> {
                boolean patched = ensurePatched(world);
                // biomeApplied.add is true only the first time for this name, so finishWorldSetup
                // runs at most once per world per run, and only after a successful patch.
                if (patched && biomeApplied.add(worldName)) {
                    finishWorldSetup(world);
                }
                // This message is sent even if patching failed.
                say(ctx, "The Under is ready. Use /gunder tp");
            }).exceptionally(ex -> {
                say(ctx, "Error loading world: " + ex.getMessage());
                return null;
            });
        } catch (Exception e) {
            say(ctx, "Error creating world: " + e.getMessage());
        }
    }

    private void teleportToUnder(Store<EntityStore> store,
                                 Ref<EntityStore> playerRef,
                                 World targetWorld,
                                 CommandContext ctx) {
        try {
            // The result is ignored, so the teleport goes ahead even if patching was rejected or
            // failed.
            ensurePatched(targetWorld);
            store.addComponent(playerRef, Teleport.getComponentType(),
                Teleport.createForPlayer(targetWorld, findSpawnPoint(targetWorld)));
            // The return gate is placed after the teleport component is added, not before.
            ensureReturnGateSoon(targetWorld);
        } catch (Exception e) { ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage())); }
    }

    private static Transform standingTransform(double x, double y, double z) {
        return new Transform(new Vector3d(x, y, z), new Rotation3f(0, 0, 0));
    }

}
