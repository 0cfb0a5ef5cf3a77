// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.zone;

/** The zones of the world; the stand-in has one, everywhere. */
public class ZonePatternProvider {
    private final Zone[] zones;

    public ZonePatternProvider(Zone[] zones) { this.zones = zones; }

    public Zone getZoneAt(int x, int z) { return zones[0]; }
}
