/*
 * Renders the test-dialog overlay from the TestRun held in ProfileState.test and the profile being
 * edited, and draws nothing when either is missing. In the quest-selection window it shows the
 * selection intro and one choice per offered quest. In dialog mode it shows the current node's
 * lines, then Accept/Decline buttons, the node's choices, or a Continue/End button. Line rows are
 * re-created only when a frame signature differs from st.shownTest, while their texts and heights
 * are rewritten on every render. An ended run shows the would-be effect with Again and Close.
 * Clicks bind the verbs tclose, tnext, tans:i and tagain.
 */
package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The "Test dialog" overlay: the author talks to the NPC like a player would. */
final class TestView {

    /**
     * A fixed number of choice slots, #PtC0 to #PtC5, exists in the layout; any choices beyond six
     * are not shown.
     */
    private static final int CHOICES = 6;
    // Characters per row, used to size the line rows.
    private static final int CHARS_PER_ROW = 92;

    private TestView() {
    }

    static void render(R r) {
        ProfileState st = r.st();
        TestRun t = st.test;
        QuestNPCProfile p = r.ops().profile();
        if (t == null || p == null) {
            return;
        }
        String npc = ProfileValidation.npcName(t.citizenId());
        // A run without a speaker name plays as the viewing player's username.
        String who = t.who() == null ? r.c().playerRef().getUsername() : t.who();

        r.text("#PtIni", NpcRows.initial(npc));
        r.text("#PtChip", r.t("test.chip"));
        r.click("#PtClose", "tclose");
        r.text("#PtNote", r.t("test.note"));

        List<String> lines = new ArrayList<>();
        List<String[]> choices = new ArrayList<>();   // [text, hint]
        boolean text = false; // true while the "next" button is showing

        if (t.isWindow()) {
            r.text("#PtSpk", npc);
            r.text("#PtSub", r.t("test.sub_window", t.window().size()));
            String intro = p.selectionIntro != null
                    ? PaneView.shown(r, p.selectionIntro) : "";
            // When the selection intro is missing or renders empty, the first line of the
            // profile's DEFAULT dialog stands in.
            if (intro.isEmpty()) {
                ProfileDialog def = ProfileEdit.dialog(p, null, Phase.DEFAULT);
                intro = def == null ? "" : PaneView.firstLine(r, def);
            }
            lines.add(ProfileText.fill(intro, who, npc));
            for (String q : t.window()) {
                choices.add(new String[]{PanelView.questName(r, q), r.t("test.open_offer")});
            }
        } else {
            ProfileDialog d = ProfileEdit.dialog(p, t.questId(), t.phase());
            if (d == null) {
                return;
            }
            // Clamps the node index to the last node, so an index past the end shows the last node
            // instead of none.
            ProfileDialog.Node n = d.node(Math.min(t.node(), d.nodes().size() - 1));
            String spk = d.speaker() != null && !d.speaker().isBlank()
                    ? PaneView.shown(r, d.speaker()) : npc;
            r.text("#PtSpk", spk);
            // Joins the quest name (only when a quest is set), the phase label, the node id
            // (omitted for simple dialogs) and the "as" player text with " · ", then cuts the
            // result to 90 characters.
            String sub = (t.questId() != null ? PanelView.questName(r, t.questId()) + " · " : "")
                    + r.t("phase." + t.phase().key())
                    + (d.simple() ? "" : " · " + n.id())
                    + " · " + r.t("test.as", who);
            r.text("#PtSub", ProfileText.cut(sub, 90));

            for (String ref : n.lines()) {
                String v = ProfileText.fill(PaneView.shown(r, ref), who, npc);
                // A line whose text is blank gets a placeholder, so its row is never empty.
                lines.add(v.isBlank() ? r.t("dlg.pv_empty_line") : v);
            }
            if (!t.ended()) {
                if (t.offerButtons()) {
                    // Accept/Decline as buttons
                    choices.add(new String[]{PaneView.shown(r,
                            d.accept() != null && !d.accept().isBlank()
                                    ? d.accept() : "npc.common.accept"), r.t("act.short.start")});
                    choices.add(new String[]{PaneView.shown(r,
                            d.decline() != null && !d.decline().isBlank()
                                    ? d.decline() : "npc.common.decline"), r.t("dlg.end")});
                } else if (n.choice()) {
                    for (ProfileDialog.Choice c : n.choices()) {
                        ActionSpec a = ActionSpec.parse(c.macro());
                        // The hint prefers the target node id. With no target, an action of kind
                        // NONE shows the end label, and any other kind shows its short name, e.g.
                        // START reads "act.short.start".
                        String hint = c.next() != null ? "› " + c.next()
                                : a.kind() == ActionSpec.Kind.NONE ? r.t("dlg.end")
                                : "› " + r.t("act.short." + a.kind().name().toLowerCase(Locale.ROOT));
                        String v = PaneView.shown(r, c.text());
                        choices.add(new String[]{v.isBlank() ? r.t("dlg.pv_empty") : v, hint});
                    }
                } else {
                    text = true;
                    // Reads as (not simple and has a next node) or implicit accept. It decides
                    // between "test.next" and "test.end", e.g. the last line of an offer with
                    // implicit accept still says next, because the buttons follow.
                    boolean more = !d.simple() && n.next() != null || d.implicitAccept(t.phase());
                    r.text("#PtNext", r.t(more ? "test.next" : "test.end"));
                    r.click("#PtNext", "tnext");
                }
            }
        }

        // Rebuild the line rows only when the shown frame changes.
        String sig = t.citizenId() + "|" + t.questId() + "|" + t.phase() + "|" + t.node()
                + "|" + t.isWindow() + "|" + lines.size();
        // The signature includes the line count, so a node with a different number of lines
        // rebuilds the rows even if the other fields match.
        if (!sig.equals(st.shownTest)) {
            r.ui().clear("#PtLines");
            for (int i = 0; i < lines.size(); i++) {
                r.ui().append("#PtLines", "Pages/QuestAdmin/QaProfilePvLine.ui");
            }
            st.shownTest = sig;
        }
        for (int i = 0; i < lines.size(); i++) {
            String o = "#PtLines[" + i + "] #PlText";
            r.text(o, lines.get(i));
            // Height is the estimated row count times 21, with at least one row: a 200-character
            // line gives ceil(200 / 92) = 3 rows, which is 63.
            QaUi.height(r.ui(), o, Math.max(1, (int) Math.ceil(lines.get(i).length()
                    / (double) CHARS_PER_ROW)) * 21);
        }

        for (int i = 0; i < CHOICES; i++) {
            String c = "#PtC" + i;
            // Once the run has ended, every choice slot is hidden, even if choices were collected.
            boolean shown = !t.ended() && i < choices.size();
            r.visible(c, shown);
            r.visible(c + "Gap", shown);
            if (shown) {
                r.text(c + "Num", Integer.toString(i + 1));
                r.text(c + "Text", ProfileText.cut(choices.get(i)[0], 60));
                r.text(c + "Hint", ProfileText.cut(choices.get(i)[1], 22));
                // The index sent with tans: is the position in choices, which is the same index
                // TestRun.answer expects.
                r.click(c, "tans:" + i);
            }
        }
        r.visible("#PtNextRow", text && !t.ended());
        r.visible("#PtEnd", t.ended());
        if (t.ended()) {
            ActionSpec a = t.end();
            String quest = t.questId() == null ? "" : PanelView.questName(r, t.questId());
            String effect = switch (a.kind()) {
                case START -> r.t("test.would_start", quest);
                case DONE -> r.t("test.would_complete", quest);
                // A fact with a blank or missing value is described as being set to "true".
                case FACT -> r.t("test.would_fact", a.factName(),
                        a.factValue() != null && !a.factValue().isBlank() ? a.factValue() : "true");
                case COMMAND -> r.t("test.would_command", ProfileText.cut(a.command(), 60));
                case NONE -> r.t("test.would_nothing");
            };
            r.text("#PtEndText", effect + " " + r.t("test.nothing_happens"));
            // The dot is gold for any real action and common only for NONE.
            QaUi.texture(r.ui(), "#PtEndDot", a.kind() == ActionSpec.Kind.NONE
                    ? "Quests/dot-common.png" : "Quests/dot-gold.png");
            QaUi.pill(r.ui(), "#PtAgain", r.t("test.again"), false);
            QaUi.pill(r.ui(), "#PtEndClose", r.t("test.close"), false);
            r.click("#PtAgain", "tagain");
            r.click("#PtEndClose", "tclose");
        }
    }
}
