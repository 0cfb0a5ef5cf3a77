// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.math.vector;

/** Pitch, yaw and roll in radians; a yaw of 0 faces negative z. */
public record Rotation3f(float pitch, float yaw, float roll) {
}
