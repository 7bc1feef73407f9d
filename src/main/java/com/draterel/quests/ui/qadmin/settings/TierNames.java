package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.TierDefinition;

import java.util.List;
import java.util.Map;

/**
 * Per-language tier names stored under {@code tier.<id>.name}. Resolution:
 * own key-row (when the tier is keyed in any language) or the legacy inline
 * {@code name} map ▸ the {@code en-US} own name ▸ the tier's display name.
 * <p>
 * Pure and UI-free: translations are read and written through the
 * {@link Lookup} / {@link Writer} functions the caller supplies.
 */
public final class TierNames {

    /** A translation source: {@code own(key, lang)} → own row or {@code null}. */
    @FunctionalInterface public interface Lookup { String own(String key, String lang); }
    /** A translation sink: persist {@code lang} row for {@code key}. */
    @FunctionalInterface public interface Writer { void set(String key, String lang, String value); }

    /**
     * The fallback language used by display() when the requested language has no own name.
     */
    public static final String BASE = "en-US";

    private TierNames() {}

    /** The language-registry key for a tier's name. */
    public static String key(TierDefinition t) { return "tier." + t.getId() + ".name"; }

    /** True when ANY language carries an own key-row for the tier. */
    public static boolean keyed(TierDefinition t, List<String> langs, Lookup tr) {
        String k = key(t);
        // A blank row does not count, so a tier whose only rows are blank still resolves through
        // its inline map.
        for (String l : langs) if (notBlank(tr.own(k, l))) return true;
        return false;
    }

    /** The legacy inline value for {@code lang} (exact tag ▸ its language
     *  prefix), or {@code null} when the tier has no inline name for it. */
    public static String inlineOwn(TierDefinition t, String lang) {
        Map<String, String> m = t.getName();
        if (m == null || lang == null) return null;
        String v = m.get(lang);
        if (notBlank(v)) return v;
        // "de-DE" falls back to "de". A tag without a dash just looks up the same key again.
        String base = lang.contains("-") ? lang.substring(0, lang.indexOf('-')) : lang;
        v = m.get(base);
        return notBlank(v) ? v : null;
    }

    /** The OWN name for {@code lang}: the key-row when the tier is keyed, else
     *  the legacy inline map, else {@code null}. */
    public static String own(TierDefinition t, String lang, List<String> langs, Lookup tr) {
        // Once any language is keyed, the inline map is ignored for every language. A language
        // with only an inline name then yields null here.
        if (keyed(t, langs, tr)) {
            String v = tr.own(key(t), lang);
            return notBlank(v) ? v : null;
        }
        return inlineOwn(t, lang);
    }

    /** The DISPLAY name for {@code lang}: own(lang) ▸ own(en-US) ▸ display name. */
    public static String display(TierDefinition t, String lang, List<String> langs, Lookup tr) {
        String v = own(t, lang, langs, tr);
        // When lang is already en-US this repeats the same lookup, with the same result.
        if (v == null) v = own(t, BASE, langs, tr);
        return v != null ? v : t.getDisplayName();
    }

    /** How many of the given languages carry an OWN name for the tier. */
    public static int translatedCount(TierDefinition t, List<String> langs, Lookup tr) {
        int n = 0;
        for (String l : langs) if (own(t, l, langs, tr) != null) n++;
        return n;
    }

    /**
     * For a tier with no key-row yet, writes its legacy inline name entries
     * under its key for every listed language that has one. An already-keyed
     * tier is left untouched.
     */
    public static void materialize(TierDefinition t, List<String> langs, Lookup tr, Writer w) {
        // Writes happen at most once per tier. After the first materialize, key-rows exist, so
        // later calls never overwrite edited rows with inline values.
        if (keyed(t, langs, tr)) return;
        String k = key(t);
        for (String l : langs) {
            String v = inlineOwn(t, l);
            // Languages without an inline name get no row at all, not an empty one.
            if (v != null) w.set(k, l, v);
        }
    }

    private static boolean notBlank(String s) { return s != null && !s.isBlank(); }
}
