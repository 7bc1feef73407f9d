package com.draterel.quests.book;

/** Display state of a quest. */
public enum QuestState {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based comparison.
     */
    NEW,
    ACTIVE,
    READY,
    COMPLETED,
    LOCKED
}
