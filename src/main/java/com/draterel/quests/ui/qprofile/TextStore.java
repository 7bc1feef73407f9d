package com.draterel.quests.ui.qprofile;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Read-only key-resolution surface for profile texts.
 */
public interface TextStore {

    /** A dotted id starting with {@code npc.} is treated as a key. */
    Pattern KEY = Pattern.compile("npc\\.[A-Za-z0-9_.\\-]+");

    /** The text in one language, or null when that language doesn't carry the key. */
    String get(String key, String lang);

    /** True when the store knows the key. */
    boolean known(String key);

    /** The languages to resolve against. */
    List<String> languages();

    /** True when {@code ref} is a known key or looks like one. */
    default boolean isKey(String ref) {
        // Null or blank refs are never keys.
        if (ref == null || ref.isBlank()) {
            return false;
        }
        // Known keys need not match the pattern. The pattern also makes unknown "npc." ids count
        // as keys, so a key with no text yet is not shown as literal prose.
        return known(ref) || KEY.matcher(ref).matches();
    }

    /**
     * True when {@code ref} renders visible text: literal prose, or a key with non-blank text
     * in at least one language.
     */
    default boolean hasText(String ref) {
        if (ref == null || ref.isBlank()) {
            return false;
        }
        // Non-key text is visible by definition.
        if (!isKey(ref)) {
            return true;
        }
        for (String lang : languages()) {
            String v = get(ref, lang);
            if (v != null && !v.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /** What the panel shows: the key's text, or the ref itself when it IS text. */
    default String shown(String ref, String lang) {
        if (ref == null) {
            return null;
        }
        // A key missing in that language yields null, not the ref itself.
        return isKey(ref) ? get(ref, lang) : ref;
    }

    /** How many languages carry non-blank text for the key. */
    default int translated(String key) {
        // Counts only the store's languages. With 3 languages and one blank, the result is 2.
        int n = 0;
        for (String lang : languages()) {
            String v = get(key, lang);
            if (v != null && !v.isBlank()) {
                n++;
            }
        }
        return n;
    }
}
