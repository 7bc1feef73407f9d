package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.util.Quotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Everything you should fix before a profile is worth saving - as data, so the tab can both count it
 * (the Save button) and list it (the report).
 *
 * Each issue knows where to go ({@link ProfileIssue.Jump}) - to the entry or to the node in question.
 *
 * <b>Errors block saving.</b> Warnings never block.
 */
public final class ProfileChecks {

    private ProfileChecks() {}

    /** Display names used in the issue messages. */
    public interface Names {

        String npc(String id);

        String quest(String id);

        String phase(Phase p);
    }

    /** Every problem in the NPC's profile. An empty list means none were found. */
    public static List<ProfileIssue> issues(String citizenId, QuestNPCProfile p, TextStore texts,
                                            Predicate<String> questExists, Names names) {
        List<ProfileIssue> out = new ArrayList<>();
        // A null profile gives an empty list, so hasErrors reports nothing and saving is not
        // blocked.
        if (p == null) return out;
        String npc = names.npc(citizenId);

        if (!ProfileEdit.rangeOk(p.proximityRange)) {
            out.add(new ProfileIssue(true, "range", List.of(npc),
                    ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.PROXIMITY, null)));
        }
        if (!ProfileEdit.cooldownOk(p.proximityCooldown)) {
            out.add(new ProfileIssue(true, "cooldown", List.of(npc),
                    ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.PROXIMITY, null)));
        }

        Map<String, Integer> seen = new HashMap<>();
        // Entries come in ProfileEdit.sorted order, so that order decides which entry of a
        // duplicated quest counts as the first and is checked.
        for (QuestNPCProfile.QuestDialogEntry e : ProfileEdit.sorted(p)) {
            // The count is 1 for the first entry of a quest, 2 for the second, and so on.
            int count = seen.merge(e.questId, 1, Integer::sum);
            String quest = names.quest(e.questId);
            ProfileIssue.Jump entryJump = ProfileIssue.Jump.tab(citizenId, ProfileIssue.Tab.QUESTS, e.questId);

            // Duplicate entries are reported once per quest, not once per extra entry; only the first
            // entry of a quest is checked further.
            if (count == 2) {
                out.add(new ProfileIssue(false, "entry_twice", List.of(npc, quest), entryJump));
            }
            if (count > 1) continue;

            // A quest that no longer exists: a warning, not an error.
            if (questExists != null && !questExists.test(e.questId)) {
                out.add(new ProfileIssue(false, "unknown_quest", List.of(npc, e.questId), entryJump));
            }

            // Check the entry's dialog for each quest phase.
            for (Phase ph : new Phase[]{Phase.OFFER, Phase.ACTIVE, Phase.COMPLETE}) {
                ProfileDialog d = ProfileEdit.dialog(p, e.questId, ph);
                if (d != null) {
                    out.addAll(dialog(citizenId, e.questId, ph, d, texts,
                            npc + " \u00b7 " + quest + " \u00b7 " + names.phase(ph)));
                }
            }

            // Entry without an offer.
            if (e.offer == null) {
                out.add(new ProfileIssue(false, "entry_no_offer", List.of(npc, quest), entryJump));
            }
        }

        // These dialogs belong to no quest, so their jumps and checks carry a null quest id.
        for (Phase ph : new Phase[]{Phase.DEFAULT, Phase.NOT_READY}) {
            ProfileDialog d = ProfileEdit.dialog(p, null, ph);
            if (d != null) out.addAll(dialog(citizenId, null, ph, d, texts, npc + " \u00b7 " + names.phase(ph)));
        }
        return out;
    }

    /** Whether saving is blocked. */
    public static boolean hasErrors(List<ProfileIssue> issues) {
        // One error among any number of warnings is enough to block saving.
        for (ProfileIssue i : issues) if (i.error()) return true;
        return false;
    }

    /**
     * One dialog.
     *
     * On a simple dialog the {@code where} label is just the context; on a real graph it also names
     * the node, by id or by its position.
     */
    public static List<ProfileIssue> dialog(String citizenId, String questId, Phase phase, ProfileDialog d,
                                            TextStore texts, String ctx) {
        List<ProfileIssue> out = new ArrayList<>();
        List<ProfileDialog.Node> ns = d.nodes();

        for (int i = 0; i < ns.size(); i++) {
            ProfileDialog.Node n = ns.get(i);
            ProfileIssue.Jump at = ProfileIssue.Jump.dialog(citizenId, questId, phase, i);
            // An unnamed node is labelled by its 1-based position, so index 0 shows as "#1".
            String where = d.simple() ? ctx
                    : ctx + " \u00b7 " + Quotes.of(n.id().isEmpty() ? "#" + (i + 1) : n.id());

            if (!d.simple()) {
                if (n.id().isEmpty()) {
                    out.add(err("node_no_id", at, ctx, i + 1));
                } else if (d.idCount(n.id()) > 1 && d.indexOf(n.id()) == i) {
                    out.add(err("node_twice", at, ctx, n.id(), d.idCount(n.id())));
                }
            }

            // A choice node may have no lines of its own; its answers carry the text.
            if (n.lines().isEmpty() && !n.choice()) out.add(err("no_lines", at, where));
            for (int j = 0; j < n.lines().size(); j++) {
                if (!texts.hasText(n.lines().get(j))) out.add(err("line_empty", at, where, j + 1));
            }

            if (n.choice()) {
                if (n.choices().isEmpty()) out.add(err("no_answers", at, where));
                for (int j = 0; j < n.choices().size(); j++) {
                    ProfileDialog.Choice c = n.choices().get(j);
                    String w = where + " \u00b7 " + (j + 1);
                    // The answer number is passed as an argument here, while action and link get
                    // it inside the label w.
                    if (!texts.hasText(c.text())) out.add(err("answer_empty", at, where, j + 1));
                    action(out, c.macro(), at, w);
                    link(out, d, c.next(), at, w);
                }
            } else {
                action(out, n.macro(), at, where);
                // Links of plain nodes are only checked on a real graph.
                if (!d.simple()) link(out, d, n.next(), at, where);
            }
        }

        // Nodes without an id are skipped here because they are already reported as node_no_id.
        if (!d.simple() && ns.size() > 1) {
            Set<String> reached = d.reachable();
            for (int i = 0; i < ns.size(); i++) {
                String id = ns.get(i).id();
                if (!id.isEmpty() && !reached.contains(id)) {
                    out.add(new ProfileIssue(false, "unreachable", List.of(ctx, id),
                            ProfileIssue.Jump.dialog(citizenId, questId, phase, i)));
                }
            }
        }

        // The phase-level warnings below point at the first node.
        ProfileIssue.Jump start = ProfileIssue.Jump.dialog(citizenId, questId, phase, 0);
        // Warn when an offer neither accepts implicitly nor starts the quest.
        if (phase == Phase.OFFER && !d.implicitAccept(phase) && !d.has(ActionSpec.Kind.START)) {
            out.add(new ProfileIssue(false, "offer_no_start", List.of(ctx), start));
        }
        if (phase == Phase.COMPLETE && !d.has(ActionSpec.Kind.DONE)) {
            // A warning, not an error.
            out.add(new ProfileIssue(false, "complete_no_done", List.of(ctx), start));
        }
        return out;
    }

    private static void action(List<ProfileIssue> out, String macro, ProfileIssue.Jump at, String where) {
        ActionSpec a = ActionSpec.parse(macro);
        if (a.kind() == ActionSpec.Kind.FACT) {
            // The value is only checked once the name is valid, so a bad name hides a bad value.
            if (!ActionSpec.validFactName(a.factName())) out.add(err("fact_name", at, where));
            else if (!ActionSpec.validFactValue(a.factValue())) out.add(err("fact_value", at, where));
        } else if (a.kind() == ActionSpec.Kind.COMMAND && ActionSpec.emptyCommand(a.command())) {
            out.add(err("command_empty", at, where));
        }
    }

    private static void link(List<ProfileIssue> out, ProfileDialog d, String next, ProfileIssue.Jump at, String where) {
        // A null next means no link and is not an issue. Only an id that matches no node is
        // reported.
        if (next != null && d.indexOf(next) < 0) {
            out.add(err("bad_link", at, where, next));
        }
    }

    /**
     * Every issue built here is an error and therefore blocks saving.
     */
    private static ProfileIssue err(String key, ProfileIssue.Jump at, Object... args) {
        return new ProfileIssue(true, key, List.of(args), at);
    }
}
