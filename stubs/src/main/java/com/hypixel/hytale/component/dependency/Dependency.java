// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.dependency;

/** Ordering wish of a system; the stand-in runs systems in registration order. */
public interface Dependency<ECS> {
}
