// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.procedurallib.logic;

import de.articdive.jnoise.generators.noisegen.opensimplex.SuperSimplexNoiseGenerator;

/** 3D simplex noise in about [-1, 1], handed on to the jnoise library; seed and offset seed pick the pattern. */
public final class SimplexNoise {
    public static final SimplexNoise INSTANCE = new SimplexNoise();
    private static final SuperSimplexNoiseGenerator NOISE = SuperSimplexNoiseGenerator.newBuilder().build();

    private SimplexNoise() {}

    public double get(int seed, int offsetSeed, double x, double y, double z) {
        return NOISE.evaluateNoise(x, y, z, ((long) seed << 32) ^ (offsetSeed & 0xFFFFFFFFL));
    }
}
