/*
 * Tests the Underward effect and the Underpearl in the flat world "default", on a server set to
 * underwardCharges 3. The first test adds the effect to the operator and deals four hits of 5
 * directly through the entity store, reading Health after each hit. The second throws a pearl and
 * waits for the thrower to be moved to where it landed. Both use the same operator, with no order
 * set between the tests.
 */
package de.fenmenex.under;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Jobs 21 and 22 in the flat world "default". */
class UnderwardAndPearlTest {
    static PlayerRef op;

    @BeforeAll
    static void startServer() throws Exception {
        op = UnderServer.start("config.json", "{\"underwardCharges\": 3, \"autoCreateWorld\": false}");
    }

    @Test
    void underwardCancelsUnderwardChargesHitsThenWearsOff() {
        World w = op.getWorld();
        Store<EntityStore> s = w.getEntityStore().getStore();
        Ref<EntityStore> me = op.getReference();
        // The component is fetched on the world's thread, and the effect is added to it.
        EffectControllerComponent effects = w.call(() -> s.getComponent(me, EffectControllerComponent.getComponentType()));
        effects.addEffect(EntityEffect.getAssetMap().getIndex("FenmenexUnderward"));
        List<Float> health = new ArrayList<>();
        // With 3 charges the first three hits are cancelled and the fourth takes Health from 100
        // to 95, after which the effect is gone.
        for (int hit = 0; hit < 4; hit++) {
            health.add(w.call(() -> {
                s.invoke(me, new Damage(null, DamageCause.PHYSICAL, 5f));
                // Reads Health right after each hit, inside the same world call.
                return s.getComponent(me, EntityStatMap.getComponentType()).get(EntityStatType.getAssetMap().getIndex("Health")).get();
            }));
        }
        assertEquals(List.of(100f, 100f, 100f, 95f), health);
        assertEquals(0, effects.getActiveEffectIndexes().length);
    }

    @Test
    void aLandedPearlIsRemovedAndItsThrowerArrivesWhereItLay() throws Exception {
        // The operator stands at 0.5,64,0.5, so a z below 0 shows the teleport happened.
        op.look(0f, 0.3f);
        Ref<EntityStore> pearl = op.throwProjectile("FenmenexUnderpearl");
        UnderServer.await("thrower teleported", () -> op.getPosition().z < 0);
        // The landed pearl entity must have been removed.
        assertFalse(pearl.isValid());
        Vector3d at = op.getPosition();
        assertEquals(0.5, at.x, 1e-6);
        assertEquals(64.38, at.y, 0.01); // 0.2 above the pearl, which lay on the stone of y 63
        assertEquals(-12.49, at.z, 0.01);
    }
}
