package com.draterel.quests.admin;

import java.util.List;
import java.util.Map;

/**
 * The outcome of a commit — the gates, the conflict check and the file writes all
 * report through this one value.
 *
 * <p>{@code key} + {@code args} is a localization key for the message shown to
 * the admin.
 */
public record CommitResult(CommitResult.Status status, String key, Object[] args, int savedChanges,
                           List<Issue> issues, List<String> conflicts,
                           List<String> writtenFiles, String backupId,
                           Map<String, String> renamed) {

    public enum Status {
        /** The changes were saved. */
        SAVED,
        /** Nothing differed from the saved state. */
        NOTHING_TO_SAVE,
        /** A gate finding blocked the save — see {@link #issues}. */
        BLOCKED,
        /** A file changed underneath the save — see {@link #conflicts}. */
        CONFLICT,
        /** The save is not allowed. */
        NOT_ALLOWED,
        /** The save failed. */
        FAILED
    }

    public CommitResult {
        // Nulls become empty values. List.copyOf and Map.copyOf also throw on null elements, keys
        // or values.
        args = args == null ? new Object[0] : args.clone();
        issues = issues == null ? List.of() : List.copyOf(issues);
        conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
        writtenFiles = writtenFiles == null ? List.of() : List.copyOf(writtenFiles);
        renamed = renamed == null ? Map.of() : Map.copyOf(renamed);
    }

    public Object[] args() {
        return args.clone();
    }

    /** Success = saved, or nothing to save. */
    public boolean ok() {
        // NOTHING_TO_SAVE counts as success, so callers that only check ok() treat "no changes"
        // like a save.
        return status == Status.SAVED || status == Status.NOTHING_TO_SAVE;
    }

    static CommitResult of(Status status, String key, Object... args) {
        // Message-only results: zero changes saved, no issues, conflicts or files, no backup id.
        return new CommitResult(status, key, args, 0, List.of(), List.of(), List.of(), null, Map.of());
    }
}
