package com.draterel.quests.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.showcase.ShowcaseTexts;

/**
 * Showcase Mode compat - delegates to Core's CoreAPI and ShowcaseTexts.
 *
 * When Core is missing, or present but without the showcase methods, the
 * guards degrade to no-ops (never blocking) and the texts to fallbacks.
 */
public class ShowcaseCompat {

    /**
     * Null means not probed yet. Once it is set to false, no later call probes again.
     */
    private static Boolean available;

    /** Read-side check; true = blocked by showcase mode. */
    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        if (!isAvailable()) {
            return false;
        }
        try {
            return CoreAPI.isShowcaseBlocked(playerRef);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // One missing method switches off all three guards, which then stay non-blocking.
            ShowcaseCompat.available = false;
            return false;
        }
    }

    /** Write commands: true = showcase blocked this command. */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isAvailable()) {
            return false;
        }
        try {
            return CoreAPI.showcaseWriteGuard(player, playerRef);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            ShowcaseCompat.available = false;
            return false;
        }
    }

    /** Whether the server runs in showcase mode. */
    public static boolean isShowcaseMode() {
        if (!isAvailable()) {
            return false;
        }
        try {
            return CoreAPI.isShowcaseMode();
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            ShowcaseCompat.available = false;
            return false;
        }
    }

    /** Title text for hidden player data, per viewer; English fallback without Core. */
    public static String hiddenTitle(PlayerRef viewer) {
        // The texts are not gated by isAvailable, so each call tries Core and falls back on its
        // own.
        try {
            return ShowcaseTexts.hiddenTitle(viewer);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            return "Player data is hidden";
        }
    }

    /** Inline placeholder for hidden player data, per viewer; empty without Core. */
    public static String hiddenText(PlayerRef viewer) {
        try {
            return ShowcaseTexts.hiddenText(viewer);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            return "";
        }
    }

    private static boolean isAvailable() {
        if (available == null) {
            try {
                Class<?> api = Class.forName("com.draterel.core.api.CoreAPI");
                // Only this one method is probed. Other CoreAPI methods that are missing are found
                // at call time and switch availability off.
                api.getMethod("isShowcaseBlocked", PlayerRef.class);
                available = true;
            } catch (Exception | NoClassDefFoundError e) {
                available = false;
            }
        }
        return available;
    }
}
