package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;
import com.draterel.quests.ui.qadmin.editor.model.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AdminTab "check": the list of issues that block or affect publishing.
 *
 * Issues are grouped by severity. Every row shows what is wrong, where it
 * happened and, when there is a target, a Go button. Errors block
 * publishing; the result box counts blocking issues over all issues.
 *
 * The DRAFT/ALL toggle limits the list either to issues in the draft or
 * shows all of them.
 *
 * Each severity group shows at most MAX_ROWS rows; the rest is counted in
 * one overflow row.
 *
 * Back returns to the tab this one was opened from.
 */
public class CheckTab implements AdminTab {

    static final String DOC      = "Pages/QuestAdmin/QaEditorCheck.ui";
    static final String HEAD     = "Pages/QuestAdmin/QaEditorIssueHead.ui";
    static final String ROW      = "Pages/QuestAdmin/QaEditorIssueRow.ui";

    /** Maximum rows per severity group before the overflow row. */
    private static final int MAX_ROWS   = 40;
    private static final int CHECK_LINES = 8;


    private boolean              draftScope = true;
    private String               backTab    = "quests";
    private String               backArg;
    private final List<JumpTarget> targets = new ArrayList<>();
    private String               shownSignature;

    @Override public String id()    { return "check"; }

    @Override public String navId() { return "quests"; }

    @Override
    public void open(String arg, AdminCtx c) {
        // Remember where we came from so Back can return there.
        String from = c.currentTab();
        // Reopening from this tab itself keeps the earlier back target, so Back never leads back
        // to "check".
        if (from != null && !"check".equals(from)) {
            backTab = from;
            // Coming from the editor, the quest id is passed back to it.
            backArg = "editor".equals(from)
                && arg != null && !"draft".equals(arg) && !"all".equals(arg)
                ? arg : null;
        }
        // "all" shows everything; empty/"draft" uses the draft scope when
        // there are changes; a quest id uses the draft scope if that quest changed.
        if ("all".equals(arg)) draftScope = false;
        else if ("draft".equals(arg) || arg == null) draftScope = c.draft().hasChanges();
        else draftScope = c.draft().isChanged(Kind.QUEST, arg);
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The freshly appended page has an empty #CkList, so a null signature forces the next
        // render to rebuild the rows.
        shownSignature = null;
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        AdminDraft d = c.draft();
        List<Issue> all = c.issues();
        int changes = c.changes().size();
        // Draft scope hides issues outside the draft.
        List<Issue> shown = new ArrayList<>();
        for (Issue i : all) {
            if (draftScope && !i.inDraft()) continue;
            shown.add(i);
        }

        String title = c.t("qadmin.editor.ck.title");
        ui.set("#CkTitle.Text", title);
        QaUi.width(ui, "#CkTitle", Pack.textWidth(title, 16.0) + 10);
        QaUi.newChip(ui, "#CkNew", c.t("qadmin.editor.new"), 32, 15, 9);

        ui.set("#CkSub.Text", draftScope
            ? (changes > 0 ? c.t("qadmin.editor.ck.sub_draft", changes)
                           : c.t("qadmin.editor.ck.sub_nodraft"))
            : c.t("qadmin.editor.ck.sub_all", d.quests().size()));

        EdUi.pill(ui, "#CkScope0", c.t("qadmin.editor.ck.scope_draft"), draftScope,  100, 26, 4);
        EdUi.pill(ui, "#CkScope1", c.t("qadmin.editor.ck.scope_all"),   !draftScope, 100, 26, 4);

        bind(ev, "#CkScope0 #P", "scope:draft");
        bind(ev, "#CkScope1 #P", "scope:all");
        bind(ev, "#CkBack", "back");

        list(ui, ev, c, shown);

        // ---- Result box ----
        // Counts blocking issues over all issues, not only the shown ones.
        int blocking = 0;
        // The result box can show a blocked state even when the draft scope hides every blocking
        // issue.
        for (Issue i : all) if (i.blocking()) blocking++;

        ui.set("#CkResSec.Text", c.t("qadmin.editor.ck.result"));
        ui.set("#CkResOk.Visible",  blocking == 0);
        ui.set("#CkResBad.Visible", blocking > 0);
        ui.set("#CkResTitle.Text",     c.t(blocking > 0
            ? "qadmin.editor.ck.blocked" : "qadmin.editor.ck.ok"));
        ui.set("#CkResTitle.Style.TextColor",  blocking > 0 ? "#f18da0ff" : "#43c98bff");
        ui.set("#CkResText.Text", blocking > 0
            ? c.t("qadmin.editor.ck.blocked_text", blocking)
            : (changes > 0 ? c.t("qadmin.editor.ck.ok_text")
                          : c.t("qadmin.editor.ck.ok_nodraft")));


        // ---- "What gets checked" ----
        ui.set("#CkWhatSec.Text", c.t("qadmin.editor.ck.what"));
        // CHECK_LINES must match the #CkW0..#CkW7 labels in DOC and the keys w0..w7.
        for (int k = 0; k < CHECK_LINES; k++) {
            ui.set("#CkW" + k + ".Text", c.t("qadmin.editor.ck.w" + k));
        }
        ui.set("#CkFoot.Text", c.t("qadmin.editor.ck.foot"));
    }

    private void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, List<Issue> shown) {
        // One group per severity, in enum order.
        List<List<Issue>> groups = new ArrayList<>();
        for (Severity s : Severity.values()) {
            List<Issue> g = new ArrayList<>();
            for (Issue i : shown) if (i.severity() == s) g.add(i);
            groups.add(g);
        }

        // The row layout depends only on the group sizes. Rebuild the child
        // list only when that shape changes; otherwise just update the rows.
        StringBuilder sig = new StringBuilder();
        for (List<Issue> g : groups) {
            // The signature is the child rows per group, capped at MAX_ROWS + 1 (the last one
            // being the overflow row). For example, 0 gives 0, 40 gives 40, and both 41 and 100
            // give 41. Group heads follow from a non-zero entry.
            sig.append(Math.min(MAX_ROWS + 1, g.size() + (g.size() > MAX_ROWS ? 1 : 0))).append(',');
        }

        boolean rebuild = !sig.toString().equals(shownSignature);
        if (rebuild) {
            ui.clear("#CkList");
            for (List<Issue> g : groups) {
                if (g.isEmpty()) continue;
                ui.append("#CkList", HEAD);
                int n = Math.min(MAX_ROWS, g.size());
                for (int k = 0; k < n; k++) ui.append("#CkList", ROW);
                if (g.size() > MAX_ROWS) ui.append("#CkList", ROW);  // "+N more"
            }
            shownSignature = sig.toString();
        }

        // The empty hint differs when the draft scope is active but nothing has been changed.
        ui.set("#CkNone.Visible", shown.isEmpty());
        ui.set("#CkNoneText.Text",
            c.t(draftScope && c.changes().isEmpty()
                ? "qadmin.editor.ck.none_nodraft" : "qadmin.editor.ck.none"));

        targets.clear();

        // Child indexes must follow the append order above: head, up to MAX_ROWS rows, then the
        // optional overflow row. Any drift makes the selectors point at the wrong row.
        int child = 0;
        Severity[] sevs = Severity.values();
        for (int gi = 0; gi < groups.size(); gi++) {
            List<Issue> g = groups.get(gi);
            if (g.isEmpty()) continue;
            Severity s = sevs[gi];
            String h = "#CkList" + "[" + (child++) + "]";
            // Locale.ROOT keeps the translation key stable whatever the server's default locale
            // is.
            String key = s.name().toLowerCase(java.util.Locale.ROOT);
            ui.set(h + " #IhErr.Visible", s == Severity.ERROR);
            ui.set(h + " #IhWarn.Visible",  s == Severity.WARNING);
            ui.set(h + " #IhInfo.Visible",   s == Severity.INFO);
            ui.set(h + " #IhLabel.Text", c.t("qadmin.editor.ck.g_" + key));
            ui.set(h + " #IhLabel.Style.TextColor", EdUi.color(s));
            ui.set(h + " #IhCount.Text", String.valueOf(g.size()));
            ui.set(h + " #IhHint.Text", c.t("qadmin.editor.ck.h_" + key));

            // Bounded by the row count appended above, not by g.size().
            for (int k = 0; k < Math.min(MAX_ROWS, g.size()); k++) {
                Issue i = g.get(k);
                String r = "#CkList" + "[" + (child++) + "]";
                ui.set(r + " #IrText.Text", QaUi.ellipsis(c.t(i.key(), i.args()), 150));
                ui.set(r + " #IrSub.Text",  QaUi.ellipsis(where(c, i.target()),   60   ));

                boolean tag = s == Severity.ERROR;
                ui.set(r + " #IrTag.Visible", tag);
                if (tag) {
                    // Errors in the draft are tagged as blocking. Errors outside it are tagged as
                    // saved, with muted colours.
                    String t = c.t(i.inDraft() ? "qadmin.editor.ck.tag_block" : "qadmin.editor.ck.tag_saved");
                    EdUi.chip(ui, r + " #IrTag", t,
                        i.inDraft() ? "#f18da0ff" : "#938f86ff",
                        i.inDraft() ? "#9a3346ff" : "#2a3240ff", 15, 0);
                }

                boolean go = i.target() != null;
                ui.set(r + " #IrGo.Visible", go);
                if (go) {
                    ui.set(r + " #IrGoLabel.Text", c.t("qadmin.editor.ck.go"));
                    targets.add(i.target());
                    // The Go value is an index into targets. That list is rebuilt on every render,
                    // so an index is only valid for the render that bound it.
                    bind(ev, r + " #IrGo", "go:" + (targets.size() - 1));
                }
            }

            if (g.size() > MAX_ROWS) {
                String r = "#CkList" + "[" + (child++) + "]";
                ui.set(r + " #IrText.Text", c.t("qadmin.editor.ck.more", g.size() - MAX_ROWS));
                ui.set(r + " #IrSub.Text", "");
                ui.set(r + " #IrTag.Visible", false);
                ui.set(r + " #IrGo.Visible", false);
            }
        }
    }

    /** Where does that take place, in words the user knows from the tabs. */
    private static String where(AdminCtx c, JumpTarget t) {
        // Issues without a target get an empty location line.
        if (t == null) return "";
        AdminDraft d = c.draft();
        String lang = c.language();
        String s;
        switch (t.tab()) {
            case "quests" ->
                s = d.displayName(Kind.QUEST, t.objectId(), lang)
                    + (t.section() != null ? " \u00b7 " + c.t(Section.of(t.section()).labelKey()) : "");
            case "chapters" ->
                s = d.displayName(Kind.CHAPTER, t.objectId(), lang) + " \u00b7 "
                    + c.t("qadmin.editor.ck.t_chapter");
            case "pools" ->
                s = c.t("daily".equals(t.objectId())
                    ? "qadmin.editor.where.daily" : "qadmin.editor.where.weekly");
            case "profiles" ->
                s = c.t("qadmin.editor.ck.t_profile", t.objectId());
            // Every other tab name is described as settings.
            default ->
                s = c.t("qadmin.editor.ck.t_settings");
        }
        return s;
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        if (action == null) return false;

        if (action.equals("back")) {
            // Return to the tab this one was opened from.
            c.openTab(backTab, backArg);
            return true;
        }

        if (action.startsWith("scope:")) {
            // Any scope value not ending in "draft" selects the ALL scope.
            draftScope = action.endsWith("draft");
            return true;
        }

        if (action.startsWith("go:")) {
            int i;
            try { i = Integer.parseInt(action.substring(3)); }
            catch (NumberFormatException e) { return false; }
            // An out-of-range index is still consumed (true). Only a non-numeric value reports the
            // action as unhandled.
            if (i < 0 || i >= targets.size()) return true;

            JumpTarget t = targets.get(i);
            // Quests present in the draft open in the editor, focused on the
            // target field; everything else uses the generic jump.
            if ("quests".equals(t.tab()) && t.objectId() != null
                    && c.draft().hasQuest(t.objectId())) {
                c.openTab("editor", t.objectId()
                    + (t.field() != null ? "#" + t.field() : ""));
            } else {
                c.jump(t);
            }
            return true;
        }

        return false;
    }

    @Override
    public void leave(AdminCtx c) {
        // Leaving drops the jump targets. Go actions that arrive later fall outside the list and
        // do nothing.
        targets.clear();
    }

    // ---- helpers ----

    private static void bind(UIEventBuilder ev, String selector, String verb) {
        Bind.click(ev, selector, Bind.action("check", verb));
    }
}
