package com.draterel.quests.service.stats;

/**
 * One flagged problem quest in the plugin-admin stats view. The
 * reason-specific number lives in {@link #value} (abandon %, etc.).
 */
public record ProblemQuest(String questId, Reason reason, double value) {

    /** Why a quest is flagged. Declaration order drives the sort order of the problem list. */
    public enum Reason {
        /** Abandon% >= threshold with a meaningful start count — players keep dropping it. */
        HIGH_ABANDON,
        /** Defined and not yet started by anyone, while the server has seen enough quest starts overall. */
        NEVER_STARTED,
        /** A daily or weekly quest that is missing from its configured pool. */
        NOT_IN_POOL
    }
}
