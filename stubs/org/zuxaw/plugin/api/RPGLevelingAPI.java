/*
 * Stand-in for an optional leveling plug-in that the quest plug-in finds by reflection (not part of
 * the plug-in): it keeps one level per player, set with the console line `level NAME N`.
 */
package org.zuxaw.plugin.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RPGLevelingAPI {
    private static final RPGLevelingAPI INSTANCE = new RPGLevelingAPI();
    private final Map<UUID, Integer> levels = new ConcurrentHashMap<>();

    public static boolean isAvailable() { return true; }

    public static RPGLevelingAPI get() { return INSTANCE; }

    public int getPlayerLevel(UUID playerId) { return levels.getOrDefault(playerId, 1); }

    public void setPlayerLevel(UUID playerId, int level) { levels.put(playerId, level); }
}
