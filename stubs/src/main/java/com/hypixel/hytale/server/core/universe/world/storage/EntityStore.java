// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The entities of a world. Plugins' systems run before the server's own (ApplyDamage). */
public class EntityStore {
    private static final List<EntityEventSystem<EntityStore, ?>> SYSTEMS = new CopyOnWriteArrayList<>();
    private final World world;
    private final Store<EntityStore> store;

    /** Where plugins register their entity systems. */
    public static class Registry {
        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { SYSTEMS.add(system); }
    }

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this, () -> {
            List<EntityEventSystem<EntityStore, ?>> systems = new ArrayList<>(SYSTEMS);
            systems.add(DamageSystems.APPLY_DAMAGE);
            return systems;
        });
    }

    public World getWorld() { return world; }

    public Store<EntityStore> getStore() { return store; }

    public Ref<EntityStore> getRefFromUUID(UUID uuid) {
        for (Ref<EntityStore> ref : store.getRefs(UUIDComponent.getComponentType())) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && uuid.equals(id.getUuid())) return ref;
        }
        return null;
    }
}
