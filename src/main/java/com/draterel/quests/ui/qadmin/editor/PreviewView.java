/*
 * Builds the editor's live preview column and its testing panel from one editor context `Ed`.
 * `render` draws these in order: the head row (a language chip, a saved/draft badge, and a "+New"
 * action that gives way when space runs out), then the quest card (icon, difficulty ring,
 * translated name and description with placeholder fallback, type and tier chips, up to three
 * objectives, rewards and the NPC row), and last the test buttons. `handle` runs one test verb
 * against the player and stores its outcome as text and tone in the editor state. The next `tests`
 * pass shows that message until something clears it.
 */
package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.ui.QuestScreens;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.RewardView;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * Live preview column: the quest's card rendered from the open draft through the shared {@link QuestFacts}
 * rules, followed by the testing panel with its four test actions.
 */
final class PreviewView {

    /**
     * Cap on the reward cells handed to `RewardView.render`; slots beyond it are counted as hidden
     * in the extras line.
     */
    private static final int MAX_CELLS = 4;
    /**
     * Number of objective rows (#PvObj0 to #PvObj2) the card has; further objectives are only
     * counted in #PvObjMore.
     */
    private static final int OBJ_ROWS = 3;

    /** Width of the preview head row shared by the section label, the "+New" action and the chips. */
    private static final int HEAD_ROW = 174 + 132;

    private PreviewView() {}

    /** Places the head-row action next to the preview label: the section name always keeps its slot, the
     *  "+New" action is shown left of {@code chips} only while it fits. */
    private static void head(UICommandBuilder ui, Ed e, int chips) {
        String sec = e.t("qadmin.editor.pv.sec");
        String isNew = e.t("qadmin.editor.new");
        // The "+New" chip is never narrower than 32, otherwise six less than its measured chip
        // width.
        int newW = Math.max(32, EdUi.chipWidth(isNew) - 6);
        // "+New" shows only when the section label's caps width plus 8 padding, plus `newW`, plus
        // `chips` fits in 306.
        boolean showNew = QaUi.capsWidth(sec, 9, 3f) + 8 + newW + chips <= HEAD_ROW;
        ui.set("#PvNew.Visible", showNew);
        if (showNew) {
            ui.set("#PvNewLabel.Text", isNew);
            EdUi.anchor(ui, "#PvNew", newW, 15, 1);
        }
        // The label gets whatever the chips and a shown "+New" leave. For example, chips 150 and
        // newW 40 give secMax 116, so the text is fitted to 108 and its width clamped to 0..116.
        int secMax = HEAD_ROW - chips - (showNew ? newW : 0);
        String shown = QaUi.fitCaps(sec, secMax - 8, 9, 3f);
        ui.set("#PvSec.Text", shown);
        QaUi.width(ui, "#PvSec", Math.max(0, Math.min(secMax, QaUi.capsWidth(shown, 9, 3f) + 8)));
    }

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
        QuestDefinition q = e.q;
        String lang = e.textLang();
        String code = TextsView.code(lang);

        // Language chip and saved/draft badge.
        EdUi.chip(ui, "#PvLang", code, "#938f86ff", "#2a3240ff", 15, 1);
        // A null quest always gets the "saved" badge; otherwise the badge says draft when the
        // quest is new or changed in the draft.
        boolean draft = q != null && (e.d.isNew(Kind.QUEST, e.id) || e.d.isChanged(Kind.QUEST, e.id));
        String badge = e.t(draft ? "qadmin.editor.pv.draft" : "qadmin.editor.pv.saved");
        EdUi.chip(ui, "#PvBadge", badge, draft ? "#e9d3a0ff" : "#43c98bff", draft ? "#8a7444ff" : "#24513cff", 15, 1);
        // The "+New" action rides the preview head row: it yields once the chips have claimed their chain width.
        head(ui, e, EdUi.chipWidth(code) + 4 + EdUi.chipWidth(badge));

        // With no quest definition, the card keeps only the id as its name, hides objectives and
        // the giver, and clears rewards, while the testing panel is still drawn.
        if (q == null) {
            ui.set("#PvName.Text", e.id);
            ui.set("#PvDesc.Text", "");
            for (int i = 0; i < OBJ_ROWS; i++) {
                ui.set("#PvObj" + i + ".Visible", false);
            }
            ui.clear("#PvRewards");
            ui.set("#PvGiver.Visible", false);
            tests(ui, ev, e);
            return;
        }
        String icon = QuestFacts.questIcon(q);
        ui.set("#PvIcon.Visible", icon != null);
        if (icon != null) ui.set("#PvIcon.ItemId", icon);
        EdUi.ring(ui, "#PvRar", EdUi.difficultyRing(q.getDifficulty()));

        // Name/description in the chosen language, falling back to the placeholder text when blank.
        TranslationDraft tr = e.d.translations();
        String nameKey = AdminDraft.nameKey(Kind.QUEST, e.id);
        String descKey = AdminDraft.descriptionKey(Kind.QUEST, e.id);
        // An empty or blank translation falls back to the draft's placeholder for that language.
        // The name falls back again to `e.name()` if the placeholder is blank too, and is cut at
        // 26 characters.
        String name = tr.get(lang, nameKey);
        String desc = tr.get(lang, descKey);
        boolean fbName = name == null || name.isBlank();
        boolean fbDesc = desc == null || desc.isBlank();
        if (fbName) name = tr.placeholder(lang, nameKey);
        if (fbDesc) desc = tr.placeholder(lang, descKey);
        ui.set("#PvName.Text", QaUi.ellipsis(name != null && !name.isBlank() ? name : e.name(), 26));

        EdUi.chip(ui, "#PvChipType", e.t("questbook.type." + HeadView.typeTab(q.getType())),
                "#938f86ff", "#2a3240ff", 16, 0);
        String diffColor = EdUi.difficultyColor(q.getDifficulty());
        EdUi.chip(ui, "#PvChipTier", e.t("questbook.difficulty." + HeadView.diffKey(q.getDifficulty())),
                diffColor, "#2a3240ff", 16, 0);

        // One notice, naming the language, covers a fallback on either the name or the
        // description.
        ui.set("#PvFb.Text", fbName || fbDesc ? e.t("qadmin.editor.pv.fallback", TextsView.language(lang, e.lang)) : "");
        ui.set("#PvDesc.Text", desc != null && !desc.isBlank() ? desc : e.t("qadmin.editor.pv.no_desc"));
        // A placeholder description is drawn in the dimmer grey so it reads as a fallback.
        ui.set("#PvDesc.Style.TextColor", fbDesc ? "#5f6470ff" : "#938f86ff");

        EdUi.section(ui, "#PvObjSec", e.t("qadmin.editor.pv.objs"));
        ui.set("#PvObjSum.Text", e.t(q.isSequential() ? "qadmin.editor.pv.in_order" : "qadmin.editor.pv.any_order"));
        List<Objective> objs = q.getObjectives();
        // Always walks all three rows so that rows left over from a longer objective list are
        // hidden.
        for (int i = 0; i < OBJ_ROWS; i++) {
            String p = "#PvObj" + i;
            boolean has = i < objs.size();
            ui.set(p + ".Visible", has);
            if (!has) continue;
            Objective o = objs.get(i);
            String oi = QuestFacts.objectiveIcon(o, q);
            ui.set(p + "Icon.Visible", oi != null);
            if (oi != null) ui.set(p + "Icon.ItemId", oi);
            ui.set(p + "Text.Text", QaUi.ellipsis(ObjectiveText.sentence(e, o), 34));
            // Objectives whose text mode is FILE are tinted amber.
            ui.set(p + "Text.Style.TextColor",
                    ObjectiveText.mode(e, o) == ObjectiveText.Mode.FILE ? "#e0a23cff" : "#eef0f4ff");
            ui.set(p + "Count.Text", GoalsView.countText(e, o));
        }
        // The extra line is visible in two cases: an empty list shows "no objectives" in red, and
        // more than three shows the remainder, for example 5 objectives give 2.
        ui.set("#PvObjMore.Visible", objs.size() > OBJ_ROWS || objs.isEmpty());
        ui.set("#PvObjMore.Text", objs.isEmpty() ? e.t("qadmin.editor.pv.no_objs")
                : e.t("qadmin.editor.pv.more_objs", objs.size() - OBJ_ROWS));
        ui.set("#PvObjMore.Style.TextColor", objs.isEmpty() ? "#f18da0ff" : "#5f6470ff");

        rewards(ui, e, q);
        giver(ui, e);
        tests(ui, ev, e);
    }

    /** Reward cells (at most {@link #MAX_CELLS}) plus extras and the hidden count as one line under them. */
    private static void rewards(UICommandBuilder ui, Ed e, QuestDefinition q) {
        EdUi.section(ui, "#PvRwSec", e.t("qadmin.editor.pv.rewards"));
        QuestConfig cfg = e.c.plugin().getQuestConfig();
        // Without a loaded config, only the section label is set and the reward cells and extras
        // keep their previous content.
        if (cfg == null) return;
        RewardView.Rewards rw = RewardView.of(cfg, q, e.factor());
        int cells = RewardView.render(ui, "#PvRewards", rw, MAX_CELLS);
        // The reward strip is 62 high when any cell was drawn, and collapses to 0 otherwise.
        QaUi.height(ui, "#PvRewards", cells > 0 ? 62 : 0);
        List<String> extra = new ArrayList<>(rw.extras());
        // Slots that did not get a cell join the extras, for example 6 slots with 4 cells add a "2
        // more" entry.
        int hidden = rw.slotCount() - cells;
        if (hidden > 0) extra.add(e.t("qadmin.editor.pv.more_rewards", hidden));
        // The "no rewards" text appears only when there are neither cells nor extras.
        if (cells == 0 && extra.isEmpty()) extra.add(e.t("qadmin.editor.pv.no_rewards"));
        ui.set("#PvExtra.Visible", !extra.isEmpty());
        // Extras are joined with a middle dot and cut at 52 characters.
        ui.set("#PvExtra.Text", QaUi.ellipsis(String.join(" \u00b7 ", extra), 52));
    }

    /** The NPC row of the preview (giver, else turn-in NPC) and the main action label. */
    private static void giver(UICommandBuilder ui, Ed e) {
        String giver = NpcLinks.giver(e.d, e.id);
        String turnIn = NpcLinks.turnIn(e.d, e.id);
        // The row prefers the giver and uses the turn-in NPC only when there is no giver.
        String who = giver != null ? giver : turnIn;
        ui.set("#PvGiver.Visible", who != null);
        if (who != null) {
            String name = e.npcName(who);
            ui.set("#PvGiverIni.Text", EdUi.initial(name));
            ui.set("#PvGiverName.Text", QaUi.ellipsis(name, 20));
            ui.set("#PvGiverPlace.Text", QaUi.ellipsis(QuestFacts.place(who), 24));
            // The note names the turn-in NPC whenever one exists, even when the giver is shown;
            // otherwise it points to claiming from the book.
            ui.set("#PvGiverNote.Text", turnIn != null ? e.t("qadmin.editor.pv.turn_in_at", e.npcName(turnIn))
                    : e.t("qadmin.editor.pv.claim_book"));
        }
        // The main action label depends only on the giver, not on the turn-in NPC.
        ui.set("#PvMainLabel.Text", giver != null
                ? e.t("qadmin.editor.pv.accept_at", e.npcName(giver))
                : e.t("qadmin.editor.pv.start"));
    }

    /** Testing panel + footer actions, live against whatever this quest id resolves to on the server. */
    private static void tests(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
        EdUi.section(ui, "#TstSec", e.t("qadmin.editor.tst.sec"));
        QaUi.newChip(ui, "#TstNew", e.t("qadmin.editor.new"), 32, 15, 1);
        // Tests run against the quest's saved id, so a quest that the live config cannot resolve
        // under that id disables all four buttons.
        String saved = e.d.savedQuestId(e.id);
        boolean testable = saved != null && e.c.plugin().getQuestConfig() != null
                && e.c.plugin().getQuestConfig().getQuestById(saved) != null;
        String[][] buttons = {{"#TstStart", "start"}, {"#TstNear", "near"},
                {"#TstReset", "reset"}, {"#TstBook", "book"}};
        boolean write = e.c.mayWrite();
        for (String[] b : buttons) {
            String label = e.t("qadmin.editor.tst." + b[1]);
            // Without write permission only "book" stays enabled.
            boolean on = testable && (write || "book".equals(b[1]));
            QaUi.button(ui, b[0], label, on);
            // Click events are bound only for enabled buttons, each sending "tst:" plus its verb.
            if (on) EdUi.click(ev, b[0], "tst:" + b[1]);
        }
        String text;
        Tone tone;
        // Message priority runs: not testable, then no write access, then the last stored test
        // result, then the default note, which warns when the draft has changed.
        if (!testable) {
            text = e.t("qadmin.editor.tst.unsaved");
            tone = Tone.MUTED;
        } else if (!write) {
            text = e.t("qadmin.editor.tst.no_write");
            tone = Tone.WARN;
        } else if (e.st.testText != null) {
            text = e.st.testText;
            tone = e.st.testTone;
        } else {
            boolean draft = e.d.isChanged(Kind.QUEST, e.id);
            text = e.t(draft ? "qadmin.editor.tst.draft_note" : "qadmin.editor.tst.note");
            tone = draft ? Tone.WARN : Tone.MUTED;
        }
        ui.set("#TstText.Text", text);
        // MUTED uses a fixed grey here instead of the tone's own color.
        ui.set("#TstText.Style.TextColor", tone == Tone.MUTED ? "#5f6470ff" : tone.color());
    }

    /** Runs one test action; returns {@code true} when the panel must re-render. */
    static boolean handle(String verb, Ed e) {
        // The write check is repeated here for every verb but "book", so an event that arrives
        // anyway only posts a warning status.
        if (!"book".equals(verb) && !e.c.mayWrite()) {
            e.c.status(e.t("qadmin.editor.tst.no_write"), Tone.WARN);
            return true;
        }
        String saved = e.d.savedQuestId(e.id);
        QuestService qs = e.c.plugin().getQuestService();
        // A missing saved id, quest service or player skips the action but still asks for a
        // re-render.
        if (saved == null || qs == null || e.c.player() == null) return true;
        String name = e.d.displayName(Kind.QUEST, e.id, e.lang);
        switch (verb) {
            case "start", "near" -> {
                boolean near = "near".equals(verb);
                boolean ok = near ? qs.testNearComplete(e.c.player(), saved)
                        : qs.testStart(e.c.player(), saved, false);
                // A failed start and a failed near-complete both report the start failure message.
                result(e, ok, ok ? (near ? "qadmin.editor.tst.near_ok" : "qadmin.editor.tst.start_ok")
                        : "qadmin.editor.tst.start_fail", name);
                return true;
            }
            case "reset" -> {
                boolean ok = qs.testReset(e.c.player(), saved);
                result(e, ok, ok ? "qadmin.editor.tst.reset_ok" : "qadmin.editor.tst.reset_none", name);
                return true;
            }
            case "book" -> {
                PlayerQuestData data = qs.getPlayerData(e.c.playerRef().getUuid());
                QuestDefinition q = e.c.plugin().getQuestConfig().getQuestById(saved);
                // The book opens on the active tab when the player already has this quest active,
                // else on the tab for the quest's type, and passes null when the quest is not
                // found.
                String tab = data != null && data.hasActiveQuest(saved) ? "active"
                        : q != null ? BookModel.tabOfType(q.getType()).id() : null;
                QuestScreens.openBook(e.c.player(), e.c.playerRef(), e.c.ref(), e.c.store(), tab);
                // No re-render is requested because a different screen, the book, is opened.
                return false;
            }
            default -> { return false; }
        }
    }

    /**
     * Stores the message and tone in the editor state, where the next `tests` pass shows them
     * ahead of the default note.
     */
    private static void result(Ed e, boolean ok, String key, String name) {
        e.st.testText = e.t(key, name);
        e.st.testTone = ok ? Tone.OK : Tone.WARN;
    }
}
