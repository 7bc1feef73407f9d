package com.draterel.quests.service.players;

import com.google.gson.Gson;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.facts.FactsDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Captures a player quest entry's state, restores it, applies a {@link PlayerOp}
 * to a player's {@link PlayerQuestData} and builds the inverse of an applied op.
 */
final class PlayerOps {

    private static final Gson GSON = new Gson();

    private PlayerOps() {}

    /** A failure raised by {@link #applyToData}; {@code key} is an i18n key. */
    static final class OpFailed extends Exception {
        final String key;
        final List<Object> args;

        OpFailed(String key, Object... args) {
            // Messages are off and no stack trace is filled in, so throwing this is cheap; the key
            // doubles as the exception message.
            super(key, null, false, false);
            this.key = key;
            // List.of rejects null elements, so callers pass String.valueOf(q) rather than a
            // possibly null id.
            this.args = List.of(args);
        }
    }

    /** The outcome of {@link #applyToData}. */
    record Applied(String before, boolean revertible, String messageKey, List<Object> args) {}

    /** The captured state of one quest entry, stored as JSON. */
    static final class QuestState {
        QuestProgress progress;
        boolean completed;
        long at;
    }

    /** Captures a quest entry's admin-relevant state: the active progress (if
     *  any) and the completed flag with its timestamp. */
    static String capture(PlayerQuestData data, String questId) {
        QuestState s = new QuestState();
        QuestProgress p = data.getQuestProgress(questId);
        // A JSON round trip gives a detached copy of the live progress.
        s.progress = p == null ? null : GSON.fromJson(GSON.toJson(p), QuestProgress.class);
        s.completed = data.hasCompletedQuest(questId);
        s.at = data.getCompletionTimestamp(questId);
        return GSON.toJson(s);
    }

    /** Restores a captured state, replacing whatever the entry holds now.
     *  Throws {@link OpFailed} on an unreadable captured state. */
    static void restore(PlayerQuestData data, String questId, String captured) throws OpFailed {
        QuestState s;
        try {
            // A parse error and a null result end up as the same failure below.
            s = GSON.fromJson(captured, QuestState.class);
        } catch (RuntimeException ex) {
            s = null;
        }
        if (s == null) throw new OpFailed("qadmin.players.op.failed.state");
        data.restoreQuestState(questId, s.progress, s.completed, s.at);
    }

    /** Applies one {@link PlayerOp} to {@code data} and reports what it did.
     *  It does NOT write the audit log. Throws {@link OpFailed} on a pre-action
     *  refusal or an op kind that is not handled here. */
    static Applied applyToData(PlayerOp op, PlayerQuestData data, FactsDatabase facts,
                               UUID playerId, Function<String, QuestDefinition> quests) throws OpFailed {
        // Checked before any kind, so every op on a player without loaded data fails here.
        if (data == null) throw new OpFailed("qadmin.players.op.failed.no_data");
        String q = op.questId();
        switch (op.kind()) {
            case RESET -> {
                // Refused when the entry is neither active nor completed. The state is captured
                // first so that the inverse can restore it.
                if (q == null || (!data.hasActiveQuest(q) && !data.hasCompletedQuest(q)))
                    throw new OpFailed("qadmin.players.op.check.nothing_to_reset", String.valueOf(q));
                String before = capture(data, q);
                data.resetQuest(q);
                return new Applied(before, true, "qadmin.players.op.done.reset", List.of(q));
            }
            case RELEASE -> {
                if (q == null || !data.hasCompletedQuest(q))
                    throw new OpFailed("qadmin.players.op.check.not_completed", String.valueOf(q));
                // clears the completion, keeps the current progress
                String before = capture(data, q);
                data.restoreQuestState(q, data.getQuestProgress(q), false, 0L);
                return new Applied(before, true, "qadmin.players.op.done.release", List.of(q));
            }
            case SET_PROGRESS -> {
                // A null quest id falls through to the not_active failure.
                QuestProgress p = q == null ? null : data.getQuestProgress(q);
                if (p == null) throw new OpFailed("qadmin.players.op.check.not_active", String.valueOf(q));
                Objective o = objective(q, op.objectiveId(), quests);
                int before = p.getObjectiveProgress(o.getId());
                // Clamped into [0, count]. For example, with count 10, an amount of 15 stores 10
                // and -3 stores 0. The old value is kept as text for the inverse.
                int next = Math.max(0, Math.min(op.amount(), o.getCount()));
                p.setObjectiveProgress(o.getId(), next);
                data.markDirty();
                return new Applied(String.valueOf(before), true, "qadmin.players.op.done.progress",
                        List.of(o.getId(), next, o.getCount()));
            }
            case GIVE_TOKENS -> {
                // Only zero and negative amounts are refused here; the message arguments just name
                // the range.
                if (op.amount() <= 0) throw new OpFailed("qadmin.players.op.check.range", 1, 1_000_000);
                int before = data.getQuestTokens();
                data.addQuestTokens(op.amount());
                return new Applied(String.valueOf(before), true, "qadmin.players.op.done.give_tokens",
                        List.of(op.amount(), data.getQuestTokens()));
            }
            case TAKE_TOKENS -> {
                if (op.amount() <= 0) throw new OpFailed("qadmin.players.op.check.range", 1, 1_000_000);
                int before = data.getQuestTokens();
                // Never takes more than the balance. Asking for 50 from a balance of 30 takes 30
                // and leaves 0.
                int take = Math.min(op.amount(), before);
                if (take > 0) data.spendQuestTokens(take);
                // nothing taken: the entry is not revertible
                return new Applied(String.valueOf(before), take > 0, "qadmin.players.op.done.take_tokens",
                        List.of(take, data.getQuestTokens()));
            }
            case SET_FACT -> {
                // Surrounding blanks are trimmed from the key; a blank key or blank value is
                // refused.
                String key = op.key() == null ? null : op.key().trim();
                if (key == null || key.isEmpty() || op.value() == null || op.value().isBlank())
                    throw new OpFailed("qadmin.players.op.check.fact_name");
                // The old value is read before the write: null makes the inverse a DELETE_FACT,
                // anything else a SET_FACT back to it.
                Object old = fact(data, facts, playerId, key);
                Object newValue = FactsDatabase.parseValue(op.value());
                if (facts != null && playerId != null) {
                    facts.setPlayerFact(playerId, key, newValue);
                    // keep the data copy in step with the database
                    data.setFacts(facts.getAllPlayerFacts(playerId));
                    data.markDirty();
                } else {
                    data.setFact(key, newValue);
                }
                return new Applied(old == null ? null : String.valueOf(old), true,
                        "qadmin.players.op.done.set_fact", List.of(key, String.valueOf(newValue)));
            }
            case DELETE_FACT -> {
                String key = op.key() == null ? null : op.key().trim();
                // A null key reports fact_missing with the text "null".
                Object old = key == null ? null : fact(data, facts, playerId, key);
                if (old == null) throw new OpFailed("qadmin.players.op.check.fact_missing", String.valueOf(key));
                if (facts != null && playerId != null) {
                    // the entry goes away in the FactsDatabase and in the data copy
                    facts.removePlayerFact(playerId, key);
                    data.setFacts(facts.getAllPlayerFacts(playerId));
                } else {
                    Map<String, Object> copy = new HashMap<>(data.getFacts());
                    copy.remove(key);
                    data.setFacts(copy);
                }
                // Both branches replace the facts map, so the data is marked dirty either way.
                data.markDirty();
                return new Applied(String.valueOf(old), true, "qadmin.players.op.done.delete_fact", List.of(key));
            }
            case RESTORE_QUEST -> {
                if (q == null || op.value() == null) throw new OpFailed("qadmin.players.op.check.invalid");
                restore(data, q, op.value());
                // A restore is itself never auto-revertible and records no before state.
                return new Applied(null, false, "qadmin.players.op.done.restore", List.of(q));
            }
            // Kinds without a case here are refused as invalid.
            default -> throw new OpFailed("qadmin.players.op.check.invalid");
        }
    }

    /**
     * Builds the inverse {@link PlayerOp} that un-does {@code row}, or {@code null}
     * when it cannot be auto-reverted (not APPLIED, not revertible, or no captured
     * state to restore). Token ops return a relative inverse; state ops return an
     * absolute restore.
     */
    static PlayerOp inverse(AuditEntry row, String adminName, UUID adminUuid, String reason) {
        // Only APPLIED, revertible rows can be inverted; everything else yields null.
        if (row == null || row.op() == null || row.state() != AuditEntry.State.APPLIED || !row.revertible()) return null;
        PlayerOp op = row.op();
        String b = row.before();
        return switch (op.kind()) {
            // State ops are undone absolutely: the captured JSON becomes the value of a
            // RESTORE_QUEST.
            case RESET, RELEASE, START, FORCE_START -> b == null ? null
                    : PlayerOp.of(PlayerOp.Kind.RESTORE_QUEST, op.target(), op.targetName(), op.questId(),
                            null, null, b, 0, adminName, adminUuid, reason);
            // Sets the objective back to the recorded old amount; missing or unreadable text
            // becomes 0.
            case SET_PROGRESS -> PlayerOp.of(PlayerOp.Kind.SET_PROGRESS, op.target(), op.targetName(), op.questId(),
                    op.objectiveId(), null, null, parse(b), adminName, adminUuid, reason);
            // Takes back the same amount. TAKE_TOKENS caps at the balance, so less may be taken if
            // tokens were spent since.
            case GIVE_TOKENS -> PlayerOp.of(PlayerOp.Kind.TAKE_TOKENS, op.target(), op.targetName(), null,
                    null, null, null, op.amount(), adminName, adminUuid, reason);
            case TAKE_TOKENS -> {
                // Recomputes what was really taken: amount 50 against a before balance of 30 gives
                // back 30. Nothing taken means no inverse.
                int taken = Math.min(op.amount(), parse(b));
                yield taken <= 0 ? null
                        : PlayerOp.of(PlayerOp.Kind.GIVE_TOKENS, op.target(), op.targetName(), null,
                                null, null, null, taken, adminName, adminUuid, reason);
            }
            // No previous fact means the fact is deleted; otherwise the old text is set again and
            // re-parsed by parseValue.
            case SET_FACT -> b == null
                    ? PlayerOp.of(PlayerOp.Kind.DELETE_FACT, op.target(), op.targetName(), null, null, op.key(), null, 0, adminName, adminUuid, reason)
                    : PlayerOp.of(PlayerOp.Kind.SET_FACT, op.target(), op.targetName(), null, null, op.key(), b, 0, adminName, adminUuid, reason);
            case DELETE_FACT -> b == null ? null
                    : PlayerOp.of(PlayerOp.Kind.SET_FACT, op.target(), op.targetName(), null, null, op.key(), b, 0, adminName, adminUuid, reason);
            // Sets the streak back to the recorded number, or 0 when it cannot be read.
            case SET_STREAK -> PlayerOp.of(PlayerOp.Kind.SET_STREAK, op.target(), op.targetName(), null,
                    null, null, null, parse(b), adminName, adminUuid, reason);
            default -> null;
        };
    }

    /** Reads a fact from the database first, then from the data copy. */
    private static Object fact(PlayerQuestData data, FactsDatabase facts, UUID playerId, String key) {
        // A non-null database value wins. The data copy is used when there is no database, no
        // player id, or no database value.
        if (facts != null && playerId != null) {
            Object live = facts.getPlayerFact(playerId, key);
            if (live != null) return live;
        }
        return data.getFact(key);
    }

    /**
     * Fails with unknown_quest when there is no resolver or no definition, and with no_objective
     * for a null or unknown objective id.
     */
    private static Objective objective(String questId, String objectiveId,
                                       Function<String, QuestDefinition> quests) throws OpFailed {
        QuestDefinition def = quests == null ? null : quests.apply(questId);
        if (def == null) throw new OpFailed("qadmin.players.op.check.unknown_quest", questId);
        Objective o = objectiveId == null ? null : def.getObjective(objectiveId);
        if (o == null) throw new OpFailed("qadmin.players.op.check.no_objective", String.valueOf(objectiveId));
        return o;
    }

    /**
     * Null or non-numeric text reads as 0, so a bad before value never throws.
     */
    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
