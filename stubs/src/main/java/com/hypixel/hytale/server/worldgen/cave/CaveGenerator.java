// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.cave;

/** The caves of a zone. */
public class CaveGenerator {
    private CaveType[] caveTypes;

    public CaveGenerator(CaveType[] caveTypes) { this.caveTypes = caveTypes; }
}
