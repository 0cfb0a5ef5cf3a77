// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;

import java.util.Map;

/** Selects entities by the components they hold. */
public interface Query<ECS> {
    boolean test(Map<ComponentType<ECS, ?>, Object> components);
}
