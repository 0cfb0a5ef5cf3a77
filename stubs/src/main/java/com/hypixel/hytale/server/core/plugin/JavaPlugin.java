// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Base of a plugin: the server calls setup(), then start(), and shutdown() at the end. */
public abstract class JavaPlugin {
    private final HytaleLogger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStore.Registry entityStoreRegistry = new EntityStore.Registry();
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.logger = new HytaleLogger(init.name); }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public HytaleLogger getLogger() { return logger; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EntityStore.Registry getEntityStoreRegistry() { return entityStoreRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }
}
