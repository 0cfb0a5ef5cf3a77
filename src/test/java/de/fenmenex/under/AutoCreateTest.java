package de.fenmenex.under;

import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: with autoCreateWorld (the default) the Under is created once all worlds are loaded. */
class AutoCreateTest {
    /** The Under's generator is patched, its clock locked at midday and its spawn point set above the band. */
    static void assertSetUp(PlayerRef op, World under) throws InterruptedException {
        // The spawn provider is set some time after the world appears, so it is awaited before it
        // is read.
        UnderServer.await("spawn point", () -> under.getWorldConfig().getSpawnProvider() != null);
        // X and z are block centres (+0.5); y 148 is where the feet stand.
        assertEquals(new Vector3d(25000.5, 148, 25001.5), under.getWorldConfig().getSpawnProvider().getSpawnPoint(under, null).getPosition());
        assertTrue(under.getWorldConfig().isGameTimePaused());
        // Day time 0.5 is midday. The resource is read on the world's thread through call.
        assertEquals(0.5, under.call(() -> under.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType()).getDayTime()));
        op.command("/gunder status");
        UnderServer.awaitMessage(op, "World 'under': loaded");
        UnderServer.awaitMessage(op, "Generator patched: true");
    }

    @Test
    void theUnderIsCreatedOnceAllWorldsAreLoaded() throws Exception {
        PlayerRef op = UnderServer.start();
        World under = UnderServer.awaitWorld("under");
        // A newly created world has a seed written into its config file.
        assertTrue(Files.readString(Path.of("universe/worlds/under/config.json")).contains("\"Seed\""));
        assertSetUp(op, under);
        // The hook installed at setup turns the base game's world events off in the Under only.
        assertFalse(under.getWorldConfig().isSpawningNPC());
        // The operator stands in the default world, whose NPC spawning must stay on.
        assertTrue(op.getWorld().getWorldConfig().isSpawningNPC());
    }
}
