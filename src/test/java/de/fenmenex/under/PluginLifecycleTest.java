/*
 * Checks, on one server, that the plugin fills its settings file out while keeping loaded values,
 * removes recipes whose switches are off, answers a bare /gunder with its sub-command list, and
 * saves bloom positions on stop. startServer boots the server once with a recipe pack, a partial
 * config.json and a chorus.json holding one bloom. The tests share the operator op and must run in
 * @Order, because the last one stops the server.
 */
package de.fenmenex.under;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1 to 3: load, start and stop; recipe switches; the bare /gunder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginLifecycleTest {
    static PlayerRef op;

    @BeforeAll
    static void startServer() throws Exception {
        // Both recipe switches are off so the second test can see which recipes survive, and
        // chorus.json seeds one bloom at 1:64:1 in "default" so the last test can tell loaded
        // blooms from new ones.
        op = UnderServer.start(new Path[]{UnderServer.pack("recipes")},
                "config.json", "{\"heightMin\": 90, \"autoCreateWorld\": false, \"underwardRecipeEnabled\": false, \"blockRecipesEnabled\": false}",
                "chorus.json", "{\"default\": {\"1:64:1\": 0}}");
    }

    @Test
    @Order(1)
    void setupWritesBackEverySettingAndUsesTheLoadedOnes() throws Exception {
        JsonObject config = JsonParser.parseString(UnderServer.read("config.json")).getAsJsonObject();
        // Only four keys went in, so the other 21 were written back by the plugin, heightMax 180
        // and worldName "under" among them.
        assertEquals(25, config.size());
        assertEquals(90, config.get("heightMin").getAsInt());
        assertEquals(180, config.get("heightMax").getAsInt());
        assertEquals("under", config.get("worldName").getAsString());
        op.command("/gunder status");
        // The status line joins the loaded heightMin 90 with the written-back heightMax 180.
        UnderServer.awaitMessage(op, "Islands Y:90-180");
    }

    @Test
    @Order(2)
    void switchedOffRecipesAreRemovedAndTheOthersStay() {
        // The set is compared exactly, so any leftover recipe from the pack or any lost one fails
        // the test.
        assertEquals(Set.of("FenmenexUnderplant_Chair", "FenmenexUnderplantBlock", "Rock_Stone_Brick"),
                CraftingRecipe.getAssetMap().getAssetMap().keySet());
    }

    @Test
    @Order(3)
    void bareGunderListsTheSubCommandsWithTheVersion() throws Exception {
        op.command("/gunder");
        // Waits for the last help line, then checks all six lines arrived in this order one after
        // another.
        UnderServer.awaitMessage(op, "/gunder gate - Rebuild the Under return gate");
        List<String> sent = op.getMessages();
        // indexOf takes the first header; if it were absent, -1 would make subList throw.
        int first = sent.indexOf("=== FenmenexUnder v2.0.0 ===");
        assertEquals(List.of("=== FenmenexUnder v2.0.0 ===", "/gunder create - Create the Under world", "/gunder tp - Teleport into the Under",
                "/gunder back - Return to previous world", "/gunder status - Show world status",
                "/gunder gate - Rebuild the Under return gate"), sent.subList(first, first + 6));
    }

    @Test
    @Order(4)
    void shutdownSavesTheBloomsItLoadedAndTheNewOnes() throws Exception {
        // Understone goes under the bloom at 3,65,3; placeBlock returns true only when the block
        // was placed.
        assertTrue(op.placeBlock(3, 64, 3, "FenmenexUnderstone"));
        assertTrue(op.placeBlock(3, 65, 3, "FenmenexUnderbloom"));
        // Stopping the server is what saves the blooms, so chorus.json is read only afterwards,
        // and no test can follow this one.
        HytaleServer.stop();
        JsonObject blooms = JsonParser.parseString(UnderServer.read("chorus.json")).getAsJsonObject().getAsJsonObject("default");
        // Keys are x:y:z, so the seeded 1:64:1 and the new 3:65:3 must both be kept, and nothing
        // else.
        assertEquals(Set.of("1:64:1", "3:65:3"), blooms.keySet());
    }
}
