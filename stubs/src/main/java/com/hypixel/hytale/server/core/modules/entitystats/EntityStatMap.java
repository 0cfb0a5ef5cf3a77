// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stats of an entity, by stat index. */
public class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>();
    private final Map<Integer, EntityStatValue> values = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() { return TYPE; }

    public EntityStatValue get(int statIndex) { return values.get(statIndex); }

    public void put(int statIndex, EntityStatValue value) { values.put(statIndex, value); }
}
