/*
 * Builds the state editor's fact catalog in one static pass, first from the draft's known facts
 * and then from the chapter list, so a chapter fact the draft also names gets both sets of setters
 * merged.
 */
package com.draterel.quests.ui.qadmin.players;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.FactInfo;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the {@link FactCatalog} from the draft's known facts plus, for every
 * chapter, the auto-fact {@code chapter_<id>_completed} set by
 * {@code chapter-complete:<id>}.
 */
final class FactSources {
    private static final Logger LOGGER = Logger.getLogger("QuestAdmin");

    private FactSources() {}

    static FactCatalog build(QuestPlugin plugin, AdminDraft draft) {
        FactCatalog cat = new FactCatalog();
        if (draft != null) {
            // A RuntimeException while reading draft facts is logged and skipped, so chapter facts
            // still load; facts added before the failure stay.
            try {
                for (FactInfo f : draft.knownFacts())
                    cat.add(f.name(), f.setBy(), f.readBy());
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "[QuestAdmin] known facts unavailable", e);
            }
        }
        // Unlike draft, plugin is dereferenced unconditionally and must not be null.
        ChapterManager chapters = plugin.getChapterManager();
        if (chapters != null) {
            for (Chapter c : chapters.getAllChapters()) {
                if (c == null || c.getId() == null) continue;
                // the chapter's auto-producer, provenance "chapter-complete:<id>"
                cat.add("chapter_" + c.getId() + "_completed",
                        List.of("chapter-complete:" + c.getId()), List.of());
            }
        }
        return cat;
    }
}
