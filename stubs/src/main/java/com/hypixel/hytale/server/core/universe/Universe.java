// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.HytaleWorldGenProvider;
import org.joml.Vector3d;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded worlds. A world's folder is universe/worlds/<name>, its settings in config.json there. */
public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return INSTANCE; }

    public World getWorld(String name) { return name == null ? null : worlds.get(name); }

    public Map<String, World> getWorlds() { return worlds; }

    /** Loads a world from its folder; fails when there is none. */
    public CompletableFuture<World> loadWorld(String name) {
        if (worlds.containsKey(name)) return CompletableFuture.completedFuture(worlds.get(name));
        Path config = Path.of("universe/worlds", name, "config.json");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            boolean spawningNPC = !json.has("IsSpawningNPC") || json.get("IsSpawningNPC").getAsBoolean();
            return addWorld(name, json.has("Seed") ? json.get("Seed").getAsLong() : 0L, spawningNPC);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cannot load world '" + name + "': " + e, e));
        }
    }

    /** Adds and starts a world; AddWorldEvent goes out on its thread before the world is handed back. */
    public CompletableFuture<World> addWorld(String name, long seed, boolean spawningNPC) {
        World world = new World(name, new WorldConfig(seed, spawningNPC, new HytaleWorldGenProvider()));
        worlds.put(name, world);
        CompletableFuture<World> loaded = new CompletableFuture<>();
        world.execute(() -> {
            EventBus.dispatch(new AddWorldEvent(world));
            if (world.getChunkStore().getGenerator() == null) {
                IWorldGen generator = world.getWorldConfig().getWorldGenProvider().getGenerator();
                world.getChunkStore().setGenerator(generator);
                world.getWorldConfig().setDefaultSpawnProvider(generator);
            }
            world.start();
            loaded.complete(world);
        });
        return loaded;
    }

    /** Stops a world and removes it, with whatever is in it; its folder stays. */
    public void removeWorld(String name) {
        World world = worlds.remove(name);
        if (world != null) world.stop();
    }

    /** A player joins a world at a position; op players hold the permission "*". */
    public PlayerRef addPlayer(String username, String worldName, Vector3d position, boolean op) {
        World world = worlds.get(worldName);
        PlayerRef player = new PlayerRef(UUID.randomUUID(), username);
        if (op) PermissionsModule.get().addPermission(player.getUuid(), "*");
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(PlayerRef.getComponentType(), player);
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid()));
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f(0f, 0f, 0f)));
        holder.putComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        EntityStatMap stats = new EntityStatMap();
        stats.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(100f));
        holder.putComponent(EntityStatMap.getComponentType(), stats);
        world.call(() -> world.addEntity(holder));
        return player;
    }

    public void shutdown() {
        worlds.values().forEach(World::stop);
        worlds.clear();
    }
}
