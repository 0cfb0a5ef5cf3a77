// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> gatherDamageGroup = new SystemGroup<>();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>();

    public static DamageModule get() { return INSTANCE; }

    public SystemGroup<EntityStore> getGatherDamageGroup() { return gatherDamageGroup; }

    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }
}
