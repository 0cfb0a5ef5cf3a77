// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<ECS> implements Dependency<ECS> {
    /** Run after the server's own systems. */
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
