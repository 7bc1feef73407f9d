package com.draterel.quests.ui.qadmin.players;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The fact catalog of the state editor — who sets a named fact, who reads it, and
 * which facts the catalog knows at all.
 */
public final class FactCatalog {

    /** Provenance of a fact, parsed from {@code "kind:id"} (no colon: empty kind). */
    public record Source(String kind, String id) {
        public static Source parse(String s) {
            if (s == null) return new Source("", "");
            int i = s.indexOf(':');
            // Splits at the first colon only: "a:b:c" gives kind "a", id "b:c". Both parts are
            // trimmed.
            return i < 0 ? new Source("", s.trim())
                    : new Source(s.substring(0, i).trim(), s.substring(i + 1).trim());
        }
    }

    /** Source kind of automatically set facts. */
    public static final String AUTO = "chapter-complete";

    private final Map<String, List<Source>> setters = new LinkedHashMap<>();
    private final Map<String, List<Source>> readers = new LinkedHashMap<>();

    /** Adds a fact with its setter and reader sources (deduplicated). */
    public FactCatalog add(String fact, Collection<String> setBy, Collection<String> readBy) {
        if (fact == null || fact.isBlank()) return this;
        String key = fact.trim();
        // Both maps get the key even with no sources, so known() is true for a fact that was added
        // with empty lists.
        List<Source> s = setters.computeIfAbsent(key, k -> new ArrayList<>());
        List<Source> r = readers.computeIfAbsent(key, k -> new ArrayList<>());
        if (setBy != null) for (String x : setBy) addOnce(s, Source.parse(x));
        if (readBy != null) for (String x : readBy) addOnce(r, Source.parse(x));
        return this;
    }

    private static void addOnce(List<Source> list, Source src) {
        // Sources with an empty id are dropped; record equality removes duplicates.
        if (!src.id().isEmpty() && !list.contains(src)) list.add(src);
    }

    /**
     * The lookup is exact and not trimmed, unlike add. The returned list is an unmodifiable copy.
     */
    public List<Source> setters(String fact) { return List.copyOf(setters.getOrDefault(fact, List.of())); }

    public List<Source> readers(String fact) { return List.copyOf(readers.getOrDefault(fact, List.of())); }

    /** Is the fact known to the catalog at all? */
    public boolean known(String fact) { return setters.containsKey(fact) || readers.containsKey(fact); }

    /** Is the fact only produced automatically (chapter-complete:*)? */
    public boolean automatic(String fact) {
        List<Source> s = setters.get(fact);
        if (s == null || s.isEmpty()) return false;
        // True only when every setter has the AUTO kind; one other setter makes the fact manual.
        for (Source x : s) if (!AUTO.equals(x.kind())) return false;
        return true;
    }

    /** Is the name a case-variant of a known fact? (returns the known name) */
    public String caseMate(String name) {
        // An exactly known name returns null. Among case-variants, the alphabetically first one
        // wins, because allKnown is a TreeSet.
        if (name == null || name.isBlank() || known(name)) return null;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String k : allKnown()) {
            if (k.toLowerCase(Locale.ROOT).equals(lower)) return k;
        }
        return null;
    }

    /** Up to {@code max} suggestions: known, not automatic facts not in {@code has}. */
    public List<String> suggestions(Collection<String> has, int max) {
        // has must be non-null. Results come in alphabetical order, and max <= 0 yields an empty
        // list.
        Set<String> owned = new TreeSet<>(has);
        List<String> out = new ArrayList<>();
        for (String k : allKnown()) {
            if (out.size() >= max) break;
            if (owned.contains(k) || automatic(k)) continue;
            out.add(k);
        }
        return out;
    }

    private Set<String> allKnown() {
        Set<String> all = new TreeSet<>();
        all.addAll(setters.keySet());
        all.addAll(readers.keySet());
        return all;
    }
}
