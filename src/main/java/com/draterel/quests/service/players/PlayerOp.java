package com.draterel.quests.service.players;

import java.util.UUID;

/**
 * One admin action against a player's quest data.
 */
public record PlayerOp(
        String id,
        Kind kind,
        UUID target,
        String targetName,
        String questId,
        String objectiveId,
        String key,
        String value,
        int amount,
        String adminName,
        UUID adminUuid,
        String reason,
        long createdAt
) {
    /** Marker {@code value} on a force-complete that pays no rewards. */
    public static final String NO_REWARDS = "no_rewards";

    /**
     * Gson stores kinds by name. An unknown name reads back as null, and PlayerOpQueue.fromJson
     * drops such ops, so renaming a constant discards queued ops of that kind.
     */
    public enum Kind {
        START, FORCE_START, FORCE_COMPLETE, RESET, RELEASE,
        SET_PROGRESS, SET_STREAK, GIVE_TOKENS, TAKE_TOKENS,
        SET_FACT, DELETE_FACT, DELIVER_PENDING,
        /** Restore a quest; needs {@link #questId} and {@link #value}. */
        RESTORE_QUEST
    }

    public static PlayerOp of(Kind kind, UUID target, String targetName, String questId,
                               String objectiveId, String key, String value, int amount,
                               String adminName, UUID adminUuid, String reason) {
        // The id is the first 8 hex digits of a random UUID, giving 2^32 possible values. It also
        // serves as the audit row id.
        return new PlayerOp(UUID.randomUUID().toString().substring(0, 8), kind,
                target, targetName, questId, objectiveId, key, value, amount,
                adminName, adminUuid, reason, System.currentTimeMillis());
    }

    /** Ops that need the player online; everything else may wait offline. */
    public boolean needsLivePlayer() {
        // Every other kind can be queued and applied while the player is offline.
        return kind == Kind.START || kind == Kind.FORCE_START
                || kind == Kind.FORCE_COMPLETE || kind == Kind.DELIVER_PENDING;
    }
}
