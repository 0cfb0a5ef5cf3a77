// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.dependency;

public class SystemDependency<ECS> implements Dependency<ECS> {
    public SystemDependency(Order order, Class<?> system) {
    }
}
