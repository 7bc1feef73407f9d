package com.draterel.quests.ui.qprofile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure derivation of the NPC list rail: citizens, the profiles' quest counts and the
 * search/filter state fold into ordered {@link Row}s plus the per-filter counts the pills
 * display. Citizens reach this as plain {@link Citizen} records, so nothing here depends on Core.
 */
public final class NpcRows {

    private NpcRows() {
    }

    public enum Kind {
        /** Core citizen with a profile. */
        PROFILE,
        /** Core citizen without a profile. */
        NONE,
        /** A profile for an id Core does not know. */
        ORPHAN
    }

    /** {@link #ALL} matches every row; the others match one {@link Kind}. */
    public enum Filter {
        ALL, PROFILE, NONE, ORPHAN
    }

    /** A Core citizen as the list sees it. */
    public record Citizen(String id, String name, String world, String shop) {
    }

    /** One derived rail row. {@code entries} is the profile's quest count; {@code dirty}
     *  marks an id with an unsaved change. */
    public record Row(String id, String name, String world, String shop,
                      Kind kind, int entries, boolean dirty) {
    }

    /** The visible rows, the per-filter counts, the number of profiles and citizens, and the
     *  total quest count over all profiles. */
    public record Result(List<Row> rows, Map<Filter, Integer> counts,
                         int profiles, int npcs, int entries) {
    }

    /**
     * Folds the sources into the rail state. Rows are ordered by display name (collated under
     * {@code locale}, id as the tie-breaker), and {@link Result#counts()} count all rows,
     * before the filter and the search are applied.
     */
    public static Result build(Collection<Citizen> citizens, Map<String, Integer> profiles,
                               Set<String> changed, Filter filter, String query, Locale locale) {
        List<Row> all = new ArrayList<>();
        Set<String> known = new HashSet<>();
        for (Citizen c : citizens) {
            // For duplicate citizen ids the first entry wins; null citizens and null ids are
            // dropped.
            if (c == null || c.id() == null || !known.add(c.id())) continue;
            // Having a profile entry is what makes a row PROFILE; a count of 0 still counts as a
            // profile.
            Integer n = profiles.get(c.id());
            all.add(new Row(c.id(), name(c), c.world(), c.shop(),
                    n != null ? Kind.PROFILE : Kind.NONE,
                    n != null ? n : 0, changed.contains(c.id())));
        }
        int entries = 0;
        for (Map.Entry<String, Integer> e : profiles.entrySet()) {
            // The total quest count adds every profile, including those attached to known
            // citizens, before the orphan check.
            entries += e.getValue() == null ? 0 : e.getValue();
            if (known.contains(e.getKey())) continue;
            // An orphan has no citizen name, so its id doubles as its display name, and world and
            // shop are empty.
            all.add(new Row(e.getKey(), e.getKey(), "", "", Kind.ORPHAN,
                    e.getValue() == null ? 0 : e.getValue(), changed.contains(e.getKey())));
        }

        // Collation, not String order, so accented names sort where a reader expects them;
        // primary strength ignores case and accents.
        Collator col = Collator.getInstance(locale == null ? Locale.ROOT : locale);
        col.setStrength(Collator.PRIMARY);
        all.sort((a, b) -> {
            int c = col.compare(a.name(), b.name());
            // The id tie-break keeps the order stable for names that collate equal, such as "Éva"
            // and "eva" under primary strength.
            return c != 0 ? c : a.id().compareTo(b.id());
        });

        Map<Filter, Integer> counts = new EnumMap<>(Filter.class);
        // Every filter starts at 0, so a pill for an empty bucket still has a count.
        for (Filter f : Filter.values()) counts.put(f, 0);
        for (Row r : all) {
            // Each row is counted once under ALL and once in its own bucket, so ALL equals the sum
            // of the three buckets.
            counts.merge(Filter.ALL, 1, Integer::sum);
            counts.merge(filterOf(r.kind()), 1, Integer::sum);
        }

        // The search is a case-insensitive substring match on the display name or the id; a blank
        // query matches everything.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Row> rows = new ArrayList<>();
        for (Row r : all) {
            // A null filter behaves like ALL.
            if (filter != null && filter != Filter.ALL && filterOf(r.kind()) != filter) continue;
            if (!q.isEmpty() && !r.name().toLowerCase(Locale.ROOT).contains(q)
                    && !r.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            rows.add(r);
        }
        // npcs is the size of the input, so it includes null and duplicate citizens that were
        // skipped above.
        return new Result(rows, counts, profiles.size(), citizens.size(), entries);
    }

    /** The filter bucket a row kind belongs to ({@link Filter#ALL} is not a bucket - it
     *  selects every row). */
    public static Filter filterOf(Kind k) {
        return switch (k) {
            case PROFILE -> Filter.PROFILE;
            case NONE -> Filter.NONE;
            case ORPHAN -> Filter.ORPHAN;
        };
    }

    /** The first code point of the name, uppercased, or {@code "?"} for a blank name. */
    public static String initial(String name) {
        if (name == null || name.isBlank()) return "?";
        // Leading whitespace is trimmed first. codePointAt keeps a character outside the BMP whole
        // instead of splitting its surrogate pair.
        int cp = name.trim().codePointAt(0);
        return new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
    }

    private static String name(Citizen c) {
        return c.name() == null || c.name().isBlank() ? c.id() : c.name();
    }
}
