/*
 * Exercises portal lighting, collapse and protection in "default" and build protection around the
 * Under's spawn, on a server with underrockDropChance 1.0. frame places an underrock ring block by
 * block through a player, opening reads back the ids inside the ring, and drops lists lying
 * underrock items; the plugin reacts after the action, so tests poll with UnderServer.await. The
 * players and worlds are static and shared across tests run in @Order, and the last test uses the
 * builder who joins in the third. PortalTravelTest reuses frame and drops.
 */
package de.fenmenex.under;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 13 to 16: ignition, collapse and protection of portals, spawn protection, underrock drop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortalBuildTest {
    /**
     * These are whole-opening id sets: LIT means every inner block is portal, EMPTY means every
     * inner block is "Empty".
     */
    static final Set<String> LIT = Set.of("FenmenexUnderportal"), EMPTY = Set.of("Empty");
    static PlayerRef op, guest, builder;
    static World home, under;

    @BeforeAll
    static void startServer() throws Exception {
        // A drop chance of 1.0 makes every break that can drop underrock actually drop it, so the
        // drop test can expect exact positions.
        op = UnderServer.start("config.json", "{\"underrockDropChance\": 1.0}");
        // The guest is not an operator and stands away from the frames built here.
        guest = UnderServer.join("Guest", "default", new Vector3d(0.5, 64, -20.5), false);
        home = UnderServer.awaitWorld("default");
        // Both worlds must exist before any test reads blocks from them.
        under = UnderServer.awaitWorld("under");
    }

    /** Underrock around the w x h opening with lower corner x, y, z, along x or z; an open frame lacks its last block. */
    static void frame(PlayerRef p, int x, int y, int z, boolean alongX, int w, int h, boolean closed) {
        // Each entry is an offset (i, j) from the opening's lower corner: i along the wall, j
        // upward.
        List<int[]> at = new ArrayList<>();
        // Bottom and top rows sit at j = -1 and j = h; the ring leaves out its four corners.
        for (int i = 0; i < w; i++) { at.add(new int[]{i, -1}); at.add(new int[]{i, h}); }
        // Side columns sit at i = -1 and i = w, so a 2 x 3 opening takes 4 + 6 = 10 blocks.
        for (int j = 0; j < h; j++) { at.add(new int[]{-1, j}); at.add(new int[]{w, j}); }
        // The last entry is the right side's top block (w, h - 1), for 2 x 3 the offset (2, 2), so
        // an open frame has a gap there.
        if (!closed) at.remove(at.size() - 1);
        // alongX moves i along x at a fixed z; otherwise i moves along z at a fixed x.
        for (int[] a : at) assertTrue(p.placeBlock(alongX ? x + a[0] : x, y + a[1], alongX ? z : z + a[0], "FenmenexUnderrock"));
    }

    /** The block ids inside the opening. */
    static Set<String> opening(World w, int x, int y, int z, boolean alongX, int width, int h) {
        Set<String> ids = new HashSet<>();
        // Ids are gathered into a set, so a result equal to LIT means every single block of the
        // opening is portal.
        for (int i = 0; i < width; i++) for (int j = 0; j < h; j++) ids.add(UnderServer.blockAt(w, alongX ? x + i : x, y + j, alongX ? z : z + i));
        return ids;
    }

    /** Positions of the underrock items lying in the world. */
    static List<Vector3d> drops(World w) {
        // Runs on the world's thread, keeps the item entities whose stack is FenmenexUnderrock,
        // and maps them to their positions.
        return w.call(() -> {
            Store<EntityStore> s = w.getEntityStore().getStore();
            return s.getRefs(ItemComponent.getComponentType()).stream()
                    .filter(r -> s.getComponent(r, ItemComponent.getComponentType()).getItemStack().getItemId().equals("FenmenexUnderrock"))
                    .map(r -> s.getComponent(r, TransformComponent.getComponentType()).getPosition()).toList();
        });
    }

    @Test
    @Order(1)
    void closingAFrameOfUnderrockFillsItsOpeningWithPortal() throws Exception {
        // An open 2 x 3 frame along x, a closed 1 x 2 along x and a closed 3 x 4 along z, so that
        // both sizes and both orientations light.
        frame(op, 20, 65, 0, true, 2, 3, false);
        frame(op, 0, 65, 10, true, 1, 2, true);
        frame(op, 10, 65, 10, false, 3, 4, true);
        UnderServer.await("both closed frames lit", () -> opening(home, 0, 65, 10, true, 1, 2).equals(LIT)
                && opening(home, 10, 65, 10, false, 3, 4).equals(LIT));
        // The open frame is checked only after the closed ones lit, which gives the plugin time to
        // have wrongly filled it.
        assertEquals(EMPTY, opening(home, 20, 65, 0, true, 2, 3));
    }

    @Test
    @Order(2)
    void breakingAFrameBlockCollapsesThePortalAndOnlyAnOpBreaksAPortalBlock() throws Exception {
        // Two equal 2 x 3 portals: the one at x 30 is for the collapse, the one at x 40 for the
        // protection.
        frame(op, 30, 65, 0, true, 2, 3, true);
        frame(op, 40, 65, 0, true, 2, 3, true);
        UnderServer.await("lit", () -> opening(home, 30, 65, 0, true, 2, 3).equals(LIT) && opening(home, 40, 65, 0, true, 2, 3).equals(LIT));
        // 40,66,0 lies inside the opening (i 0, j 1), so this is a portal block the guest may not
        // break.
        assertFalse(guest.breakBlock(40, 66, 0));
        // 30,64,0 is a bottom frame block (i 0, j -1); breaking it empties only the portal at x
        // 30, and the one at x 40 stays lit.
        assertTrue(guest.breakBlock(30, 64, 0));
        UnderServer.await("collapse", () -> opening(home, 30, 65, 0, true, 2, 3).equals(EMPTY));
        assertEquals(LIT, opening(home, 40, 65, 0, true, 2, 3));
        // Even the operator's break returns false here, yet the opening at x 40 empties
        // afterwards.
        assertFalse(op.breakBlock(40, 66, 0));
        UnderServer.await("the op's removal", () -> opening(home, 40, 65, 0, true, 2, 3).equals(EMPTY));
    }

    @Test
    @Order(3)
    void aroundTheUndersSpawnOnlyOpsBuild() throws Exception {
        // The builder is an operator and the visitor is not; both arrive at the same spawn.
        Vector3d spawn = new Vector3d(25000.5, 148, 25001.5);
        builder = UnderServer.join("Builder", "under", spawn, true);
        PlayerRef visitor = UnderServer.join("Visitor", "under", spawn, false);
        // The builder places a block inside the protected area, which the visitor then may not
        // break.
        assertTrue(builder.placeBlock(25008, 190, 24992, "Rock_Stone"));
        assertFalse(visitor.breakBlock(25008, 190, 24992));
        assertFalse(visitor.placeBlock(25000, 190, 25000, "Rock_Stone"));
        // Each refused action sends the visitor one protection message.
        assertEquals(List.of("The arrival area is protected.", "The arrival area is protected."), visitor.getMessages());
        // 25009/25000 lies outside the protected area, so the visitor may place and break there.
        assertTrue(visitor.placeBlock(25009, 190, 25000, "Rock_Stone"));
        assertTrue(visitor.breakBlock(25009, 190, 25000));
        assertTrue(builder.breakBlock(25008, 190, 24992));
        // The allowed actions added no messages, and the operator got none at all.
        assertEquals(2, visitor.getMessages().size());
        assertEquals(List.of(), builder.getMessages());
    }

    @Test
    @Order(4)
    void breakingOtherBlocksOutsideTheUnderDropsUnderrock() {
        // Breaking the ground at 5,63,-5 drops underrock at that block's centre (5.5, 63.5, -4.5);
        // the understone placed and broken beside it must drop none, hence one entry.
        assertTrue(op.breakBlock(5, 63, -5));
        assertTrue(op.placeBlock(6, 64, -5, "FenmenexUnderstone"));
        assertTrue(op.breakBlock(6, 64, -5));
        assertEquals(List.of(new Vector3d(5.5, 63.5, -4.5)), drops(home));
        // In the Under no underrock drops, because underrockDropInUnder is not set for this
        // server.
        assertTrue(builder.placeBlock(25020, 190, 25020, "Rock_Stone"));
        assertTrue(builder.breakBlock(25020, 190, 25020));
        assertEquals(List.of(), drops(under));
    }
}
