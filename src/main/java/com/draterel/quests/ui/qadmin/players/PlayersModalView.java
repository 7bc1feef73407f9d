/*
 * Draws the quest-admin players modal from the tab's current modal state and player snapshot. The
 * render method draws the shared header, the "who" strip and the optional quest card. It shows one
 * section, then dispatches to a kind-specific body that fills that section and reports whether its
 * input is valid. It then builds the pending ops and their issues, draws the issues box and the
 * reason field, and picks one of three OK buttons. The push flag controls whether stored text
 * values are written back into input fields, and t.shown.pick caches the start list's signature
 * between renders so its rows are only rebuilt when the listed quests change.
 */
package com.draterel.quests.ui.qadmin.players;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.AuditEntry;
import com.draterel.quests.service.players.OpIssue;
import com.draterel.quests.service.players.PlayerOp;
import com.draterel.quests.service.players.PlayerOpChecks;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.RewardView;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.stats.StatsDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The {@code QaPlayersModal} dispatcher. Draws the header, the shared
 * "who is editing" strip, the target quest card, the section for the active
 * {@link PlayerModal.Kind}, the reason field, the live issues box and the
 * footer, and flips the OK button to enabled or disabled by whether there is
 * anything to commit and nothing blocking.
 *
 * <p>Every modal kind shares the issues box and the reason+footer block, so
 * both live here; several kind-specific bodies are in
 * {@link PlayersModalForms} and the op list is in {@link PlayersActions}.
 */
final class PlayersModalView {

    static final String DOC = "Pages/QuestAdmin/QaPlayersModal.ui";

    /** Issue rows baked in the skin; the rest are folded away. */
    private static final int ISSUE_ROWS = 3;
    /** Outcome of being unreachable (a player concern), not of an op. */
    private static final String OFFLINE_ISSUE = "qadmin.players.op.check.offline_queued";

    /** The modal's sections; only the active one is shown. */
    private static final String[] SECTIONS =
            {"#MStart", "#MDone", "#MText", "#MProg", "#MStreak", "#MTok", "#MFact"};

    private PlayersModalView() {}

    /**
     * Does nothing unless the tab has both a modal and a snapshot. The push flag is passed to
     * every body that owns input fields, so typed text is only overwritten on a push render.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       PlayersTab t, boolean push) {
        PlayerModal m = t.modal;
        PlayerSnapshot s = t.snap;
        if (m == null || s == null) return;

        String page = "players";
        // The lowercased kind builds the title, foot and OK keys; for example, Kind.PROGRESS gives
        // "qadmin.players.m.progress.title" and "qadmin.players.m.progress.foot".
        String kind = m.kind.name().toLowerCase(Locale.ROOT);
        QaUi.width(ui, "#MWin", m.width());
        // A FACT modal in edit mode uses its own title key instead of the generic kind key.
        ui.set("#MTitle.Text", c.t(m.kind == PlayerModal.Kind.FACT && m.edit
                ? "qadmin.players.m.fact_edit.title" : "qadmin.players.m." + kind + ".title"));
        Bind.click(ev, "#MClose", Bind.action(page, "m:close"));
        ui.set("#MCancel.Text", c.t("qadmin.players.m.cancel"));
        Bind.click(ev, "#MCancel", Bind.action(page, "m:close"));

        ui.set("#MWhoInitial.Text", PlayersModel.initial(s.name()));
        ui.set("#MWhoInitial.Style.TextColor", s.online() ? "#d4af6aff" : "#5f6470ff");
        ui.set("#MWhoName.Text", s.name());
        // There are three sub-lines: online with a world name, online without one, or a last-seen
        // line built from the same timestamp as an absolute date and a relative age.
        ui.set("#MWhoSub.Text", s.online()
                ? (s.world() != null ? c.t("qadmin.players.online_world", s.world())
                        : c.t("qadmin.players.online"))
                : c.t("qadmin.players.last_seen",
                        PlayerText.date(c, s.lastSeenMillis()),
                        PlayerText.ago(c, s.lastSeenMillis())));
        ui.set("#MWhoSub.Style.TextColor", s.online() ? "#9fd9bcff" : "#5f6470ff");

        ui.set("#MQuest.Visible", m.showsQuest());
        if (m.showsQuest()) questCard(ui, c, m.questId);

        // Each section id is hidden unless it equals m.section(), so at most one section shows; a
        // section value outside this list hides them all.
        for (String id : SECTIONS) {
            ui.set(id + ".Visible", id.equals(m.section()));
        }
        boolean valid;
        // Each branch returns whether its own input is complete. The final else handles FACT and
        // any kind not named above.
        if (m.kind == PlayerModal.Kind.START) valid = start(ui, ev, c, t, m, s, push);
        else if (m.kind == PlayerModal.Kind.DONE) valid = done(ui, ev, c, m, s);
        else if (m.kind == PlayerModal.Kind.RESET || m.kind == PlayerModal.Kind.RELEASE
                || m.kind == PlayerModal.Kind.FACT_DELETE || m.kind == PlayerModal.Kind.REVERT)
            valid = text(ui, c, t, m, s);
        else if (m.kind == PlayerModal.Kind.PROGRESS) valid = PlayersModalForms.progress(ui, ev, c, m, s, push);
        else if (m.kind == PlayerModal.Kind.STREAK) valid = PlayersModalForms.streak(ui, ev, c, m, s, push);
        else if (m.kind == PlayerModal.Kind.TOKENS) valid = PlayersModalForms.tokens(ui, ev, c, m, s, push);
        else valid = PlayersModalForms.fact(ui, ev, c, t, m, s, push);

        // The revert modal carries no actions of its own: it reverses a
        // journal entry instead.
        List<PlayerOp> ops = m.kind == PlayerModal.Kind.REVERT ? List.of() : PlayersActions.ops(t, c);
        // Issues are only computed when there are ops, so a revert or an empty op list never shows
        // or blocks on issues.
        List<OpIssue> all = ops.isEmpty() ? List.of() : PlayersActions.issues(t, c, ops);
        boolean blocked = PlayerOpChecks.blocking(all);

        issues(ui, c, all);

        ui.set("#MReasonTh.Text", c.t("qadmin.players.m.reason"));
        ui.set("#MReasonVal.PlaceholderText", c.t("qadmin.players.m.reason_ph"));
        // The reason text is only written on push; otherwise the field keeps what the user is
        // typing, and the in:reason event carries edits back.
        if (push) ui.set("#MReasonVal.Value", m.reason);
        Bind.input(ev, "#MReasonVal", Bind.action(page, "in:reason"));

        // A revert acts on a journal entry rather than on the player, so it gets neither the
        // offline box nor the queue label.
        boolean offline = !s.online() && m.kind != PlayerModal.Kind.REVERT;
        ui.set("#MOffline.Visible", offline);
        if (offline) ui.set("#MOfflineBoxText.Text", c.t("qadmin.players.m.offline", s.name()));

        ui.set("#MFoot.Text", c.t("qadmin.players.m." + kind + ".foot"));

        // OK is enabled only when the body is valid, no issue blocks, no commit is running, and
        // there is something to do. A revert counts even with no ops; for example, a START with a
        // valid pick but an empty op list stays disabled.
        boolean go = valid && !blocked && !m.busy
                && (m.kind == PlayerModal.Kind.REVERT || !ops.isEmpty());
        // Reset, fact delete and taking tokens use the danger-styled button.
        boolean danger = m.kind == PlayerModal.Kind.RESET || m.kind == PlayerModal.Kind.FACT_DELETE
                || (m.kind == PlayerModal.Kind.TOKENS && m.take);
        String okKey = m.kind == PlayerModal.Kind.TOKENS
                ? (m.take ? "qadmin.players.m.tokens.take" : "qadmin.players.m.tokens.give")
                : "qadmin.players.m." + kind + ".ok";
        // The label precedence is busy first, then the queue wording for offline targets, then the
        // kind's own OK key.
        String okText = m.busy ? c.t("qadmin.players.m.busy")
                : offline ? c.t("qadmin.players.m.queue") : c.t(okKey);
        // The three buttons are mutually exclusive, and all three get the same label so the
        // visible one always reads correctly.
        ui.set("#MOk.Visible", go && !danger);
        ui.set("#MOkDanger.Visible", go && danger);
        ui.set("#MOkOff.Visible", !go);
        ui.set("#MOk.Text", okText);
        ui.set("#MOkDanger.Text", okText);
        ui.set("#MOkOffLabel.Text", okText);
        // Only the two enabled variants are bound; both send m:ok, and #MOkOff gets no click
        // binding.
        Bind.click(ev, "#MOk", Bind.action(page, "m:ok"));
        Bind.click(ev, "#MOkDanger", Bind.action(page, "m:ok"));
    }

    /** The target quest as icon + rarity ring + name + type/tier sub. */
    private static void questCard(UICommandBuilder ui, AdminCtx c, String questId) {
        // An unknown quest id leaves def null, so the icon gets null while the rarity, type and
        // tier helpers receive null as well. The name is still looked up by id and cut to 40
        // characters.
        QuestDefinition def = PlayerText.quest(c, questId);
        Ui.icon(ui, "#MQIcon", def != null ? QuestFacts.questIcon(def) : null);
        Ui.ring(ui, "#MQRar", StatsDetail.rarity(def));
        ui.set("#MQName.Text", QaUi.ellipsis(PlayerText.questName(c, questId), 40));
        ui.set("#MQType.Text", PlayerText.type(c, def != null ? def.getType() : null));
        ui.set("#MQTier.Text", StatsDetail.tierName(c, def));
    }

    /** The live diagnostic box, above the reason field. */
    private static void issues(UICommandBuilder ui, AdminCtx c, List<OpIssue> all) {
        // Offline is a property of the player, not of the op: the offline box
        // and the queue label on the OK button carry it. It never opens the
        // box on its own.
        List<OpIssue> shown = new ArrayList<>();
        // The offline issue is skipped and at most ISSUE_ROWS are kept in list order. For example,
        // an offline issue plus four others shows the first three of the others, and the fourth is
        // dropped.
        for (OpIssue i : all) {
            if (!OFFLINE_ISSUE.equals(i.key()) && shown.size() < ISSUE_ROWS) shown.add(i);
        }
        // If the only issue was the offline one, the box stays hidden.
        ui.set("#MIssues.Visible", !shown.isEmpty());
        for (int i = 0; i < ISSUE_ROWS; i++) {
            boolean on = i < shown.size();
            ui.set("#MIssue" + i + ".Visible", on);
            if (!on) continue;
            OpIssue is = shown.get(i);
            // Blocking issues get the danger dot and pink text; all others get the legendary dot
            // and gold text.
            QaUi.texture(ui, "#MIssue" + i + "Dot", is.blocking()
                    ? "Quests/dot-danger.png" : "Quests/dot-legendary.png");
            ui.set("#MIssue" + i + "Text.Text", c.t(is.key(), is.argArray()));
            ui.set("#MIssue" + i + "Text.Style.TextColor", is.blocking() ? "#f18da0ff" : "#e9d3a0ff");
        }
    }

    /**
      * START section: searchable quest picker, the ignore-prerequisites toggle,
      * the picked-quest summary and the missing-prerequisite error.
      */
    private static boolean start(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                 PlayersTab t, PlayerModal m, PlayerSnapshot s, boolean push) {
        String page = "players";
        ui.set("#MStartSearch.PlaceholderText", c.t("qadmin.players.m.start.search_ph"));
        if (push) ui.set("#MStartSearch.Value", m.search);
        Bind.input(ev, "#MStartSearch", Bind.action(page, "in:mstart"));

        // The candidate quests are filtered by the current search text.
        List<StartList.Item> items = StartList.items(c, s, m.search);
        // The signature is the ids each followed by '|'. For example, quests a and b give "a|b|",
        // and an empty list gives "", so an unchanged list reuses the existing rows.
        StringBuilder sig = new StringBuilder();
        for (StartList.Item it : items) sig.append(it.id()).append('|');
        // Rebuild the rows only when the listed quests changed.
        if (!sig.toString().equals(t.shown.pick)) {
            // On a change the rows are cleared and one pick row appended per item before
            // t.shown.pick is updated; the row filling below relies on these indices existing.
            ui.clear("#MStartList");
            for (int i = 0; i < items.size(); i++) ui.append("#MStartList", "Pages/QuestAdmin/QaPlayersPick.ui");
            t.shown.pick = sig.toString();
        }
        // Every render refills and rebinds all rows, marking the one whose id equals m.questId as
        // selected.
        for (int i = 0; i < items.size(); i++) {
            StartList.row(ui, ev, c, items.get(i), "#MStartList[" + i + "] ",
                    items.get(i).id().equals(m.questId));
        }
        ui.set("#MStartEmpty.Visible", items.isEmpty());
        if (items.isEmpty()) ui.set("#MStartEmpty.Text", c.t("qadmin.players.m.start.empty"));

        QaUi.toggle(ui, "#MIgn", m.ignorePrereq, c.t("qadmin.players.m.start.ignore"),
                c.t("qadmin.players.m.start.ignore_sub"));
        Bind.click(ev, "#MIgn", Bind.action(page, "m:ign"));

        QuestDefinition picked = PlayerText.quest(c, m.questId);
        // missing stays null when nothing is picked or the quest has no prerequisites. Otherwise
        // it is whatever missingPrereq finds among the prerequisite quests that are absent from
        // the player's completed set, and it is later shown through questName.
        String missing = picked == null || picked.getPrerequisites() == null ? null
                : PlayersModel.missingPrereq(picked.getPrerequisites().getQuests(), s.completedQuests());
        ui.set("#MStartPick.Visible", picked != null);
        if (picked != null) {
            int objs = picked.getObjectives() == null ? 0 : picked.getObjectives().size();
            String line = c.t("qadmin.players.m.start.picked",
                    picked.getLocalizedName(c.language()), PlayerText.type(c, picked.getType()), objs);
            // When a prerequisite is missing but ignored, the summary line says so instead of
            // showing the error.
            if (missing != null && m.ignorePrereq) {
                line += " · " + c.t("qadmin.players.m.start.picked_ignored");
            }
            ui.set("#MStartPick.Text", line);
        }
        // The error block and its gap show together, only for a missing prerequisite that is not
        // ignored.
        boolean err = missing != null && !m.ignorePrereq;
        ui.set("#MStartErr.Visible", err);
        ui.set("#MStartErrGap.Visible", err);
        if (err) {
            ui.set("#MStartErrText.Text", c.t("qadmin.players.m.start.err", PlayerText.questName(c, missing)));
        }
        // START is valid once a known quest is picked and no unignored prerequisite is missing.
        return picked != null && !err;
    }

    /**
      * COMPLETE section: the open objectives, what the quest grants with the
      * reward multiplier, the pay-rewards toggle and the chapter note.
      */
    private static boolean done(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                PlayerModal m, PlayerSnapshot s) {
        QuestDefinition def = PlayerText.quest(c, m.questId);
        // a is the player's active entry for this quest; when the quest is not active it is null
        // and the body reports invalid.
        PlayerSnapshot.Active a = s.activeQuest(m.questId);

        ui.set("#MDoneText.Text", c.t("qadmin.players.m.done.text"));

        List<String> open = new ArrayList<>();
        if (def != null && def.getObjectives() != null) {
            for (Objective o : def.getObjectives()) {
                // An objective with no recorded progress counts as 0. It is listed as open while
                // progress is below its count; for example, 2 of 5 gives "<objective> 2/5".
                Integer have = a == null ? null : a.progress().get(o.getId());
                int h = have == null ? 0 : have;
                if (h < o.getCount()) {
                    open.add(PlayerText.objective(c, o) + " " + PlayerText.n(c, h)
                            + "/" + PlayerText.n(c, o.getCount()));
                }
            }
        }
        ui.set("#MDoneOpen.Text", open.isEmpty()
                ? c.t("qadmin.players.m.done.all_full")
                : c.t("qadmin.players.m.done.open", String.join(" · ", open)));

        // Without a definition the multiplier shows as 1 and the rewards line is a plain dash.
        double mult = def == null ? 1.0 : c.plugin().getQuestService().getRewardMultiplier(def.getId());
        ui.set("#MDoneRewTh.Text", c.t("qadmin.players.m.done.rew_th",
                formatMultiplier(mult), StatsDetail.tierName(c, def)));
        ui.set("#MDoneRews.TextSpans", def == null ? Message.raw("–")
                : rewards(c, RewardView.of(c.plugin().getQuestConfig(), def, mult)));
        // The rewards line is dimmed when rewards will not be paid.
        ui.set("#MDoneRews.Style.TextColor", m.payRewards ? "#c9c4baff" : "#5f6470ff");

        QaUi.toggle(ui, "#MRew", m.payRewards, c.t("qadmin.players.m.done.pay"),
                c.t("qadmin.players.m.done.pay_sub"));
        Bind.click(ev, "#MRew", Bind.action("players", "m:rew"));

        Chapter ch = lastOpenOfChapter(c, s, m.questId);
        ui.set("#MDoneCh.Visible", ch != null);
        ui.set("#MDoneChGap.Visible", ch != null);
        if (ch != null) {
            ui.set("#MDoneChText.Text", c.t("qadmin.players.m.done.chapter", ch.getName(c.language())));
        }
        // COMPLETE needs both a known quest and an active entry for it.
        return def != null && a != null;
    }

    /** Tokens, items and extras as one inline run, or a no-rewards line. */
    private static Message rewards(AdminCtx c, RewardView.Rewards r) {
        List<Message> parts = new ArrayList<>();
        // Tokens appear only when positive. A " · " separator goes before each item or extra that
        // follows an earlier part, so there is never a leading separator.
        if (r.tokens() > 0) {
            parts.add(Message.raw(c.t("qadmin.players.m.done.tokens",
                    PlayerText.n(c, RewardView.displayTokens(r.tokens())), RewardView.currencyName())));
        }
        for (RewardView.Slot s : r.items()) {
            if (!parts.isEmpty()) parts.add(Message.raw(" · "));
            // Each item renders as amount, "× ", then the item's name message; for example, 3 of
            // an item reads "3× " followed by its name.
            parts.add(Message.raw(s.amount() + "× "));
            parts.add(s.name());
        }
        for (String ex : r.extras()) {
            if (!parts.isEmpty()) parts.add(Message.raw(" · "));
            parts.add(Message.raw(ex));
        }
        // With no tokens, items or extras, a single no-rewards line replaces the run.
        if (parts.isEmpty()) return Message.raw(c.t("qadmin.players.m.done.no_rewards"));
        return Message.join(parts.toArray(new Message[0]));
    }

    /**
      * The multiplier as a whole number, or rounded to two decimals.
      */
    private static String formatMultiplier(double m) {
        // Whole values drop the decimals, so 2.0 gives "2". Others are rounded to hundredths:
        // 1.257 → round(125.7) = 126 → 1.26, and 1.5 stays "1.5".
        return m == Math.rint(m) ? String.valueOf((long) m) : String.valueOf(Math.round(m * 100) / 100.0);
    }

    /**
     * The chapter whose last open quest this completion would close, or null.
     */
    private static Chapter lastOpenOfChapter(AdminCtx c, PlayerSnapshot s, String questId) {
        ChapterManager cm = c.plugin().getChapterManager();
        // Returns null when there is no chapter manager, the quest has no chapter or quest list,
        // or the player already completed the chapter.
        Chapter ch = cm == null ? null : cm.getChapterForQuest(questId);
        if (ch == null || ch.getQuests() == null || s.completedChapters().contains(ch.getId())) return null;
        // Every other quest of the chapter must already be completed; the target itself is
        // skipped. For example, with chapter [q1, q2, q3] and q1 and q2 done, completing q3
        // returns the chapter.
        for (String q : ch.getQuests()) {
            if (!q.equals(questId) && !s.completedQuests().contains(q)) return null;
        }
        return ch;
    }

    /** RESET / RELEASE / FACT_DELETE / REVERT body, all reading a + b lines. */
    private static boolean text(UICommandBuilder ui, AdminCtx c, PlayersTab t,
                                PlayerModal m, PlayerSnapshot s) {
        String a;
        String b;
        // Each case sets a main line a and a secondary line b; the default branch is the REVERT
        // case.
        switch (m.kind) {
            case RESET -> {
                a = c.t("qadmin.players.m.reset.a", PlayerText.questName(c, m.questId));
                b = c.t("qadmin.players.m.reset.b");
            }
            case RELEASE -> {
                a = c.t("qadmin.players.m.release.a", PlayerText.questName(c, m.questId));
                b = c.t("qadmin.players.m.release.b");
            }
            case FACT_DELETE -> {
                // The fact's current value is shown beside its key, and the second line lists the
                // known readers of that key, or a none-line when the catalog is missing or has no
                // readers.
                a = c.t("qadmin.players.m.fact_delete.a", m.factKey,
                        PlayerText.value(c, s.facts().get(m.factKey)), s.name());
                List<FactCatalog.Source> readers = t.facts == null
                        ? List.of() : t.facts.readers(m.factKey);
                b = readers.isEmpty() ? c.t("qadmin.players.m.fact_delete.b_none")
                        : c.t("qadmin.players.m.fact_delete.b", PlayerText.sources(c, readers, true));
            }
            default -> {   // REVERT: restate the journal entry's op.
                AuditEntry e = null;
                // The loop does not stop early, so if ids repeat, the last matching journal entry
                // is the one described.
                for (AuditEntry x : t.log) if (x.id().equals(m.auditId)) e = x;
                if (e == null) {
                    a = c.t("qadmin.players.m.revert.gone");
                    // An empty b hides both the second line and its gap below.
                    b = "";
                } else {
                    a = c.t("qadmin.players.m.revert.a", PlayerText.op(c, e.op()));
                    // The second line differs for entries still queued and entries already
                    // applied.
                    b = c.t(e.state() == AuditEntry.State.QUEUED
                            ? "qadmin.players.m.revert.b_queued" : "qadmin.players.m.revert.b_applied");
                }
            }
        }
        ui.set("#MTextA.Text", a);
        ui.set("#MTextB.Text", b);
        ui.set("#MTextB.Visible", !b.isEmpty());
        ui.set("#MTextBGap.Visible", !b.isEmpty());
        // A revert is valid only if the first journal entry with the matching id is revertible;
        // with no such entry it is invalid. The other text kinds are always valid.
        if (m.kind == PlayerModal.Kind.REVERT) {
            for (AuditEntry x : t.log) if (x.id().equals(m.auditId)) return x.revertible();
            return false;
        }
        return true;
    }
}
