// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

/** Raised when a world has been added to the universe. */
public class AddWorldEvent {
    private final World world;

    public AddWorldEvent(World world) { this.world = world; }

    public World getWorld() { return world; }
}
