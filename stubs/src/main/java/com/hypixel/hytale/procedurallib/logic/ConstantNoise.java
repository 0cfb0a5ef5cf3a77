// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.procedurallib.logic;

import com.hypixel.hytale.procedurallib.NoiseFunction;

public class ConstantNoise implements NoiseFunction {
    private final double value;

    public ConstantNoise(double value) { this.value = value; }

    @Override
    public double get(int seed, double x, double z) { return value; }
}
