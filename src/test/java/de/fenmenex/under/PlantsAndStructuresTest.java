/*
 * Checks the Under's plants, vines and structures on a server with the recipe and structure packs
 * loaded. Every growth, grove and structure chance is set to 1.0, and both recipe switches are
 * off. The tests run in order on shared state: an operator in the default world, and a vines.json
 * with one entry set up beforehand. The final test stops the server to check what it saved. find,
 * slot0 and drops read blocks and entities on the world's thread through call. chestAround builds
 * on find to look chunk by chunk.
 */
package de.fenmenex.under;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static de.fenmenex.under.UnderServer.await;
import static de.fenmenex.under.UnderServer.blockAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 23 to 26: blooms, groves, vines, structures; and the two recipe switches PluginLifecycleTest leaves on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlantsAndStructuresTest {
    static final String VINE = "FenmenexUndervine";
    static PlayerRef op;
    static World def;

    @BeforeAll
    static void startServer() throws Exception {
        // Chance 1.0 makes every eligible chunk and plant act. structureChestBars 7 is checked
        // against the chest's slot. The entry at 5000:65:5000 lies in a chunk no test loads.
        op = UnderServer.start(new Path[]{UnderServer.pack("recipes"), UnderServer.pack("structures")}, "config.json",
                "{\"plantGrowthChance\": 1.0, \"vineGrowthChance\": 1.0, \"plantGroveChance\": 1.0, \"structureChance\": 1.0,"
                        + " \"structureChestBars\": 7, \"density\": 1.0, \"islandSize\": 0.5, \"furnitureRecipesEnabled\": false, \"plantBlockRecipeEnabled\": false}",
                "vines.json", "{\"default\": {\"5000:65:5000\": 0}}");
        def = op.getWorld();
    }

    @Test
    @Order(1)
    void newUnderChunksGetAGroveAndFarOnesAGuardedStructure() throws Exception {
        World under = UnderServer.awaitWorld("under");
        // A player far out loads chunks where structures may appear. A second one near the origin
        // loads the area where no structure may stand.
        UnderServer.join("Scout", "under", new Vector3d(5008.5, 200, 5008.5), false);
        UnderServer.join("Homebody", "under", new Vector3d(16.5, 200, 16.5), false);
        // 4992 is 156 times 32, so the grove is searched for in the first player's own chunk,
        // 156/156.
        await("a grove in the scout's chunk", () -> find(under, 4992, 4992, 32, "FenmenexUnderplant").size() >= 10);
        // Chunks two away from the scout are loaded but asleep: the chest only gets its container while the plugin pins them.
        int[][] chest = new int[1][];
        // The one-element array lets the lambda hand the found chest out of the poll.
        await("a structure two chunks away", () -> (chest[0] = chestAround(under, 156, 156, 2)) != null);
        int[] c = chest[0];
        // The container may still be empty when the chest is first found, so the slot is polled
        // too.
        await("bars in the chest", () -> slot0(under, c) != null);
        assertEquals("Ingredient_Bar_Adamantite 7", slot0(under, c));
        // There must be a guard with full 600 health within 9 blocks horizontally of the chest.
        assertTrue(under.call(() -> {
            Store<EntityStore> s = under.getEntityStore().getStore();
            return s.getRefs(NPCEntity.getComponentType()).stream().anyMatch(r -> {
                Vector3d p = s.getComponent(r, TransformComponent.getComponentType()).getPosition();
                EntityStatValue h = s.getComponent(r, EntityStatMap.getComponentType()).get(EntityStatType.getAssetMap().getIndex("Health"));
                return "FenmenexUnderguard".equals(s.getComponent(r, NPCEntity.getComponentType()).getRoleName())
                        && Math.hypot(p.x - c[0], p.z - c[2]) < 9 && h.get() == 600f && h.getMax() == 600f;
            });
        }), "a guard with 600 health near the chest");
        assertTrue(UnderServer.read("guards.json").contains("\"" + c[0] + ":" + c[1] + ":" + c[2] + "\""), "the guard anchored to the chest");
        List<int[]> vines = find(under, c[0] - 1, c[2] - 1, 3, VINE);
        // Keeps only vines at the chest's height that touch it on a side. Exactly one must remain.
        vines.removeIf(v -> v[1] != c[1] || Math.abs(v[0] - c[0]) + Math.abs(v[2] - c[2]) != 1);
        assertEquals(1, vines.size());
        // The 2 x 2 floor lies one above the highest ground under it; Understone fills the gaps below it.
        int dx = vines.get(0)[0] - c[0], dz = vines.get(0)[2] - c[2];
        // The second cell lies towards the vine and the third is that step turned a quarter. For a
        // vine at +x (dx 1, dz 0) the cells are (0,0), (1,0), (0,1) and (1,1). Each is checked two
        // below the chest, under the floor.
        for (int[] f : new int[][]{{0, 0}, {dx, dz}, {-dz, dx}, {dx - dz, dz + dx}})
            assertNotEquals("Empty", blockAt(under, c[0] + f[0], c[1] - 2, c[2] + f[1]), "a gap under the floor");
        String key = "\"" + vines.get(0)[0] + ":" + c[1] + ":" + vines.get(0)[2] + "\"";
        // The registry is saved at the start of each growth tick, so the prefab's vine is there before it can grow.
        await("the structure's vine in vines.json", () -> {
            // While the file is missing or half written, reading fails and the poll simply tries
            // again.
            try { return UnderServer.read("vines.json").contains(key); } catch (java.io.IOException e) { return false; }
        });
        // Ring 0 includes chunk 0/0 itself, so no chunk within two of the origin may hold a
        // structure.
        assertNull(chestAround(under, 0, 0, 0), "no structure within two chunks of 0/0");
    }

    @Test
    @Order(2)
    void placedVinesGrowAlongWalls() throws Exception {
        // Four vines, each with four free sides that touch a wall block set at the corners.
        for (int x = -20; x < 28; x += 12) {
            // (c & 1) * 2 - 1 and (c & 2) - 1 each give -1 or +1. So c from 0 to 3 puts rock at
            // the four diagonal neighbours of (x, -20): for c 3 that is x + 1, -19. The vines
            // stand at x -20, -8, 4 and 16.
            for (int c = 0; c < 4; c++) assertTrue(op.placeBlock(x + (c & 1) * 2 - 1, 65, -20 + (c & 2) - 1, "Rock_Stone"));
            assertTrue(op.placeBlock(x, 65, -20, VINE));
        }
        // The four placed vines are the baseline, so any count above 4 means one has grown.
        await("a vine grown beside a wall", () -> find(def, -25, -25, 50, VINE).size() > 4);
    }

    @Test
    @Order(3)
    void breakingAVineDropsTheVinesHangingBelowIt() throws Exception {
        // The upper vine rests against rock at its side, and the lower vine hangs from the upper
        // one.
        assertTrue(op.placeBlock(21, 66, 30, "Rock_Stone"));
        assertTrue(op.placeBlock(20, 66, 30, VINE));
        assertTrue(op.placeBlock(20, 65, 30, VINE));
        assertTrue(op.breakBlock(20, 66, 30));
        // The vine below must both disappear and lie in the world as a dropped item.
        await("the hanging vine dropped", () -> "Empty".equals(blockAt(def, 20, 65, 30)) && drops().contains(VINE));
    }

    @Test
    @Order(4)
    void aBloomOnUnderstoneGrowsAndFallsWithItsStem() throws Exception {
        // The bloom cannot be placed here, and the position stays empty.
        assertFalse(op.placeBlock(30, 64, 0, "FenmenexUnderbloom"));
        assertEquals("Empty", blockAt(def, 30, 64, 0));
        assertTrue(op.placeBlock(30, 64, 3, "FenmenexUnderstone"));
        assertTrue(op.placeBlock(30, 65, 3, "FenmenexUnderbloom"));
        // Growth lifts the bloom a block and leaves a stem where it was.
        await("a stem under a bloom", () -> "FenmenexUnderplant".equals(blockAt(def, 30, 65, 3)));
        assertEquals("FenmenexUnderbloom", blockAt(def, 30, 66, 3));
        assertTrue(op.breakBlock(30, 65, 3));
        // Breaking the stem also takes down the bloom above it, which drops as an item.
        await("the bloom felled and dropped", () -> "Empty".equals(blockAt(def, 30, 66, 3)) && drops().contains("FenmenexUnderbloom"));
    }

    @Test
    @Order(5)
    void furnitureAndPlantBlockSwitchesRemoveOnlyTheirRecipes() {
        // With both switches off, only these four recipe ids remain loaded.
        assertEquals(Set.of("FenmenexUnderstone_Stairs", "FenmenexUnderrose_Slab", "FenmenexUnderwardPotion_Drink", "Rock_Stone_Brick"),
                CraftingRecipe.getAssetMap().getAssetMap().keySet());
    }

    @Test
    @Order(6)
    void shutdownSavesTheLoadedAndPlacedVines() throws Exception {
        // Stopping the server is what writes vines.json. No other test may follow this one.
        HytaleServer.stop();
        JsonObject vines = JsonParser.parseString(UnderServer.read("vines.json")).getAsJsonObject();
        // The entry read at setup lies in a chunk never loaded, so it is kept; the vines placed here are saved beside it.
        assertTrue(vines.getAsJsonObject("default").has("5000:65:5000"));
        assertTrue(vines.getAsJsonObject("default").size() > 1);
    }

    /** Positions of the block in size x size columns from x0/z0, over the whole height. */
    static List<int[]> find(World w, int x0, int z0, int size, String id) {
        // Scans every height from 0 to 319. getBlockType returns null for unloaded positions,
        // which are skipped.
        return w.call(() -> {
            List<int[]> found = new java.util.ArrayList<>();
            for (int x = x0; x < x0 + size; x++)
                for (int z = z0; z < z0 + size; z++)
                    for (int y = 0; y < 320; y++) {
                        var t = w.getBlockType(x, y, z);
                        if (t != null && t.getId().equals(id)) found.add(new int[]{x, y, z});
                    }
            return found;
        });
    }

    /** A chest near the middle of a chunk from minRing to two chunks around the given one, or null. */
    static int[] chestAround(World w, int cx0, int cz0, int minRing) {
        for (int cx = cx0 - 2; cx <= cx0 + 2; cx++)
            for (int cz = cz0 - 2; cz <= cz0 + 2; cz++) {
                // The ring is the larger of the x and z chunk distances, so minRing 2 skips the 5
                // x 5 square's centre and the eight chunks around it.
                if (Math.max(Math.abs(cx - cx0), Math.abs(cz - cz0)) < minRing) continue;
                // cx << 5 is the chunk's first block. +13 and a size of 7 cover blocks 13 to 19,
                // so chunk 156 is searched from 5005 to 5011.
                List<int[]> chests = find(w, (cx << 5) + 13, (cz << 5) + 13, 7, "Furniture_Dungeon_Chest_Epic");
                if (!chests.isEmpty()) return chests.get(0);
            }
        return null;
    }

    /** "item count" in the chest's slot 0, or null while it has no container or the slot is empty. */
    static String slot0(World w, int[] c) {
        return w.call(() -> {
            ChunkStore cs = w.getChunkStore();
            BlockComponentSection section = cs.getStore().getComponent(cs.getChunkSectionReferenceAtBlock(c[0], c[1], c[2]),
                    BlockComponentSection.getComponentType());
            // A block with no component entry yet has no reference, and the slot then reads as
            // null.
            Ref<ChunkStore> ref = section.getBlockReference(ChunkUtil.indexBlock(c[0], c[1], c[2]));
            ItemStack s = ref == null ? null : cs.getStore().getComponent(ref, ItemContainerBlock.getComponentType()).getItemContainer().getItemStack((short) 0);
            return s == null ? null : s.getItemId() + " " + s.getQuantity();
        });
    }

    static List<String> drops() {
        return def.call(() -> {
            Store<EntityStore> s = def.getEntityStore().getStore();
            // Item ids of every dropped item entity in the default world, gathered on its thread.
            return s.getRefs(ItemComponent.getComponentType()).stream().map(r -> s.getComponent(r, ItemComponent.getComponentType()).getItemStack().getItemId()).toList();
        });
    }
}
