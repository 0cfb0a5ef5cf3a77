/*
 * Drives the /gunder subcommands the way an operator types them, on one server started once for
 * the whole class. The tests run in a fixed order and build on each other: status and refusals
 * while no Under exists, then create, tp, the return gate, back, and NPC spawning. The static
 * fields carry state between tests. under stays null until the create test fills it, so the gate
 * helpers only work from that test on. say clears the player's messages before each command, so
 * its final count holds only that command's answers.
 */
package de.fenmenex.under;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 4 and 6 to 10: /gunder create, tp, gate, back, status and spawn, as an operator types them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    static PlayerRef op;
    static World under;

    @BeforeAll
    static void startServer() throws Exception {
        op = UnderServer.start("config.json", "{\"autoCreateWorld\": false}", "chorus.json", "{\"under\": {\"25010:150:25010\": 0}}");
    }

    /** Runs the command and awaits the answers, in this order. */
    static void say(PlayerRef player, String command, String... answers) throws InterruptedException {
        // Clearing first keeps answers to earlier commands out of the count below.
        player.getMessages().clear();
        player.command(command);
        for (String a : answers) UnderServer.awaitMessage(player, a);
        // Any extra answer beyond the expected ones fails here, and the failure text lists every
        // message received.
        assertEquals(answers.length, player.getMessages().size(), player.getMessages().toString());
    }

    /** The lowest portal block of the spawn column, less one: where the gate stands; -1 if none. */
    static int gateY() {
        // Scans y 100 to 180, the island band that status reports. If the lowest portal block sits
        // at 150, this returns 149, the bottom row of the frame.
        for (int y = 100; y <= 180; y++) if ("FenmenexUnderportal".equals(UnderServer.blockAt(under, 25000, y, 25000))) return y - 1;
        return -1;
    }

    /** The gate plane from the top, then the row in front from the floor up (r rock, p portal, s stone, . empty). */
    static String gate(int y) {
        StringBuilder s = new StringBuilder();
        // Five rows of four blocks at z 25000, read top to bottom, then three rows of four at z
        // 25001, read bottom to top. That gives 32 characters in all.
        for (int dy = 4; dy >= 0; dy--) for (int x = 24999; x <= 25002; x++) s.append(code(x, y + dy, 25000));
        for (int dy = 0; dy <= 2; dy++) for (int x = 24999; x <= 25002; x++) s.append(code(x, y + dy, 25001));
        return s.toString();
    }

    static char code(int x, int y, int z) {
        String id = UnderServer.blockAt(under, x, y, z);
        // The prefix is stripped and the first letter kept, so FenmenexUnderrock gives 'r' and
        // FenmenexUnderportal gives 'p'. An id without the prefix is reduced to its own first
        // letter.
        return "Empty".equals(id) ? '.' : id.replace("FenmenexUnder", "").charAt(0);
    }

    static void at(String world, double x, double y, double z) throws InterruptedException {
        // Waits for the world switch before comparing, because the position is only meaningful in
        // the new world. The comparison is exact, not within a tolerance.
        UnderServer.await("player in " + world, () -> op.getWorld().getName().equals(world));
        assertEquals(new Vector3d(x, y, z), op.getPosition());
    }

    @Test
    @Order(1)
    void withoutTheUnderStatusSaysSoAndTpGateAndBackRefuse() throws Exception {
        // Waits for the last status line, then matches the whole reply at once. \d+ stands in for
        // the asset indices, which can differ from run to run.
        op.command("/gunder status");
        UnderServer.awaitMessage(op, "Block 'FenmenexUnderportal'");
        assertTrue(String.join("\n", op.getMessages()).matches("=== The Under ===\nWorld 'under': not created/loaded\n"
                + "Islands Y:100-180 size=0.014 density=0.3\nGenerator patched: false\nEnvironment 'FenmenexEnvUnder': ok \\(#\\d+\\)\n"
                + "Block 'FenmenexUnderstone': ok \\(#\\d+\\)\nBlock 'FenmenexUnderrock': ok \\(#\\d+\\)\nBlock 'FenmenexUnderportal': ok \\(#\\d+\\)"),
                op.getMessages().toString());
        // Without the Under, tp and gate both refuse. back has nothing to return to, because no
        // world switch has happened yet.
        say(op, "/gunder tp", "The Under does not exist yet. Use /gunder create");
        say(op, "/gunder gate", "The Under does not exist yet.");
        say(op, "/gunder back", "No previous world.");
    }

    @Test
    @Order(2)
    void createMakesLoadsAndSetsUpTheUnderOnce() throws Exception {
        // A non-operator in the default world, used to check that create is refused.
        PlayerRef guest = UnderServer.join("Guest", "default", new Vector3d(9, 64, 9), false);
        say(guest, "/gunder create", "OP only.");
        say(op, "/gunder create", "Creating the Under...", "The Under is ready. Use /gunder tp");
        // Stored in the static field so that the later tests and the gate helpers can reach the
        // new world.
        under = Universe.get().getWorld("under");
        assertTrue(Files.readString(Path.of("universe/worlds/under/config.json")).contains("\"Seed\""));
        assertFalse(UnderServer.read("chorus.json").contains("under"));
        AutoCreateTest.assertSetUp(op, under);
        // A second create does nothing and only reports that the world exists.
        say(op, "/gunder create", "The Under already exists. Use /gunder tp");
    }

    @Test
    @Order(3)
    void tpTakesThePlayerToTheSpawnWhereTheReturnGateAppears() throws Exception {
        say(op, "/gunder tp", "Entering the Under...");
        at("under", 25000.5, 148, 25001.5);
        // The gate is built after arrival, so the test polls until the portal shows up.
        UnderServer.await("return gate", () -> gateY() >= 0);
        // Reads as a rock frame four wide and five high with a 2 x 3 portal inside. In front of it
        // lies a row of four stone at the gate's base height, with two empty rows above that row.
        assertEquals("rrrrrpprrpprrpprrrrrssss........", gate(gateY()));
    }

    @Test
    @Order(4)
    void gateRebuildsTheGateOnlyWhereTheArrivalIsLoaded() throws Exception {
        int y = gateY();
        // Breaks the top-left corner of the frame, so the rebuild has something to restore.
        assertTrue(op.breakBlock(24999, y + 4, 25000));
        op.getMessages().clear();
        op.command("/gunder gate");
        UnderServer.awaitMessage(op, "Return gate rebuilt at 25000,");
        // The greedy pattern captures the number between the last two commas of the reply. For
        // "Return gate rebuilt at 25000,149,25000" that is the y, 149.
        int rebuilt = Integer.parseInt(op.getMessages().get(0).replaceAll(".*,(\\d+),.*", "$1"));
        assertEquals("rrrrrpprrpprrpprrrrrssss........", gate(rebuilt));
        assertEquals(rebuilt, gateY());
        say(op, "/gunder back", "Returning to 'default'...");
        // Once the player has left, the arrival chunk unloads and blockAt returns null there. That
        // is the state the next gate command must refuse.
        UnderServer.await("arrival unloaded", () -> UnderServer.blockAt(under, 25000, 150, 25000) == null);
        say(op, "/gunder gate", "Could not place the gate \u2014 the arrival chunks are not loaded. Go there first.");
    }

    @Test
    @Order(5)
    void backSwitchesBetweenTheTwoWorldsAndDropsOneNoLongerLoaded() throws Exception {
        // back swaps between the current and the previous world, so each use flips the player
        // between the two.
        say(op, "/gunder back", "Returning to 'under'...");
        at("under", 25000.5, 148, 25001.5);
        say(op, "/gunder back", "Returning to 'default'...");
        at("default", 0.5, 64, 0.5);
        // Removing the Under makes the remembered world unavailable. The first back reports it as
        // not loaded and forgets it, so the second back finds no previous world.
        Universe.get().removeWorld("under");
        say(op, "/gunder back", "Previous world not loaded.");
        say(op, "/gunder back", "No previous world.");
    }

    /** Health, yaw and whether it stands 3 blocks in front of the player at 0.5/64/0.5 looking to -z (1) of an NPC of the role. */
    static float[] npc(String role) {
        // Runs on the world's thread through call. It prefers an NPC of the role standing exactly
        // at 0.5, 64, -2.5. If none stands there, it returns the last one of that role it met.
        World world = op.getWorld();
        return world.call(() -> {
            Store<EntityStore> s = world.getEntityStore().getStore();
            float[] found = null;
            for (var r : s.getRefs(NPCEntity.getComponentType())) {
                if (!s.getComponent(r, NPCEntity.getComponentType()).getRoleName().equals(role)) continue;
                TransformComponent t = s.getComponent(r, TransformComponent.getComponentType());
                boolean inFront = t.getPosition().equals(new Vector3d(0.5, 64, -2.5));
                found = new float[]{s.getComponent(r, EntityStatMap.getComponentType()).get(EntityStatType.getAssetMap().getIndex("Health")).get(),
                        t.getRotation().yaw(), inFront ? 1 : 0};
                if (inFront) return found;
            }
            return found;
        });
    }

    @Test
    @Order(6)
    void spawnPutsEachCandidateInFrontFacingThePlayer() throws Exception {
        say(op, "/gunder spawn underman", "Spawned underman (FenmenexUnderman).");
        // Tilts the view up by atan2(1.6, 3), the same eye-height angle CreaturesTest uses, so the
        // player stares at the underman's eyes from 3 blocks and provokes it.
        op.look(0f, (float) Math.atan2(1.6, 3));
        UnderServer.await("the registered underman provoked", () -> npc("FenmenexUnderman")[0] < 100f);
        // Looking level again keeps the spawns that follow from being provoked by the stare.
        op.look(0f, 0f);
        // GUARD in capitals still resolves to guard, so candidate names are matched without regard
        // to case.
        say(op, "/gunder spawn GUARD", "Spawned guard (FenmenexUnderguard).");
        say(op, "/gunder spawn spectre", "Spawned spectre (FenmenexSpectre).");
        say(op, "/gunder spawn brute", "Spawned brute (Void_Spawn).");
        float pi = (float) Math.PI;
        // A yaw of pi faces the NPC back towards the player, who looks to -z. The guard has 600
        // health and the others 100.
        assertArrayEquals(new float[]{600, pi, 1}, npc("FenmenexUnderguard"));
        assertArrayEquals(new float[]{100, pi, 1}, npc("FenmenexSpectre"));
        assertArrayEquals(new float[]{100, pi, 1}, npc("Void_Spawn"));
        say(op, "/gunder spawn ghost", "Unknown candidate. Use: underman, guard, spectre, brute");
    }
}
