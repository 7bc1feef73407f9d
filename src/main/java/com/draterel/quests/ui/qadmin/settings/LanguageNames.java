package com.draterel.quests.ui.qadmin.settings;

import com.draterel.core.i18n.KsLanguage;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A language's name in its own script.
 *
 * KS knows its own languages and owns their names. The JDK covers the
 * rest: {@code Locale.getDisplayLanguage} displayed in that same locale
 * returns the name in its own language.
 */
public final class LanguageNames {

    /** A locale code of the form xx-XX. */
    private static final Pattern CODE = Pattern.compile("^[a-z]{2}-[A-Z]{2}$");

    private LanguageNames() {}

    public static String of(String code) {
        if (code == null) return "";
        try {
            // The name KS holds wins whenever KS supports the code.
            if (KsLanguage.isSupported(code)) {
                return KsLanguage.nativeName(code);
            }
        } catch (RuntimeException | LinkageError e) {
            // KS absent or rejecting the code: fall through to the JDK's answer
        }
        return jdkName(code);
    }

    /**
     * The JDK's name for the language, in that language. Titlecased because
     * the JDK may hand back lowercase names. Falls back to the code itself.
     */
    static String jdkName(String code) {
        Locale l = Locale.forLanguageTag(code);
        String n = l.getDisplayLanguage(l);
        // When the JDK knows no name, it hands back the bare language part (compared ignoring
        // case). The full code is returned in its place.
        if (n == null || n.isBlank() || n.equalsIgnoreCase(l.getLanguage())) return code;
        // Uppercases the first character under the language's own locale rules.
        return n.substring(0, 1).toUpperCase(l) + n.substring(1);
    }

    /** Whether the code has the form xx-XX. */
    static boolean validCode(String code) {
        // Case-sensitive: "de-de" and "DE-DE" both fail.
        return code != null && CODE.matcher(code).matches();
    }
}
