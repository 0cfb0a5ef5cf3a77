// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.procedurallib;

public interface NoiseFunction {
    double get(int seed, double x, double z);
}
