// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

import java.util.List;

/** A batch of entities handed to systems and to forEachChunk. */
public class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) { this.store = store; this.refs = refs; }

    public int size() { return refs.size(); }

    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }

    public <T> T getComponent(int index, ComponentType<ECS, T> type) { return store.getComponent(refs.get(index), type); }
}
