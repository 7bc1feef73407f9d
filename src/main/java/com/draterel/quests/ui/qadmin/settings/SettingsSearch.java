package com.draterel.quests.ui.qadmin.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Settings-Suche: Stichworte → Abschnitt → Sprung.
 */
public final class SettingsSearch {

    private SettingsSearch() {}

    /**
     * Ein Sprungziel. Label, Tab-Kategorie und Stichworte liegen pro Abschnitt
     * in den Sprachdateien ({@code qadmin.settings.sec/tab/kw.<id>}).
     *
     * @param tab     Ziel-Tab der Settings-Leiste.
     * @param section Anker des Abschnitts innerhalb des Tabs.
     */
    public record Entry(String tab, String section) {
        /**
         * Language keys are derived from the tab and section IDs, so renaming an ID also means
         * renaming its sec, tab and kw entries.
         */
        public String labelKey() { return "qadmin.settings.sec." + section; }
        public String subKey() { return "qadmin.settings.tab." + tab; }
        public String keywordsKey() { return "qadmin.settings.kw." + section; }
    }

    /** Ein Suchtreffer, aufgeloest und label-fertig. */
    public record Hit(String label, String sub, String tab, String section) {
    }

    /** Jeder Abschnitt genau EINMAL, in der Reihenfolge der Tabs. */
    public static final List<Entry> ENTRIES = List.of(
            new Entry("economy", "tokens"),
            new Entry("economy", "bonus"),
            new Entry("economy", "reroll"),
            new Entry("economy", "tiers"),
            new Entry("economy", "serie"),
            new Entry("features", "f_show"),
            new Entry("features", "f_rewards"),
            new Entry("features", "f_bonus"),
            new Entry("features", "f_announce"),
            new Entry("features", "f_cur"),
            new Entry("features", "f_shop"),
            new Entry("features", "f_week"),
            new Entry("hud", "item"),
            new Entry("hud", "tracker"),
            new Entry("hud", "notif"),
            new Entry("hud", "near"),
            new Entry("general", "reset"),
            new Entry("general", "dist"),
            new Entry("general", "save"),
            new Entry("general", "langs"),
            new Entry("general", "content"),
            new Entry("general", "backup"),
            new Entry("general", "export"));

    /**
     * Alle Treffer zu {@code query} (gross-/kleinschreibungsunabhaengig) in
     * Label, Tab-Kategorie und Stichworten, in der Reihenfolge von {@link #ENTRIES}.
     * Leere Anfrage oder keine Treffer → leere Liste.
     */
    public static List<Hit> find(String query, Function<String, String> t) {
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        var out = new ArrayList<Hit>();
        if (q.isEmpty()) return out;
        for (var e : ENTRIES) {
            String label = t.apply(e.labelKey());
            String sub = t.apply(e.subKey());
            // Label, tab name and keywords are joined into one text and searched as a substring.
            // "tok" matches "tokens", and a query may span the space between two parts.
            String hay = (label + " " + sub + " " + t.apply(e.keywordsKey()))
                    .toLowerCase(Locale.ROOT);
            // Each entry yields at most one hit, in ENTRIES order.
            if (hay.contains(q)) out.add(new Hit(label, sub, e.tab(), e.section()));
        }
        return out;
    }
}
