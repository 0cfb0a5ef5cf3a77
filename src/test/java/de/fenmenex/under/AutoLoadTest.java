/*
 * Starts the server with an Under folder already on disk that holds only seed 7, then checks that
 * the world uses that seed, that its config file is left byte for byte as written, and that the
 * usual setup still runs.
 */
package de.fenmenex.under;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 5: with autoCreateWorld and an existing universe/worlds/under folder, the Under is loaded from it. */
class AutoLoadTest {
    @Test
    void anExistingUnderFolderIsLoadedInsteadOfCreated() throws Exception {
        PlayerRef op = UnderServer.start("universe/worlds/under/config.json", "{\"Seed\": 7}");
        World under = UnderServer.awaitWorld("under");
        assertEquals(7, under.getWorldConfig().getSeed());
        // An exact string match, so any rewrite of the file, even one that keeps the seed, fails
        // here.
        assertEquals("{\"Seed\": 7}", Files.readString(Path.of("universe/worlds/under/config.json")));
        AutoCreateTest.assertSetUp(op, under);
    }
}
