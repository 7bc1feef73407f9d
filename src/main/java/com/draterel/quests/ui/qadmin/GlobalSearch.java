package com.draterel.quests.ui.qadmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cross-surface search result model.
 *
 * <p>One box, every surface (quests, chapters, NPCs, player-state facts,
 * settings). Pure matching — the caller supplies the candidates (name + id +
 * kind).
 */
public final class GlobalSearch {

    /** A search target kind; the group order of {@link #search} follows the
     *  enum declaration, and {@code limit} caps the hits per group. */
    public enum Kind {
        /**
         * Quests show up to 4 hits and every other kind up to 3, so one search shows at most 16.
         */
        QUEST(4), CHAPTER(3), NPC(3), FACT(3), SETTING(3);

        final int limit;
        Kind(int limit) { this.limit = limit; }
    }

    /**
     * One search hit.
     *
     * @param kind kept so the hits can be grouped and opened
     * @param id   the entity id (quest / chapter / citizen / fact name)
     * @param name display name; the subject of the match
     * @param sub  one context line under the name
     * @param icon an icon path, or {@code null} for no icon
     */
    public record Hit(Kind kind, String id, String name,
                      String sub, String icon) {}

    /** A non-empty group of hits, in enum order. */
    public record Group(Kind kind, List<Hit> hits) {}

    /** Minimum query length before search activates. */
    public static final int MIN_CHARS = 2;

    private GlobalSearch() {}

    /** Whether {@code query} is long enough to search. */
    public static boolean active(String query) {
        // Whitespace-only input is inactive, and " a " counts as one character.
        return query != null && query.trim().length() >= MIN_CHARS;
    }

    /**
     * Filter {@code candidates} against {@code query} — case-insensitive
     * substring over name + id — into one group per matching kind, each capped
     * at its {@code limit}, in {@link Kind} enum order. Empty when the query is
     * inactive or nothing matches.
     */
    public static List<Group> search(String query, List<Hit> candidates) {
        List<Group> groups = new ArrayList<>();
        // The returned list is always a new mutable list, even when empty.
        if (!active(query) || candidates == null) return groups;
        // Locale.ROOT keeps case folding the same whatever the server's default locale is.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Kind kind : Kind.values()) {
            List<Hit> kept = new ArrayList<>();
            for (Hit h : candidates) {
                if (h.kind() != kind) continue;
                // The space between name and id stops a query from matching the end of the name
                // run into the start of the id. A null part counts as empty.
                String hay = ((h.name() == null ? "" : h.name()) + " "
                        + (h.id() == null ? "" : h.id())).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
                kept.add(h);
                // Candidate order decides which hits survive the cap.
                if (kept.size() >= kind.limit) break;
            }
            // Kinds with no match get no group at all.
            if (!kept.isEmpty()) groups.add(new Group(kind, List.copyOf(kept)));
        }
        return groups;
    }

    /** Every hit across groups, in order. */
    public static List<Hit> flatten(List<Group> groups) {
        List<Hit> flat = new ArrayList<>();
        for (Group g : groups) flat.addAll(g.hits());
        return flat;
    }
}
