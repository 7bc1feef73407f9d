package com.draterel.quests.book;

import java.util.List;

/**
 * One completed quest as shown in the Chronicle tab.
 *
 * @param questId           completed quest
 * @param questType         quest type (daily / weekly / story / side / custom)
 * @param completedAtMillis when it was completed
 * @param tokens            tokens associated with this entry
 * @param itemIds           item ids of this entry, may be empty
 * @param itemAmounts       amounts parallel to itemIds
 */
public record ChronicleEntry(
        String questId,
        String questType,
        long completedAtMillis,
        int tokens,
        List<String> itemIds,
        List<Integer> itemAmounts
) {
    /**
     * Null lists become empty, and other lists are copied into unmodifiable ones, so later edits
     * by the caller don't reach this entry. List.copyOf throws on null elements.
     */
    public ChronicleEntry {
        itemIds = itemIds == null ? List.of() : List.copyOf(itemIds);
        itemAmounts = itemAmounts == null ? List.of() : List.copyOf(itemAmounts);
    }
}
