package com.draterel.quests.integration;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.quests.tracking.QuestObjectiveTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Integration hook for the Achievement-Plugin.
 *
 * <p>Resolves the optional {@code com.hytale.achievements.api.AchievementAPI}
 * through reflection, so the quest book stays standalone. Until the API has been
 * found, availability is re-checked on access: plugin load order is not
 * guaranteed, and the achievement plugin may start up after us.
 *
 * <p>Used API methods:
 * {@code isAvailable()}, {@code getInstance()},
 * {@code hasAchievement(UUID, String)}, {@code hasAchievement(Player, String)},
 * {@code achievementExists(String)}, {@code getAllAchievementIds()} and
 * {@code grantAchievement(Player, String)}.
 */
public class AchievementIntegration {

    /**
     * Plain loggers, so no server logging API is needed when the achievement plugin is absent.
     */
    private static final Logger LOGGER = Logger.getLogger("QuestBook Achievement");
    /**
     * Named only as a string so the quest book compiles and loads without the achievement plugin.
     */
    private static final String API_CLASS = "com.hytale.achievements.api.AchievementAPI";

    /** Result of an achievement grant attempt. */
    public enum GrantOutcome {
        /** The achievement was newly granted. */
        GRANTED,
        /** The player already owned it - nothing changed. */
        ALREADY_OWNED,
        /** The achievement id does not exist in the achievement registry. */
        NOT_FOUND,
        /** The achievement API is not available in this server. */
        UNAVAILABLE,
        /** The grant failed for any other reason. */
        FAILED;

        /** True when the player owns the achievement afterwards (newly granted OR already owned). */
        public boolean isOwned() {
            return this == GRANTED || this == ALREADY_OWNED;
        }
    }

    /**
     * initialized turns true once the API is connected or ruled out for good; while the API
     * reports not ready it stays false, so isAvailable keeps retrying.
     */
    private boolean available = false;
    private boolean initialized = false;
    private Object achievementApi = null; // Reflected AchievementAPI instance

    /**
     * Initialize the integration by checking if the Achievement-Plugin API is present.
     *
     * @return true if the API is connected (may still become usable later - see {@link #isAvailable})
     */
    public boolean initialize() {
        // Once settled, the cached answer is returned without further reflection.
        if (initialized) {
            return available;
        }

        try {
            // Throws ClassNotFoundException when the achievement plugin is not installed.
            Class<?> apiClass = Class.forName(API_CLASS);

            // The API may exist but not be ready yet (startup order) - not an error
            boolean apiAvailable = (boolean) apiClass.getMethod("isAvailable").invoke(null);
            if (apiAvailable) {
                achievementApi = apiClass.getMethod("getInstance").invoke(null);
                // A null instance leaves both flags false, so the next access retries.
                available = (achievementApi != null);
                if (available) {
                    LOGGER.info("Achievement-Plugin API connected");
                }
            } else {
                LOGGER.fine("Achievement-Plugin API not yet available - will retry on access");
            }
        } catch (ClassNotFoundException e) {
            LOGGER.info("Achievement-Plugin not installed - running standalone");
            // A missing class cannot appear later, so retries stop.
            initialized = true; // definitively absent
            available = false;
        } catch (Exception e) {
            LOGGER.warning("Failed to initialize Achievement integration: " + e.getMessage());
            // Any other reflective or cast failure also stops retries for this instance's
            // lifetime.
            initialized = true; // give up
            available = false;
        }

        // Only a successful connection settles the state; the not-ready branch leaves initialized
        // false.
        if (available) {
            initialized = true;
        }

        return available;
    }

    /**
     * Whether the achievement API can be used right now (set up on demand, since
     * the server's plugin load order is not guaranteed and the API may only
     * become ready after our setup ran).
     */
    public boolean isAvailable() {
        // Fast path once connected; no reflection.
        if (available && achievementApi != null) {
            return true;
        }
        // Until settled, every call repeats the reflective lookup.
        if (!initialized) {
            return initialize(); // API may not have been ready during setup
        }
        // Reached only after a definite failure; stays false from then on.
        return false;
    }

    /**
     * Kept for existing callers; intentionally a no-op.
     *
     * @param tracker the quest tracker (unused)
     */
    public void registerTrackingListener(QuestObjectiveTracker tracker) {
    }

    /**
     * Check whether a player has unlocked an achievement.
     *
     * @param playerId the player's UUID
     * @param achievementId the achievement id
     * @return true if unlocked; false if unknown, unavailable or on any error
     */
    public boolean hasUnlocked(UUID playerId, String achievementId) {
        if (!isAvailable() || playerId == null || achievementId == null) {
            return false;
        }

        try {
            // The method is looked up on every call; only public methods are found by getMethod.
            Method method = achievementApi.getClass().getMethod("hasAchievement",
                UUID.class, String.class);
            // A null result fails when unboxed, is caught and reads as false.
            return (boolean) method.invoke(achievementApi, playerId, achievementId);
        } catch (Exception e) {
            LOGGER.fine("Failed to check achievement: " + e.getMessage());
            return false;
        }
    }

    /** Whether an achievement id exists in the achievement registry. */
    public boolean achievementExists(String achievementId) {
        if (!isAvailable() || achievementId == null) return false;
        try {
            Method method = achievementApi.getClass().getMethod("achievementExists", String.class);
            return (boolean) method.invoke(achievementApi, achievementId);
        } catch (Exception e) {
            LOGGER.fine("Failed to look up achievement: " + e.getMessage());
            return false;
        }
    }

    /** All registered achievement ids, empty when unavailable. */
    public List<String> allAchievementIds() {
        if (!isAvailable()) return List.of();
        try {
            Method method = achievementApi.getClass().getMethod("getAllAchievementIds");
            Object ids = method.invoke(achievementApi);
            // Any non-Collection result, including null, yields an empty list.
            if (!(ids instanceof Collection<?> c)) return List.of();
            List<String> out = new ArrayList<>();
            // Null elements are skipped; others are kept as their toString text.
            for (Object o : c) if (o != null) out.add(o.toString());
            return out;
        } catch (Exception e) {
            LOGGER.fine("Failed to list achievements: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Grant an achievement to a player. Checks {@code achievementExists} and
     * {@code hasAchievement} first; a {@code false} or {@code null} result from
     * {@code grantAchievement}, or any reflective error, yields FAILED.
     */
    public GrantOutcome grant(Player player, String achievementId) {
        // Availability is checked before the arguments, so a null player with no API reports
        // UNAVAILABLE.
        if (!isAvailable()) return GrantOutcome.UNAVAILABLE;
        // An empty id is FAILED, not NOT_FOUND.
        if (player == null || achievementId == null || achievementId.isEmpty()) return GrantOutcome.FAILED;
        try {
            // achievementExists also returns false on its own reflective errors, so such a failure
            // reports NOT_FOUND.
            if (!achievementExists(achievementId)) return GrantOutcome.NOT_FOUND;
            Method has = achievementApi.getClass().getMethod("hasAchievement", Player.class, String.class);
            // Uses the Player overload, unlike hasUnlocked, which uses the UUID overload.
            if ((boolean) has.invoke(achievementApi, player, achievementId)) return GrantOutcome.ALREADY_OWNED;
            Method grant = achievementApi.getClass().getMethod("grantAchievement", Player.class, String.class);
            // A null result throws on unboxing and ends in the catch as FAILED.
            boolean granted = (boolean) grant.invoke(achievementApi, player, achievementId);
            return granted ? GrantOutcome.GRANTED : GrantOutcome.FAILED;
        } catch (Exception e) {
            LOGGER.warning("Failed to grant achievement " + achievementId + ": " + e.getMessage());
            return GrantOutcome.FAILED;
        }
    }

    /** Boolean wrapper - true for granted or already owned. */
    public boolean grantAchievement(Player player, String achievementId) {
        // NOT_FOUND, UNAVAILABLE and FAILED all collapse to false here.
        return grant(player, achievementId).isOwned();
    }
}
