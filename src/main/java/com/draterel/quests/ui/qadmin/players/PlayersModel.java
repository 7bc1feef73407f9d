package com.draterel.quests.ui.qadmin.players;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * UI-free logic of the player progress inspector, kept as pure functions: the typed roster rows,
 * the filter/count logic, the deterministic case-insensitive sort, the avatar initial, the
 * "online ago" bucketing, the date/time formatting, the objective rows, the story path (the
 * chapter chain), the release dispositions, the start state and the facts order.
 */
public final class PlayersModel {

    /**
     * All durations are in milliseconds, to match epoch-millisecond timestamps.
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    /** The roster filter: all, only online, or only offline players. */
    public enum Filter { ALL, ONLINE, OFFLINE }

    /**
     * Only static members are exposed, so no instances are made.
     */
    private PlayersModel() {
    }

    /** One roster row: display name + online flag. */
    public record Entry(String name, boolean online) {
    }

    /** Filter-chip badge counts: all / online / offline. */
    public record Counts(int all, int online, int offline) {
    }

    /** Whether a player of the given {@code online} state passes {@code filter}. */
    public static boolean matches(Filter filter, boolean online) {
        // A null filter throws NullPointerException from the switch. There is no default branch,
        // so a new Filter constant will not compile until it is handled here.
        return switch (filter) {
            case ALL -> true;
            case ONLINE -> online;
            case OFFLINE -> !online;
        };
    }

    /**
     * Visible row indices for the active filter over {@code entries}, in the original roster order.
     */
    public static List<Integer> visible(List<Entry> entries, Filter filter) {
        // These are indices into entries, not copies, so callers map them back to the unfiltered
        // roster.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (matches(filter, entries.get(i).online())) {
                out.add(i);
            }
        }
        return out;
    }

    /** The three filter-chip badge counts over the whole roster. */
    public static Counts counts(List<Entry> entries) {
        int online = 0;
        for (Entry e : entries) {
            if (e.online()) {
                online++;
            }
        }
        // Offline is derived as all minus online, so the three counts always add up.
        return new Counts(entries.size(), online, entries.size() - online);
    }

    /**
     * Deterministic list order: online first, then case-insensitive name (a null name sorts as
     * empty). Generic over the item type. Ties keep input order (the sort is stable).
     */
    public static <T> List<T> sorted(List<T> items, Predicate<T> online, Function<T, String> name) {
        List<T> out = new ArrayList<>(items);
        // Booleans sort false before true, so keying on "not online" puts online rows first. The
        // name is read twice per comparison, so a null from the first call falls back to "" and is
        // never passed on.
        out.sort(Comparator.<T, Boolean>comparing(t -> !online.test(t))
                .thenComparing(t -> name.apply(t) == null ? "" : name.apply(t), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** The avatar monogram (first code point upper-cased) — the end index comes from
     *  {@code offsetByCodePoints} so a surrogate pair is never split. Null/blank → {@code "?"}. */
    public static String initial(String name) {
        if (name == null) {
            return "?";
        }
        String t = name.trim();
        // The trimmed string is non-empty here, so offsetByCodePoints(0, 1) is within bounds.
        return t.isEmpty() ? "?" : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    /** An "online ago" reading before localisation: which bucket + the count within it. */
    public record Ago(AgoUnit unit, long amount) {
    }

    public enum AgoUnit { NOW, MINUTES, HOURS, DAYS }

    /**
     * The relative "online ago" reading: under a minute → now, under an hour → minutes, under a day
     * → hours, else days. Truncation (floor) — 89 min reads as 1 h. A non-positive or not-past
     * {@code since} reads as now.
     */
    public static Ago ago(long now, long since) {
        // A zero or negative timestamp, or one at or after now (for example from clock skew),
        // reads as now instead of a negative amount.
        if (since <= 0 || since >= now) {
            return new Ago(AgoUnit.NOW, 0);
        }
        // d is positive here. Each unit uses integer division, e.g. 89 min = 5,340,000 ms, and
        // 5,340,000 / 3,600,000 = 1 hour.
        long d = now - since;
        if (d < MINUTE) {
            return new Ago(AgoUnit.NOW, 0);
        }
        if (d < HOUR) {
            return new Ago(AgoUnit.MINUTES, d / MINUTE);
        }
        if (d < DAY) {
            return new Ago(AgoUnit.HOURS, d / HOUR);
        }
        return new Ago(AgoUnit.DAYS, d / DAY);
    }

    /**
     * The "last session" string: the date part from {@code pattern} + {@code locale}, then
     * {@code HH:MM} (local time in {@code zone}, always 2-digit). A blank/invalid {@code pattern}
     * falls back to the fixed {@code dd.MM.}. A non-positive {@code epochMillis} yields {@code "–"}.
     */
    public static String dateTime(long epochMillis, String pattern, Locale locale, ZoneId zone) {
        if (epochMillis <= 0) {
            return "–";
        }
        // The instant is converted to wall-clock time in zone before formatting, so both the date
        // and the HH:MM reflect that zone.
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone);
        // The time digits use the root locale, independent of the date pattern's locale.
        return dayMonth(t, pattern, locale) + " "
                + String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /** The date part from the configurable pattern; falls back to the fixed {@code dd.MM.} on a
     *  blank/invalid pattern so a typo never blanks the column. */
    private static String dayMonth(LocalDateTime t, String pattern, Locale locale) {
        if (pattern != null && !pattern.isBlank()) {
            try {
                // ofPattern throws IllegalArgumentException for a malformed pattern. format throws
                // DateTimeException for a field LocalDateTime lacks, such as a zone.
                return t.format(DateTimeFormatter.ofPattern(pattern, locale));
            } catch (IllegalArgumentException | DateTimeException ignored) {
                // fall through to the fixed default
            }
        }
        // This fixed pattern is valid for any LocalDateTime, so the fallback cannot throw.
        return t.format(DateTimeFormatter.ofPattern("dd.MM.", Locale.ROOT));
    }

    /** One active-quest objective's clamped progress (one row + one progress bar). */
    public record Objective(String id, int have, int need) {
        public boolean done() {
            return have >= need;
        }

        /** 0..1 progress-bar fill, guarding a zero/negative {@code need}. */
        public double fraction() {
            // The fill is clamped to 0..1 as well, because an Objective built directly need not
            // have a clamped have.
            return need <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, (double) have / need));
        }
    }

    /**
     * Build the clamped objective rows from the parallel {@code entityTypes}/{@code required} lists
     * and the {@code progress} map (counts above the need are clamped). {@code progress} may be
     * null/empty → 0/need. A missing or non-positive {@code required} clamps to 1.
     */
    public static List<Objective> objectives(List<String> entityTypes, List<Integer> required,
                                             Map<String, Integer> progress) {
        List<Objective> out = new ArrayList<>(entityTypes.size());
        // The row count follows entityTypes alone; progress keys with no matching entity type
        // never appear.
        for (int i = 0; i < entityTypes.size(); i++) {
            // A null, zero or negative requirement becomes 1, so fraction() never divides by a
            // non-positive need and done() needs at least one count. Extra entries in required
            // beyond entityTypes are ignored.
            int need = Math.max(1, i < required.size() && required.get(i) != null ? required.get(i) : 1);
            Integer raw = progress == null ? null : progress.get(entityTypes.get(i));
            // Clamped into 0..need, e.g. need 3 with raw 5 gives 3/3, and raw -2 gives 0/3.
            int have = raw == null ? 0 : Math.max(0, Math.min(raw, need));
            out.add(new Objective(entityTypes.get(i), have, need));
        }
        return out;
    }

    /** True when every objective is fully met (turn-in ready). An empty objective list is NOT
     *  ready, so a quest without objectives is never flagged ready off "vacuously all done". */
    public static boolean ready(List<Objective> objectives) {
        // The empty check must come before the loop, which would otherwise return true for no
        // objectives.
        if (objectives.isEmpty()) {
            return false;
        }
        for (Objective o : objectives) {
            if (!o.done()) {
                return false;
            }
        }
        return true;
    }

    // ============================== tab selection ==============================

    /** The detail-panel tab the admin has selected. */
    public enum Tab { ACTIVE, CHRONICLE, FACTS, LOG }

    /**
     * A chapter of the story path, by id + the quests that chapter demands.
     */
    public record ChapterRef(String id, List<String> questIds) {
    }

    /** A node's state on the story path. */
    public enum Node { DONE, CURRENT, LOCKED }

    /**
     * The player's position in the story path: the per-chapter node states + the index of the
     * chapter to work on ({@code current}, {@code -1} when every chapter is cleared) + the
     * "X/Y quests" fraction for the current chapter (its quests completed / total).
     */
    public record StoryPath(List<Node> nodes, int current, int doneInCurrent, int questsInCurrent) {
        public boolean finished() {
            return current < 0;
        }
    }

    /**
     * Locate the player on the chapter chain. A chapter is DONE when it is in
     * {@code completedChapters}, or when it holds ≥1 quest, all of which are completed. The first
     * undone chapter is CURRENT (its quest progress counted), every later one LOCKED.
     */
    public static StoryPath story(List<ChapterRef> chapters, Set<String> completedChapters,
                                  Set<String> completedQuests) {
        List<Node> nodes = new ArrayList<>(chapters.size());
        int current = -1;
        int doneIn = 0;
        int total = 0;
        for (int i = 0; i < chapters.size(); i++) {
            ChapterRef c = chapters.get(i);
            int done = 0;
            for (String q : c.questIds()) {
                if (completedQuests.contains(q)) {
                    done++;
                }
            }
            // A chapter with no quests is done only when it is listed in completedChapters.
            // Otherwise it becomes CURRENT with a 0/0 fraction.
            boolean chapterDone = completedChapters.contains(c.id()) || (!c.questIds().isEmpty() && done >= c.questIds().size());
            if (chapterDone) {
                nodes.add(Node.DONE);
            } else if (current < 0) {
                current = i;
                doneIn = done;
                total = c.questIds().size();
                nodes.add(Node.CURRENT);
            } else {
                nodes.add(Node.LOCKED);
            }
        }
        // The node list is copied into an unmodifiable list, so callers cannot alter the returned
        // path.
        return new StoryPath(List.copyOf(nodes), current, doneIn, total);
    }

    // ============================== release-gated quests ==============================

    /** A quest row's disposition in a chapter's release section. */
    public enum Release {
        RELEASABLE,
        RELEASED,
        NONE
    }

    /**
     * Per-row release disposition for a chapter's release section, given the quest ids
     * (newest → oldest) and the player's completed quests. A completed quest is
     * {@link Release#RELEASABLE}, a not-completed one {@link Release#RELEASED}; {@link Release#NONE}
     * for a null id or a row repeating an earlier one. One entry per input id, in order.
     */
    public static List<Release> releases(List<String> questIdsNewestFirst, Set<String> completedQuests) {
        Set<String> seen = new HashSet<>();
        List<Release> out = new ArrayList<>(questIdsNewestFirst.size());
        for (String id : questIdsNewestFirst) {
            // The null test runs first, so a null never enters seen. seen.add returns false for a
            // repeat, so only the first (newest) occurrence of an id gets a real disposition.
            if (id == null || !seen.add(id)) {
                out.add(Release.NONE);
            } else {
                out.add(completedQuests.contains(id) ? Release.RELEASABLE : Release.RELEASED);
            }
        }
        return out;
    }

    // ============================== start state ==============================

    /** A quest's start/complete state for the Active-tab row button + helper line. */
    public enum StartState { FREE, MISSING_PREREQ, RUNNING, DONE }

    /**
     * Decide a quest's start/complete state for the row button. {@code active} wins (already
     * running); a completed NON-repeatable quest is done; otherwise a set {@code missingPrereq}
     * (an id from {@link #missingPrereq}) gates it; otherwise it's free to start. A repeatable quest
     * that's completed reverts to FREE (it can run again).
     */
    public static StartState startState(boolean active, boolean completed, boolean repeatable, String missingPrereq) {
        if (active) {
            return StartState.RUNNING;
        }
        if (completed && !repeatable) {
            return StartState.DONE;
        }
        // This is reached only when the quest is not running and is not a finished one-shot. A
        // completed repeatable quest with an unmet prerequisite therefore reads MISSING_PREREQ,
        // not FREE.
        return missingPrereq != null ? StartState.MISSING_PREREQ : StartState.FREE;
    }

    /**
     * The 1st non-blank prerequisite not yet completed, or {@code null} when all are met (or the
     * quest has none); {@code completedQuests} holds the player's completed ids.
     */
    public static String missingPrereq(List<String> prerequisites, Set<String> completedQuests) {
        if (prerequisites == null) {
            return null;
        }
        for (String p : prerequisites) {
            // Null and blank entries are skipped rather than treated as unmet prerequisites.
            if (p != null && !p.isBlank() && !completedQuests.contains(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Facts tab order: manual facts first, then automatic, each group case-insensitive;
     * {@code automatic} reads whether a key is an automatic fact.
     */
    public static List<String> sortFacts(Collection<String> keys, Predicate<String> automatic) {
        List<String> out = new ArrayList<>(keys);
        // Booleans sort false before true, so manual facts (automatic = false) come ahead of
        // automatic ones.
        out.sort(Comparator.<String, Boolean>comparing(automatic::test)
                .thenComparing(String.CASE_INSENSITIVE_ORDER));
        return out;
    }
}
