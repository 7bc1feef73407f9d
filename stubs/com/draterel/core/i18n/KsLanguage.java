/* Replacement of the core plug-in (not part of the plug-in): the languages core supports, and each player's language. */
package com.draterel.core.i18n;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class KsLanguage {
    static final Map<String, String> NATIVE = new LinkedHashMap<>();

    static {
        NATIVE.put("en-US", "English");
        NATIVE.put("de-DE", "Deutsch");
        NATIVE.put("fr-FR", "Français");
        NATIVE.put("es-ES", "Español");
        NATIVE.put("pt-BR", "Português (Brasil)");
        NATIVE.put("ru-RU", "Русский");
        NATIVE.put("pl-PL", "Polski");
        NATIVE.put("tr-TR", "Türkçe");
        NATIVE.put("it-IT", "Italiano");
    }

    private static volatile String defaultLanguage = "en-US";

    private KsLanguage() {}

    public static boolean isSupported(String code) { return code != null && NATIVE.containsKey(code); }

    /** The language's own name, or the code when it is not supported. */
    public static String nativeName(String code) { return NATIVE.getOrDefault(code, code); }

    public static String getDefaultPlayerLanguage() { return defaultLanguage; }

    /** For the console and tests. */
    public static void setDefaultPlayerLanguage(String code) { defaultLanguage = code; }

    /** The player's chosen language, or the default. */
    public static String getPlayerLanguage(UUID player) {
        String chosen = LanguageSettingsHelper.getChosenLanguage(player);
        return chosen != null ? chosen : defaultLanguage;
    }
}
