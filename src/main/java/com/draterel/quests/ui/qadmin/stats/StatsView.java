/*
 * Draws the whole stats tab from the snapshot held in StatsTab.data, so it needs that field to be
 * non-null; StatsTab.render fills it first. render sets the header, the five KPI tiles and the
 * segment pills. It then hands off to either renderTable or renderProblems, whichever segment is
 * active. Each of those returns the row to show in the detail pane, and render passes it to
 * StatsDetail.render. The Shown signatures stored on the tab let repeated renders reuse the
 * appended row templates and only rewrite their fields.
 */
package com.draterel.quests.ui.qadmin.stats;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

/**
 * Renders the stats tab: the KPI tiles, the filter pills, the sortable
 * list and the detail pane. Every figure comes from the snapshot
 * {@link StatsTab#data}.
 */
final class StatsView {

    /* ---------- templates ---------- */

    private static final String ROW = "Pages/QuestAdmin/QaStatsRow.ui";

    private static final String PROB = "Pages/QuestAdmin/QaStatsProb.ui";

    /* ---------- pill inventories ---------- */

    private static final StatsModel.Type[] TYPE_PILLS = {
            StatsModel.Type.ALL, StatsModel.Type.DAILY, StatsModel.Type.WEEKLY,
            StatsModel.Type.STORY, StatsModel.Type.SIDE
    };

    private static final StatsModel.Sort[] SORT_PILLS = {
            StatsModel.Sort.STARTED, StatsModel.Sort.ABORT, StatsModel.Sort.TIME
    };

    // Minimum pill widths, paired with the pill indices above.
    private static final int[] TYPE_MIN = {64, 70, 74, 66, 66};

    /**
     * Each min array is indexed with its pill's loop index in renderTable, so it must have at
     * least as many entries as the pill array.
     */
    private static final int[] SORT_MIN = {74, 66, 58};

    /**
     * Floor widths for the two segment pills; the problem pill also adds SEG_DOT to its padding.
     */
    private static final int SEG_ALL_MIN = 132;

    private static final int SEG_PROB_MIN = 150;

    private static final int PILL_PAD = 16;

    // Leading status dot + its gap.
    private static final int SEG_DOT = 12;

    /** Bar width passed to the detail pane. */
    private static final int DETAIL_BAR_WIDTH = 282;

    /** What {@link #render} has already drawn — rebuild guard. */
    static final class Shown {

        /**
         * Ids of the rows on the current list page, each followed by '|'; null forces the next
         * render to rebuild the list.
         */
        String rows;

        /**
         * Same signature scheme for the problem report, which covers every problem row because
         * that list has no paging.
         */
        String probs;

        /**
         * StatsTab.mount calls this right after appending a fresh document, so the next render
         * appends new row templates into the empty containers.
         */
        void reset() {
            rows = null;
            probs = null;
        }
    }

    private StatsView() {}

    /**
     * When push is true the stored query is written into the search field; otherwise the field
     * keeps whatever the client currently holds.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       StatsTab tab, boolean push) {
        StatsData d = tab.data;
        Locale locale = BookModel.localeOf(c.language());
        String id = StatsTab.ID;

        /* -------- header -------- */
        ui.set("#SLive.Text", c.t("qadmin.stats.live"));
        // The snapshot time is converted in the server's default zone, not the viewer's, and shown
        // as hour and minute only.
        LocalTime at = LocalTime.ofInstant(Instant.ofEpochMilli(d.takenAt),
                ZoneId.systemDefault());
        ui.set("#SLiveText.Text", c.t("qadmin.stats.live_text",
                BookModel.twoDigits(at.getHour()) + ":"
                        + BookModel.twoDigits(at.getMinute())));
        ui.set("#SRefresh.Text", c.t("qadmin.stats.refresh"));
        ui.set("#SExport.Text", c.t("qadmin.stats.export"));
        // File export writes — hidden for read-only admins.
        ui.set("#SExport.Visible", c.mayWrite());
        // Export stays bound even while hidden; StatsTab.export re-checks mayWrite before writing.
        Bind.click(ev, "#SRefresh", Bind.action(id, "refresh"));
        Bind.click(ev, "#SExport", Bind.action(id, "export"));

        /* -------- KPI tiles -------- */
        StatsModel.Totals totals = StatsModel.totals(d.started, d.completed,
                d.abandoned, d.players, d.rows);

        // Tile index i addresses the #STile{i}, #STile{i}Th and #STile{i}Sub elements through
        // tile().
        tile(ui, 0, c.t("qadmin.stats.tile.started"),
                n(d.started, locale),
                c.t("qadmin.stats.tile.started_sub", n(d.questsWithStarts, locale)));
        tile(ui, 1, c.t("qadmin.stats.tile.completed"),
                n(d.completed, locale),
                c.t("qadmin.stats.tile.share", StatsModel.percent(totals.completedShare())));
        tile(ui, 2, c.t("qadmin.stats.tile.abandoned"),
                n(d.abandoned, locale),
                c.t("qadmin.stats.tile.share", StatsModel.percent(totals.abandonedShare())));
        // A negative player count marks it as unavailable: the tile shows a dash and an empty
        // subtitle.
        tile(ui, 3, c.t("qadmin.stats.tile.players"),
                d.players < 0 ? "–" : n(d.players, locale),
                d.players < 0 ? ""
                        : c.t("qadmin.stats.tile.players_sub", n(d.online, locale)));
        tile(ui, 4, c.t("qadmin.stats.tile.problems"),
                n(totals.problems(), locale),
                c.t(tab.problems
                        ? "qadmin.stats.tile.problems_shown"
                        : "qadmin.stats.tile.problems_open"));
        // The problems tile doubles as the entry to the report segment.
        ui.set("#STileProbOn.Visible", tab.problems);
        QaUi.color(ui, "#STileProbFill", tab.problems ? "#151c27ff" : "#0f141dff");
        // The tile always sends seg:prob, so clicking it while the report is open keeps the report
        // rather than toggling back.
        Bind.click(ev, "#STileProb", Bind.action(id, "seg:prob"));

        /* -------- segment pills -------- */
        List<StatsModel.Row> probs = StatsModel.problems(d.rows);
        // Segment labels carry their counts after two spaces, e.g. the list label followed by "
        // 12" when the snapshot has 12 rows.
        String segAll = c.t("qadmin.stats.seg.all") + "  " + d.rows.size();
        String segProb = c.t("qadmin.stats.seg.problems") + "  " + probs.size();
        QaUi.pill(ui, "#SSegAll", segAll, !tab.problems);
        QaUi.pill(ui, "#SSegProb", segProb, tab.problems);
        // Width grows with the label text but never below the floor; the problem pill pads by
        // SEG_DOT + PILL_PAD = 28 instead of 16 to fit its dot.
        QaUi.size(ui, "#SSegAll", QaUi.buttonWidth(segAll, SEG_ALL_MIN, 8, 1.0f, PILL_PAD), 28);
        QaUi.size(ui, "#SSegProb", QaUi.buttonWidth(segProb, SEG_PROB_MIN, 8, 1.0f, SEG_DOT + PILL_PAD), 28);
        Bind.click(ev, "#SSegAll", Bind.action(id, "seg:all"));
        Bind.click(ev, "#SSegProb", Bind.action(id, "seg:prob"));

        /* -------- shared filter bar -------- */
        // The search field is hidden in the problem report.
        ui.set("#SSearchBox.Visible", !tab.problems);
        ui.set("#SSearch.PlaceholderText", c.t("qadmin.stats.search_ph"));
        if (push) {
            ui.set("#SSearch.Value", tab.query);
        }
        Bind.input(ev, "#SSearch", Bind.action(id, "in:search"));

        // Exactly one of the list and report sections is visible, matching tab.problems.
        ui.set("#SAll.Visible", !tab.problems);
        ui.set("#SProb.Visible", tab.problems);

        StatsModel.Row selected;
        // Either branch may return null when nothing is selected; StatsDetail.render receives that
        // as is.
        if (tab.problems) {
            selected = renderProblems(ui, ev, c, tab, probs, d);
        } else {
            selected = renderTable(ui, ev, c, tab, d, locale);
        }

        /* -------- detail pane -------- */
        StatsDetail.render(ui, ev, c, d, selected, locale, DETAIL_BAR_WIDTH);
    }

    /* ---------- table ---------- */

    private static StatsModel.Row renderTable(UICommandBuilder ui, UIEventBuilder ev,
                                              AdminCtx c, StatsTab tab,
                                              StatsData d, Locale locale) {
        String id = StatsTab.ID;

        // Type pills show the per-type quest counts.
        for (int i = 0; i < TYPE_PILLS.length; i++) {
            StatsModel.Type t = TYPE_PILLS[i];
            String label = typeLabel(c, t) + "  "
                    + StatsModel.count(d.rows, t);
            QaUi.pill(ui, "#ST" + i, label, tab.type == t);
            QaUi.size(ui, "#ST" + i, QaUi.buttonWidth(label, TYPE_MIN[i], 8, 1.0f, PILL_PAD), 24);
            // The action carries the enum name, which StatsTab.parse reads back with Enum.valueOf,
            // so an unknown name keeps the previous type.
            Bind.click(ev, "#ST" + i, Bind.action(id, "type:" + t.name()));
        }

        ui.set("#SSortTh.Text", c.t("qadmin.stats.sort"));
        for (int i = 0; i < SORT_PILLS.length; i++) {
            StatsModel.Sort s = SORT_PILLS[i];
            // The label key is built from the lower-cased enum name, e.g. ABORT gives
            // qadmin.stats.sort.abort.
            String label = c.t("qadmin.stats.sort." + s.name().toLowerCase(Locale.ROOT));
            QaUi.pill(ui, "#SS" + i, label, tab.sort == s);
            QaUi.size(ui, "#SS" + i, QaUi.buttonWidth(label, SORT_MIN[i], 8, 1.0f, PILL_PAD), 24);
            Bind.click(ev, "#SS" + i, Bind.action(id, "sort:" + s.name()));
        }

        ui.set("#SThQuest.Text", c.t("qadmin.stats.th.quest"));
        ui.set("#SThStart.Text", c.t("qadmin.stats.th.started"));
        ui.set("#SThDone.Text", c.t("qadmin.stats.th.done"));
        ui.set("#SThAb.Text", c.t("qadmin.stats.th.abort"));
        ui.set("#SThAvg.Text", c.t("qadmin.stats.th.avg"));

        // Rows are filtered by type and search query first, then sorted, then cut into a page.
        List<StatsModel.Row> filtered = StatsModel.sort(
                StatsModel.filter(d.rows, tab.type, tab.query), tab.sort);
        StatsModel.Page p = StatsModel.page(filtered, tab.page);
        // Stores the page number StatsModel.page reports back; StatsTab only bounds its counter at
        // zero, so this keeps it in step with the page actually shown.
        tab.page = p.page();

        // Rebuild the list only on a structural change.
        StringBuilder sig = new StringBuilder();
        for (StatsModel.Row r : p.rows()) {
            sig.append(r.id()).append('|');
        }
        // For page ids a and b the signature is "a|b|"; only when it differs is the list cleared
        // and one ROW template appended per row, otherwise the existing nodes are reused.
        if (!sig.toString().equals(tab.shown.rows)) {
            ui.clear("#SList");
            for (int i = 0; i < p.rows().size(); i++) {
                ui.append("#SList", ROW);
            }
            tab.shown.rows = sig.toString();
        }

        // Selection is looked up among all rows, not just this page, so a quest selected on
        // another page still fills the detail pane while no row here is highlighted.
        StatsModel.Row selected = StatsModel.find(d.rows, tab.selected);
        for (int i = 0; i < p.rows().size(); i++) {
            StatsModel.Row r = p.rows().get(i);
            // Selector prefix addressing the i-th appended row template.
            String b = "#SList[" + i + "] ";
            boolean sel = selected != null && selected.id().equals(r.id());
            ui.set(b + "#RSel.Visible", sel);
            QaUi.color(ui, b + "#RFill", sel ? "#151c27ff" : "#0f141dff");
            Ui.icon(ui, b + "#RIcon", StatsDetail.icon(d, r.id()));

            ui.set(b + "#RName.Text", QaUi.ellipsis(r.meta().name(), 34));
            ui.set(b + "#RType.Text", typeLabel(c, r.meta().type()));

            // The warning dot appears only for rows with a problem kind, and its texture depends
            // on that kind.
            ui.set(b + "#RWarn.Visible", r.kind() != null);
            if (r.kind() != null) {
                QaUi.texture(ui, b + "#RWarn", StatsDetail.kindDot(r.kind()));
            }

            // A quest never started shows dashes in the started, done and abort columns; the
            // average column is still filled.
            boolean any = r.counts().started() > 0;
            ui.set(b + "#RStart.Text", any ? n(r.counts().started(), locale) : "–");
            ui.set(b + "#RDone.Text", any ? n(r.counts().completed(), locale) : "–");
            ui.set(b + "#RAb.Text", any
                    ? c.t("qadmin.stats.pct", StatsModel.percent(r.abortRate()))
                    : "–");
            // High-abort rows get the alarm colour, other rows at or above WARN_ABORT_RATE the
            // warning colour, all others the plain text colour.
            ui.set(b + "#RAb.Style.TextColor",
                    r.kind() == StatsModel.Kind.HIGH_ABORT ? "#f18da0ff"
                            : (r.abortRate() >= StatsModel.WARN_ABORT_RATE ? "#e0a23cff" : "#eef0f4ff"));
            ui.set(b + "#RAvg.Text", StatsDetail.duration(c, r.averageMs()));

            Bind.click(ev, b + "#RBtn", Bind.action(id, "sel:" + r.id()));
        }

        ui.set("#SEmpty.Visible", p.rows().isEmpty());
        ui.set("#SEmpty.Text", c.t("qadmin.stats.empty"));

        ui.set("#SPageText.Text", p.total() == 0
                ? c.t("qadmin.stats.page_none")
                : c.t("qadmin.stats.page", p.from(), p.to(), n(p.total(), locale)));
        // Prev and next are only dimmed at the ends; both stay bound, and the click still changes
        // tab.page.
        ui.set("#SPrevLabel.Style.TextColor", p.hasPrev() ? "#938f86ff" : "#3a4250ff");
        ui.set("#SNextLabel.Style.TextColor", p.hasNext() ? "#938f86ff" : "#3a4250ff");
        Bind.click(ev, "#SPrev", Bind.action(id, "page:prev"));
        Bind.click(ev, "#SNext", Bind.action(id, "page:next"));
        return selected;
    }

    /* ---------- problem report ---------- */

    private static StatsModel.Row renderProblems(UICommandBuilder ui, UIEventBuilder ev,
                                                 AdminCtx c, StatsTab tab,
                                                 List<StatsModel.Row> probs, StatsData d) {
        // The note states the report's caps.
        ui.set("#SProbNote.Text", c.t("qadmin.stats.prob.note", 40, 20));

        // Signature covers the whole problem list in order, so a change in any problem id rebuilds
        // every card.
        StringBuilder sig = new StringBuilder();
        for (StatsModel.Row r : probs) {
            sig.append(r.id()).append('|');
        }
        if (!sig.toString().equals(tab.shown.probs)) {
            ui.clear("#SProbList");
            for (int i = 0; i < probs.size(); i++) {
                ui.append("#SProbList", PROB);
            }
            tab.shown.probs = sig.toString();
        }

        // The loop does not break, so with duplicate ids the last matching row wins.
        StatsModel.Row selected = null;
        if (tab.selected != null) {
            for (StatsModel.Row r : probs) {
                if (r.id().equals(tab.selected)) {
                    selected = r;
                }
            }
        }
        // If the selected quest is not a problem, the first problem is shown instead; tab.selected
        // itself is left unchanged.
        if (selected == null && !probs.isEmpty()) {
            selected = probs.get(0);
        }

        for (int i = 0; i < probs.size(); i++) {
            // Each card gets its own row prefix and a flag saying whether it is the selected one.
            StatsDetail.problemCard(ui, ev, c, d, probs.get(i), "#SProbList[" + i + "] ",
                    selected != null && selected.id().equals(probs.get(i).id()));
        }

        ui.set("#SProbEmpty.Visible", probs.isEmpty());
        ui.set("#SProbEmpty.Text", c.t("qadmin.stats.prob.empty"));
        return selected;
    }

    private static void tile(UICommandBuilder ui, int i, String th, String value, String sub) {
        ui.set("#STile" + i + "Th.Text", th);
        ui.set("#STile" + i + ".Text", value);
        ui.set("#STile" + i + "Sub.Text", sub);
    }

    /* ---------- shared label helpers ---------- */

    static String typeLabel(AdminCtx c, StatsModel.Type t) {
        // Key built from the lower-cased type name, e.g. DAILY gives qadmin.stats.type.daily.
        return c.t("qadmin.stats." + "type." + t.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Number formatting is delegated to BookModel with the viewer's locale, so grouping follows
     * the admin's language.
     */
    static String n(long value, Locale locale) {
        return BookModel.formatNumber(value, locale);
    }
}
