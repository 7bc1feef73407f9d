package com.draterel.quests.admin;

import java.util.List;
import java.util.Set;

/**
 * What the translation editor reads from. The lookups distinguish tiers on purpose (see
 * {@code TranslationDraft.Origin}).
 */
public interface TranslationSource {

    /**
     * Languages the source knows. TranslationDraft appends its staged languages after these.
     */
    List<String> languages();

    /** The exact value for this language, or {@code null} — no en-US/de-DE fallback. */
    String exact(String language, String key);

    /** The saved custom override only. */
    String custom(String language, String key);

    /** The shipped bundle value only. */
    String bundled(String language, String key);

    /** The render value with the fallback chain (placeholders only). */
    String fallback(String language, String key);

    /**
     * Source keys only; TranslationDraft merges in its staged keys.
     */
    Set<String> keysWithPrefix(String prefix);
}
