/*
 * Renders the player-inspection panel of the quest admin UI from a PlayerSnapshot, filling one of
 * four sub-panes (active quests, chronicle, facts, audit log) chosen by the tab's current sub-tab.
 * render is the only entry point: it sets the visibility of all four sections and then fills the
 * one that is showing. Each list pane builds a signature string and compares it with the copy kept
 * in tab.shown. Only when the two differ does it clear the list and append one row template per
 * item, so rows are rebuilt only when the list's shape changes. Every row is then re-filled by
 * index, and its buttons are bound to "players" actions that carry a quest id, fact key or audit
 * entry id.
 */
package com.draterel.quests.ui.qadmin.players;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.book.ChronicleEntry;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.AuditEntry;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.stats.StatsDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders the four sub-panes (Active / Chronicle / Facts / Log) and
 * toggles which one is visible via {@code #PSecX.Visible}.
 *
 * <p>List rows are cleared and re-appended only when their signature
 * changes; otherwise the existing rows are updated in place.
 */
final class PlayersPane {

    /**
     * Row templates appended once per list item; the number appended must equal the number of
     * items, because later selectors address rows by index.
     */
    private static final String ACTIVE = "Pages/QuestAdmin/QaPlayersActive.ui";
    private static final String CHRON  = "Pages/QuestAdmin/QaPlayersChron.ui";
    private static final String FACT   = "Pages/QuestAdmin/QaPlayersFact.ui";
    private static final String LOG    = "Pages/QuestAdmin/QaPlayersLog.ui";

    /**
     * The active-quest row has fixed objective slots #AO0 to #AO7; objectives past these are only
     * counted in #AMore.
     */
    private static final int OBJ_SLOTS = 8;
    /** The objective bar's full track width, px. */
    private static final int OBJ_BAR = 148;
    /**
     * The chronicle list is capped at this many entries, and the footer reports the full total.
     */
    private static final int CHRONICLE_SHOWN = 50;

    private PlayersPane() {}

    /**
     * All four visibility flags are written on every call, so switching sub-tab hides the previous
     * section without any further state.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       PlayersTab tab, PlayerSnapshot s) {
        ui.set("#PSecAct.Visible", tab.sub == PlayersModel.Tab.ACTIVE);
        ui.set("#PSecChr.Visible", tab.sub == PlayersModel.Tab.CHRONICLE);
        ui.set("#PSecFx.Visible", tab.sub == PlayersModel.Tab.FACTS);
        ui.set("#PSecLog.Visible", tab.sub == PlayersModel.Tab.LOG);
        switch (tab.sub) {
            case ACTIVE    -> active(ui, ev, c, tab, s);
            case CHRONICLE -> chronicle(ui, ev, c, tab, s);
            case FACTS     -> facts(ui, ev, c, tab, s);
            case LOG       -> log(ui, ev, c, tab, s);
            default        -> { }
        }
    }

    private static void active(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                               PlayersTab tab, PlayerSnapshot s) {
        // The signature is the player uuid followed by each quest id with a '|' before it, e.g.
        // "u|q1|q2". Progress changes leave it unchanged, so existing rows are re-filled in place.
        // Gaining or losing a quest, or viewing another player, rebuilds the list.
        String sig = s.uuid() + sig(s.active(), a -> a.questId());
        if (!sig.equals(tab.shown.active)) {
            ui.clear("#PActList");
            for (int i = 0; i < s.active().size(); i++) ui.append("#PActList", ACTIVE);
            tab.shown.active = sig;
        }
        // Read once so that every row's elapsed time is measured from the same instant.
        long now = System.currentTimeMillis();
        for (int i = 0; i < s.active().size(); i++) {
            PlayerSnapshot.Active a = s.active().get(i);
            // Selector prefix for row i; the trailing space scopes the following id to that row,
            // whose index matches the order in which rows were appended.
            String b = "#PActList[" + i + "] ";
            // def may be null, in which case the icon gets null and the type text gets a null
            // type.
            QuestDefinition def = PlayerText.quest(c, a.questId());

            Ui.icon(ui, b + "#AIcon", def != null ? QuestFacts.questIcon(def) : null);
            Ui.ring(ui, b + "#ARar", StatsDetail.rarity(def));
            ui.set(b + "#AName.Text",
                    QaUi.ellipsis(PlayerText.questName(c, a.questId()), 34));
            ui.set(b + "#AType.Text", PlayerText.type(c, def != null ? def.getType() : null));
            ui.set(b + "#AReady.Visible", a.ready());
            // The label text is set only when the badge is visible.
            if (a.ready()) ui.set(b + "#AReadyLabel.Text", c.t("qadmin.players.ready"));
            ui.set(b + "#ASub.Text", c.t("qadmin.players.act_sub",
                    StatsDetail.duration(c, now - a.startedAt()),
                    StatsDetail.tierName(c, def)));

            ui.set(b + "#AProgLabel.Text", c.t("qadmin.players.q.progress"));
            ui.set(b + "#ADoneLabel.Text", c.t("qadmin.players.q.complete"));
            ui.set(b + "#AResetLabel.Text", c.t("qadmin.players.q.reset"));
            // Each action carries the quest id after a "q:prog:", "q:done:" or "q:reset:" prefix.
            Bind.click(ev, b + "#AProg", Bind.action("players", "q:prog:" + a.questId()));
            Bind.click(ev, b + "#ADone", Bind.action("players", "q:done:" + a.questId()));
            Bind.click(ev, b + "#AReset", Bind.action("players", "q:reset:" + a.questId()));

            objectives(ui, c, def, a.progress(), b);
        }
        ui.set("#PActEmpty.Visible", s.active().isEmpty());
        if (s.active().isEmpty()) ui.set("#PActEmpty.Text", c.t("qadmin.players.act_empty"));
        // A null daily list is treated as empty, which hides #PDaily.
        List<String> daily = s.currentDaily() != null ? s.currentDaily() : List.of();
        ui.set("#PDaily.Visible", !daily.isEmpty());
        if (!daily.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String q : daily) names.add(PlayerText.questName(c, q));
            ui.set("#PDaily.Text",
                    c.t("qadmin.players.daily", String.join(" · ", names)));
        }
    }

    private static void objectives(UICommandBuilder ui, AdminCtx c, QuestDefinition def,
                                   Map<String, Integer> progress, String b) {
        // A missing definition or objective list yields no rows, so every slot is hidden and
        // #AMore is off.
        List<Objective> objs = def != null && def.getObjectives() != null
                ? def.getObjectives() : List.of();
        List<String> ids = new ArrayList<>();
        List<Integer> needs = new ArrayList<>();
        for (Objective o : objs) { ids.add(o.getId()); needs.add(o.getCount()); }
        // objs.get(k) is read next to rows.get(k), so each row is assumed to sit at the same index
        // as its objective.
        List<PlayersModel.Objective> rows = PlayersModel.objectives(ids, needs, progress);
        for (int k = 0; k < OBJ_SLOTS; k++) {
            String o = b + "#AO" + k;
            // Slots past the row count are hidden explicitly, because in-place updates could
            // otherwise leave another quest's objectives showing.
            boolean on = k < rows.size();
            ui.set(o + ".Visible", on);
            if (!on) continue;
            PlayersModel.Objective r = rows.get(k);
            Ui.icon(ui, o + "Icon", QuestFacts.objectiveIcon(objs.get(k), def));
            ui.set(o + "Label.Text", QaUi.ellipsis(PlayerText.objective(c, objs.get(k)), 40));
            ui.set(o + "Label.Style.TextColor", r.done() ? "#938f86ff" : "#eef0f4ff");
            Ui.fill(ui, o + "Fill", r.fraction(), OBJ_BAR);
            // The fill colour is set only when some progress exists: green once done, gold while
            // partial.
            if (r.have() > 0) QaUi.color(ui, o + "Fill", r.done() ? "#43c98bff" : "#c9a45cff");
            ui.set(o + "Num.Text", PlayerText.n(c, r.have()) + " / " + PlayerText.n(c, r.need()));
            ui.set(o + "Num.Style.TextColor", r.done() ? "#43c98bff" : "#938f86ff");
        }
        // For example, 11 objectives fill slots 0 to 7, and #AMore receives 11 - 8 = 3.
        ui.set(b + "#AMore.Visible", rows.size() > OBJ_SLOTS);
        if (rows.size() > OBJ_SLOTS)
            ui.set(b + "#AMore.Text",
                    c.t("qadmin.players.more_obj", rows.size() - OBJ_SLOTS));
    }

    private static void chronicle(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                  PlayersTab tab, PlayerSnapshot s) {
        List<ChronicleEntry> all = s.chronicle();
        // A view of at most the first 50 entries; all keeps the full list for the footer total.
        List<ChronicleEntry> shown = all.subList(0, Math.min(all.size(), CHRONICLE_SHOWN));
        List<String> ids = new ArrayList<>();
        for (ChronicleEntry e : shown) ids.add(e.questId());
        // rel is read by the same index i as shown, so it must have one entry per shown entry.
        List<PlayersModel.Release> rel = PlayersModel.releases(ids, s.completedQuests());

        // Only the newest entry's timestamp is part of the signature.
        String sig = s.uuid().toString() + shown.size()
                + (shown.isEmpty() ? "" : "|" + shown.get(0).completedAtMillis());
        // Because shown.size() is part of the signature, the row count always matches before rows
        // are indexed. Changes to older entries at the same count are re-filled in place.
        if (!sig.equals(tab.shown.chronicle)) {
            ui.clear("#PChrList");
            for (int i = 0; i < shown.size(); i++) ui.append("#PChrList", CHRON);
            tab.shown.chronicle = sig;
        }
        for (int i = 0; i < shown.size(); i++) {
            ChronicleEntry e = shown.get(i);
            String b = "#PChrList[" + i + "] ";
            QuestDefinition def = PlayerText.quest(c, e.questId());
            ui.set(b + "#CAt.Text", PlayerText.date(c, e.completedAtMillis()));
            Ui.icon(ui, b + "#CIcon", def != null ? QuestFacts.questIcon(def) : null);
            Ui.ring(ui, b + "#CRar", StatsDetail.rarity(def));
            ui.set(b + "#CName.Text",
                    QaUi.ellipsis(PlayerText.questName(c, e.questId()), 30));
            ui.set(b + "#CType.Text", PlayerText.type(c, e.questType()));
            // RELEASED entries show both the "again" badge and the released marker.
            ui.set(b + "#CAgain.Visible", rel.get(i) == PlayersModel.Release.RELEASED);
            if (rel.get(i) == PlayersModel.Release.RELEASED)
                ui.set(b + "#CAgainLabel.Text", c.t("qadmin.players.chr.again"));
            // With no items a plain-text placeholder is shown; otherwise the span list gets at
            // most 3 items.
            if (e.itemIds().isEmpty()) ui.set(b + "#CItems.Text",
                    c.t("qadmin.players.chr.no_items"));
            else ui.set(b + "#CItems.TextSpans",
                    Ui.itemList(e.itemIds(), e.itemAmounts(), 3));
            ui.set(b + "#CTok.Text", "+" + PlayerText.n(c, e.tokens()));

            // The release button is visible and clickable only for RELEASABLE entries; the click
            // is bound only in that branch.
            ui.set(b + "#CRelease.Visible", rel.get(i) == PlayersModel.Release.RELEASABLE);
            ui.set(b + "#CReleased.Visible", rel.get(i) == PlayersModel.Release.RELEASED);
            if (rel.get(i) == PlayersModel.Release.RELEASABLE) {
                ui.set(b + "#CReleaseLabel.Text", c.t("qadmin.players.chr.release"));
                Bind.click(ev, b + "#CRelease", Bind.action("players", "chr:release:" + e.questId()));
            } else if (rel.get(i) == PlayersModel.Release.RELEASED) {
                ui.set(b + "#CReleasedLabel.Text", c.t("qadmin.players.chr.released"));
            }
        }
        ui.set("#PChrEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) ui.set("#PChrEmpty.Text", c.t("qadmin.players.chr.empty"));
        // The footer gives the shown count against the full total, e.g. 50 and 120.
        ui.set("#PChrFoot.Text", c.t("qadmin.players.chr.foot",
                shown.size(), PlayerText.n(c, all.size())));
    }

    private static void facts(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                              PlayersTab tab, PlayerSnapshot s) {
        // The fact catalog comes from the tab, not the snapshot, and supplies the automatic,
        // known, setter and reader lookups per key.
        FactCatalog cat = tab.facts;
        ui.set("#PFxNote.Text", c.t("qadmin.players.fx.note"));
        ui.set("#PFxAddLabel.Text", c.t("qadmin.players.fx.add"));
        Bind.click(ev, "#PFxAdd", Bind.action("players", "a:fact"));
        ui.set("#PFxThKey.Text", c.t("qadmin.players.fx.th.key"));
        ui.set("#PFxThVal.Text", c.t("qadmin.players.fx.th.value"));
        ui.set("#PFxThBy.Text", c.t("qadmin.players.fx.th.by"));
        ui.set("#PFxThChk.Text", c.t("qadmin.players.fx.th.check"));

        // Keys are sorted with the catalog's automatic test, so the rows' index order follows this
        // list.
        List<String> keys = PlayersModel.sortFacts(s.facts().keySet(), cat::automatic);
        // Only keys go into the signature, so a changed value updates the row in place, while an
        // added or removed key rebuilds the list.
        String sig = s.uuid() + "|" + String.join("|", keys);
        if (!sig.equals(tab.shown.facts)) {
            ui.clear("#PFxList");
            for (int i = 0; i < keys.size(); i++) ui.append("#PFxList", FACT);
            tab.shown.facts = sig;
        }
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            String v = s.facts().get(k);
            String b = "#PFxList[" + i + "] ";
            boolean auto = cat.automatic(k);
            ui.set(b + "#FKey.Text", QaUi.ellipsis(k, 32));
            // Automatic facts are drawn in the muted grey.
            ui.set(b + "#FKey.Style.TextColor", auto ? "#938f86ff" : "#eef0f4ff");
            ui.set(b + "#FVal.Text", QaUi.ellipsis(PlayerText.value(c, v), 9));
            ui.set(b + "#FVal.Style.TextColor", PlayerText.valueColor(v));
            // Keys the catalog does not know show a placeholder instead of their setters.
            ui.set(b + "#FBy.Text", cat.known(k)
                    ? QaUi.ellipsis(PlayerText.sources(c, cat.setters(k), false), 34)
                    : c.t("qadmin.players.fx.unknown"));
            ui.set(b + "#FChk.Text", QaUi.ellipsis(PlayerText.sources(c, cat.readers(k), true), 28));
            ui.set(b + "#FEditLabel.Text", c.t("qadmin.players.fx.edit"));
            // Edit and delete actions carry the raw fact key after their prefix.
            Bind.click(ev, b + "#FEdit", Bind.action("players", "fx:edit:" + k));
            Bind.click(ev, b + "#FDel", Bind.action("players", "fx:del:" + k));
        }
        ui.set("#PFxEmpty.Visible", keys.isEmpty());
        if (keys.isEmpty()) ui.set("#PFxEmpty.Text", c.t("qadmin.players.fx.empty"));
    }

    private static void log(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                            PlayersTab tab, PlayerSnapshot s) {
        // Log rows come from the tab; the snapshot supplies only the uuid and the player name.
        List<AuditEntry> rows = tab.log;
        // Each item adds its id and state, so a state change such as QUEUED to APPLIED rebuilds
        // the list.
        String sig = s.uuid() + sig(rows, e -> e.id() + "" + e.state());
        if (!sig.equals(tab.shown.log)) {
            ui.clear("#PLogList");
            for (int i = 0; i < rows.size(); i++) ui.append("#PLogList", LOG);
            tab.shown.log = sig;
        }
        for (int i = 0; i < rows.size(); i++) {
            AuditEntry e = rows.get(i);
            String b = "#PLogList[" + i + "] ";
            ui.set(b + "#LAt.Text", PlayerText.date(c, e.at()));
            String what = PlayerText.op(c, e.op());
            // A null op gives no reason; a blank reason is not appended, and a non-blank one is
            // trimmed.
            String reason = e.op() != null ? e.op().reason() : null;
            if (reason != null && !reason.isBlank())
                what += " · " + c.t("qadmin.players.log.reason", reason.trim());
            ui.set(b + "#LWhat.Text", QaUi.ellipsis(what, 90));
            // Cancelled and reverted entries are greyed out.
            boolean muted = e.state() == AuditEntry.State.CANCELLED
                    || e.state() == AuditEntry.State.REVERTED;
            ui.set(b + "#LWhat.Style.TextColor", muted ? "#5f6470ff" : "#eef0f4ff");
            String admin = e.op() != null && e.op().adminName() != null
                    ? e.op().adminName() : "?";
            // Queued entries name both the admin and the target player; otherwise only the admin
            // is shown, or "?" when none is known.
            ui.set(b + "#LWho.Text", e.state() == AuditEntry.State.QUEUED
                    ? c.t("qadmin.players.log.who_queued", admin, s.name()) : admin);

            // Index 0 is the text colour and index 1 the badge background.
            String[] look = stateLook(e.state());
            QaUi.color(ui, b + "#LState", look[1]);
            // The key is built from the state name, e.g. CANCELLED gives
            // "qadmin.players.op.state.cancelled".
            ui.set(b + "#LStateLabel.Text",
                    c.t("qadmin.players.op.state." + e.state().name().toLowerCase(Locale.ROOT)));
            ui.set(b + "#LStateLabel.Style.TextColor", look[0]);

            ui.set(b + "#LUndoBox.Visible", e.revertible());
            if (e.revertible()) {
                // A queued op is undone by cancelling it.
                ui.set(b + "#LUndoLabel.Text", c.t(e.state() == AuditEntry.State.QUEUED
                        ? "qadmin.players.log.cancel" : "qadmin.players.log.undo"));
                // Cancel and undo both send the same log:undo action with the entry id; only the
                // label differs.
                Bind.click(ev, b + "#LUndo", Bind.action("players", "log:undo:" + e.id()));
            }
        }
        ui.set("#PLogEmpty.Visible", rows.isEmpty());
        if (rows.isEmpty()) ui.set("#PLogEmpty.Text", c.t("qadmin.players.log.empty"));
        ui.set("#PLogNote.Text", c.t("qadmin.players.log.note"));
    }

    /** Text and background colour pair for a state. */
    private static String[] stateLook(AuditEntry.State state) {
        // The switch expression has no default, so it must cover every State constant and a new
        // state will not compile until it is added here.
        return switch (state) {
            case APPLIED             -> new String[]{"#43c98bff", "#24543fff"};
            case QUEUED              -> new String[]{"#e0a23cff", "#6a4e1cff"};
            case CANCELLED, REVERTED -> new String[]{"#5f6470ff", "#2a3240ff"};
            case FAILED              -> new String[]{"#f18da0ff", "#5a2a35ff"};
        };
    }

    /** Builds a signature string: each item's key, prefixed with '|'. */
    private static <T> String sig(List<T> items, java.util.function.Function<T, String> f) {
        // An empty list gives an empty string, leaving just the uuid in the caller's signature.
        StringBuilder b = new StringBuilder();
        for (T t : items) b.append('|').append(f.apply(t));
        return b.toString();
    }
}
