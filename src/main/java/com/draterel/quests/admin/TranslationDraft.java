package com.draterel.quests.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An editing session's working copy of translations: the {@link TranslationSource} overlaid with
 * staged edits. Draft entries shadow custom or bundled values; a {@code null} entry means "remove the
 * override" (restore the bundled value).
 */
public final class TranslationDraft {

    /**
     * Where a key's value in a language comes from. {@link #CUSTOM} (saved override) is kept apart
     * from {@link #BUNDLED} (shipped value).
     */
    public enum Origin {
        /** No effective value in this language. */
        MISSING,
        /** The shipped bundle supplies the text. */
        BUNDLED,
        /** A saved custom override. */
        CUSTOM,
        /** A staged draft not yet applied. */
        DRAFT,
        /** A staged removal with no bundled value beneath it. */
        REMOVED,
        /** A staged or saved value that is deliberately empty. */
        EMPTY
    }

    /**
     * Transient, so it is left out of Java serialization; attach must set it again before any
     * lookup, since every read goes through it.
     */
    private transient TranslationSource source;

    // language -> key -> staged value (null = remove override). TreeMaps keep listings stable.
    private Map<String, Map<String, String>> edits = new TreeMap<>();
    /**
     * language -> key -> the custom value as of this key's first edit this session. Captured once and
     * never overwritten, so it carries the pre-session state across any number of edits.
     */
    private Map<String, Map<String, String>> firstSeen = new TreeMap<>();
    /**
     * Languages created this session that the source does not list yet; sorted, no duplicates.
     */
    private Set<String> addedLanguages = new TreeSet<>();

    TranslationDraft(TranslationSource source) {
        this.source = source;
    }

    void attach(TranslationSource source) {
        this.source = source;
    }

    public List<String> languages() {
        // With nothing added, the source's list is returned as is. Otherwise the source order
        // comes first, then added codes in sorted order, skipping any the source already lists.
        if (addedLanguages.isEmpty()) return source.languages();
        List<String> out = new ArrayList<>(source.languages());
        for (String l : addedLanguages) if (!out.contains(l)) out.add(l);
        return out;
    }

    /** Loose language-code shape check (en-US…). */
    public static boolean isLanguageCode(String code) {
        // Must match exactly: "en-US" passes, while "en", "en-us" and "EN-us" fail. Null is
        // rejected.
        return code != null && code.matches("[a-z]{2}-[A-Z]{2}");
    }

    /** Stages a new empty language for the editing table to fill. */
    public Outcome addLanguage(String code) {
        // String.valueOf turns a null code into the text "null" for the message argument.
        if (!isLanguageCode(code)) return Outcome.fail("qadmin.content.language.invalid", String.valueOf(code));
        if (source.languages().contains(code) || addedLanguages.contains(code))
            return Outcome.fail("qadmin.content.language.exists", code);
        addedLanguages.add(code);
        return Outcome.ok("qadmin.content.language.added", code);
    }

    public boolean removeAddedLanguage(String code) {
        // Only languages staged by addLanguage can be removed. Their edits and baselines go with
        // them so nothing stays staged for a dropped language.
        if (!addedLanguages.remove(code)) return false;
        edits.remove(code);
        firstSeen.remove(code);
        return true;
    }

    public Set<String> addedLanguages() {
        return Set.copyOf(addedLanguages);
    }

    /** Effective raw value (staged → custom override → bundled), or {@code null} if none. */
    public String get(String language, String key) {
        Map<String, String> l = edits.get(language);
        if (l != null && l.containsKey(key)) {
            String v = l.get(key);
            return v != null ? v : source.bundled(language, key); // staged removal re-exposes the bundled value
        }
        // With no staged entry, the exact value is used, which has no en-US/de-DE fallback.
        return source.exact(language, key);
    }

    public boolean has(String language, String key) {
        String v = get(language, key);
        // An empty string counts as untranslated, the same as null.
        return v != null && !v.isEmpty();
    }

    /** Placeholder text: the en-US/de-DE chain (skipping the language itself), then the source's fallback. */
    public String placeholder(String language, String key) {
        // For "fr-FR" this tries en-US, then de-DE; for "en-US" it tries only de-DE. Staged values
        // are included because get is used.
        for (String lang : fallbackOrder(language)) {
            String v = get(lang, key);
            if (v != null && !v.isEmpty()) return v;
        }
        return source.fallback(language, key);
    }

    /**
     * Which tier supplies this language's value for {@code key} (see {@link Origin}). The staged-draft
     * check mirrors {@link #get}.
     */
    public Origin origin(String language, String key) {
        Map<String, String> l = edits.get(language);
        if (l != null && l.containsKey(key)) {
            // A staged removal shows BUNDLED when a shipped value resurfaces, and REMOVED when
            // nothing remains.
            if (l.get(key) == null) {
                return source.bundled(language, key) != null ? Origin.BUNDLED : Origin.REMOVED;
            }
            return l.get(key).isEmpty() ? Origin.EMPTY : Origin.DRAFT;
        }
        String custom = source.custom(language, key);
        if (custom != null) return custom.isEmpty() ? Origin.EMPTY : Origin.CUSTOM;
        String exact = source.exact(language, key);
        if (exact == null) return Origin.MISSING;
        // An exact value with no custom entry counts as BUNDLED only if it equals the bundled
        // text. Any other exact value is reported as CUSTOM.
        return source.bundled(language, key) != null && exact.equals(source.bundled(language, key))
                ? Origin.BUNDLED : Origin.CUSTOM;
    }

    /** Stages a value. Blank → remove override. Setting the current exact value is a no-op, not an override. */
    public void set(String language, String key, String value) {
        if (language == null || key == null) return;
        // Whitespace-only input such as "  " is treated as a removal, not as text.
        String v = value == null || value.isBlank() ? null : value;
        // A custom value below a removal is a real override the removal must null, not "back to bundled".
        String saved = source.custom(language, key);
        // The baseline is recorded before staging and only on the first edit of the key, so later
        // edits never overwrite the pre-session custom value.
        Map<String, String> seen = firstSeen.computeIfAbsent(language, k -> new LinkedHashMap<>());
        if (!seen.containsKey(key)) seen.put(key, saved);
        Map<String, String> l = edits.computeIfAbsent(language, k -> new LinkedHashMap<>());
        if (v == null) {
            // With no saved override, a removal only drops any staged entry. With one, a null is
            // staged so the override is really cleared.
            if (saved == null) l.remove(key);
            else l.put(key, null);
        } else if (v.equals(source.exact(language, key))
                && (saved != null || source.bundled(language, key) != null)) {
            l.remove(key); // matches the value already in place: nothing to stage
        } else {
            // Also reached when the exact value matches but neither a custom nor a bundled value
            // backs it. The value is then staged as a real override.
            l.put(key, v);
        }
        // No empty language maps are kept, so isEmpty and edits() reflect only real entries.
        if (l.isEmpty()) edits.remove(language);
    }

    /** Stages the removal of an override. */
    public void remove(String language, String key) {
        set(language, key, null);
    }

    /**
     * Stages a deliberately-empty value — a real override, distinct from {@link #remove}: it shadows
     * both custom and bundled values to nothing. Like {@link #set}, the first edit captures a
     * pre-session baseline.
     */
    public void setEmpty(String language, String key) {
        if (language == null || key == null) return;
        Map<String, String> seen = firstSeen.computeIfAbsent(language, k -> new LinkedHashMap<>());
        if (!seen.containsKey(key)) seen.put(key, source.custom(language, key));
        Map<String, String> l = edits.computeIfAbsent(language, k -> new LinkedHashMap<>());
        // An existing saved empty value already means "blank" — matching it is a no-op.
        if ("".equals(source.custom(language, key))) l.remove(key);
        else l.put(key, "");
        if (l.isEmpty()) edits.remove(language);
    }

    /** Per-language completeness for a key (effective value, draft included). */
    public Map<String, Boolean> status(String key) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (String lang : languages()) out.put(lang, has(lang, key));
        return out;
    }

    /** How many of the known languages carry an effective value for {@code key}. */
    public int translatedCount(String key) {
        int n = 0;
        for (String lang : languages()) if (has(lang, key)) n++;
        return n;
    }

    /** The known languages lacking an effective value for {@code key}. */
    public List<String> missingLanguages(String key) {
        List<String> out = new ArrayList<>();
        for (String lang : languages()) if (!has(lang, key)) out.add(lang);
        return out;
    }

    public boolean isEdited(String language, String key) {
        Map<String, String> l = edits.get(language);
        return l != null && l.containsKey(key);
    }

    public Map<String, Map<String, String>> edits() {
        Map<String, Map<String, String>> copy = new TreeMap<>();
        // Inner maps are copied so callers cannot change the draft. Staged removals stay as null
        // values.
        edits.forEach((lang, m) -> copy.put(lang, new LinkedHashMap<>(m)));
        return copy;
    }

    /** Whether any staged edit has a key starting with {@code prefix}. */
    public boolean hasEditsWithPrefix(String prefix) {
        for (Map<String, String> m : edits.values()) {
            for (String k : m.keySet()) {
                if (k.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Source keys plus staged keys starting with {@code prefix}. */
    public Set<String> keysWithPrefix(String prefix) {
        // The TreeSet merges source and staged keys, sorted and deduplicated.
        Set<String> out = new TreeSet<>(source.keysWithPrefix(prefix));
        for (Map<String, String> m : edits.values())
            for (String k : m.keySet()) if (k.startsWith(prefix)) out.add(k);
        return out;
    }

    /**
     * Copies each language's non-empty effective value of the {@code fromPrefix} keys to the matching
     * {@code toPrefix} keys, all through {@link #set} so its baseline and no-op rules apply.
     */
    void copyPrefix(String fromPrefix, String toPrefix) {
        // Keys are taken once up front. With "quest.a." to "quest.b.", "quest.a.title" is copied
        // to "quest.b.title". Empty or missing values are skipped, so the target keeps its own
        // value.
        Set<String> keys = keysWithPrefix(fromPrefix);
        for (String lang : languages()) {
            for (String key : keys) {
                String v = get(lang, key);
                if (v != null && !v.isEmpty()) {
                    set(lang, toPrefix + key.substring(fromPrefix.length()), v);
                }
            }
        }
    }

    /** Stages a removal for every key under {@code prefix} (staged and source keys) in every known language. */
    void removePrefix(String prefix) {
        // Each removal goes through set. A key with no saved override in a language only loses its
        // staged entry.
        Set<String> keys = keysWithPrefix(prefix);
        for (String lang : languages()) {
            for (String key : keys) {
                remove(lang, key);
            }
        }
    }

    /**
     * Discards staged entries under {@code prefix} in every language. {@link #firstSeen} baselines and
     * {@link #addedLanguages} are left untouched.
     */
    void revertPrefix(String prefix) {
        for (Map<String, String> m : edits.values()) {
            // Removing through the keySet view removes the entries themselves.
            m.keySet().removeIf(k -> k.startsWith(prefix));
        }
        // Languages left with no entries are dropped.
        edits.values().removeIf(Map::isEmpty);
    }

    /** Discards a staged value and its baseline, restoring the custom/bundled value {@link #get} would otherwise show. */
    void revert(String language, String key) {
        // The baseline is cleared too, so a later edit records the custom value current at that
        // time.
        Map<String, String> seen = firstSeen.get(language);
        if (seen != null) {
            seen.remove(key);
        }
        Map<String, String> l = edits.get(language);
        if (l == null) return;
        l.remove(key);
        if (l.isEmpty()) edits.remove(language);
    }

    /**
     * The staged entries' custom values as of the session's first edit of each key. Only keys that
     * carry a staged entry are included.
     */
    Map<String, Map<String, String>> savedAtFirstEdit() {
        Map<String, Map<String, String>> out = new TreeMap<>();
        edits.forEach((lang, m) -> {
            // A language with no baselines contributes nothing.
            Map<String, String> seen = firstSeen.getOrDefault(lang, Map.of());
            Map<String, String> copy = new LinkedHashMap<>();
            for (String key : m.keySet()) {
                // containsKey separates "no custom value at first edit" (stored as null) from "no
                // baseline recorded".
                if (seen.containsKey(key)) {
                    copy.put(key, seen.get(key));
                }
            }
            if (!copy.isEmpty()) {
                out.put(lang, copy);
            }
        });
        return out;
    }

    /**
     * Stages a raw entry (baseline captured on first edit) without any no-op cleanup, so drafts
     * identical to their baseline can be staged.
     */
    void putRaw(String language, String key, String valueOrNull) {
        Map<String, String> seen = firstSeen.computeIfAbsent(language, k -> new LinkedHashMap<>());
        if (!seen.containsKey(key)) {
            seen.put(key, source.custom(language, key));
        }
        // Stored as given, even when it equals the current value or is a null over no saved
        // override.
        edits.computeIfAbsent(language, k -> new LinkedHashMap<>()).put(key, valueOrNull);
    }

    void clear() {
        edits.clear();
        firstSeen.clear();
        addedLanguages.clear();
    }

    boolean isEmpty() {
        // An added language with no edits still counts as pending.
        return edits.isEmpty() && addedLanguages.isEmpty();
    }

    private List<String> fallbackOrder(String language) {
        List<String> order = new ArrayList<>();
        // The requested language is skipped so it is not tried twice as its own fallback.
        if (!"en-US".equals(language)) order.add("en-US");
        if (!"de-DE".equals(language)) order.add("de-DE");
        return order;
    }
}
