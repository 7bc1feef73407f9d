package com.draterel.quests.service.players;

import java.util.List;

/**
 * Outcome of a player action. {@code messageKey} is a translation key the UI resolves;
 * {@code args} fill its placeholders; {@code auditId} points at the audit entry the action
 * wrote.
 */
public record ActionResult(Status status, String messageKey, List<Object> args, String auditId) {

    public enum Status { APPLIED, QUEUED, FAILED, DENIED }

    public static ActionResult of(Status status, String messageKey, String auditId, Object... args) {
        // List.of rejects null elements, so every arg must be non-null; only a null array as a
        // whole becomes an empty list.
        return new ActionResult(status, messageKey, args == null ? List.of() : List.of(args), auditId);
    }

    /**
     * QUEUED counts as success: the action was accepted and will run later.
     */
    public boolean ok() { return status == Status.APPLIED || status == Status.QUEUED; }

    public Object[] argArray() { return args.toArray(); }
}
