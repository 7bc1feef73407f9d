package com.draterel.quests.admin;

import java.util.Arrays;
import java.util.Objects;

/**
 * One validator finding (severity, message key, args) with a {@link JumpTarget}.
 *
 * <p>{@code inDraft} marks findings of the current working draft — the only
 * ones that can block a save.</p>
 */
public record Issue(Severity severity, String key, Object[] args, JumpTarget target, boolean inDraft) {

    public Issue {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(key, "key");
        // The array is cloned so that later writes by the caller cannot change the finding. A null
        // array becomes empty.
        args = args == null ? new Object[0] : args.clone();
    }

    /** A finding that is not part of the current draft (never blocks a save). */
    public Issue(Severity severity, String key, Object[] args, JumpTarget target) {
        this(severity, key, args, target, false);
    }

    /** Defensive copy — records' array components are aliased otherwise. */
    @Override
    public Object[] args() {
        return args.clone();
    }

    /** {@code true} iff this finding hard-blocks a save. */
    public boolean blocking() {
        // A blocking finding needs both conditions. A draft warning never blocks, and neither does
        // an error outside the draft.
        return severity == Severity.ERROR && inDraft;
    }

    /**
     * {@code true} iff this finding's target points at the object {@code targetId}
     * of {@code kind}. A target-less finding concerns nothing.
     */
    public boolean concerns(Kind kind, String targetId) {
        if (target == null) {
            return false;
        }
        String t = target.tab();
        // TRANSLATION and FACT never match. Settings tabs are decided by SettingsTabs.
        boolean tabMatches = switch (kind) {
            case QUEST -> JumpTarget.TAB_QUESTS.equals(t);
            case CHAPTER -> JumpTarget.TAB_CHAPTERS.equals(t);
            case POOL -> JumpTarget.TAB_POOLS.equals(t);
            case PROFILE -> JumpTarget.TAB_PROFILES.equals(t);
            case TRANSLATION -> false;
            case FACT -> false;
            case SETTINGS -> SettingsTabs.isSettingsTab(t);
        };
        // Settings targets have a null objectId, so they match only a null targetId.
        return tabMatches && java.util.Objects.equals(targetId, target.objectId());
    }

    /** Copy with {@link #inDraft} set to {@code value}. */
    Issue withInDraft(boolean value) {
        return new Issue(severity, key, args, target, value);
    }

    @Override
    public boolean equals(Object o) {
        // The record's default equals would compare args by reference, so arrays are compared by
        // content here.
        return o instanceof Issue i && severity == i.severity && key.equals(i.key)
                && Arrays.equals(args, i.args) && Objects.equals(target, i.target)
                && inDraft == i.inDraft;
    }

    @Override
    public int hashCode() {
        return Objects.hash(severity, key, Arrays.hashCode(args), target, inDraft);
    }

    @Override
    public String toString() {
        return severity + " " + key + Arrays.toString(args) + " @" + target + (inDraft ? " (draft)" : "");
    }
}
