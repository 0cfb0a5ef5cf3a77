// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.worldgen.container;

/** Which block fills the solid terrain: the fill block (layers are not used here). */
public class LayerContainer {
    private final int fillBlock;

    public static class StaticLayer {}

    public static class DynamicLayer {}

    public LayerContainer(int fillBlock, int depth, StaticLayer[] staticLayers, DynamicLayer[] dynamicLayers) { this.fillBlock = fillBlock; }

    public int getFillBlock() { return fillBlock; }
}
