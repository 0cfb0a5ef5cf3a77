// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

/** Handed to systems next to the store; gives the store's owner. */
public class CommandBuffer<ECS> {
    private final Store<ECS> store;

    CommandBuffer(Store<ECS> store) { this.store = store; }

    public ECS getExternalData() { return store.getExternalData(); }

    public Store<ECS> getStore() { return store; }
}
