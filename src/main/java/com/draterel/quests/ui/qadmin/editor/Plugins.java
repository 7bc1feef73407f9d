package com.draterel.quests.ui.qadmin.editor;

import com.draterel.core.util.CommandUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Is each soft-dependency present?
 *
 * <p>An XP reward type is only deliverable when its provider is installed: each check is an
 * exact-class / exact-command probe under an explicit {@code catch}. Results are cached for
 * {@link #CACHE_MS} milliseconds.
 */
public final class Plugins {

    private static final long CACHE_MS = 30_000;
    /**
     * Each value is {1 or 0 for presence, probe time in millis}. The key is the reward type, with
     * null stored as "".
     */
    private static final Map<String, long[]> CACHE = new ConcurrentHashMap<>();

    private Plugins() {
    }

    /**
     * Whether the reward type can actually deliver on this server. Non-XP types are deliverable
     * by definition.
     */
    public static boolean xp(String rewardType) {
        long now = System.currentTimeMillis();
        long[] hit = CACHE.get(rewardType == null ? "" : rewardType);
        // A result older than 30 seconds is probed again, so a provider installed later is picked
        // up.
        if (hit != null && now - hit[1] < CACHE_MS) {
            return hit[0] == 1;
        }
        boolean present = switch (rewardType == null ? "" : rewardType) {
            case "mmo_xp" -> command("mmoskill");
            case "rpg_xp" -> type("org.zuxaw.plugin.api.RPGLevelingAPI");
            case "endless_xp" -> type("com.airijko.endlessleveling.api.EndlessLevelingAPI");
            case "leveling_xp" -> type("com.azuredoom.levelingcore.LevelingCoreApi");
            // Unknown or null reward types are treated as deliverable.
            default -> true;
        };
        // Concurrent callers may both probe. The last put wins, and both store the same kind of
        // answer.
        CACHE.put(rewardType == null ? "" : rewardType, new long[]{present ? 1 : 0, now});
        return present;
    }

    private static boolean command(String name) {
        try {
            return CommandUtils.isCommandRegistered(name);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static boolean type(String name) {
        try {
            // This loads and initializes the class. A failing static initializer throws an
            // ExceptionInInitializerError, a LinkageError, which reads as absent.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
