// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.cave;

/** A kind of cave; the stand-in carves none. */
public class CaveType {
}
