package com.draterel.quests.integration;

import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

/**
 * Localised text for the Core-facing registrations this plugin publishes, such as
 * dialog window labels. Labels are resolved here to plain strings in the requested
 * language, or the current language when none is given.
 */
final class HookText {

    private HookText() {
    }

    /** Language-file values carry positional {@code {0} {1}} placeholders - fill them in. */
    static String t(String language, String key, Object... args) {
        QuestI18n i18n = QuestI18n.getInstance();
        // Without a language, the current language is used.
        String text = language != null ? i18n.getForLanguage(key, language) : i18n.get(key);
        // Every occurrence of each placeholder is replaced. Example: "Hi {0}" with "Bob" gives "Hi
        // Bob".
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** Named-placeholder variant: {@code {name}} is replaced by the map's value. */
    static String named(String language, String key, Map<String, ?> values) {
        String text = t(language, key);
        if (values != null) {
            for (Map.Entry<String, ?> e : values.entrySet()) {
                // Null map values are written as the text "null".
                text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
        }
        return text;
    }

    /**
     * A copy of a collection that may be modified concurrently while the copy is
     * taken; on a {@code ConcurrentModificationException} the copy is retried once.
     */
    static <T> List<T> copy(Collection<T> live) {
        if (live == null) {
            return List.of();
        }
        try {
            // One retry only; a second ConcurrentModificationException reaches the caller.
            return new ArrayList<>(live);
        } catch (ConcurrentModificationException e) {
            return new ArrayList<>(live);
        }
    }

    /** A quest's display name in the right language, falling back to the id. */
    static String questName(QuestConfig quests, String questId, String language) {
        // An unknown quest or a null id falls back to the id text; a null id gives "null".
        QuestDefinition def = quests == null || questId == null ? null : quests.getQuestById(questId);
        if (def == null) {
            return String.valueOf(questId);
        }
        QuestI18n i18n = QuestI18n.getInstance();
        String lang = language != null ? language : i18n.getCurrentLanguage();
        String key = "quest." + questId + ".name";
        String name = i18n.getForLanguage(key, lang);
        // A result equal to the key counts as untranslated, so the definition's localized name is
        // used.
        if (name == null || name.equals(key)) name = def.getLocalizedName(lang);
        // A blank name also falls back to the id.
        return name == null || name.isBlank() ? questId : name;
    }
}
