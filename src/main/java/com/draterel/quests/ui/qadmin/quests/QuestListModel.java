package com.draterel.quests.ui.qadmin.quests;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Engine-independent model behind the quest list: selection, counting,
 * sorting and paging of {@link Row}s. It does not know where rows come from;
 * callers build them.
 *
 * <p>The filter model: search, source pills, chapter and status chips stack on
 * everything (AND). The type pill is applied after that pass (see {@link #shown}),
 * so the type pill counts can be computed over the same pre-filtered rows.
 */
public final class QuestListModel {

    /** Quests per page. */
    public static final int PER_PAGE = 10;

    /** Where a quest comes from. Drives the source chip and the source filter. */
    public enum Source { BASE, CUSTOM, PACK, NEW }

    /** Type pills. {@link #SIDE} is every non-{@code daily}/-{@code weekly}/-{@code story} quest. */
    public enum TypeFilter {
        ALL, DAILY, WEEKLY, STORY, SIDE;

        public boolean accepts(String type) {
            return switch (this) {
                case ALL -> true;
                case DAILY -> "daily".equals(type);
                case WEEKLY -> "weekly".equals(type);
                case STORY -> "story".equals(type);
                // A null or unknown type also counts as side, the same group that typeOrder puts
                // it in.
                case SIDE -> !"daily".equals(type) && !"weekly".equals(type) && !"story".equals(type);
            };
        }
    }

    /** Source pills. */
    public enum SourceFilter {
        ALL, BASE, CUSTOM, PACK;

        public boolean accepts(Source s) {
            return switch (this) {
                case ALL -> true;
                case BASE -> s == Source.BASE;
                // Quests created but not yet saved (NEW) are listed under the custom pill.
                case CUSTOM -> s == Source.CUSTOM || s == Source.NEW;
                case PACK -> s == Source.PACK;
            };
        }
    }

    /** Sort rules. {@link #IMPORTANT} is the default: pending changes first, then errors, then non-base, then warnings. */
    public enum Sort { IMPORTANT, NATURAL, AZ }

    /**
     * One row as the list renders it. Language coverage is a single summary pair
     * (translated of languages). {@code haystack} is a pre-lowered blob for search.
     * {@code order} is the position used by the natural sort within a type group.
     */
    public record Row(String id, String name, String type, String chapterId, Source source, boolean dirty,
            boolean isNew, boolean deleted, int errors, int warnings, int translated, int languages,
            String haystack, int order) {
        /**
         * A quest with zero languages (0 of 0) is not untranslated.
         */
        public boolean untranslated() { return translated < languages; }
    }

    /**
     * The filter state. {@code query} is the raw search text (blank matches all).
     * Type pill, source, status chips and chapter are independent selections.
     */
    public record Filter(String query, TypeFilter type, SourceFilter source, String chapter,
            boolean errors, boolean warnings, boolean untranslated, Sort sort) {

        public static final Filter DEFAULT = new Filter("", TypeFilter.ALL, SourceFilter.ALL,
                null, false, false, false, Sort.IMPORTANT);

        public Filter withQuery(String q) {
            return new Filter(q == null ? "" : q, type, source, chapter, errors, warnings, untranslated, sort);
        }

        public Filter withType(TypeFilter t) {
            // A chapter only ever matches story quests, so keeping it under the daily, weekly or
            // side pill would always leave the list empty.
            String ch = (t == TypeFilter.STORY || t == TypeFilter.ALL) ? chapter : null;
            return new Filter(query, t, source, ch, errors, warnings, untranslated, sort);
        }

        public Filter withChapter(String ch) {
            // Choosing a chapter forces the story pill. Clearing it with null keeps the current
            // pill.
            return new Filter(query, ch != null ? TypeFilter.STORY : type, source, ch, errors, warnings, untranslated, sort);
        }

        public Filter withSource(SourceFilter s) {
            return new Filter(query, type, s, chapter, errors, warnings, untranslated, sort);
        }

        public Filter toggleErrors() {
            return new Filter(query, type, source, chapter, !errors, warnings, untranslated, sort);
        }

        public Filter toggleWarnings() {
            return new Filter(query, type, source, chapter, errors, !warnings, untranslated, sort);
        }

        public Filter toggleUntranslated() {
            return new Filter(query, type, source, chapter, errors, warnings, !untranslated, sort);
        }

        public Filter withSort(Sort s) {
            return new Filter(query, type, source, chapter, errors, warnings, untranslated, s);
        }

        boolean anyStatus() { return errors || warnings || untranslated; }
    }

    /** One page of the sorted, filtered list. {@code page} is 0-based and already clamped. */
    public record Page(List<Row> rows, int page, int pages, int total) {}

    private QuestListModel() {
    }

    /** Everything that stacks: search + source + chapter + status chips (the type pill is applied later). */
    public static List<Row> pre(List<Row> all, Filter f) {
        // Rows must store haystack already lowered with Locale.ROOT, or an upper-case letter in it
        // can never match the lowered query.
        String q = f.query() == null ? "" : f.query().trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : all) {
            // A row with no haystack only survives a blank query.
            if (!q.isEmpty() && (r.haystack() == null || !r.haystack().contains(q))) continue;
            if (!f.source().accepts(r.source())) continue;
            // A chapter only narrows story quests.
            if (f.chapter() != null && !("story".equals(r.type()) && f.chapter().equals(r.chapterId()))) continue;
            // One status chip = that filter. Several = any of them (union).
            if (f.anyStatus()) {
                boolean match = (f.errors() && r.errors() > 0)
                        || (f.warnings() && r.warnings() > 0)
                        || (f.untranslated() && r.untranslated());
                if (!match) continue;
            }
            out.add(r);
        }
        return out;
    }

    /** The displayed list: the stacked filters, then the type pill, then the sort. */
    public static List<Row> shown(List<Row> all, Filter f) {
        List<Row> out = new ArrayList<>();
        for (Row r : pre(all, f)) if (f.type().accepts(r.type())) out.add(r);
        out.sort(comparator(f.sort()));
        return out;
    }

    /** What sits behind a type pill: the stacked filters, counted before the type selection. */
    public static int typeCount(List<Row> all, Filter f, QuestListModel.TypeFilter t) {
        int n = 0;
        for (Row r : pre(all, f)) if (t.accepts(r.type())) n++;
        return n;
    }

    /** Count behind a source pill - over the whole list, independent of any filter. */
    public static int sourceCount(List<Row> all, SourceFilter s) {
        int n = 0;
        for (Row r : all) if (s.accepts(r.source())) n++;
        return n;
    }

    public static int errorCount(List<Row> all) { return (int) all.stream().filter(r -> r.errors() > 0).count(); }
    public static int warningCount(List<Row> all) { return (int) all.stream().filter(r -> r.warnings() > 0).count(); }
    public static int untranslatedCount(List<Row> all) { return (int) all.stream().filter(Row::untranslated).count(); }

    /** Slice a sorted list into a clamped page. Never throws, even on an empty list or a stale page. */
    public static Page page(List<Row> sorted, int page) {
        // Ceiling division with a floor of one page: 23 rows give (23 + 9) / 10 = 3 pages, and 0
        // rows still give 1.
        int pages = Math.max(1, (sorted.size() + PER_PAGE - 1) / PER_PAGE);
        // A stale or negative page is pulled into range, so 5 becomes 2 when there are 3 pages. On
        // an empty list, from and to are both 0.
        int p = Math.max(0, Math.min(page, pages - 1));
        int from = p * PER_PAGE;
        int to = Math.min(sorted.size(), from + PER_PAGE);
        // The page keeps an unmodifiable copy, so later changes to sorted do not reach it.
        return new Page(List.copyOf(sorted.subList(from, to)), p, pages, sorted.size());
    }

    /** The page a given id sits on, or {@code -1} when it is not in the list. */
    public static int pageOf(List<Row> sorted, String id) {
        // The index counts in PER_PAGE rows, so position 23 is page 2. Pass the same sorted list
        // that page() slices.
        for (int i = 0; i < sorted.size(); i++) if (sorted.get(i).id().equals(id)) return i / PER_PAGE;
        return -1;
    }

    static Comparator<Row> comparator(Sort sort) {
        // Natural order: story first, then side quests, then daily, then weekly; within a group by order.
        Comparator<Row> natural = Comparator.comparingInt((Row r) -> typeOrder(r.type()))
                .thenComparingInt(Row::order);
        return switch (sort) {
            case NATURAL -> natural;
            // Rows of equal rank fall back to the natural order, so the result stays
            // deterministic.
            case IMPORTANT -> Comparator.comparingInt(QuestListModel::rank).thenComparing(natural);
            case AZ -> {
                // SECONDARY ignores case but keeps accents apart. The id tie-break orders names
                // the collator treats as equal.
                Collator c = Collator.getInstance(Locale.ROOT);
                c.setStrength(Collator.SECONDARY);
                yield Comparator.comparing((Row r) -> r.name() == null ? "" : r.name(), c).thenComparing(Row::id);
            }
        };
    }

    /** Lower = more important, so problems surface first and a clean base quest sinks to the bottom. */
    static int rank(Row r) {
        // A deletion counts as a pending change, so deleted rows sort to the top.
        if (r.dirty() || r.deleted()) return 0; // a pending change that is not saved yet
        if (r.errors() > 0) return 1;
        // A clean custom, pack or new quest ranks above a base quest that only has warnings.
        if (r.source() != Source.BASE) return 2;
        if (r.warnings() > 0) return 3;
        return 4;
    }

    /** Group order for the natural sort: story, then everything else, then daily, then weekly. */
    static int typeOrder(String type) {
        if ("story".equals(type)) return 0;
        if ("daily".equals(type)) return 2;
        if ("weekly".equals(type)) return 3;
        // Null and unknown types land in the side group, between story and daily.
        return 1;
    }
}
