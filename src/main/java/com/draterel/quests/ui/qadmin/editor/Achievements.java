package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.integration.AchievementIntegration;
import com.draterel.quests.ui.qadmin.AdminCtx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Optional integration with the achievement mod.
 *
 * <p>The achievement mod may or may not be present, so nothing may be assumed
 * to exist and everything must fail soft.</p>
 *
 * <p>The title display name is reached through reflection on
 * {@code com.hytale.achievements.api.AchievementAPI}; no lookup here throws.</p>
 *
 * <h3>Degradation, per method</h3>
 * <ul>
 *   <li>no mod / API unavailable -&gt; {@code exists} null, {@code ids} empty,
 *       {@code name} falls back to the pretty id</li>
 *   <li>mod present -&gt; ids come from {@code AchievementIntegration}</li>
 * </ul>
 */
public final class Achievements {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");
    private static final String API_CLASS = "com.hytale.achievements.api.AchievementAPI";
    private static final long CACHE_MS = 30_000;

    /**
     * One cache serves the whole process and is shared by every AdminCtx. The two fields are
     * written separately, not as one atomic pair.
     */
    private static volatile List<String> cachedIds;
    private static volatile long cachedAt;

    private Achievements() {}

    /** True when the achievement mod is present and its API reports ready. */
    public static boolean available(AdminCtx c) {
        AchievementIntegration ai = c.plugin().getAchievementIntegration();
        return ai != null && ai.isAvailable();
    }

    /**
     * Whether an achievement id exists. Null when it cannot be determined, which
     * callers must treat as "no opinion" rather than "missing".
     */
    public static Boolean exists(AdminCtx c, String id) {
        // Returns null, not false, so an unavailable mod never marks ids as missing.
        if (!available(c)) return null;
        AchievementIntegration ai = c.plugin().getAchievementIntegration();
        return ai.achievementExists(id);
    }

    /** All known achievement ids, for the reward picker. May be empty. */
    public static List<String> ids(AdminCtx c) {
        if (!available(c)) return List.of();

        long now = System.currentTimeMillis();
        List<String> cached = cachedIds;
        // The cache is checked only after available(), so an unavailable mod yields an empty list
        // even while a list is cached.
        if (cached != null && now - cachedAt < CACHE_MS) return cached;

        List<String> out = new ArrayList<>();
        try {
            for (String id : c.plugin().getAchievementIntegration().allAchievementIds()) {
                if (id != null) out.add(id);
            }
        } catch (RuntimeException | LinkageError ex) {
            // Treat a failure as "no list" rather than "everything exists".
            LOGGER.fine("Achievement ids not readable: " + ex.getMessage());
        }
        // A failed or partial read is cached too, so the lookup is retried at most once per
        // CACHE_MS (30 seconds).
        cachedIds = List.copyOf(out);
        cachedAt = now;
        return cachedIds;
    }

    /**
     * The title's display name for a player, or the pretty id. Looked up by
     * reflection on the achievement API rather than through the integration.
     */
    public static String name(AdminCtx c, String id) {
        if (id == null) return "";
        // The display name is per player, so this needs the API and the player.
        // Without them, show the id rather than inventing a name.
        if (available(c)) {
            try {
                Object api = api();
                Player p = c.player();
                if (api != null && p != null) {
                    // The method is looked up on the runtime class, so the API needs a public
                    // method taking (Player, String).
                    Method m = api.getClass().getMethod("getTitleDisplayName", Player.class, String.class);
                    Object v = m.invoke(api, p, id);
                    // A blank result, or one equal to the id, counts as no name and falls through
                    // to the pretty id.
                    if (v instanceof String s && !s.isBlank() && !s.equals(id)) return s;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                LOGGER.fine("Title name not readable: " + ex.getMessage());
            }
        }
        return ShopText.pretty(id);
    }

    /** The live API, or null. Best-effort only - for display, never for decisions. */
    private static Object api() throws ReflectiveOperationException {
        // With the mod absent this throws ClassNotFoundException, which name() catches.
        Class<?> cls = Class.forName(API_CLASS);
        // Both methods are invoked with a null receiver, so they must be static. isAvailable must
        // return Boolean.TRUE; anything else, including null, makes this return null.
        if (!Boolean.TRUE.equals(cls.getMethod("isAvailable").invoke(null))) return null;
        return cls.getMethod("getInstance").invoke(null);
    }
}
