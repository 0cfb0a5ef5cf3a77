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

/**
 * FenmenexUnder — The underworld for Hytale.
 */
public class FenmenexUnder extends JavaPlugin {

    private static final String VERSION = "2.0.0";

    // === Custom block IDs ===
    private static final String UNDERSTONE = "FenmenexUnderstone";
    private static final String ENV_UNDER = "FenmenexEnvUnder";      // Environment
    private static final String UNDERROCK = "FenmenexUnderrock";
    private static final String UNDERPORTAL = "FenmenexUnderportal";

    // Portal origin: where a player entered the Under from
    static class PortalOrigin {
        String world;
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
        String worldName = "under";
        double islandSize = 0.014;
        double density = 0.30;
        int heightMin = 100;
        int heightMax = 180;
        boolean autoCreateWorld = true;
        double underrockDropChance = 0.004;
        boolean pearlTeleport = true;
        double plantGrowthChance = 0.25;
        double vineGrowthChance = 0.20;
        double plantGroveChance = 0.03;
        double structureChance = 0.003;
        int structureChestBars = 10;
        int underwardCharges = 2;
        // Disable-Schalter: false = keine Rezepte mehr dafür
        boolean underwardRecipeEnabled = true;
        boolean furnitureRecipesEnabled = true;
        boolean plantBlockRecipeEnabled = true;
        boolean blockRecipesEnabled = true;
        // Underrock: per Default UNTER verboten
        boolean underrockDropInUnder = false;
        // Anti-Portal-Loop: Sekunden Schutz nach Teleport
        int portalCooldownSeconds = 5;
        // Hardening
        int spawnProtectRadius = 8;         // Block-Radius um config.spawn; 0 = aus
        String returnWorld = "default";
        // Ewiger Mittag: Zeit beim Einrichten der Welt festhalten
        boolean lockTimeAtMidday = true;
        // Spawn-Punkt der Under. Default 25000/25000 (Chunk 1562/1562).
        int spawnX = 25000;
        int spawnZ = 25000;
    }

    private UnderConfig config = new UnderConfig();
    private static final String PLUGIN_DIR = "plugins/FenmenexUnder";
    private static final String CONFIG_FILE = PLUGIN_DIR + "/config.json";

    // Previous world tracking (UUID → world name)
    private final ConcurrentHashMap<UUID, String> previousWorlds = new ConcurrentHashMap<>();

    // === World patch state ===
    private final Set<String> biomeApplied = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean patching = new AtomicBoolean(false);
    private final Set<Integer> patchedGeneratorHashes = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> chunkLogBudget = new ConcurrentHashMap<>();
    private static final int CHUNK_LOG_MAX = 3;
    private final AtomicLong schedulerTick = new AtomicLong(0);
    private ScheduledExecutorService scheduler;

    // === Portal state ===
    private final ConcurrentHashMap<UUID, Long> portalCooldowns = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Vector3d> portalLastPositions = new ConcurrentHashMap<>();
    private final Set<UUID> portalExitPending = ConcurrentHashMap.newKeySet();
    private ScheduledFuture<?> portalScanTask;
    /**
     * Maps a key to the place where a player entered the Under. It is saved only when portalsDirty
     * is set.
     */
    private Map<String, PortalOrigin> portalOrigins = new ConcurrentHashMap<>();
    private volatile boolean portalsDirty = false;
    private final Map<String, Vector3i> returnGates = new ConcurrentHashMap<>();
    private static final String PORTALS_FILE = "plugins/FenmenexUnder/portals.json";
    /**
     * The gate frame is 4 wide and 5 high, with an opening of 2 by 3 inside it.
     */
    private static final int GATE_W = 4;
    private static final int GATE_H = 5;
    private static final int GATE_IN_W = 2;
    private static final int GATE_IN_H = 3;

    // === Underman state ===
    private final Map<String, Set<Ref<EntityStore>>> undermenByWorld = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> provokeCooldown = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> lastProvokedAt = new ConcurrentHashMap<>();
    private ScheduledFuture<?> undermanTask;

    private final ConcurrentHashMap<UUID, Long> lastBlinkAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Vector3d> stuckPos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> stuckSince = new ConcurrentHashMap<>();
    private ScheduledFuture<?> autoSpawnTask;
    private ScheduledFuture<?> pearlTask;

    // === Pearl / growth state ===
    private final ConcurrentHashMap<UUID, PearlTrack> pearls = new ConcurrentHashMap<>();
    private volatile boolean pearlScanErrorLogged = false;
    private ScheduledFuture<?> chorusTask;
    private ScheduledFuture<?> guardRadarTask;
    private volatile boolean chorusDirty = false;
    private volatile boolean vinesDirty = false;

    // === Guard state ===
    private final Set<Ref<EntityStore>> guardRefs = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Ref<EntityStore>, String> guardUuidByRef = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, int[]> guardAnchors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardProvokedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> guardTeleportAt = new ConcurrentHashMap<>();
    private volatile boolean guardsDirty = false;

    private void logI(String fmt, Object... args) {
        // With no args the text is logged as is, so a literal '%' in a message without args does
        // not break String.format.
        String msg = args.length == 0 ? fmt : String.format(fmt, args);
        getLogger().atInfo().log("[GU] %s", msg);
    }

    private void logErr(String msg, Throwable t) {
        StringBuilder sb = new StringBuilder(msg);
        if (t != null) {
            sb.append('\n');
            StringWriter sw = new StringWriter();
            // The stack trace is appended to the same warning line, so message and trace stay
            // together in the log.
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
        // The method reference reads config at call time, so it already follows the world name
        // loaded by loadConfig below. These hooks are installed before the try, so they stay
        // active even if setup fails later.
        WorldHooks.disableWorldEventsIn(this, this::isUnderWorld);
        WorldHooks.installTickingPin(this);
        try {
            Files.createDirectories(Path.of(PLUGIN_DIR));
            loadConfig();

            getCommandRegistry().registerCommand(new GunderCommand(this));

            // Custom underblock systems
            getEntityStoreRegistry().registerSystem(new PortalPlaceSystem());
            getEntityStoreRegistry().registerSystem(new PortalBreakSystem());
            getEntityStoreRegistry().registerSystem(new UndermanDamageSystem());
            getEntityStoreRegistry().registerSystem(new BloomPlaceSystem());
            getEntityStoreRegistry().registerSystem(new BloomBreakSystem());
            getEntityStoreRegistry().registerSystem(new VinePlaceSystem());
            getEntityStoreRegistry().registerSystem(new VineBreakSystem());
            getEntityStoreRegistry().registerSystem(new UnderwardDamageSystem());
            getEntityStoreRegistry().registerSystem(new GuardDamageSystem());

            loadChorus();
            loadVines();
            loadGuardAnchors();
            loadPortalOrigins();

            // === Path A: AddWorldEvent ===
            getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
                try {
                    World w = e.getWorld();
                    if (!isUnderWorld(w.getName())) return;
                    ensurePatched(w);
                    // Rueckkehr-Tor der Under-Welt sicherstellen
                    ensureReturnGateSoon(w);
                } catch (Exception ex) {
                    logErr("AddWorldEvent handler failed", ex);
                }
            });

            // === Path B: ChunkPreLoadProcessEvent — newly generated chunks ===
            getEventRegistry().registerGlobal(ChunkPreLoadProcessEvent.class, e -> {
                try {
                    // Only chunks generated for the first time are reshaped. Chunks loaded from
                    // storage keep whatever was saved, so changing heightMin or heightMax only
                    // affects new terrain.
                    if (!e.isNewlyGenerated()) return;
                    WorldChunk chunk = e.getChunk();
                    String wName = e.getWorld().getName();
                    if (!isUnderWorld(wName)) return;
                    ensurePatched(e.getWorld());
                    Holder<ChunkStore> holder = e.getHolder();
                    // Without a holder there are no chunk blocks to edit, so the chunk is left as
                    // generated.
                    if (holder == null) return;
                    // This per-world counter only counts up to CHUNK_LOG_MAX (3) and then stays
                    // there.
                    int logsLeft = chunkLogBudget.getOrDefault(wName, 0);
                    if (logsLeft < CHUNK_LOG_MAX) {
                        chunkLogBudget.put(wName, logsLeft + 1);
                    }
                    // Wipes every block layer below heightMin. With the default heightMin of 100,
                    // layers 0 to 99 are cleared.
                    clearBlockRange(holder, 0, config.heightMin - 1);
                    // Wipes every layer above heightMax up to 319, the top layer cleared here.
                    // With the default heightMax of 180, layers 181 to 319 are cleared, so islands
                    // only keep blocks in 100 to 180.
                    clearBlockRange(holder, config.heightMax + 1, 319);
                    // Fremdbloecke um Ursprung und Spawn entfernen,
                    // Under-Environment erzwingen.
                    int spawnCx = ChunkUtil.chunkCoordinate(config.spawnX);
                    int spawnCz = ChunkUtil.chunkCoordinate(config.spawnZ);
                    // Covers a 3x3 chunk square around chunk 0/0. nearSpawn below covers the same
                    // 3x3 square around the spawn chunk.
                    boolean nearOrigin = Math.abs(chunk.getX()) <= 1 && Math.abs(chunk.getZ()) <= 1;
                    boolean nearSpawn = Math.abs(chunk.getX() - spawnCx) <= 1
                            && Math.abs(chunk.getZ() - spawnCz) <= 1;
                    if (nearOrigin || nearSpawn) {
                        stripForeignBlocks(holder);
                    }
                    forceUnderEnvironment(holder);
                    // Pflanzenhain verzoegert im Chunk platzieren
                    if (ThreadLocalRandom.current().nextDouble() < config.plantGroveChance) {
                        final int cx = chunk.getX(), cz = chunk.getZ();
                        // Runs 2 s later, after the chunk has finished loading. The world is
                        // looked up again by name because it may have been unloaded in the
                        // meantime, and the grove is placed on the world's own thread via execute.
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
                        final int sx2 = chunk.getX(), sz2 = chunk.getZ();
                        // Same delayed pattern as the grove, with 3 s so that a grove and a
                        // structure in the same chunk are not placed at the same time.
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                            try {
                                World w = Universe.get().getWorld(wName);
                                if (w == null) return;
                                w.execute(() -> placeStructure(w, sx2, sz2));
                            } catch (Exception ignored) {}
                        }, 3000L, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception ex) {
                    logErr("ChunkPreLoadProcessEvent handler failed", ex);
                }
            });

            logI("setup OK (world=%s)", config.worldName);
        } catch (Exception e) {
            logErr("setup() failed", e);
        }
    }

    @Override
    protected void start() {
        // Runs on a daemon thread, so a scheduler still running does not keep the JVM alive at
        // exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FenmenexUnder-Patcher");
            t.setDaemon(true);
            return t;
        });

        // Recurring tick: check for under world, patch if found
        scheduler.scheduleAtFixedRate(() -> {
            try {
                String wName = config.worldName;
                World w = Universe.get().getWorld(wName);
                if (w == null) {
                    schedulerTick.incrementAndGet();
                    return;
                }
                // biomeApplied.add is true only the first time for a name, so finishWorldSetup
                // runs once per world until shutdown clears the set. It is only attempted after
                // ensurePatched reports success.
                if (ensurePatched(w) && biomeApplied.add(wName)) {
                    finishWorldSetup(w);
                }
            } catch (Exception e) {
                logErr("scheduler tick failed", e);
            }
        }, 1, 500, TimeUnit.MILLISECONDS);

        // Portal-Scan der Spieler
        portalScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Everything is caught because an exception thrown out of a scheduleAtFixedRate task
            // cancels all later runs of that task.
            try { scanPortalPlayers(); } catch (Throwable t) { /* */ }
        }, 50, 50, TimeUnit.MILLISECONDS);

        // Underman-KI
        undermanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { undermanTick(); } catch (Throwable t) { /* */ }
        }, 300, 300, TimeUnit.MILLISECONDS);

        // Auto-Spawn
        autoSpawnTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { autoSpawnTick(); } catch (Throwable t) { /* */ }
        }, 10, 5, TimeUnit.SECONDS);

        // Disable-Schalter für Rezepte
        if (!config.underwardRecipeEnabled)
            removeRecipes("underward potion", i -> i.contains("FenmenexUnderwardPotion"));
        if (!config.blockRecipesEnabled)
            removeRecipes("block set forms", i -> i.contains("FenmenexUnderstone_") || i.contains("FenmenexUnderrose_"));
        if (!config.furnitureRecipesEnabled)
            removeRecipes("underplant furniture", i -> i.contains("FenmenexUnderplant_"));
        if (!config.plantBlockRecipeEnabled)
            removeRecipes("underplant block", i -> i.contains("FenmenexUnderplantBlock"));

        // Wachstum von Chorus und Ranken
        chorusTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { chorusTick(); } catch (Throwable t) { /* */ }
            try { vineTick(); } catch (Throwable t) { /* */ }
        }, 10, 10, TimeUnit.SECONDS);

        // Guard-Radar
        guardRadarTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { guardRadarTick(); } catch (Throwable t) { /* */ }
        }, 2, 2, TimeUnit.SECONDS);

        // Perlen-Tick; der erste Fehler wird einmal geloggt
        pearlTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Only the first failure is logged. Later failures are swallowed so a broken tick does
            // not flood the log every 150 ms, and the task keeps running.
            try { pearlTick(); } catch (Throwable t) { if (!pearlScanErrorLogged) { pearlScanErrorLogged = true; logErr("[pearl] tick failed", new RuntimeException(t)); } }
        }, 150, 150, TimeUnit.MILLISECONDS);

        // Auto world creation: on AllWorldsLoadedEvent, fallback after 120s; runs once
        if (config.autoCreateWorld) {
            // Shared by the AllWorldsLoadedEvent handler and the 120 s fallback. compareAndSet
            // lets only the first caller proceed.
            final AtomicBoolean created = new AtomicBoolean(false);
            Runnable tryCreate = () -> {
                // The flag is set before the attempt, so a failed creation is not retried by the
                // other trigger.
                if (!created.compareAndSet(false, true)) return;
                try {
                    // An already loaded world is left alone. A world folder on disk is loaded
                    // rather than created anew.
                    if (Universe.get().getWorld(config.worldName) != null) return;
                    if (Files.exists(Path.of("universe/worlds/" + config.worldName))) {
                        Universe.get().loadWorld(config.worldName).thenAccept(w -> {
                            // Same once-only setup guard as the recurring tick, so whichever path
                            // gets there first does the setup.
                            if (ensurePatched(w) && biomeApplied.add(config.worldName)) {
                                finishWorldSetup(w);
                            }
                        });
                    } else {
                        createAndLoadWorld(null);
                    }
                } catch (Exception e) {
                    logErr("autoCreateWorld failed", e);
                }
            };
            getEventRegistry().registerGlobal(AllWorldsLoadedEvent.class, e -> tryCreate.run());
            scheduler.schedule(tryCreate, 120, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        if (portalScanTask != null) { portalScanTask.cancel(false); portalScanTask = null; }
        if (undermanTask != null) { undermanTask.cancel(false); undermanTask = null; }
        if (autoSpawnTask != null) { autoSpawnTask.cancel(false); autoSpawnTask = null; }
        if (pearlTask != null) { pearlTask.cancel(false); pearlTask = null; }
        if (chorusTask != null) { chorusTask.cancel(false); chorusTask = null; }
        if (guardRadarTask != null) { guardRadarTask.cancel(false); guardRadarTask = null; }
        // Dirty state is saved before the maps are cleared below, otherwise unsaved changes would
        // be lost.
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
            // shutdownNow also drops the pending 120 s auto-create fallback.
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
        int radius = config.spawnProtectRadius;
        // A radius of 0 or less turns protection off.
        if (radius <= 0 || pos == null || world == null) return false;
        if (!isUnderWorld(world.getName())) return false;
        // The protected area is a square of columns at any height. With radius 8 around
        // 25000/25000, x and z from 24992 to 25008 are protected, a 17x17 area.
        if (Math.abs(pos.x - config.spawnX) > radius || Math.abs(pos.z - config.spawnZ) > radius) return false;
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        // A change with no player, or a player without a UUID, inside the area is always
        // cancelled.
        if (player == null || player.getUuid() == null) return true;
        // Only holders of the "*" permission may build here. They get no message.
        if (PermissionsModule.get().hasPermission(player.getUuid(), "*")) return false;
        try {
            player.sendMessage(Message.raw("The arrival area is protected."));
        } catch (Exception ignored) {}
        return true;
    }

    private void finishWorldSetup(World world) {
        if (config.lockTimeAtMidday) {
            applyTimeLock(world);
        }
        // The spawn provider is applied on every setup, while the time lock depends on
        // lockTimeAtMidday.
        applySpawnProvider(world);
    }

    /**
     * Exact, case-sensitive match against the configured name. A null name is never the Under.
     */
    private boolean isUnderWorld(String name) {
        return name != null && name.equals(config.worldName);
    }

    // === /gunder command ===

    public static class GunderCommand extends CommandBase {

        public GunderCommand(FenmenexUnder plugin) {
            super("gunder", "The Under management");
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

}
