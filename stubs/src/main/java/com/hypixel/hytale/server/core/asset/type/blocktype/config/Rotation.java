// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** Quarter turns about the vertical axis. */
public enum Rotation { None, Ninety, OneEighty, TwoSeventy }
