// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;

/** Turns prefab offsets by quarter turns about the vertical axis. */
public enum PrefabRotation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270;

    public static PrefabRotation fromRotation(Rotation rotation) { return values()[rotation.ordinal()]; }

    public int x(int x, int z) { return switch (this) { case ROTATION_0 -> x; case ROTATION_90 -> -z; case ROTATION_180 -> -x; case ROTATION_270 -> z; }; }

    public int z(int x, int z) { return switch (this) { case ROTATION_0 -> z; case ROTATION_90 -> x; case ROTATION_180 -> -z; case ROTATION_270 -> -x; }; }
}
