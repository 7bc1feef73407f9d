package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.ProfileActions;

/**
 * Structured builder for an NPC dialog-button action. It emits the strings
 * {@link ProfileActions} understands:
 *
 * FACT    -> ProfileActions.setFact("name=value")
 * COMMAND -> the raw command text
 * START   -> {@link #START_QUEST}
 * DONE    -> {@link #COMPLETE_QUEST}
 * NONE    -> null (no action)
 *
 * Only {@link #format} produces a stored string; switching type is a pure in-memory rebuild.
 */
public record ActionSpec(ActionSpec.Kind kind, String factName, String factValue, String command) {

    public enum Kind { NONE, START, DONE, FACT, COMMAND }

    /** Dialog keyword for starting this NPC's quests. */
    public static final String START_QUEST = "start_quest";
    /** Dialog keyword for completing this NPC's quests. */
    public static final String COMPLETE_QUEST = "complete_quest";

    /**
     * Cap for a {@link Kind#FACT} value. {@link #parse} splits on the FIRST '=', so a value may
     * itself contain one ({@code started=week=ok} stores {@code week=ok}).
     */
    private static final int MAX_FACT_VALUE = 64;

    /** No action at all. */
    public static final ActionSpec NONE = new ActionSpec(Kind.NONE, null, null, null);

    /** What {@link #format} writes for a COMMAND action whose command was left blank. */
    public static final String PENDING_COMMAND = "/";

    /** Structured spec back from a stored value. A blank value is {@link #NONE}; anything that is
     *  not a quest keyword or a fact write is kept verbatim as a {@link Kind#COMMAND}. A fact
     *  without '=' reads as the value {@code "true"}. */
    public static ActionSpec parse(String raw) {
        // A blank raw value maps to NONE, so the START, COMPLETE, SET_FACT and CONSOLE arms always
        // receive something non-blank to work on.
        return switch (ProfileActions.kind(raw)) {
            case NONE -> NONE;
            case START -> new ActionSpec(Kind.START, null, null, null);
            case COMPLETE -> new ActionSpec(Kind.DONE, null, null, null);
            case SET_FACT -> {
                String v = ProfileActions.factValue(raw);
                // The split is at the first '=' only, so "name = a=b" reads as the name "name" and
                // the value "a=b". A null fact value gives eq = -1 and an empty name.
                int eq = v == null ? -1 : v.indexOf('=');
                String name = v == null ? "" : (eq < 0 ? v : v.substring(0, eq)).trim();
                // Without any '=', the whole text is the name and the value defaults to "true".
                // This matches what format writes for a blank value.
                String value = eq < 0 ? "true" : v.substring(eq + 1).trim();
                yield new ActionSpec(Kind.FACT, name, value, null);
            }
            // Only surrounding whitespace is dropped; the command text itself is kept as stored.
            case CONSOLE -> new ActionSpec(Kind.COMMAND, null, null, raw.trim());
        };
    }

    /** A fact write; '=' is stripped from the name so it cannot shift the name/value split. */
    public static ActionSpec fact(String name, String value) {
        // Example: the name "a=b" becomes "ab", so a later parse cannot read "b" as the start of
        // the value.
        String n = name == null ? "" : name.replace("=", "").trim();
        return new ActionSpec(Kind.FACT, n, value == null ? "" : value.trim(), null);
    }

    /** True when no significant command is held: null, blank, or nothing but slashes. */
    public static boolean emptyCommand(String command) {
        // "/" and "///" both count as empty, so PENDING_COMMAND itself reads as an empty command.
        return command == null || command.replace("/", "").isBlank();
    }

    /** A command action; null becomes empty. {@link #format} substitutes {@link #PENDING_COMMAND}
     *  for a blank one. */
    public static ActionSpec command(String command) {
        // The command is not trimmed here; format writes it unchanged whenever it is not blank.
        return new ActionSpec(Kind.COMMAND, null, null, command == null ? "" : command);
    }

    /** Fresh spec for a chosen kind. COMMAND starts empty and FACT starts with an empty name and
     *  the value {@code "true"}. */
    public static ActionSpec of(Kind kind) {
        return switch (kind) {
            case NONE -> NONE;
            case START, DONE -> new ActionSpec(kind, null, null, null);
            case FACT -> fact("", "true");
            case COMMAND -> command("");
        };
    }

    /**
     * The exact string to store for this action, or {@code null} for {@link Kind#NONE}. A blank
     * command is written as {@link #PENDING_COMMAND}, a blank fact value as {@code "true"}.
     */
    public String format() {
        return switch (kind) {
            case NONE -> null;
            case START -> START_QUEST;
            case DONE -> COMPLETE_QUEST;
            case FACT -> {
                // fact("x", "") and fact("x", "true") format identically. After a round trip
                // through parse, both come back with the value "true".
                String value = factValue == null || factValue.isBlank() ? "true" : factValue.trim();
                // The name is not validated here: an empty name still writes, with its "=" and
                // value. Check it with validFactName before saving.
                yield ProfileActions.setFact((factName == null ? "" : factName.trim()) + "=" + value);
            }
            case COMMAND -> command != null && !command.isBlank() ? command : PENDING_COMMAND;
        };
    }

    /** Whether the name is a valid fact identifier: a letter or underscore followed by letters,
     *  digits or underscores. */
    public static boolean validFactName(String name) {
        return name != null && name.trim().matches("[a-zA-Z_][a-zA-Z0-9_]*");
    }

    /** True for a value safe to store as {@code name=value}: at most {@link #MAX_FACT_VALUE}
     *  characters and free of control characters, braces, '&' and the section sign. */
    public static boolean validFactValue(String value) {
        if (value == null) return true;                     // null reads as the default "true"
        String v = value.trim();
        // Length is measured after trimming, so surrounding spaces do not count toward the
        // 64-character cap.
        if (v.length() > MAX_FACT_VALUE) return false;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (Character.isISOControl(c) || c == '{' || c == '}' || c == '&' || c == '§') {
                return false;
            }
        }
        return true;
    }

    /** Whether this is a {@link Kind#COMMAND} action. */
    public boolean isCommand() {
        return kind == Kind.COMMAND;
    }
}
