// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

/** Reference to one entity of a store; valid while the entity is in it. One object per entity. */
public final class Ref<ECS> {
    private final Store<ECS> store;
    volatile boolean valid = true;

    Ref(Store<ECS> store) { this.store = store; }

    public Store<ECS> getStore() { return store; }

    public boolean isValid() { return valid; }
}
