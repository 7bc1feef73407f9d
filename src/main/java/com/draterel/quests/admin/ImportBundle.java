package com.draterel.quests.admin;

import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestDefinition;

import java.util.List;
import java.util.Map;

/**
 * Content to import: quests and chapters plus pool weights and translations.
 */
public record ImportBundle(
        String type,
        List<QuestDefinition> quests,
        List<Chapter> chapters,
        Map<String, Integer> dailyPool,                // quest id -> weight
        Map<String, Integer> weeklyPool,               // quest id -> weight
        Map<String, Map<String, String>> translations  // lang -> key -> value (possibly empty)
) {
    /**
     * Null lists become empty and lists are copied immutably. Pool maps are kept as given and may
     * be null. Null translations become an empty map; other translations are not copied.
     */
    public ImportBundle {
        quests = quests == null ? List.of() : List.copyOf(quests);
        chapters = chapters == null ? List.of() : List.copyOf(chapters);
        translations = translations == null ? Map.of() : translations;
    }
}
