// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

/** What an entity looks at: its eyes (1.6 above its feet) and facing; players are 1.8 tall, NPCs 3.6. */
public final class TargetUtil {
    private static final double EYE_HEIGHT = 1.6;

    private TargetUtil() {}

    public static Transform getLook(Ref<EntityStore> entity, Store<EntityStore> store) {
        TransformComponent transform = store.getComponent(entity, TransformComponent.getComponentType());
        return new Transform(new Vector3d(transform.getPosition()).add(0, EYE_HEIGHT, 0), transform.getRotation());
    }

    /** The nearest player or NPC whose box the look meets within range, or null. */
    public static Ref<EntityStore> getTargetEntity(Ref<EntityStore> entity, float range, Store<EntityStore> store) {
        Transform look = getLook(entity, store);
        Vector3d from = look.getPosition(), dir = look.getDirection();
        Ref<EntityStore> best = null;
        double bestDistance = range;
        for (Ref<EntityStore> other : store.getRefs(TransformComponent.getComponentType())) {
            boolean npc = store.getComponent(other, NPCEntity.getComponentType()) != null;
            if (other == entity || (!npc && store.getComponent(other, PlayerRef.getComponentType()) == null)) continue;
            Vector3d p = store.getComponent(other, TransformComponent.getComponentType()).getPosition();
            double[] min = {p.x - 0.5, p.y, p.z - 0.5}, max = {p.x + 0.5, p.y + (npc ? 3.6 : 1.8), p.z + 0.5};
            double[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z};
            double near = 0, far = bestDistance;
            for (int axis = 0; axis < 3 && near <= far; axis++) {
                if (Math.abs(d[axis]) < 1e-9) {
                    if (o[axis] < min[axis] || o[axis] > max[axis]) near = far + 1;
                    continue;
                }
                double t1 = (min[axis] - o[axis]) / d[axis], t2 = (max[axis] - o[axis]) / d[axis];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            if (near <= far) {
                best = other;
                bestDistance = near;
            }
        }
        return best;
    }
}
