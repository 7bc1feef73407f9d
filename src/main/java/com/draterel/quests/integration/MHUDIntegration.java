package com.draterel.quests.integration;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Integration with MHUD (Multiple HUD) for coexistence with other HUD mods.
 * Uses reflection to avoid hard dependency on MHUD.
 */
public class MHUDIntegration {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Quests");

    /**
     * Key under which the tracker registers with MHUD; setCustomHud and hideCustomHud without an
     * identifier both use it, so hide removes what set added.
     */
    private static final String HUD_IDENTIFIER = "DrateRel_QuestTracker";

    private static boolean available = false;
    private static boolean checked = false;
    private static Object mhudInstance = null;
    private static Method setCustomHudMethod = null;
    private static Method hideCustomHudMethod = null;

    /**
     * Check if MHUD is available and initialize integration.
     * Safe to call multiple times.
     */
    public static boolean isAvailable() {
        // The lookup is lazy: the first call runs it, and later calls rerun it only while the flag
        // is cleared.
        if (!checked) {
            checkAvailability();
        }
        return available;
    }

    /**
     * Check if MHUD class exists and initialize.
     */
    private static void checkAvailability() {
        // Marked checked before the lookup, so a missing class or method is not retried; only a
        // null instance below clears the flag again.
        checked = true;

        try {
            // Try to load MHUD class
            Class<?> multipleHudClass = Class.forName("com.buuz135.mhud.MultipleHUD");

            // Get singleton instance
            Method getInstanceMethod = multipleHudClass.getMethod("getInstance");
            mhudInstance = getInstanceMethod.invoke(null);

            // Check if instance is valid (might need initialization)
            if (mhudInstance == null) {
                // MHUD not initialized yet - will try again later
                LOGGER.info("MHUD found but not yet initialized - will retry later");
                // Reopens the check so the next isAvailable call repeats the lookup; available
                // stays false meanwhile.
                checked = false;
                return;
            }

            // Get setCustomHud method
            setCustomHudMethod = multipleHudClass.getMethod("setCustomHud",
                Player.class, PlayerRef.class, String.class, CustomUIHud.class);

            // Get hideCustomHud method (may have different signatures)
            try {
                // The two-argument form is tried first; if the three-argument fallback is also
                // absent, its exception reaches the generic catch and integration stays off.
                hideCustomHudMethod = multipleHudClass.getMethod("hideCustomHud",
                    Player.class, String.class);
            } catch (NoSuchMethodException e) {
                // Try alternative signature with PlayerRef
                hideCustomHudMethod = multipleHudClass.getMethod("hideCustomHud",
                    Player.class, PlayerRef.class, String.class);
            }

            // Set only after the instance and both methods are resolved, so the invoke calls below
            // never see a null method.
            available = true;
            LOGGER.info("MHUD integration enabled - Quest Tracker can coexist with other HUDs");

        } catch (ClassNotFoundException e) {
            LOGGER.fine("MHUD not found - using standard HUD system (may conflict with other HUDs)");
            available = false;
        } catch (Exception e) {
            LOGGER.warning("MHUD found but integration failed: " + e.getMessage());
            available = false;
        }
    }

    /**
     * Register a HUD with MHUD.
     * @return true if registered via MHUD, false if not available
     */
    public static boolean setCustomHud(Player player, PlayerRef playerRef, CustomUIHud hud) {
        if (!isAvailable()) {
            return false;
        }

        try {
            // Arguments follow the looked-up signature, with the identifier before the HUD.
            setCustomHudMethod.invoke(mhudInstance, player, playerRef, HUD_IDENTIFIER, hud);
            LOGGER.fine("Set Quest Tracker HUD via MHUD: " + HUD_IDENTIFIER);
            return true;
        } catch (Exception e) {
            // false here also covers a failed call, so callers cannot tell it apart from MHUD
            // being absent.
            LOGGER.warning("Failed to set HUD via MHUD: " + e.getMessage());
            return false;
        }
    }

    /**
     * Hide the HUD via MHUD.
     * @return true if hidden via MHUD, false if not available
     */
    public static boolean hideCustomHud(Player player, PlayerRef playerRef) {
        if (!isAvailable()) {
            return false;
        }

        // The resolved overload's parameter count picks the argument list: two means (Player,
        // String), otherwise PlayerRef is passed too.
        try {
            // Try different method signatures
            if (hideCustomHudMethod.getParameterCount() == 2) {
                // (Player, String)
                hideCustomHudMethod.invoke(mhudInstance, player, HUD_IDENTIFIER);
            } else {
                // (Player, PlayerRef, String)
                hideCustomHudMethod.invoke(mhudInstance, player, playerRef, HUD_IDENTIFIER);
            }
            LOGGER.fine("Hidden Quest Tracker HUD via MHUD: " + HUD_IDENTIFIER);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to hide HUD via MHUD: " + e.getMessage());
            return false;
        }
    }

    /**
     * Set a HUD with a custom identifier.
     * @return true if registered via MHUD, false if not available
     */
    public static boolean setCustomHud(Player player, PlayerRef playerRef, CustomUIHud hud, String identifier) {
        if (!isAvailable()) {
            return false;
        }
        try {
            setCustomHudMethod.invoke(mhudInstance, player, playerRef, identifier, hud);
            LOGGER.fine("Set HUD via MHUD: " + identifier);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to set HUD via MHUD (" + identifier + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Hide a custom identifier HUD via MHUD.
     * @return true if hidden via MHUD, false if not available
     */
    public static boolean hideCustomHud(Player player, PlayerRef playerRef, String identifier) {
        if (!isAvailable()) {
            return false;
        }
        try {
            if (hideCustomHudMethod.getParameterCount() == 2) {
                hideCustomHudMethod.invoke(mhudInstance, player, identifier);
            } else {
                hideCustomHudMethod.invoke(mhudInstance, player, playerRef, identifier);
            }
            LOGGER.fine("Hidden HUD via MHUD: " + identifier);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to hide HUD via MHUD (" + identifier + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the HUD identifier for Quest Tracker.
     */
    public static String getHudIdentifier() {
        return HUD_IDENTIFIER;
    }

    /**
     * Reset the availability check.
     */
    public static void reset() {
        // Clears all cached state so the next isAvailable call redoes the whole lookup.
        checked = false;
        available = false;
        mhudInstance = null;
        setCustomHudMethod = null;
        hideCustomHudMethod = null;
    }
}
