// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entitystats;

/** Current value and maximum of one stat. */
public class EntityStatValue {
    private float max;
    private float value;

    public EntityStatValue(float max) {
        this.max = max;
        this.value = max;
    }

    public float getMax() { return max; }

    public float get() { return value; }

    public void set(float value) { this.value = Math.min(max, value); }
}
