/*
 * Counts only the bundled content: quests, story quests, chapters, and daily and weekly pool
 * entries, all taken from the underlay that ContentFiles reads.
 */
package com.draterel.quests.admin;

import com.draterel.quests.config.ContentFiles;
import com.draterel.quests.config.QuestConfig;

/**
 * Bundled-content counts, read through {@link ContentFiles#readUnderlay}.
 */
public record ShippedCounts(int quests, int storyQuests, int chapters, int dailyPool, int weeklyPool) {

    static ShippedCounts read(ContentContext ctx) {
        QuestConfig.ConfigData all = new QuestConfig.ConfigData();
        all.useCustomContent = false; // read the underlay without custom content
        // Reads the data folder and jar resources with a fresh config, and drops every message the
        // read reports.
        ContentFiles.Underlay underlay =
                ContentFiles.readUnderlay(ctx.dataFolder(), all, ctx.jarResources(), msg -> {});
        return new ShippedCounts(
                underlay.baseQuestIds.size(),
                underlay.baseStoryQuestIds.size(),
                underlay.baseChapterIds.size(),
                underlay.daily.ids.size(),
                underlay.weekly.ids.size());
    }
}
