// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Map;

/** Handle of one component class in a store; as a query it matches entities that hold it. */
public final class ComponentType<ECS, T> implements Query<ECS> {
    @Override
    public boolean test(Map<ComponentType<ECS, ?>, Object> components) { return components.containsKey(this); }
}
