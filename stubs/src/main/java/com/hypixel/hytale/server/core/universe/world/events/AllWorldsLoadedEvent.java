// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.universe.world.events;

/** Raised once the worlds of the universe have been loaded at start. */
public class AllWorldsLoadedEvent {
}
