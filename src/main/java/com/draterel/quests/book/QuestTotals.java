package com.draterel.quests.book;

/**
 * Completed-quest totals per type. {@link #total()} is derived.
 *
 * @param daily         completed daily quests
 * @param weekly        completed weekly quests
 * @param story         completed story quests
 * @param side          completed side quests
 * @param custom        completed custom quests
 * @param tokensEarned  tokens earned
 * @param longestStreak longest streak
 * @param currentStreak current streak
 */
public record QuestTotals(
        int daily,
        int weekly,
        int story,
        int side,
        int custom,
        long tokensEarned,
        int longestStreak,
        int currentStreak
) {
    /** Sum of all completed quests. */
    public int total() {
        // Adds only the five type counts; tokensEarned and both streaks are left out. For example,
        // 3 daily, 2 weekly and 1 story give 6.
        return daily + weekly + story + side + custom;
    }
}
