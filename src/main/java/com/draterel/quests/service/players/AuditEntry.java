package com.draterel.quests.service.players;

/**
 * One audit row: the op, its state, the value before the op, whether it can still be
 * reverted, the id of the row it reverts (if any), and the result message key.
 */
public record AuditEntry(
        String id,
        long at,
        PlayerOp op,
        State state,
        String before,
        boolean revertible,
        String revertOf,
        String resultKey
) {
    public enum State { APPLIED, QUEUED, CANCELLED, REVERTED, FAILED }

    /**
     * Carries over before, revertOf and resultKey. claimForRevert uses it to clear revertible
     * while keeping APPLIED.
     */
    public AuditEntry withState(State newState, boolean stillRevertible) {
        return new AuditEntry(id, at, op, newState, before, stillRevertible, revertOf, resultKey);
    }

    /**
     * Always sets the state to APPLIED, whatever the current state is. id, at, op and revertOf
     * carry over.
     */
    public AuditEntry withApplied(String newBefore, boolean newRevertible, String newResultKey) {
        return new AuditEntry(id, at, op, State.APPLIED, newBefore, newRevertible, revertOf, newResultKey);
    }
}
