// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

public class DamageCause {
    public static final DamageCause ENVIRONMENT = new DamageCause("Environment");
    public static final DamageCause PHYSICAL = new DamageCause("Physical");
    public static final DamageCause PROJECTILE = new DamageCause("Projectile");
    private final String id;

    public DamageCause(String id) { this.id = id; }

    public String getId() { return id; }
}
