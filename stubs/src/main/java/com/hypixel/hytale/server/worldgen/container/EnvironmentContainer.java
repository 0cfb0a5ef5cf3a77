// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.container;

/** The environment of each column: the default entry's, or 0 without one. */
public class EnvironmentContainer {
    private final EnvironmentContainerEntry defaultEntry;

    public static class EnvironmentContainerEntry {
        public static final EnvironmentContainerEntry[] EMPTY_ARRAY = new EnvironmentContainerEntry[0];
        private final int environment;

        public EnvironmentContainerEntry(int environment) { this.environment = environment; }
    }

    public EnvironmentContainer(EnvironmentContainerEntry defaultEntry, EnvironmentContainerEntry[] entries) { this.defaultEntry = defaultEntry; }

    public int getEnvironmentAt(int seed, int x, int z) { return defaultEntry == null ? 0 : defaultEntry.environment; }
}
