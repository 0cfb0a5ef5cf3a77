/*
 * Starts one fresh server per test class and offers the helpers the tests share. start wipes
 * "plugins" and "universe" in the working folder, writes the given plugin files, starts
 * HytaleServer with any asset packs and joins the operator "Op". await polls a condition every 50
 * ms for up to 25 seconds, and awaitMessage and awaitWorld build on it. blockAt reads a block on
 * the world's own thread, and read returns a plugin file's text.
 */
package de.fenmenex.under;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.joml.Vector3d;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the stand-in server with the plugin in the test's working folder: one fresh server per test class. */
final class UnderServer {
    /**
     * Relative, so it resolves against the working folder.
     */
    static final Path PLUGIN_DIR = Path.of("plugins/FenmenexUnder");

    private UnderServer() {}

    /**
     * Clears the folder, writes the plugin's files (name, content pairs; a name with a '/' is relative to the
     * server folder, e.g. a world's universe/worlds/under/config.json) and starts; returns the operator in "default".
     */
    static PlayerRef start(Path[] assetPacks, String... pluginFiles) throws Exception {
        // Deleting both folders leaves no saved worlds or plugin data from an earlier class.
        for (Path dir : new Path[]{Path.of("plugins"), Path.of("universe")}) {
            if (!Files.exists(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their parents, since Files.delete refuses
                // a folder that is not empty.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.createDirectories(PLUGIN_DIR);
        // Names and contents alternate; "config.json" goes to plugins/FenmenexUnder/config.json,
        // while "universe/worlds/under/config.json" stays relative to the working folder.
        for (int i = 0; i < pluginFiles.length; i += 2) {
            Path file = pluginFiles[i].contains("/") ? Path.of(pluginFiles[i]) : PLUGIN_DIR.resolve(pluginFiles[i]);
            // Creates the folders of nested names first.
            Files.createDirectories(file.getParent());
            Files.writeString(file, pluginFiles[i + 1]);
        }
        HytaleServer.start(assetPacks);
        // The operator joins at 0.5,64,0.5 in "default".
        return join("Op", "default", new Vector3d(0.5, 64, 0.5), true);
    }

    static PlayerRef start(String... pluginFiles) throws Exception { return start(new Path[0], pluginFiles); }

    static PlayerRef join(String name, String world, Vector3d at, boolean op) { return Universe.get().addPlayer(name, world, at, op); }

    /**
     * Finds a classpath folder under /packs; a missing one makes getResource return null and toURI
     * throw.
     */
    static Path pack(String name) throws Exception { return Path.of(UnderServer.class.getResource("/packs/" + name).toURI()); }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 25_000;
        while (!condition.getAsBoolean()) {
            // fail throws, which is the only other way out of the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            Thread.sleep(50);
        }
    }

    static void awaitMessage(PlayerRef player, String text) throws InterruptedException {
        // Matches a substring of any message received so far, older ones included.
        await("message '" + text + "'", () -> player.getMessages().stream().anyMatch(m -> m.contains(text)));
    }

    static World awaitWorld(String name) throws InterruptedException {
        await("world " + name, () -> Universe.get().getWorld(name) != null);
        return Universe.get().getWorld(name);
    }

    /** Id of the block, or null where its chunk is not loaded. */
    static String blockAt(World world, int x, int y, int z) {
        // Runs on the world's thread.
        return world.call(() -> {
            BlockType type = world.getBlockType(x, y, z);
            return type == null ? null : type.getId();
        });
    }

    /**
     * Only resolves inside the plugin folder, unlike names with a '/' in start.
     */
    static String read(String pluginFile) throws IOException { return Files.readString(PLUGIN_DIR.resolve(pluginFile)); }
}
