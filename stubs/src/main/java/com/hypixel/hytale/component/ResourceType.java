// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

import java.util.function.Function;

/** Handle of a per-store resource, made on first use by its factory. */
public final class ResourceType<ECS, T> {
    final Function<Store<ECS>, T> factory;

    public ResourceType(Function<Store<ECS>, T> factory) { this.factory = factory; }
}
