// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

public final class DamageSystems {
    public static final ApplyDamage APPLY_DAMAGE = new ApplyDamage();

    private DamageSystems() {}

    /** Lowers Health by the amount of a hit that no system cancelled; an NPC at 0 dies. */
    public static class ApplyDamage extends EntityEventSystem<EntityStore, Damage> {
        public ApplyDamage() { super(Damage.class); }

        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override
        public Set<Dependency<EntityStore>> getDependencies() { return Set.of(); }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, Damage damage) {
            if (damage.isCancelled()) return;
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = stats == null ? null : stats.get(EntityStatType.getAssetMap().getIndex("Health"));
            if (health == null) return;
            health.set(Math.max(0f, health.get() - damage.getAmount()));
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            if (health.get() <= 0f && chunk.getComponent(index, PlayerRef.getComponentType()) == null) store.removeEntity(ref, RemoveReason.REMOVE);
        }
    }
}
