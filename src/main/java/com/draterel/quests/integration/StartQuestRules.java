package com.draterel.quests.integration;

import com.draterel.quests.config.QuestDefinition;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The decisions behind the {@code start_quest} dialog action, with the runtime
 * objects stripped out of them.
 *
 * Everything here takes plain values and returns a conclusion, so the rules can
 * be exercised in a unit test.
 */
public final class StartQuestRules {

    /** What is wrong with the value as written. */
    public enum Problem { MISSING, UNKNOWN }

    /** Something {@code validate} does not catch but the author should know. */
    public enum Warning { AUTO_START }

    /** Why a start was refused. {@link #SILENT} means report nothing: no such
     *  quest exists, or there is no player data loaded to ask. */
    public enum Failure { SILENT, ACTIVE, COMPLETED, LOCKED, OTHER }

    /**
     * One verdict on a start_quest value.
     *
     * @param problem     broken field, or {@code null} once usable
     * @param questId     the trimmed id ({@code null} only for {@link Problem#MISSING})
     * @param suggestion  matching known id for an {@link Problem#UNKNOWN} value,
     *                    or {@code null} when none matches
     */
    public record Check(Problem problem, String questId, String suggestion) {
        /** {@code true} when the value can be used. */
        public boolean ok() {
            return problem == null;
        }
    }

    /**
     * Static rules only; never instantiated.
     */
    private StartQuestRules() {
    }

    /** The trimmed quest id from a field value, or {@code null} when nothing usable was typed. */
    public static String questId(String value) {
        if (value == null) return null;
        // Whitespace-only input trims to empty and counts as missing.
        String id = value.trim();
        return id.isEmpty() ? null : id;
    }

    /**
     * Decide one value. {@code knownIds} is a supplier because it is needed
     * only to report an unknown value.
     */
    public static Check check(String value,
                              Function<String, QuestDefinition> byId,
                              Supplier<? extends Collection<String>> knownIds) {
        String id = questId(value);
        if (id == null) return new Check(Problem.MISSING, null, null);
        // An exact hit is usable; the trimmed id is kept and no suggestion is made.
        if (byId.apply(id) != null) return new Check(null, id, null);
        // The supplier is called only on this path. A null supplier simply means no suggestion.
        return new Check(Problem.UNKNOWN, id, suggest(id, knownIds != null ? knownIds.get() : null));
    }

    /** {@link Warning#AUTO_START} when the quest would open itself, else {@code null}. */
    public static Warning warning(QuestDefinition quest) {
        // A quest without options never warns.
        if (quest == null || quest.getOptions() == null) return null;
        return quest.getOptions().isAutoStart() ? Warning.AUTO_START : null;
    }

    /**
     * Why the start was refused. {@code locked} is whether the quest book holds
     * a lock reason.
     *
     * Exactly one reason is reported, in this order: active, then completed,
     * then locked.
     */
    public static Failure failure(boolean questKnown, boolean dataLoaded,
                                  boolean active, boolean completed, boolean locked) {
        // An unknown quest or unloaded data outranks every other reason.
        if (!questKnown || !dataLoaded) return Failure.SILENT;
        if (active) return Failure.ACTIVE;
        if (completed) return Failure.COMPLETED;
        // A lock matters only when the quest is neither active nor completed; otherwise the
        // refusal is OTHER.
        return locked ? Failure.LOCKED : Failure.OTHER;
    }

    /**
     * The known id equal to the value when case, '_' and '-' are ignored, or
     * {@code null} when there is none.
     */
    static String suggest(String id, Collection<String> knownIds) {
        if (knownIds == null) return null;
        String wanted = loose(id);
        // The first loose match in iteration order wins; null entries are skipped.
        for (String known : knownIds) {
            if (known != null && loose(known).equals(wanted)) return known;
        }
        return null;
    }

    /** Case- and separator-blind form, so "WolfHunt" repairs to "wolf_hunt". */
    private static String loose(String id) {
        // "Wolf-Hunt", "wolf_hunt" and "WOLFHUNT" all become "wolfhunt", so they all match each
        // other.
        return id.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }
}
