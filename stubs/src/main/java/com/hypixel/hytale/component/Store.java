// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/** The entities of one owner (a world's entity store or chunk store) with their components. */
public class Store<ECS> {
    private final ECS externalData;
    private final Supplier<List<EntityEventSystem<ECS, ?>>> systems;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new ConcurrentHashMap<>();
    private final Map<ResourceType<ECS, ?>, Object> resources = new ConcurrentHashMap<>();

    public Store(ECS externalData, Supplier<List<EntityEventSystem<ECS, ?>>> systems) {
        this.externalData = externalData;
        this.systems = systems;
    }

    public ECS getExternalData() { return externalData; }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        return ref;
    }

    public void addEntities(Holder<ECS>[] holders, AddReason reason) {
        for (Holder<ECS> holder : holders) addEntity(holder, reason);
    }

    /** Takes the entity out of this store, handing back its components. */
    public Holder<ECS> removeEntity(Ref<ECS> ref, RemoveReason reason) {
        Map<ComponentType<ECS, ?>, Object> components = entities.remove(ref);
        if (components == null) throw new IllegalStateException("entity is not in this store");
        ref.valid = false;
        Holder<ECS> holder = new Holder<>();
        holder.components.putAll(components);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) { putComponent(ref, type, component); }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("entity is not in this store");
        components.put(type, component);
    }

    public void removeComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components != null) components.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS, T> type) {
        return (T) resources.computeIfAbsent(type, t -> type.factory.apply(this));
    }

    public List<Ref<ECS>> getRefs(Query<ECS> query) {
        List<Ref<ECS>> refs = new ArrayList<>();
        entities.forEach((ref, components) -> { if (query.test(components)) refs.add(ref); });
        return refs;
    }

    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        forEachChunk(Archetype.empty(), consumer);
    }

    /** All matching entities come as one chunk; nothing is called when none matches. */
    public void forEachChunk(Query<ECS> query, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<Ref<ECS>> refs = getRefs(query);
        if (!refs.isEmpty()) consumer.accept(new ArchetypeChunk<>(this, refs), new CommandBuffer<>(this));
    }

    /** Raises an event on one entity: every system of its type whose query matches handles it, in order. */
    @SuppressWarnings("unchecked")
    public void invoke(Ref<ECS> ref, Object event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, List.of(ref));
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        for (EntityEventSystem<ECS, ?> system : systems.get()) {
            Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
            if (components == null) return;
            if (system.getEventType().isInstance(event) && system.getQuery().test(components)) {
                ((EntityEventSystem<ECS, Object>) system).handle(0, chunk, this, buffer, event);
            }
        }
    }
}
