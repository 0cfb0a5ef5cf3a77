// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.procedurallib.condition;

/** Decides per block of a column whether the terrain is solid (threshold 1) or air (0). */
public interface IHeightThresholdInterpreter {
    int getLowestNonOne();

    int getHighestNonZero();

    int getLength();

    /** Noise of the whole column, handed to getThreshold as columnNoise. */
    double getContext(int seed, double x, double z);

    float getThreshold(int seed, double x, double z, int y);

    float getThreshold(int seed, double x, double z, int y, double columnNoise);
}
