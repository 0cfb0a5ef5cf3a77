// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

/** A named group of systems, only used as an ordering anchor here. */
public final class SystemGroup<ECS> {
}
