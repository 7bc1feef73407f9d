package com.draterel.quests.ui.qprofile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The starting dialogs a fresh phase is seeded with — pure text assembly; the wording comes from {@link Words}. */
public final class ProfileTemplates {

    /** The shared reminder line of a COMPLETE dialog. */
    public static final String CHECK_QUESTBOOK = "npc.common.check_questbook";

    /** The wording of template {@code tpl} in {@code lang} for {@code questId}; null when there is none, in which case
     *  that language is left out. */
    @FunctionalInterface
    public interface Words { String text(String lang, String tpl, String questId); }

    /** One built dialog with every text it references, per key per language. */
    public record Made(ProfileDialog dialog, Map<String, Map<String, String>> texts) {}

    private ProfileTemplates() {}

    /**
     * Builds the starting dialog of {@code phase}. OFFER gets a node with a new text and an accept/decline pair;
     * COMPLETE gets the shared reminder line with the complete_quest action; the other phases get a single node with a
     * new text and no buttons.
     */
    public static Made make(String citizenId, String speaker, String questId, Phase phase,
                            List<String> languages, Words words, Predicate<String> taken) {
        Map<String, Map<String, String>> texts = new LinkedHashMap<>();
        // An exhaustive switch over Phase: a new Phase constant will not compile until it gets a
        // template here.
        return switch (phase) {
            case OFFER -> {
                // "angebot" is both the key's node part and the node's own id.
                String k = ProfileEdit.newKey(citizenId, questId, phase, "angebot", taken);
                texts.put(k, all(languages, words, "offer", questId));
                // Only the accept choice carries start_quest; decline has no action.
                ProfileDialog.Node n = new ProfileDialog.Node("angebot", true, List.of(k), null, null,
                        List.of(new ProfileDialog.Choice("npc.common.accept", null, "start_quest"),
                                new ProfileDialog.Choice("npc.common.decline", null, null)),
                        null);
                yield new Made(new ProfileDialog(speaker, false, List.of(n), null, null), texts);
            }
            case COMPLETE -> {
                // Uses the shared reminder text, so no new texts are written.
                ProfileDialog.Node n = new ProfileDialog.Node("", false, List.of(CHECK_QUESTBOOK),
                        null, "complete_quest", List.of(), null);
                // The texts map stays empty, so writeTexts writes nothing for COMPLETE.
                yield new Made(new ProfileDialog(speaker, true, List.of(n), null, null), texts);
            }
            // DEFAULT and NOT_READY get a null quest, so their key is not tied to any quest.
            case DEFAULT -> simple(citizenId, speaker, null, phase, "default", null,
                    languages, words, taken, texts);
            case NOT_READY -> simple(citizenId, speaker, null, phase, "not_ready", null,
                    languages, words, taken, texts);
            case ACTIVE -> simple(citizenId, speaker, questId, phase, "active", null,
                    languages, words, taken, texts);
        };
    }

    /** A one-node dialog carrying the template's wording under a new key, no buttons, and the given action. */
    private static Made simple(String citizenId, String speaker, String questId, Phase phase, String tpl,
                               String macro, List<String> languages, Words words,
                               Predicate<String> taken, Map<String, Map<String, String>> texts) {
        // No node part is given, so the key is built from citizen, quest and phase alone.
        String k = ProfileEdit.newKey(citizenId, questId, phase, null, taken);
        // If every language is blank, the key maps to an empty map and the dialog still references
        // it.
        texts.put(k, all(languages, words, tpl, questId));
        ProfileDialog.Node n = new ProfileDialog.Node("", false, List.of(k), null, macro, List.of(), null);
        return new Made(new ProfileDialog(speaker, true, List.of(n), null, null), texts);
    }

    /** The template's wording in every given language (missing or blank → dropped). */
    private static Map<String, String> all(List<String> languages, Words words, String tpl, String questId) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String lang : languages) {
            String t = words.text(lang, tpl, questId);
            if (t != null && !t.isBlank()) out.put(lang, t);
        }
        return out;
    }
}
