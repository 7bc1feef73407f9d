/*
 * Drives the Players tab's modal from opening to result: openModal builds a PlayerModal from an
 * action string and the current snapshot, modalInput and modal edit it as the admin types and
 * clicks, and confirm turns it into PlayerOp values through ops, checks them with issues and
 * submits them to the PlayerAdminService. State lives on the PlayersTab: snap and selected name
 * the player, modal holds the edit, and modal.busy and delivering make confirm and deliver return
 * early while set. track waits for every submitted future, then stores one pending status, calls
 * afterAction and schedules a soft rebuild. Reverts and pending deliveries skip ops and go
 * straight to the service.
 */
package com.draterel.quests.ui.qadmin.players;

import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.ActionResult;
import com.draterel.quests.service.players.OpIssue;
import com.draterel.quests.service.players.PlayerAdminService;
import com.draterel.quests.service.players.PlayerHit;
import com.draterel.quests.service.players.PlayerOp;
import com.draterel.quests.service.players.PlayerOpChecks;
import com.draterel.quests.service.players.PlayerSnapshot;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opening the modal, building its operations, and running the confirmation.
 */
final class PlayersActions {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin");

    /** Quick-pick values for the streak and token steppers. */
    static final int[] STREAK_QUICK = {0, 7, 14, 21, 28};
    static final int[] TOKEN_QUICK = {10, 50, 100, 500};

    private PlayersActions() {}

    /** Open the right modal for a toolbar or hero action. */
    static void openModal(final PlayersTab tab, final AdminCtx c, final String group, final String arg) {
        // Nothing opens without a loaded snapshot. The arg is split at the first colon, so
        // "done:q1" gives verb done and target q1; with no colon the target is empty, and the
        // dispatch key is group plus verb, such as "q:done".
        final PlayerSnapshot s = tab.snap;
        if (s == null) return;
        final int cut = arg.indexOf(':');
        final String verb = cut < 0 ? arg : arg.substring(0, cut);
        final String target = cut < 0 ? "" : arg.substring(cut + 1);

        final PlayerModal m = switch (group + ":" + verb) {
            case "a:start" -> new PlayerModal(PlayerModal.Kind.START);
            case "a:tok" -> new PlayerModal(PlayerModal.Kind.TOKENS);
            // The field is prefilled with the current streak, so confirming it untouched builds no
            // op in ops.
            case "a:streak" -> { final PlayerModal x = new PlayerModal(PlayerModal.Kind.STREAK);
                x.streak = String.valueOf(s.questStreak()); yield x; }
            case "a:fact" -> new PlayerModal(PlayerModal.Kind.FACT);
            case "q:done" -> quest(PlayerModal.Kind.DONE, target);
            case "q:reset" -> quest(PlayerModal.Kind.RESET, target);
            case "q:prog" -> progress(c, s, target);
            case "chr:release" -> quest(PlayerModal.Kind.RELEASE, target);
            case "fx:edit" -> factEdit(s, target);
            case "fx:del" -> { final PlayerModal x = new PlayerModal(PlayerModal.Kind.FACT_DELETE);
                x.factKey = target; yield x; }
            case "log:undo" -> { final PlayerModal x = new PlayerModal(PlayerModal.Kind.REVERT);
                x.auditId = target; yield x; }
            // An unknown group and verb pair opens nothing and leaves any current modal in place.
            default -> null;
        };
        if (m == null) return;
        // The new modal is stored on the tab before the page opens.
        tab.modal = m;
        tab.shown.resetModal();
        c.openModal("Pages/QuestAdmin/QaPlayersModal.ui");
    }

    private static PlayerModal quest(final PlayerModal.Kind kind, final String questId) {
        final PlayerModal m = new PlayerModal(kind);
        m.questId = questId;
        return m;
    }

    /**
     * Prefills one entry per objective in definition order, clamped to the objective's count, with
     * 0 when there is no progress or the quest is not active; stored 12 against a count of 10
     * shows "10". List position therefore matches the mprog<n> field and the index used by fill
     * and progressOps. An unknown quest leaves the list empty.
     */
    private static PlayerModal progress(final AdminCtx c, final PlayerSnapshot s, final String questId) {
        final PlayerModal m = quest(PlayerModal.Kind.PROGRESS, questId);
        final QuestDefinition d = c.plugin().getQuestConfig().getQuestById(questId);
        final PlayerSnapshot.Active a = s.activeQuest(questId);
        if (d != null && d.getObjectives() != null) {
            for (Objective o : d.getObjectives()) {
                final Integer have = a != null ? a.progress().get(o.getId()) : null;
                m.progress.add(String.valueOf(have == null ? 0 : Math.min(have, o.getCount())));
            }
        }
        return m;
    }

    private static PlayerModal factEdit(final PlayerSnapshot s, final String key) {
        final PlayerModal m = new PlayerModal(PlayerModal.Kind.FACT);
        m.edit = true;
        m.factKey = key;
        // The stored value is classified and canonicalised the same way ops compares it, so an
        // unedited value counts as unchanged; a missing key gives null to both helpers.
        final String v = s.facts().get(key);
        m.factType = ModalInputs.typeOf(v);
        m.factValue = ModalInputs.canonical(v);
        return m;
    }

    /**
     * A live input changed; only the modal state is stored.
     *
     * @param field the input's field name; {@code mprog<n>} for the n-th objective
     */
    static void modalInput(final PlayerModal m, final String field, final String value) {
        // Only the modal is mutated; nothing is validated or built until confirm. The fact key is
        // trimmed as typed, while the other fields stay raw.
        switch (field) {
            case "mstart" -> m.search = value;
            case "mstreak" -> m.streak = value;
            case "mtok" -> m.tokens = value;
            case "mfkey" -> m.factKey = value.trim();
            case "mfval" -> m.factValue = value;
            case "reason" -> m.reason = value;
            default -> {
                if (field.startsWith("mprog")) {
                    // A non-numeric or out-of-range index is ignored, such as mprog7 with three
                    // objectives.
                    final int i = index(field.substring("mprog".length()));
                    if (i >= 0 && i < m.progress.size()) m.progress.set(i, value);
                }
            }
        }
    }

    /** A modal element was activated. */
    static void modal(final PlayersTab tab, final AdminCtx c, final String arg) {
        final PlayerModal m = tab.modal;
        if (m == null) return;
        final int cut = arg.indexOf(':');
        final String verb = cut < 0 ? arg : arg.substring(0, cut);
        final String val = cut < 0 ? "" : arg.substring(cut + 1);
        // Toggles flip booleans, while quick picks copy the text after the colon into the same
        // string fields typing fills, so they are validated like typed input.
        switch (verb) {
            case "close" -> close(tab, c);
            case "ok" -> confirm(tab, c);
            case "pick" -> m.questId = val;
            case "ign" -> m.ignorePrereq = !m.ignorePrereq;
            case "rew" -> m.payRewards = !m.payRewards;
            case "full" -> fill(c, m, index(val));
            case "allfull" -> fill(c, m, -1);
            case "sq" -> m.streak = val;
            case "give" -> m.take = false;
            case "take" -> m.take = true;
            case "tq" -> m.tokens = val;
            // The current type is passed as the fallback for parsing, and the value resets to
            // "true" for booleans or empty otherwise, dropping text that belonged to the previous
            // type.
            case "ft" -> { m.factType = PlayersTab.parse(ModalInputs.FactType.class,
                    val, m.factType); m.factValue = m.factType == ModalInputs.FactType.BOOL ? "true" : ""; }
            // Any value other than "false" becomes "true".
            case "fb" -> m.factValue = "false".equals(val) ? "false" : "true";
            case "sugg" -> m.factKey = val;
            // The modal is closed before the other tab opens.
            case "features" -> { close(tab, c); c.openTab("features", null); }
            default -> { }
        }
    }

    static void close(final PlayersTab tab, final AdminCtx c) {
        // With no modal stored, later modal events and confirm return early.
        tab.modal = null;
        c.closeModal();
    }

    /** Fill every objective, or only the one at {@code index}, up to its own target. */
    private static void fill(final AdminCtx c, final PlayerModal m, final int index) {
        // An index of -1 fills every objective, a valid index fills just that one, and an index
        // past the end fills nothing. The loop stops at the shorter of the objectives and the
        // progress list; a count of 10 writes "10".
        final QuestDefinition d = c.plugin().getQuestConfig().getQuestById(m.questId);
        if (d == null || d.getObjectives() == null) return;
        for (int i = 0; i < d.getObjectives().size() && i < m.progress.size(); i++) {
            if (index < 0 || index == i) {
                m.progress.set(i, String.valueOf(d.getObjectives().get(i).getCount()));
            }
        }
    }

    /**
     * The operations the modal implies against the current snapshot. Streak,
     * progress and fact edits emit nothing when the value is unchanged.
     */
    static List<PlayerOp> ops(final PlayersTab tab, final AdminCtx c) {
        // An empty list means nothing to do, and confirm then returns without sending. The reason
        // is trimmed once and shared by every op.
        final PlayerModal m = tab.modal;
        final PlayerSnapshot s = tab.snap;
        final List<PlayerOp> out = new ArrayList<>();
        if (m == null || s == null) return out;
        final String reason = m.reason == null ? "" : m.reason.trim();
        switch (m.kind) {
            case START -> {
                // START without a picked quest builds nothing; ignorePrereq turns it into
                // FORCE_START.
                if (m.questId != null) {
                    out.add(op(c, s, m.ignorePrereq ? PlayerOp.Kind.FORCE_START : PlayerOp.Kind.START,
                            m.questId, null, null, null, 0, reason));
                }
            }
            case DONE -> out.add(op(c, s, PlayerOp.Kind.FORCE_COMPLETE, m.questId,
                    null, null, m.payRewards ? null : "no_rewards", 0, reason));
            case RESET -> out.add(op(c, s, PlayerOp.Kind.RESET, m.questId, null, null, null, 0, reason));
            case RELEASE -> out.add(op(c, s, PlayerOp.Kind.RELEASE, m.questId, null, null, null, 0, reason));
            case PROGRESS -> progressOps(c, s, m, reason, out);
            case STREAK -> {
                // A null parse result and an unchanged streak both build nothing.
                final Integer n = ModalInputs.streak(m.streak);
                if (n != null && n != s.questStreak()) {
                    out.add(op(c, s, PlayerOp.Kind.SET_STREAK, null, null, null, null, n, reason));
                }
            }
            case TOKENS -> {
                // The typed amount is checked against the current balance with the take flag
                // first; the flag also picks the op kind.
                if (ModalInputs.tokens(m.tokens, m.take, s.tokens()) == ModalInputs.TokenError.NONE) {
                    out.add(op(c, s, m.take ? PlayerOp.Kind.TAKE_TOKENS : PlayerOp.Kind.GIVE_TOKENS,
                            null, null, null, null, ModalInputs.whole(m.tokens), reason));
                }
            }
            case FACT -> {
                final ModalInputs.FactValue v = ModalInputs.factValue(m.factType, m.factValue);
                // A fact counts as changed when it is absent or when its canonical stored form
                // differs from the new canonical text, so an equal value written differently
                // builds nothing.
                final String old = s.facts().get(m.factKey);
                final boolean changed = old == null
                        || !ModalInputs.canonical(old).equals(v.text());
                if (ModalInputs.factNameOk(m.factKey) && v.ok() && changed) {
                    out.add(op(c, s, PlayerOp.Kind.SET_FACT, null, null, m.factKey,
                            v.text(), 0, reason));
                }
            }
            // Delete is built without checking that the key exists in the snapshot.
            case FACT_DELETE -> out.add(op(c, s, PlayerOp.Kind.DELETE_FACT, null, null,
                    m.factKey, null, 0, reason));
            default -> { /* REVERT builds nothing */ }
        }
        return out;
    }

    private static void progressOps(final AdminCtx c, final PlayerSnapshot s, final PlayerModal m,
                                    final String reason, final List<PlayerOp> out) {
        final QuestDefinition d = c.plugin().getQuestConfig().getQuestById(m.questId);
        final PlayerSnapshot.Active a = s.activeQuest(m.questId);
        // Nothing is built for an unknown quest or one the player no longer has active.
        if (d == null || d.getObjectives() == null || a == null) return;
        // every field is validated before any op is produced - one bad field
        // must not result in a partial set of writes
        final List<PlayerOp> changed = new ArrayList<>();
        for (int i = 0; i < d.getObjectives().size() && i < m.progress.size(); i++) {
            final Objective o = d.getObjectives().get(i);
            if (ModalInputs.progress(m.progress.get(i), o.getCount()) != ModalInputs.ProgressError.NONE) return;
            final int n = ModalInputs.whole(m.progress.get(i));
            final Integer have = a.progress().get(o.getId());
            // Compares with the same clamped value the modal was prefilled with, so an untouched
            // field builds no op even when stored progress exceeds the count, e.g. stored 12,
            // count 10, field "10".
            if (n != Math.min(have == null ? 0 : have, o.getCount())) {
                changed.add(op(c, s, PlayerOp.Kind.SET_PROGRESS, m.questId, o.getId(),
                        null, null, n, reason));
            }
        }
        // Reached only when every field passed, so the ops are appended together.
        out.addAll(changed);
    }

    private static PlayerOp op(final AdminCtx c, final PlayerSnapshot s, final PlayerOp.Kind kind,
                               final String questId, final String objectiveId, final String key,
                               final String value, final int amount, final String reason) {
        // Each op records the target player from the snapshot and the acting admin's name and UUID
        // from the context.
        return PlayerOp.of(kind, s.uuid(), s.name(), questId, objectiveId, key, value, amount,
                c.playerRef().getUsername(), c.playerRef().getUuid(), reason);
    }

    /** Everything the implied operations would trip, deduplicated. */
    static List<OpIssue> issues(final PlayersTab tab, final AdminCtx c, final List<PlayerOp> ops) {
        // Returns no issues when the service is unavailable. Issues are merged by equals, so one
        // raised by several progress ops is listed once.
        final PlayerAdminService service = tab.service(c);
        final List<OpIssue> out = new ArrayList<>();
        if (service == null) return out;
        for (PlayerOp op : ops) {
            for (OpIssue i : service.check(op, tab.snap)) {
                if (!out.contains(i)) out.add(i);
            }
        }
        return out;
    }

    /** Run the staged operations, or revert one, and report the combined outcome. */
    private static void confirm(final PlayersTab tab, final AdminCtx c) {
        final PlayerModal m = tab.modal;
        final PlayerAdminService service = tab.service(c);
        // Guards return silently for no modal, a submit already in flight, no service or no admin
        // right; only the write gate reports a status.
        if (m == null || m.busy || service == null || !c.mayAdmin()) return;
        if (!writeAllowed(c)) return;

        if (m.kind == PlayerModal.Kind.REVERT) {
            // busy is set before the call so a second ok during the revert returns early.
            m.busy = true;
            final CompletableFuture<ActionResult> f = service.revert(m.auditId, c.playerRef(),
                    m.reason == null ? "" : m.reason.trim());
            track(tab, c, List.of(f), m);
            return;
        }

        final List<PlayerOp> ops = ops(tab, c);
        // Nothing is sent when no op is built or any issue is blocking, so the modal stays open.
        // Each op is applied on its own and track combines the results.
        if (ops.isEmpty() || PlayerOpChecks.blocking(issues(tab, c, ops))) return;
        m.busy = true;
        final List<CompletableFuture<ActionResult>> futures = new ArrayList<>();
        for (PlayerOp op : ops) futures.add(service.apply(op, c.playerRef()));
        track(tab, c, futures, m);
    }

    /** The delivery banner has its own one-click path; it carries no modal state. */
    static void deliver(final PlayersTab tab, final AdminCtx c) {
        final PlayerSnapshot s = tab.snap;
        final PlayerAdminService service = tab.service(c);
        // Requires an online player with pending items; the delivering flag blocks a repeat click
        // while it is set.
        if (tab.delivering || s == null || service == null || !s.online()
                || s.pending().isEmpty() || !c.mayAdmin()) return;
        if (!writeAllowed(c)) return;
        tab.delivering = true;
        final PlayerOp op = op(c, s, PlayerOp.Kind.DELIVER_PENDING, null, null, null, null, 0, "");
        // No modal is passed, since the banner carries no modal state.
        track(tab, c, List.of(service.apply(op, c.playerRef())), null);
    }

    /** Announce the gate and report whether the write may proceed. */
    private static boolean writeAllowed(final AdminCtx c) {
        if (c.mayWrite()) return true;
        c.status(c.t("qadmin.status.no_write"), Tone.BAD);
        return false;
    }

    /**
     * Await the operations, then settle the UI once: one status line and one
     * soft rebuild, however many operations ran.
     */
    private static void track(final PlayersTab tab, final AdminCtx c,
                              final List<CompletableFuture<ActionResult>> futures, final PlayerModal from) {
        // The selected player is captured now, so afterAction receives the player the action was
        // for even if the selection changes before the futures finish.
        final UUID target = tab.selected;
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((v, error) -> {
                    ActionResult shown = null;
                    boolean ok = error == null;
                    for (CompletableFuture<ActionResult> f : futures) {
                        // Failed or cancelled futures mark the batch failed. The shown result is
                        // replaced until a failed one is seen, so a failure wins over successes:
                        // ok, failed, ok shows the failed one, and all ok shows the last.
                        if (f.isCompletedExceptionally() || f.isCancelled()) { ok = false; continue; }
                        final ActionResult r = f.getNow(null);
                        if (r == null) continue;
                        if (shown == null || shown.ok()) shown = r;
                        ok &= r.ok();
                    }
                    // The combined error is logged once, while per-op results still feed the
                    // status.
                    if (error != null) LOGGER.log(Level.WARNING, "[QuestAdmin] player action failed", error);
                    // The callback runs on whichever thread completes the futures, so it stores
                    // the status and schedules a rebuild rather than drawing.
                    tab.pendingStatus = status(shown, ok, tab.snap);
                    tab.afterAction(ok, target, from);
                    c.scheduleSoft();
                });
    }

    /**
     * A result's own message key wins, toned WARN when queued, OK when successful and BAD
     * otherwise. Without one, a successful batch gets the generic queued or done line naming the
     * player, and anything else the failed line.
     */
    private static PlayersTab.PendingStatus status(final ActionResult r, final boolean ok, final PlayerSnapshot s) {
        final String name = s != null ? s.name() : "";
        if (r != null && r.messageKey() != null) {
            return new PlayersTab.PendingStatus(r.messageKey(), r.argArray(),
                    r.ok() ? (r.status() == ActionResult.Status.QUEUED ? Tone.WARN : Tone.OK) : Tone.BAD);
        }
        if (ok && r != null) {
            return r.status() == ActionResult.Status.QUEUED
                    ? new PlayersTab.PendingStatus("qadmin.players.status.queued", new Object[]{name}, Tone.WARN)
                    : new PlayersTab.PendingStatus("qadmin.players.status.done", new Object[]{name}, Tone.OK);
        }
        return new PlayersTab.PendingStatus("qadmin.players.status.failed", new Object[]{name}, Tone.BAD);
    }

    /** Players with the quest active, filtered by name or UUID prefix, up to {@code limit}. */
    static List<PlayerHit> withActiveQuest(final PlayerAdminService service, final String questId,
                                           final String query, final int limit) {
        // Names match by lowercase substring, UUIDs by prefix of their lowercase string form. The
        // limit is checked after each candidate, so a limit of 0 or less still yields at most one
        // hit.
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        final List<PlayerHit> out = new ArrayList<>();
        for (PlayerHit h : service.withActiveQuest(questId, 0)) {
            final boolean match = q.isEmpty()
                    || (h.name() != null && h.name().toLowerCase(Locale.ROOT).contains(q))
                    || h.uuid().toString().startsWith(q);
            if (match) out.add(h);
            if (out.size() >= limit) break;
        }
        return out;
    }

    static int index(final String s) {
        // Returns -1 for null or non-numeric text.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
