package de.fenmenex.under;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.ChunkSleepEvent;

import java.util.function.Predicate;

/** Server hooks that the plugin installs once, at setup. */
final class WorldHooks {

    private WorldHooks() {}

    /**
     * Turns off the world events of the base game (its natural NPC spawns) in every world added
     * later whose name matches. The name is tested when the world is added, so it follows the
     * configuration loaded after this call.
     */
    static void disableWorldEventsIn(JavaPlugin plugin, Predicate<String> isUnderWorld) {
        plugin.getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
            // Only the config of a world whose name matches is changed; every other world keeps
            // its NPC spawning.
            if (isUnderWorld.test(e.getWorld().getName())) e.getWorld().getWorldConfig().setSpawningNPC(false);
        });
    }

    /** Keeps chunks pinned by WorldBlocks.setTicking ticking where the server would put them to sleep. */
    static void installTickingPin(JavaPlugin plugin) {
        plugin.getEventRegistry().registerGlobal(ChunkSleepEvent.class, e -> {
            // Cancelling the sleep keeps a pinned chunk ticking. The index is built from the
            // chunk's x/z exactly as in WorldBlocks.setTicking, so both find the same key.
            if (WorldBlocks.isPinned(e.getWorld(), ChunkUtil.indexChunk(e.getChunk().getX(), e.getChunk().getZ()))) e.setCancelled(true);
        });
    }
}
