// Stand-in of the game server (not the real server), written from the plugin's calls, for running the plugin here.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions granted to players; "*" grants every permission. */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    public void addPermission(UUID player, String permission) { granted.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet()).add(permission); }

    public boolean hasPermission(UUID player, String permission) {
        Set<String> set = player == null ? null : granted.get(player);
        return set != null && (set.contains("*") || set.contains(permission));
    }
}
