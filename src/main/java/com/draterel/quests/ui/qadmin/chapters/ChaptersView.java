/*
 * Draws the Chapters tab of the quest admin screen from the current draft. render validates the
 * draft once, reconciles pending unlock modes from input-error issues, then fills the header check
 * summary, the path of chapter nodes and the selected chapter's quest chain, and finally shows the
 * edit, picker or delete panel. Path and chain rows are appended only when their id list changes,
 * tracked in the tab's Shown state, and are otherwise refilled in place through index selectors
 * such as "#ChPath[i]". Issues are filtered per chapter and folded by Marks into worst-severity
 * flags for nodes and editor tabs.
 */
package com.draterel.quests.ui.qadmin.chapters;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Render-only: everything that draws the Chapters tab lives here. */
final class ChaptersView {
    /**
     * Templates appended once per path node and once per chain row; their children are then
     * addressed by the row's index in the container.
     */
    private static final String NODE_DOC = "Pages/QuestAdmin/QaChaptersNode.ui";
    private static final String CHAIN_DOC = "Pages/QuestAdmin/QaChaptersChainRow.ui";

    /** Key prefix of the per-chapter input-error issues. */
    static final String INPUT_KEY = "qadmin.chapters.input.";

    static final List<String> CATEGORIES = List.of("main", "side", "event");

    /**
     * What is currently appended into the path and chain, so identical rows are
     * updated in place instead of being dropped and re-appended on every render.
     */
    static final class Shown {
        /**
         * path holds the chapter ids last appended and chain a copy of the quest ids; null means
         * nothing is appended yet, so the first render always rebuilds because no list equals
         * null.
         */
        List<String> path, chain;
        int reqRows = -1;
        List<String> pick, uses;

        /**
         * Setting the lists back to null forces the next render to clear and re-append the path
         * and chain rows.
         */
        void reset() { path = null; chain = null; reqRows = -1; pick = null; uses = null; }
    }

    private ChaptersView() {}

    /**
     * The draft is validated once and the same issue list is shared by every section; syncPending
     * runs first so pendingMode is current before the editor reads it.
     */
    static void render(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        AdminDraft d = c.draft();
        List<Issue> issues = d.validate();
        syncPending(t, c, d, issues);

        header(ui, ev, c, d, issues);
        path(t, ui, ev, c, d, issues, ch);
        chain(t, ui, ev, c, d, ch);

        // At most one of the three panels is visible; with no selected chapter all are hidden and
        // nothing further is drawn.
        ui.set("#ChEdit.Visible", ch != null && t.panel == ChaptersTab.Panel.EDIT);
        ui.set("#ChPick.Visible", ch != null && t.panel != ChaptersTab.Panel.EDIT
                && t.panel != ChaptersTab.Panel.DELETE);
        ui.set("#ChDel.Visible", ch != null && t.panel == ChaptersTab.Panel.DELETE);
        if (ch == null) return;

        switch (t.panel) {
            case EDIT -> editor(t, ch, ui, ev, c, push, issues);
            case PICK_QUEST, PICK_FACT, PICK_RTYPE, PICK_LOOTBAG, PICK_ACH ->
                    ChapterPickView.picker(t, ch, ui, ev, c, push);
            case DELETE -> ChapterPickView.delete(t, ch, ui, ev, c);
            default -> {}
        }
    }

    private static void header(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, AdminDraft d, List<Issue> issues) {
        ui.set("#ChTitle.Text", c.t("qadmin.chapters.title"));
        ui.set("#ChSub.Text", c.t("qadmin.chapters.sub"));
        // Only issues whose target tab is "chapters" are counted; targetless issues and INFO
        // issues fall through without counting.
        int err = 0, warn = 0;
        for (Issue i : issues) {
            if (i.target() == null || !"chapters".equals(i.target().tab())) continue;
            if (i.severity() == Severity.ERROR) err++;
            else if (i.severity() == Severity.WARNING) warn++;
        }
        ui.set("#ChChkErr.Visible", err > 0);
        // The three indicators are exclusive, for example err=0 and warn=2 shows only the warning
        // icon with the warnings label for 2.
        ui.set("#ChChkWarn.Visible", err == 0 && warn > 0);
        ui.set("#ChChkOk.Visible", err == 0 && warn == 0);
        ui.set("#ChChkLabel.Text", err > 0 ? c.t("qadmin.chapters.check.errors", err, warn)
                : warn > 0 ? c.t("qadmin.chapters.check.warnings", warn) : c.t("qadmin.chapters.check.ok"));
        ui.set("#ChChkLabel.Style.TextColor", err > 0 ? "#f18da0ff" : warn > 0 ? "#e0a23cff" : "#43c98bff");
        Bind.click(ev, "#ChChkBtn", "chapters:check");
        ui.set("#ChAddBtn.Text", c.t("qadmin.chapters.add"));
        Bind.click(ev, "#ChAddBtn", "chapters:add");
    }

    // ── The live path ────────────────────────────────────────────────────

    /** Worst severity per tab (index = tab id) and worst severity overall. */
    record Marks(Severity[] tabs, Severity node) {
        /**
         * INFO issues are skipped, and an issue with no target or field counts toward tab 0.
         * Example: a WARNING on "rewardAmount" and an ERROR on "unlock" give tabs [null, ERROR,
         * WARNING] and node ERROR; a null slot means no error or warning.
         */
        static Marks of(List<Issue> issues) {
            Severity[] tabs = new Severity[3];
            Severity node = null;
            for (Issue i : issues) {
                if (i.severity() == Severity.INFO) continue;
                int t = tabOf(i.target() != null ? i.target().field() : null);
                tabs[t] = worse(tabs[t], i.severity());
                node = worse(node, i.severity());
            }
            return new Marks(tabs, node);
        }
    }

    private static void path(ChaptersTab t, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, AdminDraft d,
                             List<Issue> issues, Chapter sel) {
        ui.set("#ChPathSec.Text", c.t("qadmin.chapters.path"));
        ui.set("#ChPathNewLabel.Text", c.t("qadmin.chapters.new"));
        ui.set("#ChPathHint.Text", c.t("qadmin.chapters.path.hint"));

        List<Chapter> all = d.chapters();
        List<String> ids = new ArrayList<>();
        for (Chapter ch : all) ids.add(ch.getId());
        // Rebuild only when the set of chapters changes.
        if (!Objects.equals(t.shown.path, ids)) {
            // List equality is ordered, so reordering chapters also clears and re-appends, not
            // only adding or removing them.
            ui.clear("#ChPath");
            for (int i = 0; i < all.size(); i++) ui.append("#ChPath", NODE_DOC);
            t.shown.path = ids;
        }
        // update rows in place
        List<ChapterGraph.Node> nodes = ChaptersTab.nodes(d);
        for (int i = 0; i < all.size(); i++) {
            Chapter ch = all.get(i);
            String n = "#ChPath[" + i + "]";
            boolean on = sel != null && ch.getId().equals(sel.getId());
            boolean isNew = d.isNew(Kind.CHAPTER, ch.getId());
            ui.set(n + " #NSel.Visible", on);
            ui.set(n + " #NGlow.Visible", on);
            // Selection wins over the new-draft state, so exactly one of the selected, new and
            // idle looks is shown.
            ui.set(n + " #NNew.Visible", !on && isNew);
            ui.set(n + " #NIdle.Visible", !on && !isNew);
            ui.set(n + " #NNum.Text", String.valueOf(i));
            ui.set(n + " #NNum.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
            ui.set(n + " #NName.Text", ChaptersTab.shortName(c, ch.getId()));
            ui.set(n + " #NName.Style.TextColor", on ? "#e9d3a0ff" : "#c9c4baff");
            ui.set(n + " #NSub.Text", c.t(ch.getQuests().size() == 1
                            ? "qadmin.chapters.node.one" : "qadmin.chapters.node",
                    ch.getQuests().size(), unlockShort(c, nodes, nodes.get(i))));
            // Connector lines join neighbours: the first node has no left line, the last no right
            // line, and a single chapter has neither.
            ui.set(n + " #NLineL.Visible", i > 0);
            ui.set(n + " #NLineR.Visible", i < all.size() - 1);
            Severity s = Marks.of(chapterIssues(issues, ch.getId())).node();
            ui.set(n + " #NErr.Visible", s == Severity.ERROR);
            // Marks already drops INFO, so any non-null severity that is not ERROR here is a
            // warning.
            ui.set(n + " #NWarn.Visible", s != null && s != Severity.ERROR);
            Bind.click(ev, n + " #NBtn", "chapters:sel:" + ch.getId());
        }
    }

    /** Short description of how the chapter unlocks. */
    static String unlockShort(AdminCtx c, List<ChapterGraph.Node> nodes, ChapterGraph.Node n) {
        // NONE always reads as free. When other chapters are found to gate this one and the mode
        // is not CUSTOM, their short names are joined, giving for example "after A + B". Otherwise
        // the text falls back by mode: a blank fact reads as missing, CHAPTERS with nothing to
        // wait on reads as missing chapters, and any other mode as custom.
        UnlockRule r = n.unlock();
        if (r.mode() == UnlockRule.Mode.NONE) return c.t("qadmin.chapters.unlock.free");
        List<String> waits = ChapterGraph.waitsOn(nodes, n);
        if (!waits.isEmpty() && r.mode() != UnlockRule.Mode.CUSTOM) {
            List<String> names = new ArrayList<>();
            for (String id : waits) names.add(ChaptersTab.shortName(c, id));
            return c.t("qadmin.chapters.unlock.after", String.join(" + ", names));
        }
        return switch (r.mode()) {
            case FACT -> r.fact().isBlank() ? c.t("qadmin.chapters.unlock.factMissing")
                    : c.t("qadmin.chapters.unlock.fact", r.fact());
            case CHAPTERS -> c.t("qadmin.chapters.unlock.chapterMissing");
            default -> c.t("qadmin.chapters.unlock.custom");
        };
    }

    // ── The chain ────────────────────────────────────────────────────────

    private static void chain(ChaptersTab t, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, AdminDraft d, Chapter ch) {
        ui.set("#ChChainSec.Text", c.t("qadmin.chapters.chain"));
        ui.set("#ChInsertBtn.Text", c.t("qadmin.chapters.insert"));
        ui.set("#ChInsertBtn.Visible", ch != null);
        // With no selection the chain is an empty list, so the count reads zero and any existing
        // rows are cleared.
        List<String> quests = ch != null ? ch.getQuests() : List.of();
        ui.set("#ChChainCount.Text", c.t(quests.size() == 1 ? "qadmin.chapters.quests.one" : "qadmin.chapters.quests",
                quests.size()));
        boolean auto = ch != null && ch.isAutoChain();
        ui.set("#ChAutoChipLabel.Text", c.t(auto ? "qadmin.chapters.auto.on" : "qadmin.chapters.auto.off"));
        ui.set("#ChAutoChipLabel.Style.TextColor", auto ? "#e9d3a0ff" : "#938f86ff");
        QaUi.color(ui, "#ChAutoChip", auto ? "#8a7444ff" : "#2a3240ff");
        if (ch != null) Bind.click(ev, "#ChInsertBtn", "chapters:insert");

        // Quests placed before one of their prerequisites; any such quest shows the fix banner,
        // which offers the chain fix command.
        List<String> late = ChainModel.lateQuests(quests, q -> ChapterActions.prerequisites(d, q));
        ui.set("#ChFix.Visible", !late.isEmpty());
        ui.set("#ChFixGap.Visible", !late.isEmpty());
        if (!late.isEmpty()) {
            ui.set("#ChFixText.Text", c.t(late.size() == 1 ? "qadmin.chapters.chain.late.one"
                    : "qadmin.chapters.chain.late", late.size()));
            ui.set("#ChFixBtnLabel.Text", c.t("qadmin.chapters.chain.fix"));
            Bind.click(ev, "#ChFixBtn", "chapters:fixchain");
        }

        // A copy is stored so the snapshot does not follow later changes to the chapter's own
        // list, which would hide a change from this comparison.
        if (!Objects.equals(t.shown.chain, quests)) {
            ui.clear("#ChChain");
            for (int i = 0; i < quests.size(); i++) ui.append("#ChChain", CHAIN_DOC);
            t.shown.chain = List.copyOf(quests);
        }
        // Every row is refilled on each render, whether or not it was just appended.
        for (int i = 0; i < quests.size(); i++) chainRow(t, ui, ev, c, d, ch, quests, i);
        ui.set("#ChChainEmpty.Visible", ch != null && quests.isEmpty());
        if (quests.isEmpty()) ui.set("#ChChainEmpty.Text",
                c.t(ch != null ? "qadmin.chapters.chain.empty" : "qadmin.chapters.none"));
    }

    /** Fills one appended chain row in place. */
    private static void chainRow(ChaptersTab t, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, AdminDraft d,
                                 Chapter ch, List<String> quests, int i) {
        String r = "#ChChain[" + i + "]";
        String qid = quests.get(i);
        QuestDefinition q = d.quest(qid);
        // Names the prerequisite that sits later in the chain than this quest, or null when the
        // order is fine; it drives the waits subtitle and the amber line.
        String late = ChainModel.latePrerequisite(quests, i, ChapterActions.prerequisites(d, qid));
        // The highlighted quest gets a gold line and lighter fill, which take precedence over the
        // late colouring.
        boolean hl = qid.equals(t.hlQuest);

        ui.set(r + " #RNo.Text", String.valueOf(i + 1));
        ui.set(r + " #REditLabel.Text", "›");
        ui.set(r + " #RRmLabel.Text", "×");
        Ui.icon(ui, r + " #RIcon", q != null ? QuestFacts.questIcon(q) : null);
        ui.set(r + " #RName.Text", q != null ? ChapterActions.questName(c, qid) : qid);

        // status chips — derived from the quest definition
        boolean side = q != null && "side".equals(q.getType());
        ui.set(r + " #RSide.Visible", side);
        if (side) ui.set(r + " #RSideLabel.Text", c.t("qadmin.chapters.chip.side"));
        // The self-starting chip shows when the quest has a trigger or its options enable auto
        // start; && binds tighter than ||, so options are only read when non-null.
        boolean self = q != null && (q.getTrigger() != null
                || q.getOptions() != null && q.getOptions().isAutoStart());
        ui.set(r + " #RSelf.Visible", self);
        if (self) ui.set(r + " #RSelfLabel.Text", c.t("qadmin.chapters.chip.self"));

        // Subtitle priority: a missing definition first, then a late prerequisite, then the normal
        // summary; the text colour below follows the same order.
        String sub;
        if (q == null) sub = c.t("qadmin.chapters.chain.missing");
        else if (late != null) sub = c.t("qadmin.chapters.chain.waits", ChapterActions.questName(c, late));
        else sub = questSub(c, q);
        ui.set(r + " #RSub.Text", sub);
        ui.set(r + " #RSub.Style.TextColor", q == null ? "#f18da0ff" : late != null ? "#e0a23cff" : "#5f6470ff");

        QaUi.color(ui, r + " #RLine", hl ? "#c9a45cff" : late != null ? "#6a4a1cff" : "#1a212dff");
        QaUi.color(ui, r + " #RFill", hl ? "#151c27ff" : "#0f141dff");
        // The up arrow is dimmed on the first row and the down arrow on the last, while their
        // clicks stay bound.
        ui.set(r + " #RUpLabel.Style.TextColor", i == 0 ? "#5f6470ff" : "#c9a45cff");
        ui.set(r + " #RDownLabel.Style.TextColor", i == quests.size() - 1 ? "#5f6470ff" : "#c9a45cff");
        ui.set(r + " #RLink.Visible", i < quests.size() - 1);
        // The connector to the next row is coloured by the chapter's auto-chain flag and hidden on
        // the last row.
        QaUi.color(ui, r + " #RLink", ch.isAutoChain() ? "#b8924fff" : "#2a3240ff");

        Bind.click(ev, r + " #REdit", "chapters:q:edit:" + qid);
        Bind.click(ev, r + " #RUp", "chapters:q:up:" + qid);
        Bind.click(ev, r + " #RDown", "chapters:q:down:" + qid);
        Bind.click(ev, r + " #RRm", "chapters:q:rm:" + qid);
    }

    /** Giver · goal count · quest token reward. */
    static String questSub(AdminCtx c, QuestDefinition q) {
        // Builds giver, goal count and optional token count joined by " · ". Tokens come from
        // "quest_tokens" rewards by amount and from "currency" rewards in quest_tokens, preferring
        // currencyAmount when positive. Example: one quest_tokens reward of 5 plus a currency
        // reward with currencyAmount 0 and amount 3 gives 8 tokens; zero tokens omits that part.
        List<String> parts = new ArrayList<>();
        String giver = giver(c, q.getId());
        parts.add(giver != null ? giver : c.t("qadmin.chapters.chain.noNpc"));
        int goals = q.getObjectives() != null ? q.getObjectives().size() : 0;
        parts.add(c.t(goals == 1 ? "qadmin.chapters.goals.one" : "qadmin.chapters.goals", goals));
        int tokens = 0;
        if (q.getRewards() != null) for (Reward rw : q.getRewards()) {
            if ("quest_tokens".equals(rw.getType())) tokens += rw.getAmount();
            else if ("currency".equals(rw.getType()) && "quest_tokens".equals(rw.getCurrency()))
                tokens += rw.getCurrencyAmount() > 0 ? rw.getCurrencyAmount() : rw.getAmount();
        }
        if (tokens > 0) parts.add(c.t("qadmin.chapters.tokens", tokens));
        return String.join(" · ", parts);
    }

    private static String giver(AdminCtx c, String questId) {
        // Without a profile service there is no giver and questSub shows the no-NPC text instead.
        QuestNPCProfileService profiles = c.plugin().getProfileService();
        if (profiles == null) return null;
        String npc = profiles.findTurnInCitizenId(questId);
        // The turn-in citizen is preferred, with the dialog citizen as fallback; the raw citizen
        // id is returned when no display name is found.
        if (npc == null) npc = profiles.findDialogCitizenId(questId);
        String name = QuestFacts.citizenName(npc);
        return name != null ? name : npc;
    }

    // ── Editor ───────────────────────────────────────────────────────────

    private static void editor(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                               boolean push, List<Issue> issues) {
        AdminDraft d = c.draft();
        List<Chapter> all = d.chapters();
        // Position of the edited chapter; it stays 0 when the id is not in the list.
        int idx = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getId().equals(ch.getId())) idx = i;
        }
        ui.set("#ChEdTitle.Text", ChaptersTab.name(c, ch.getId()));
        ui.set("#ChEdId.Text", ch.getId());
        boolean isNew = d.isNew(Kind.CHAPTER, ch.getId());
        ui.set("#ChEdDraft.Visible", isNew);
        if (isNew) ui.set("#ChEdDraftLabel.Text", c.t("qadmin.chapters.draft"));

        ui.set("#ChEdPosTh.Text", c.t("qadmin.chapters.position"));
        // Shown one-based, for example the second of five chapters reads "2 / 5"; the arrows dim
        // at either end.
        ui.set("#ChEdPos.Text", (idx + 1) + " / " + all.size());
        ui.set("#ChEdLeftLabel.Text", "‹");
        ui.set("#ChEdRightLabel.Text", "›");
        ui.set("#ChEdLeftLabel.Style.TextColor", idx > 0 ? "#c9a45cff" : "#5f6470ff");
        ui.set("#ChEdRightLabel.Style.TextColor", idx < all.size() - 1 ? "#c9a45cff" : "#5f6470ff");
        ui.set("#ChEdDelBtn.Text", c.t("qadmin.chapters.delete"));
        Bind.click(ev, "#ChEdLeft", "chapters:left");
        Bind.click(ev, "#ChEdRight", "chapters:right");
        Bind.click(ev, "#ChEdDelBtn", "chapters:del");

        // Per-tab marks for this chapter only, so each tab header flags its own errors or
        // warnings.
        Marks marks = Marks.of(chapterIssues(issues, ch.getId()));
        String[] labels = {c.t("qadmin.chapters.tab.general"), c.t("qadmin.chapters.tab.unlock"),
                c.t("qadmin.chapters.tab.rewards", ch.getRewards().size())};
        // Tab indices 0 general, 1 unlock and 2 rewards match the ids tabOf returns, which is what
        // lines up marks.tabs() with the headers.
        for (int i = 0; i < 3; i++) {
            boolean on = t.tab == i;
            ui.set("#ChTab" + i + "Label.Text", labels[i]);
            ui.set("#ChTab" + i + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
            ui.set("#ChTab" + i + "Line.Visible", on);
            ui.set("#ChTab" + i + "Err.Visible", marks.tabs()[i] == Severity.ERROR);
            ui.set("#ChTab" + i + "Warn.Visible", marks.tabs()[i] != null && marks.tabs()[i] != Severity.ERROR);
            Bind.click(ev, "#ChTab" + i, "chapters:tab:" + i);
        }

        // The shared body container is hidden on the rewards tab, which draws in its own area.
        ui.set("#ChBody.Visible", t.tab != 2);
        ui.set("#ChTabG.Visible", t.tab == 0);
        ui.set("#ChTabU.Visible", t.tab == 1);
        ui.set("#ChTabR.Visible", t.tab == 2);
        // The default branch covers tab 0 and any other value, so an out-of-range tab still shows
        // the general editor.
        switch (t.tab) {
            case 1 -> ChapterEditorView.unlock(t, ch, ui, ev, c, push);
            case 2 -> t.rewards.render(t, ch, ui, ev, c, push, chapterIssues(issues, ch.getId()));
            default -> ChapterEditorView.general(t, ch, ui, ev, c, push);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static void syncPending(ChaptersTab t, AdminCtx c, AdminDraft d, List<Issue> issues) {
        // pendingMode is rebuilt from scratch each render. A chapter input-error issue whose
        // chapter still has mode NONE records the mode the admin was choosing, FACT for keys
        // ending in factMissing and CHAPTERS otherwise. When the chapter is gone or already has a
        // mode, the draft's input error is cleared instead; the issue list from this render still
        // contains it.
        t.pendingMode.clear();
        for (Issue i : issues) {
            if (!i.key().startsWith(INPUT_KEY) || i.target() == null
                    || i.target().objectId() == null) continue;
            String id = i.target().objectId();
            Chapter ch = d.chapter(id);
            if (ch != null && ChapterActions.rule(ch).mode() == UnlockRule.Mode.NONE) {
                t.pendingMode.put(id,
                        i.key().endsWith("factMissing") ? UnlockRule.Mode.FACT : UnlockRule.Mode.CHAPTERS);
            } else {
                d.setInputError(ChapterActions.inputKey(id), null);
            }
        }
    }

    static List<Issue> chapterIssues(List<Issue> issues, String chapterId) {
        List<Issue> out = new ArrayList<>();
        // Keeps issues for which Issue.concerns matches this chapter id; an empty input gives an
        // empty list.
        for (Issue i : issues) if (i.concerns(Kind.CHAPTER, chapterId)) out.add(i);
        return out;
    }

    /** field → tab id */
    static int tabOf(String field) {
        if (field == null) return 0;
        if (field.startsWith("reward")) return 2;
        if (field.equals("unlock") || field.equals("requiredChapters") || field.equals("setsFact")) return 1;
        return 0;
    }

    private static Severity worse(Severity a, Severity b) {
        // ERROR dominates either side; otherwise the first non-null value is kept, so worse(null,
        // WARNING) is WARNING.
        if (a == Severity.ERROR || b == Severity.ERROR) return Severity.ERROR;
        return a != null ? a : b;
    }
}
