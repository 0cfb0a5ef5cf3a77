// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

/** The same spawn point for every player. */
public class GlobalSpawnProvider implements ISpawnProvider {
    private final Transform spawnPoint;

    public GlobalSpawnProvider(Transform spawnPoint) { this.spawnPoint = spawnPoint; }

    @Override
    public Transform getSpawnPoint(World world, UUID player) { return spawnPoint; }
}
