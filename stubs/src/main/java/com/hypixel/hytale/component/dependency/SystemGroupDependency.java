// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.SystemGroup;

public class SystemGroupDependency<ECS> implements Dependency<ECS> {
    public SystemGroupDependency(Order order, SystemGroup<ECS> group) {
    }
}
