// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The entity effects active on an entity, by effect index. */
public class EffectControllerComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE = new ComponentType<>();
    private final Set<Integer> active = ConcurrentHashMap.newKeySet();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() { return TYPE; }

    public int[] getActiveEffectIndexes() { return active.stream().mapToInt(Integer::intValue).toArray(); }

    public void addEffect(int effectIndex) { active.add(effectIndex); }

    public void removeEffect(Ref<EntityStore> ref, int effectIndex, Store<EntityStore> store) { active.remove(effectIndex); }
}
