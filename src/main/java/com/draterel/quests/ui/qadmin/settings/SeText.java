package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.localization.QuestI18n;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * A deferred label: a translation KEY + ARGS that the caller resolves later against a translator.
 * A record with {@code key == null} is a literal, already-rendered string held in {@code args[0]}.
 */
public record SeText(String key, Object[] args) {

    public SeText {
        // Null becomes an empty array. The clone keeps later writes to the caller's array out of
        // this record.
        args = args == null ? new Object[0] : args.clone();
    }

    public static SeText of(String key, Object... args) {
        return new SeText(key, args);
    }

    /** An already-rendered string, returned verbatim by {@link #resolve}. */
    public static SeText lit(String text) {
        // A null text becomes "", so a literal always carries exactly one argument.
        return new SeText(null, new Object[]{text == null ? "" : text});
    }

    /** Whether this is a literal ({@code key} is null). */
    public boolean isLiteral() {
        return key == null;
    }

    /** Resolves the text through the given translator. */
    public String resolve(BiFunction<String, Object[], String> tr) {
        // A literal built through the constructor with no args resolves to "".
        if (key == null) return args.length > 0 ? String.valueOf(args[0]) : "";
        // An SeText inside args resolves through the same translator first.
        var resolved = new Object[args.length];
        for (var i = 0; i < args.length; i++) {
            // Nested labels are resolved depth-first with the same translator before this key is
            // applied.
            resolved[i] = args[i] instanceof SeText sub ? sub.resolve(tr) : args[i];
        }
        return tr.apply(key, resolved);
    }

    /** A defensive copy of the arguments. */
    public Object[] args() {
        return args.clone();
    }

    /**
     * A record's default equals would compare the args array by identity. deepEquals also compares
     * nested arrays by content.
     */
    @Override
    public boolean equals(Object o) {
        // Value equality over the array contents, not the array identity.
        return o instanceof SeText other
            && Objects.equals(key, other.key)
            && Arrays.deepEquals(args, other.args);
    }

    @Override
    public int hashCode() {
        // This matches equals by using deepHashCode over the same array.
        return 31 * Objects.hashCode(key) + Arrays.deepHashCode(args);
    }

    /**
     * Resolves through {@link QuestI18n} when it is available; falls back to {@link #debug()} when
     * resolving fails.
     */
    @Override
    public String toString() {
        try {
            return resolve((k, a) -> QuestI18n.getInstance().get(k, a));
        } catch (RuntimeException | LinkageError e) {
            return debug();
        }
    }

    /** I18n-free render: {@code key[args]}, or {@code lit(text)} for a literal. */
    public String debug() {
        return key == null
            ? "lit(" + (args.length > 0 ? args[0] : "") + ")"
            : key + java.util.Arrays.toString(args);
    }
}
