/*
 * Draws the Players admin tab in two passes: the roster of player hits, then the record card for
 * the selected player. renderList projects the hits into PlayersModel entries, counts and filters
 * them by index, and rebuilds the #PList rows only when the visible uuid sequence differs from the
 * one cached in the tab's Shown state. renderCard shows the card only when the loaded snapshot
 * belongs to the current selection, then fills the header, offline and reward banners, the stat
 * tiles, the repair buttons and the sub-tab strip before handing the body to PlayersPane. Every
 * click is bound to an action string under the "players" id.
 */
package com.draterel.quests.ui.qadmin.players;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.book.QuestTotals;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.service.players.PlayerHit;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>Renders the two panes of the Players tab — the roster and the record card — from one
 * {@link PlayersTab} model.</p>
 */
final class PlayersView {

    /**
     * Row template appended once per visible player into #PList; each copy is then addressed with
     * the prefix "#PList[i] ".
     */
    private static final String ROW = "Pages/QuestAdmin/QaPlayersRow.ui";

    /**
     * Status dot textures shared by roster rows and the card header.
     */
    private static final String DOT_ON = "Quests/dot-ok.png";
    private static final String DOT_OFF = "Quests/dot-common.png";

    /** Number of nodes the card draws on the story path; see {@link PlayersModel#story}. */
    private static final int PATH_NODES = 8;

    private PlayersView() {}

    /**
     * What this view last told the client to show.
     */
    static final class Shown {
        /** Player uuids currently appended to {@code #PList}, joined. */
        String list;
        /**
         * Only list is read and written in this file; the other keys follow the same rule, where
         * null means nothing is known to be shown.
         */
        String active;
        String chronicle;
        String facts;
        String log;
        /** Last rendered into the modal's pickers. */
        String pick;
        String sugg;

        void reset() {
            // Since a built signature is never null, a null list makes the next roster render
            // clear and re-append every row.
            list = null;
            active = null;
            chronicle = null;
            facts = null;
            log = null;
            // A full reset also forgets the modal pickers.
            resetModal();
        }

        /** Forgets only what was rendered into the modal. */
        void resetModal() {
            pick = null;
            sugg = null;
        }
    }

    /** Full render: the roster and the record card together. */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayersTab tab, boolean pushInput) {
        renderList(ui, ev, c, tab, pushInput);
        renderCard(ui, ev, c, tab);
    }

    // ------------------------------------------------------------------ list

    private static void renderList(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                    PlayersTab tab, boolean pushInput) {
        final String id = "players";

        ui.set("#PSearch.PlaceholderText", c.t("qadmin.players.search_ph"));
        // Only when pushInput is set is the query written back into the box; otherwise the box
        // keeps the text the client already holds.
        if (pushInput) ui.set("#PSearch.Value", tab.query);
        Bind.input(ev, "#PSearch", Bind.action(id, "in:search"));

        // Entries keep the order of tab.hits, so the indices PlayersModel.visible returns point
        // straight back into tab.hits.
        final List<PlayersModel.Entry> entries = new ArrayList<>(tab.hits.size());
        for (final PlayerHit h : tab.hits) entries.add(new PlayersModel.Entry(h.name(), h.online()));

        // The counts come from every hit, whatever filter pill is active, so switching pills does
        // not change the numbers on them.
        final PlayersModel.Counts counts = PlayersModel.counts(entries);
        QaUi.pill(ui, "#PPillAll", c.t("qadmin.players.filter.all") + "  " + counts.all(),
                tab.filter == PlayersModel.Filter.ALL);
        QaUi.pill(ui, "#PPillOn", c.t("qadmin.players.filter.online") + "  " + counts.online(),
                tab.filter == PlayersModel.Filter.ONLINE);
        QaUi.pill(ui, "#PPillOff", c.t("qadmin.players.filter.offline") + "  " + counts.offline(),
                tab.filter == PlayersModel.Filter.OFFLINE);
        Bind.click(ev, "#PPillAll", Bind.action(id, "filter:" + PlayersModel.Filter.ALL.name()));
        Bind.click(ev, "#PPillOn", Bind.action(id, "filter:" + PlayersModel.Filter.ONLINE.name()));
        Bind.click(ev, "#PPillOff", Bind.action(id, "filter:" + PlayersModel.Filter.OFFLINE.name()));

        final List<PlayerHit> visible = new ArrayList<>();
        for (final int i : PlayersModel.visible(entries, tab.filter)) visible.add(tab.hits.get(i));

        ui.set("#PQf.Visible", tab.questFilter != null);
        if (tab.questFilter != null) {
            // The banner reports the rows left after the online/offline filter, not the raw hit
            // count.
            ui.set("#PQfText.Text", c.t("qadmin.players.qfilter",
                    PlayerText.questName(c, tab.questFilter), visible.size()));
            Bind.click(ev, "#PQfClear", Bind.action(id, "qfclear"));
        }

        // The signature is each visible uuid followed by '|', e.g. "A|B|" for two players. Rows
        // are cleared and re-appended only when that sequence changes; a change of selection alone
        // reuses the existing rows.
        final StringBuilder sig = new StringBuilder();
        for (final PlayerHit h : visible) sig.append(h.uuid()).append('|');
        if (!sig.toString().equals(tab.shown.list)) {
            ui.clear("#PList");
            for (int i = 0; i < visible.size(); i++) ui.append("#PList", ROW);
            tab.shown.list = sig.toString();
        }
        // Rows are refilled on every render, because selection, online state and counters change
        // without changing the signature.
        for (int i = 0; i < visible.size(); i++) {
            row(ui, ev, c, tab, visible.get(i), "#PList[" + i + "] ");
        }

        ui.set("#PEmpty.Visible", visible.isEmpty());
        if (visible.isEmpty()) {
            // The quest-specific empty text is used only when no search text is present; with a
            // query the generic text applies.
            final boolean questOnly = tab.questFilter != null && tab.query.isBlank();
            ui.set("#PEmpty.Text", questOnly
                    ? c.t("qadmin.players.empty_quest", PlayerText.questName(c, tab.questFilter))
                    : c.t("qadmin.players.empty"));
        }
        // The quest-filter note takes precedence; otherwise a non-negative known count is shown,
        // and a negative one leaves the note empty.
        ui.set("#PNote.Text", tab.questFilter != null ? c.t("qadmin.players.note_quest")
                : tab.known >= 0 ? c.t("qadmin.players.note", PlayerText.n(c, tab.known)) : "");
    }

    private static void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayersTab tab,
                            PlayerHit h, String b) {
        // A null selection matches no row, so nothing is highlighted.
        final boolean sel = h.uuid().equals(tab.selected);
        ui.set(b + "#RowSel.Visible", sel);
        QaUi.color(ui, b + "#RowFill", sel ? "#151c27ff" : "#0f141dff");

        ui.set(b + "#RowInitial.Text", PlayersModel.initial(h.name()));
        ui.set(b + "#RowInitial.Style.TextColor", h.online() ? "#d4af6aff" : "#5f6470ff");
        ui.set(b + "#RowName.Text", QaUi.ellipsis(h.name(), 22));
        QaUi.texture(ui, b + "#RowDot", h.online() ? DOT_ON : DOT_OFF);

        // Online with a world gives the world text, online without one gives plain "online",
        // offline gives the time since lastSeenMillis.
        final String sub = h.online()
                ? (h.world() != null ? c.t("qadmin.players.online_world", h.world())
                : c.t("qadmin.players.online"))
                : c.t("qadmin.players.offline_ago", PlayerText.ago(c, h.lastSeenMillis()));
        ui.set(b + "#RowSub.Text", sub);
        ui.set(b + "#RowSub.Style.TextColor", h.online() ? "#9fd9bcff" : "#5f6470ff");

        ui.set(b + "#RowAct.Text", h.activeCount() > 0
                ? c.t("qadmin.players.active_n", h.activeCount())
                : c.t("qadmin.players.active_none"));

        // The queued-operations chip appears only when the count is above zero.
        ui.set(b + "#RowChip.Visible", h.queuedOps() > 0);
        if (h.queuedOps() > 0) {
            ui.set(b + "#RowChipLabel.Text", c.t("qadmin.players.queued_n", h.queuedOps()));
        }
        Bind.click(ev, b + "#RowBtn", Bind.action("players", "sel:" + h.uuid()));
    }

    // ------------------------------------------------------------------ card

    private static void renderCard(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayersTab tab) {
        final PlayerSnapshot s = tab.snap;
        // A snapshot left over from a previous selection is hidden until the matching one arrives.
        // Meanwhile the placeholder reads "none" with no selection, "load failed" if the load
        // failed, and "loading" otherwise.
        final boolean show = s != null && s.uuid().equals(tab.selected);
        ui.set("#PDetail.Visible", show);
        ui.set("#PNone.Visible", !show);
        if (!show) {
            ui.set("#PNone.Text", c.t(tab.selected == null ? "qadmin.players.none"
                    : tab.loadFailed ? "qadmin.players.load_failed" : "qadmin.players.loading"));
            return;
        }
        final String id = "players";

        ui.set("#PInitial.Text", PlayersModel.initial(s.name()));
        ui.set("#PInitial.Style.TextColor", s.online() ? "#d4af6aff" : "#5f6470ff");
        ui.set("#PName.Text", QaUi.ellipsis(s.name(), 24));
        ui.set("#PUuid.Text", s.uuid().toString());
        QaUi.color(ui, "#PStChip", s.online() ? "#24543fff" : "#2a3240ff");
        QaUi.texture(ui, "#PStDot", s.online() ? DOT_ON : DOT_OFF);
        ui.set("#PStLabel.Text", c.t(s.online() ? "qadmin.players.online" : "qadmin.players.offline"));
        ui.set("#PStLabel.Style.TextColor", s.online() ? "#43c98bff" : "#938f86ff");
        ui.set("#PStSub.Text", s.online()
                ? (s.world() != null ? c.t("qadmin.players.world", s.world()) : "")
                : c.t("qadmin.players.last_seen", PlayerText.date(c, s.lastSeenMillis()),
                PlayerText.ago(c, s.lastSeenMillis())));

        ui.set("#PBookBox.Visible", true);
        ui.set("#PBook.Text", c.t("qadmin.players.book.open"));
        Bind.click(ev, "#PBook", Bind.action(id, "book"));

        // A null queue counts as zero.
        final int queued = s.queued() != null ? s.queued().size() : 0;
        ui.set("#POff.Visible", !s.online());
        if (!s.online()) {
            ui.set("#POffText.Text", c.t("qadmin.players.offline_strip", s.name()));
            // For an offline player with queued operations, the strip's button jumps to the LOG
            // sub-tab.
            ui.set("#POffBtnBox.Visible", queued > 0);
            if (queued > 0) {
                ui.set("#POffBtnLabel.Text", c.t("qadmin.players.queued_n", queued));
                Bind.click(ev, "#POffBtn", Bind.action(id, "tab:" + PlayersModel.Tab.LOG.name()));
            }
        }

        // The reward banner needs an online player with at least one pending reward; it describes
        // only the first one.
        final boolean rew = s.online() && s.pending() != null && !s.pending().isEmpty();
        ui.set("#PRew.Visible", rew);
        if (rew) {
            final PlayerSnapshot.Pending p = s.pending().get(0);
            // Only "item" rewards get an icon; other types pass null.
            final String icon = "item".equals(p.type()) ? Items.valid(p.what()) : null;
            Ui.icon(ui, "#PRewIcon", icon);
            if (s.pending().size() == 1) {
                // Passing the literal "{1}" keeps that placeholder in the translated text, so
                // Ui.fill can place the rich pendingLabel message there, with an empty message in
                // slot 0.
                final String tpl = c.t("qadmin.players.reward_wait", PlayerText.date(c, p.at()),
                        "{1}", PlayerText.questName(c, p.sourceQuestId()));
                ui.set("#PRewText.TextSpans", Ui.fill(tpl, Message.raw(""), pendingLabel(c, p)));
            } else {
                // With several pending rewards the text gives their count and the date of the
                // first.
                ui.set("#PRewText.Text", c.t("qadmin.players.reward_wait_n",
                        s.pending().size(), PlayerText.date(c, p.at())));
            }
            ui.set("#PRewBtnLabel.Text", c.t("qadmin.players.deliver"));
            Bind.click(ev, "#PRewBtn", Bind.action(id, "deliver"));
        }

        tiles(ui, ev, c, s);

        ui.set("#PRepairTh.Text", c.t("qadmin.players.repair"));
        ui.set("#PActStart.Text", c.t("qadmin.players.a.start"));
        ui.set("#PActTok.Text", c.t("qadmin.players.a.tokens"));
        ui.set("#PActStreak.Text", c.t("qadmin.players.a.streak"));
        ui.set("#PActFact.Text", c.t("qadmin.players.a.fact"));
        Bind.click(ev, "#PActStart", Bind.action(id, "a:start"));
        Bind.click(ev, "#PActTok", Bind.action(id, "a:tok"));
        Bind.click(ev, "#PActStreak", Bind.action(id, "a:streak"));
        Bind.click(ev, "#PActFact", Bind.action(id, "a:fact"));

        final PlayersModel.Tab[] tabs = PlayersModel.Tab.values();
        // Positions follow the Tab enum order, active, chronicle, facts, log, because widget i and
        // counts[i] are both picked by ordinal.
        final int[] counts = {s.active().size(), s.chronicle().size(), s.facts().size(), tab.log.size()};
        for (int i = 0; i < tabs.length; i++) {
            final boolean on = tab.sub == tabs[i];
            ui.set("#PTab" + i + "Label.Text", c.t("qadmin.players.tab."
                    + tabs[i].name().toLowerCase(Locale.ROOT)));
            ui.set("#PTab" + i + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
            ui.set("#PTab" + i + "Count.Text", PlayerText.n(c, counts[i]));
            ui.set("#PTab" + i + "Line.Visible", on);
            Bind.click(ev, "#PTab" + i, Bind.action(id, "tab:" + tabs[i].name()));
        }
        // The hint key is built from the sub-tab name, e.g. LOG gives
        // "qadmin.players.tab_hint.log".
        ui.set("#PTabHint.Text", c.t("qadmin.players.tab_hint."
                + tab.sub.name().toLowerCase(Locale.ROOT)));

        PlayersPane.render(ui, ev, c, tab, s);
    }

    // ------------------------------------------------------------------ tiles

    private static void tiles(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayerSnapshot s) {
        ui.set("#PTokTh.Text", c.t("qadmin.players.tile.tokens"));
        ui.set("#PTok.Text", PlayerText.n(c, s.tokens()));
        // Without totals the earned-tokens line is left empty.
        ui.set("#PTokSub.Text", s.totals() != null
                ? c.t("qadmin.players.tile.tokens_earned",
                PlayerText.n(c, s.totals().tokensEarned())) : "");

        ui.set("#PStreakTh.Text", c.t("qadmin.players.tile.streak"));
        ui.set("#PStreak.Text", PlayerText.days(c, s.questStreak()));
        ui.set("#PStreakSub.Text", c.t("qadmin.players.tile.streak_longest",
                PlayerText.days(c, s.questStreakLongest())));
        // When quest streaks are disabled in the config, an overlay covers the streak tile, and
        // clicking it sends the "features" action.
        final boolean hidden = !c.plugin().getQuestConfig().isQuestStreakEnabled();
        ui.set("#PStreakHidden.Visible", hidden);
        if (hidden) {
            ui.set("#PStreakHiddenLabel.Text", c.t("qadmin.players.tile.streak_hidden"));
            Bind.click(ev, "#PStreakHidden", Bind.action("players", "features"));
        }

        ui.set("#PDoneTh.Text", c.t("qadmin.players.tile.done"));
        final QuestTotals t = s.totals();
        // With totals the tile shows the total plus breakdowns, and a custom count above zero
        // selects the variant that adds a third number. Without totals it falls back to the number
        // of distinct completed quest ids.
        if (t != null) {
            ui.set("#PDone.Text", PlayerText.n(c, t.total()));
            ui.set("#PDoneSubA.Text", c.t("qadmin.players.tile.done_a",
                    PlayerText.n(c, t.daily()), PlayerText.n(c, t.weekly())));
            ui.set("#PDoneSubB.Text", t.custom() > 0
                    ? c.t("qadmin.players.tile.done_b_other", PlayerText.n(c, t.story()),
                    PlayerText.n(c, t.side()), PlayerText.n(c, t.custom()))
                    : c.t("qadmin.players.tile.done_b", PlayerText.n(c, t.story()),
                    PlayerText.n(c, t.side())));
        } else {
            ui.set("#PDone.Text", PlayerText.n(c, s.completedQuests().size()));
            ui.set("#PDoneSubA.Text", c.t("qadmin.players.tile.done_distinct"));
            ui.set("#PDoneSubB.Text", "");
        }

        ui.set("#PStoryTh.Text", c.t("qadmin.players.tile.story"));
        final ChapterManager cm = c.plugin().getChapterManager();
        // A missing chapter manager yields no chapters, and a chapter with null quests counts as
        // having none. refs is built one-to-one from chapters, so path.current() indexes both.
        final List<Chapter> chapters = cm != null ? cm.getMainStoryChapters() : List.of();
        final List<PlayersModel.ChapterRef> refs = new ArrayList<>();
        for (final Chapter ch : chapters) {
            refs.add(new PlayersModel.ChapterRef(ch.getId(),
                    ch.getQuests() != null ? ch.getQuests() : List.of()));
        }
        final PlayersModel.StoryPath path =
                PlayersModel.story(refs, s.completedChapters(), s.completedQuests());

        // The card has eight fixed slots. Node i shows when the path has more than i nodes, and
        // connector i (between nodes i and i+1) shows only if node i+1 exists. With 3 nodes:
        // PN0–PN2 and PL0–PL1 are visible. Node 7 has no connector.
        for (int i = 0; i < PATH_NODES; i++) {
            final boolean on = i < path.nodes().size();
            ui.set("#PN" + i + ".Visible", on);
            if (on) QaUi.texture(ui, "#PN" + i, nodeTexture(path.nodes().get(i)));
            if (i < PATH_NODES - 1) {
                final boolean line = i + 1 < path.nodes().size();
                ui.set("#PL" + i + ".Visible", line);
                if (line) {
                    // A connector is gold when the node before it is DONE.
                    QaUi.color(ui, "#PL" + i, path.nodes().get(i) == PlayersModel.Node.DONE
                            ? "#8a7444ff" : "#222b39ff");
                }
            }
        }
        // No chapters gives a dash, a finished path gives the done text with the chapter count,
        // and otherwise the progress within the current chapter and its name are shown.
        if (refs.isEmpty()) {
            ui.set("#PStoryA.Text", "–");
            ui.set("#PStoryB.Text", "");
        } else if (path.finished()) {
            ui.set("#PStoryA.Text", c.t("qadmin.players.tile.story_done"));
            ui.set("#PStoryB.Text", c.t("qadmin.players.tile.story_all", refs.size()));
        } else {
            ui.set("#PStoryA.Text", c.t("qadmin.players.tile.story_progress",
                    path.doneInCurrent(), path.questsInCurrent()));
            ui.set("#PStoryB.Text", QaUi.ellipsis(
                    chapters.get(path.current()).getName(c.language()), 30));
        }
    }

    private static String nodeTexture(PlayersModel.Node n) {
        return switch (n) {
            case DONE -> "Quests/node-done.png";
            case CURRENT -> "Quests/node-current.png";
            case LOCKED -> "Quests/node-locked.png";
        };
    }

    /** Label of one pending reward for the "reward_wait" banner. */
    static Message pendingLabel(AdminCtx c, PlayerSnapshot.Pending p) {
        // A null type falls to the default label. An item amount below 1 is shown as 1, e.g. 0
        // becomes "1× ".
        return switch (p.type() == null ? "" : p.type()) {
            case "item" -> Message.join(Message.raw(Math.max(1, p.amount()) + "× "), Items.name(p.what()));
            case "lootbag" -> Message.raw(c.t("qadmin.players.pending.lootbag", p.what()));
            default -> Message.raw(c.t("qadmin.players.pending.other"));
        };
    }
}
