// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.plugin;

/** What the server hands a plugin on creation: its name from the manifest. */
public class JavaPluginInit {
    final String name;

    public JavaPluginInit(String name) { this.name = name; }
}
