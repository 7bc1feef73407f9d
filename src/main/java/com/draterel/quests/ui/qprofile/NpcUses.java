package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.integration.NpcReferences;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Where one NPC is referenced across the draft.
 * <p>
 * A thin view over the shared {@link NpcReferences} scan: five {@link NpcReferences.Kind}
 * groups, in fixed order, each a list of display IDs that the panel counts and lists.
 *
 * @see PanelView
 */
public final class NpcUses {
    private NpcUses() {}

    /** The {@link NpcReferences.Kind} groups in fixed panel order. */
    public static final NpcReferences.Kind[] GROUPS = {
            NpcReferences.Kind.STARTS,
            NpcReferences.Kind.TURN_IN,
            NpcReferences.Kind.TALK,
            NpcReferences.Kind.DELIVER,
            NpcReferences.Kind.TRIGGER
    };

    /**
     * One list of display IDs per kind, in {@link #GROUPS} order.
     * <p>
     * Delegates the match to {@link NpcReferences#find}, supplying the delivery NPC
     * resolver, since a quest's delivery NPC is taken from the profiles.
     *
     * @param citizenId the NPC under edit
     * @param profile   that NPC's profile
     * @param quests    the draft's quests
     * @param triggers  the draft's triggers
     * @param profiles  all profiles, for the delivery NPC lookup
     */
    public static List<List<String>> find(String citizenId, QuestNPCProfile profile,
                                          Collection<QuestDefinition> quests,
                                          Collection<QuestTrigger> triggers,
                                          Map<String, QuestNPCProfile> profiles) {
        // The resolver is called per quest ID. Each call scans every profile, so the cost grows
        // with quests times profiles.
        List<NpcReferences.Hit> hits = NpcReferences.find(
                citizenId, profile, null, quests, triggers,
                qId -> deliveryNpc(profiles, qId));
        List<List<String>> out = new ArrayList<>();
        // Every kind gets a list, even an empty one, so the result always has GROUPS.length
        // entries. Callers read it by position, so reordering GROUPS changes what each index
        // means.
        for (NpcReferences.Kind k : GROUPS) {
            List<String> ids = new ArrayList<>();
            for (NpcReferences.Hit h : hits) {
                // Hits of the same kind are merged in scan order. Duplicate IDs are kept.
                if (h.kind() == k) ids.addAll(h.ids());
            }
            out.add(ids);
        }
        return out;
    }

    /**
     * 1-based objective number of the quest's first "talk to this NPC" objective, or
     * 0. Matching goes through {@link NpcReferences#namesNpc}.
     *
     * @param quest     the quest to scan
     * @param citizenId the NPC the objective must name
     */
    public static int talkObjective(QuestDefinition quest, String citizenId) {
        // 0 means no match. The 1-based numbering keeps it apart from the first objective.
        if (quest == null || quest.getObjectives() == null) return 0;
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            Objective o = quest.getObjectives().get(i);
            if (o == null || o.getType() == null) continue;
            // Locale.ROOT keeps the lowercasing independent of the server locale, so type names
            // match in any language setting.
            String type = o.getType().toLowerCase(Locale.ROOT);
            if (!type.equals("interact_npc") && !type.equals("talk_to_npc")) continue;
            for (String t : o.getTargets()) {
                // The first matching target returns, so later objectives naming the same NPC are
                // never reported.
                if (NpcReferences.namesNpc(t, citizenId)) return i + 1;
            }
        }
        return 0;
    }

    /**
     * The NPC a quest is turned in at — the first profile whose entry for the quest
     * has a complete branch, else the first profile that has any entry for it, or null.
     */
    static String deliveryNpc(Map<String, QuestNPCProfile> profiles, String questId) {
        // The first profile with any entry for the quest, kept as a fallback in case no profile
        // has a complete branch.
        String dialog = null;
        for (QuestNPCProfile p : profiles.values()) {
            QuestNPCProfile.QuestDialogEntry e = ProfileEdit.entry(p, questId);
            if (e == null) continue;
            // A complete branch wins at once, even over a dialog-only entry seen earlier. Among
            // several complete branches, map iteration order decides.
            if (e.complete != null) return p.citizenId;
            if (dialog == null) dialog = p.citizenId;
        }
        return dialog;
    }
}
