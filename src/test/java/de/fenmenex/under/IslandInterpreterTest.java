/*
 * Checks the block rule of Island3DInterpreter, whose getThreshold gives 1 for solid and 0 for air
 * at a seed and position. The full instance passes 1.0 as its fourth argument and the none
 * instance 0.0. The last two arguments give the spawn island's centre, at x/z 0 and 500
 * respectively.
 */
package de.fenmenex.under;

import de.fenmenex.under.FenmenexUnder.Island3DInterpreter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules of the Under's island shape (job 11): band with its fades, the core at x/z 0, the spawn island. */
class IslandInterpreterTest {
    static final int MIN = 100, MAX = 180, MID = 140, SEED = 7;

    /** Share of solid blocks at height y over a 40 x 40 patch of columns from x/z 1000. */
    static double solid(Island3DInterpreter islands, int y) {
        int n = 0;
        // Each threshold is 0 or 1, so the cast and sum count solid blocks among the 1600 columns.
        for (int x = 1000; x < 1040; x++) for (int z = 1000; z < 1040; z++) n += (int) islands.getThreshold(SEED, x, z, y);
        return n / 1600.0;
    }

    @Test
    void theCutoffFadesToNothingAtTheBandsEndsAndNothingIsSolidOutside() {
        Island3DInterpreter full = new Island3DInterpreter(MIN, MAX, 0.05, 1.0, "under".hashCode(), 0, 0);
        // With the 1.0 argument the middle of the band, and a point 24 above its floor, are fully
        // solid. Halfway up the lower fade only some columns are, and the band's ends and beyond
        // have none.
        assertEquals(1.0, solid(full, MID));
        assertEquals(1.0, solid(full, MIN + 24));
        double fading = solid(full, MIN + 12);
        assertEquals(true, fading > 0 && fading < 1, "half-way through the lower fade: " + fading);
        for (int y : new int[]{MIN - 1, MIN, MAX, MAX + 1}) assertEquals(0.0, solid(full, y), "y " + y);
    }

    @Test
    void aSolidCoreStandsAtXz0AndTheSpawnIslandIsSolidAtItsMiddle() {
        Island3DInterpreter none = new Island3DInterpreter(MIN, MAX, 0.05, 0.0, "under".hashCode(), 500, 500);
        for (int y = MID - 1; y <= MID + 1; y++) {
            // The core near x/z 0 is solid at 2, -2 but not at 3, 0 for y 139 to 141, and is empty
            // by 142.
            assertEquals(1f, none.getThreshold(SEED, 2, -2, y));
            assertEquals(0f, none.getThreshold(SEED, 3, 0, y));
        }
        assertEquals(0f, none.getThreshold(SEED, 0, 0, MID + 2));
        // The spawn island centred at 500/500 is solid at the band's middle. It is empty 8 blocks
        // higher and 20 blocks off along x.
        assertEquals(1f, none.getThreshold(SEED, 500, 500, MID));
        assertEquals(0f, none.getThreshold(SEED, 500, 500, MID + 8));
        assertEquals(0f, none.getThreshold(SEED, 520, 500, MID));
        assertEquals(0.0, solid(none, MID));
    }
}
