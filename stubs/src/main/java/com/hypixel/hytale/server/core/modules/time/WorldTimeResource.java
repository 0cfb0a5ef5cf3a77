// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A world's time of day, 0..1 (0.5 is midday); it moves on with each tick unless game time is paused. */
public class WorldTimeResource {
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>(store -> new WorldTimeResource());
    private volatile double dayTime = 0.25;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() { return TYPE; }

    public double getDayTime() { return dayTime; }

    public void setDayTime(double dayTime, World world, Store<EntityStore> store) { this.dayTime = dayTime - Math.floor(dayTime); }
}
