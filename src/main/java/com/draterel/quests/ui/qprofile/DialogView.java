/*
 * Paints the dialog editor pane from the editor state in ProfileState and the dialog that r.ops()
 * returns. It sets labels, colours, visibility, click actions and input bindings through R. render
 * keeps the selected node index in range, then paints the header, the phase tabs, the node
 * outline, the node head, either the text or the choice section, the line rows and the preview, in
 * that order. Row lists are rebuilt only when a signature string kept in ProfileState changes;
 * otherwise the existing rows are repainted in place. Editable fields are written only on r.push()
 * or on a first paint, so text being typed is not overwritten.
 */
package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.integration.CoreDialogEditor;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The dialog editor: the list of nodes on the left, the selected node's editable fields on the
 * right and a preview of the node under them.
 */
final class DialogView {

    /**
     * Row templates are appended once per node, line, choice or preview line, and each row is then
     * addressed as "#Container[i]" followed by a child id.
     */
    static final String NODE = "Pages/QuestAdmin/QaProfileNode.ui";
    static final String LINE = "Pages/QuestAdmin/QaProfileLine.ui";
    static final String CHOICE = "Pages/QuestAdmin/QaProfileChoice.ui";
    static final String PVLINE = "Pages/QuestAdmin/QaProfilePvLine.ui";

    /** Characters per preview row before a line wraps onto the next one. */
    private static final int PREVIEW_CHARS_PER_ROW = 84;

    /** How many known facts are offered as suggestions. */
    private static final int SUGGESTIONS = 6;

    /** The width of a suggestion row the pills are packed into. */
    private static final int SUGGESTION_ROW = 568;

    /**
     * Not instantiable; every member is static and reads its state from R.
     */
    private DialogView() {
    }

    /**
     * Paints nothing when there is no profile or no dialog, and leaves the previous contents in
     * place.
     */
    static void render(R r) {
        ProfileState st = r.st();
        QuestNPCProfile p = r.ops().profile();
        ProfileDialog d = r.ops().dialog();
        if (p == null || d == null) {
            return;
        }
        // Clamps the selected node into [0, size - 1] and writes it back, so the signatures and
        // the "node:" clicks see the same index; for example, dNode 5 with 3 nodes becomes 2.
        st.dNode = Math.max(0, Math.min(st.dNode, d.nodes().size() - 1));
        ProfileDialog.Node n = d.node(st.dNode);
        String npc = ProfileValidation.npcName(st.sel);
        // Issues are gathered once here and passed to left, which marks each node that has an
        // issue.
        List<ProfileIssue> iss = PaneView.issues(r, st.dQuest, st.dPhase, d);

        top(r, d, npc);
        phases(r, p);
        left(r, p, d, iss);
        nodeHead(r, d, n);
        // Only one of the text and choice sections is visible; the other is hidden before the
        // visible one is painted.
        if (n.choice()) {
            r.visible("#PrNText", false);
            r.visible("#PrNChoice", true);
            choices(r, d, n);
        } else {
            r.visible("#PrNChoice", false);
            r.visible("#PrNText", true);
            textSection(r, d, n);
        }
        // Lines run after the text section, whose field checks read shownLines before it is stored.
        lines(r, d, n);
        preview(r, d, n, npc);
    }

    /**
     * The header has the back button (NPC name cut to 14 characters), title, subtitle, test button
     * and core editor link.
     */
    private static void top(R r, ProfileDialog d, String npc) {
        ProfileState st = r.st();
        r.text("#PrDBack", r.t("dlg.back", ProfileText.cut(npc, 14)));
        r.click("#PrDBack", "dback");

        // The title names the quest, or the phase when editing the profile's own dialog.
        String phase = r.t("phase." + st.dPhase.key());
        r.text("#PrDTitle", st.dQuest != null
                ? ProfileText.cut(PanelView.questName(r, st.dQuest), 40)
                : r.t("dlg.title_profile", phase));
        // A simple dialog is labelled as simple; any other dialog shows its node count.
        String shape = d.simple() ? r.t("dlg.simple") : ProfileText.count("count.nodes", d.nodes().size());
        // The subtitle parts are joined with middle dots, the quest part is left out when there is
        // no quest, and the whole text is cut to 110 characters.
        r.text("#PrDSub", ProfileText.cut(npc + " \u00b7 " + st.sel
                + (st.dQuest != null ? " \u00b7 " + st.dQuest : "") + " \u00b7 " + phase + " \u00b7 " + shape, 110));

        r.text("#PrDTest", r.t("dlg.test"));
        r.click("#PrDTest", "dtest");

        // The core editor row is shown and given a click action only when CoreDialogEditor reports
        // it available.
        boolean core = CoreDialogEditor.available();
        r.visible("#PrDCore", core);
        if (core) {
            r.text("#PrDCoreLabel", r.t("dlg.core_editor"));
            r.text("#PrDCoreGo", "\u203a");
            r.click("#PrDCore", "dcore");
        }
    }

    /**
     * The phase tabs: offer, active and complete for entry phases, otherwise default and
     * not-ready, plus the button that removes the current phase.
     */
    private static void phases(R r, QuestNPCProfile p) {
        ProfileState st = r.st();
        // Entry phases get three tabs and other phases two, so the loop over three fixed slots
        // hides slot 2 for non-entry phases.
        Phase[] phs = st.dPhase.entry()
                ? new Phase[]{Phase.OFFER, Phase.ACTIVE, Phase.COMPLETE}
                : new Phase[]{Phase.DEFAULT, Phase.NOT_READY};
        r.text("#PrDPhaseCap", r.t("dlg.phase"));
        for (int i = 0; i < 3; i++) {
            String id = "#PrDPh" + i;
            boolean shown = i < phs.length;
            r.visible(id, shown);
            if (!shown) {
                continue;
            }
            Phase ph = phs[i];
            // Checked per tab against the profile, not the dialog being edited, because other
            // phases may still lack a dialog.
            boolean exists = ProfileEdit.exists(p, st.dQuest, ph);
            // "+" marks a phase that has no dialog yet.
            QaUi.pill(r.ui(), id, r.t("phase." + ph.key()) + (exists ? "" : " +"), ph == st.dPhase);
            // A missing phase is greyed, except when it is the current tab, which keeps its
            // selected look.
            if (!exists && ph != st.dPhase) {
                r.color(id + "Label", "#5f6470ff");
            }
            r.click(id, "dph:" + ph.key());
        }
        // The COMPLETE phase uses its own remove label key; every other phase uses the general one
        // with the phase name.
        QaUi.pill(r.ui(), "#PrDPhRm", r.t(st.dPhase == Phase.COMPLETE
                ? "dlg.remove_complete" : "dlg.remove", r.t("phase." + st.dPhase.key())), false);
        r.color("#PrDPhRmLabel", "#f18da0ff");
        r.click("#PrDPhRm", "dphrm");
        r.text("#PrDPhNote", r.t("dlg.phase_note"));
    }

    /**
     * Paints the speaker field, the node outline with issue markers, and the add-node buttons.
     */
    private static void left(R r, QuestNPCProfile p, ProfileDialog d, List<ProfileIssue> iss) {
        ProfileState st = r.st();
        String npc = ProfileValidation.npcName(st.sel);

        r.text("#PrDSpkCap", r.t("dlg.speaker"));
        // The speaker counts as changed only when a saved dialog exists, and nz makes null and ""
        // compare equal.
        ProfileDialog saved = ProfileEdit.dialog(r.c().draft().savedProfile(st.sel), st.dQuest, st.dPhase);
        boolean spkChanged = saved != null && !Objects.equals(nz(saved.speaker()), nz(d.speaker()));
        r.visible("#PrDSpkMark", spkChanged);
        r.color("#PrDSpkCap", spkChanged ? "#e9d3a0ff" : "#5f6470ff");
        // The field value is only written on a push or the first paint, so typing is not reset.
        if (r.push() || st.shownNodes == null) {
            r.ui().set("#PrDSpk.Value", nz(d.speaker()));
        }
        r.ui().set("#PrDSpk.PlaceholderText", npc);
        r.input("#PrDSpk", "spk");
        r.text("#PrDSpkNote", r.t("dlg.speaker_note"));

        r.text("#PrDFlowCap", r.t("dlg.flow"));
        r.text("#PrDFlowCount", d.simple() ? r.t("dlg.one_block") : ProfileText.count("count.nodes", d.nodes().size()));
        List<ProfileDialog.Node> ns = d.nodes();
        // The signature covers the selection, quest, phase and node count. Renaming or retyping a
        // node repaints rows in place, while adding or removing one rebuilds them. It is stored
        // after the speaker field, which still sees null on first paint.
        StringBuilder sig = new StringBuilder(st.sel + "|" + st.dQuest + "|" + st.dPhase + "|" + ns.size());
        if (!sig.toString().equals(st.shownNodes)) {
            r.ui().clear("#PrDNodes");
            for (int i = 0; i < ns.size(); i++) {
                r.ui().append("#PrDNodes", NODE);
            }
            st.shownNodes = sig.toString();
        }
        for (int i = 0; i < ns.size(); i++) {
            ProfileDialog.Node y = ns.get(i);
            String o = "#PrDNodes[" + i + "]";
            // Marks the currently selected node's row.
            boolean on = i == st.dNode;
            r.visible(o + " #NoOn", on);
            // The diamond markers stay hidden; the kind letter shows the node type instead.
            r.visible(o + " #NoDia", false);
            r.visible(o + " #NoDiaOn", false);
            r.visible(o + " #NoLetter", true);
            r.text(o + " #NoLetter", y.choice() ? r.t("dlg.letter_choice") : r.t("dlg.letter_text"));
            r.color(o + " #NoLetter", on ? "#e9d3a0ff" : "#938f86ff");
            // A simple dialog shows one block instead of a node id.
            String label = d.simple() ? r.t("dlg.block") : y.id().isEmpty() ? r.t("dlg.no_id") : y.id();
            r.text(o + " #NoId", ProfileText.cut(label, 22));
            // A missing id is red only in a multi-node dialog, because simple dialogs show the
            // block label instead.
            r.color(o + " #NoId", y.id().isEmpty() && !d.simple() ? "#f18da0ff" : "#eef0f4ff");
            // The start badge goes on the first node only, because index 0 is where the flow
            // begins.
            r.visible(o + " #NoStart", i == 0 && !d.simple());
            r.text(o + " #NoStartLabel", r.t("dlg.start"));
            // Where this node leads, so the outline reads as a flow and not just a list of ids.
            r.text(o + " #NoTargets", ProfileText.cut(targets(r, y, d, st.dPhase), 34));

            boolean err = false;
            boolean warn = false;
            // Issues are matched to this row by their jump node index, and a single error is
            // enough to choose the danger dot over the warning dot.
            for (ProfileIssue x : iss) {
                if (x.jump().node() == i) {
                    if (x.error()) err = true; else warn = true;
                }
            }
            r.visible(o + " #NoIss", err || warn);
            if (err || warn) {
                QaUi.texture(r.ui(), o + " #NoIss", err ? "Quests/dot-danger.png" : "Quests/dot-legendary.png");
            }
            // The row index becomes the click payload, so "node:2" selects the third node.
            r.click(o + " #NoBtn", "node:" + i);
        }
        QaUi.pill(r.ui(), "#PrDAddText", r.t("dlg.add_text"), false);
        QaUi.pill(r.ui(), "#PrDAddChoice", r.t("dlg.add_choice"), false);
        r.click("#PrDAddText", "addtext");
        r.click("#PrDAddChoice", "addchoice");
        // The add buttons always stay visible; the note under them is hidden.
        r.visible("#PrDAddNote", false);
        r.text("#PrDFixChip", r.t("dlg.fixed"));
        r.text("#PrDFixTitle", r.t("dlg.fixed_title"));
        r.text("#PrDFixNote", r.t("dlg.fixed_note"));
    }

    /** Where a node hands off to, for the outline. */
    private static String targets(R r, ProfileDialog.Node y, ProfileDialog d, Phase phase) {
        if (y.choice()) {
            if (y.choices().isEmpty()) return r.t("dlg.no_answers");
            List<String> u = new ArrayList<>();
            for (ProfileDialog.Choice c : y.choices()) {
                String t = c.next() == null ? r.t("dlg.end") : c.next();
                if (!u.contains(t)) u.add(t);
            }
            return String.join(" \u00b7 ", u);
        }
        if (d.implicitAccept(phase)) return r.t("dlg.auto_buttons");
        // In a simple dialog a text node always reads as ending, whatever next it holds.
        String to = y.next() != null && !d.simple() ? y.next() : r.t("dlg.end");
        ActionSpec a = ActionSpec.parse(y.macro());
        return a.kind() == ActionSpec.Kind.NONE ? to
                : to + " \u00b7 " + r.t("act.short." + a.kind().name().toLowerCase(Locale.ROOT));
    }

    /**
     * A simple dialog shows only a note here, with no id, type or delete controls.
     */
    private static void nodeHead(R r, ProfileDialog d, ProfileDialog.Node n) {
        ProfileState st = r.st();
        boolean nodes = !d.simple();
        r.visible("#PrNHead", nodes);
        r.visible("#PrNHeadGap", nodes);
        r.visible("#PrNSimple", !nodes);
        r.visible("#PrNSimpleGap", !nodes);
        if (!nodes) {
            r.text("#PrNSimpleText", r.t("dlg.simple_note"));
            return;
        }

        r.text("#PrNIdCap", r.t("dlg.id"));
        // The id field is seeded on push or when shownLines is still null, which is the first
        // paint of this node's section.
        if (r.push() || st.shownLines == null) {
            r.ui().set("#PrNId.Value", n.id());
        }
        r.input("#PrNId", "nid");
        // Shows a red missing or duplicate message; otherwise it shows how many references point
        // at this id, taken from d.refsTo.
        int count = d.idCount(n.id());
        String msg = n.id().isEmpty() ? r.t("dlg.id_missing")
                : count > 1 ? r.t("dlg.id_twice") : ProfileText.count("count.links", d.refsTo(n.id()));
        r.text("#PrNIdMsg", msg);
        r.color("#PrNIdMsg", n.id().isEmpty() || count > 1 ? "#f18da0ff" : "#5f6470ff");

        r.text("#PrNTypeCap", r.t("dlg.type"));
        QaUi.pill(r.ui(), "#PrNT0", r.t("dlg.type_text"), !n.choice());
        QaUi.pill(r.ui(), "#PrNT1", r.t("dlg.type_choice"), n.choice());
        r.click("#PrNT0", "ntype:0");
        r.click("#PrNT1", "ntype:1");

        // With one node left, the delete label is dimmed and no click is bound, so the last node
        // cannot be removed from here.
        boolean canDelete = d.nodes().size() > 1;
        QaUi.pill(r.ui(), "#PrNDel", r.t("dlg.delete_node"), false);
        r.color("#PrNDelLabel", canDelete ? "#f18da0ff" : "#3a4456ff");
        if (canDelete) {
            r.click("#PrNDel", "ndel");
        }
    }

    /** The node's lines, one editable row each. */
    private static void lines(R r, ProfileDialog d, ProfileDialog.Node n) {
        ProfileState st = r.st();
        r.text("#PrNLinesCap", r.t("dlg.lines"));
        r.text("#PrNLinesCount", Integer.toString(n.lines().size()));
        r.text("#PrNLinesNote", r.t("dlg.lines_note"));
        QaUi.pill(r.ui(), "#PrNAddLine", r.t("dlg.add_line"), false);
        r.click("#PrNAddLine", "addline");

        // Rebuild the rows when the node or its references change.
        String sig = st.sel + "|" + st.dQuest + "|" + st.dPhase + "|" + st.dNode + "|" + refsSig(r, n.lines());
        boolean rebuilt = !sig.equals(st.shownLines);
        if (rebuilt) {
            r.ui().clear("#PrNLines");
            for (int j = 0; j < n.lines().size(); j++) {
                r.ui().append("#PrNLines", LINE);
            }
            st.shownLines = sig;
        }
        for (int j = 0; j < n.lines().size(); j++) {
            String l = "#PrNLines[" + j + "]";
            String ref = n.lines().get(j);
            r.text(l + " #LnNum", Integer.toString(j + 1));

            // The line's current language, as passed to TextSlots alongside the ref.
            String cur = r.ops().langOf(ref);
            // How many places use this key, for the shared-text hint.
            int shared = r.ops().uses(ref);
            // Values are written only on push or right after a rebuild, so new rows are filled
            // while rows being typed in keep their text.
            TextSlots.render(r.ui(), r.ev(), l + " #LnIn", l + " #Ln",
                    ref, cur, r.texts(), r.lang(), shared, r.push() || rebuilt,
                    r.t("dlg.line_ph"), "profiles:in:ln:" + j, "profiles:lang:ln" + j);
            // The length counter shows past 160 characters and turns amber past 200.
            String v = PaneView.shown(r, ref);
            r.text(l + " #LnLen", v.length() > 160 ? r.t("dlg.chars", v.length()) : "");
            r.color(l + " #LnLen", v.length() > 200 ? "#e0a23cff" : "#5f6470ff");

            r.click(l + " #LnDel", "lndel:" + j);
            // The own-text button appears only on refs under the npc.common. prefix, and its click
            // carries the line index.
            boolean own = ref.startsWith("npc.common.");
            r.visible(l + " #LnOwn", own);
            if (own) {
                QaUi.pill(r.ui(), l + " #LnOwn", r.t("dlg.own_text"), false);
                r.click(l + " #LnOwn", "lnown:" + j);
            }
        }
        // An empty node shows a placeholder in place of rows.
        r.visible("#PrNNoLines", n.lines().isEmpty());
        r.text("#PrNNoLines", r.t("dlg.no_lines"));
    }

    /** A text node: who follows, what it does, and the command only where console use is allowed. */
    private static void textSection(R r, ProfileDialog d, ProfileDialog.Node n) {
        // entry and auto together decide whether an action can be picked for this node.
        ProfileState st = r.st();
        boolean entry = st.dPhase.entry();
        boolean auto = d.implicitAccept(st.dPhase);

        // A simple dialog has no next node picker; it just ends.
        r.visible("#PrNNextBox", !d.simple());
        r.visible("#PrNNoNext", d.simple());
        r.text("#PrNNoNext", r.t("dlg.ends"));
        if (!d.simple()) {
            r.text("#PrNNextLabel", r.t("dlg.next", n.next() == null ? r.t("dlg.end") : n.next()));
            r.color("#PrNNextLabel", n.next() == null ? "#938f86ff" : "#eef0f4ff");
            r.click("#PrNNext", "next");
        }

        // With implicit accept/decline buttons, or a simple non-entry dialog, no action is offered.
        ActionSpec a = ActionSpec.parse(n.macro());
        // For example, an entry phase without implicit buttons offers actions even in a simple
        // dialog, while a simple non-entry dialog never does.
        boolean actions = !auto && (entry || !d.simple());
        r.visible("#PrNActBox", actions);
        r.visible("#PrNAuto", !actions);
        r.text("#PrNAuto", r.t(auto ? "dlg.auto_buttons_note" : "dlg.no_actions_std"));
        if (actions) {
            // A command action without console permission still shows its label, but the picker
            // gets no click action.
            boolean locked = a.isCommand() && !r.c().mayConsole();
            r.text("#PrNActLabel", r.t("dlg.act_end", r.t("act." + a.kind().name().toLowerCase(Locale.ROOT))));
            r.color("#PrNActLabel", actColor(a));
            if (!locked) {
                r.click("#PrNAct", "act");
            }
        }
        // Called even when actions is false, so the fact box gets hidden.
        factBox(r, a, actions);

        // When a command is set, the editable command field appears with console permission;
        // without it, a locked row shows the command cut to 60 characters.
        boolean cmd = actions && a.isCommand();
        r.visible("#PrNCmd", cmd && r.c().mayConsole());
        r.visible("#PrNCmdLock", cmd && !r.c().mayConsole());
        if (cmd && r.c().mayConsole()) {
            if (r.push() || st.shownLines == null) {
                r.ui().set("#PrNCmdIn.Value", nz(a.command()));
            }
            r.input("#PrNCmdIn", "ncmd");
            r.text("#PrNCmdWarn", r.t("dlg.cmd_warn"));
        }
        if (cmd && !r.c().mayConsole()) {
            r.text("#PrNCmdLockText", r.t("dlg.cmd_locked", ProfileText.cut(a.command(), 60)));
        }
    }

    /** A fact's name and value, with known facts offered as one-click suggestions. */
    private static void factBox(R r, ActionSpec a, boolean actions) {
        // Shown only when actions are offered and the node's action is a fact.
        boolean fact = actions && a.kind() == ActionSpec.Kind.FACT;
        r.visible("#PrNFact", fact);
        if (!fact) {
            return;
        }
        ProfileState st = r.st();
        r.text("#PrNFactNameCap", r.t("dlg.fact"));
        r.text("#PrNFactValCap", r.t("dlg.fact_value"));
        // Name and value fields follow the same seeding rule as the other fields: push or first
        // paint only.
        if (r.push() || st.shownLines == null) {
            r.ui().set("#PrNFactName.Value", nz(a.factName()));
            r.ui().set("#PrNFactVal.Value", nz(a.factValue()));
        }
        r.input("#PrNFactName", "nfn");
        r.input("#PrNFactVal", "nfv");

        r.text("#PrNSugCap", r.t("dlg.known"));
        List<String> facts = OverlayView.knownFacts(r.c());
        // At most SUGGESTIONS facts, in the order knownFacts returns them.
        int n = Math.min(SUGGESTIONS, facts.size());

        // Pack the suggestion pills into up to two rows by their widths.
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Packing adds 4 pixels to each measured width, for example 60 + 4 = 64 for a short
            // name. The pill itself is sized without them, leaving a gap between pills.
            widths.add(suggestionWidth(ProfileText.cut(facts.get(i), 18)) + 4);
        }
        // Pack.rowOf gets a limit of two rows, and the second row is shown only when the result
        // uses more than one.
        int[] rowOf = Pack.rowOf(widths, SUGGESTION_ROW, 0, 2);
        r.visible("#PrNSugRow1", Pack.rowCount(rowOf) > 1);

        // Each row has its own slot ids, "#PrNSug" and "#PrNSugB", and a slot is shown only in the
        // row that rowOf assigned to that fact.
        for (int row = 0; row < 2; row++) {
            for (int i = 0; i < SUGGESTIONS; i++) {
                String id = (row == 0 ? "#PrNSug" : "#PrNSugB") + i;
                boolean shown = i < n && rowOf[i] == row;
                r.visible(id, shown);
                r.visible(id + "Gap", shown);
                if (shown) {
                    String f = ProfileText.cut(facts.get(i), 18);
                    // The selected pill is found by comparing the full fact name, not the cut
                    // label.
                    QaUi.pill(r.ui(), id, f, facts.get(i).equals(a.factName()));
                    // Size each pill to its label.
                    QaUi.size(r.ui(), id, suggestionWidth(f), 20);
                    // The payload is the fact's index in the knownFacts list.
                    r.click(id, "sug:" + i);
                }
            }
        }
        r.text("#PrNFactNote", r.t("dlg.fact_note"));
    }

    /** A suggestion pill's width for its label: seven pixels a character plus padding, at least 60. */
    private static int suggestionWidth(String label) {
        // For example, "gold" gives max(60, 44) = 60, and an 18-character label gives 142.
        return Math.max(60, label.length() * 7 + 16);
    }

    /**
     * Paints one row per answer, with its text, own-text button, next target, action and action
     * fields.
     */
    private static void choices(R r, ProfileDialog d, ProfileDialog.Node n) {
        ProfileState st = r.st();
        r.text("#PrNChCap", r.t("dlg.answers"));
        r.text("#PrNChCount", Integer.toString(n.choices().size()));
        // A choice node without answers is flagged in red.
        boolean none = n.choices().isEmpty();
        r.text("#PrNChHint", r.t(none ? "dlg.answers_none" : "dlg.answers_hint"));
        r.color("#PrNChHint", none ? "#f18da0ff" : "#5f6470ff");
        QaUi.pill(r.ui(), "#PrNAddCh", r.t("dlg.add_answer"), false);
        r.click("#PrNAddCh", "addch");

        // Rebuild the answer rows when the node or its answer texts change.
        List<String> texts = new ArrayList<>();
        for (ProfileDialog.Choice c : n.choices()) {
            texts.add(c.text());
        }
        String sig = st.sel + "|" + st.dQuest + "|" + st.dPhase + "|" + st.dNode + "|" + refsSig(r, texts);
        boolean rebuilt = !sig.equals(st.shownChoices);
        if (rebuilt) {
            r.ui().clear("#PrNChoices");
            for (int j = 0; j < n.choices().size(); j++) {
                r.ui().append("#PrNChoices", CHOICE);
            }
            st.shownChoices = sig;
        }
        boolean console = r.c().mayConsole();
        String npc = ProfileValidation.npcName(st.sel);
        for (int j = 0; j < n.choices().size(); j++) {
            ProfileDialog.Choice c = n.choices().get(j);
            String o = "#PrNChoices[" + j + "]";
            // Controls whether this row's input values are written now, by the same
            // push-or-rebuild rule as the line rows.
            boolean set = r.push() || rebuilt;
            r.text(o + " #ChNum", Integer.toString(j + 1));

            int shared = r.ops().uses(c.text());
            TextSlots.render(r.ui(), r.ev(), o + " #ChIn", o + " #Ch", c.text(), r.ops().langOf(c.text()),
                    r.texts(), r.lang(), shared, set,
                    r.t("dlg.answer_ph"), "profiles:in:ch:" + j, "profiles:lang:ch" + j);

            // Unlike lines, the answer text is null-checked before the prefix test.
            boolean own = c.text() != null && c.text().startsWith("npc.common.");
            r.visible(o + " #ChOwnRow", own);
            if (own) {
                QaUi.pill(r.ui(), o + " #ChOwn", r.t("dlg.own_text"), false);
                r.click(o + " #ChOwn", "chown:" + j);
                r.text(o + " #ChOwnNote", r.t("dlg.own_note", npc));
            }

            r.click(o + " #ChDel", "chdel:" + j);
            r.text(o + " #ChNextLabel", r.t("dlg.next", c.next() == null ? r.t("dlg.end") : c.next()));
            r.color(o + " #ChNextLabel", c.next() == null ? "#938f86ff" : "#eef0f4ff");
            r.click(o + " #ChNext", "chnext:" + j);

            // Each answer's own macro decides its action label, colour and extra fields.
            ActionSpec a = ActionSpec.parse(c.macro());
            boolean locked = a.isCommand() && !console;
            // Answers always offer an action.
            boolean entry = true;
            r.visible(o + " #ChAct", entry);
            if (entry) {
                r.text(o + " #ChActLabel", r.t("dlg.act_answer", r.t("act." + a.kind().name().toLowerCase(Locale.ROOT))));
                r.color(o + " #ChActLabel", actColor(a));
                if (!locked) {
                    r.click(o + " #ChAct", "chact:" + j);
                }
            }

            // Fact fields for this answer carry the answer index in their input ids.
            boolean fact = entry && a.kind() == ActionSpec.Kind.FACT;
            r.visible(o + " #ChFact", fact);
            if (fact) {
                r.text(o + " #ChFactNameCap", r.t("dlg.fact"));
                if (set) {
                    r.ui().set(o + " #ChFactName.Value", nz(a.factName()));
                    r.ui().set(o + " #ChFactVal.Value", nz(a.factValue()));
                }
                r.input(o + " #ChFactName", "chfn:" + j);
                r.input(o + " #ChFactVal", "chfv:" + j);
            }

            // Command rows use the shorter warning and lock texts, and the locked text cuts the
            // command to 50 characters.
            boolean cmd = entry && a.isCommand();
            r.visible(o + " #ChCmd", cmd && console);
            r.visible(o + " #ChCmdLock", cmd && !console);
            if (cmd && console) {
                if (set) {
                    r.ui().set(o + " #ChCmdIn.Value", nz(a.command()));
                }
                r.input(o + " #ChCmdIn", "chcmd:" + j);
                r.text(o + " #ChCmdWarn", r.t("dlg.cmd_warn_short"));
            }
            if (cmd && !console) {
                r.text(o + " #ChCmdLock", r.t("dlg.cmd_locked_short", ProfileText.cut(a.command(), 50)));
            }
        }
    }

    // --------------------------------------------------------------------------------- preview

    /**
     * The play-test: the node as the player will read it, with the speaker's name over it and the
     * player's and NPC's names filled in. Answers render as the buttons they become.
     */
    private static void preview(R r, ProfileDialog d, ProfileDialog.Node n, String npc) {
        // Fills the preview with the current player's username as the player name and the NPC name
        // worked out by render.
        ProfileState st = r.st();
        String me = r.c().playerRef().getUsername();
        r.text("#PrNPvCap", r.t("dlg.pv_cap", ProfileText.languageName(r.lang())));
        r.text("#PrNPvMeta", r.t("dlg.pv_meta",
                d.simple() ? r.t("dlg.block") : r.t("dlg.node_of", st.dNode + 1, d.nodes().size()), me));
        // A non-blank speaker is shown as resolved text; otherwise the NPC name is used.
        r.text("#PrNPvSpk", d.speaker() != null && !d.speaker().isBlank() ? PaneView.shown(r, d.speaker()) : npc);

        List<String> lines = new ArrayList<>();
        List<Boolean> empty = new ArrayList<>();
        for (String ref : n.lines()) {
            // Placeholders are filled before the blank check. Blank lines get a placeholder label
            // and a true flag in empty, which colours them red.
            String v = ProfileText.fill(PaneView.shown(r, ref), me, npc);
            empty.add(v.isBlank());
            lines.add(v.isBlank() ? r.t("dlg.pv_empty_line") : v);
        }
        // A node without lines still shows one red placeholder row, so the preview never renders
        // empty.
        if (lines.isEmpty()) {
            lines.add(r.t("dlg.pv_no_lines"));
            empty.add(true);
        }
        // The signature covers the count only, so editing a line's text repaints its row without a
        // rebuild.
        String sig = st.sel + "|" + st.dQuest + "|" + st.dPhase + "|" + st.dNode + "|" + lines.size();
        if (!sig.equals(st.shownPv)) {
            r.ui().clear("#PrNPvLines");
            for (int i = 0; i < lines.size(); i++) {
                r.ui().append("#PrNPvLines", PVLINE);
            }
            st.shownPv = sig;
        }
        for (int i = 0; i < lines.size(); i++) {
            String o = "#PrNPvLines[" + i + "] #PlText";
            r.text(o, lines.get(i));
            r.color(o, empty.get(i) ? "#f18da0ff" : "#eef0f4ff");
            // Each line is as tall as the rows it wraps onto, 19 pixels a row.
            QaUi.height(r.ui(), o, rows(lines.get(i)) * 19);
        }

        // Answer buttons appear for choice nodes, and for text nodes whose phase uses implicit
        // accept and decline.
        boolean answers = n.choice() || d.implicitAccept(st.dPhase);
        r.visible("#PrNPvAns", answers);
        List<String> ans = new ArrayList<>();
        if (n.choice()) {
            // An empty answer is shown with a placeholder label.
            for (ProfileDialog.Choice c : n.choices()) {
                String v = PaneView.shown(r, c.text());
                ans.add(v.isBlank() ? r.t("dlg.pv_empty") : v);
            }
        } else if (answers) {
            // A blank accept or decline falls back to the npc.common.accept or npc.common.decline
            // key.
            ans.add(PaneView.shown(r, d.accept() != null && !d.accept().isBlank() ? d.accept() : "npc.common.accept"));
            ans.add(PaneView.shown(r, d.decline() != null && !d.decline().isBlank() ? d.decline() : "npc.common.decline"));
        }
        // Four button slots are available. With more than four answers, the last slot shows the
        // overflow count; for example, six answers show three labels and "+3".
        for (int i = 0; i < 4; i++) {
            String a = "#PrNPvA" + i;
            boolean shown = i < ans.size();
            r.visible(a, shown);
            r.visible(a + "Gap", shown);
            if (shown) {
                r.text(a + "Label", ProfileText.cut(i == 3 && ans.size() > 4
                        ? "+" + (ans.size() - 3) : ans.get(i), 30));
            }
        }
    }

    /** An action's label colour: grey for none, red for a command, gold otherwise. */
    static String actColor(ActionSpec a) {
        // Package-private so other views can colour action labels the same way.
        switch (a.kind()) {
            case NONE: return "#938f86ff";
            case COMMAND: return "#f18da0ff";
            default: return "#e9d3a0ff";
        }
    }

    /** A signature of the references: keys by name, literal text as "~". */
    private static String refsSig(R r, List<String> refs) {
        // Starts with the count, so adding a line changes the signature; for example, a key ref
        // "npc.common.hi" then literal text gives "2|npc.common.hi|~".
        StringBuilder sb = new StringBuilder().append(refs.size());
        for (String ref : refs) {
            sb.append('|').append(r.texts().isKey(ref) ? ref : "~");
        }
        return sb.toString();
    }

    /** How many rows a preview line fills, counting each line it wraps onto. */
    private static int rows(String text) {
        // An empty string still gets one row, and 85 characters need 2.
        return Math.max(1, (int) Math.ceil(text.length() / (double) PREVIEW_CHARS_PER_ROW));
    }

    /**
     * Maps null to "" for field values and comparisons.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
