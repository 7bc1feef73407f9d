package com.draterel.quests.admin;

import java.util.Arrays;
import java.util.Objects;

/**
 * One classified change for the review screen's diff view.
 *
 * <p>{@code kind} + {@code objectId} name the changed object; {@code path} is the
 * location inside it (an empty path means the object itself was added or
 * removed). {@code labelKey} + {@code labelArgs} is a translation key for the
 * row text; {@code before} / {@code after} are the old and new values.
 */
public record Change(Kind kind, String objectId, Change.Op op, String path, String labelKey,
                     Object[] labelArgs, String before, String after, JumpTarget target) {

    public enum Op { ADDED, CHANGED, REMOVED, RENAMED }

    public Change {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(op, "op");
        // The empty path marks a whole-object add or remove; wholeObject() depends on it.
        path = path == null ? "" : path;
        // The array is copied on the way in and in the accessor, so callers cannot change a stored
        // Change.
        labelArgs = labelArgs == null ? new Object[0] : labelArgs.clone();
    }

    public Object[] labelArgs() {
        return labelArgs.clone();
    }

    /** True for a whole-object add / remove (the sub-label renders empty). */
    public boolean wholeObject() {
        return path.isEmpty();
    }

    /**
     * The record's default equals would compare the labelArgs array by reference. Arrays.equals
     * compares it element by element, and hashCode matches.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Change c
                && kind == c.kind
                && Objects.equals(objectId, c.objectId)
                && op == c.op
                && path.equals(c.path)
                && Objects.equals(labelKey, c.labelKey)
                && Arrays.equals(labelArgs, c.labelArgs)
                && Objects.equals(before, c.before)
                && Objects.equals(after, c.after)
                && Objects.equals(target, c.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, objectId, op, path, labelKey,
                Arrays.hashCode(labelArgs), before, after, target);
    }

    @Override
    public String toString() {
        // labelKey, labelArgs and target are left out, so two unequal Changes can print the same.
        return kind + ":" + objectId + " " + op + " " + path + " " + before + " -> " + after;
    }
}
