// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Map;

/** A set of component types; the empty one matches every entity. */
public class Archetype<ECS> implements Query<ECS> {
    private static final Archetype<?> EMPTY = new Archetype<>();

    @SuppressWarnings("unchecked")
    public static <ECS> Archetype<ECS> empty() { return (Archetype<ECS>) EMPTY; }

    @Override
    public boolean test(Map<ComponentType<ECS, ?>, Object> components) { return true; }
}
