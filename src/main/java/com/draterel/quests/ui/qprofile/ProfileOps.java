package com.draterel.quests.ui.qprofile;

import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Outcome;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The reads and changes of the profile screen against the admin draft. */
final class ProfileOps {

    private final AdminCtx c;
    private final ProfileState st;

    ProfileOps(AdminCtx c, ProfileState st) {
        this.c = c;
        this.st = st;
    }

    AdminDraft draft() { return c.draft(); }

    /** The open NPC — re-read from the draft on each call, never cached. */
    QuestNPCProfile profile() { return st.sel == null ? null : c.draft().profile(st.sel); }

    /** A view of the draft's translations. */
    DraftTexts texts() { return new DraftTexts(c.draft().translations()); }

    // ── Whole-document writes ─────────

    /** Stores a changed copy of the open document, unless it would change a console command and the operator may not. */
    boolean put(QuestNPCProfile next) {
        // Nothing is stored without an open character, so a changed copy can never land under a
        // missing id.
        if (next == null || st.sel == null) return false;
        QuestNPCProfile cur = profile();
        // The comparison is against the document as the draft holds it now. Only a change to the
        // console commands is locked; other edits go through for any operator.
        if (!c.mayConsole() && ProfileRefs.consoleChanged(cur, next)) {
            c.status(ProfileText.t("status.console_locked"), Tone.BAD);
            return false;
        }
        c.draft().putProfile(next);
        return true;
    }

    /** The dialog of the open phase. */
    ProfileDialog dialog() { return ProfileEdit.dialog(profile(), st.dQuest, st.dPhase); }

    /** Stores the dialog of the open phase on the open document. */
    boolean putDialog(ProfileDialog d) {
        QuestNPCProfile p = profile();
        if (p == null || st.dPhase == null) return false;
        return put(ProfileEdit.withDialog(p, st.dQuest, st.dPhase, d));
    }

    /** Creates a phase with its starting dialog and writes its texts in every editor language. True as well when there
     *  is no open character or the phase already exists; false when a quest phase has no entry yet or the write is refused. */
    boolean createPhase(String questId, Phase phase) {
        QuestNPCProfile p = profile();
        // True here means nothing is left to do, so callers treat an existing phase like a created
        // one.
        if (p == null || ProfileEdit.exists(p, questId, phase)) return true;
        if (phase.entry() && ProfileEdit.entry(p, questId) == null) return false;   // a quest phase needs the quest's entry
        ProfileTemplates.Made m = ProfileTemplates.make(st.sel, speaker(), questId, phase,
                texts().languages(), this::templateText, taken(p));
        // The dialog is stored before its texts are written. A refused write therefore leaves no
        // stray keys in the translation draft.
        if (!put(ProfileEdit.withDialog(p, questId, phase, m.dialog()))) return false;
        writeTexts(m.texts());
        return true;
    }

    /** Creates a quest's entry with a starting OFFER dialog and its texts in every editor language. False when the quest
     *  already has an entry. */
    boolean assign(String questId) {
        QuestNPCProfile p = profile();
        if (p == null || questId == null || ProfileEdit.entry(p, questId) != null) return false;
        ProfileTemplates.Made m = ProfileTemplates.make(st.sel, speaker(), questId, Phase.OFFER,
                texts().languages(), this::templateText, taken(p));
        // Same order as createPhase: texts are written only after the entry was accepted.
        if (!put(ProfileEdit.assign(p, questId, m.dialog()))) return false;
        writeTexts(m.texts());
        return true;
    }

    /** Creates a new character and gives it the editor's default proximity range and cooldown. */
    boolean createProfile(String citizenId) {
        Outcome o = c.draft().createProfile(citizenId);
        if (!o.ok()) { c.status(c.t(o.key(), o.args()), Tone.BAD); return false; }
        // If the draft has no profile under the id right after creating it, the defaults are
        // skipped and the call still reports success.
        QuestNPCProfile p = c.draft().profile(citizenId);
        if (p != null) {
            QuestNPCProfile fresh = ProfileEdit.copy(p);
            fresh.proximityRange = 12.0F;
            fresh.proximityCooldown = 300;
            c.draft().putProfile(fresh);
        }
        return true;
    }

    /** Moves the open character to the id {@code to}: stores a reassigned copy, deletes the old one and selects the new.
     *  Refused when {@code to} is taken, or when the character carries console commands the operator may not touch. */
    boolean reassign(String to) {
        QuestNPCProfile p = profile();
        // A target equal to the open id is refused too, because that id is taken by the character
        // itself.
        if (p == null || to == null || c.draft().profile(to) != null) return false;
        if (!c.mayConsole() && !ProfileRefs.consoleCommands(p).isEmpty()) {
            c.status(ProfileText.t("status.console_locked"), Tone.BAD);
            return false;
        }
        String from = st.sel;
        // The copy is stored under the new id before the old one is deleted, so the character is
        // never absent from the draft. The selection moves last, so profile() reads the new copy
        // from then on.
        c.draft().putProfile(ProfileEdit.reassign(p, to));
        c.draft().delete(Kind.PROFILE, from, false);
        st.sel = to;
        return true;
    }

    /** Removes the open character; a refusal by the draft is shown as status. */
    boolean deleteProfile() {
        QuestNPCProfile p = profile();
        if (p == null) return false;
        if (!c.mayConsole() && !ProfileRefs.consoleCommands(p).isEmpty()) {
            c.status(ProfileText.t("status.console_locked"), Tone.BAD);
            return false;
        }
        Outcome o = c.draft().delete(Kind.PROFILE, st.sel, false);
        if (!o.ok()) c.status(c.t(o.key(), o.args()), Tone.BAD);
        return o.ok();
    }

    // ── Texts ──────────────────────

    /** The language the text at {@code ref} is edited in — its own, when one was chosen; else the editor's. */
    String langOf(String ref) {
        // A null ref, or one with no chosen language, is edited in the editor's language.
        String l = ref == null ? null : st.lang.get(ref);
        return l == null ? c.language() : l;
    }

    /** Writes {@code value} into the text {@code ref} points at — through the translation draft when it names a key, else
     *  through {@code replacePlain}, which stores the typed text as the field's own. A null value is passed on as empty. */
    void type(String ref, String value, Consumer<String> replacePlain) {
        if (ref == null) return;
        DraftTexts t = texts();
        if (t.isKey(ref)) {
            // On the key path the value goes through as given. Only the plain path turns null into
            // an empty text.
            t.draft().set(langOf(ref), ref, value);
        } else if (replacePlain != null) {
            replacePlain.accept(value == null ? "" : value);
        }
    }

    /**
     * Switches the text at {@code ref} to the language at {@code index}. A plain text first gets a fresh key under
     * {@code npc.<id>.<keyBase>}, stored as its en-US text and handed to {@code replace}. Returns that key when a new one
     * was made; null otherwise.
     */
    String chip(String ref, int index, String keyBase, Consumer<String> replace) {
        DraftTexts t = texts();
        String lang = TextSlots.languageAt(t, c.language(), index);
        if (ref == null || lang == null) return null;
        if (t.isKey(ref)) {                                    // already a key: just remember the chosen language
            st.lang.put(ref, lang);
            return null;
        }
        // A plain text: make a key for it so it can carry other languages.
        QuestNPCProfile p = profile();
        // With sel "smith" and keyBase "greeting", the base handed to freeKey is
        // "npc.smith.greeting".
        String key = ProfileEdit.freeKey("npc." + st.sel + "." + keyBase, taken(p));
        // The plain text always becomes the en-US entry, whatever language was picked. The picked
        // language is then remembered under the new key, not under the old plain ref.
        t.draft().set("en-US", key, ref);
        replace.accept(key);
        st.lang.put(key, lang);
        return key;
    }

    /** Copies a shared key's texts in every language to a new key of the open character, so it can be edited on its own.
     *  Returns the new key. */
    String ownCopy(String sharedKey, String questId, Phase phase, String node) {
        QuestNPCProfile p = profile();
        if (p == null || sharedKey == null) return null;
        String key = ProfileEdit.newKey(st.sel, questId, phase,
                node == null || node.isEmpty() ? "antwort" : node + "_antwort", taken(p));
        TranslationDraft tr = c.draft().translations();
        for (String lang : tr.languages()) {
            String v = tr.get(lang, sharedKey);
            // Languages with a missing or blank text are skipped, so the copy only has the
            // languages the shared key really carries.
            if (v != null && !v.isBlank()) tr.set(lang, key, v);
        }
        return key;
    }

    /** A free key for a new text of the open phase. */
    String newKey(String node) { return ProfileEdit.newKey(st.sel, st.dQuest, st.dPhase, node, taken(profile())); }

    // ── Lookups ──────────────────────

    /** How often the shared {@code npc.common.*} text is referenced across all characters; 0 for any other key. */
    int uses(String key) {
        // Only npc.common.* keys are counted. The sum includes the open character and counts
        // repeated references in one document.
        if (key == null || !key.startsWith("npc.common.")) return 0;
        int n = 0;
        for (QuestNPCProfile p : c.draft().profiles().values()) n += ProfileRefs.count(p, key);
        return n;
    }

    /** The display name of the open character, used as the dialog speaker. */
    String speaker() { return ProfileValidation.npcName(st.sel); }

    /** What a new key must not collide with: the document's references and every key the translations know. */
    Predicate<String> taken(QuestNPCProfile p) {
        // The references are copied now, so later edits to p are not seen by the returned
        // predicate.
        Set<String> refs = new HashSet<>(ProfileRefs.all(p));
        DraftTexts t = texts();
        return k -> refs.contains(k) || t.known(k);
    }

    /** The template wording of {@code tpl} in {@code lang}, the quest's name put in; null when there is no such text. */
    private String templateText(String lang, String tpl, String questId) {
        String raw = c.draft().translations().get(lang, "qprofile.tpl." + tpl);
        if (raw == null || raw.isBlank()) return null;
        // A null quest puts an empty name in place of every "{0}".
        String name = questId == null ? "" : c.draft().displayName(Kind.QUEST, questId, lang);
        return raw.replace("{0}", name);
    }

    /** Writes the texts of a fresh dialog, per key per language, into the translation draft. */
    private void writeTexts(Map<String, Map<String, String>> texts) {
        TranslationDraft tr = c.draft().translations();
        for (var e : texts.entrySet()) {
            // Outer key is the translation key, inner key the language; set takes the language
            // first.
            for (var l : e.getValue().entrySet()) tr.set(l.getKey(), e.getKey(), l.getValue());
        }
    }

    /** The ids of all quests in the draft. */
    List<String> questIds() {
        List<String> out = new ArrayList<>();
        c.draft().quests().forEach(q -> out.add(q.getId()));
        return out;
    }
}
