package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.ProfileActions;
import com.draterel.quests.citizen.QuestNPCProfile;

import java.util.ArrayList;
import java.util.List;

/** The text references and console commands a profile carries. */
public final class ProfileRefs {

    private ProfileRefs() {}

    /** Every translation key {@code p} references — its dialogs' lines and button labels, the selection line, the
     *  whispers. */
    public static List<String> all(QuestNPCProfile p) {
        List<String> out = new ArrayList<>();
        if (p == null) return out;
        // Every quest entry is walked through all three quest phases. Duplicates are kept, so
        // count() can exceed one for a single key.
        for (QuestNPCProfile.QuestDialogEntry e : ProfileEdit.sorted(p)) {
            for (Phase ph : new Phase[]{Phase.OFFER, Phase.ACTIVE, Phase.COMPLETE}) {
                ProfileDialog d = ProfileEdit.dialog(p, e.questId, ph);
                if (d != null) out.addAll(d.texts());
                QuestNPCProfile.DialogDef def = ph == Phase.OFFER ? e.offer
                        : ph == Phase.ACTIVE ? e.active : e.complete;
                if (def != null) {
                    if (def.acceptButton != null) out.add(def.acceptButton);
                    if (def.declineButton != null) out.add(def.declineButton);
                }
            }
        }
        // System phases belong to no quest and are read with a null quest id.
        for (Phase ph : new Phase[]{Phase.DEFAULT, Phase.NOT_READY}) {
            ProfileDialog d = ProfileEdit.dialog(p, null, ph);
            if (d != null) out.addAll(d.texts());
        }
        if (p.selectionIntro != null) out.add(p.selectionIntro);
        for (ProfileEdit.Whisper w : ProfileEdit.Whisper.values()) {
            String r = ProfileEdit.whisper(p, w);
            if (r != null) out.add(r);
        }
        return out;
    }

    /** Every console command carried by {@code p}, as a modifiable list. */
    public static List<String> consoleCommands(QuestNPCProfile p) {
        // A fresh list, so callers may sort it without touching the profile.
        return new ArrayList<>(ProfileActions.consoleCommands(p));
    }

    /** Whether the set of console commands differs between the two documents, ignoring order. */
    public static boolean consoleChanged(QuestNPCProfile before, QuestNPCProfile after) {
        List<String> a = consoleCommands(before);
        List<String> b = consoleCommands(after);
        // Sorting by natural order makes the comparison ignore order but not duplicates: ["a","a"]
        // and ["a"] count as changed.
        a.sort(null);
        b.sort(null);
        return !a.equals(b);
    }

    /** How many times {@code ref} is referenced in {@code p}. */
    public static int count(QuestNPCProfile p, String ref) {
        int n = 0;
        // A null ref matches nothing and yields 0.
        for (String r : all(p)) if (r.equals(ref)) n++;
        return n;
    }
}
