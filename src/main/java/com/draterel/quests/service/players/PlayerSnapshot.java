package com.draterel.quests.service.players;

import com.draterel.quests.book.ChronicleEntry;
import com.draterel.quests.book.QuestTotals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An immutable view of one player's quest state.
 */
public record PlayerSnapshot(
        UUID uuid,
        String name,
        boolean online,
        long lastSeenMillis,
        List<Active> active,
        List<ChronicleEntry> chronicle,
        Set<String> completedQuests,
        Map<String, Long> completedAt,
        Map<String, String> facts,
        Set<String> completedChapters,
        int questStreak,
        int questStreakLongest,
        int legacyStreak,
        int tokens,
        List<Pending> pending,
        List<String> currentDaily,
        List<String> currentWeekly,
        List<PlayerOp> queued,
        QuestTotals totals,
        String world
) {
    /** An in-flight quest: its tracked per-objective progress and readiness. */
    public record Active(String questId, long startedAt, Map<String, Integer> progress, boolean ready) {}

    /** A queued reward/effect awaiting delivery, with its index in that player's queue. */
    public record Pending(int index, String type, String what, int amount, String sourceQuestId, long at) {}

    /** The active entry for {@code questId}, or {@code null}. */
    public Active activeQuest(String questId) {
        // Linear scan, first match wins. It returns null when the quest is not active; a null id
        // gives null unless an active entry has a null id.
        for (Active a : active) if (a.questId().equals(questId)) return a;
        return null;
    }
}
