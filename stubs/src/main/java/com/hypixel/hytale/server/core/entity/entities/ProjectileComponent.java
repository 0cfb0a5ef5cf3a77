// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.UUID;

/** A thrown projectile: its asset, its thrower, its velocity per tick, and whether it has landed. */
public class ProjectileComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ProjectileComponent> TYPE = new ComponentType<>();
    private final String projectileAssetName;
    private final UUID creatorUuid;
    private final Vector3d velocity;
    private volatile boolean onGround;

    public ProjectileComponent(String projectileAssetName, UUID creatorUuid, Vector3d velocity) {
        this.projectileAssetName = projectileAssetName;
        this.creatorUuid = creatorUuid;
        this.velocity = velocity;
    }

    public static ComponentType<EntityStore, ProjectileComponent> getComponentType() { return TYPE; }

    public String getProjectileAssetName() { return projectileAssetName; }

    public UUID getCreatorUuid() { return creatorUuid; }

    public Vector3d getVelocity() { return velocity; }

    public boolean isOnGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }
}
