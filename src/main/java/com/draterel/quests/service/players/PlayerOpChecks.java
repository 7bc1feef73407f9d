/*
 * Validates a proposed admin op before it runs and returns its findings as a list of OpIssue
 * values instead of throwing. check dispatches on the op kind, and the quest-based kinds go
 * through quest(), which resolves the quest id and records a missing or unknown id itself, so its
 * callers only null-check the result. Rules that read player state are skipped when the snapshot
 * is null. An offline-queued warning is appended after the per-kind checks for every kind except
 * DELIVER_PENDING, and blocking() then decides whether the collected list holds a hard stop.
 */
package com.draterel.quests.service.players;

import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The dry-run validator: reports issues, never crashes. Each op kind is checked against a
 * {@link PlayerSnapshot}; a null snapshot skips the state-dependent rules. A null
 * {@code quests} resolver treats every quest id as unknown (error).
 */
public final class PlayerOpChecks {

    /**
     * A fact name must start with a letter or underscore, followed only by letters, digits or
     * underscores; it is matched against the trimmed key, so " score_1 " passes while "1score" and
     * "a b" fail.
     */
    private static final Pattern FACT_NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");
    /**
     * Inclusive upper bounds, passed together with the lower bound as the range issue's
     * placeholders.
     */
    static final int MAX_TOKENS = 1_000_000;
    static final int MAX_STREAK = 3650;

    private PlayerOpChecks() {}

    public static List<OpIssue> check(PlayerOp op, PlayerSnapshot s,
                                      Function<String, QuestDefinition> quests) {
        List<OpIssue> out = new ArrayList<>();
        // A null op or kind yields one invalid error and skips every other rule, including the
        // offline warning.
        if (op == null || op.kind() == null) {
            out.add(OpIssue.error("qadmin.players.op.check.invalid"));
            return out;
        }
        switch (op.kind()) {
            case START, FORCE_START -> checkStart(op, s, quests, out);
            case FORCE_COMPLETE -> {
                QuestDefinition q = quest(op, quests, out);
                // Only checked when both the quest resolved and a snapshot exists; an unresolved
                // quest was already reported by quest().
                if (q != null && s != null && s.activeQuest(q.getId()) == null) {
                    out.add(OpIssue.error("qadmin.players.op.check.not_active", q.getId()));
                }
                // Any value other than the NO_REWARDS marker, including null, is taken to mean
                // rewards will be paid.
                if (q != null && !PlayerOp.NO_REWARDS.equals(op.value())) {
                    // Warn that rewards will be paid.
                    out.add(OpIssue.warning("qadmin.players.op.check.rewards_paid"));
                }
            }
            case RESET -> {
                QuestDefinition q = quest(op, quests, out);
                // Falls back to the raw id when the quest does not resolve, so a quest missing
                // from the resolver can still be matched against the player's active and completed
                // lists; the unknown_quest error is still recorded.
                String id = q != null ? q.getId() : op.questId();
                if (s != null && id != null && s.activeQuest(id) == null
                        && !s.completedQuests().contains(id)) {
                    out.add(OpIssue.error("qadmin.players.op.check.nothing_to_reset", id));
                }
            }
            case RELEASE -> {
                // Checked against completed history only, not the quest resolver.
                if (op.questId() == null || op.questId().isBlank()) {
                    out.add(OpIssue.error("qadmin.players.op.check.no_quest"));
                } else if (s != null && !s.completedQuests().contains(op.questId())) {
                    out.add(OpIssue.error("qadmin.players.op.check.not_completed", op.questId()));
                }
            }
            case SET_PROGRESS -> checkProgress(op, s, quests, out);
            case SET_STREAK -> {
                // Streak accepts 0 through 3650; the token kinds below accept 1 through 1,000,000,
                // so an amount of zero is rejected for tokens.
                if (op.amount() < 0 || op.amount() > MAX_STREAK) {
                    out.add(OpIssue.error("qadmin.players.op.check.range", 0, MAX_STREAK));
                }
            }
            case GIVE_TOKENS -> {
                if (op.amount() <= 0 || op.amount() > MAX_TOKENS) {
                    out.add(OpIssue.error("qadmin.players.op.check.range", 1, MAX_TOKENS));
                }
            }
            case TAKE_TOKENS -> {
                if (op.amount() <= 0 || op.amount() > MAX_TOKENS) {
                    out.add(OpIssue.error("qadmin.players.op.check.range", 1, MAX_TOKENS));
                } else if (s != null && s.tokens() < op.amount()) {
                    out.add(OpIssue.warning("qadmin.players.op.check.tokens_short", s.tokens()));
                }
            }
            case SET_FACT -> {
                if (op.key() == null || op.key().isBlank()
                        || !FACT_NAME.matcher(op.key().trim()).matches()) {
                    out.add(OpIssue.error("qadmin.players.op.check.fact_name"));
                }
                if (op.value() == null || op.value().isBlank()) {
                    out.add(OpIssue.error("qadmin.players.op.check.fact_value"));
                }
            }
            case DELETE_FACT -> {
                if (op.key() == null || op.key().isBlank()) {
                    out.add(OpIssue.error("qadmin.players.op.check.fact_name"));
                } else if (s != null && !s.facts().containsKey(op.key())) {
                    out.add(OpIssue.error("qadmin.players.op.check.fact_missing", op.key()));
                }
            }
            case RESTORE_QUEST -> {
                // Only presence is checked here; the quest resolver is not consulted.
                if (op.questId() == null || op.questId().isBlank()
                        || op.value() == null || op.value().isBlank()) {
                    out.add(OpIssue.error("qadmin.players.op.check.invalid"));
                }
            }
            case DELIVER_PENDING -> {
                if (s != null && s.pending().isEmpty()) {
                    out.add(OpIssue.error("qadmin.players.op.check.no_pending"));
                }
            }
        }
        // Added alongside any errors already found, so an offline op can carry both.
        if (s != null && !s.online() && op.kind() != PlayerOp.Kind.DELIVER_PENDING) {
            // The player is offline, so the op will be queued.
            out.add(OpIssue.warning("qadmin.players.op.check.offline_queued"));
        }
        return out;
    }

    /** True when any issue is a hard stop. */
    public static boolean blocking(List<OpIssue> issues) {
        // An empty list has no hard stop, so it returns false.
        for (OpIssue i : issues) if (i.blocking()) return true;
        return false;
    }

    private static void checkStart(PlayerOp op, PlayerSnapshot s,
                                   Function<String, QuestDefinition> quests, List<OpIssue> out) {
        QuestDefinition q = quest(op, quests, out);
        // Without a resolved quest or a snapshot, no state rule can run; quest() has already
        // reported the first case.
        if (q == null || s == null) return;
        if (s.activeQuest(q.getId()) != null) {
            out.add(OpIssue.error("qadmin.players.op.check.already_active", q.getId()));
            // Returns early, so an already active quest gets no completed or prerequisite
            // findings.
            return;
        }
        // The quest counts as repeatable when either the definition itself or its options say so.
        boolean repeatable = q.isRepeatable()
                || (q.getOptions() != null && q.getOptions().isRepeatable());
        if (s.completedQuests().contains(q.getId())) {
            // START on a completed repeatable quest passes silently, while FORCE_START on any
            // completed quest only warns.
            if (op.kind() == PlayerOp.Kind.START && !repeatable) {
                out.add(OpIssue.error("qadmin.players.op.check.already_done", q.getId()));
            } else if (op.kind() == PlayerOp.Kind.FORCE_START) {
                out.add(OpIssue.warning("qadmin.players.op.check.restart_done", q.getId()));
            }
        }
        if (q.getPrerequisites() != null) {
            // One issue per missing prerequisite quest, an error for START and a warning for
            // FORCE_START.
            for (String pre : q.getPrerequisites().getQuests()) {
                if (s.completedQuests().contains(pre)) continue;
                if (op.kind() == PlayerOp.Kind.START) {
                    out.add(OpIssue.error("qadmin.players.op.check.prereq_missing", pre));
                } else {
                    // FORCE_START ignores missing prerequisites, with a warning.
                    out.add(OpIssue.warning("qadmin.players.op.check.prereq_ignored", pre));
                }
            }
        }
    }

    private static void checkProgress(PlayerOp op, PlayerSnapshot s,
                                      Function<String, QuestDefinition> quests, List<OpIssue> out) {
        QuestDefinition q = quest(op, quests, out);
        if (q == null) return;
        // A null objective id is reported as the text "null" through String.valueOf.
        Objective o = op.objectiveId() == null ? null : q.getObjective(op.objectiveId());
        if (o == null) {
            out.add(OpIssue.error("qadmin.players.op.check.no_objective",
                    String.valueOf(op.objectiveId())));
            return;
        }
        if (s != null && s.activeQuest(q.getId()) == null) {
            out.add(OpIssue.error("qadmin.players.op.check.not_active", q.getId()));
        }
        // The amount must lie from 0 through the objective's count: with a count of 10, an amount
        // of 11 gives a range error carrying 0 and 10.
        if (op.amount() < 0 || op.amount() > o.getCount()) {
            out.add(OpIssue.error("qadmin.players.op.check.range", 0, o.getCount()));
        }
    }

    /** Resolves the op's quest id; null plus an error issue when missing or unknown. */
    private static QuestDefinition quest(PlayerOp op, Function<String, QuestDefinition> quests,
                                         List<OpIssue> out) {
        if (op.questId() == null || op.questId().isBlank()) {
            out.add(OpIssue.error("qadmin.players.op.check.no_quest"));
            return null;
        }
        QuestDefinition q = quests == null ? null : quests.apply(op.questId());
        if (q == null) {
            out.add(OpIssue.error("qadmin.players.op.check.unknown_quest", op.questId()));
        }
        return q;
    }
}
