/*
 * Turns one configured world into a floating-island realm and runs its gameplay from a single
 * plugin class. A patcher thread and the world and chunk events rewrite that world's generator by
 * reflection and reshape each newly generated chunk. Fixed-rate tasks drive portal travel, pearl
 * throws, plant and vine growth and two NPC roles, and ECS event systems react to block placement,
 * block breaks and damage. State sits in concurrent maps shared by scheduler threads and world
 * threads. Scheduled block or entity work is queued with world.execute, and dirty state is saved
 * as JSON under plugins/FenmenexUnder.
 */
package de.fenmenex.under;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import javax.annotation.Nonnull;
import org.joml.Vector3d;
import org.joml.Vector3i;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.SimplexNoise;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.container.CoverContainer;
import com.hypixel.hytale.server.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.server.worldgen.container.PrefabContainer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Base64;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import java.lang.reflect.Type;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.util.TargetUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.util.PrefabUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;
import it.unimi.dsi.fastutil.Pair;
import java.util.Random;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import java.util.LinkedHashMap;

/**
 * FenmenexUnder — The underworld for Hytale.
 *
 * FenmenexUnder — the Under.
 *
 *   /gunder create   -> create the Under world
 *   /gunder tp       -> teleport into the Under
 *   /gunder back     -> return to the previous world
 *   /gunder status   -> world/environment/block status
 *   /gunder gate     -> rebuild the Under return gate
 */
public class FenmenexUnder extends JavaPlugin {

    /**
     * Shown in the header line of the bare /gunder help output.
     */
    private static final String VERSION = "2.0.0";

    // === Custom block IDs ===
    private static final String UNDERSTONE = "FenmenexUnderstone";
    private static final String ENV_UNDER = "FenmenexEnvUnder";      // Environment
    private static final String UNDERROCK = "FenmenexUnderrock";
    private static final String UNDERPORTAL = "FenmenexUnderportal";

    // Portal origin: where a player entered the Under from
    static class PortalOrigin {
        /**
         * Name of the world the player stepped into a portal from. On return it is looked up with
         * Universe.getWorld, so a world that is not loaded at that moment sends the player to
         * config.returnWorld instead.
         */
        String world;
        /**
         * Block coordinates of a standable spot beside the entry portal, as found by
         * findFreeSpotBeside, not the portal block itself, so a returning player is not placed
         * back inside the frame.
         */
        int x;
        int y;
        int z;

        PortalOrigin(String world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // === Config ===
    static class UnderConfig {
        /**
         * Only the world with exactly this name counts as the Under in isUnderWorld. It is also
         * the directory name used under universe/worlds when the world is created.
         */
        String worldName = "under";
        /**
         * Scale applied to block coordinates before each simplex sample. Smaller values give
         * larger shapes: at 0.014 one noise unit spans about 71 blocks.
         */
        double islandSize = 0.014;
        /**
         * Clamped to 0..1 and turned into the solid cutoff 1 - 2 * density. The default 0.30 gives
         * a cutoff of 0.4, so only noise above 0.4 is solid before the vertical fades and the
         * spawn boost.
         */
        double density = 0.30;
        /**
         * Lower edge of the island band. The interpreter is solid only inside
         * heightMin..heightMax, new chunks are wiped below it, and most downward searches in this
         * class stop at it.
         */
        int heightMin = 100;
        /**
         * Upper edge of the island band. New chunks are wiped from one above it to Y 319, and
         * top-down scans start here or at 317, whichever is lower.
         */
        int heightMax = 180;
        /**
         * When true, start() loads or creates the world once, on AllWorldsLoadedEvent or after 120
         * s, whichever comes first.
         */
        boolean autoCreateWorld = true;
        /**
         * Probability per qualifying player block break of an extra underrock drop. The default
         * 0.004 is one drop in 250 breaks on average.
         */
        double underrockDropChance = 0.004;
        /**
         * When false, pearls are still tracked and grounded pearls removed, but throwers are not
         * moved.
         */
        boolean pearlTeleport = true;
        /**
         * Chance that a tracked bloom takes one growth step on each 10 s chorus tick. At 0.25 that
         * is about one step every 40 s per bloom.
         */
        double plantGrowthChance = 0.25;
        /**
         * Chance per 10 s tick that a tracked vine cell takes a growth step. At 0.20 that is about
         * one attempt every 50 s; zero or less stops vine growth but not saving.
         */
        double vineGrowthChance = 0.20;
        /**
         * Rolled once per newly generated Under chunk. On success a grove of 10 to 15 plants is
         * planted in that chunk 2 s later.
         */
        double plantGroveChance = 0.03;
        /**
         * Rolled once per newly generated Under chunk that is far enough from the origin and the
         * spawn chunk. The default 0.003 is roughly one chunk in 333.
         */
        double structureChance = 0.003;
        /**
         * Stack size of adamantite bars put into slot 0 of a structure chest. Zero or less skips
         * both the chest fill and the guard spawn.
         */
        int structureChestBars = 10;
        /**
         * Number of damage events the Underward effect cancels per entity before the effect is
         * removed.
         */
        int underwardCharges = 2;
        // Disable-Schalter: false = keine Rezepte mehr dafür
        boolean underwardRecipeEnabled = true;
        /**
         * These three flags and underwardRecipeEnabled are read once in start(), where matching
         * recipes are removed by id substring.
         */
        boolean furnitureRecipesEnabled = true;
        boolean plantBlockRecipeEnabled = true;
        boolean blockRecipesEnabled = true;
        // Underrock: per Default UNTER verboten
        boolean underrockDropInUnder = false;
        // Anti-Portal-Loop: Sekunden Schutz nach Teleport
        int portalCooldownSeconds = 5;
        /**
         * The area is a square, not a circle: both |x - spawnX| and |z - spawnZ| must be within
         * the radius, and height is not checked.
         */
        int spawnProtectRadius = 8;         // Block-Radius um config.spawn; 0 = aus
        /**
         * World used when a player leaves the Under through a portal without a remembered origin
         * in a loaded world. Its spawn point comes from WorldBlocks.spawnPointOn.
         */
        String returnWorld = "default";
        // Ewiger Mittag: Zeit beim Einrichten der Welt festhalten
        boolean lockTimeAtMidday = true;
        // Spawn-Punkt der Under. Default 25000/25000 (Chunk 1562/1562).
        int spawnX = 25000;
        /**
         * Together with spawnX, this is the centre of the spawn island bump in the interpreter,
         * the protected area, the return gate and the spawn provider. The interpreter copies it
         * when the generator is patched.
         */
        int spawnZ = 25000;
    }

    /**
     * Replaced by loadConfig during setup(). All later readers go through this field, so they see
     * the values from config.json.
     */
    private UnderConfig config = new UnderConfig();
    /**
     * Relative path, resolved against the server's working directory, like every other file path
     * in this class.
     */
    private static final String PLUGIN_DIR = "plugins/FenmenexUnder";
    private static final String CONFIG_FILE = PLUGIN_DIR + "/config.json";

    // Previous world tracking (UUID → world name)
    private final ConcurrentHashMap<UUID, String> previousWorlds = new ConcurrentHashMap<>();

    // === World patch state ===
    private final Set<String> biomeApplied = ConcurrentHashMap.newKeySet();
    /**
     * Set for the whole of patchGenerator. A second caller that finds it set gets false instead of
     * rewriting the same generator at the same time, and it is retried on a later pass.
     */
    private final AtomicBoolean patching = new AtomicBoolean(false);
    /**
     * Identity hash codes of generator objects already rewritten, so ensurePatched skips the
     * reflective work for a generator it has seen before.
     */
    private final Set<Integer> patchedGeneratorHashes = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> chunkLogBudget = new ConcurrentHashMap<>();
    private static final int CHUNK_LOG_MAX = 3;
    private final AtomicLong schedulerTick = new AtomicLong(0);
    /**
     * Single daemon thread created in start(). It runs the 500 ms patch tick and the 120 s
     * auto-create fallback, and shutdown() stops it with shutdownNow.
     */
    private ScheduledExecutorService scheduler;

    // === Portal state ===
    private final ConcurrentHashMap<UUID, Long> portalCooldowns = new ConcurrentHashMap<>();
    /**
     * Position seen on the previous portal scan, per player. A player who crossed a portal between
     * two 50 ms scans is still caught by testing this old position.
     */
    private final ConcurrentHashMap<UUID, Vector3d> portalLastPositions = new ConcurrentHashMap<>();
    /**
     * Players already sent through a portal who have not yet been seen outside one. They cannot
     * trigger again until a scan finds them outside a frame.
     */
    private final Set<UUID> portalExitPending = ConcurrentHashMap.newKeySet();
    private ScheduledFuture<?> portalScanTask;
    /**
     * Keyed by player UUID string. loadPortalOrigins replaces the whole map, and every change is
     * written to portals.json at once.
     */
    private Map<String, PortalOrigin> portalOrigins = new ConcurrentHashMap<>();
    /**
     * Set when portalOrigins changes and again when a save fails. shutdown() saves once more if it
     * is still set.
     */
    private volatile boolean portalsDirty = false;
    /**
     * Per Under world name, the gate as (x, sill y, z), where the sill is the frame's bottom row.
     * findSpawnPoint places players one block above the sill and one block in front of it.
     */
    private final Map<String, Vector3i> returnGates = new ConcurrentHashMap<>();
    private static final String PORTALS_FILE = "plugins/FenmenexUnder/portals.json";
    /**
     * Outer size of the built return gate, 4 wide and 5 tall. The frame takes one block on each
     * side, which leaves a 2 by 3 portal opening.
     */
    private static final int GATE_W = 4;
    private static final int GATE_H = 5;
    private static final int GATE_IN_W = 2;
    private static final int GATE_IN_H = 3;

    // === Underman state ===
    private final Map<String, Set<Ref<EntityStore>>> undermenByWorld = new ConcurrentHashMap<>();
    /**
     * Time of the last AI provocation per underman UUID, enforcing at least 5 s between
     * provocations.
     */
    private final ConcurrentHashMap<UUID, Long> provokeCooldown = new ConcurrentHashMap<>();
    /**
     * Time of the last provocation or hit per underman UUID. For 30 s after it, an underman blinks
     * toward players more than 16 blocks away.
     */
    private final ConcurrentHashMap<UUID, Long> lastProvokedAt = new ConcurrentHashMap<>();
    private ScheduledFuture<?> undermanTask;

    /**
     * Time of the last blink attempt per entity UUID. blinkTeleport and blinkTowards share it, so
     * an entity blinks at most once per 2.5 s.
     */
    private final ConcurrentHashMap<UUID, Long> lastBlinkAt = new ConcurrentHashMap<>();
    /**
     * Position at which each underman was last seen to move, for stuck detection.
     */
    private final ConcurrentHashMap<UUID, Vector3d> stuckPos = new ConcurrentHashMap<>();
    /**
     * Time each underman arrived at stuckPos. More than 8 s at the same spot counts as stuck.
     */
    private final ConcurrentHashMap<UUID, Long> stuckSince = new ConcurrentHashMap<>();
    /**
     * Runs the 5 s census of the Under's NPCs.
     */
    private ScheduledFuture<?> autoSpawnTask;
    private ScheduledFuture<?> pearlTask;

    // === Pearl / growth state ===
    private final ConcurrentHashMap<UUID, PearlTrack> pearls = new ConcurrentHashMap<>();
    /**
     * Lets the first pearl failure be logged with its stack trace, after which later failures are
     * dropped silently.
     */
    private volatile boolean pearlScanErrorLogged = false;
    /**
     * One task serves both chorus and vine growth, every 10 s.
     */
    private ScheduledFuture<?> chorusTask;
    private ScheduledFuture<?> guardRadarTask;
    /**
     * Set when bloomsByWorld changes. The next chorus tick or shutdown saves chorus.json and
     * clears it.
     */
    private volatile boolean chorusDirty = false;
    /**
     * Set when vinesByWorld changes. The next vine tick or shutdown saves vines.json and clears
     * it.
     */
    private volatile boolean vinesDirty = false;

    // === Guard state ===
    private final Set<Ref<EntityStore>> guardRefs = ConcurrentHashMap.newKeySet();
    /**
     * Cache of guard UUID strings per ref, filled by guardUuid and dropped when the radar finds
     * the ref invalid.
     */
    private final ConcurrentHashMap<Ref<EntityStore>, String> guardUuidByRef = new ConcurrentHashMap<>();
    /**
     * Guard UUID string to the block its distances are measured from, normally the chest it
     * guards. It is persisted in guards.json as "x:y:z" strings.
     */
    private final ConcurrentHashMap<String, int[]> guardAnchors = new ConcurrentHashMap<>();
    /**
     * Last provocation time per guard UUID, enforcing at least 5 s between provocations.
     */
    private final ConcurrentHashMap<String, Long> guardProvokedAt = new ConcurrentHashMap<>();
    /**
     * Last successful teleport time per guard UUID, enforcing at least 4 s between teleports.
     */
    private final ConcurrentHashMap<String, Long> guardTeleportAt = new ConcurrentHashMap<>();
    /**
     * Set when a new anchor is added. Cleared by saveGuardAnchors and set again if that save
     * fails.
     */
    private volatile boolean guardsDirty = false;

    /**
     * Formats only when arguments are given, so a message that contains a literal % and has no
     * arguments is logged as it is.
     */
    private void logI(String fmt, Object... args) {
        String msg = args.length == 0 ? fmt : String.format(fmt, args);
        getLogger().atInfo().log("[GU] %s", msg);
    }

    /**
     * With a throwable, the full stack trace is appended on new lines. With null, only the message
     * is logged.
     */
    private void logErr(String msg, Throwable t) {
        StringBuilder sb = new StringBuilder(msg);
        if (t != null) {
            sb.append('\n');
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        getLogger().atWarning().log("[GU ERR] %s", sb.toString());
    }

    public FenmenexUnder(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Both hooks are installed before the try block, so they are in place even if the rest of
        // setup throws.
        WorldHooks.disableWorldEventsIn(this, this::isUnderWorld);
        WorldHooks.installTickingPin(this);
        try {
            // The directory must exist before loadConfig writes config.json back.
            Files.createDirectories(Path.of(PLUGIN_DIR));
            // Loaded first, so every later step and every handler registered below reads the
            // file's values.
            loadConfig();

            getCommandRegistry().registerCommand(new GunderCommand(this));

            // Custom underblock systems
            getEntityStoreRegistry().registerSystem(new PortalPlaceSystem());
            // Several of these systems listen to the same event type, and each one filters by
            // block or item id itself. PortalBreakSystem also applies spawn protection to every
            // break.
            getEntityStoreRegistry().registerSystem(new PortalBreakSystem());
            getEntityStoreRegistry().registerSystem(new UndermanDamageSystem());
            getEntityStoreRegistry().registerSystem(new BloomPlaceSystem());
            getEntityStoreRegistry().registerSystem(new BloomBreakSystem());
            getEntityStoreRegistry().registerSystem(new VinePlaceSystem());
            getEntityStoreRegistry().registerSystem(new VineBreakSystem());
            getEntityStoreRegistry().registerSystem(new UnderwardDamageSystem());
            getEntityStoreRegistry().registerSystem(new GuardDamageSystem());

            // Persisted chorus, vine, guard and portal state is loaded before the world and chunk
            // handlers are registered, so the first handler calls already see it.
            loadChorus();
            loadVines();
            loadGuardAnchors();
            loadPortalOrigins();

            // === AddWorldEvent ===
            getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
                try {
                    World w = e.getWorld();
                    // Any world other than the configured Under is ignored.
                    if (!isUnderWorld(w.getName())) return;
                    // Patching here covers an Under loaded by any path. The patcher thread also
                    // picks it up within 500 ms once start() has run.
                    ensurePatched(w);
                    // Rueckkehr-Tor der Under-Welt sicherstellen
                    ensureReturnGateSoon(w);
                } catch (Exception ex) {
                    logErr("AddWorldEvent handler failed", ex);
                }
            });

            // === ChunkPreLoadProcessEvent — newly generated chunks ===
            getEventRegistry().registerGlobal(ChunkPreLoadProcessEvent.class, e -> {
                try {
                    // Chunks read back from storage are skipped, so only freshly generated chunks
                    // are reshaped and saved player edits are left alone.
                    if (!e.isNewlyGenerated()) return;
                    WorldChunk chunk = e.getChunk();
                    String wName = e.getWorld().getName();
                    if (!isUnderWorld(wName)) return;
                    // Calling ensurePatched per chunk lets a chunk generated before the patcher
                    // tick trigger the patch. It returns right away once the generator is known.
                    ensurePatched(e.getWorld());
                    Holder<ChunkStore> holder = e.getHolder();
                    if (holder == null) return;
                    int logsLeft = chunkLogBudget.getOrDefault(wName, 0);
                    if (logsLeft < CHUNK_LOG_MAX) {
                        chunkLogBudget.put(wName, logsLeft + 1);
                    }
                    // Wipes everything outside the island band whatever the generator placed
                    // there. With the defaults, Y 0..99 and 181..319 are cleared in every new
                    // chunk.
                    clearBlockRange(holder, 0, config.heightMin - 1);
                    clearBlockRange(holder, config.heightMax + 1, 319);
                    // Fremdbloecke um Ursprung und Spawn entfernen,
                    // Under-Environment erzwingen.
                    int spawnCx = ChunkUtil.chunkCoordinate(config.spawnX);
                    // Both the origin chunk and the spawn chunk get a 3 by 3 chunk area, tested
                    // below as a Chebyshev distance of at most 1.
                    int spawnCz = ChunkUtil.chunkCoordinate(config.spawnZ);
                    boolean nearOrigin = Math.abs(chunk.getX()) <= 1 && Math.abs(chunk.getZ()) <= 1;
                    boolean nearSpawn = Math.abs(chunk.getX() - spawnCx) <= 1
                            && Math.abs(chunk.getZ() - spawnCz) <= 1;
                    // Only these two small areas are stripped of non-understone blocks inside the
                    // band; other chunks keep whatever the patched generator produced.
                    if (nearOrigin || nearSpawn) {
                        stripForeignBlocks(holder);
                    }
                    // Every new Under chunk gets the Under environment, whether or not it was
                    // stripped.
                    forceUnderEnvironment(holder);
                    // Pflanzenhain verzoegert im Chunk platzieren
                    if (ThreadLocalRandom.current().nextDouble() < config.plantGroveChance) {
                        // The grove is not planted from the pre-load holder. After 2 s the world
                        // is looked up by name again and scatterPlantGrove runs on its thread, and
                        // nothing happens if the world is gone by then.
                        final int cx = chunk.getX(), cz = chunk.getZ();
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            try {
                                World w = Universe.get().getWorld(wName);
                                if (w == null) return;
                                w.execute(() -> scatterPlantGrove(w, cx, cz));
                            } catch (Exception ignored) {}
                        }, 2000L, TimeUnit.MILLISECONDS);
                    }
                    // Seltene Bauten, mit Abstand zu Ursprung und Spawn-Zone.
                    if (ThreadLocalRandom.current().nextDouble() < config.structureChance
                            && Math.abs(chunk.getX()) > 2 && Math.abs(chunk.getZ()) > 2
                            && Math.abs(chunk.getX() - spawnCx) > 2
                            && Math.abs(chunk.getZ() - spawnCz) > 2) {
                        // Each distance test is per axis, so chunks within 2 of the origin's or
                        // the spawn chunk's X or Z line never get a structure, not just the
                        // squares around them. Placement runs 3 s later on the world thread, and
                        // placeStructure gives up unless the footprint is loaded understone.
                        final int cx = chunk.getX(), cz = chunk.getZ();
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            try {
                                World w = Universe.get().getWorld(wName);
                                if (w == null) return;
                                w.execute(() -> placeStructure(w, cx, cz));
                            } catch (Exception ignored) {}
                        }, 3000L, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception ex) {
                    logErr("ChunkPreLoadProcessEvent handler failed", ex);
                }
            });

            // Reached only when every step above succeeded; any exception skips to the log line
            // below, and the plugin continues with whatever was registered.
            logI("setup OK (world=%s)", config.worldName);
        } catch (Exception e) {
            logErr("setup() failed", e);
        }
    }

    @Override
    protected void start() {
        // A daemon thread, so this scheduler does not by itself keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FenmenexUnder-Patcher");
            t.setDaemon(true);
            return t;
        });

        // Recurring tick: check for under world, patch if found
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // The name is read on every tick, so the loop follows the loaded config.
                String wName = config.worldName;
                World w = Universe.get().getWorld(wName);
                // No Under loaded yet: the tick only counts and returns, and the next tick tries
                // again 500 ms later.
                if (w == null) {
                    schedulerTick.incrementAndGet();
                    return;
                }
                // biomeApplied.add is reached only after a successful patch and returns true only
                // once per name. So finishWorldSetup (time lock and spawn provider) runs one time
                // per world until shutdown clears the set.
                if (ensurePatched(w) && biomeApplied.add(wName)) {
                    finishWorldSetup(w);
                }
            } catch (Exception e) {
                logErr("scheduler tick failed", e);
            }
        }, 1, 500, TimeUnit.MILLISECONDS);

        // Portal-Scan der Spieler
        portalScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Runs every 50 ms. Each failure is swallowed so the fixed-rate task is not cancelled
            // by an exception.
            try { scanPortalPlayers(); } catch (Throwable t) { /* */ }
        }, 50, 50, TimeUnit.MILLISECONDS);

        // Underman-KI
        undermanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Underman AI runs every 300 ms, which sets the time scale of its 1% random blink
            // chance and its cooldowns.
            try { undermanTick(); } catch (Throwable t) { /* */ }
        }, 300, 300, TimeUnit.MILLISECONDS);

        // Auto-Spawn
        autoSpawnTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Despite the task's name, each pass only queues censusWorld for the Under, first
            // after 10 s and then every 5 s.
            try { autoSpawnTick(); } catch (Throwable t) { /* */ }
        }, 10, 5, TimeUnit.SECONDS);

        // Disable-Schalter für Rezepte
        if (!config.underwardRecipeEnabled)
            removeRecipes("underward potion", i -> i.contains("FenmenexUnderwardPotion"));
        // Each disabled group is matched by id substring, for example any recipe id containing
        // FenmenexUnderstone_ or FenmenexUnderrose_ for the block forms. The check happens once
        // here, from the loaded config.
        if (!config.blockRecipesEnabled)
            removeRecipes("block set forms", i -> i.contains("FenmenexUnderstone_") || i.contains("FenmenexUnderrose_"));
        if (!config.furnitureRecipesEnabled)
            removeRecipes("underplant furniture", i -> i.contains("FenmenexUnderplant_"));
        if (!config.plantBlockRecipeEnabled)
            removeRecipes("underplant block", i -> i.contains("FenmenexUnderplantBlock"));

        // Wachstum von Chorus und Ranken
        chorusTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Each tick first saves its own dirty file and then queues growth on the world
            // threads.
            try { chorusTick(); } catch (Throwable t) { /* */ }
            try { vineTick(); } catch (Throwable t) { /* */ }
        }, 10, 10, TimeUnit.SECONDS);

        // Guard-Radar
        guardRadarTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Guard behaviour is re-evaluated every 2 s, which bounds how fast a guard reacts to a
            // player.
            try { guardRadarTick(); } catch (Throwable t) { /* */ }
        }, 2, 2, TimeUnit.SECONDS);

        // Perlen-Tick; der erste Fehler wird einmal geloggt
        pearlTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Scans run every 150 ms. A pearl that vanishes between scans is still resolved from
            // its last recorded position.
            try { pearlTick(); } catch (Throwable t) { if (!pearlScanErrorLogged) { pearlScanErrorLogged = true; logErr("[pearl] tick failed", new RuntimeException(t)); } }
        }, 150, 150, TimeUnit.MILLISECONDS);

        // Auto world creation: on AllWorldsLoadedEvent, fallback after 120s; runs once
        if (config.autoCreateWorld) {
            // Shared by both triggers below, so the work runs at most once per start.
            final AtomicBoolean created = new AtomicBoolean(false);
            Runnable tryCreate = () -> {
                // Whichever of the event and the 120 s fallback comes first does the work, and the
                // other returns here. The flag is set before the work, so a failed attempt is not
                // tried again.
                if (!created.compareAndSet(false, true)) return;
                try {
                    // Already loaded: patching and setup are left to the patcher tick.
                    if (Universe.get().getWorld(config.worldName) != null) return;
                    // A directory that exists but is not loaded is loaded instead of recreated,
                    // then patched and set up once.
                    if (Files.exists(Path.of("universe/worlds/" + config.worldName))) {
                        Universe.get().loadWorld(config.worldName).thenAccept(w -> {
                            if (ensurePatched(w) && biomeApplied.add(config.worldName)) {
                                finishWorldSetup(w);
                            }
                        }).exceptionally(ex -> { logErr("autoCreateWorld: loading the world failed", ex); return null; });
                    } else {
                        // A null context makes say() write the progress messages to the log.
                        createAndLoadWorld(null);
                    }
                } catch (Exception e) {
                    logErr("autoCreateWorld failed", e);
                }
            };
            // The event fires once all worlds are loaded; the scheduled call below covers the case
            // where it never arrives.
            getEventRegistry().registerGlobal(AllWorldsLoadedEvent.class, e -> tryCreate.run());
            scheduler.schedule(tryCreate, 120, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a pass already running finish instead of interrupting it.
        if (portalScanTask != null) { portalScanTask.cancel(false); portalScanTask = null; }
        if (undermanTask != null) { undermanTask.cancel(false); undermanTask = null; }
        if (autoSpawnTask != null) { autoSpawnTask.cancel(false); autoSpawnTask = null; }
        if (pearlTask != null) { pearlTask.cancel(false); pearlTask = null; }
        if (chorusTask != null) { chorusTask.cancel(false); chorusTask = null; }
        if (guardRadarTask != null) { guardRadarTask.cancel(false); guardRadarTask = null; }
        // Dirty guard, chorus, vine and portal state is written before the maps are cleared.
        // Everything else lives only in memory and is dropped.
        if (guardsDirty) saveGuardAnchors();
        guardRefs.clear(); guardUuidByRef.clear(); guardAnchors.clear();
        guardProvokedAt.clear(); guardTeleportAt.clear();
        if (chorusDirty) saveChorus();
        if (vinesDirty) saveVines();
        if (portalsDirty) savePortalOrigins();
        returnGates.clear();
        pearls.clear();
        undermenByWorld.clear();
        provokeCooldown.clear();
        lastProvokedAt.clear();
        lastBlinkAt.clear();
        stuckPos.clear();
        stuckSince.clear();
        if (scheduler != null) {
            // shutdownNow interrupts the patcher and drops a pending auto-create fallback.
            scheduler.shutdownNow();
            scheduler = null;
        }
        previousWorlds.clear();
        portalCooldowns.clear();
        portalExitPending.clear();
        biomeApplied.clear();
        chunkLogBudget.clear();
        patchedGeneratorHashes.clear();
    }

    // Cancels block changes inside the protected arrival area of the Under, except for players with "*"
    boolean spawnProtectCancel(World world, Vector3i pos, ArchetypeChunk<EntityStore> chunk, int index) {
        // With the defaults, radius 8 around 25000/25000 protects X and Z 24992..25008 at every
        // height. A radius of zero or less turns protection off.
        int radius = config.spawnProtectRadius;
        if (radius <= 0 || pos == null || world == null) return false;
        if (!isUnderWorld(world.getName())) return false;
        if (Math.abs(pos.x - config.spawnX) > radius || Math.abs(pos.z - config.spawnZ) > radius) return false;
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        // Inside the area, a change made by an entity without a PlayerRef is cancelled too.
        if (player == null || player.getUuid() == null) return true;
        // Holders of the "*" permission bypass protection without a message.
        if (PermissionsModule.get().hasPermission(player.getUuid(), "*")) return false;
        try {
            // A failed message does not change the outcome; the change is still cancelled.
            player.sendMessage(Message.raw("The arrival area is protected."));
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Called once per world after the first successful patch. The time lock depends on config,
     * while the spawn provider is always set.
     */
    private void finishWorldSetup(World world) {
        if (config.lockTimeAtMidday) {
            applyTimeLock(world);
        }
        applySpawnProvider(world);
    }

    private boolean isUnderWorld(String name) {
        // Exact, case-sensitive match against config.worldName; null is never the Under.
        return name != null && name.equals(config.worldName);
    }

    // === /gunder command ===

    public static class GunderCommand extends CommandBase {

        public GunderCommand(FenmenexUnder plugin) {
            super("gunder", "The Under management");
            // Sub-commands are matched by their own names; running the bare command prints the
            // help below.
            addSubCommand(new CreateCommand(plugin));
            addSubCommand(new TpCommand(plugin));
            addSubCommand(new BackCommand(plugin));
            addSubCommand(new StatusCommand(plugin));
            addSubCommand(new SpawnCommand(plugin));
            addSubCommand(new GateCommand(plugin));
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("=== FenmenexUnder v" + VERSION + " ==="));
            ctx.sendMessage(Message.raw("/gunder create - Create the Under world"));
            ctx.sendMessage(Message.raw("/gunder tp - Teleport into the Under"));
            ctx.sendMessage(Message.raw("/gunder back - Return to previous world"));
            ctx.sendMessage(Message.raw("/gunder status - Show world status"));
            ctx.sendMessage(Message.raw("/gunder gate - Rebuild the Under return gate"));
        }
    }
    /**
     * World name to bloomKey position to growth stage. Each entry is a growing tip, not every
     * bloom block, and the whole map is replaced when chorus.json is loaded.
     */
    private Map<String, Map<String, Integer>> bloomsByWorld = new ConcurrentHashMap<>();
    /**
     * World name to vine position key to a rotation index. Each entry is a vine cell that still
     * gets growth steps.
     */
    private Map<String, Map<String, Integer>> vinesByWorld = new ConcurrentHashMap<>();

    // ==================== ISLAND INTERPRETER ====================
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
        /**
         * Passed to every simplex sample next to the world seed, so two worlds with different
         * names get different islands from the same seed.
         */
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

        /**
         * These report the generator's bounds: 0 as the lowest non-one height, heightMax as the
         * highest height that can be non-zero (getThreshold returns 0 above it), and 320 heights
         * in total.
         */
        @Override public int getLowestNonOne()  { return 0; }
        @Override public int getHighestNonZero(){ return heightMax; }
        @Override public int getLength()        { return 320; }

        @Override
        /** Maximum of the 3D noise sampled at the band's bottom, middle and top for this column. */
        public double getContext(int seed, double xd, double zd) {
            // The three samples use the same scaled x and z. With defaults they sit at Y 100, 140
            // and 180, scaled to 1.4, 1.96 and 2.52, and the largest of the three is returned.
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
            // Outside the band every position is empty, whatever the noise.
            if (y < heightMin || y > heightMax) {
                return 0.0f;
            }
            // Fixed value in a small column around x/z 0, three blocks tall at mid height.
            int spawnSolidMid = (heightMin + heightMax) / 2;
            // The test is on xd and zd, the world origin, not spawnX/spawnZ: a 5 by 5 column at x
            // and z in -2..2 and Y mid-1..mid+1 (139..141 with defaults) is always solid.
            if (Math.abs(xd) <= 2 && Math.abs(zd) <= 2 && y >= spawnSolidMid - 1 && y <= spawnSolidMid + 1) {
                return 1.0f;
            }

            // Horizontal offset from the configured spawn column, used by both the spawn island
            // test and the spawn boost below.
            double dx = xd - spawnX;
            double dz = zd - spawnZ;
            double distSq = dx * dx + dz * dz;
            // With the default cutoff 0.4, any column outside this 20-block circle whose
            // columnNoise is below -0.1 is empty at every height, without a 3D sample.
            boolean inSpawnIsland = distSq < SPAWN_ISLAND_RADIUS * SPAWN_ISLAND_RADIUS;
            // Outside the spawn island, a low column noise skips the 3D sample.
            if (!inSpawnIsland && columnNoise < cutoff - 0.5) {
                return 0.0f;
            }

            // All three axes share one scale, so the noise shapes are as tall as they are wide.
            double sx = xd * islandSize;
            double sy = y  * islandSize;
            double sz = zd * islandSize;
            double noise = SimplexNoise.INSTANCE.get(seed, worldOffsetSeed, sx, sy, sz);

            // Vertical fade at the bounds: over the lowest 30% and the highest 10% of the
            // range the cutoff rises towards 1 along a 1-x² curve.
            double effectiveCutoff = cutoff;
            double range = (heightMax - heightMin);
            // frac goes from 0 at heightMin to 1 at heightMax. With the 100..180 band, y = 112
            // gives 0.15.
            double frac = (y - heightMin) / range;
            // Lower fade: at frac 0.15, w = 0.5 and the cutoff becomes 0.4 + 0.75 * 0.6 = 0.85. At
            // heightMin itself w = 0 and the cutoff is exactly 1.0.
            if (frac < 0.3) {
                double w = frac / 0.3;
                effectiveCutoff = cutoff + (1.0 - (w * w)) * (1.0 - cutoff);
            } else if (frac > 0.9) {
                double w = (1.0 - frac) / 0.1;
                effectiveCutoff = cutoff + (1.0 - (w * w)) * (1.0 - cutoff);
            }

            // Around spawn, lower the cutoff with a radial falloff and a vertical
            // falloff of 8 blocks around the band's middle.
            double distFromSpawn = Math.sqrt(distSq);
            // Applied after the fades, so the boost can also pull the raised cutoffs near the band
            // edges back down.
            if (inSpawnIsland) {
                // Vertical weight is 1 at mid height, 0.75 at 4 blocks off, and 0 from 8 blocks
                // above or below onward.
                double spawnColumnWeight = Math.max(0.0, 1.0 - ((y - spawnSolidMid) / 8.0) * ((y - spawnSolidMid) / 8.0));
                // Radial weight falls from 1 on the spawn column to 0 at the 20-block edge.
                double radialWeight = 1.0 - (distFromSpawn / SPAWN_ISLAND_RADIUS);
                double spawnBoost = radialWeight * radialWeight * spawnColumnWeight;
                // Pulls the cutoff toward -1.05 by spawnBoost. At the centre at mid height it
                // becomes -1.05; 10 blocks out (weight 0.25) a cutoff of 0.4 drops to 0.4 - 0.25 *
                // 1.45 = 0.0375.
                effectiveCutoff -= spawnBoost * (effectiveCutoff + 1.05);
            }
            // The return value is binary: 1 marks a solid block and 0 an empty one.
            return (noise > effectiveCutoff) ? 1.0f : 0.0f;
        }
    }

    // ==================== PATCH ====================
    private boolean ensurePatched(World world) {
        ChunkStore cs = world.getChunkStore();
        IWorldGen gen = cs.getGenerator();
        // No generator installed yet: the provider's generator is patched before it is installed,
        // so this path only ever hands a patched instance to the chunk store.
        if (gen == null) {
            IWorldGen provided;
            try {
                provided = world.getWorldConfig().getWorldGenProvider().getGenerator();
            } catch (Exception e) {
                logErr("ensurePatched(" + world.getName() + "): provider.getGenerator() threw", e);
                return false;
            }
            // No generator and no provider result: false, so the caller tries again later.
            if (provided == null) return false;
            if (!patchGenerator(provided, world.getName())) return false;
            cs.setGenerator(provided);
            // The same generator object is also set as the world's default spawn provider.
            world.getWorldConfig().setDefaultSpawnProvider(provided);
            // markChanged is called because the world config was just changed in memory.
            world.getWorldConfig().markChanged();
            // Recorded after installation, so the next call takes the fast path below.
            patchedGeneratorHashes.add(System.identityHashCode(provided));
            return true;
        }
        // Identity hash, not equals, so a generator is recognised as the same object that was
        // patched.
        int h = System.identityHashCode(gen);
        if (patchedGeneratorHashes.contains(h)) return true;
        // A failed patch is not recorded, so the next call tries again.
        if (!patchGenerator(gen, world.getName())) return false;
        patchedGeneratorHashes.add(h);
        return true;
    }

    private boolean patchGenerator(IWorldGen generator, String worldName) {
        // getAndSet both tests and claims the flag in one step. A caller that loses the race
        // returns false without waiting.
        if (patching.getAndSet(true)) return false;
        try {
            try {
                // Private fields are reached by name: zonePatternProvider, then its zones array. A
                // missing field throws, and the whole patch reports false.
                var providerField = generator.getClass().getDeclaredField("zonePatternProvider");
                providerField.setAccessible(true);
                Object zonePatternProvider = providerField.get(generator);

                var zonesField = zonePatternProvider.getClass().getDeclaredField("zones");
                zonesField.setAccessible(true);
                Object[] zones = (Object[]) zonesField.get(zonePatternProvider);

                // String.hashCode of the world name, so a recreated world with the same name gets
                // the same offset.
                int worldOffsetSeed = worldName.hashCode();

                // --- Build custom interpreter ---
                Island3DInterpreter interpreter = new Island3DInterpreter(
                    config.heightMin, config.heightMax, config.islandSize,
                    config.density, worldOffsetSeed, config.spawnX, config.spawnZ);

                // --- Build shared, constant field values ---
                Object constantHeightmapNoise = buildConstantNoiseProperty(0.5);
                // One instance of each replacement is shared by every biome of every zone, so all
                // biomes generate identical terrain.
                Object understoneLayerContainer = buildUnderstoneLayerContainer();
                Object emptyWaterContainer = buildEmptyWaterContainer();
                CoverContainer emptyCoverContainer = new CoverContainer(new CoverContainer.CoverContainerEntry[0]);
                Object emptyPrefabContainer = buildEmptyPrefabContainer();
                EnvironmentContainer underEnvironmentContainer = buildUnderEnvironmentContainer();

                // An empty CaveType array, found by class name, that replaces each zone's cave
                // types.
                Object emptyCaveTypes =
                    Array.newInstance(Class.forName("com.hypixel.hytale.server.worldgen.cave.CaveType"), 0);
                for (Object zone : zones) {
                    // Cave removal is best effort: a zone without caveGenerator or caveTypes is
                    // skipped silently, while the biome rewrite below must succeed for the patch
                    // to count.
                    try {
                        Object caveGenerator = zone.getClass().getMethod("caveGenerator").invoke(zone);
                        if (caveGenerator != null)
                            setFieldReflective(caveGenerator, "caveTypes", emptyCaveTypes);
                    } catch (Exception ignored) {}

                    // Each zone's biome pattern generator holds the private biomes array that is
                    // rewritten below.
                    Object bpg = zone.getClass().getMethod("biomePatternGenerator").invoke(zone);
                    var biomesField = bpg.getClass().getDeclaredField("biomes");
                    biomesField.setAccessible(true);
                    Object[] biomes = (Object[]) biomesField.get(bpg);
                    for (Object biome : biomes) {
                        // Strategy: keep vanilla biome objects, only replace fields.
                        setFieldReflective(biome, "heightmapInterpreter", interpreter);
                        // Constant height noise replaces per-biome height variation. The layer
                        // container holds understone (or Rock_Stone), and the water, cover and
                        // prefab containers have no entries.
                        setFieldReflective(biome, "heightmapNoise", constantHeightmapNoise);
                        setFieldReflective(biome, "layerContainer", understoneLayerContainer);
                        setFieldReflective(biome, "waterContainer", emptyWaterContainer);
                        setFieldReflective(biome, "coverContainer", emptyCoverContainer);
                        setFieldReflective(biome, "prefabContainer", emptyPrefabContainer);
                        // A missing environment keeps each biome's own environment container.
                        if (underEnvironmentContainer != null) {
                            setFieldReflective(biome, "environmentContainer", underEnvironmentContainer);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                logErr("patchGenerator(" + worldName + ") FAILED", e);
                return false;
            }
        } finally {
            // Released in finally, so an exception cannot leave later patches locked out.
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
            // The id is looked up once per container, and the anonymous container below captures
            // it.
            underEnvId = Environment.getAssetMap().getIndex("FenmenexEnvUnder");
        } catch (Exception e) {
            logErr("environment lookup failed", e);
            return null;
        }
        // Integer.MIN_VALUE is the not-found result; every environment and block lookup in this
        // class treats it that way.
        if (underEnvId == Integer.MIN_VALUE) {
            logI("WARNING: environment '%s' not found — native environments kept", "FenmenexEnvUnder");
            return null;
        }
        // An anonymous subclass with no entries that answers every getEnvironmentAt call with the
        // same id, whatever the seed or position.
        return new EnvironmentContainer(null, EnvironmentContainer.EnvironmentContainerEntry.EMPTY_ARRAY) {
            @Override public int getEnvironmentAt(int seed, int x, int z) {
                return underEnvId;
            }
        };
    }

    /**
     * PrefabContainer's constructor is not public, so it is made accessible and called with an
     * empty entry array.
     */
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
        // Both a non-positive index and the not-found value count as a missing block.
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

        // Empty static and dynamic layer arrays, so only the block index passed below fills the
        // layers.
        Object staticLayers = Array.newInstance(staticLayerClass, 0);
        Object dynamicLayers = Array.newInstance(dynamicLayerClass, 0);

        var ctor = layerContainerClass.getDeclaredConstructor(
            int.class, int.class, staticLayerClass.arrayType(), dynamicLayerClass.arrayType());
        // Arguments are the block index, 0, and the two empty layer arrays.
        return ctor.newInstance(stoneIndex, 0, staticLayers, dynamicLayers);
    }

    /**
     * Wraps a ConstantNoise of the given value in a SingleNoiseProperty. patchGenerator uses 0.5.
     */
    private Object buildConstantNoiseProperty(double value) throws Exception {
        Class<?> constantNoiseClass = Class.forName("com.hypixel.hytale.procedurallib.logic.ConstantNoise");
        Class<?> noiseFunctionClass = Class.forName("com.hypixel.hytale.procedurallib.NoiseFunction");
        Class<?> singleNoisePropertyClass = Class.forName("com.hypixel.hytale.procedurallib.property.SingleNoiseProperty");

        Object constantNoise = constantNoiseClass.getDeclaredConstructor(double.class).newInstance(value);
        return singleNoisePropertyClass.getDeclaredConstructor(noiseFunctionClass).newInstance(constantNoise);
    }

    /**
     * A WaterContainer with an empty entry array, built through its constructor by class name.
     */
    private Object buildEmptyWaterContainer() throws Exception {
        Class<?> waterContainerClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer");
        Class<?> entryClass = Class.forName("com.hypixel.hytale.server.worldgen.container.WaterContainer$Entry");
        Object emptyEntries = java.lang.reflect.Array.newInstance(entryClass, 0);
        return waterContainerClass.getDeclaredConstructor(entryClass.arrayType()).newInstance(emptyEntries);
    }

    /**
     * Walks up the class hierarchy, so fields declared in a superclass of the target are found
     * too.
     */
    private void setFieldReflective(Object target, String fieldName, Object value) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ex) { cls = cls.getSuperclass(); }
        }
        // Reached only when no class in the hierarchy declares the field. The message names the
        // target's concrete class.
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in " + target.getClass().getName());
    }


    // ==================== ENVIRONMENT ====================
    /** Force FenmenexEnvUnder on a chunk, if the environment is loaded. */
    private void forceUnderEnvironment(Holder<ChunkStore> chunkHolder) {
        try {
            // Looked up on every call, so an environment asset that is missing simply leaves the
            // chunk unchanged.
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
        // Without the understone block there is nothing to keep, so no stripping happens.
        if (stoneIndex <= 0 || stoneIndex == Integer.MIN_VALUE) return;
        try {
            // The band is clamped to 0..319 before the scan.
            int minY = Math.max(0, this.config.heightMin);
            int maxY = Math.min(319, this.config.heightMax);
            for (int ry = minY; ry <= maxY; ry++) {
                // The section is fetched once per block Y, although one section covers 32
                // consecutive Y layers.
                BlockSection sec = ChunkAccess.sectionAtBlockY(chunkHolder, ry);
                if (sec == null) continue;
                // Index within the 32-tall section; e.g. Y 140 gives 140 & 31 = 12.
                int localY = ry & 31;
                for (int x = 0; x < 32; x++)
                    for (int z = 0; z < 32; z++) {
                        int block = sec.get(x, localY, z);
                        // Empty (0) and understone cells are kept; every other block in the band
                        // is cleared.
                        if (block == 0 || block == stoneIndex) continue;
                        // Writes block index 0 and zeros for the three remaining arguments.
                        sec.set(x, localY, z, 0, 0, 0);
                    }
            }
        } catch (Exception e) { logErr("stripForeignBlocks failed", e); }
    }
    private void clearBlockRange(Holder<ChunkStore> chunkHolder, int minY, int maxY) {
        // An empty range returns at once; e.g. heightMin 0 asks for Y 0..-1.
        if (minY > maxY) return;
        try {
            // Clamped to 0..319 however the caller's bounds fall.
            for (int ry = Math.max(0, minY); ry <= Math.min(319, maxY); ry++) {
                BlockSection sec = ChunkAccess.sectionAtBlockY(chunkHolder, ry);
                if (sec == null) continue;
                // Clears the full 32 by 32 layer at that Y. Any exception is swallowed and ends
                // the clear early.
                for (int x = 0; x < 32; x++)
                    for (int z = 0; z < 32; z++)
                        sec.set(x, ry & 31, z, 0, 0, 0);
            }
        } catch (Exception ignored) {}
    }

    // ==================== WORLD TRANSITIONS ====================
    private void say(CommandContext ctx, String msg) {
        // With a command context the text goes to that sender; without one (auto-create) it is
        // logged.
        if (ctx != null) ctx.sendMessage(Message.raw(msg));
        else logI("%s", msg);
    }

    private void createAndLoadWorld(CommandContext ctx) {
        try {
            String worldName = this.config.worldName;
            Path worldPath = Path.of("universe/worlds/" + worldName);
            // An existing directory is never overwritten, even if that world is not loaded.
            if (Files.exists(worldPath)) {
                say(ctx, "World directory already exists: " + worldName);
                return;
            }

            // A fresh world directory is about to be created: reset the plugin's
            // registries for this world and persist the cleared state.
            returnGates.remove(worldName);
            // Chorus and vine entries for this name are dropped and saved at once, so stale
            // positions from an earlier world do not grow in the new one.
            if (bloomsByWorld.remove(worldName) != null) {
                chorusDirty = true;
                saveChorus();
            }
            if (vinesByWorld.remove(worldName) != null) {
                vinesDirty = true;
                saveVines();
            }
            // guardAnchors has no world key, so every anchor is dropped, not just this world's.
            if (!guardAnchors.isEmpty()) {
                guardAnchors.clear();
                guardsDirty = true;
                saveGuardAnchors();
            }
            // Guard caches are cleared even when no anchors were stored.
            guardRefs.clear();
            guardUuidByRef.clear();
            guardProvokedAt.clear();
            guardTeleportAt.clear();
            logI("fresh world '%s': plugin registries reset", worldName);

            Files.createDirectories(worldPath);
            // Math.random() is in [0, 1), so the seed is never negative.
            long seed = (long)(Math.random() * Long.MAX_VALUE);
            UUID uuid = UUID.randomUUID();
            // Most significant bits first: byte 0 holds the top 8 bits of hi, and byte 8 the top 8
            // bits of lo.
            byte[] uuidBytes = new byte[16];
            long hi = uuid.getMostSignificantBits();
            long lo = uuid.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                uuidBytes[i]     = (byte)(hi >>> (56 - i * 8));
                uuidBytes[i + 8] = (byte)(lo >>> (56 - i * 8));
            }
            String uuidBase64 = Base64.getEncoder().encodeToString(uuidBytes);
            // The UUID is written in the $binary form with $type 04, and the default worldgen
            // settings are filled into a hand-written JSON text.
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
            // The config file must exist before loadWorld reads the new directory.
            Files.writeString(worldPath.resolve("config.json"), config);
            say(ctx, "Creating the Under...");
            // Loading is asynchronous. The callback patches the generator and runs
            // finishWorldSetup at most once per world name.
            Universe.get().loadWorld(worldName).thenAccept(world -> {
                boolean patched = ensurePatched(world);
                if (patched && biomeApplied.add(worldName)) {
                    finishWorldSetup(world);
                }
                say(ctx, "The Under is ready. Use /gunder tp");
            }).exceptionally(ex -> {
                // A load failure is reported through the same context, or the log, as the progress
                // messages.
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
            // Patched again before the teleport in case the patcher tick has not reached this
            // world yet.
            ensurePatched(targetWorld);
            // addComponent attaches the Teleport component. The portal scan uses putComponent
            // instead.
            store.addComponent(playerRef, Teleport.getComponentType(),
                Teleport.createForPlayer(targetWorld, findSpawnPoint(targetWorld)));
            // The gate is built or found 3 s after arrival, on the Under's thread.
            ensureReturnGateSoon(targetWorld);
        } catch (Exception e) { ctx.sendMessage(Message.raw("Teleport error: " + e.getMessage())); }
    }

    /**
     * Rotation is all zeros, so arrivals face a fixed direction whatever they faced before.
     */
    private static Transform standingTransform(double x, double y, double z) {
        return new Transform(new Vector3d(x, y, z), new Rotation3f(0, 0, 0));
    }

  Transform findSpawnPoint(World under) {
    int sx = config.spawnX, sz = config.spawnZ;
    int baseY = (config.heightMin + config.heightMax) / 2;
    Vector3i gate = returnGates.get(under.getName());
    // A known gate wins when the spot one above its sill and one in front is standable. For a gate
    // at (25000, 140, 25000) the player lands at 25000.5, 141, 25001.5.
    if (gate != null && isStandable(under, gate.x, gate.y + 1, gate.z + 1)) {
      return standingTransform(gate.x + 0.5, gate.y + 1, gate.z + 1.5);
    }
    try {
      ChunkStore store = under.getChunkStore();
      // The ring search reaches up to 48 blocks out on each axis.
      final int MAX_R = 48;
      // walk square rings around the spawn point, only in loaded chunks
      for (int r = 0; r <= MAX_R; r += 2) {
        // Even offsets only, on the square ring of radius r. r = 2 gives 8 points and r = 4 gives
        // 16, and the r = 0 ring is just the spawn column, which is skipped.
        for (int dx = -r; dx <= r; dx += 2) for (int dz = -r; dz <= r; dz += 2) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
          if (dx == 0 && dz == 0) continue;
          int wx = sx + dx, wz = sz + dz;
          long idx = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(wx), ChunkUtil.chunkCoordinate(wz));
          // Columns whose chunk has no loaded reference are skipped rather than loaded.
          if (store.getChunkReference(idx) == null) continue;
          // Capped at 317 so the two headroom checks at y + 1 and y + 2 stay within Y 319.
          int top = Math.min(317, config.heightMax);
          for (int y = top; y >= config.heightMin; y--) {
            // WorldBlocks.getBlock returning 0 is treated as empty here.
            if (WorldBlocks.getBlock(under, wx, y, wz) == 0) continue;
            if (WorldBlocks.getBlock(under, wx, y + 1, wz) == 0 && WorldBlocks.getBlock(under, wx, y + 2, wz) == 0) {
              return standingTransform(wx + 0.5, y + 1.0, wz + 0.5);
            }
            // The first solid block from the top decides the column; if it lacks two empty blocks
            // above, the column is rejected.
            break;
          }
        }
      }
    } catch (Exception e) { logErr("findSpawnPoint failed", e); }
    // Fallback: 8 above mid-band at the spawn column, half a block into z + 1, the same point
    // applySpawnProvider uses. It is returned even if that spot is inside terrain.
    return standingTransform(sx + 0.5, baseY + 8.0, sz + 1.5);
  }

  /**
   * null, an id-less block type and "Empty" all count as air.
   */
  private static boolean isAir(BlockType bt) { return bt == null || bt.getId() == null || "Empty".equals(bt.getId()); }
  /**
   * True only for a non-null block type whose id matches exactly.
   */
  private static boolean idEquals(World w, int x, int y, int z, String id) {
    BlockType bt = WorldBlocks.getBlockType(w, new Vector3i(x, y, z));
    return bt != null && id.equals(bt.getId());
  }
  /**
   * Standable means feet and head cells are air and the cell below is not air.
   */
  private boolean isStandable(World w, int x, int y, int z) {
    try {
      // Returns false when WorldBlocks.getChunkIfInMemory has no chunk for the column.
      if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return false;
      if (!isAir(WorldBlocks.getBlockType(w, new Vector3i(x, y, z)))) return false;
      if (!isAir(WorldBlocks.getBlockType(w, new Vector3i(x, y + 1, z)))) return false;
      return !isAir(WorldBlocks.getBlockType(w, new Vector3i(x, y - 1, z)));
    } catch (Exception e) { return false; }
  }

  void tryIgnitePortal(World w, Vector3i at) {
    // Tries every frame size around the placed block: axis 0 spans x, axis 1 spans z, with
    // openings 1..3 wide and 2..4 tall. Candidate lower corners run from W + 1 before the block to
    // 1 after it, and the first frame that fits is filled.
    for (int axis = 0; axis < 2; axis++)
      for (int W = 1; W <= 3; W++) for (int H = 2; H <= 4; H++)
        for (int dx = -W - 1; dx <= 1; dx++) for (int dy = -H - 1; dy <= 1; dy++) {
          int x = axis == 0 ? (at.x + dx) : at.x, z = axis == 0 ? at.z : (at.z + dx), y = at.y + dy;
          if (checkAndIgnite(w, axis, x, y, z, W, H)) return;
        }
  }

  // (x, y, z) is the lower corner of the inner W x H opening; fills it when air and fully framed
  private boolean checkAndIgnite(World w, int axis, int x, int y, int z, int W, int H) {
    // For axis 0 the opening runs along x; for axis 1 along z.
    int dx = axis == 0 ? 1 : 0, dz = axis == 0 ? 0 : 1;
    // The whole opening must be air before any frame block is checked.
    for (int i = 0; i < W; i++) for (int j = 0; j < H; j++)
      if (!isAir(WorldBlocks.getBlockType(w, new Vector3i(x + i * dx, y + j, z + i * dz)))) return false;
    // Bottom row at y - 1 and top row at y + H. Corners are not checked. For a 2 by 3 opening at
    // (10, 64, 5) on axis 0, the frame is x 10..11 at Y 63 and 67 plus x 9 and 12 at Y 64..66.
    for (int i = 0; i < W; i++) {
      if (!idEquals(w, x + i * dx, y - 1, z + i * dz, "FenmenexUnderrock")) return false;
      if (!idEquals(w, x + i * dx, y + H, z + i * dz, "FenmenexUnderrock")) return false;
    }
    for (int j = 0; j < H; j++) {
      if (!idEquals(w, x - dx, y + j, z - dz, "FenmenexUnderrock")) return false;
      if (!idEquals(w, x + W * dx, y + j, z + W * dz, "FenmenexUnderrock")) return false;
    }
    // Reached only after every check passed, so a partial frame never gets portal blocks.
    for (int i = 0; i < W; i++) for (int j = 0; j < H; j++)
      WorldBlocks.setBlock(w, x + i * dx, y + j, z + i * dz, "FenmenexUnderportal");
    return true;
  }

  void collapsePortalAt(World w, Vector3i hit) {
    final String PORTAL = "FenmenexUnderportal";
    // Breadth-first flood fill over face neighbours.
    ArrayDeque<Vector3i> q = new ArrayDeque<>();
    Set<Long> seen = new HashSet<>();
    int[][] d6 = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    // Starts from the six neighbours of the hit block, not the hit block itself.
    for (int[] d : d6) q.add(new Vector3i(hit.x + d[0], hit.y + d[1], hit.z + d[2]));
    int removed = 0;
    // At most 64 portal blocks are removed per collapse, which covers the largest 3 by 4 opening
    // tryIgnitePortal can fill.
    while (!q.isEmpty() && removed < 64) {
      Vector3i p = q.poll();
      // pack x (26 bits), y (12 bits), z (26 bits) into one key
      long key = ((long) (p.x & 0x3FFFFFF) << 38) | ((long) (p.y & 0xFFF) << 26) | (p.z & 0x3FFFFFF);
      // Each position is examined once; x and z wrap outside 26 bits and y outside 12, as in
      // packPos.
      if (!seen.add(key)) continue;
      // A non-portal neighbour ends that branch, so only the connected portal sheet is removed.
      if (!idEquals(w, p.x, p.y, p.z, PORTAL)) continue;
      // Replaced with "Empty", passing the same 3076 argument used for every removal in this
      // class.
      WorldBlocks.setBlock(w, p.x, p.y, p.z, "Empty", 3076);
      removed++;
      for (int[] d : d6) q.add(new Vector3i(p.x + d[0], p.y + d[1], p.z + d[2]));
    }
  }



  private int gateInX0(int spawnX) { return spawnX; }
  /**
   * The frame starts one block west of the spawn column. With spawnX 25000 the frame spans x
   * 24999..25002 and the opening 25000..25001.
   */
  private int gateX0(int spawnX) { return gateInX0(spawnX) - 1; }
  /**
   * The four side neighbours come first, then the four diagonals, so findFreeSpotBeside prefers
   * side spots.
   */
  private static final int[] SPOT_DX = {0, 0, 1, -1, 1, 1, -1, -1};
  private static final int[] SPOT_DZ = {1, -1, 0, 0, 1, -1, 1, -1};
  private static final String UNDERMAN_ROLE = "FenmenexUnderman";
  /**
   * Base tolerance on the cosine for isLookingAtEyes, divided by the distance beyond one block.
   */
  private static final double STARE_TOLERANCE = 0.025;
  /**
   * Height above the underman's position that players must look at to provoke it.
   */
  private static final double UNDERMAN_EYE = 3.2;

  private void removeRecipes(String what, Predicate<String> match) {
    try {
      // Uses the raw map returned by getAssetMap(); entries removed through its key set iterator
      // leave that map.
      Map recipes = CraftingRecipe.getAssetMap().getAssetMap();
      int removed = 0;
      String example = null;
      Iterator it = recipes.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        if (key != null && match.test(key)) {
          if (example == null) example = key;
          // Removing through the iterator avoids a ConcurrentModificationException while walking
          // the key set.
          it.remove();
          removed++;
        }
      }
      // The example is the first removed id, or null when nothing matched.
      logI("recipes disabled by config: %s \u2014 %d entries removed (e.g. '%s')", what, removed, example);
    } catch (Exception e) { logErr("failed to remove recipes: " + what, e); }
  }

  private void loadPortalOrigins() {
    try {
      Path path = Path.of(PORTALS_FILE);
      // No file yet leaves the empty map in place.
      if (!Files.exists(path)) return;
      Type type = new TypeToken<Map<String, PortalOrigin>>() {}.getType();
      Map<String, PortalOrigin> loaded = new Gson().fromJson(Files.readString(path), type);
      // Replaced as a whole with a ConcurrentHashMap copy, because scan threads read it at the
      // same time.
      if (loaded != null) portalOrigins = new ConcurrentHashMap<>(loaded);
    } catch (Exception e) { logErr("loadPortalOrigins failed", e); }
  }

  private void savePortalOrigins() {
    // The dirty flag is cleared before the map is read, so a change made meanwhile is saved next
    // time; a failed save sets it again.
    portalsDirty = false;
    try {
      Path path = Path.of(PORTALS_FILE);
      // The temp file sits beside the target, so the move stays on the same file system.
      Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
      Files.writeString(tmp, new Gson().toJson(portalOrigins));
      // The JSON is written to a temp file and moved into place atomically, so a crash mid-write
      // cannot leave a truncated portals.json.
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (Exception e) { portalsDirty = true; logErr("savePortalOrigins failed", e); }
  }

  private void rememberOrigin(World w, UUID uuid, Vector3d pos) {
    try {
      // Floors the player's position to the block they stood in when the portal triggered.
      Vector3i spot = findFreeSpotBeside(w, (int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));
      // No free spot beside the portal stores nothing, so the way back uses returnWorld's spawn
      // instead.
      if (spot == null) return;
      portalOrigins.put(uuid.toString(), new PortalOrigin(w.getName(), spot.x, spot.y, spot.z));
      portalsDirty = true;
      // Saved at once rather than on a tick, so an origin survives a restart that follows right
      // after.
      savePortalOrigins();
    } catch (Exception e) { logErr("rememberOrigin failed", e); }
  }

  private Vector3i findFreeSpotBeside(World w, int x, int y, int z) {
    // All eight neighbours at the same height are tried first, then all eight one block lower.
    for (int head = 0; head >= -1; head--) for (int i = 0; i < SPOT_DX.length; i++) {
      int nx = x + SPOT_DX[i], ny = y + head, nz = z + SPOT_DZ[i];
      if (isStandable(w, nx, ny, nz)) return new Vector3i(nx, ny, nz);
    }
    return null;
  }

  private int gateGround(World under, int spawnX, int spawnZ) {
    try {
      // An unloaded column gives -1, the same as a column with no solid block.
      if (WorldBlocks.getChunkIfInMemory(under, ChunkUtil.indexChunkFromBlock(spawnX, spawnZ)) == null) return -1;
      // Capped at 317, like the other top-down scans; the result is the first non-air block from
      // the top.
      for (int y = Math.min(317, config.heightMax); y >= config.heightMin; y--)
        if (!isAir(WorldBlocks.getBlockType(under, new Vector3i(spawnX, y, spawnZ)))) return y;
      return -1;
    } catch (Exception e) { logErr("gateGround failed", e); return -1; }
  }

  private int findGateSill(World under, int spawnX, int spawnZ) {
    int base = -1;
    int top = Math.min(317, config.heightMax);
    // The scan does not stop at the first match, so base ends at the lowest portal block in the
    // column.
    for (int y = top; y >= config.heightMin; y--)
      if ("FenmenexUnderportal".equals(idAt(under, spawnX, y, spawnZ))) base = y;
    // Returns the block under the lowest portal block, which is the frame's sill. Portal blocks at
    // 141..143 give 140.
    return base > 0 ? base - 1 : -1;
  }

  private void clearGateColumn(World under, int spawnX, int spawnZ) {
    // Covers x from spawnX - 2 to spawnX + 3, one block beyond each side of the frame, but only
    // the single row at z = spawnZ.
    for (int x = gateX0(spawnX) - 1; x <= gateX0(spawnX) + 4; x++)
      for (int y = Math.min(317, config.heightMax); y >= config.heightMin; y--) {
        String id = idAt(under, x, y, spawnZ);
        if ("FenmenexUnderportal".equals(id) || "FenmenexUnderrock".equals(id))
          WorldBlocks.setBlock(under, x, y, spawnZ, "Empty", 3076);
      }
    // Forgetting the gate makes the next ensureReturnGate build a new one.
    returnGates.remove(under.getName());
  }

  private void ensureReturnGateSoon(World under) {
    try {
      // The 3 s delay gives the arrival chunks time to load; gateGround returns -1 until the
      // column's chunk is in memory.
      HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> under.execute(() -> ensureReturnGate(under)), 3, TimeUnit.SECONDS);
    } catch (Exception e) { logErr("ensureReturnGateSoon failed", e); }
  }


  int ensureReturnGate(World under) {
    try {
      // Only the configured Under gets a gate; anything else returns -1.
      if (under == null || !isUnderWorld(under.getName())) return -1;
      int spawnX = config.spawnX, spawnZ = config.spawnZ;
      // An existing portal at the spawn column is adopted as it is, so the gate is not rebuilt on
      // each call.
      int base = findGateSill(under, spawnX, spawnZ);
      if (base >= 0) { returnGates.put(under.getName(), new Vector3i(spawnX, base, spawnZ)); return base; }
      int ground = gateGround(under, spawnX, spawnZ);
      if (ground < 0) {
        // Square rings of radius 1 up to max(1, spawnProtectRadius) are searched for the first
        // column that has ground; the default radius 8 allows up to 8 rings.
        int R = Math.max(1, config.spawnProtectRadius);
        outer:
        for (int r = 1; r <= R; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
          int g = gateGround(under, config.spawnX + dx, config.spawnZ + dz);
          if (g >= 0) { spawnX = config.spawnX + dx; spawnZ = config.spawnZ + dz; ground = g; break outer; }
        }
      }
      if (ground < 0) return -1;
      // The chosen column may already hold a portal from an earlier build, so it is checked again
      // before building.
      base = findGateSill(under, spawnX, spawnZ);
      if (base >= 0) { returnGates.put(under.getName(), new Vector3i(spawnX, base, spawnZ)); return base; }
      final String FRAME = "FenmenexUnderrock", PORTAL = "FenmenexUnderportal", STONE = "FenmenexUnderstone";
      // Recorded before building, so findSpawnPoint can use the gate as soon as this returns.
      returnGates.put(under.getName(), new Vector3i(spawnX, ground, spawnZ));
      final int W = GATE_W, H = GATE_H, x0 = gateX0(spawnX);
      // Bottom and top frame rows. The bottom row replaces the ground block itself, so the sill
      // sits at the ground height.
      for (int i = 0; i < W; i++) {
        WorldBlocks.setBlock(under, x0 + i, ground, spawnZ, FRAME);
        WorldBlocks.setBlock(under, x0 + i, ground + H - 1, spawnZ, FRAME);
      }
      // Side columns at ground + 1..3 and a 2 by 3 portal between them.
      for (int j = 1; j <= H - 2; j++) {
        WorldBlocks.setBlock(under, x0, ground + j, spawnZ, FRAME);
        WorldBlocks.setBlock(under, x0 + W - 1, ground + j, spawnZ, FRAME);
        for (int i = 0; i < W - 2; i++) WorldBlocks.setBlock(under, x0 + 1 + i, ground + j, spawnZ, PORTAL);
      }
      // floor and headroom in front of the gate
      for (int x = x0; x < x0 + W; x++) {
        // Front row at z + 1 gets understone wherever the floor is air, so there is ground to land
        // on.
        if (isAir(WorldBlocks.getBlockType(under, new Vector3i(x, ground, spawnZ + 1))))
          WorldBlocks.setBlock(under, x, ground, spawnZ + 1, STONE);
        // Two blocks of headroom are cleared above each front floor block.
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
      // null for an unloaded chunk, an unknown block or any exception, so callers can compare ids
      // without null checks.
      if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return null;
      BlockType bt = WorldBlocks.getBlockType(w, new Vector3i(x, y, z));
      return bt != null ? bt.getId() : null;
    } catch (Exception e) { return null; }
  }



  private boolean isInPortal(World w, Vector3d pos) {
    // Floors the position to a block; the feet block and the head block are both tested below.
    int x = (int) Math.floor(pos.x()), y = (int) Math.floor(pos.y()), z = (int) Math.floor(pos.z());
    // Players in chunks that are not in memory never count as inside a portal.
    if (WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z)) == null) return false;
    return idEquals(w, x, y, z, "FenmenexUnderportal") || idEquals(w, x, y + 1, z, "FenmenexUnderportal");
  }

  private void scanPortalPlayers() {
    // Each world is scanned on its own thread; one world failing to queue does not stop the
    // others.
    for (World w : Universe.get().getWorlds().values()) {
      if (w == null) continue;
      try { w.execute(() -> scanPortalPlayersInWorld(w)); } catch (Exception ignored) {}
    }
  }

    /** Checks all players of a world for portal contact and teleports them into or out of the Under. */
    private void scanPortalPlayersInWorld(World world) {
        long now = System.currentTimeMillis();
        Store<EntityStore> store = world.getEntityStore().getStore();
        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial;
        // Without the player spatial resource the whole scan is skipped.
        try { playerSpatial = store.getResource(EntityModule.get().getPlayerSpatialResourceType()); } catch (Exception e) { return; }
        List<Ref<EntityStore>> refs = new ArrayList<>();
        // A 100000-block radius around the origin collects effectively every player in the world.
        try { playerSpatial.getSpatialStructure().collect(new Vector3d(0, 0, 0), 100000.0D, refs); } catch (Exception e) { return; }
        for (Ref<EntityStore> ref : refs) {
            if (!ref.isValid()) continue;
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null) continue;
            // With the default 5 s, a player who used a portal cannot use one again for 5000 ms.
            Long last = portalCooldowns.get(pr.getUuid());
            if (last != null && now - last < config.portalCooldownSeconds * 1000L) continue;
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d pos = tc.getPosition();
            // Stores this scan's position and returns the previous one in a single map operation.
            Vector3d prev = portalLastPositions.put(pr.getUuid(), new Vector3d(pos.x(), pos.y(), pos.z()));
            boolean nowInFrame = isInPortal(world, pos);
            // The previous position catches a player who passed through the frame between two 50
            // ms scans.
            if (!nowInFrame && prev != null) nowInFrame = isInPortal(world, prev);
            // Seen outside any frame: the pending flag is cleared, so the next portal contact
            // counts again.
            if (!nowInFrame) {
                portalExitPending.remove(pr.getUuid());
                continue;
            }
            // Still in a portal after a teleport with no step outside since: ignored.
            if (portalExitPending.contains(pr.getUuid())) continue;
            // The old position is dropped, so it cannot make the next world's scan think the
            // player is in a frame.
            portalLastPositions.remove(pr.getUuid());
            portalCooldowns.put(pr.getUuid(), now);
            portalExitPending.add(pr.getUuid());
            try {
                // Inside the Under a portal always leads out; anywhere else it leads in.
                if (isUnderWorld(world.getName())) {
                    PortalOrigin origin = portalOrigins.get(pr.getUuid().toString());
                    World ret = origin != null ? Universe.get().getWorld(origin.world) : null;
                    Transform dest;
                    if (ret != null) {
                        // Lands on the remembered free spot beside the entry portal, at its block
                        // centre.
                        dest = standingTransform(origin.x + 0.5d, origin.y, origin.z + 0.5d);
                    } else {
                        // No usable origin: go to returnWorld's spawn, or stay if that world is
                        // not loaded. The cooldown and pending flag are already set either way.
                        ret = Universe.get().getWorld(config.returnWorld);
                        if (ret == null) continue;
                        dest = WorldBlocks.spawnPointOn(ret, ref, store);
                    }
                    // putComponent replaces any Teleport component the player may already have.
                    store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(ret, dest));
                    continue;
                }
                World under = Universe.get().getWorld(config.worldName);
                if (under == null) continue;
                // The origin is stored before leaving, so it is available on the way back.
                rememberOrigin(world, pr.getUuid(), pos);
                ensurePatched(under);
                // Arrival point comes from findSpawnPoint, which prefers the return gate once it
                // is known.
                store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(under, findSpawnPoint(under)));
                ensureReturnGateSoon(under);
            } catch (Exception e) {
                logErr("portal teleport failed", e);
            }
        }
    }

    /**
     * Tries to ignite a portal shortly after underrock has been placed.
     */
    public class PortalPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PortalPlaceSystem() { super(PlaceBlockEvent.class); }

        /**
         * An empty archetype query, so the system sees every PlaceBlockEvent; filtering is by item
         * id below.
         */
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull PlaceBlockEvent event) {
            try {
                com.hypixel.hytale.server.core.inventory.ItemStack hand = event.getItemInHand();
                // Only placing from an underrock item triggers ignition.
                if (hand == null || !"FenmenexUnderrock".equals(hand.getItemId())) return;
                World world = buffer.getExternalData().getWorld();
                if (world == null) return;
                Vector3i target = event.getTargetBlock();
                final Vector3i pos = new Vector3i(target.x, target.y, target.z);
                // The position is copied, and the frame check runs 100 ms later on the world
                // thread instead of inside the event handler.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                        world.execute(() -> tryIgnitePortal(world, pos)), 100, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Handles block breaks: spawn protection, portal collapse when a frame block is broken,
     * portal blocks breakable only by admins, and the random underrock drop.
     */
    public class PortalBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public PortalBreakSystem() { super(BreakBlockEvent.class); }

        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                // Never act on an already-cancelled break
                if (event.isCancelled()) return;

                com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType broken = event.getBlockType();
                String id = broken != null ? broken.getId() : null;
                if (id == null) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                // Spawn protection is checked before any id test, so inside the arrival area the
                // gate's own underrock and portal blocks stay intact for non-admins.
                final Vector3i pos = event.getTargetBlock();
                // Spawn protection (runs for all breaks, before the Fenmenex skip)
                if (spawnProtectCancel(world, pos, chunk, index)) { event.setCancelled(true); return; }
                // The frame block itself breaks normally; 100 ms later the portal blocks next to
                // it are flood-removed.
                if ("FenmenexUnderrock".equals(id)) {
                    // Portal frame broken: collapse the portal shortly afterwards
                    final Vector3i spos = new Vector3i(pos.x, pos.y, pos.z);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                            world.execute(() -> collapsePortalAt(world, spos)), 100, TimeUnit.MILLISECONDS);
                    return;
                }
                // Breaking a portal block itself: blocked for non-admins, admins remove the portal
                if ("FenmenexUnderportal".equals(id)) {
                    // The break is cancelled for everyone, admins included; admins then remove the
                    // block through the scheduled task below.
                    event.setCancelled(true);
                    PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
                    if (pr != null && pr.getUuid() != null && PermissionsModule.get().hasPermission(pr.getUuid(), "*")) {
                        final Vector3i spos = new Vector3i(pos.x, pos.y, pos.z);
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                            // The hit block is removed first, because collapsePortalAt starts from
                            // its neighbours.
                            WorldBlocks.setBlock(world, spos.x, spos.y, spos.z, "Empty", 3076);
                            collapsePortalAt(world, spos);
                        }), 100, TimeUnit.MILLISECONDS);
                    }
                    return;
                }
                // Own blocks never roll for the underrock drop
                if (id.startsWith("Fenmenex")) return;
                // In the Under the drop only happens when enabled in the config
                if (isUnderWorld(world.getName()) && !config.underrockDropInUnder) return;
                // Only breaks by players, and by the configured chance
                if (chunk.getComponent(index, PlayerRef.getComponentType()) == null) return;
                // Only a roll below the configured chance drops underrock, so 0 disables drops and
                // 1 drops on every qualifying break.
                if (ThreadLocalRandom.current().nextDouble() >= config.underrockDropChance) return;
                // The drop spawns at the centre of the broken block.
                final Vector3d at = new Vector3d(pos.x + 0.5d, pos.y + 0.5d, pos.z + 0.5d);
                // The item entity is created on the world thread rather than inside the event
                // handler.
                world.execute(() -> {
                    try {
                        List<com.hypixel.hytale.server.core.inventory.ItemStack> stacks = new ArrayList<>();
                        stacks.add(new com.hypixel.hytale.server.core.inventory.ItemStack("FenmenexUnderrock", 1));
                        Store<EntityStore> s = world.getEntityStore().getStore();
                        s.addEntities(ItemComponent.generateItemDrops(s, stacks, at, new Rotation3f(0, 0, 0)), AddReason.SPAWN);
                    } catch (Exception e) { logErr("underrock drop failed", e); }
                });
            } catch (Exception e) {
                logErr("PortalBreakSystem failed", e);
            }
        }
    }

    /** Stable identity of an entity, used as map key instead of the ref. */
    static UUID uid(Store<EntityStore> s, Ref<EntityStore> r) {
        // null when the entity has no UUIDComponent or the lookup throws. Callers skip or go
        // without their cooldowns in that case.
        try {
            UUIDComponent u = s.getComponent(r, UUIDComponent.getComponentType());
            return u == null ? null : u.getUuid();
        } catch (Exception e) {
            return null;
        }
    }

    /** Registers a spawned underman for the given world. */
    void registerUnderman(String worldName, Ref<EntityStore> ref) {
        // Each world's set is a concurrent key set, so registering the same ref again has no
        // effect.
        undermenByWorld.computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet()).add(ref);
    }

    private void undermanTick() {
        for (java.util.Map.Entry<String, Set<Ref<EntityStore>>> e : undermenByWorld.entrySet()) {
            // Worlds with no tracked undermen are skipped without queueing any work.
            if (e.getValue().isEmpty()) continue;
            World world = Universe.get().getWorld(e.getKey());
            if (world == null) continue;
            Set<Ref<EntityStore>> set = e.getValue();
            try {
                // The live set is handed over, so undermanTickWorld can remove dead refs from it
                // in place.
                world.execute(() -> undermanTickWorld(world, set));
            } catch (Exception ignored) {}
        }
    }

    private void undermanTickWorld(World world, Set<Ref<EntityStore>> set) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // We need players: positions, targets and look vectors
        java.util.List<Ref<EntityStore>> refs = new java.util.ArrayList<>();
        // Without the player spatial resource the world's undermen are skipped this tick.
        try {
            store.getResource(EntityModule.get().getPlayerSpatialResourceType())
                    .getSpatialStructure().collect(new Vector3d(0, 0, 0), 100000.0D, refs);
        } catch (Exception ex) {
            return;
        }
        long now = System.currentTimeMillis();
        // Cache per tick: target entity ref and look transform per player
        java.util.Map<Ref<EntityStore>, Ref<EntityStore>> targets = new java.util.HashMap<>();
        java.util.Map<Ref<EntityStore>, Transform> looks = new java.util.HashMap<>();
        for (Ref<EntityStore> r : refs) {
            if (!r.isValid()) continue;
            try {
                // Each player's target is computed once per tick and reused for every underman, up
                // to 64 blocks.
                targets.put(r, TargetUtil.getTargetEntity(r, 64.0F, store));
                looks.put(r, TargetUtil.getLook(r, store));
            } catch (Exception ignored) {}
        }
        // Housekeeping: prune stale cooldown/tracking entries so the maps don't grow forever
        long pruneBefore = now - 600_000L; // 10 min
        // Pruning covers every tracked UUID in every world, not just this world's.
        provokeCooldown.values().removeIf(t -> t < pruneBefore);
        lastProvokedAt.values().removeIf(t -> t < pruneBefore);
        lastBlinkAt.values().removeIf(t -> t < pruneBefore);
        stuckSince.entrySet().removeIf(e -> {
            if (e.getValue() < pruneBefore) {
                stuckPos.remove(e.getKey());
                return true;
            }
            return false;
        });
        boolean pruned = false;
        for (Ref<EntityStore> root : set) {
            if (root == null || !root.isValid()) {
                // The set is a concurrent key set, so removing during this loop does not throw.
                set.remove(root);
                pruned = true;
                continue;
            }
            // Without a UUID the cooldown maps cannot hold the underman, so it is skipped.
            UUID rootId = uid(store, root);
            if (rootId == null) continue;
            TransformComponent rtc = store.getComponent(root, TransformComponent.getComponentType());
            if (rtc == null) continue;
            Vector3d mp = rtc.getPosition();
            // Aggression: a player within 64 blocks who targets the underman and looks at his eyes (y + 3.2)
            Ref<EntityStore> trigger = null;
            double nearestPlayer = Double.MAX_VALUE;
            Ref<EntityStore> nearestRef = null;
            for (Ref<EntityStore> p : refs) {
                if (!p.isValid()) continue;
                TransformComponent ptc = store.getComponent(p, TransformComponent.getComponentType());
                if (ptc == null) continue;
                Vector3d pp = ptc.getPosition();
                double dx = mp.x() - pp.x(), dy = mp.y() - pp.y(), dz = mp.z() - pp.z();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Players more than 64 blocks away neither trigger nor count as nearest.
                if (d > 64.0D) continue;
                if (d < nearestPlayer) { nearestPlayer = d; nearestRef = p; }
                // All three must hold: the player targets this underman, looks at its eyes, and
                // the underman faces the player. The first such player ends the search, so
                // nearestPlayer may not cover all players.
                if (root.equals(targets.get(p)) && isLookingAtEyes(looks.get(p), mp) && isFacingPlayer(store, root, rtc, looks.get(p))) {
                    trigger = p;
                    break;
                }
            }
            if (trigger != null) {
                // At most one provocation per underman every 5 s
                Long lastHit = provokeCooldown.get(rootId);
                // Strictly more than 5000 ms must have passed since the last provocation.
                if (lastHit == null || now - lastHit > 5_000L) {
                    provokeCooldown.put(rootId, now);
                    lastProvokedAt.put(rootId, now);
                    try {
                        // A 0.01 environment damage credited to the player. It is below
                        // UndermanDamageSystem's 0.1 threshold, so it records the provocation
                        // without a random blink.
                        store.invoke(root, new Damage(new Damage.EntitySource(trigger),
                                DamageCause.ENVIRONMENT, 0.01f));
                    } catch (Exception ignored) {}
                }
            } else if (nearestPlayer > 16.0D
                    && lastProvokedAt.getOrDefault(rootId, 0L) > now - 30_000L
                    && nearestRef != null) {
                // Provoked recently and the nearest player is more than 16 blocks away: blink towards him
                TransformComponent ptc = store.getComponent(nearestRef, TransformComponent.getComponentType());
                // Blinks toward the nearest player only while provoked in the last 30 s and that
                // player is more than 16 blocks away.
                if (ptc != null) blinkTowards(world, store, root, rtc, ptc.getPosition());
            } else if ((nearestRef == null || nearestPlayer > 24.0)
                    && ThreadLocalRandom.current().nextDouble() < 0.01) {
                // Passive: occasional random blink when no player is within 24 blocks
                blinkTeleport(world, store, root, rtc, 4);
            }
            // Stuck detection: no movement for > 8 s → blink towards the nearest player if provoked, else a random 8-block blink
            Vector3d last = stuckPos.get(rootId);
            // Moving more than 0.5 block (0.25 squared) resets the stuck timer.
            if (last == null || sqDist(last, mp) > 0.25D) {
                stuckPos.put(rootId, new Vector3d(mp.x(), mp.y(), mp.z()));
                stuckSince.put(rootId, now);
            } else if (now - stuckSince.getOrDefault(rootId, now) > 8_000L) {
                // A provoked underman escapes toward the nearest player; otherwise it makes a
                // random blink with 8 attempts.
                if (lastProvokedAt.getOrDefault(rootId, 0L) > now - 30_000L && nearestRef != null) {
                    TransformComponent ptc = store.getComponent(nearestRef, TransformComponent.getComponentType());
                    if (ptc != null) blinkTowards(world, store, root, rtc, ptc.getPosition());
                } else {
                    blinkTeleport(world, store, root, rtc, 8);
                }
                // Reset even if the blink failed, so the next attempt comes after another 8 s.
                stuckSince.put(rootId, now); // give them a fresh window
            }
        }
        // When dead refs were pruned, a census re-registers any live undermen the set is missing.
        if (pruned) censusWorld(world);
    }

    /** Squared distance between two positions. */
    private static double sqDist(Vector3d a, Vector3d b) {
        // Squared, so callers compare against squared thresholds such as 0.25 for half a block.
        double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /** True when the underman's horizontal facing points towards the player (positive dot product),
     *  or when the player stands almost on top of him. */
    private boolean isFacingPlayer(Store<EntityStore> store, Ref<EntityStore> man, TransformComponent myTc, Transform pl) {
        // A missing player look counts as not facing.
        if (pl == null) return false;
        double lx;
        double lz;
        try {
            Vector3d look = TargetUtil.getLook(man, store).getDirection();
            lx = look.x();
            lz = look.z();
        } catch (Exception e) {
            // Fallback from yaw: yaw 0 gives the direction (0, -1), which is toward -z.
            float yaw = myTc.getRotation().yaw();
            lx = -Math.sin(yaw);
            lz = -Math.cos(yaw);
        }
        Vector3d pp = pl.getPosition();
        Vector3d mp = myTc.getPosition();
        double dx = pp.x() - mp.x(), dz = pp.z() - mp.z();
        // Within half a block horizontally, facing always counts as true.
        if (dx * dx + dz * dz < 0.25D) return true; // So close that facing is irrelevant
        // A positive horizontal dot product means the player is within 90 degrees of the facing
        // direction.
        return lx * dx + lz * dz > 0.0D;
    }

    /** True when the player's look direction points at the target's eye centre (y + 3.2)
     *  within a narrow cone that widens as the player gets closer. */
    private boolean isLookingAtEyes(Transform pl, Vector3d target) {
        if (pl == null) return false;
        Vector3d pp = pl.getPosition();
        Vector3d look = pl.getDirection();
        // A zero-length look vector never counts as looking.
        double ll = Math.sqrt(look.x() * look.x() + look.y() * look.y() + look.z() * look.z());
        if (ll < 1e-6) return false;
        double dx = target.x() - pp.x();
        double dy = (target.y() + UNDERMAN_EYE) - pp.y();
        double dz = target.z() - pp.z();
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A player exactly at the eye point always counts as looking.
        if (dl < 1e-6) return true;
        // Cosine of the angle between the look direction and the line to the eyes.
        double dot = (look.x() * dx + look.y() * dy + look.z() * dz) / (ll * dl);
        // At 10 blocks the tolerance is 0.0025, so the cosine must exceed 0.9975, about 4 degrees.
        // At 1 block or less it is 0.025, about 12.8 degrees.
        double tol = STARE_TOLERANCE / Math.max(1.0, dl);
        return dot > 1.0D - tol;
    }

  /**
   * Walks a line from (fx,fy,fz) to (tx,ty,tz) in one-block steps and reports whether
   * no solid (non-air) voxel blocks it.
   */
  private boolean hasClearLine(World world, double fx, double fy, double fz, double tx, double ty, double tz) {
    double dx = tx - fx, dy = ty - fy, dz = tz - fz;
    // One sample per block of distance; e.g. a 3.2-block line gives steps = 4 and samples at t =
    // 0.25, 0.5 and 0.75.
    int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz));
    // Lines of one block or less have no interior samples.
    if (steps <= 1) return true; // adjacent / same voxel — never blocked
    for (int i = 1; i < steps; i++) {
      double t = i / (double) steps;
      Vector3i p = new Vector3i((int) Math.floor(fx + dx * t), (int) Math.floor(fy + dy * t), (int) Math.floor(fz + dz * t));
      // A null block type is treated as air, since isAir accepts null.
      BlockType bt = WorldBlocks.getBlockType(world, p);
      if (!isAir(bt)) return false;
    }
    return true;
  }
  /**
   * Roles counted by censusWorld, alongside the underman and guard role names written out there.
   */
  private static final String ROLE_SPECTRE = "FenmenexSpectre";
  private static final String ROLE_BRUTE = "Void_Spawn";
  /**
   * Projectile asset name that pearlScanWorldInner tracks.
   */
  private static final String PEARL_PROJECTILE = "FenmenexUnderpearl";

  /**
   * Cooldown-gated random blink: tries up to searchCap spots within 32 blocks on each
   * horizontal axis and up to 32 blocks up or down (clamped to the height band).
   * Returns true once the entity has landed somewhere.
   */
  boolean blinkTeleport(World world, Store<EntityStore> store, Ref<EntityStore> ref, TransformComponent t, int searchCap) {
    long now = System.currentTimeMillis();
    UUID uuid = uid(store, ref);
    Long last = uuid == null ? null : lastBlinkAt.get(uuid);
    // The 2.5 s cooldown is shared with blinkTowards. An entity without a UUID has no cooldown.
    if (last != null && now - last < 2500L) return false;
    // Stamped before trying, so a failed search still starts the cooldown.
    if (uuid != null) lastBlinkAt.put(uuid, now);

    ThreadLocalRandom rng = ThreadLocalRandom.current();
    Vector3d pos = t.getPosition();
    for (int i = 0; i < searchCap; i++) {
      // Each try picks x and z up to 32 blocks away on either side.
      double gx = pos.x() + (rng.nextDouble() - 0.5) * 64.0;
      double gz = pos.z() + (rng.nextDouble() - 0.5) * 64.0;
      // Vertical offset -32..31, clamped to the band; tryLand then scans down from there.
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
    // The length is floored at 1e-6, so a target on the same spot does not divide by zero.
    double len = Math.max(1.0e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
    double near = 16.0; // distance stepped toward the target
    for (int i = 0; i < 8; i++) {
      // Aims 16 blocks along the unit direction with up to 4 blocks of horizontal jitter and -8..7
      // blocks vertically.
      double gx = pos.x() + dx / len * near + (rng.nextDouble() - 0.5) * 8.0;
      double gy = pos.y() + dy / len * near + rng.nextInt(16) - 8.0;
      double gz = pos.z() + dz / len * near + (rng.nextDouble() - 0.5) * 8.0;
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
    // Scans down while y is at or above heightMin. A start position inside a solid block lands on
    // top of that block if it has room.
    while (y > config.heightMin - 1) {
      BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
      // A null block type aborts the whole landing instead of being treated as air.
      if (bt == null) return false;
      if (!isAir(bt)) break;
      y--;
    }
    // Reaching below heightMin means no ground was found in the band.
    if (y <= config.heightMin - 1) return false;
    // require 4 air above so it can actually stand
    for (int k = 1; k <= 4; k++) {
      // Four air blocks above the ground block, for the entity's full height.
      BlockType above = WorldBlocks.getBlockType(world, new Vector3i(x, y + k, z));
      if (!isAir(above)) return false;
    }
    // Moves the entity by setting its position directly; no Teleport component is used.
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
        // The empty archetype query makes this handler run for every damaged entity, so the role
        // check comes first.
        NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
        // Only FenmenexUnderman NPCs react; the empty archetype query makes this handler see every
        // damaged entity.
        if (npc == null || !"FenmenexUnderman".equals(npc.getRoleName())) return;
        World world = buffer.getExternalData().getWorld();
        if (world == null) return;
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        // Any underman that takes damage is tracked, including ones that were never registered by
        // a spawn command or a census.
        registerUnderman(world.getName(), ref);

        // Remember when this Underman was last struck.
        UUID huid = uid(store, ref);
        // The tiny AI provocation damage also lands here and refreshes this timestamp.
        if (huid != null) lastProvokedAt.put(huid, System.currentTimeMillis());

        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return;
        // Projectiles trigger an escape with up to 64 landing tries, and the hit is voided only if
        // the escape worked. Other hits above 0.1 blink with 35% chance and 8 tries, without
        // cancelling the damage.
        if (event.getSource() instanceof Damage.ProjectileSource) {
          // Projectile hit: blink away and void the hit if the blink succeeded.
          if (blinkTeleport(world, store, ref, t, 64)) {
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
    // Only the configured Under is counted; an unloaded Under skips the pass.
    World world = Universe.get().getWorld(config.worldName);
    if (world == null) return;
    try {
      world.execute(() -> censusWorld(world));
    } catch (Exception ignored) {}
  }

  /**
   * Tracks Underguards, removes this mod's NPCs that fell more than 20 blocks below
   * heightMin, and re-registers the remaining live Undermen.
   */
  private void censusWorld(World world) {
    Store<EntityStore> store = world.getEntityStore().getStore();
    List<Ref<EntityStore>> stranded = new ArrayList<>();
    try {
      // Walks every entity chunk of the store and reads the NPC component per row.
      store.forEachChunk((chunk, commandBuffer) -> {
        int size = chunk.size();
        for (int i = 0; i < size; i++) {
          try {
            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
            if (npc == null) continue;
            String r = npc.getRoleName();
            // Only the four roles this plugin uses are considered; every other NPC is left alone.
            if (!"FenmenexUnderman".equals(r) && !FenmenexUnder.ROLE_SPECTRE.equals(r)
                && !FenmenexUnder.ROLE_BRUTE.equals(r) && !"FenmenexUnderguard".equals(r)) continue;
            // A guard found here is tracked with its current position as anchor only if it has no
            // anchor yet; trackGuard never overwrites one.
            if ("FenmenexUnderguard".equals(r)) {
              Ref<EntityStore> guardRef = chunk.getReferenceTo(i);
              TransformComponent gt = chunk.getComponent(i, TransformComponent.getComponentType());
              if (guardRef != null && guardRef.isValid() && gt != null) {
                Vector3d gp = gt.getPosition();
                trackGuard(store, guardRef, (int) Math.floor(gp.x()), (int) Math.floor(gp.y()), (int) Math.floor(gp.z()));
              }
            }
            TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
            // Falling more than 20 blocks below heightMin (below Y 80 with defaults) marks the NPC
            // for removal, whatever its role.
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
      return;
    }
    // Removal happens only after forEachChunk returns, so the chunks are not changed while they
    // are being walked.
    for (Ref<EntityStore> dead : stranded) {
      try { store.removeEntity(dead, RemoveReason.REMOVE); } catch (Exception ignored) {}
    }
  }

  /** Last known position of a thrown pearl and the UUID of its thrower. */
  private static final class PearlTrack {
    /**
     * World the pearl was first seen in; only scans of that world resolve it.
     */
    final String worldName;
    /**
     * UUID of the thrower, taken from the projectile when the pearl is first seen.
     */
    final UUID creator;
    volatile double x;
    volatile double y;
    volatile double z;
    /**
     * Number of the last scan that saw this pearl. A tracked pearl with an older number has
     * disappeared.
     */
    volatile long seenScan;

    PearlTrack(String worldName, UUID creator) {
      this.worldName = worldName;
      this.creator = creator;
    }
  }

  /** Queues a pearl scan in every world that has players. */
  private void pearlTick() {
    for (World world : Universe.get().getWorlds().values()) {
      // Worlds without players are skipped, so pearls there stay tracked until the world has
      // players again.
      if (world == null || world.getPlayerCount() <= 0) continue;
      try {
        world.execute(() -> pearlScanWorld(world));
      } catch (Exception ignored) {}
    }
  }

  /**
   * Counter shared by all worlds; each scan gets a fresh number to stamp onto the pearls it sees.
   */
  private final AtomicLong pearlScanCount = new AtomicLong();
  private static final String STEM = "FenmenexUnderplant";
  private static final String STEM_KNOT = "FenmenexUnderplantKnot";
  private static final String BLOOM = "FenmenexUnderbloom";
  private static final String CHORUS_FILE = "plugins/FenmenexUnder/chorus.json";

  private void pearlScanWorld(World world) {
    try {
      pearlScanWorldInner(world);
    } catch (Throwable e) {
      // Only the first failure is logged, so a broken scan does not flood the log every 150 ms.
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
    // This number marks every pearl seen during this scan.
    long scan = pearlScanCount.incrementAndGet();
    Store<EntityStore> store = world.getEntityStore().getStore();
    List<Ref<EntityStore>> landed = new ArrayList<>();
    List<UUID> landedIds = new ArrayList<>();
    try {
      store.forEachChunk((chunk, commandBuffer) -> {
        int size = chunk.size();
        for (int i = 0; i < size; i++) {
          try {
            ProjectileComponent proj = chunk.getComponent(i, ProjectileComponent.getComponentType());
            if (proj == null) continue;
            Ref<EntityStore> ref = chunk.getReferenceTo(i);
            // Only projectiles with the pearl asset name are tracked.
            if (ref == null || !ref.isValid() || !PEARL_PROJECTILE.equals(proj.getProjectileAssetName())) continue;
            TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
            if (t == null) continue;
            Vector3d pos = t.getPosition();
            UUIDComponent idc = chunk.getComponent(i, UUIDComponent.getComponentType());
            if (idc == null || idc.getUuid() == null) continue;
            // The thrower is captured once, on first sight; later scans only update the position.
            PearlTrack track = pearls.computeIfAbsent(idc.getUuid(),
                id -> new PearlTrack(world.getName(), proj.getCreatorUuid()));
            track.x = pos.x();
            track.y = pos.y();
            track.z = pos.z();
            track.seenScan = scan;
            // A grounded pearl is resolved at the end of this scan rather than waiting for it to
            // vanish.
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
    // Pearls of this world not seen this scan are gone. Their throwers move to the last recorded
    // position.
    for (Map.Entry<UUID, PearlTrack> e : pearls.entrySet()) {
      PearlTrack track = e.getValue();
      // The two-argument remove succeeds only if the entry is still this track, so a pearl cannot
      // be resolved twice.
      if (track.worldName.equals(world.getName()) && track.seenScan != scan && pearls.remove(e.getKey(), track)) {
        teleportPearlThrower(world, store, track.creator, track.x, track.y, track.z);
      }
    }
    // Grounded pearls were stamped this scan, so the loop above skipped them. Each one moves its
    // thrower once and is then removed.
    for (int i = 0; i < landed.size(); i++) {
      PearlTrack track = pearls.remove(landedIds.get(i));
      if (track != null) {
        teleportPearlThrower(world, store, track.creator, track.x, track.y, track.z);
        try { store.removeEntity(landed.get(i), RemoveReason.REMOVE); } catch (Exception ignored) {}
      }
    }
  }

  private void teleportPearlThrower(World world, Store<EntityStore> store, UUID thrower, double x, double y, double z) {
    // With pearl teleport disabled, the pearl is still resolved and removed, but nobody moves.
    if (!config.pearlTeleport) return;
    if (thrower == null) return;
    try {
      // The thrower is looked up only in the pearl's world, so a thrower in another world is not
      // moved.
      Ref<EntityStore> ref = world.getEntityStore().getRefFromUUID(thrower);
      if (ref == null || !ref.isValid()) return;
      TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
      // The thrower keeps their current rotation; only the position changes.
      Rotation3f rot = t != null ? t.getRotation() : new Rotation3f(0.0f, 0.0f, 0.0f);
      // Lands 0.2 above the pearl's last position.
      store.addComponent(ref, Teleport.getComponentType(),
          Teleport.createForPlayer(world, new Transform(new Vector3d(x, y + 0.2, z), rot)));
    } catch (Exception ignored) {}
  }

  /**
   * Plain stems and knots count the same for growth, felling and wall tests.
   */
  private static boolean isStem(String id) {
    return STEM.equals(id) || STEM_KNOT.equals(id);
  }

  /** Turns a stem into a knot when a stem or bloom sits beside it, and back otherwise. */
  private void reshapeStem(World world, int x, int y, int z) {
    // Only a stem or knot is reshaped; any other block is left alone.
    BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
    if (bt == null || !isStem(bt.getId())) return;
    boolean linked = false;
    for (int d = 0; d < 4; d++) {
      BlockType side = WorldBlocks.getBlockType(world, new Vector3i(x + CDX[d], y, z + CDZ[d]));
      if (side != null && (isStem(side.getId()) || BLOOM.equals(side.getId()))) {
        linked = true;
        break;
      }
    }
    // One stem or bloom beside it on any of the four sides makes a knot; none makes a plain stem.
    String want = linked ? STEM_KNOT : STEM;
    // The block is written only if its shape actually changes.
    if (!want.equals(bt.getId())) WorldBlocks.setBlock(world, x, y, z, want);
  }

  private void reshapeAround(World world, int x, int y, int z) {
    // Reshapes the block and its four side neighbours, since adding or removing one piece can
    // change each of their shapes.
    reshapeStem(world, x, y, z);
    for (int d = 0; d < 4; d++) {
      reshapeStem(world, x + CDX[d], y, z + CDZ[d]);
    }
  }

  /**
   * Indices 0/1 and 2/3 are opposite directions, so dir ^ 1 gives the direction back.
   */
  private static final int[] CDX = {1, -1, 0, 0};
  private static final int[] CDZ = {0, 0, 1, -1};
  private static final String VINE = "FenmenexUndervine";
  private static final String VINES_FILE = "plugins/FenmenexUnder/vines.json";

  /**
   * Map key for a block position, e.g. "25010:140:-3". Negative numbers still split cleanly on
   * ":".
   */
  private static String bloomKey(int x, int y, int z) {
    return x + ":" + y + ":" + z;
  }

  private void loadChorus() {
    try {
      Path p = Path.of(FenmenexUnder.CHORUS_FILE);
      if (!Files.exists(p)) return;
      Type t = new TypeToken<Map<String, Map<String, Integer>>>() {}.getType();
      Map<String, Map<String, Integer>> d = new Gson().fromJson(Files.readString(p), t);
      if (d != null) {
        // Inner maps are copied into ConcurrentHashMaps, because world threads and the scheduler
        // both change them.
        Map<String, Map<String, Integer>> fresh = new ConcurrentHashMap<>();
        for (Map.Entry<String, Map<String, Integer>> e : d.entrySet()) fresh.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
        bloomsByWorld = fresh;
      }
    } catch (Exception e) { logErr("loadChorus failed", e); }
  }

  private void saveChorus() {
    // Cleared before the map is read, so a change made meanwhile is saved next time. A failed
    // write sets the dirty flag again, so a later save tries again.
    chorusDirty = false;
    try {
      Path p = Path.of(FenmenexUnder.CHORUS_FILE);
      Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
      // Pretty-printed through a temp file that is then moved over chorus.json.
      Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(bloomsByWorld));
      Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (Exception e) { chorusDirty = true; logErr("saveChorus failed", e); }
  }

  void registerBloom(String world, int x, int y, int z, int count) {
    // The stored value is the bloom's growth stage.
    bloomsByWorld.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).put(bloomKey(x, y, z), count);
    chorusDirty = true;
  }

    /** Bloom-Eintrag entfernen. */
    void unregisterBloom(String worldName, int nx, int ny, int nz) {
        // The dirty flag is set only when an entry was actually removed.
        Map<String, Integer> m = bloomsByWorld.get(worldName);
        if (m != null && m.remove(bloomKey(nx, ny, nz)) != null) chorusDirty = true;
    }

    /** Wachstums-Tick aller bekannten Bloom-Bloecke; speichert vorher, falls etwas geaendert wurde. */
    private void chorusTick() {
        // Saves before growing, so the file lags the live state by at most one tick.
        if (chorusDirty) saveChorus();
        for (Map.Entry<String, Map<String, Integer>> e : bloomsByWorld.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            World world = Universe.get().getWorld(e.getKey());
            if (world == null) continue;
            Map<String, Integer> m = e.getValue();
            try {
                world.execute(() -> {
                    ThreadLocalRandom rnd = ThreadLocalRandom.current();
                    // Walks a copy, because growth steps add and remove entries in the same map.
                    for (Map.Entry<String, Integer> be : new ArrayList<>(m.entrySet())) {
                        // A bloom skips this tick unless the roll is at or below
                        // plantGrowthChance.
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
        // A null type leaves the entry in place for a later tick.
        BlockType cur = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
        if (cur == null) return;
        // A bloom that was removed or replaced, or one at stage 5 or more, is forgotten.
        if (!"FenmenexUnderbloom".equals(cur.getId()) || stage >= 5) {
            m.remove(bloomKey(x, y, z)); chorusDirty = true; return;
        }
        // No air above: nothing grows this tick, and the entry stays.
        BlockType above = WorldBlocks.getBlockType(world, new Vector3i(x, y + 1, z));
        if (above == null || !isAir(above)) return;
        boolean grow = false;
        boolean rooted = false;
        // The block below decides whether the plant may grow upward.
        BlockType below = WorldBlocks.getBlockType(world, new Vector3i(x, y - 1, z));
        if (below == null) return;
        // A bloom resting directly on understone always grows upward.
        if ("FenmenexUnderstone".equals(below.getId())) {
            grow = true;
        } else if (isStem(below.getId())) {
            // Stielhoehe zaehlen (hoechstens 4 weitere Stielbloecke), Fundament auf Understone merken
            int height = 1;
            // Counts the stem column below: height starts at 1 for the stem under the bloom, and
            // up to 4 more stems are counted.
            for (int j = 0; j < 4; j++) {
                BlockType t = WorldBlocks.getBlockType(world, new Vector3i(x, y - height - 1, z));
                if (t == null) return;
                if (isStem(t.getId())) { height++; continue; }
                if ("FenmenexUnderstone".equals(t.getId())) rooted = true;
                break;
            }
            // Example: a rooted stem of height 3 grows if nextInt(5) gives 3 or 4, a 2 in 5
            // chance; unrooted it needs a 3 from nextInt(4), 1 in 4. At height 5 it never grows
            // up.
            if (height < 2 || height <= rnd.nextInt(rooted ? 5 : 4)) grow = true;
        } else if (isAir(below)) {
            // A floating bloom with air below also grows upward.
            grow = true;
        }
        if (grow && chorusNeighborsEmpty(world, x, y + 1, z, -1)
                && isAir(WorldBlocks.getBlockType(world, new Vector3i(x, y + 2, z)))) {
            // Growing up turns this bloom into a stem and puts a new bloom on top.
            WorldBlocks.setBlock(world, x, y, z, "FenmenexUnderplant");
            WorldBlocks.setBlock(world, x, y + 1, z, "FenmenexUnderbloom");
            reshapeAround(world, x, y, z);
            m.remove(bloomKey(x, y, z));
            // The tip moves up and keeps its stage, so upward growth does not count toward the
            // stage limit.
            m.put(bloomKey(x, y + 1, z), stage);
            chorusDirty = true;
        } else if (stage < 4) {
            // 0..3 branch attempts, or 1..4 when rooted. Directions are drawn at random and may
            // repeat.
            int branches = rnd.nextInt(4) + (rooted ? 1 : 0);
            boolean spread = false;
            for (int b = 0; b < branches; b++) {
                int dir = rnd.nextInt(4);
                int nx = x + CDX[dir], nz = z + CDZ[dir];
                BlockType t = WorldBlocks.getBlockType(world, new Vector3i(nx, y, nz));
                BlockType tb = WorldBlocks.getBlockType(world, new Vector3i(nx, y - 1, nz));
                if (t != null && tb != null && isAir(t) && isAir(tb)
                        && chorusNeighborsEmpty(world, nx, y, nz, dir ^ 1)) {
                    // A branch needs air at the target and under it, and empty neighbours except
                    // the side facing back to this bloom.
                    WorldBlocks.setBlock(world, nx, y, nz, "FenmenexUnderbloom");
                    m.put(bloomKey(nx, y, nz), stage + 1);
                    spread = true;
                    chorusDirty = true;
                }
            }
            // The tip entry is removed whether or not a branch grew.
            m.remove(bloomKey(x, y, z));
            chorusDirty = true;
            // Only a bloom that spread becomes a stem; otherwise it stays a bloom that no longer
            // grows.
            if (spread) {
                WorldBlocks.setBlock(world, x, y, z, "FenmenexUnderplant");
                reshapeAround(world, x, y, z);
            }
        } else {
            // Stage 4 with no room to grow up: the bloom stays but is no longer tracked.
            m.remove(bloomKey(x, y, z));
            chorusDirty = true;
        }
    }

    /** Streut 10-15 Underbloom-Pflanzen zufaellig in einen Chunk und laesst sie sofort wachsen. */
    private void scatterPlantGrove(World world, int chunkX, int chunkZ) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Targets 10 to 15 plants.
        int want = 10 + rnd.nextInt(6);
        // Gives up after six tries per wanted plant, so a chunk with little room gets fewer
        // plants.
        for (int a = 0, placed = 0; a < want * 6 && placed < want; a++) {
            // Block coordinates inside the 32-wide chunk.
            int x = (chunkX << 5) + rnd.nextInt(32), z = (chunkZ << 5) + rnd.nextInt(32);
            int sy = findPlantSurface(world, x, z);
            if (sy < 0) continue;
            // The plant needs empty side neighbours at bloom height, like any growth step.
            if (!chorusNeighborsEmpty(world, x, sy + 1, z, -1)) continue;
            WorldBlocks.setBlock(world, x, sy + 1, z, "FenmenexUnderbloom");
            // The grove's plants are grown in one go, using a local map, so they are not added to
            // bloomsByWorld.
            instantGrowPlant(world, x, sy + 1, z, rnd);
            placed++;
        }
    }

    // ===== Underranken =====

    private static final int[] WDX = {0, -1, 0, +1};
    /**
     * Vine rotation indices used by findVineWall and the stored rotation: 0 is -z, 1 is -x, 2 is
     * +z and 3 is +x. This is a different order from CDX/CDZ.
     */
    private static final int[] WDZ = {-1, 0, +1, 0};

    private void loadVines() {
        try {
            Path p = Path.of(VINES_FILE);
            if (!Files.exists(p)) return;
            Type t = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();
            Map<String, Map<String, Integer>> loaded = new Gson().fromJson(Files.readString(p), t);
            if (loaded != null) {
                // Inner maps are copied into ConcurrentHashMaps, as in loadChorus.
                Map<String, Map<String, Integer>> conv = new ConcurrentHashMap<>();
                for (Map.Entry<String, Map<String, Integer>> e : loaded.entrySet())
                    conv.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
                vinesByWorld = conv;
            }
        } catch (Exception e) { logErr("loadVines failed", e); }
    }

    private void saveVines() {
        // The dirty flag is cleared before the map is read, so a change made meanwhile is saved
        // next time; a failed save sets it again.
        vinesDirty = false;
        try {
            Path p = Path.of(VINES_FILE);
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            // Not pretty-printed, unlike chorus.json.
            Files.writeString(tmp, new Gson().toJson(vinesByWorld));
            // Writing to a .tmp file first and then moving it atomically means vines.json is
            // either the old or the new full content.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) { vinesDirty = true; logErr("saveVines failed", e); }
    }

    /** Traegt eine bekannte Ranke ein. */
    void registerVine(String worldName, int x, int y, int z, int rotIdx) {
        // A vine already in the map only gets its rotation updated.
        vinesByWorld.computeIfAbsent(worldName, k -> new ConcurrentHashMap<>())
                .put(bloomKey(x, y, z), rotIdx);
        vinesDirty = true;
    }

    /** Ranken-Wachstum: je Tick mit config.vineGrowthChance ein Wachstumsschritt pro bekannter Ranke. */
    private void vineTick() {
        if (vinesDirty) saveVines();
        // The save above still runs when growth is disabled.
        if (config.vineGrowthChance <= 0) return;
        for (Map.Entry<String, Map<String, Integer>> e : vinesByWorld.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            World world = Universe.get().getWorld(e.getKey());
            if (world == null) continue;
            Map<String, Integer> m = e.getValue();
            try {
                world.execute(() -> {
                    ThreadLocalRandom rnd = ThreadLocalRandom.current();
                    // Walks a copy of the keys, because growth steps change the map.
                    for (String key : new ArrayList<>(m.keySet())) {
                        // Each vine takes a step only when the roll is at or below
                        // vineGrowthChance.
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
        // The block position is turned into a chunk index; WorldBlocks.getChunkIfInMemory decides
        // whether that chunk counts as loaded.
        return WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(bx, bz)) != null;
    }

    /** Trittfester Wandblock fuer Rankengrund: fest (kein Luft/Ranke/Bloom/Stiel). */
    private boolean isVineWall(BlockType t) {
        // Anything solid except vine, bloom and stem blocks counts as a wall a vine can cling to.
        if (t == null || isAir(t)) return false;
        String id = t.getId();
        return id != null && !"FenmenexUndervine".equals(id)
                && !"FenmenexUnderbloom".equals(id) && !isStem(id);
    }

    /** Erster trittfester Nachbarblock (bevorzugt preferred-Seite). */
    private int findVineWall(World world, int bx, int y, int bz, int preferred) {
        // k = -1 tries the preferred side first; k = 0..3 then tries the rest, skipping the
        // preferred side.
        for (int k = -1; k < 4; k++) {
            int i = k < 0 ? preferred : k;
            // A preferred side of -1 just skips the first pass.
            if (i < 0 || i > 3 || (k >= 0 && i == preferred)) continue;
            int nx = bx + WDX[i], nz = bz + WDZ[i];
            if (!vineChunkLoaded(world, nx, nz)) continue;
            if (isVineWall(WorldBlocks.getBlockType(world, new Vector3i(nx, y, nz)))) return i;
        }
        return -1;
    }

    /** Begrenzter Scan (9x9x3, Randchunks muessen geladen sein): hoechstens 4 Ranken in der
     *  Umgebung, sonst keine Ausbreitung. */
    private boolean vineCanSpread(World world, int bx, int y, int bz) {
        // The square is 9 blocks and a chunk is 32, so its four corners touch every chunk it
        // overlaps.
        for (int ox = -4; ox <= 4; ox += 8)
            for (int oz = -4; oz <= 4; oz += 8)
                if (!vineChunkLoaded(world, bx + ox, bz + oz)) return false;
        // Counts vines in the 9x9x3 box around the cell, including the cell itself.
        int n = 0;
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockType t = WorldBlocks.getBlockType(world, new Vector3i(bx + x, y + dy, bz + z));
                    // Stops counting at the fifth vine, so at most 4 vines may be in the box for
                    // growth to continue.
                    if (t != null && "FenmenexUndervine".equals(t.getId()) && ++n > 4) return false;
                }
        return true;
    }

    private void placeVine(World world, int x, int y, int z, int rotIdx) {
        try {
            // The asset index and type are looked up for every placement.
            int vineIdx = BlockType.getAssetMap().getIndex("FenmenexUndervine");
            BlockType vineBt = BlockType.getAssetMap().getAsset(vineIdx);
            WorldChunk wc = WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z));
            // Nothing is placed if the vine asset is missing or its chunk is not in memory.
            if (vineIdx <= 0 || vineBt == null || wc == null) return;
            // The rotation is the wall direction, so the vine faces the wall it clings to.
            WorldBlocks.setBlock(world, x, y, z, vineIdx, vineBt, rotIdx, 0, 0);
            registerVine(world.getName(), x, y, z, rotIdx);
        } catch (Exception ex) { logErr("placeVine failed", ex); }
    }

    /** Ein Wachstumstick einer Rankenzelle (Welt-Thread). */
    private void vineGrowStep(World world, Map<String, Integer> m, int x, int y, int z, ThreadLocalRandom rnd) {
        // Cells in unloaded chunks keep their entry and try again later.
        if (!vineChunkLoaded(world, x, z)) return;     // Chunk nicht geladen
        BlockType cur = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
        if (cur == null) return;
        // A vine broken or replaced since the last tick is forgotten.
        if (!"FenmenexUndervine".equals(cur.getId())) { // keine Ranke mehr: Eintrag vergessen
            m.remove(bloomKey(x, y, z)); vinesDirty = true; return;
        }
        // A vine with no way left to grow is dropped from tracking but stays in the world.
        if (!vineHasGrowthRoom(world, x, y, z)) {      // kein Platz zum Wachsen: Eintrag entfaellt
            m.remove(bloomKey(x, y, z)); vinesDirty = true; return;
        }
        int rot;
        // The vine's current rotation is the preferred wall side for new cells.
        try { rot = rotationIndexAt(world, x, y, z); } catch (Exception ignored) { rot = 0; }
        // Wachstumsrichtung: 0-3 horizontal, 4 abwaerts (halbe Chance), 5 Ruhe; nie aufwaerts.
        int dir = rnd.nextInt(6);
        // Out of six outcomes, 5 rests. Downward growth happens only half the time when 4 is
        // drawn, about 1 in 12 overall.
        if (dir == 5) return;
        if (dir == 4) {
            if (rnd.nextBoolean()) return;
            // Vines may hang down to 32 blocks below heightMin.
            if (y - 1 < config.heightMin - 32) return;
            BlockType below = WorldBlocks.getBlockType(world, new Vector3i(x, y - 1, z));
            if (below == null || !isAir(below)) return;
            int anchor = findVineWall(world, x, y - 1, z, rot);
            // A hanging cell with no wall beside it keeps the parent's rotation.
            if (anchor < 0) anchor = rot;
            placeVine(world, x, y - 1, z, anchor);
            return;
        }
        // Horizontal steps use the CDX/CDZ order, while the new cell's rotation comes from
        // findVineWall in WDX order.
        int nx = x + CDX[dir], nz = z + CDZ[dir];
        if (!vineChunkLoaded(world, nx, nz)) return;
        BlockType cand = WorldBlocks.getBlockType(world, new Vector3i(nx, y, nz));
        if (cand == null || !isAir(cand)) return;      // nur freie Bloecke, nie ueber Besetztes
        // Sideways growth needs a wall beside the new cell; otherwise this step does nothing.
        int anchor = findVineWall(world, nx, y, nz, rot);
        if (anchor < 0) return;                        // kein Wandkontakt auf Ebene: kein Wachstum
        // The density cap is checked around the parent cell, not the new one.
        if (!vineCanSpread(world, x, y, z)) return;    // regionale Obergrenze erreicht
        placeVine(world, nx, y, nz, anchor);
    }

    // ===== Auto-Registrierung gesetzter Ranken =====

    public class VinePlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public VinePlaceSystem() { super(PlaceBlockEvent.class); }
        @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb, @Nonnull PlaceBlockEvent event) {
            try {
                // A placement cancelled by another system is ignored.
                if (event.isCancelled()) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                // Placing blocks in the protected arrival area is blocked here, for all blocks,
                // not only vines.
                if (spawnProtectCancel(world, pos, chunk, index)) {
                    event.setCancelled(true); return;
                }
                // A placed vine is registered with rotation 0 until a wake-up or growth step reads
                // its real rotation.
                ItemStack inHand = event.getItemInHand();
                if (inHand != null && "FenmenexUndervine".equals(inHand.getItemId()))
                    registerVine(world.getName(), pos.x, pos.y, pos.z, 0);
                // Nachbar-Ranken nach kurzer Verzoegerung neu registrieren.
                Vector3i p = new Vector3i(pos.x, pos.y, pos.z);
                // Any placement wakes neighbouring vines 200 ms later, since a new block can give
                // them a wall again.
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
                // A break cancelled by another system is ignored.
                if (event.isCancelled()) return;
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = event.getTargetBlock();
                Vector3i p0 = new Vector3i(pos.x, pos.y, pos.z);
                // A broken vine is forgotten at once, and the unsupported vines hanging under it
                // are felled 100 ms later.
                if ("FenmenexUndervine".equals(bt.getId())) {
                    Map<String, Integer> m = vinesByWorld.get(world.getName());
                    if (m != null && m.remove(bloomKey(pos.x, pos.y, pos.z)) != null) vinesDirty = true;
                    // Felling runs later on the world thread, after the break has been applied.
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
        // Air below, down to 32 under heightMin, is always room to grow.
        if (y - 1 >= config.heightMin - 32 && isAir(WorldBlocks.getBlockType(world, new Vector3i(x, y - 1, z))))
            return true;
        for (int i = 0; i < 4; i++) {
            int nx = x + CDX[i], nz = z + CDZ[i];
            // An unloaded neighbour counts as room, so vines at chunk edges stay tracked.
            if (!vineChunkLoaded(world, nx, nz)) return true;   // ungeladener Nachbar: Ranke behalten
            BlockType t = WorldBlocks.getBlockType(world, new Vector3i(nx, y, nz));
            if (t == null || isAir(t))                           // Luft nur, wenn Wandkontakt moeglich
                if (findVineWall(world, nx, y, nz, -1) >= 0) return true;
        }
        return false;
    }

    /** Registriert Ranken neben und ueber einer Position neu. */
    private void wakeVinesAround(World world, Vector3i p) {
        // Wakes the four side neighbours and the block above, not the one below.
        for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}}) {
            int nx = p.x + d[0], ny = p.y + d[1], nz = p.z + d[2];
            // nur geladene Chunks
            if (!vineChunkLoaded(world, nx, nz)) continue;
            BlockType nt = WorldBlocks.getBlockType(world, new Vector3i(nx, ny, nz));
            if (nt == null || !"FenmenexUndervine".equals(nt.getId())) continue;
            int rot; try { rot = rotationIndexAt(world, nx, ny, nz); } catch (Exception e) { rot = 0; }
            registerVine(world.getName(), nx, ny, nz, rot);
        }
    }

    /** Breaks the column of undervine hanging below a removed block and drops it as items. */
    private void fellHangingVines(World world, Vector3i origin) {
        if (!vineChunkLoaded(world, origin.x, origin.z)) {
            return;
        }
        List<Vector3i> hanging = new ArrayList<>();
        // Walks down from just under the removed block, at most 255 blocks.
        for (int y = origin.y - 1; y > origin.y - 256; y--) {
            BlockType type = WorldBlocks.getBlockType(world, new Vector3i(origin.x, y, origin.z));
            // Stop at the first non-vine block or at a vine still held by a wall.
            if (type == null || !"FenmenexUndervine".equals(type.getId())
                    || findVineWall(world, origin.x, y, origin.z, -1) >= 0) {
                break;
            }
            hanging.add(new Vector3i(origin.x, y, origin.z));
        }
        // No hanging vines, no drops.
        if (hanging.isEmpty()) {
            return;
        }
        Map<String, Integer> vines = vinesByWorld.get(world.getName());
        List<ItemStack> drops = new ArrayList<>();
        for (Vector3i pos : hanging) {
            // Each felled cell becomes air and is forgotten.
            WorldBlocks.setBlock(world, pos.x, pos.y, pos.z, "Empty");
            if (vines != null && vines.remove(bloomKey(pos.x, pos.y, pos.z)) != null) {
                vinesDirty = true;
            }
            // One vine item per felled cell.
            drops.add(new ItemStack("FenmenexUndervine", 1));
        }
        try {
            // Every drop spawns at the removed block, slightly below its base, not at each felled
            // cell.
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(world.getEntityStore().getStore(), drops,
                    new Vector3d(origin.x + 0.5, origin.y - 0.2, origin.z + 0.5),
                    new Rotation3f(0.0F, 0.0F, 0.0F));
            world.getEntityStore().getStore().addEntities(holders, AddReason.SPAWN);
        } catch (Exception e) {
            // Item drops are best effort; the vines are already removed.
        }
    }

    /**
     * Prefab names looked up in the loaded asset packs; one is drawn at random per placement.
     */
    private static final String[] STRUCTURES = {"Fenmenex/FenmenexUnder_Watchtower_001",
            "Fenmenex/FenmenexUnder_Temple_001", "Fenmenex/FenmenexUnder_Oceantower_001",
            "Fenmenex/FenmenexUnder_Ruintower_001"};
    /**
     * Chest block the placed prefab is searched for, and which the understone fill skips.
     */
    private static final String CHEST_BLOCK = "Furniture_Dungeon_Chest_Epic";
    /**
     * Item placed into the chest's first slot.
     */
    private static final String CHEST_LOOT = "Ingredient_Bar_Adamantite";
    private static final String GUARD_ROLE = "FenmenexUnderguard";
    /**
     * Health given to guards by applyGuardHealth.
     */
    static final float GUARD_HEALTH = 600.0F;
    /**
     * Guards only react to players within this many blocks of their anchor.
     */
    private static final double GUARD_CHEST_RANGE = 20.0;
    private static final String GUARDS_FILE = "plugins/FenmenexUnder/guards.json";

    /** Finds a prefab file by name in any loaded asset pack, or null. */
    private Path resolvePackPrefab(String name) {
        // The first pack in the returned order that holds the file wins.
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
            // Structure and rotation are each drawn uniformly.
            String name = STRUCTURES[random.nextInt(STRUCTURES.length)];
            Path path = resolvePackPrefab(name);
            if (path == null) {
                logErr("structure prefab not found: " + name, null);
                return;
            }
            // The prefab buffer is cached per path.
            IPrefabBuffer buffer = PrefabBufferUtil.getCached(path);
            Rotation rotation = (new Rotation[]{Rotation.None, Rotation.Ninety, Rotation.OneEighty, Rotation.TwoSeventy})[random.nextInt(4)];
            PrefabRotation prefabRotation = PrefabRotation.fromRotation(rotation);
            // Chunk centre in a 32-wide chunk: chunk 10 gives x 336.
            int centerX = (chunkX << 5) + 16;
            int centerZ = (chunkZ << 5) + 16;
            // Footprint bounds after rotation, relative to the chunk centre.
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
                    // A column counts as ground only if its top solid block is understone.
                    int surface = findStructureSurface(world, centerX + dx, centerZ + dz);
                    if (surface >= 0) {
                        groundColumns++;
                        surfaceMax = Math.max(surfaceMax, surface);
                        surfaceMin = Math.min(surfaceMin, surface);
                    }
                }
            }
            // Needs at least 80% ground, in integers. An 11 by 11 footprint has 121 columns and
            // needs 97 ground columns.
            if (groundColumns * 100 < columns * 80) {
                return;
            }
            // Highest and lowest ground may differ by at most 14 blocks.
            if (surfaceMax - surfaceMin > 14) {
                return;
            }
            // The structure stands on the highest ground, so lower columns leave gaps that are
            // filled below.
            int floorY = surfaceMax + 1;
            // Structures whose top would pass 60 above heightMax are skipped.
            if (floorY + buffer.getMaxY() - buffer.getMinY() > config.heightMax + 60) {
                return;
            }
            // Offsets the paste so the prefab's lowest layer lands on floorY; e.g. a minY of -2
            // pastes at floorY + 2.
            Vector3i pastePos = new Vector3i(centerX, floorY - buffer.getMinY(), centerZ);
            Store<EntityStore> store = world.getEntityStore().getStore();
            // The paste needs a command buffer; borrow the first one the store hands out.
            boolean[] pasted = {false};
            // Only the first command buffer is used; later calls return at once.
            store.forEachChunk(TransformComponent.getComponentType(), (chunk, commandBuffer) -> {
                if (pasted[0]) {
                    return;
                }
                pasted[0] = true;
                PrefabUtil.paste(buffer, world, pastePos, rotation, true, new Random(), 0, false, false, false, commandBuffer);
            });
            // No chunk was visited, so nothing was pasted and the follow-up steps are skipped.
            if (!pasted[0]) {
                logErr("structure paste found no command buffer", null);
                return;
            }

            // Fill the gap under overhanging structure blocks with understone.
            for (int dx = minX; dx <= maxX; dx++) {
                for (int dz = minZ; dz <= maxZ; dz++) {
                    BlockType type = WorldBlocks.getBlockType(world, new Vector3i(centerX + dx, floorY, centerZ + dz));
                    if (type != null && !isAir(type)) {
                        String id = type.getId();
                        // Only Fenmenex blocks at floor level, excluding the chest, get understone
                        // filled under them.
                        if (id != null && id.startsWith("Fenmenex") && !CHEST_BLOCK.equals(id)) {
                            // Fills down to 20 blocks, never below heightMin, stopping at the
                            // first solid block.
                            for (int y = floorY - 1; y >= Math.max(config.heightMin, floorY - 20); y--) {
                                BlockType below = WorldBlocks.getBlockType(world, new Vector3i(centerX + dx, y, centerZ + dz));
                                if (below != null && !isAir(below)) {
                                    break;
                                }
                                WorldBlocks.setBlock(world, centerX + dx, y, centerZ + dz, "FenmenexUnderstone");
                            }
                        }
                    }
                }
            }

            // Locate the structure's chest.
            int foundX = Integer.MIN_VALUE;
            int foundY = 0;
            int foundZ = 0;
            int topY = floorY + buffer.getMaxY() - buffer.getMinY();
            // Scans bottom up and takes the first chest found.
            search: for (int y = floorY; y <= topY; y++) {
                for (int dx = minX; dx <= maxX; dx++) {
                    for (int dz = minZ; dz <= maxZ; dz++) {
                        BlockType type = WorldBlocks.getBlockType(world, new Vector3i(centerX + dx, y, centerZ + dz));
                        if (type != null && CHEST_BLOCK.equals(type.getId())) {
                            foundX = centerX + dx;
                            foundY = y;
                            foundZ = centerZ + dz;
                            break search;
                        }
                    }
                }
            }
            // No chest or no bars: neither fill nor guard.
            if (foundX != Integer.MIN_VALUE && config.structureChestBars > 0) {
                // Watch and ruin towers first try a guard at the foot of the building; the others
                // spawn next to the chest.
                boolean isTower = name.contains("Watchtower") || name.contains("Ruintower");
                int chestX = foundX;
                int chestY = foundY;
                int chestZ = foundZ;
                // Waits until the chest's block entity exists before filling it and spawning the
                // guard.
                whenChestLive(world, chestX, chestY, chestZ, 0, () -> {
                    fillChest(world, chestX, chestY, chestZ);
                    Store<EntityStore> entityStore = world.getEntityStore().getStore();
                    if (!isTower || !spawnGuardAtFoot(world, entityStore, centerX, centerZ, minX, maxX, minZ, maxZ, floorY, chestX, chestY, chestZ)) {
                        spawnGuard(world, entityStore, chestX, chestY, chestZ, floorY);
                    }
                });
            }

            // Register the vines that came with the prefab.
            for (int y = floorY; y <= topY; y++) {
                for (int dx = minX; dx <= maxX; dx++) {
                    for (int dz = minZ; dz <= maxZ; dz++) {
                        BlockType type = WorldBlocks.getBlockType(world, new Vector3i(centerX + dx, y, centerZ + dz));
                        if (type != null && "FenmenexUndervine".equals(type.getId())) {
                            int rotationIndex;
                            try {
                                rotationIndex = rotationIndexAt(world, centerX + dx, y, centerZ + dz);
                            } catch (Exception e) {
                                rotationIndex = 0;
                            }
                            registerVine(world.getName(), centerX + dx, y, centerZ + dz, rotationIndex);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable, including errors from the paste, is logged rather than rethrown on
            // the world thread.
            logErr("placeStructure failed", e instanceof Exception ? (Exception) e : new RuntimeException(e));
        }
    }

    /** Raises the guard's max and current health to GUARD_HEALTH through reflection. */
    void applyGuardHealth(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            // The Health stat is looked up by asset name.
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
            // The private max and value fields are written by reflection.
            Field maxField = EntityStatValue.class.getDeclaredField("max");
            maxField.setAccessible(true);
            // A guard already at 599 or more is left alone, so applying this twice does not reset
            // damage taken.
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
            // Calls WorldBlocks.setTicking(..., true) on the chest's chunk while waiting; the
            // success and give-up paths both call unpinTicking.
            Ref chunkRef = WorldBlocks.chunkRef(world, chunkIndex);
            if (chunkRef != null) {
                WorldBlocks.setTicking(world, chunkRef, true);
            }
            Ref sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            BlockComponentSection section = sectionRef == null ? null
                    : (BlockComponentSection) world.getChunkStore().getStore()
                    .getComponent(sectionRef, BlockComponentSection.getComponentType());
            // The chest counts as live once its section returns a valid block reference for that
            // position.
            Ref blockRef = section == null ? null : section.getBlockReference(ChunkUtil.indexBlock(x, y, z));
            // The action runs once, and the unpin happens even if the action throws.
            if (blockRef != null && blockRef.isValid()) {
                try {
                    action.run();
                } finally {
                    WorldBlocks.unpinTicking(world, chunkIndex);
                }
                return;
            }
            // Gives up after 20 retries of 250 ms, about 5 s.
            if (attempt >= 20) {
                logErr("structure chest never became live at " + x + "," + y + "," + z + " (section asleep?)", null);
                WorldBlocks.unpinTicking(world, chunkIndex);
                return;
            }
            // Retries on the world thread after 250 ms, carrying the attempt count.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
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
            // Overwrites slot 0 with the configured number of bars, 10 by default.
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
                // Square rings 1..5 around the chest; ring r has 8r columns.
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                            int x = chestX + dx;
                            int z = chestZ + dz;
                            // Tries heights from 3 below to 3 above the chest, never below
                            // heightMin.
                            for (int y = Math.max(config.heightMin, chestY - 3); y <= chestY + 3; y++) {
                                BlockType below = WorldBlocks.getBlockType(world, new Vector3i(x, y - 1, z));
                                if (below != null && !isAir(below)) {
                                    boolean clear = true;
                                    for (int h = 0; h < 4; h++) {
                                        if (!isAir(WorldBlocks.getBlockType(world, new Vector3i(x, y + h, z)))) {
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
                // Fallback: 8 blocks east of the chest on understone ground, with no headroom
                // check.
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
        // Footprint middle, using integer division of the bounds.
        int midX = centerX + (minX + maxX) / 2;
        int midZ = centerZ + (minZ + maxZ) / 2;
        // {x, z, axis}: axis 1 slides along x, axis 0 slides along z.
        int[][] sides = {{midX, centerZ + minZ - 2, 1}, {midX, centerZ + maxZ + 2, 1}, {centerX + minX - 2, midZ, 0}, {centerX + maxX + 2, midZ, 0}};
        // Fisher-Yates shuffle, so the guard does not always pick the same side.
        for (int i = sides.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int[] swap = sides[i];
            sides[i] = sides[j];
            sides[j] = swap;
        }
        for (int[] side : sides) {
            // Slides along each side by 0..3 blocks both ways, 7 columns per side.
            for (int offset = 0; offset <= 3; offset++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    // Axis 1 slides along x and axis 0 along z.
                    int x = side[0] + (side[2] == 1 ? offset * sign : 0);
                    int z = side[1] + (side[2] == 0 ? offset * sign : 0);
                    // Descend to the first solid block, then require four blocks of headroom.
                    int y = floorY + 3;
                    // Descends from 3 above to 8 below floorY, never below heightMin.
                    while (y >= Math.max(config.heightMin, floorY - 8)) {
                        BlockType below = WorldBlocks.getBlockType(world, new Vector3i(x, y - 1, z));
                        if (below == null || isAir(below)) {
                            y--;
                            continue;
                        }
                        boolean clear = true;
                        for (int h = 0; h < 4; h++) {
                            if (!isAir(WorldBlocks.getBlockType(world, new Vector3i(x, y + h, z)))) {
                                clear = false;
                                break;
                            }
                        }
                        if (clear) {
                            spawnGuardAt(world, store, x, y, z, chestX, chestY, chestZ);
                            return true;
                        }
                        // The first solid ground decides the column; no headroom there means
                        // moving on.
                        break;
                    }
                    // Offset 0 is the same column for both signs, so it is tried once.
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
            // A missing role is logged and nothing spawns.
            int roleIndex = NPCPlugin.get().getIndex(GUARD_ROLE);
            if (roleIndex < 0) {
                logErr("guard role missing: " + GUARD_ROLE, null);
                return;
            }
            // The spawn is wrapped in WorldBlocks.awake for the guard's column. The result is only
            // used when its first element is a valid ref.
            Pair<?, ?> spawned = WorldBlocks.awake(world, x, z,
                    () -> NPCPlugin.get()
                    .spawnEntity(store, roleIndex, new Vector3d(x + 0.5, y, z + 0.5), new Rotation3f(0.0F, 0.0F, 0.0F),
                    null, null));
            // Only a valid first element counts as a spawned guard.
            if (spawned != null && spawned.first() != null && ((Ref<?>) spawned.first()).isValid()) {
                Ref<EntityStore> guardRef = (Ref<EntityStore>) spawned.first();
                applyGuardHealth(store, guardRef);
                trackGuard(store, guardRef, chestX, chestY, chestZ);
                // The new anchor is saved at once rather than waiting for the radar.
                if (guardsDirty) {
                    saveGuardAnchors();
                }
            }
        } catch (Exception e) {
            logErr("spawnGuardAt failed", e);
        }
    }
    private static final String UNDERWARD_EFFECT = "FenmenexUnderward";

    @SuppressWarnings("unchecked")
    private void loadGuardAnchors() {
        try {
            java.nio.file.Path file = java.nio.file.Path.of(GUARDS_FILE);
            if (!java.nio.file.Files.exists(file)) return;
            Type type = new com.google.gson.reflect.TypeToken<java.util.Map<String, String>>() {}.getType();
            java.util.Map<String, String> map = new com.google.gson.Gson()
                    .fromJson(java.nio.file.Files.readString(file), type);
            if (map == null) return;
            for (java.util.Map.Entry<String, String> e : map.entrySet()) {
                try {
                    // Malformed entries are skipped one by one; the rest still load.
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
        // The dirty flag is cleared before the anchors are read, so a change made meanwhile is
        // saved next time.
        guardsDirty = false;
        try {
            // Each anchor is saved as an "x:y:z" string under its guard UUID.
            java.util.Map<String, String> map = new java.util.HashMap<>();
            for (java.util.Map.Entry<String, int[]> e : guardAnchors.entrySet()) {
                map.put(e.getKey(), e.getValue()[0] + ":" + e.getValue()[1] + ":" + e.getValue()[2]);
            }
            java.nio.file.Path file = java.nio.file.Path.of(GUARDS_FILE);
            java.nio.file.Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, new com.google.gson.Gson().toJson(map));
            java.nio.file.Files.move(tmp, file,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // If the write or move throws, the dirty flag is set again, so the save is retried on
            // a later tick.
            guardsDirty = true;
            logErr("saveGuardAnchors failed", e);
        }
    }

    /** Stable UUID string for an NPC ref, cached per ref. */
    private String guardUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        // Cached per ref, so each guard's UUID component is read only once.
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
        // The ref is tracked whether or not a UUID is available.
        guardRefs.add(ref);
        String uuid = guardUuid(store, ref);
        // An existing anchor is never replaced, so a guard placed at a chest keeps that chest as
        // its anchor.
        if (uuid != null && !guardAnchors.containsKey(uuid)) {
            guardAnchors.put(uuid, new int[] { cx, cy, cz });
            guardsDirty = true; // written on the next radar tick
        }
    }

    /** Provokes and teleports tracked guards towards nearby players; drops dead guards. */
    private void guardRadarTick() {
        // With no tracked guards nothing is queued.
        if (guardRefs.isEmpty()) return;
        // Only guards in the configured Under are handled.
        World world = Universe.get().getWorld(config.worldName);
        if (world == null) return;
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            java.util.List<Ref<EntityStore>> players = new java.util.ArrayList<>();
            try {
                @SuppressWarnings("unchecked")
                SpatialResource<Ref<EntityStore>, EntityStore> sr =
                        store.getResource(EntityModule.get().getPlayerSpatialResourceType());
                sr.getSpatialStructure().collect(new org.joml.Vector3d(0, 0, 0), 100000.0d, players);
            } catch (Exception e) {
                return;
            }
            // Without players the tick ends early, before saving or pruning.
            if (players.isEmpty()) return;
            long now = System.currentTimeMillis();
            // Dirty anchors are saved here, once a player is in the Under.
            if (guardsDirty) saveGuardAnchors();
            guardProvokedAt.values().removeIf(t -> t < now - 600_000L);
            guardTeleportAt.values().removeIf(t -> t < now - 600_000L);
            boolean died = false;
            for (Ref<EntityStore> gref : guardRefs) {
                // Dead refs leave both guard maps, and a census afterwards picks up any live
                // guards again.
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
                    if (ad > GUARD_CHEST_RANGE) continue;
                    if (ad < td) {
                        td = ad;
                        targetRef = pref;
                        targetPos = pp;
                    }
                }
                // No player in range, or no UUID for the guard's cooldowns: the guard does
                // nothing.
                if (targetRef == null || suid == null) continue;
                Long lastPk = guardProvokedAt.get(suid);
                // Provokes at most once per 5 s with 0.01 damage credited to the target player.
                if (lastPk == null || now - lastPk >= 5_000) {
                    guardProvokedAt.put(suid, now);
                    try {
                        store.invoke(gref, new Damage(new Damage.EntitySource(targetRef), DamageCause.ENVIRONMENT, 0.01f));
                    } catch (Exception ignored) {
                    }
                }
                // Within 4.5 blocks of the target: no teleport.
                double gdx = gp.x() - targetPos.x(), gdy = gp.y() - targetPos.y(), gdz = gp.z() - targetPos.z();
                // 20.25 is 4.5 squared.
                if (gdx * gdx + gdy * gdy + gdz * gdz <= 20.25d) continue;
                Long lastTp = guardTeleportAt.get(suid);
                // At most one teleport per 4 s per guard.
                if (lastTp != null && now - lastTp < 4_000) continue;
                // Try 8 points on a 2.5-block ring around the target, starting at a random one.
                int start = ThreadLocalRandom.current().nextInt(8);
                for (int k = 0; k < 8; k++) {
                    // Angle of one of 8 points 45 degrees apart; tryLand scans down from 2 above
                    // the target's height.
                    double ang = Math.PI * 2 * ((start + k) % 8) / 8.0;
                    if (tryLand(world, gt, targetPos.x() + Math.cos(ang) * 2.5d, targetPos.y() + 2.0d,
                            targetPos.z() + Math.sin(ang) * 2.5d)) {
                        guardTeleportAt.put(suid, now);
                        break;
                    }
                }
            }
            // After a guard death, a census re-tracks the guards still alive.
            if (died) censusWorld(world);
        });
    }

    /** Y of the topmost non-air block in the height band if it is FenmenexUnderstone, else -1. */
    private int findStructureSurface(World world, int x, int z) {
        // An unloaded column or a null block type gives -1.
        if (WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return -1;
        for (int y = config.heightMax; y >= config.heightMin; y--) {
            BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
            if (bt == null) return -1;
            // The first solid block from the top must be understone; any other block gives -1.
            if (!isAir(bt)) return "FenmenexUnderstone".equals(bt.getId()) ? y : -1;
        }
        return -1;
    }

    /** Like findStructureSurface, but also needs three air blocks above the surface. */
    private int findPlantSurface(World world, int x, int z) {
        if (WorldBlocks.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return -1;
        int y = config.heightMax;
        while (y >= config.heightMin) {
            BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x, y, z));
            if (bt == null) return -1;
            if (isAir(bt)) {
                y--;
                continue;
            }
            if (!"FenmenexUnderstone".equals(bt.getId())) return -1;
            // Three air blocks above the understone surface are also required.
            for (int dy = 1; dy <= 3; dy++) {
                if (!isAir(WorldBlocks.getBlockType(world, new Vector3i(x, y + dy, z)))) return -1;
            }
            return y;
        }
        return -1;
    }

    /** Runs up to 80 chorus growth rounds at once, starting from a single bud. */
    private void instantGrowPlant(World world, int x, int y, int z, ThreadLocalRandom random) {
        // Buds live in a local map, so blooms this run leaves behind are not added to
        // bloomsByWorld.
        Map<String, Integer> buds = new HashMap<>();
        buds.put(bloomKey(x, y, z), 0);
        // Stops after 80 rounds or when no buds are left.
        for (int round = 0; round < 80 && !buds.isEmpty(); round++) {
            for (Map.Entry<String, Integer> e : new ArrayList<>(buds.entrySet())) {
                try {
                    String[] p = e.getKey().split(":");
                    // Every bud grows each round with no chance roll; new tips from a round are
                    // picked up in the next.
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
            // skipDir -1 checks all four sides.
            if (d == skipDir) continue;
            BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(x + CDX[d], y, z + CDZ[d]));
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
                // Only placements from an Underbloom item are checked.
                if (item == null || !"FenmenexUnderbloom".equals(item.getItemId())) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i target = event.getTargetBlock();
                // The block under the target decides whether the bloom is supported.
                BlockType below = WorldBlocks.getBlockType(world, new Vector3i(target.x, target.y - 1, target.z));
                boolean supported = below != null
                        && ("FenmenexUnderstone".equals(below.getId()) || isStem(below.getId()));
                if (!supported) {
                    event.setCancelled(true);
                    return;
                }
                // A supported bloom starts as a tip at stage 0.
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
                // Only the broken bloom is forgotten here; fellChorus forgets the blooms it
                // removes.
                if ("FenmenexUnderbloom".equals(id)) {
                    unregisterBloom(world.getName(), pos.x, pos.y, pos.z);
                }
                // Felling runs 100 ms later on the world thread.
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
        // The broken block is marked seen, so it is not felled or dropped again.
        seen.add(packPos(origin.x, origin.y, origin.z));
        List<ItemStack> drops = new ArrayList<>();
        List<Vector3i> felled = new ArrayList<>();
        int visits = 0;
        // At most 512 queue pops; each pop may add up to six more blocks, so the felled count can
        // go higher.
        while (!queue.isEmpty() && visits++ < 512) {
            Vector3i cur = queue.poll();
            for (int[] d : dirs) {
                int nx = cur.x + d[0];
                int ny = cur.y + d[1];
                int nz = cur.z + d[2];
                // Blocks below the broken one are never felled; blocks at its height are.
                if (ny < origin.y || !seen.add(packPos(nx, ny, nz))) continue;
                BlockType bt = WorldBlocks.getBlockType(world, new Vector3i(nx, ny, nz));
                if (bt == null) continue;
                String id = bt.getId();
                if (!isStem(id) && !"FenmenexUnderbloom".equals(id)) continue;
                felled.add(new Vector3i(nx, ny, nz));
                // Stems and knots both drop FenmenexUnderplant.
                drops.add(new ItemStack(isStem(id) ? "FenmenexUnderplant" : "FenmenexUnderbloom", 1));
                if ("FenmenexUnderbloom".equals(id)) {
                    unregisterBloom(world.getName(), nx, ny, nz);
                }
                queue.add(new Vector3i(nx, ny, nz));
            }
        }
        // Nothing above: no drops.
        if (felled.isEmpty()) return;
        for (Vector3i p : felled) {
            WorldBlocks.setBlock(world, p.x, p.y, p.z, "Empty");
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
        // x and z keep 26 bits and y 12 bits; e.g. (1, 2, 3) packs to (1 << 38) | (2 << 26) | 3.
        return (x & 0x3ffffffL) << 38 | (y & 0xfffL) << 26 | z & 0x3ffffffL;
    }

    /**
     * Remaining Underward charges per entity UUID; an entity without an entry starts at
     * config.underwardCharges.
     */
    private final ConcurrentHashMap<UUID, Integer> underwardCharges = new ConcurrentHashMap<>();
    /**
     * Guard hits are multiplied by this; e.g. 4 damage becomes 20.
     */
    private static final float GUARD_DAMAGE_MULT = 5.0F;

    /** Multiplies damage dealt by FenmenexUnderguard NPCs, before it is applied. */
    public class GuardDamageSystem extends EntityEventSystem<EntityStore, Damage> {
        public GuardDamageSystem() { super(Damage.class); }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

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
                if (dmg.isCancelled() || dmg.getAmount() <= 0.0F) return;
                // Only damage with an entity source can come from a guard.
                if (!(dmg.getSource() instanceof Damage.EntitySource src)) return;
                Ref<EntityStore> attacker = src.getRef();
                if (attacker == null || !attacker.isValid()) return;
                NPCEntity npc = store.getComponent(attacker, NPCEntity.getComponentType());
                // Only attackers whose NPC role is FenmenexUnderguard are boosted.
                if (npc == null || !"FenmenexUnderguard".equals(npc.getRoleName())) return;
                dmg.setAmount(dmg.getAmount() * GUARD_DAMAGE_MULT);
            } catch (Exception ignored) {
            }
        }
    }

    /** Cancels damage to entities with the Underward effect, using up one charge per hit. */
    public class UnderwardDamageSystem extends com.hypixel.hytale.component.system.EntityEventSystem<
            com.hypixel.hytale.server.core.universe.world.storage.EntityStore,
            com.hypixel.hytale.server.core.modules.entity.damage.Damage> {
        public UnderwardDamageSystem() {
            super(com.hypixel.hytale.server.core.modules.entity.damage.Damage.class);
        }

        @Override
        public com.hypixel.hytale.component.query.Query<
                com.hypixel.hytale.server.core.universe.world.storage.EntityStore> getQuery() {
            return com.hypixel.hytale.component.Archetype.empty();
        }

        private final java.util.Set<com.hypixel.hytale.component.dependency.Dependency<
                com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> deps =
                java.util.Set.of(
                        new com.hypixel.hytale.component.dependency.SystemDependency(
                                com.hypixel.hytale.component.dependency.Order.BEFORE,
                                com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems.ApplyDamage.class),
                        new com.hypixel.hytale.component.dependency.SystemGroupDependency(
                                com.hypixel.hytale.component.dependency.Order.AFTER,
                                com.hypixel.hytale.server.core.modules.entity.damage.DamageModule.get()
                                        .getGatherDamageGroup()),
                        new com.hypixel.hytale.component.dependency.SystemGroupDependency(
                                com.hypixel.hytale.component.dependency.Order.AFTER,
                                com.hypixel.hytale.server.core.modules.entity.damage.DamageModule.get()
                                        .getFilterDamageGroup()));

        @Override
        public java.util.Set<com.hypixel.hytale.component.dependency.Dependency<
                com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> getDependencies() {
            return deps;
        }

        @Override
        public void handle(int index,
                           com.hypixel.hytale.component.ArchetypeChunk<
                                   com.hypixel.hytale.server.core.universe.world.storage.EntityStore> chunk,
                           com.hypixel.hytale.component.Store<
                                   com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
                           com.hypixel.hytale.component.CommandBuffer<
                                   com.hypixel.hytale.server.core.universe.world.storage.EntityStore> cmd,
                           com.hypixel.hytale.server.core.modules.entity.damage.Damage dmg) {
            try {
                if (dmg.isCancelled() || dmg.getAmount() <= 0f) return;
                com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent fx =
                        chunk.getComponent(index, com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent.getComponentType());
                if (fx == null) return;
                // A negative index means the FenmenexUnderward effect asset is not registered. In
                // that case nothing is cancelled.
                int idx = com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect.getAssetMap().getIndex("FenmenexUnderward");
                if (idx < 0) return;
                boolean has = false;
                // Scans the active effect indexes for the Underward effect.
                for (int a : fx.getActiveEffectIndexes()) if (a == idx) { has = true; break; }
                if (!has) return;
                var uuidComp = chunk.getComponent(index, com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
                if (uuidComp == null) return;
                UUID uuid = uuidComp.getUuid();
                // With the default 2 charges, the first hit stores 1 and the second uses the last
                // one.
                int charges = underwardCharges.getOrDefault(uuid, config.underwardCharges);
                // Every hit on a warded entity is fully cancelled, including the one that uses the
                // last charge.
                dmg.setCancelled(true);
                dmg.setAmount(0f);
                charges--;
                // Zero or fewer charges left: the entry is dropped and the effect removed.
                if (charges <= 0) {
                    underwardCharges.remove(uuid);
                    Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref = chunk.getReferenceTo(index);
                    var world = cmd.getExternalData().getWorld();
                    if (world != null && ref != null) {
                        // The effect is removed later on the world thread, after checking that the
                        // ref is still valid.
                        world.execute(() -> {
                            try {
                                var s2 = world.getEntityStore().getStore();
                                if (ref.isValid()) {
                                    var fc = s2.getComponent(ref, com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent.getComponentType());
                                    if (fc != null) fc.removeEffect(ref, idx, s2);
                                }
                            } catch (Exception ignored) {}
                        });
                    }
                } else {
                    // The reduced count is stored for the next hit.
                    underwardCharges.put(uuid, charges);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Pin the Under's spawn to the configured spawn point, above the middle of the island height band. */
    private void applySpawnProvider(World w) {
        try {
            w.execute(() -> {
                try {
                    // With defaults, midY is 140, so the spawn is at Y 148.
                    int midY = (config.heightMin + config.heightMax) / 2;
                    // Half a block into z + 1 from spawnZ, matching findSpawnPoint's fallback.
                    w.getWorldConfig().setSpawnProvider(new GlobalSpawnProvider(
                            standingTransform(config.spawnX + 0.5, midY + 8.0, config.spawnZ + 1.5)));
                    w.getWorldConfig().markChanged();
                } catch (Exception e) { logErr("applySpawnProvider (world thread) failed", e); }
            });
        } catch (Exception e) { logErr("applySpawnProvider failed", e); }
    }

    /** Keep the Under's clock frozen at midday. */
    private void applyTimeLock(World w) {
        try {
            w.execute(() -> {
                try {
                    var store = w.getEntityStore().getStore();
                    WorldTimeResource tres = store.getResource(WorldTimeResource.getResourceType());
                    // 0.5 is the day time the comments here call midday.
                    tres.setDayTime(0.5, w, store);
                    // Pausing game time keeps the clock from leaving midday.
                    w.getWorldConfig().setGameTimePaused(true);
                    w.getWorldConfig().markChanged();
                } catch (Exception e) { logErr("applyTimeLock (world thread) failed", e); }
            });
        } catch (Exception e) { logErr("applyTimeLock failed", e); }
    }

    private void loadConfig() {
        try {
            Path file = Path.of(CONFIG_FILE);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            if (Files.exists(file)) {
                // Gson builds the object through its no-argument constructor, so keys missing from
                // the file keep the field defaults.
                UnderConfig loaded = gson.fromJson(Files.readString(file), UnderConfig.class);
                if (loaded != null) config = loaded;
            }
            // The config is always written back, so the file lists every field, including new ones
            // at their defaults.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(config));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            logErr("loadConfig failed, using defaults", e);
        }
    }

    // =====================================================================
    //  COMMANDS
    // =====================================================================

    private static boolean isOp(PlayerRef ref, CommandContext ctx) {
        // Holders of the "*" permission count as operators; everyone else gets a denial message.
        if (PermissionsModule.get().hasPermission(ref.getUuid(), "*")) {
            return true;
        }
        ctx.sendMessage(Message.raw("OP only."));
        return false;
    }

    /** Clears the gate column at the spawn point and rebuilds the Under's return gate. */
    public static class GateCommand extends AbstractPlayerCommand {
        private final FenmenexUnder plugin;

        public GateCommand(FenmenexUnder plugin) {
            super("gate", "Rebuild the Under return gate");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Operators only.
            if (!isOp(playerRef, context)) return;
            World under = Universe.get().getWorld(plugin.config.worldName);
            if (under == null) {
                context.sendMessage(Message.raw("The Under does not exist yet."));
                return;
            }
            // Clearing and rebuilding run on the Under's own thread, and the reply is sent from
            // there.
            under.execute(() -> {
                plugin.clearGateColumn(under, plugin.config.spawnX, plugin.config.spawnZ);
                int y = plugin.ensureReturnGate(under);
                // -1 means no ground was found within the loaded arrival chunks.
                context.sendMessage(Message.raw(y >= 0
                        ? "Return gate rebuilt at " + plugin.config.spawnX + "," + y + "," + plugin.config.spawnZ
                        : "Could not place the gate \u2014 the arrival chunks are not loaded. Go there first."));
            });
        }
    }

    public static class CreateCommand extends AbstractPlayerCommand {
        private final FenmenexUnder plugin;

        public CreateCommand(FenmenexUnder plugin) {
            super("create", "Create the Under world");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef, context)) return;
            // A loaded Under cannot be created again.
            if (Universe.get().getWorld(plugin.config.worldName) != null) {
                context.sendMessage(Message.raw("The Under already exists. Use /gunder tp"));
                return;
            }
            // Creation runs in the background; progress goes to the caller.
            plugin.createAndLoadWorld(context);
        }
    }

    public static class TpCommand extends AbstractPlayerCommand {
        private final FenmenexUnder plugin;

        public TpCommand(FenmenexUnder plugin) {
            super("tp", "Teleport into the Under");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef, context)) return;
            // The Under must already be loaded.
            World under = Universe.get().getWorld(plugin.config.worldName);
            if (under == null) {
                context.sendMessage(Message.raw("The Under does not exist yet. Use /gunder create"));
                return;
            }
            // The current world is recorded before teleporting so /gunder back has a target. A
            // second tp overwrites the earlier entry, except from inside the Under itself.
            if (!plugin.isUnderWorld(world.getName())) plugin.previousWorlds.put(playerRef.getUuid(), world.getName());
            // The player lands at findSpawnPoint, as with the portal.
            plugin.teleportToUnder(store, ref, under, context);
            context.sendMessage(Message.raw("Entering the Under..."));
        }
    }

    public static class BackCommand extends AbstractPlayerCommand {
        private final FenmenexUnder plugin;

        public BackCommand(FenmenexUnder plugin) {
            super("back", "Return to previous world");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef, context)) return;
            // The previous world was stored by /gunder tp or an earlier /gunder back.
            String prev = plugin.previousWorlds.get(playerRef.getUuid());
            if (prev == null) {
                context.sendMessage(Message.raw("No previous world."));
                return;
            }
            World target = Universe.get().getWorld(prev);
            // An unloaded target clears the entry, so the next call reports no previous world.
            if (target == null) {
                context.sendMessage(Message.raw("Previous world not loaded."));
                plugin.previousWorlds.remove(playerRef.getUuid());
                return;
            }
            // Stores the current world, so repeating back switches between the two worlds.
            plugin.previousWorlds.put(playerRef.getUuid(), world.getName());
            try {
                // Lands on the target world's spawn point from WorldBlocks.spawnPointOn, not on
                // the earlier position.
                Transform spawn = WorldBlocks.spawnPointOn(target, ref, store);
                store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(target, spawn));
                context.sendMessage(Message.raw("Returning to '" + prev + "'..."));
            } catch (Exception e) {
                context.sendMessage(Message.raw("Teleport error: " + e.getMessage()));
            }
        }
    }

    /** Summon a named NPC candidate three blocks in front of the caller. */
    public static class SpawnCommand extends AbstractPlayerCommand {
        /**
         * Short names to NPC roles; LinkedHashMap keeps this order for the help text.
         */
        private static final Map<String, String> CANDIDATES = new LinkedHashMap<>();
        static {
            CANDIDATES.put("underman", "FenmenexUnderman");
            CANDIDATES.put("guard", "FenmenexUnderguard");
            CANDIDATES.put("spectre", "FenmenexSpectre");
            CANDIDATES.put("brute", "Void_Spawn");
        }
        private final FenmenexUnder plugin;
        private final RequiredArg<String> nameArg;

        public SpawnCommand(FenmenexUnder plugin) {
            super("spawn", "Summon an Underman candidate (spectre|brute)");
            this.plugin = plugin;
            // The first argument is the candidate's short name.
            nameArg = this.withRequiredArg("candidate", "spectre or brute", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef, context)) return;
            // Case-insensitive lookup of the short name.
            String candidate = nameArg.get(context).toLowerCase();
            String roleName = CANDIDATES.get(candidate);
            if (roleName == null) {
                context.sendMessage(Message.raw("Unknown candidate. Use: " + String.join(", ", CANDIDATES.keySet())));
                return;
            }
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                context.sendMessage(Message.raw("Could not read your position."));
                return;
            }
            Vector3d pos = tc.getPosition();
            // Yaw 0 places the NPC 3 blocks toward -z, the same direction isFacingPlayer derives
            // from yaw.
            double yaw = tc.getRotation().yaw();
            // 3 blocks in front of the caller, rotated to face them
            Vector3d spawnPos = new Vector3d(pos.x() - Math.sin(yaw) * 3.0, pos.y(), pos.z() - Math.cos(yaw) * 3.0);
            // Turned by pi, so the NPC faces the caller.
            Rotation3f rot = new Rotation3f(0f, (float) yaw + (float) Math.PI, 0f);
            // Spawn on the world's own thread.
            world.execute(() -> {
                try {
                    int roleIndex = NPCPlugin.get().getIndex(roleName);
                    if (roleIndex < 0) {
                        context.sendMessage(Message.raw("No such role: " + roleName));
                        return;
                    }
                    // The spawn runs on the world thread.
                    Pair<Ref<EntityStore>, ?> result =
                            NPCPlugin.get().spawnEntity(store, roleIndex, spawnPos, rot, null, null);
                    // A spawned underman is tracked at once, and a guard gets its boosted health;
                    // neither gets a chest anchor.
                    if (result != null && "FenmenexUnderman".equals(roleName)) {
                        plugin.registerUnderman(world.getName(), result.first());
                    }
                    if (result != null && "FenmenexUnderguard".equals(roleName)) {
                        plugin.applyGuardHealth(store, result.first());
                    }
                    context.sendMessage(Message.raw("Spawned " + candidate + " (" + roleName + ")."));
                } catch (Exception e) {
                    context.sendMessage(Message.raw("Spawn error: " + e.getMessage()));
                }
            });
        }
    }

    public static class StatusCommand extends AbstractPlayerCommand {
        private final FenmenexUnder plugin;

        public StatusCommand(FenmenexUnder plugin) {
            super("status", "Show Under status");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Unlike the other sub-commands, status has no operator check.
            UnderConfig cfg = plugin.config;
            World under = Universe.get().getWorld(cfg.worldName);
            context.sendMessage(Message.raw("=== The Under ==="));
            context.sendMessage(Message.raw("World '" + cfg.worldName + "': " +
                    (under == null ? "not created/loaded" : "loaded, " + under.getPlayerCount() + " player(s)")));
            context.sendMessage(Message.raw("Islands Y:" + cfg.heightMin + "-" + cfg.heightMax
                    + " size=" + cfg.islandSize + " density=" + cfg.density));
            // True once the generator was patched and finishWorldSetup ran for this name.
            context.sendMessage(Message.raw("Generator patched: "
                    + plugin.biomeApplied.contains(cfg.worldName)));
            int envIdx;
            try { envIdx = Environment.getAssetMap().getIndex("FenmenexEnvUnder"); } catch (Exception e) { envIdx = Integer.MIN_VALUE; }
            context.sendMessage(Message.raw("Environment 'FenmenexEnvUnder': "
                    + (envIdx == Integer.MIN_VALUE ? "MISSING" : "ok (#" + envIdx + ")")));
            for (String bt : new String[]{"FenmenexUnderstone", "FenmenexUnderrock", "FenmenexUnderportal"}) {
                int btIdx;
                try { btIdx = BlockType.getAssetMap().getIndex(bt); } catch (Exception e) { btIdx = Integer.MIN_VALUE; }
                // A non-positive index or the not-found value is shown as MISSING.
                context.sendMessage(Message.raw("Block '" + bt + "': "
                        + (btIdx == Integer.MIN_VALUE || btIdx <= 0 ? "MISSING" : "ok (#" + btIdx + ")")));
            }
        }
    }

    /** Rotation index of the block at (x, y, z); 0 when its chunk is not loaded. */
    private static int rotationIndexAt(World w, int x, int y, int z) {
        // The block's rotation is read from WorldBlocks only when its chunk is in memory.
        var wc = WorldBlocks.getChunkIfInMemory(w, ChunkUtil.indexChunkFromBlock(x, z));
        return wc == null ? 0 : WorldBlocks.getRotationIndex(w, x, y, z);
    }
}
