// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;

/** Creates the plugin named by its manifest and drives it through setup, start and shutdown. */
public final class PluginManager {
    private static JavaPlugin plugin;

    private PluginManager() {}

    public static void load(JsonObject manifest) throws ReflectiveOperationException {
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(manifest.get("Name").getAsString()));
        plugin.setup();
        plugin.start();
    }

    public static void shutdown() {
        if (plugin != null) plugin.shutdown();
        plugin = null;
    }
}
