// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

/** Where a player appears in a world. */
public interface ISpawnProvider {
    Transform getSpawnPoint(World world, UUID player);
}
