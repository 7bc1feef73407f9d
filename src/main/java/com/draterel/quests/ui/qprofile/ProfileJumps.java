package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfile.QuestDialogEntry;

import java.util.List;
import java.util.Objects;

/**
 * Translates between {@link ProfileIssue.Jump} and the field markers of a
 * field error, factored out of the page so the mapping can be
 * tested.
 */
public final class ProfileJumps {

    /** The fixed field markers. */
    public static final String ENTRIES = "entries";
    public static final String DEFAULT = "defaultDialog";
    public static final String NOT_READY = "notReadyDialog";
    public static final String INTRO = "selectionIntro";
    public static final String RANGE = "proximityRange";
    public static final String COOLDOWN = "proximityCooldown";
    public static final String WHISPERS = "proximityMessages";
    /** Prefixes: {@code text:KEY} and {@code quest:ID[:phase]}. Entry fields
     *  are {@code entry:I[:phase[:node:NODE]]}, where {@code I} is the
     *  position in the profile's quests list. */
    public static final String TEXT = "text:";
    public static final String QUEST = "quest:";

    private ProfileJumps() {}

    // ---- From jump to field marker --------------------------------------

    /** The field marker for a jump, {@code null} only for a {@code null}
     *  jump. A quest phase whose entry is gone maps to {@code entries}. */
    public static String toField(ProfileIssue.Jump j, QuestNPCProfile p) {
        if (j == null) return null;
        if (j.phase() == Phase.DEFAULT) return DEFAULT;
        if (j.phase() == Phase.NOT_READY) return NOT_READY;
        if (j.phase() != null) {
            // The index is the position in the raw quests list, not the sorted order. fromField
            // resolves it back through questAt.
            int i = entryIndex(p, j.questId());
            if (i < 0) return ENTRIES;
            String f = "entry:" + i + ":" + j.phase().key();
            ProfileDialog d = ProfileEdit.dialog(p, j.questId(), j.phase());
            // Simple dialogs, and nodes with an empty id, give the marker without a node part:
            // "entry:2:" plus the phase key.
            ProfileDialog.Node n = d == null || d.simple() ? null : d.node(j.node());
            return n == null || n.id().isEmpty() ? f : f + ":node:" + n.id();
        }
        return switch (j.tab()) {
            case STANDARD -> INTRO;
            // PROXIMITY always maps to the range marker. fromField sends range, cooldown and
            // whispers all back to this tab.
            case PROXIMITY -> RANGE;
            case QUESTS -> {
                // A QUESTS jump without a questId also gives the entries marker.
                int i = entryIndex(p, j.questId());
                yield i < 0 ? ENTRIES : "entry:" + i;
            }
        };
    }

    // ---- From field marker to jump (click or error) ---------------------------

    /** Translates a field marker to a jump: tab, dialog and, for dialog
     *  markers, the node. Unknown markers land on the quests tab without a
     *  selected entry. */
    public static ProfileIssue.Jump fromField(String citizenId, String field, QuestNPCProfile p) {
        ProfileIssue.Jump quests = ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.QUESTS, null);
        if (field == null || field.isBlank()) return quests;
        // Text markers are checked before the switch, so a text key equal to a fixed marker name
        // still goes to where.
        if (field.startsWith(TEXT)) return where(citizenId, field.substring(TEXT.length()), p);
        switch (field) {
            case DEFAULT -> { return ProfileIssue.Jump.dialog(citizenId, null, Phase.DEFAULT, 0); }
            case NOT_READY -> { return ProfileIssue.Jump.dialog(citizenId, null, Phase.NOT_READY, 0); }
            case INTRO -> { return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.STANDARD, null); }
            case RANGE, COOLDOWN, WHISPERS ->
                    { return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.PROXIMITY, null); }
        }
        // Markers of the form "quest:ID[:phase]": the quest's dialog if it
        // still exists, otherwise its entry on the quests tab.
        if (field.startsWith(QUEST)) {
            // The quest id is read up to the next colon.
            String[] parts = field.split(":");
            String questId = parts.length > 1 ? parts[1] : null;
            Phase phase = parts.length > 2 ? Phase.parse(parts[2]) : null;
            if (questId != null && ProfileEdit.entry(p, questId) != null) {
                // A phase that is not an entry phase, or that has no dialog yet, falls back to the
                // entry on the quests tab.
                if (phase != null && phase.entry() && ProfileEdit.exists(p, questId, phase))
                    return ProfileIssue.Jump.dialog(citizenId, questId, phase, 0);
                return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.QUESTS, questId);
            }
            return quests;
        }
        if (!field.startsWith("entry:")) return quests;
        String[] parts = field.split(":");
        // A missing or non-numeric index parses to -1, which questAt turns into null.
        String questId = questAt(p, parse(parts.length > 1 ? parts[1] : ""));
        if (questId == null) return quests;
        Phase phase = parts.length > 2 ? Phase.parse(parts[2]) : null;
        if (phase == null || !phase.entry())
            return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.QUESTS, questId);
        int node = 0;
        // The node part needs both the literal "node" and an id. An id not found in the dialog, or
        // no dialog at all, gives node 0.
        if (parts.length > 4 && "node".equals(parts[3])) {
            ProfileDialog d = ProfileEdit.dialog(p, questId, phase);
            node = d == null ? 0 : Math.max(0, d.indexOf(parts[4]));
        }
        return ProfileIssue.Jump.dialog(citizenId, questId, phase, node);
    }

    // ---- From text key to jump (click on the issue entry) --------------------------

    /** Finds the location of a text key in the model, first in dialogs (node
     *  lines, choices), then in the intro and the whispers. If not found, the
     *  jump goes to the quests tab without a selected entry. */
    public static ProfileIssue.Jump where(String citizenId, String key, QuestNPCProfile p) {
        if (p == null || key == null) return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.QUESTS, null);
        // The search order decides where a key used in several places jumps: entries by priority,
        // each through offer, active and complete; then the default and not-ready dialogs; then
        // the intro; then the whispers.
        for (QuestDialogEntry e : ProfileEdit.sorted(p)) {
            for (Phase ph : new Phase[] {Phase.OFFER, Phase.ACTIVE, Phase.COMPLETE}) {
                ProfileIssue.Jump j = inDialog(citizenId, e.questId, ph,
                        ProfileEdit.dialog(p, e.questId, ph), key);
                if (j != null) return j;
            }
        }
        for (Phase ph : new Phase[] {Phase.DEFAULT, Phase.NOT_READY}) {
            ProfileIssue.Jump j = inDialog(citizenId, null, ph, ProfileEdit.dialog(p, null, ph), key);
            if (j != null) return j;
        }
        if (key.equals(p.selectionIntro))
            return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.STANDARD, null);
        for (ProfileEdit.Whisper w : ProfileEdit.Whisper.values())
            if (key.equals(ProfileEdit.whisper(p, w)))
                return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.PROXIMITY, null);
        return ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.QUESTS, null);
    }

    /** The first node in {@code d} that shows {@code key}, as a jump to
     *  that node, otherwise {@code null}. */
    private static ProfileIssue.Jump inDialog(String citizenId, String questId, Phase ph, ProfileDialog d, String key) {
        if (d == null) return null;
        List<ProfileDialog.Node> ns = d.nodes();
        for (int i = 0; i < ns.size(); i++) {
            ProfileDialog.Node n = ns.get(i);
            // Within a node, lines are checked before choices. The first matching node wins.
            if (n.lines().contains(key)) return ProfileIssue.Jump.dialog(citizenId, questId, ph, i);
            for (ProfileDialog.Choice c : n.choices())
                if (key.equals(c.text())) return ProfileIssue.Jump.dialog(citizenId, questId, ph, i);
        }
        return null;
    }

    // ---- Helpers ----------------------------------------

    /** The position of the entry for that questId in the profile's quests
     *  list, or {@code -1} if not there. */
    public static int entryIndex(QuestNPCProfile p, String questId) {
        if (p == null || p.quests == null || questId == null) return -1;
        for (int i = 0; i < p.quests.size(); i++) {
            QuestDialogEntry e = p.quests.get(i);
            // The first matching entry counts, as in ProfileEdit.entry.
            if (e != null && Objects.equals(questId, e.questId)) return i;
        }
        return -1;
    }

    /** The quest id at the position in the profile's quests list, or
     *  {@code null}. */
    private static String questAt(QuestNPCProfile p, int index) {
        if (p == null || p.quests == null || index < 0 || index >= p.quests.size()) return null;
        QuestDialogEntry e = p.quests.get(index);
        return e == null ? null : e.questId;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
