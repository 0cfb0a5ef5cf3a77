// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity to move it; the world moves it on its next tick, into another world if need be. */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();
    private final World world;
    private final Transform transform;

    private Teleport(World world, Transform transform) {
        this.world = world;
        this.transform = transform;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createForPlayer(World world, Transform transform) { return new Teleport(world, transform); }

    public World getWorld() { return world; }

    public Transform getTransform() { return transform; }
}
