// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.spatial;

import java.util.function.Supplier;

/** Resource that answers which elements stand near a point. */
public class SpatialResource<T, ECS> {
    private final SpatialStructure<T> structure;

    public SpatialResource(Supplier<java.util.Map<T, org.joml.Vector3d>> positions) { this.structure = new SpatialStructure<>(positions); }

    public SpatialStructure<T> getSpatialStructure() { return structure; }
}
