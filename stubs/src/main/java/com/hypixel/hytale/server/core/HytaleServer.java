// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AllWorldsLoadedEvent;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The stand-in server: loads the base assets, any asset packs given (their prefabs are found first), the
 * plugin of manifest.json with its asset pack, starts the world "default", and (from main) lets one
 * operator play by typed lines.
 */
public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() {}

    public static void start(Path... assetPacks) throws Exception {
        BlockType.getAssetMap().register("Empty", new BlockType("Empty", false));
        BlockType.getAssetMap().register("Rock_Stone", new BlockType("Rock_Stone", false));
        BlockType.getAssetMap().register("Furniture_Dungeon_Chest_Epic", new BlockType("Furniture_Dungeon_Chest_Epic", true));
        Environment.getAssetMap().register("Default", new Environment("Default"));
        NPCPlugin.get().getRoles().register("Void_Spawn", "Void_Spawn");
        EntityStatType.getAssetMap().register("Health", new EntityStatType("Health"));
        URI uri = HytaleServer.class.getClassLoader().getResource("manifest.json").toURI();
        Path manifestFile = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()).getPath("/manifest.json") : Path.of(uri);
        JsonObject manifest = JsonParser.parseString(Files.readString(manifestFile)).getAsJsonObject();
        for (Path pack : assetPacks) loadAssetPack(pack);
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) loadAssetPack(manifestFile.resolveSibling("Server"));
        PluginManager.load(manifest);
        Universe.get().addWorld("default", 0L, true).join();
        EventBus.dispatch(new AllWorldsLoadedEvent());
    }

    public static void stop() {
        PluginManager.shutdown();
        Universe.get().shutdown();
    }

    /** An asset pack folder: BlockTypes, Environments, NPC/Roles, Entity/Effects, Recipes (one JSON file per asset), Prefabs. */
    static void loadAssetPack(Path server) throws IOException {
        forEachAsset(server.resolve("BlockTypes"), (id, json) ->
                BlockType.getAssetMap().register(id, new BlockType(id, json.has("Container") && json.get("Container").getAsBoolean())));
        forEachAsset(server.resolve("Environments"), (id, json) -> Environment.getAssetMap().register(id, new Environment(id)));
        forEachAsset(server.resolve("NPC/Roles"), (id, json) -> NPCPlugin.get().getRoles().register(id, id));
        forEachAsset(server.resolve("Entity/Effects"), (id, json) -> EntityEffect.getAssetMap().register(id, new EntityEffect(id)));
        forEachAsset(server.resolve("Recipes"), (id, json) -> CraftingRecipe.getAssetMap().register(id, new CraftingRecipe(id)));
        if (Files.isDirectory(server.resolve("Prefabs"))) PrefabStore.get().addAssetPack(server.resolve("Prefabs"));
    }

    private static void forEachAsset(Path folder, java.util.function.BiConsumer<String, JsonObject> register) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".json")) register.accept(name.substring(0, name.length() - 5), JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            }
        }
    }

    /**
     * Starts the server, lets the operator "Player" join "default" at its spawn, and runs each typed
     * line: "/..." as the player's command, or a player action (move x y z, look yawDeg pitchDeg,
     * place x y z item, break x y z, throw projectile, block x y z, npcs, effect id, hurt amount, where, wait seconds).
     * End of input stops the server.
     */
    public static void main(String[] args) throws Exception {
        start(Stream.of(args).map(Path::of).toArray(Path[]::new));
        World world = Universe.get().getWorld("default");
        ISpawnProvider spawn = world.getWorldConfig().getSpawnProvider() != null ? world.getWorldConfig().getSpawnProvider() : world.getWorldConfig().getDefaultSpawnProvider();
        PlayerRef player = Universe.get().addPlayer("Player", "default", spawn.getSpawnPoint(world, null).getPosition(), true);
        player.setPrintMessages(true);
        System.out.println("Server ready. Type /gunder, or a player action; end of input stops the server.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try { run(player, line.trim()); } catch (Exception e) { System.out.println("Error: " + e); }
        }
        Thread.sleep(1000);
        stop();
        System.exit(0);
    }

    private static Store<EntityStore> store(PlayerRef player) { return player.getWorld().getEntityStore().getStore(); }

    private static float health(PlayerRef player, Ref<EntityStore> ref) {
        return store(player).getComponent(ref, EntityStatMap.getComponentType()).get(EntityStatType.getAssetMap().getIndex("Health")).get();
    }

    private static void run(PlayerRef player, String line) throws InterruptedException {
        String[] a = line.split("\\s+");
        Consumer<Boolean> done = ok -> System.out.println(ok ? "done" : "nothing happened");
        switch (a[0]) {
            case "" -> { }
            case "move" -> player.moveTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "look" -> player.look((float) Math.toRadians(Double.parseDouble(a[1])), (float) Math.toRadians(Double.parseDouble(a[2])));
            case "place" -> done.accept(player.placeBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]));
            case "break" -> done.accept(player.breakBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            case "throw" -> player.throwProjectile(a[1]);
            case "block" -> System.out.println(player.getWorld().call(() -> {
                BlockType type = player.getWorld().getBlockType(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                return type == null ? "not loaded" : type.getId();
            }));
            case "npcs" -> System.out.print(player.getWorld().call(() -> {
                StringBuilder out = new StringBuilder();
                for (Ref<EntityStore> ref : store(player).getRefs(NPCEntity.getComponentType())) {
                    org.joml.Vector3d p = store(player).getComponent(ref, TransformComponent.getComponentType()).getPosition();
                    out.append(String.format("%s %.2f %.2f %.2f health %.2f%n", store(player).getComponent(ref, NPCEntity.getComponentType()).getRoleName(), p.x, p.y, p.z, health(player, ref)));
                }
                return out;
            }));
            case "effect" -> player.getWorld().call(() -> { store(player).getComponent(player.getReference(), EffectControllerComponent.getComponentType())
                    .addEffect(EntityEffect.getAssetMap().getIndex(a[1])); return null; });
            case "hurt" -> System.out.printf("health %.2f%n", player.getWorld().call(() -> {
                store(player).invoke(player.getReference(), new Damage(null, DamageCause.PHYSICAL, Float.parseFloat(a[1])));
                return health(player, player.getReference());
            }));
            case "where" -> {
                org.joml.Vector3d p = player.getPosition();
                System.out.printf("%s %.2f %.2f %.2f%n", player.getWorld().getName(), p.x, p.y, p.z);
            }
            case "wait" -> Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
            default -> {
                if (line.startsWith("/")) player.command(line);
                else System.out.println("Unknown line: " + line);
            }
        }
    }
}
