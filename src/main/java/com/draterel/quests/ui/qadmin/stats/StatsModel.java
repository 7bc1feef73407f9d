package com.draterel.quests.ui.qadmin.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure view-model for the stats admin — no Hytale types.
 *
 * <p>Decides which quest is a problem and why, how a list is filtered / sorted / paged, and what
 * the totals row adds up to.
 */
public final class StatsModel {

    private StatsModel() {}

    /** Warning threshold for the abort rate. */
    public static final double WARN_ABORT_RATE = 0.20;

    /** Rows per list page. */
    public static final int PAGE_SIZE = 10;

    /**
     * Why a quest is a problem. Declaration order is the priority: the lowest ordinal is the most
     * urgent.
     */
    public enum Kind { HIGH_ABORT, NEVER_STARTED, NOT_IN_POOL }

    /** The list filter chips. */
    public enum Type {
        ALL, DAILY, WEEKLY, STORY, SIDE, OTHER;

        /** Unknown types fall through to OTHER. */
        public static Type of(String questType) {
            if (questType == null) return OTHER;
            return switch (questType.toLowerCase(Locale.ROOT)) {
                case "daily" -> DAILY;
                case "weekly" -> WEEKLY;
                case "story" -> STORY;
                case "side" -> SIDE;
                default -> OTHER;
            };
        }

        /** Daily and weekly quests rotate through a pool — the only quests “not in pool” applies to. */
        public boolean pool() {
            return this == DAILY || this == WEEKLY;
        }
    }

    /** The list sort orders (see {@link #sort}). */
    public enum Sort { STARTED, ABORT, TIME }

    // --- rows ------------------------------------------------------------------------------------------------------------------------------------

    /** Quest identity as the view paints it. */
    public record QuestMeta(String id, String name, Type type) {
    }

    /** Raw counts plus average and fastest time (ms) of one quest. */
    public record Counts(int started, int completed, int abandoned, long averageMs, long fastestMs) {
        /**
         * Quests with no recorded counts use this all-zero entry, so rows never carry null counts.
         */
        public static final Counts NONE = new Counts(0, 0, 0, 0, 0);
    }

    /** One list row — identity, counts and the row's most urgent problem kind. */
    public record Row(QuestMeta meta, Counts counts, Kind kind) {
        public String id() { return meta.id(); }
        /**
         * A quest that was never started has an abort rate of 0, because rate() returns 0 for a
         * zero whole.
         */
        public double abortRate() { return rate(counts.abandoned(), counts.started()); }
        public double completionRate() { return rate(counts.completed(), counts.started()); }
        public long averageMs() { return counts.averageMs(); }
    }

    // --- view state ------------------------------------------------------------------------------------------------------------------------------

    /** One page slice of a filtered list; {@code from} / {@code to} are the range label, counted from 1. */
    public record Page(List<Row> rows, int page, int pages, int from, int to, int total) {
        public boolean hasPrev() { return page > 0; }
        /**
         * pages is always at least 1, so an empty list has neither a previous nor a next page.
         */
        public boolean hasNext() { return page < pages - 1; }
    }

    /** The totals row — shares ready for the accent bars, plus the problem count. */
    public record Totals(int started, int completed, int abandoned, int players, int problems) {
        public double completedShare() { return rate(completed, started); }
        public double abandonedShare() { return rate(abandoned, started); }
    }

    /** A duration split into days/hours/minutes. */
    public record Duration(long days, long hours, long minutes) {
        public boolean zero() { return days == 0 && hours == 0 && minutes == 0; }
    }

    // --- pure numbers ------------------------------------------------------------------------------------------------------------------------------

    /** {@code part / whole}, 0 when whole is not positive. */
    public static double rate(int part, int whole) {
        // A non-positive whole returns 0 instead of NaN or Infinity.
        return whole > 0 ? (double) part / (double) whole : 0;
    }

    /** A share as a rounded whole percent. */
    public static int percent(double share) {
        // Rounds half up. For example, 0.125 becomes 13 and 0.124 becomes 12.
        return (int) Math.round(share * 100.0);
    }

    // --- problems ----------------------------------------------------------------------------------------------------------------------------------

    /**
     * Builds the rows out of the per-quest counts, marking the ones that are problems. Several
     * kinds pointing at one quest collapse into the most urgent one (declaration order of
     * {@link Kind}).
     */
    public static List<Row> rows(List<QuestMeta> quests, Map<String, Counts> counts,
                                 Map<String, List<Kind>> problems) {
        List<Row> out = new ArrayList<>(quests.size());
        for (QuestMeta q : quests) {
            Counts c = counts.getOrDefault(q.id(), Counts.NONE);
            // A quest missing from the problems map gets a null list, which first() turns into a
            // null kind.
            out.add(new Row(q, c, first(problems.get(q.id()))));
        }
        return out;
    }

    /** The most urgent kind of a problem list (the enum is declared in priority order). */
    private static Kind first(List<Kind> kinds) {
        Kind best = null;
        if (kinds != null) {
            for (Kind k : kinds) {
                // The comparison is strict, so duplicates and null entries in the list don't
                // change the result.
                if (k != null && (best == null || k.ordinal() < best.ordinal())) best = k;
            }
        }
        return best;
    }

    // --- filter / sort / page -----------------------------------------------------------------------------------------------------------------

    /** Keeps the rows of chip {@code type} (ALL means no type filter) whose name or id contains the
     *  trimmed, case-insensitive search. */
    public static List<Row> filter(List<Row> rows, Type type, String query) {
        // A null or blank query matches every row of the chip.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (type != Type.ALL && r.meta().type() != type) continue;
            if (q.isEmpty() || contains(r.meta().name(), q) || contains(r.meta().id(), q)) out.add(r);
        }
        return out;
    }

    private static boolean contains(String text, String lowerQuery) {
        // A null name or id never matches a non-empty query.
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    /** Stable sort on a copy; ties (and missing names) fall back to name, case-insensitive. Orders:
     *  <ul>
     *    <li>{@code STARTED} — most started first.</li>
     *    <li>{@code ABORT} — worst abort rate first, then most started.</li>
     *    <li>{@code TIME} — longest average first.</li>
     *  </ul> */
    public static List<Row> sort(List<Row> rows, Sort sort) {
        Comparator<Row> byName = Comparator.comparing(r -> r.meta().name() == null ? "" : r.meta().name(),
                String.CASE_INSENSITIVE_ORDER);
        Comparator<Row> cmp = switch (sort) {
            // reversed() flips only the count comparator. The name tiebreak appended below stays
            // ascending.
            case STARTED -> Comparator.comparingInt((Row r) -> r.counts().started()).reversed();
            case ABORT -> Comparator.<Row>comparingDouble(Row::abortRate).reversed()
                    .thenComparing(Comparator.comparingInt((Row r) -> r.counts().started()).reversed());
            case TIME -> Comparator.<Row>comparingLong(Row::averageMs).reversed();
        };
        // The sort works on a copy, and List.sort is stable, so the caller's list keeps its order.
        List<Row> out = new ArrayList<>(rows);
        out.sort(cmp.thenComparing(byName));
        return out;
    }

    /** Clamps to the last page and slices; the label counts from 1 ({@code 0 – 0} when empty). */
    public static Page page(List<Row> rows, int page) {
        int total = rows.size();
        // This is ceiling division with a floor of one page. For example, 23 rows give 3 pages and
        // 0 rows give 1.
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        // Out-of-range pages are clamped. For example, page 5 of 23 rows becomes page 2, showing
        // rows 21 to 23.
        int p = Math.max(0, Math.min(page, pages - 1));
        int from = p * PAGE_SIZE;
        int to = Math.min(total, from + PAGE_SIZE);
        // The label starts at 1, except an empty list, which shows 0 to 0.
        return new Page(List.copyOf(rows.subList(from, to)), p, pages,
                total == 0 ? 0 : from + 1, to, total);
    }

    /** The problem rows, ordered by kind, then worst abort rate, then name. */
    public static List<Row> problems(List<Row> rows) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) if (r.kind() != null) out.add(r);
        out.sort(Comparator.<Row>comparingInt(r -> r.kind().ordinal())
                .thenComparing(Comparator.<Row>comparingDouble(Row::abortRate).reversed())
                .thenComparing(r -> r.meta().name() == null ? "" : r.meta().name(), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Chip label counter — the quest count of one type (ALL = all rows). */
    public static int count(List<Row> rows, Type type) {
        if (type == Type.ALL) return rows.size();
        int n = 0;
        for (Row r : rows) if (r.meta().type() == type) n++;
        return n;
    }

    // --- totals ------------------------------------------------------------------------------------------------------------------------------

    /** The totals row from the given counters and the computed problem count. */
    public static Totals totals(int started, int completed, int abandoned, int players, List<Row> rows) {
        int problems = 0;
        // Only the problem count is derived from the rows. The other counters are passed through
        // unchanged.
        for (Row r : rows) if (r.kind() != null) problems++;
        return new Totals(started, completed, abandoned, players, problems);
    }

    /** The abort rate of all rows of one quest type. */
    public static double typeAbortRate(List<Row> rows, Type type) {
        int started = 0, abandoned = 0;
        for (Row r : rows) {
            // Counts are pooled before dividing. For example, 3 of 10 and 1 of 30 give 4 of 40,
            // which is 10 %, not the mean of the two rates.
            if (r.meta().type() != type) continue;
            started += r.counts().started();
            abandoned += r.counts().abandoned();
        }
        return rate(abandoned, started);
    }

    // --- selection + durations ---------------------------------------------------------------------------------------------------------------

    /** The row a detail selection points at — falls back to the first row when the selection is not
     *  in the list (or was cleared); empty list → null (“nothing to show”). */
    public static Row find(List<Row> rows, String id) {
        if (id != null) {
            for (Row r : rows) if (id.equals(r.id())) return r;
        }
        // A cleared or stale selection falls back to the first row, so the detail column is only
        // empty when the list is.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A duration (ms) split into days, hours and minutes, rounded to the minute. */
    public static Duration duration(long millis) {
        if (millis <= 0) return new Duration(0, 0, 0);
        // Rounds to the nearest minute. For example, 90,000 ms becomes 2 minutes and 29,999 ms
        // becomes 0.
        long minutes = (millis + 30_000L) / 60_000L;
        if (minutes == 0) minutes = 1; // a real run is never painted as zero time
        // For example, 1,500 minutes gives 1 day, 1 hour and 0 minutes.
        return new Duration(minutes / (24 * 60), minutes % (24 * 60) / 60, minutes % 60);
    }

    /** 0..1 bar fill, clamped to 1. */
    public static double fraction(int part, int whole) {
        // A negative part or a non-positive whole gives an empty bar. A part above the whole gives
        // a full bar.
        if (whole <= 0 || part <= 0) return 0;
        return Math.min(1.0, (double) part / (double) whole);
    }
}
