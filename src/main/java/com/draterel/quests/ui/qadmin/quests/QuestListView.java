package com.draterel.quests.ui.qadmin.quests;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.EdUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

import java.util.ArrayList;
import java.util.List;

/**
 * Renderer for the filterable, sortable, paged quest list. Data arrives as
 * {@link QuestListModel.Row}s; this class has no idea where they came from.
 *
 * <p>Layout: title row with search, type pills and the new button; filter blocks;
 * column heads; the page of rows; footer (sort / check-all / page / legend).
 * Widths are measured from the labels against a fixed usable row width.
 */
final class QuestListView {

    private static final String ROW_DOC = "Pages/QuestAdmin/QaQuestRow.ui";
    private static final String[] TYPE_KEYS = {"all", "daily", "weekly", "story", "side"};
    private static final String[] SRC_KEYS = {"all", "base", "custom", "pack"};
    private static final String[] SORT_KEYS = {"important", "natural", "az"};
    private static final String[] RARITIES = {"common", "rare", "epic", "legendary"};
    private static final int LANG_SLOTS = 12;

    private static final int ROW = 962;            // usable row width
    private static final int NEW_BUTTON = 150;
    private static final int SEARCH_MAX = 250;
    private static final int SEARCH_MIN = 140;
    private static final int DROPDOWN = 150;
    private static final int BOTTOM_RIGHT = 80;
    private static final int PAGE_MAX = 220;
    private static final int CHECK_MIN = 120;
    private static final int CHECK_PAD = 16;

    private QuestListView() {
    }

    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestsTab s, boolean push) {
        QuestRows rows = new QuestRows(c);
        List<QuestListModel.Row> all = rows.all();
        QuestListModel.Filter f = s.filter;
        List<QuestListModel.Row> shown = QuestListModel.shown(all, f);
        QuestListModel.Page page = QuestListModel.page(shown, s.page);
        s.page = page.page(); // a re-render after the list shrank must not strand the user on a page that no longer exists

        top(ui, ev, c, s, all, push);
        filters(ui, ev, c, s, all);
        heads(ui, c);
        list(ui, ev, c, s, rows, page, f);
        bottom(ui, ev, c, s, page);
    }

    // --- title row -----------------------------------------------------------

    private static void top(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestsTab s,
            List<QuestListModel.Row> all, boolean push) {
        if (push) ui.set("#QlSearch.PlaceholderText", c.t("qadmin.quests.search_ph"));
        // The search text is pushed once and then the flag is cleared, so later renders do not
        // overwrite what the user is typing.
        if (push && s.pushList) { ui.set("#QlSearch.Value", s.filter.query()); s.pushList = false; }
        Bind.input(ev, "#QlSearch", "quests:in:search");

        // The type pills and the search field share the row: measure the pills and
        // give the search field what is left, within its min/max.
        QuestListModel.TypeFilter[] types = QuestListModel.TypeFilter.values();
        int pills = 0;
        for (int i = 0; i < types.length; i++) {
            String key = c.t("qadmin.quests.type." + TYPE_KEYS[i]);
            // Width is measured with the total row count, the largest count any pill can show.
            // This keeps the search width steady as the filter counts change.
            pills += pillWidth(key + " " + all.size(), 0);
            // The label shows the pre-filtered count for that type, so every pill shows what
            // choosing it would list.
            pill(ui, "#QlT" + i, key + " " + QuestListModel.typeCount(all, s.filter, types[i]),
                    s.filter.type() == types[i], 0);
            Bind.click(ev, "#QlT" + i + " #P", "quests:type:" + i);
        }
        // With pills taking 600, the search gets 962 - 150 - 600 = 212. At 700 pills the remainder
        // 112 is raised to the 140 minimum.
        int search = Math.max(SEARCH_MIN, Math.min(SEARCH_MAX, ROW - NEW_BUTTON - pills));
        // The size is sent only when it changed since the last render.
        if (search != s.shownSearchW) { QaUi.size(ui, "#QlSearch", search, 32); s.shownSearchW = search; }

        ui.set("#QlNew.Text", c.t("qadmin.quests.new_button"));
        Bind.click(ev, "#QlNew", "quests:new");
    }

    // --- the filter blocks ---------------------------------------------------

    private static void filters(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestsTab s,
            List<QuestListModel.Row> all) {
        // Chapter dropdown; only rewritten when its options or value changed.
        AdminDraft d = c.draft();
        List<QaUi.Option> options = new ArrayList<>();
        options.add(new QaUi.Option("", c.t("qadmin.quests.chapter.all")));
        for (Chapter ch : d.chapters()) {
            options.add(new QaUi.Option(ch.getId(), c.t("qadmin.quests.chapter.entry",
                    d.displayName(Kind.CHAPTER, ch.getId(), c.language()), ch.getQuests().size())));
        }
        // The empty value is the "all chapters" option added first above.
        String value = s.filter.chapter() != null ? s.filter.chapter() : "";
        // The dropdown is rewritten only when this signature differs from the one last written.
        String sig = options.toString() + "|" + value;
        if (!sig.equals(s.shownChapterDd)) { QaUi.dropdown(ui, "#QlChapter", options, value); s.shownChapterDd = sig; }
        Bind.input(ev, "#QlChapter", "quests:in:chapter");

        // Source and status pills share one line when they fit into the row width;
        // otherwise the status block moves to its own second line (QlFilters2 with
        // the B-prefixed ids).
        String srcCap = c.t("qadmin.quests.cap.source");
        ui.set("#QlSrcCap.Text", srcCap);
        int sourceW = 162 + QaUi.capsWidth(srcCap, 8, 2.0f);
        QuestListModel.SourceFilter[] src = QuestListModel.SourceFilter.values();
        for (int i = 0; i < src.length; i++) {
            // Source counts cover the whole list, so they do not move with the other filters.
            String label = c.t("qadmin.quests.src_filter." + SRC_KEYS[i]) + " " + QuestListModel.sourceCount(all, src[i]);
            sourceW += pillWidth(label, 0);
            pill(ui, "#QlS" + i, label, s.filter.source() == src[i], 0);
            Bind.click(ev, "#QlS" + i + " #P", "quests:src:" + i);
        }
        // Status counts cover the whole list, independent of the other filters.
        String[] stLabels = {c.t("qadmin.quests.status.errors") + " " + QuestListModel.errorCount(all),
                c.t("qadmin.quests.status.warnings") + " " + QuestListModel.warningCount(all),
                c.t("qadmin.quests.status.untranslated") + " " + QuestListModel.untranslatedCount(all)};
        boolean[] stOn = {s.filter.errors(), s.filter.warnings(), s.filter.untranslated()};
        String stCap = c.t("qadmin.quests.cap.status");
        String isNew = c.t("qadmin.chip.new");
        int newW = Math.max(32, QaUi.capsWidth(isNew, 7, 1.0f) + 10);
        int statusW = 12 + QaUi.capsWidth(stCap, 8, 2.0f) + 6 + newW;
        for (String label : stLabels) statusW += pillWidth(label, 14);
        // Both widths are estimates from the same text measure. If their sum exceeds the 962 row
        // width, the status block moves to the second line.
        boolean wrap = sourceW + statusW > ROW;
        // The "B" prefix switches every status id below to the second-line copies.
        String p = wrap ? "B" : "";
        // Exactly one of the two status containers is visible at a time.
        ui.set("#QlFilters2.Visible", wrap);
        ui.set("#QlStBox.Visible", !wrap);
        ui.set("#QlStCap" + p + ".Text", stCap);
        // The "new" chip beside the status caption, sized to its label.
        ui.set("#QlStNew" + p + "Label.Text", isNew);
        EdUi.anchor(ui, "#QlStNew" + p, newW, 16, 7);
        for (int i = 0; i < stLabels.length; i++) {
            String slot = "#QlF" + p + i;
            pill(ui, slot, stLabels[i], stOn[i], 14);
            Bind.click(ev, slot + " #P", "quests:st:" + i);
        }
    }

    // --- column heads --------------------------------------------------------

    private static void heads(UICommandBuilder ui, AdminCtx c) {
        ui.set("#QlHQuest.Text", c.t("qadmin.quests.col.quest"));
        ui.set("#QlHType.Text", c.t("qadmin.quests.col.type"));
        ui.set("#QlHWhere.Text", c.t("qadmin.quests.col.where"));
        ui.set("#QlHReward.Text", c.t("qadmin.quests.col.reward"));
        ui.set("#QlHLang.Text", c.t("qadmin.quests.col.languages"));
    }

    // --- the page ------------------------------------------------------------

    private static void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestsTab s,
            QuestRows rows, QuestListModel.Page page, QuestListModel.Filter f) {
        // Only a changed lineup rebuilds the row widgets.
        StringBuilder sig = new StringBuilder();
        for (QuestListModel.Row r : page.rows()) sig.append(r.id()).append(',');
        // The signature is the ordered ids on the page. Paging, sorting or filtering to a
        // different lineup rebuilds the rows, and anything else keeps the widgets.
        boolean rebuild = !sig.toString().equals(s.shownRows);
        if (rebuild) {
            ui.clear("#QlRows");
            for (int i = 0; i < page.rows().size(); i++) ui.append("#QlRows", ROW_DOC);
            s.shownRows = sig.toString();
            // The slots are fresh - nothing of their old content counts as rendered.
            s.shownRowSigs = new String[QuestListModel.PER_PAGE];
        }
        for (int i = 0; i < page.rows().size(); i++) {
            QuestListModel.Row r = page.rows().get(i);
            QuestRows.Detail det = rows.detail(r);
            String p = "#QlRows[" + i + "] ";
            // The record text covers every field of the row, so any change in a value or its
            // detail forces a rewrite.
            String rowSig = r.toString() + "|" + det;
            // A row's content is only rewritten when it changed since the last render.
            if (!rowSig.equals(s.shownRowSigs[i])) {
                row(ui, c, p, r, det);
                s.shownRowSigs[i] = rowSig;
            }
            // Click bindings are sent on every render, even when the row's content is left as it
            // was.
            Bind.click(ev, p + "#QlRowPick", "quests:open:" + r.id()); // deleted rows stay openable
            // A deleted row gets no duplicate or delete binding, matching the hidden buttons in
            // row().
            if (!r.deleted()) {
                Bind.click(ev, p + "#QlRowDup", "quests:dup:" + r.id());
                Bind.click(ev, p + "#QlRowDel", "quests:del:" + r.id());
            }
        }
        boolean empty = page.rows().isEmpty();
        ui.set("#QlEmpty.Visible", empty);
        if (empty) {
            String q = f.query() == null ? "" : f.query().trim();
            ui.set("#QlEmpty.Text", q.isEmpty() ? c.t("qadmin.quests.empty_filter")
                    : c.t("qadmin.quests.empty_query", q));
        }
    }

    private static void row(UICommandBuilder ui, AdminCtx c, String p, QuestListModel.Row r, QuestRows.Detail det) {
        ui.set(p + "#QlRowName.Text", r.name());
        // A deleted row is greyed out.
        ui.set(p + "#QlRowName.Style.TextColor", r.deleted() ? "#5f6470ff" : "#eef0f4ff");
        ui.set(p + "#QlRowId.Text", r.id());

        QaUi.chip(ui, p + "#QlRowSrc", det.srcText(), det.srcColor(), det.srcLine());
        // Item icon when the quest has one, placeholder otherwise.
        boolean icon = det.icon() != null;
        ui.set(p + "#QlRowIcon.Visible", icon);
        if (icon) ui.set(p + "#QlRowIcon.ItemId", det.icon());
        ui.set(p + "#QlRowNoIcon.Visible", !icon);
        // Rarity border: exactly one of the fixed slots is visible.
        for (String rarity : RARITIES) {
            // "common" becomes the slot #QlRowRarCommon. A rarity outside this list leaves all
            // four hidden.
            String suffix = Character.toUpperCase(rarity.charAt(0)) + rarity.substring(1);
            ui.set(p + "#QlRowRar" + suffix + ".Visible", rarity.equals(det.rarity()));
        }

        // Type label, hidden when empty.
        ui.set(p + "#QlRowType.Visible", !det.typeLabel().isEmpty());
        ui.set(p + "#QlRowTypeLabel.Text", det.typeLabel());
        ui.set(p + "#QlRowWhere.Text", det.where());
        ui.set(p + "#QlRowRw.Text", det.rewards());

        // Language dots: one per language, on/off by translation state; unused slots hidden.
        List<Boolean> langs = det.languages();
        // Only the first 12 languages get a dot. The summary text below still counts all of them.
        for (int i = 0; i < LANG_SLOTS; i++) {
            boolean used = i < langs.size();
            ui.set(p + "#QlRowL" + i + ".Visible", used);
            if (used) {
                ui.set(p + "#QlRowL" + i + "On.Visible", langs.get(i));
                ui.set(p + "#QlRowL" + i + "Off.Visible", !langs.get(i));
            }
        }
        // "5/10" summary; amber = something is missing. A deleted quest gets no number.
        ui.set(p + "#QlRowLText.Text", r.deleted() ? "" : r.translated() + "/" + r.languages());
        ui.set(p + "#QlRowLText.Style.TextColor", r.untranslated() ? "#e0a23cff" : "#5f6470ff");

        // Red mark: deleted, or a saved quest with errors. Gold: unsaved change. Warn: warnings only.
        ui.set(p + "#QlRowMarkBad.Visible", r.deleted() || (!r.dirty() && r.errors() > 0));
        ui.set(p + "#QlRowMarkGold.Visible", r.dirty() && !r.deleted());
        // The warning mark appears only when neither red nor gold applies.
        ui.set(p + "#QlRowMarkWarn.Visible", !r.dirty() && !r.deleted() && r.errors() == 0 && r.warnings() > 0);
        // A deleted quest offers neither duplicate nor delete.
        ui.set(p + "#QlRowDup.Visible", !r.deleted());
        ui.set(p + "#QlRowDel.Visible", !r.deleted());
    }

    // --- footer --------------------------------------------------------------

    private static void bottom(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestsTab s,
            QuestListModel.Page page) {
        String sortCap = c.t("qadmin.quests.cap.sort");
        ui.set("#QlSortCap.Text", sortCap);
        QuestListModel.Sort[] sorts = QuestListModel.Sort.values();
        int used = QaUi.capsWidth(sortCap, 8, 2.0f) + 14;
        for (int i = 0; i < sorts.length; i++) {
            String label = c.t("qadmin.quests.sort." + SORT_KEYS[i]);
            used += pillWidth(label, 0);
            pill(ui, "#QlO" + i, label, s.filter.sort() == sorts[i], 0);
            Bind.click(ev, "#QlO" + i + " #P", "quests:sort:" + i);
        }

        // Check-all sits right after the sort options.
        String check = c.t("qadmin.quests.check_all");
        int checkW = QaUi.buttonWidth(check, CHECK_MIN, 8, 2.0f, CHECK_PAD);
        ui.set("#QlCheck.Text", check);
        EdUi.anchor(ui, "#QlCheck", checkW, 28, 2);
        Bind.click(ev, "#QlCheck", "quests:check");

        // The page number is shown 1-based: page 0 of 3 with 23 rows reads as page 1 of 3.
        String pageText = page.total() == 0
                ? c.t("qadmin.quests.page_none")
                : c.t("qadmin.quests.page", page.page() + 1, page.pages(), page.total());
        ui.set("#QlPage.Text", pageText);
        // Legend chips are shown only while they fit into the width left after
        // sort, check-all and the page text.
        used += checkW + BOTTOM_RIGHT + Math.min(PAGE_MAX, Pack.textWidth(pageText, 12.0));
        String[] legend = {c.t("qadmin.quests.legend.error"), c.t("qadmin.quests.legend.warning"),
                c.t("qadmin.quests.legend.draft")};
        List<Integer> widths = new java.util.ArrayList<>();
        // Each chip is its measured text plus fixed space on either side.
        for (String l : legend) widths.add(11 + Pack.textWidth(l, 11.0) + 10);
        int shown = Pack.fitCount(widths, ROW - used, 0);
        String[] ids = {"#QlLegErr", "#QlLegWarn", "#QlLegDraft"};
        for (int i = 0; i < ids.length; i++) {
            // Chips are dropped from the end, so the error legend is the last to go.
            ui.set(ids[i] + "Box.Visible", i < shown);
            if (i < shown) ui.set(ids[i] + ".Text", legend[i]);
        }

        // Arrows follow the page, not the click: they dim at the ends instead of vanishing.
        ui.set("#QlPrevLabel.Style.TextColor", page.page() > 0 ? "#c9a45cff" : "#5f6470ff");
        // On a single page both arrows are dim, because 0 is both the first and the last page.
        ui.set("#QlNextLabel.Style.TextColor", page.page() < page.pages() - 1 ? "#c9a45cff" : "#5f6470ff");
        Bind.click(ev, "#QlPrev", "quests:prev");
        Bind.click(ev, "#QlNext", "quests:next");
    }

    /** A pill's width follows its label. */
    private static void pill(UICommandBuilder ui, String slot, String label, boolean on, int extra) {
        ui.set(slot + " #PLabel.Text", label);
        ui.set(slot + " #PLabel.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(slot + " #POn.Visible", on);
        QaUi.size(ui, slot, pillWidth(label, extra), 24);
    }

    /**
     * Pill width derived from the text: dot (22) + gap (4) + measured caps text +
     * extra padding.
     */
    static int pillWidth(String label, int extra) {
        // A label measuring 60 gives 22 + 4 + 60 = 86, or 100 for a status pill with its extra 14.
        return 22 + 4 + QaUi.capsWidth(label, 8, 1.0f) + extra;
    }
}
