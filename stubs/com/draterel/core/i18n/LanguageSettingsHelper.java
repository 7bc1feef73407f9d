/*
 * Replacement of the core plug-in (not part of the plug-in): each player's chosen language
 * ("auto" = none chosen) and the entries of a language dropdown.
 */
package com.draterel.core.i18n;

import com.draterel.core.api.CoreAPI;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.Out;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LanguageSettingsHelper {
    public static final String AUTO = "auto";
    private static final Map<UUID, String> CHOSEN = new ConcurrentHashMap<>();

    private LanguageSettingsHelper() {}

    /** The language the player chose, or null for "auto". */
    public static String getChosenLanguage(UUID player) { return player == null ? null : CHOSEN.get(player); }

    /** Stores the choice ("auto" clears it); on a change, core's language listeners are told. */
    public static void applyLanguageSelection(UUID player, String username, String value) {
        if (player == null || value == null) return;
        String lang = AUTO.equals(value) || !KsLanguage.isSupported(value) ? null : value;
        String old = lang == null ? CHOSEN.remove(player) : CHOSEN.put(player, lang);
        if (Objects.equals(old, lang)) return;
        Out.say(player, "language: " + (lang == null ? AUTO : lang));
        // Only the player's id is known here; listeners get no player ref.
        CoreAPI.fireLanguageChange(null, player);
    }

    /** "auto" first (labelled autoName), then every supported language by its own name. */
    public static List<DropdownEntryInfo> createLanguageDropdownEntries(String autoName) {
        List<DropdownEntryInfo> out = new ArrayList<>();
        out.add(new DropdownEntryInfo(LocalizableString.fromString(autoName), AUTO));
        KsLanguage.NATIVE.forEach((code, name) -> out.add(new DropdownEntryInfo(LocalizableString.fromString(name), code)));
        return out;
    }

    public static String getAutoLanguageName(PlayerRef viewer) {
        return "Auto (" + KsLanguage.nativeName(KsLanguage.getDefaultPlayerLanguage()) + ")";
    }

    public static String getCurrentDropdownValue(UUID player) {
        String chosen = getChosenLanguage(player);
        return chosen != null ? chosen : AUTO;
    }
}
