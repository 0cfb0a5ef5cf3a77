// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.procedurallib.property;

public interface NoiseProperty {
    double get(int seed, double x, double z);
}
