// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

/** Marker of a component kept by a store of the kind ECS. */
public interface Component<ECS> {
}
