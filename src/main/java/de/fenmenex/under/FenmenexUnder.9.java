package de.fenmenex.under;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * FenmenexUnder — the Under.
 *
 *   /gunder create   -> create the Under world
 *   /gunder tp       -> teleport into the Under
 *   /gunder back     -> return to the previous world
 *   /gunder status   -> world/environment/block status
 *   /gunder gate     -> rebuild the Under return gate
 */
public class FenmenexUnder extends JavaPlugin {

    private UnderConfig config = new UnderConfig();
    /**
     * Keyed by player UUID and held in memory only, so return targets are lost on restart.
     */
    private final ConcurrentHashMap<UUID, String> previousWorlds = new ConcurrentHashMap<>();
    /**
     * Holds the names of worlds whose generator was patched. Status reports membership for the
     * configured world name.
     */
    private final Set<String> biomeApplied = ConcurrentHashMap.newKeySet();
    /** Remaining "Underward" charges per entity. */
    private final ConcurrentHashMap<UUID, Integer> underwardCharges = new ConcurrentHashMap<>();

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
            // An empty archetype matches every entity, so handle() does its own filtering:
            // Underward active, UUID present.
            return com.hypixel.hytale.component.Archetype.empty();
        }

        /**
         * The system runs after the gather and filter damage groups and before ApplyDamage. A hit
         * that a filter already cancelled never reaches the charge logic, and a hit cancelled here
         * is never applied.
         */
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
                // Cancelled or zero-damage hits return early so they do not use up a charge.
                if (dmg.isCancelled() || dmg.getAmount() <= 0f) return;
                com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent fx =
                        chunk.getComponent(index, com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent.getComponentType());
                if (fx == null) return;
                // A negative index means the FenmenexUnderward effect asset is not registered. In
                // that case nothing is cancelled.
                int idx = com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect.getAssetMap().getIndex("FenmenexUnderward");
                if (idx < 0) return;
                boolean has = false;
                for (int a : fx.getActiveEffectIndexes()) if (a == idx) { has = true; break; }
                if (!has) return;
                var uuidComp = chunk.getComponent(index, com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
                if (uuidComp == null) return;
                UUID uuid = uuidComp.getUuid();
                // An entity with no stored count starts from the configured value. With
                // underwardCharges = 2, the first hit stores 1 and the second hit reaches 0, which
                // removes the entry and the effect.
                int charges = underwardCharges.getOrDefault(uuid, config.underwardCharges);
                // Both the cancel flag and a zero amount are set, so later systems see no damage
                // either way.
                dmg.setCancelled(true);
                dmg.setAmount(0f);
                charges--;
                if (charges <= 0) {
                    // The entry is dropped rather than left at 0. The next time the effect is
                    // applied, counting starts again from the configured value.
                    underwardCharges.remove(uuid);
                    Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref = chunk.getReferenceTo(index);
                    var world = cmd.getExternalData().getWorld();
                    if (world != null && ref != null) {
                        // Effect removal is queued on the world thread instead of being done
                        // inside the damage event. By the time it runs the entity may be gone,
                        // hence the isValid check on the captured ref.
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
                    // Only a positive remaining count is stored.
                    underwardCharges.put(uuid, charges);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Settings read from and written back to config.json via Gson. */
    static class UnderConfig {
        String worldName = "under";
        double islandSize = 0.014;
        double density = 0.3;
        int heightMin = 100;
        int heightMax = 180;
        boolean autoCreateWorld = true;
        double underrockDropChance = 0.004;
        boolean pearlTeleport = true;
        double plantGrowthChance = 0.25;
        double vineGrowthChance = 0.2;
        double plantGroveChance = 0.03;
        double structureChance = 0.003;
        int structureChestBars = 10;
        int underwardCharges = 2;
        boolean underwardRecipeEnabled = true;
        boolean furnitureRecipesEnabled = true;
        boolean plantBlockRecipeEnabled = true;
        boolean blockRecipesEnabled = true;
        boolean underrockDropInUnder = false;
        int portalCooldownSeconds = 5;
        int spawnProtectRadius = 8;
        String returnWorld = "default";
        boolean lockTimeAtMidday = true;
        int spawnX = 25000;
        int spawnZ = 25000;
    }

    /** Pin the Under's spawn to the configured spawn point, above the middle of the island height band. */
    private void applySpawnProvider(World w) {
        try {
            // Spawn-provider changes are made on the world's own thread. Failures there are only
            // logged, because the outer try cannot catch them.
            w.execute(() -> {
                try {
                    // The integer midpoint of the island band, 8 blocks higher. With the defaults
                    // 100 and 180 that gives 140, so spawn Y is 148.
                    int midY = (config.heightMin + config.heightMax) / 2;
                    w.getWorldConfig().setSpawnProvider(new GlobalSpawnProvider(
                            standingTransform(config.spawnX + 0.5, midY + 8.0, config.spawnZ + 1.5)));
                    // markChanged flags the edited world config so the new setting is persisted.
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
                    // A day time of 0.5 is midday. Pausing game time afterwards keeps the clock
                    // from moving on.
                    tres.setDayTime(0.5, w, store);
                    w.getWorldConfig().setGameTimePaused(true);
                    w.getWorldConfig().markChanged();
                } catch (Exception e) { logErr("applyTimeLock (world thread) failed", e); }
            });
        } catch (Exception e) { logErr("applyTimeLock failed", e); }
    }

    private void loadConfig() {
        try {
            Path file = Path.of("plugins/FenmenexUnder/config.json");
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            if (Files.exists(file)) {
                // Gson builds the object through UnderConfig's no-arg constructor, so fields
                // absent from the JSON keep their defaults. An empty file yields null, which
                // leaves the current config untouched.
                UnderConfig loaded = gson.fromJson(Files.readString(file), UnderConfig.class);
                if (loaded != null) config = loaded;
            }
            // The config is always written back, which adds any newly introduced fields to an
            // existing file. It is written to a .tmp sibling and moved over the original, so a
            // failed write never leaves a half-written config.json.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(config));
            // If the filesystem cannot perform an atomic move, an exception is thrown and logged.
            // The config already loaded in memory stays in use.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Any read or parse failure keeps whatever config was in place before this call; on
            // first load those are the defaults.
            logErr("loadConfig failed, using defaults", e);
        }
    }

    // =====================================================================
    //  COMMANDS
    // =====================================================================

    private static boolean isOp(PlayerRef ref, CommandContext ctx) {
        // Only holders of the "*" permission count as operators. On refusal the message is sent
        // here, so callers just return.
        if (PermissionsModule.get().hasPermission(ref.getUuid(), "*")) {
            return true;
        }
        ctx.sendMessage(Message.raw("OP only."));
        return false;
    }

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
        protected void executeSync(@Nonnull CommandContext context) {
            context.sendMessage(Message.raw("=== FenmenexUnder v2.0.0 ==="));
            context.sendMessage(Message.raw("/gunder create - Create the Under world"));
            context.sendMessage(Message.raw("/gunder tp - Teleport into the Under"));
            context.sendMessage(Message.raw("/gunder back - Return to previous world"));
            context.sendMessage(Message.raw("/gunder status - Show world status"));
            context.sendMessage(Message.raw("/gunder gate - Rebuild the Under return gate"));
        }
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
            if (!isOp(playerRef, context)) return;
            World under = Universe.get().getWorld(plugin.config.worldName);
            if (under == null) {
                context.sendMessage(Message.raw("The Under does not exist yet."));
                return;
            }
            // Gate work runs on the Under's thread. The column is cleared first so
            // ensureReturnGate builds into empty space.
            under.execute(() -> {
                plugin.clearGateColumn(under, plugin.config.spawnX, plugin.config.spawnZ);
                int y = plugin.ensureReturnGate(under);
                // A negative Y from ensureReturnGate means the arrival chunks were not loaded, so
                // no gate was placed.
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
            // A world that already exists, or is loaded under the configured name, is never
            // recreated.
            if (Universe.get().getWorld(plugin.config.worldName) != null) {
                context.sendMessage(Message.raw("The Under already exists. Use /gunder tp"));
                return;
            }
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
            World under = Universe.get().getWorld(plugin.config.worldName);
            if (under == null) {
                context.sendMessage(Message.raw("The Under does not exist yet. Use /gunder create"));
                return;
            }
            // The current world is recorded before teleporting so /gunder back has a target. A
            // second tp overwrites the earlier entry.
            plugin.previousWorlds.put(playerRef.getUuid(), world.getName());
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
            // A player with no recorded world, for example after a restart, cannot go back.
            String prev = plugin.previousWorlds.get(playerRef.getUuid());
            if (prev == null) {
                context.sendMessage(Message.raw("No previous world."));
                return;
            }
            World target = Universe.get().getWorld(prev);
            if (target == null) {
                context.sendMessage(Message.raw("Previous world not loaded."));
                // A stale entry naming an unloaded world is removed so it is not tried again.
                plugin.previousWorlds.remove(playerRef.getUuid());
                return;
            }
            // The world being left is stored as the new previous world, so repeated back commands
            // switch between the two worlds.
            plugin.previousWorlds.put(playerRef.getUuid(), world.getName());
            try {
                Transform spawn = W7.spawnPointOn(target, ref, store);
                // Teleportation happens by attaching a Teleport component to the caller's entity,
                // not by moving the entity directly.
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
         * Insertion order is kept so the "Unknown candidate" message lists the names in a fixed
         * order.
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
            nameArg = this.withRequiredArg("candidate", "spectre or brute", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!isOp(playerRef, context)) return;
            // The input is lower-cased because every key in CANDIDATES is lower case.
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
            double yaw = tc.getRotation().yaw();
            // 3 blocks in front of the caller, rotated to face them
            Vector3d spawnPos = new Vector3d(pos.x() - Math.sin(yaw) * 3.0, pos.y(), pos.z() - Math.cos(yaw) * 3.0);
            // Adding π to the caller's yaw makes the NPC face back toward the caller.
            Rotation3f rot = new Rotation3f(0f, (float) yaw + (float) Math.PI, 0f);
            // Spawn on the world's own thread.
            world.execute(() -> {
                try {
                    // A negative index means the role asset is not loaded, so nothing is spawned.
                    int roleIndex = NPCPlugin.get().getIndex(roleName);
                    if (roleIndex < 0) {
                        context.sendMessage(Message.raw("No such role: " + roleName));
                        return;
                    }
                    Pair<Ref<EntityStore>, ?> result =
                            NPCPlugin.get().spawnEntity(store, roleIndex, spawnPos, rot, null, null);
                    // Only Underman spawns are registered against the world name, and only
                    // Underguard spawns get the guard health adjustment.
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
            UnderConfig cfg = plugin.config;
            World under = Universe.get().getWorld(cfg.worldName);
            context.sendMessage(Message.raw("=== The Under ==="));
            context.sendMessage(Message.raw("World '" + cfg.worldName + "': " +
                    (under == null ? "not created/loaded" : "loaded, " + under.getPlayerCount() + " player(s)")));
            context.sendMessage(Message.raw("Islands Y:" + cfg.heightMin + "-" + cfg.heightMax
                    + " size=" + cfg.islandSize + " density=" + cfg.density));
            context.sendMessage(Message.raw("Generator patched: "
                    + plugin.biomeApplied.contains(cfg.worldName)));
            int envIdx;
            // Integer.MIN_VALUE marks a lookup that threw, kept apart from a real index.
            try { envIdx = Environment.getAssetMap().getIndex("FenmenexEnvUnder"); } catch (Exception e) { envIdx = Integer.MIN_VALUE; }
            context.sendMessage(Message.raw("Environment 'FenmenexEnvUnder': "
                    + (envIdx == Integer.MIN_VALUE ? "MISSING" : "ok (#" + envIdx + ")")));
            for (String bt : new String[]{"FenmenexUnderstone", "FenmenexUnderrock", "FenmenexUnderportal"}) {
                int btIdx;
                try { btIdx = BlockType.getAssetMap().getIndex(bt); } catch (Exception e) { btIdx = Integer.MIN_VALUE; }
                context.sendMessage(Message.raw("Block '" + bt + "': "
                        + (btIdx == Integer.MIN_VALUE || btIdx <= 0 ? "MISSING" : "ok (#" + btIdx + ")")));
            }
        }
    }

    /** Rotation index of the block at (x, y, z); 0 when its chunk is not loaded. */
    private static int rotationIndexAt(World w, int x, int y, int z) {
        // The chunk is looked up first so an unloaded position yields 0 instead of reading the
        // rotation.
        var wc = W7.getChunk(w, ChunkUtil.indexChunkFromBlock(x, z));
        return wc == null ? 0 : W7.getRotationIndex(w, x, y, z);
    }
}
