// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** Gives a world's generator, made once. */
public interface IWorldGenProvider {
    IWorldGen getGenerator();
}
