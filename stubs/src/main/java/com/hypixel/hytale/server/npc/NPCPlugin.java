// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import it.unimi.dsi.fastutil.Pair;
import org.joml.Vector3d;

import java.util.UUID;
import java.util.function.Consumer;

/** NPC roles by name, and spawning an NPC of a role (with 100 Health). */
public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final AssetMap<String> roles = new AssetMap<>();

    public static NPCPlugin get() { return INSTANCE; }

    public AssetMap<String> getRoles() { return roles; }

    /** Index of a loaded role, negative when none has that name. */
    public int getIndex(String roleName) { return roles.getIndex(roleName); }

    /** Spawns on the store's world thread; preAdd may add to the entity first, postSpawn gets its ref. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation,
                                                         Consumer<Holder<EntityStore>> preAdd, Consumer<Ref<EntityStore>> postSpawn) {
        String role = roles.getAsset(roleIndex);
        if (role == null) return null;
        NPCEntity npc = new NPCEntity(role);
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(NPCEntity.getComponentType(), npc);
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.putComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        EntityStatMap stats = new EntityStatMap();
        stats.put(EntityStatType.getAssetMap().getIndex("Health"), new EntityStatValue(100f));
        holder.putComponent(EntityStatMap.getComponentType(), stats);
        if (preAdd != null) preAdd.accept(holder);
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        if (postSpawn != null) postSpawn.accept(ref);
        return Pair.of(ref, npc);
    }
}
