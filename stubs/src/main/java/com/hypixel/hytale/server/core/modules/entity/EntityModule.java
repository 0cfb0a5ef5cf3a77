// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.Map;

public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialResourceType =
            new ResourceType<>(store -> new SpatialResource<>(() -> {
                Map<Ref<EntityStore>, Vector3d> players = new HashMap<>();
                for (Ref<EntityStore> ref : store.getRefs(PlayerRef.getComponentType())) {
                    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                    if (transform != null) players.put(ref, new Vector3d(transform.getPosition()));
                }
                return players;
            }));

    public static EntityModule get() { return INSTANCE; }

    /** The players of a store by position. */
    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() { return playerSpatialResourceType; }
}
