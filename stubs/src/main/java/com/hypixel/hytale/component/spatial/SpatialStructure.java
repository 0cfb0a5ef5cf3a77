// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.spatial;

import org.joml.Vector3d;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class SpatialStructure<T> {
    private final Supplier<Map<T, Vector3d>> positions;

    SpatialStructure(Supplier<Map<T, Vector3d>> positions) { this.positions = positions; }

    /** Appends every element within radius of center to out. */
    public void collect(Vector3d center, double radius, List<T> out) {
        positions.get().forEach((element, pos) -> { if (pos.distance(center) <= radius) out.add(element); });
    }
}
