package com.draterel.quests.ui.qadmin.editor.pick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared model and pure logic of the picker: immutable entries, query matching,
 * tab filtering, pagination, selection checks and extraction of new IDs from the
 * search input.
 */
public final class PickModel {

    /** One pickable entry (an NPC, item, fact, ...). */
    public record Entry(String id, String name, String sub, String tab, String icon,
                        String initial, String chip, String chipTone, boolean disabled) {
        /**
         * Null id, sub, tab and chip become "" and a blank name falls back to the id, so matching
         * and comparison never meet null in those fields. Icon and initial may stay null.
         */
        public Entry {
            id = id == null ? "" : id;
            name = (name == null || name.isBlank()) ? id : name;
            sub = sub == null ? "" : sub;
            tab = tab == null ? "" : tab;
            chip = chip == null ? "" : chip;
            chipTone = chipTone == null ? "muted" : chipTone;
        }
        public static Entry of(String id, String name, String sub) {
            return new Entry(id, name, sub, "", null, null, "", "muted", false);
        }
        public Entry withTab(String t) { return new Entry(id, name, sub, t, icon, initial, chip, chipTone, disabled); }
        public Entry withIcon(String itemId) { return new Entry(id, name, sub, tab, itemId, initial, chip, chipTone, disabled); }
        public Entry withInitial(String letter) { return new Entry(id, name, sub, tab, icon, letter, chip, chipTone, disabled); }
        public Entry withChip(String text, String tone) { return new Entry(id, name, sub, tab, icon, initial, text, tone, disabled); }
        public Entry disabled(boolean d) { return new Entry(id, name, sub, tab, icon, initial, chip, chipTone, d); }
    }

    /** Fixed number of rows per page. */
    public static final int ROWS = 6;

    private PickModel() {}

    /**
     * Filters by tab and query: the query matches on name, id or sub text (trimmed,
     * case-insensitive, underscores treated as spaces). A non-empty query searches
     * across all tabs.
     */
    public static List<Entry> filter(List<Entry> all, String query, String tab) {
        List<Entry> out = new ArrayList<>();
        if (all == null) return out;
        String q = norm(query);
        // Disabled entries are kept in the result; pickable(...) is the gate.
        boolean anyTab = tab == null || tab.isEmpty() || !q.isEmpty();
        for (Entry e : all) {
            // An entry with an empty tab shows under every tab.
            if (!anyTab && !e.tab().isEmpty() && !e.tab().equals(tab)) continue;
            if (!q.isEmpty()) {
                // Entry text goes through the same norm as the query, so "iron_ore" matches a
                // search for "Iron Ore".
                boolean hit = norm(e.name()).contains(q) || norm(e.id()).contains(q)
                        || norm(e.sub()).contains(q);
                if (!hit) continue;
            }
            out.add(e);
        }
        return out;
    }

    static String norm(String s) {
        if (s == null) return "";
        return s.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    // ---- pagination ---------------------------------------------------------

    public static int perPage(int cols) {
        return Math.max(1, cols) * ROWS;
    }

    public static int pages(int count, int cols) {
        int per = perPage(cols);
        // Ceiling division, e.g. 13 entries at 2 cols gives 12 per page and 2 pages. An empty list
        // still counts as one page, so clampPage lands on 0.
        return count <= 0 ? 1 : (count + per - 1) / per;
    }

    /** Clamps the page number into the valid range (0..pages-1). */
    public static int clampPage(int page, int count, int cols) {
        // A negative page becomes 0, and one past the end becomes the last page.
        return Math.max(0, Math.min(page, pages(count, cols) - 1));
    }

    public static List<Entry> slice(List<Entry> list, int page, int cols) {
        if (list == null || list.isEmpty()) return List.of();
        int per = perPage(cols);
        int p = clampPage(page, list.size(), cols);
        int from = p * per;
        // The result is a subList view backed by the input list, not a copy.
        return list.subList(from, Math.min(list.size(), from + per));
    }

    // ---- selection ----------------------------------------------------------

    public static boolean pickable(List<Entry> all, String id) {
        if (all == null || id == null) return false;
        // The first entry with the id decides; later duplicates are never consulted.
        for (Entry e : all) if (e.id().equals(id)) return !e.disabled();
        return false;
    }

    public static int indexOf(List<Entry> all, String id) {
        if (all == null || id == null) return -1;
        for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(id)) return i;
        return -1;
    }

    // ---- input extraction ---------------------------------------------------

    /**
     * A new fact name from the free input: only identifier-legal values that are not
     * already known; otherwise {@code null}.
     */
    public static String newFact(String query, List<Entry> known) {
        if (query == null) return null;
        String q = query.trim();
        // Must start with a letter or underscore, 1 to 64 chars. The known check is
        // case-sensitive, unlike newId, and known must be non-null.
        if (!q.matches("[a-zA-Z_][a-zA-Z0-9_]{0,63}")) return null;
        for (Entry e : known) if (e.id().equals(q)) return null;   // already known
        return q;
    }

    /** A new ID from the free input (letters, digits, '_' and '-'), unknown ignoring case; otherwise {@code null}. */
    public static String newId(String query, List<Entry> known) {
        if (query == null) return null;
        String q = query.trim();
        if (!q.matches("[A-Za-z0-9_\\-]{1,64}")) return null;
        // Case-insensitive: "Guard" is refused when "guard" already exists.
        for (Entry e : known) if (e.id().equalsIgnoreCase(q)) return null;
        return q;
    }
}
