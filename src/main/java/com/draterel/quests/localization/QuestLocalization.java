/*
 * Builds objective lines and target names from quest text keys in a given short language.
 * formatObjective normalizes the type and prefers a dedicated any-line. Otherwise it fills the
 * type's template with names from targets and targetOrPretty, falling back to a prettified id or
 * type when a text is missing. All lookups go through text, which turns QuestI18n's echoed key for
 * a missing entry into null.
 */
package com.draterel.quests.localization;

import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.service.ObjectiveTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic objective lines ("Mine Stone") and target names, for objectives without an authored
 * description. The wording lives in the quest texts:
 * <ul>
 *   <li>{@code objective.<type>}: the line, {@code {0}} is the target, e.g. "Mine {0}";</li>
 *   <li>{@code objective.<type>.any}: optional line for the "any" target, e.g. "Mine any block";</li>
 *   <li>{@code target.<id>}: a target's name, e.g. {@code target.any}, {@code target.any_mob}.</li>
 * </ul>
 * Types are canonical ({@link ObjectiveTypes#normalize}). Languages are short codes ("de");
 * QuestI18n picks that language's regional file.
 */
public final class QuestLocalization {

    private static final String ANY = "any";

    private QuestLocalization() {}

    /** The objective line for a type and its target display ("any" or ids joined by ", "). */
    public static String formatObjective(String type, String targetDisplay, String shortLang) {
        String lang = language(shortLang);
        String t = ObjectiveTypes.normalize(type);
        // Null, blank and "any", ignoring surrounding spaces, all count as the any target.
        boolean any = targetDisplay == null || targetDisplay.isBlank() || ANY.equals(targetDisplay.trim());
        if (any) {
            String line = text("objective." + t + ".any", lang);
            if (line != null) return line;
        }
        // Example: "stone, iron_ore" becomes two names joined by ", ", each taken from target.<id>
        // or else the prettified id.
        String target = any ? targetOrPretty(ANY, lang) : targets(targetDisplay, lang);
        String template = text("objective." + t, lang);
        // Without a template the prettified type is put in front of the target; a null normalized
        // type leaves just the target.
        if (template == null) {
            // No wording for this type (e.g. a type added by another plug-in): "Guild Donate: Gold".
            return t == null ? target : pretty(t) + ": " + target;
        }
        // Every {0} is replaced, so a template may name the target more than once.
        return template.replace("{0}", target);
    }

    /** A target's name in the language, or null when the texts have none. */
    public static String getTargetName(String targetId, String shortLang) {
        if (targetId == null || targetId.isBlank()) return null;
        return text("target." + targetId.trim(), language(shortLang));
    }

    private static String targets(String display, String lang) {
        List<String> names = new ArrayList<>();
        for (String id : display.split(",")) {
            // Blank pieces are skipped, so "a,,b" gives two names and "," gives an empty string.
            if (!id.isBlank()) names.add(targetOrPretty(id.trim(), lang));
        }
        return String.join(", ", names);
    }

    private static String targetOrPretty(String id, String lang) {
        String name = getTargetName(id, lang);
        return name != null ? name : pretty(id);
    }

    private static String pretty(String id) {
        // A null id yields an empty string; when ShopText cannot be called or fails, the raw id is
        // shown.
        if (id == null) return "";
        try {
            return ShopText.pretty(id);
        } catch (RuntimeException | LinkageError e) {
            return id;
        }
    }

    /** The value in the language (with QuestI18n's fallbacks), or null when no language has it. */
    private static String text(String key, String lang) {
        String v = QuestI18n.getInstance().getForLanguage(key, lang);
        // getForLanguage hands back the key itself when nothing has it.
        return v == null || v.equals(key) ? null : v;
    }

    private static String language(String shortLang) {
        // A null or blank language means QuestI18n's own short language.
        return shortLang != null && !shortLang.isBlank()
                ? shortLang : QuestI18n.getInstance().getShortLanguage();
    }
}
