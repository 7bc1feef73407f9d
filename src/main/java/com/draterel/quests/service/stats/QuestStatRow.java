package com.draterel.quests.service.stats;

/**
 * One aggregated row in the plugin-admin stats panel. Holds raw counters and
 * pre-computed percentages. {@code averageMs} is zero when the quest has
 * never completed.
 */
public record QuestStatRow(
        String questId,
        int started,
        int completed,
        int abandoned,
        double completionRate,
        double abandonRate,
        long averageMs,
        long fastestMs) {
}
