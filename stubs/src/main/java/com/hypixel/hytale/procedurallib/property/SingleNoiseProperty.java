// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.procedurallib.property;

import com.hypixel.hytale.procedurallib.NoiseFunction;

public class SingleNoiseProperty implements NoiseProperty {
    private final NoiseFunction function;

    public SingleNoiseProperty(NoiseFunction function) { this.function = function; }

    @Override
    public double get(int seed, double x, double z) { return function.get(seed, x, z); }
}
