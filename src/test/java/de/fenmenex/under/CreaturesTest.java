/*
 * Checks the Under's creatures on a server started with the roles pack, pearlTeleport off, one
 * guard anchor already saved, and the Under at seed 1. A second player joins on the spawn island
 * and acts as the target. The tests share both players and run in order. An @AfterEach step
 * removes every NPC, so each spawn starts from an empty store. spawn relies on that: it returns
 * the first NPC it finds. spawnAt places NPCs directly, bypassing the command.
 */
package de.fenmenex.under;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 18 to 20 on the spawn island of the Under (seed 1, flat ground at y 146 near x/z 24994), and pearlTeleport false. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CreaturesTest {
    static final float EYES = (float) Math.atan2(1.6, 3); // pitch from 3 blocks away at the eyes (3.2 above the feet)
    static PlayerRef op, steve;
    static World under;

    @BeforeAll
    static void startServer() throws Exception {
        // The guards.json entry 1:2:3 is there to check, in the guard test, that existing anchors
        // are kept when a new one is added.
        op = UnderServer.start(new Path[]{UnderServer.pack("roles")}, "config.json", "{\"pearlTeleport\": false}",
                "guards.json", "{\"old-guard\": \"1:2:3\"}", "universe/worlds/under/config.json", "{\"Seed\": 1}");
        under = UnderServer.awaitWorld("under");
        steve = UnderServer.join("Steve", "under", new Vector3d(24994.5, 147, 24994.5), true);
    }

    @AfterEach
    void removeNpcs() {
        // Without this cleanup, spawn could return an NPC left over from an earlier test, since it
        // takes the first ref.
        under.call(() -> { store().getRefs(NPCEntity.getComponentType()).forEach(r -> store().removeEntity(r, RemoveReason.REMOVE)); return null; });
    }

    static Store<EntityStore> store() { return under.getEntityStore().getStore(); }

    static Ref<EntityStore> spawn(String name) throws InterruptedException {
        steve.command("/gunder spawn " + name);
        UnderServer.await(name, () -> !under.call(() -> store().getRefs(NPCEntity.getComponentType())).isEmpty());
        return under.call(() -> store().getRefs(NPCEntity.getComponentType()).get(0));
    }

    static Ref<EntityStore> spawnAt(String role, double y, double z) {
        // Bypasses /gunder spawn, so any registration of these NPCs comes from the plugin's own
        // checks rather than from the command. The rotation of pi turns them to face +z.
        return under.call(() -> NPCPlugin.get().spawnEntity(store(), NPCPlugin.get().getIndex(role),
                new Vector3d(24996.5, y, z), new Rotation3f(0, (float) Math.PI, 0), null, null).first());
    }

    static float health(Ref<EntityStore> r) {
        return under.call(() -> store().getComponent(r, EntityStatMap.getComponentType()).get(EntityStatType.getAssetMap().getIndex("Health")).get());
    }

    /**
     * The position is read on the world's thread and returned as a new vector.
     */
    static Vector3d pos(Ref<EntityStore> r) { return under.call(() -> new Vector3d(store().getComponent(r, TransformComponent.getComponentType()).getPosition())); }

    @Test
    @Order(1)
    void withPearlTeleportOffALandedPearlIsRemovedAndTheThrowerStays() throws Exception {
        // The operator stays in the default world at 0.5, 64, 0.5 and throws the pearl slightly
        // downward so that it lands.
        op.look(0f, 0.3f);
        Ref<EntityStore> pearl = op.throwProjectile("FenmenexUnderpearl");
        UnderServer.await("pearl removed", () -> !pearl.isValid());
        // Gives a teleport time to happen before the position check, in case one is wrongly
        // triggered.
        Thread.sleep(200);
        assertEquals(new Vector3d(0.5, 64, 0.5), op.getPosition());
    }

    @Test
    @Order(2)
    void anUndermanStaredAtInFrontIsProvokedAndBlinksTowardsAFarPlayer() throws Exception {
        steve.look(0f, 0f); // at its body, not its eyes
        Ref<EntityStore> man = spawn("underman");
        // Spawned 3 blocks in front of the player, who looks to -z: 24994.5 minus 3 gives z
        // 24991.5.
        assertEquals(new Vector3d(24994.5, 147, 24991.5), pos(man));
        Thread.sleep(1000);
        // Now stands 3 blocks past the underman and looks back at its eyes, checking that a stare
        // from behind it does not provoke.
        steve.moveTo(24994.5, 147, 24988.5); // behind it, staring at its eyes
        steve.look((float) Math.PI, EYES);
        Thread.sleep(1000);
        // Full health means no provocation happened.
        assertEquals(100f, health(man));
        steve.moveTo(24994.5, 147, 24994.5);
        steve.look(0f, EYES);
        // Back in front and staring at the eyes, the stare provokes. Provocation shows as a tiny
        // health loss.
        UnderServer.await("provoked", () -> health(man) < 100f);
        Thread.sleep(1500); // still staring: one tiny hit per 5 s
        assertEquals(99.99f, health(man), 1e-4);
        steve.moveTo(24994.5, 142, 25009.5); // 18.7 blocks away
        // The blink brings the underman within 16 blocks of a player who moved out of that range.
        UnderServer.await("blinked towards the player", () -> pos(man).distance(steve.getPosition()) < 16);
    }

    @Test
    @Order(3)
    void aProjectileHitMakesAnUndermanBlinkAndIsCancelled() throws Exception {
        steve.moveTo(24996.5, 147, 25001.5);
        steve.look(0f, 0f);
        Ref<EntityStore> man = spawn("underman");
        Ref<EntityStore> arrow = steve.throwProjectile("Arrow");
        UnderServer.await("hit", () -> !arrow.isValid());
        // The underman no longer stands where it spawned, 3 blocks in front at z 24998.5, so the
        // hit made it blink away.
        assertNotEquals(new Vector3d(24996.5, 147, 24998.5), pos(man));
        // The hit is cancelled, so no damage lands.
        assertEquals(100f, health(man));
    }

    @Test
    @Order(4)
    void theCensusRemovesFallenNpcsOfThePluginAndRegistersUndermen() throws Exception {
        // Two spectres that differ only in height (79 and 81), a role of the base game at 79, and
        // an underman that never went through the command.
        Ref<EntityStore> fallen = spawnAt("FenmenexSpectre", 79, 24990.5), above = spawnAt("FenmenexSpectre", 81, 24990.5),
                other = spawnAt("Kweebec", 79, 24990.5), man = spawnAt("FenmenexUnderman", 147, 24998.5);
        steve.moveTo(24996.5, 147, 25001.5);
        steve.look(0f, EYES);
        // Only the spectre at y 79 is removed. The one at 81 and the non-plugin role at 79 both
        // stay.
        UnderServer.await("census", () -> !fallen.isValid());
        assertTrue(above.isValid() && other.isValid());
        // The underman placed directly is picked up by the census and then provoked by the stare
        // like any other.
        UnderServer.await("registered and provoked", () -> health(man) < 100f);
    }

    @Test
    @Order(5)
    void aGuardIsProvokedNearItsAnchorLandsBesideThePlayerAndHitsFiveTimesHarder() throws Exception {
        steve.moveTo(24993.5, 147, 24998.5);
        steve.look(0f, 0f);
        // Spawned 3 blocks in front at z 24995.5. Its anchor is saved as the block
        // 24993:147:24995.
        Ref<EntityStore> guard = spawn("guard");
        assertEquals(600f, health(guard));
        UnderServer.await("provoked", () -> health(guard) < 600f);
        var anchors = JsonParser.parseString(UnderServer.read("guards.json")).getAsJsonObject();
        // Sorting the saved values makes the check independent of key names and order. The old
        // 1:2:3 anchor sits beside the new one.
        assertEquals(List.of("1:2:3", "24993:147:24995"), anchors.entrySet().stream().map(e -> e.getValue().getAsString()).sorted().toList());
        Thread.sleep(3000); // provoked at most every 5 s
        // After 3 s only the first 0.01 loss has landed.
        assertEquals(599.99f, health(guard), 1e-4);
        steve.moveTo(24993.5, 147, 25020.5); // 25 blocks from the anchor
        Thread.sleep(5500);
        // Out of range, no further provocation happens.
        assertEquals(599.99f, health(guard), 1e-4);
        // The guard has not moved from its spawn spot either.
        assertEquals(new Vector3d(24993.5, 147, 24995.5), pos(guard));
        steve.moveTo(24993.5, 144, 25007.5); // 12.5 blocks from the anchor
        // Within range of the anchor again, the guard closes in and lands within 4.5 blocks of the
        // player.
        UnderServer.await("landed beside the player", () -> pos(guard).distance(steve.getPosition()) < 4.5);
        Vector3d g = pos(guard), p = steve.getPosition();
        // The horizontal gap is expected to be 2.5 blocks, give or take 0.75.
        assertEquals(2.5, Math.hypot(g.x - p.x, g.z - p.z), 0.75);
        assertEquals(599.98f, health(guard), 1e-4); // provoked again
        // A 2-point physical hit with the guard as source. The test expects it to leave the player
        // at 90 health, matching the five-fold hit named in the test.
        under.call(() -> { store().invoke(steve.getReference(), new Damage(new Damage.EntitySource(guard), DamageCause.PHYSICAL, 2f)); return null; });
        assertEquals(90f, under.call(() -> store().getComponent(steve.getReference(), EntityStatMap.getComponentType())
                .get(EntityStatType.getAssetMap().getIndex("Health")).get()));
    }
}
