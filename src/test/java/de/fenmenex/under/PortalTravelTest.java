/*
 * Checks portal travel from "default" into the Under and back through the Under's return gate, on
 * a server with a 1-second portal cooldown, spawnProtectRadius 0 and underrock dropping in the
 * Under. The tests run in @Order and share state: gateY is found in the first test and used by the
 * second, and guest joins in the second and builds in the third. Portals are built with
 * PortalBuildTest.frame, and portals.json is read to see where an entry was recorded.
 */
package de.fenmenex.under;

import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 17: portal travel both ways; and an Under opened by spawnProtectRadius 0 and underrockDropInUnder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortalTravelTest {
    static PlayerRef op, guest;
    static World home, under;
    /**
     * Y of the return gate's lowest portal block, found by the first test.
     */
    static int gateY;

    @BeforeAll
    static void startServer() throws Exception {
        op = UnderServer.start("config.json",
                "{\"portalCooldownSeconds\": 1, \"spawnProtectRadius\": 0, \"underrockDropChance\": 1.0, \"underrockDropInUnder\": true}");
        home = UnderServer.awaitWorld("default");
        under = UnderServer.awaitWorld("under");
    }

    /** The lowest portal block in the Under's spawn column, or -1. */
    static int gate() {
        // Scans upward through y 100 to 180 in the spawn column 25000/25000, so the first hit is
        // the lowest; -1 means no gate yet.
        for (int y = 100; y <= 180; y++) if ("FenmenexUnderportal".equals(UnderServer.blockAt(under, 25000, y, 25000))) return y;
        return -1;
    }

    @Test
    @Order(1)
    void aPortalLeadsToTheUndersSpawnAndItsGateBackBesideTheEntry() throws Exception {
        // A closed 2 x 3 frame along x leaves the opening at x 10 to 11, y 64 to 66, z 5.
        PortalBuildTest.frame(op, 10, 64, 5, true, 2, 3, true);
        UnderServer.await("lit", () -> "FenmenexUnderportal".equals(UnderServer.blockAt(home, 10, 64, 5)));
        // Stepping into the opening must send the operator to the Under's spawn point.
        op.moveTo(10.5, 64, 5.5);
        UnderServer.await("arrival in the Under", () -> op.getWorld() == under);
        assertEquals(under.getWorldConfig().getSpawnProvider().getSpawnPoint(under, null).getPosition(), op.getPosition());
        // The remembered spot is the block 10,64,6, one z past the portal at z 5, keyed by the
        // player's uuid.
        assertEquals(JsonParser.parseString("{\"" + op.getUuid() + "\": {\"world\": \"default\", \"x\": 10, \"y\": 64, \"z\": 6}}"),
                JsonParser.parseString(UnderServer.read("portals.json")));
        // The gate appears some time after arrival; the assignment inside the condition keeps the
        // y of the scan that found it.
        UnderServer.await("the return gate", () -> (gateY = gate()) > 0);
        op.moveTo(25000.5, gateY, 25000.5);
        UnderServer.await("arrival at home", () -> op.getWorld() == home);
        // The return lands on the centre of the remembered block: 10 + 0.5, 64, 6 + 0.5.
        assertEquals(new Vector3d(10.5, 64, 6.5), op.getPosition());
    }

    @Test
    @Order(2)
    void withoutARememberedSpotTheGateLeadsToTheReturnWorldsSpawnWhoseArrivalPortalDoesNotSendBack() throws Exception {
        // This 1 x 2 portal's opening holds 0.5,64,0.5, where the guest is expected to arrive.
        PortalBuildTest.frame(op, 0, 64, 0, true, 1, 2, true);
        UnderServer.await("lit", () -> "FenmenexUnderportal".equals(UnderServer.blockAt(home, 0, 64, 0)));
        // The guest starts inside the gate with no entry in portals.json.
        guest = UnderServer.join("Guest", "under", new Vector3d(25000.5, gateY, 25000.5), false);
        UnderServer.await("arrival at home", () -> guest.getWorld() == home);
        assertEquals(new Vector3d(0.5, 64, 0.5), guest.getPosition());
        // Standing still in the arrival portal past the 1-second cooldown must not send the guest
        // back.
        Thread.sleep(1500);
        assertSame(home, guest.getWorld());
        // Only leaving the portal and walking in again sends the guest on into the Under.
        guest.moveTo(2.5, 64, 0.5);
        Thread.sleep(300);
        guest.moveTo(0.5, 64, 0.5);
        UnderServer.await("arrival in the Under", () -> guest.getWorld() == under);
    }

    @Test
    @Order(3)
    void withRadiusZeroAndDropInUnderAnyoneBuildsAtTheSpawnAndBreaksDropUnderrock() {
        // Radius 0 lets a non-operator build in the spawn column; with underrockDropInUnder the
        // break drops at block centre 25000.5,190.5,25000.5, and no protection message is sent.
        assertTrue(guest.placeBlock(25000, 190, 25000, "Rock_Stone"));
        assertTrue(guest.breakBlock(25000, 190, 25000));
        assertEquals(List.of(new Vector3d(25000.5, 190.5, 25000.5)), PortalBuildTest.drops(under));
        assertEquals(List.of(), guest.getMessages());
    }
}
