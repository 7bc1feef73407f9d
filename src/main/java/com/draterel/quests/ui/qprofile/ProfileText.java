package com.draterel.quests.ui.qprofile;

import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;

import java.util.Locale;
import java.util.Map;

/** Wording and small text helpers shared by this tab. */
final class ProfileText {

    private ProfileText() {}

    /** A translated line of this screen, looked up under {@code qprofile.<key>}. */
    static String t(String key, Object... args) {
        QuestI18n i18n = QuestI18n.getInstance();
        String full = "qprofile." + key;
        // The overload without arguments is used when none are given.
        return args.length == 0 ? i18n.get(full) : i18n.get(full, args);
    }

    /** A language's short code: the lowercased part before the region — de-DE is de, en-US and en-GB are en. */
    static String shortCode(String lang) {
        if (lang == null) return "";
        int dash = lang.indexOf('-');
        // "pt-BR" becomes "pt" and "EN" becomes "en". A leading dash ("-x") keeps the whole code,
        // because the dash must come after the first character.
        return (dash > 0 ? lang.substring(0, dash) : lang).toLowerCase(Locale.ROOT);
    }

    /** A language's name; falls back to the code for one neither KsLang list knows. */
    static String languageName(String lang) {
        Map<String, String> known = KsLang.getKnownLanguages();
        String n = known.get(lang);
        if (n == null) n = KsLang.getSupportedLanguages().get(lang);
        return n == null ? lang : n;
    }

    /** Fills the {PlayerName} and {CitizenName} placeholders; the rest stays as typed. */
    static String fill(String text, String player, String npc) {
        if (text == null) return "";
        // Every occurrence is replaced literally. A null name becomes empty.
        return text.replace("{PlayerName}", player == null ? "" : player)
                .replace("{CitizenName}", npc == null ? "" : npc);
    }

    /** The singular ({@code .one}) or plural ({@code .many}) form of {@code base}, with the count as argument. */
    static String count(String base, int n) {
        // Only exactly one takes .one; zero and negatives take .many.
        return t(base + (n == 1 ? ".one" : ".many"), n);
    }

    /** The text on one line, shortened to at most {@code max} characters with an ellipsis. */
    static String cut(String text, int max) {
        if (text == null) return "";
        String s = text.replace('\n', ' ');
        // Newlines become spaces before measuring. With max 5, "abcdefg" gives "abcd…", five
        // characters. A max of 0 or less still yields "…".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…";
    }
}
