package com.draterel.quests.ui.qadmin.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure model of the lootbag picker: given a catalogue of bags, which tiles the grid shows for a
 * rarity + search query, their stable page order, and the lookup of the selected bag.
 *
 * <p>Ordering: rarity band first ({@link #RARITIES} rank, unknown bands last), then name, then id.
 *
 * @see LootbagData
 */
public final class LootbagPick {

    /**
     * Band ordinal = sort rank (common first). Anything OUTSIDE this list (mis-tagged, missing) sorts
     * LAST and is painted as common.
     */
    public static final List<String> RARITIES = List.of("common", "uncommon", "rare", "epic", "legendary");
    /**
     * The filter value that means no band filter; it is also the suffix of the lb:r:all key.
     */
    public static final String ALL = "all";
    /** Tiles per page. */
    public static final int PAGE = 15;

    /** One fixed/pool line — item id + count. */
    public record Line(String itemId, int amount) {}

    /** A bag as the picker shows it: tile fields plus the fixed and pool lines for the detail column. */
    public record Bag(String id, String name, String rarity, String icon,
                      List<Line> fixed, int pickCount, List<Line> pool) {
        public Bag {
            // Null lists become empty, and the copies detach the bag from the caller's lists.
            // List.copyOf rejects null elements.
            fixed = fixed == null ? List.of() : List.copyOf(fixed);
            pool = pool == null ? List.of() : List.copyOf(pool);
        }
    }

    /** One page of the filtered catalogue: {@code page} is clamped, {@code pages ≥ 1}, {@code tiles.size() ≤ PAGE}. */
    public record Page(List<Bag> tiles, int page, int pages, int total) {}

    private LootbagPick() {}

    /**
     * The filtered catalogue in stable page order: {@code rarity} is {@code "all"} or a band name,
     * {@code query} is a case-insensitive substring over id + display name (a {@code null}/blank query
     * keeps everything). Sorted rarity-band-first, then name, then id.
     */
    public static List<Bag> filter(List<Bag> all, String rarity, String query) {
        // The query is trimmed and lowercased. A null or blank query becomes empty and skips the
        // text test.
        var q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        var r = rarity == null ? ALL : rarity;
        var out = new ArrayList<Bag>();
        for (var b : all) {
            // Band matching ignores case. A bag with a null rarity passes only the "all" filter.
            if (!ALL.equals(r) && !r.equalsIgnoreCase(b.rarity())) continue;
            // id and name are joined with a space, so a query can match across the end of the id
            // and the start of the name.
            if (!q.isEmpty() && !(b.id() + " " + b.name()).toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(b);
        }
        // Explicit rank (null/unknown band past legendary), not band-name order.
        out.sort(Comparator.<Bag>comparingInt(b -> rank(b.rarity()))
            .thenComparing(b -> b.name().toLowerCase(Locale.ROOT))
            .thenComparing(Bag::id));
        return out;
    }

    /** The sort rank of a rarity band: its {@link #RARITIES} ordinal, or {@code RARITIES.size()} (sorts AFTER every real band) for anything unknown/null. */
    public static int rank(String rarity) {
        // Lowercasing lets "Rare" rank as rare. A null rarity ranks with the unknown bands.
        var i = rarity == null ? -1 : RARITIES.indexOf(rarity.toLowerCase(Locale.ROOT));
        return i < 0 ? RARITIES.size() : i;
    }

    /** Slices the filtered set to a {@link #PAGE}-tile window; {@code pages} is never below 1 and {@code page} is clamped into it. */
    public static Page page(List<Bag> filtered, int page) {
        // Ceiling division with a floor of 1. For example, 0 hits gives 1 page, 15 gives 1, and 16
        // gives 2.
        var pages = Math.max(1, (filtered.size() + PAGE - 1) / PAGE);
        // This clamps both ends. For example, a request for page 5 out of 2 pages becomes 1, and
        // -1 becomes 0.
        var p = Math.max(0, Math.min(page, pages - 1));
        var from = p * PAGE;
        // subList is a view over filtered, not a copy.
        return new Page(filtered.subList(from, Math.min(filtered.size(), from + PAGE)), p, pages, filtered.size());
    }

    /** The bag with this exact id, or {@code null} for a null/unknown id. */
    public static Bag find(List<Bag> all, String id) {
        if (id == null) return null;
        for (var b : all) if (b.id().equals(id)) return b;
        return null;
    }

    /** The canonical (lowercase) rarity-band key of a tag: in {@link #RARITIES} as-is, otherwise {@code "common"}. */
    public static String rarityKey(String rarity) {
        var r = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
        return RARITIES.contains(r) ? r : "common";
    }
}
