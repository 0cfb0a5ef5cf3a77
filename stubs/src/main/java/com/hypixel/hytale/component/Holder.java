// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components of an entity that is not (yet) in a store. */
public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }

    public <T> void putComponent(ComponentType<ECS, T> type, T component) { components.put(type, component); }
}
