package com.draterel.quests.service.stats;

import java.util.List;

/**
 * Aggregated stats view consumed by the plugin-admin panel. Built by
 * {@link QuestStatsReport} from a {@code QuestServerStats.Snapshot} +
 * the configured quest catalog.
 *
 * <p>All percentages are 0..100; "completion" and "abandon" rates are
 * computed against {@code started}.
 */
public record StatsView(
        int started,
        int completed,
        int abandoned,
        int playersServed,
        double completionRate,
        double abandonRate,
        List<QuestStatRow> rows,
        List<ProblemQuest> problems,
        String mostPopular,    // null when no quest has any starts yet
        String leastPopular,   // null when no quest has any starts yet
        String mostAbandoned,  // null when no quest with enough starts has any abandons
        long savedAtMillis) {

    /** Convenience: lookup the row for a quest id, or null when there is none. */
    public QuestStatRow row(String questId) {
        // This is a linear scan that returns the first match. Ids are unique because the rows came
        // from a map keyed by quest id. A null questId never matches, so it returns null.
        for (QuestStatRow r : rows) if (r.questId().equals(questId)) return r;
        return null;
    }
}
