// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A hit on an entity: raised through the systems, then applied to Health unless cancelled. */
public class Damage extends CancellableEcsEvent {
    private final Source source;
    private float amount;

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.amount = amount;
    }

    public Source getSource() { return source; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    /** Where a hit comes from. */
    public abstract static class Source {
    }

    /** A hit dealt by an entity. */
    public static class EntitySource extends Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }

    /** A hit by a projectile; the attacker is its thrower. */
    public static class ProjectileSource extends EntitySource {
        public ProjectileSource(Ref<EntityStore> thrower) { super(thrower); }
    }
}
