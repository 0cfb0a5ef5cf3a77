/*
 * Verifies the Under's generated islands and the clean-up of its new chunks. A global
 * ChunkPreLoadProcessEvent listener, registered before the server starts, records for each Under
 * chunk whether each load was new and plants Rock_Stone at FOREIGN_Y in local column 3/3 of new
 * chunks. The expected result is Rock_Stone kept only inside the band and away from the origin and
 * spawn chunks, and chunks loaded again left as saved. Chunk 0/0 is compared with islands computed
 * directly by Island3DInterpreter, and the generator's interpreter, read by reflection, shows the
 * Under was patched once and "default" not at all. The tests share op, under and loads and run in
 * @Order.
 */
package de.fenmenex.under;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.worldgen.zone.ZonePatternProvider;
import de.fenmenex.under.FenmenexUnder.Island3DInterpreter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 11 and 12: the Under's islands, and the clean-up of its newly generated chunks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerrainTest {
    /**
     * MID is the middle of the 110 to 170 band; chunks are 32 wide, so SPAWN_C = 25000 >> 5 = 781.
     */
    static final int MIN = 110, MAX = 170, MID = 140, SPAWN = 25000, SPAWN_C = SPAWN >> 5;
    /** Before the plugin sees a new chunk of the Under, Rock_Stone goes in at these heights of its local column 3/3. */
    static final int[] FOREIGN_Y = {0, MIN - 1, MID + 20, MAX + 1, 319};
    /**
     * One isNewlyGenerated flag per load, in load order, keyed by chunk index; concurrent
     * collections, because the listener runs on the server's threads while tests read.
     */
    static final Map<Long, List<Boolean>> loads = new ConcurrentHashMap<>();
    static PlayerRef op;
    static World under;
    /**
     * Taken right after arrival, so the last test can check the interpreter is still the same
     * object.
     */
    static Object firstInterpreter;

    /**
     * Block ids by local coordinates, so chunk00 reads a loaded chunk and computed islands the
     * same way.
     */
    interface Blocks { int at(int x, int y, int z); }

    @BeforeAll
    static void createAndArrive() throws Exception {
        // Registered before start so it sees the very first Under chunks; other worlds are
        // skipped.
        new EventRegistry().registerGlobal(ChunkPreLoadProcessEvent.class, e -> {
            if (!e.getWorld().getName().equals("under")) return;
            WorldChunk c = e.getChunk();
            loads.computeIfAbsent(ChunkUtil.indexChunk(c.getX(), c.getZ()), k -> new CopyOnWriteArrayList<>()).add(e.isNewlyGenerated());
            int rock = BlockType.getAssetMap().getIndex("Rock_Stone");
            // cx << 5 | 3 is the world x of local column 3, because the low five bits of cx << 5
            // are zero; chunk 781 gives 24992 + 3 = 24995.
            if (e.isNewlyGenerated()) for (int y : FOREIGN_Y) c.setBlock(c.getX() << 5 | 3, y, c.getZ() << 5 | 3, rock, 0);
        });
        // Grove and structure chances of 0 leave chunk 0/0 with island stone only, and
        // autoCreateWorld false makes /gunder create build the world.
        op = UnderServer.start("config.json", "{\"autoCreateWorld\": false, \"heightMin\": 110, \"heightMax\": 170,"
                + " \"islandSize\": 0.02, \"density\": 0.4, \"plantGroveChance\": 0, \"structureChance\": 0}");
        op.command("/gunder create");
        UnderServer.awaitMessage(op, "The Under is ready");
        under = Universe.get().getWorld("under");
        op.command("/gunder tp");
        // The visitor keeps the origin chunks loaded; the await needs both chunk 0/0 and the spawn
        // chunk, where blockAt is no longer null.
        UnderServer.join("Visitor", "under", new Vector3d(0.5, MAX, 0.5), false);
        UnderServer.await("arrival", () -> op.getWorld() == under && UnderServer.blockAt(under, SPAWN, MID, SPAWN) != null
                && UnderServer.blockAt(under, 0, MID, 0) != null);
        firstInterpreter = interpreter(under);
    }

    /** The blocks of chunk 0/0, all but the column that got foreign blocks. */
    static int[] chunk00(Blocks blocks) {
        // Index (x * 32 + z) * 320 + y, 32 * 32 * 320 = 327680 entries.
        int[] out = new int[32 * 32 * 320];
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++)
            for (int y = 0; y < 320 && (x != 3 || z != 3); y++) out[(x * 32 + z) * 320 + y] = blocks.at(x, y, z);
        return out;
    }

    static int[] islandsOf(String worldName) {
        // Same band, size, density and spawn as the config, with the name's hashCode as the extra
        // seed, so only the world name can change the islands.
        Island3DInterpreter islands = new Island3DInterpreter(MIN, MAX, 0.02, 0.4, worldName.hashCode(), SPAWN, SPAWN);
        int seed = (int) under.getWorldConfig().getSeed(), stone = BlockType.getAssetMap().getIndex("FenmenexUnderstone");
        // Understone where the threshold is positive, 0 elsewhere.
        return chunk00((x, y, z) -> islands.getThreshold(seed, x, z, y, islands.getContext(seed, x, z)) > 0 ? stone : 0);
    }

    static Object interpreter(World world) throws Exception {
        // Both fields are private: the generator's zonePatternProvider, then the
        // heightmapInterpreter of the biome at 0,0 of the zone at 0,0.
        ZonePatternProvider zones = (ZonePatternProvider) field(world.getChunkStore().getGenerator(), "zonePatternProvider");
        return field(zones.getZoneAt(0, 0).biomePatternGenerator().getBiomeAt(0, 0), "heightmapInterpreter");
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Foreign blocks of the loaded chunks that went where they should stay, or stayed where they should go. */
    static List<String> misplacedForeignBlocks() {
        int rock = BlockType.getAssetMap().getIndex("Rock_Stone");
        return under.call(() -> {
            List<String> wrong = new ArrayList<>();
            for (long i : under.getChunkStore().getLoadedChunkIndexes()) {
                int cx = ChunkUtil.xOfChunkIndex(i), cz = ChunkUtil.zOfChunkIndex(i);
                // near is a Chebyshev distance of at most one chunk, a 3 x 3 block of chunks
                // around 0/0 or around 781/781.
                boolean near = Math.max(Math.abs(cx), Math.abs(cz)) <= 1 || Math.max(Math.abs(cx - SPAWN_C), Math.abs(cz - SPAWN_C)) <= 1;
                for (int y : FOREIGN_Y)
                    if (under.getChunkStore().getLoadedChunk(i).getBlock(cx << 5 | 3, y, cz << 5 | 3) != (y >= MIN && y <= MAX && !near ? rock : 0))
                        wrong.add(cx + "/" + cz + " y " + y);
            }
            return wrong;
        });
    }

    @Test
    @Order(1)
    void theUndersChunksHoldTheIslandsOfItsNameInUnderstoneInTheBandWithTheUndersEnvironment() {
        // The chunk's getBlock serves as Blocks and runs on the world's thread.
        int[] blocks = under.call(() -> chunk00(under.getChunkStore().getLoadedChunk(ChunkUtil.indexChunk(0, 0))::getBlock));
        assertArrayEquals(islandsOf("under"), blocks);
        assertFalse(Arrays.equals(islandsOf("other"), blocks));
        // Chunk 0/0 must hold nothing but 0 and understone.
        assertEquals(Set.of(0, BlockType.getAssetMap().getIndex("FenmenexUnderstone")), Arrays.stream(blocks).boxed().collect(Collectors.toSet()));
        // The spawn point's column must be solid at MID.
        assertNotEquals("Empty", UnderServer.blockAt(under, SPAWN, MID, SPAWN));
        Set<Integer> environments = under.call(() -> {
            Set<Integer> seen = new HashSet<>();
            // Gathers every column's environment across all loaded chunks, so a single stray
            // column shows up.
            for (long i : under.getChunkStore().getLoadedChunkIndexes())
                for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) seen.add(under.getChunkStore().getLoadedChunk(i).getEnvironment(x, z));
            return seen;
        });
        assertEquals(Set.of(Environment.getAssetMap().getIndex("FenmenexEnvUnder")), environments);
    }

    @Test
    @Order(2)
    void newChunksLoseForeignBlocksOutsideTheBandAndNearOriginOrSpawnAndChunksLoadedAgainStayAsSaved() throws Exception {
        assertEquals(List.of(), misplacedForeignBlocks());
        // Rock_Stone at y 60, below the band near spawn, must survive an unload and reload as
        // saved.
        assertTrue(op.placeBlock(SPAWN + 10, 60, SPAWN + 10, "Rock_Stone"));
        // Moving the operator away unloads the spawn chunks, while the visitor keeps the origin
        // loaded.
        op.moveTo(0.5, MAX, 40.5);
        UnderServer.await("spawn chunks unloaded", () -> UnderServer.blockAt(under, SPAWN, MID, SPAWN) == null);
        op.moveTo(SPAWN + 0.5, MID + 8, SPAWN + 1.5);
        UnderServer.await("spawn chunks loaded again", () -> UnderServer.blockAt(under, SPAWN + 10, 60, SPAWN + 10) != null);
        assertEquals("Rock_Stone", UnderServer.blockAt(under, SPAWN + 10, 60, SPAWN + 10));
        // The spawn chunk was loaded twice: newly generated first, then from the save.
        assertEquals(List.of(true, false), loads.get(ChunkUtil.indexChunk(SPAWN_C, SPAWN_C)));
        // The reload must not have cleaned anything, since the listener plants only in new chunks.
        assertEquals(List.of(), misplacedForeignBlocks());
    }

    @Test
    @Order(3)
    void ensurePatchedPatchesTheUndersGeneratorOnceAndLeavesTheDefaultWorldsAlone() throws Exception {
        assertInstanceOf(Island3DInterpreter.class, firstInterpreter);
        // The same object after all loads shows the generator was patched only once.
        assertSame(firstInterpreter, interpreter(under));
        assertFalse(interpreter(Universe.get().getWorld("default")) instanceof Island3DInterpreter);
    }
}
