// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE, UNLOAD }
