package com.draterel.quests.ui.qprofile;

import com.draterel.quests.admin.TranslationDraft;

import java.util.List;

/**
 * A {@link TextStore} over a {@link TranslationDraft}. The window reads the draft's working copy
 * back, so an unsaved edit shows immediately. Nothing in here writes to disk.
 *
 * <p>{@link #placeholder} and {@link #edited} extend the base contract with the draft's
 * placeholder text and per-key edit state.
 */
public final class DraftTexts implements TextStore {

    private final TranslationDraft texts;

    public DraftTexts(TranslationDraft texts) {
        this.texts = texts;
    }

    @Override
    public String get(String key, String lang) {
        // A null key or language gives null without asking the draft.
        return key == null || lang == null ? null : texts.get(lang, key);
    }

    @Override
    public boolean known(String key) {
        // Known once at least one language has a translation for it.
        return key != null && texts.translatedCount(key) > 0;
    }

    @Override
    public List<String> languages() {
        return texts.languages();
    }

    /** The draft's placeholder text for the key in the given language. */
    public String placeholder(String key, String lang) {
        // Only the key is null-checked here; the language is passed to the draft as is.
        return key == null ? null : texts.placeholder(lang, key);
    }

    /** Whether this exact key+language has been edited in the draft. */
    public boolean edited(String key, String lang) {
        // A null key is never edited.
        return key != null && texts.isEdited(lang, key);
    }

    /** The working copy itself. */
    public TranslationDraft draft() {
        return texts;
    }
}
