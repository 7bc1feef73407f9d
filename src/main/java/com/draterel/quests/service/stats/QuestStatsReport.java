package com.draterel.quests.service.stats;

import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.QuestServerStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure stats aggregator. Walks the counters in a {@link QuestServerStats}
 * snapshot, cross-references the configured quest pool, and emits a
 * {@link StatsView} the admin panel can render.
 */
public final class QuestStatsReport {

    /** Below this start count, abandon% is treated as noise and skipped by HIGH_ABANDON. */
    public static final int MIN_STARTS_FOR_RATE = 20;

    /** Abandon% at or above this threshold → flagged HIGH_ABANDON when the sample size is meaningful. */
    public static final int HIGH_ABANDON_PERCENT = 40;

    private QuestStatsReport() {}

    /**
     * Build a view from a snapshot + the configured quest catalog. The catalog
     * is needed to detect NOT_IN_POOL / NEVER_STARTED problems — those are
     * signals about what the operator <i>configured</i>, not what the counters saw.
     *
     * <p>Either / both inputs tolerate null. With a null {@code snap} all
     * counters are zero; with a null {@code quests} the problem list stays empty.
     */
    public static StatsView build(QuestServerStats.Snapshot snap,
                                  Collection<QuestDefinition> quests,
                                  Set<String> dailyPool,
                                  Set<String> weeklyPool) {
        // A LinkedHashMap keeps catalog quests in catalog order, followed by counter-only ids in
        // counter iteration order. The rows list and the tie-breaks in mostPopular/leastPopular
        // both depend on this order.
        Map<String, QuestStatRow> rows = new LinkedHashMap<>();
        Map<String, QuestServerStats.Counter> counters = snap != null ? snap.quests() : Map.of();

        // Pre-populate one row per configured quest so the panel can render
        // "never started" rows without re-doing the join. Counters missing →
        // synthesise a zero row.
        if (quests != null) {
            for (QuestDefinition q : quests) {
                if (q == null || q.getId() == null) continue;
                rows.put(q.getId(), row(q.getId(), counters.get(q.getId())));
            }
        }
        // Counter keys not in the catalog (deleted quests, stale data after
        // a config edit) also surface.
        for (Map.Entry<String, QuestServerStats.Counter> e : counters.entrySet()) {
            // putIfAbsent keeps the catalog row built in the loop above. That row comes from the
            // same counter, so only ids missing from the catalog get a new row here.
            rows.putIfAbsent(e.getKey(), row(e.getKey(), e.getValue()));
        }

        int started = snap != null ? snap.started() : 0;
        int completed = snap != null ? snap.completed() : 0;
        int abandoned = snap != null ? snap.abandoned() : 0;

        // Problem flagging needs both the catalog and the row data — walk the
        // catalog so we can tell "configured but out of its pool" apart
        // from "in the pool but never picked".
        List<ProblemQuest> problems = new ArrayList<>();
        if (quests != null) {
            for (QuestDefinition q : quests) {
                if (q == null || q.getId() == null) continue;
                // Never null here: the first loop put a row for every non-null catalog id, and the
                // skip rule above matches the one used there.
                QuestStatRow r = rows.get(q.getId());

                // HIGH_ABANDON is checked independently of the pool checks below.
                if (r.started() >= MIN_STARTS_FOR_RATE && r.abandonRate() >= HIGH_ABANDON_PERCENT) {
                    problems.add(new ProblemQuest(q.getId(), ProblemQuest.Reason.HIGH_ABANDON, r.abandonRate()));
                }
                // A null pool skips that check entirely. A quest that is both daily and weekly is
                // flagged if either pool lacks it.
                boolean notInPool = (q.isDaily() && dailyPool != null && !dailyPool.contains(q.getId()))
                        || (q.isWeekly() && weeklyPool != null && !weeklyPool.contains(q.getId()));
                // NOT_IN_POOL and NEVER_STARTED are exclusive: a quest outside its pool is never
                // also reported as unstarted. HIGH_ABANDON can still appear alongside either.
                if (notInPool) {
                    problems.add(new ProblemQuest(q.getId(), ProblemQuest.Reason.NOT_IN_POOL, 0));
                } else if (r.started() == 0 && started >= MIN_STARTS_FOR_RATE) {
                    // Only flag once the server has seen enough total starts.
                    problems.add(new ProblemQuest(q.getId(), ProblemQuest.Reason.NEVER_STARTED, 0));
                }
            }
        }
        // Ordered by reason: HIGH_ABANDON (sorted by % desc), then
        // NEVER_STARTED, then NOT_IN_POOL; ties broken by quest id.
        problems.sort(Comparator
                .comparing(ProblemQuest::reason)
                .thenComparing((ProblemQuest a) -> -a.value())
                .thenComparing(ProblemQuest::questId));

        List<QuestStatRow> list = new ArrayList<>(rows.values());
        String most = mostPopular(list);
        String least = leastPopular(list);
        String worst = mostAbandoned(list);

        return new StatsView(
                started,
                completed,
                abandoned,
                snap != null ? snap.playersServed() : 0,
                percent(completed, started),
                percent(abandoned, started),
                List.copyOf(list),
                List.copyOf(problems),
                most,
                least,
                worst,
                snap != null ? snap.savedAtMillis() : 0L);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    static QuestStatRow row(String id, QuestServerStats.Counter c) {
        if (c == null) {
            return new QuestStatRow(id, 0, 0, 0, 0, 0, 0L, 0L);
        }
        // Integer division truncates. For example, 10_000 ms over 3 completions gives 3333 ms.
        long avg = c.completed() > 0 ? c.totalCompletionMs() / c.completed() : 0L;
        return new QuestStatRow(
                id,
                c.started(),
                c.completed(),
                c.abandoned(),
                percent(c.completed(), c.started()),
                percent(c.abandoned(), c.started()),
                avg,
                c.fastestMs());
    }

    static double percent(int part, int whole) {
        if (whole <= 0) return 0d;
        // Multiplying by 100d first keeps the arithmetic in double, so large counts cannot
        // overflow int. For example, 7 of 20 gives 35.0.
        double p = (part * 100d) / whole;
        // Counters can exceed started, for example more abandons than starts. The clamp keeps
        // every rate within 0..100.
        return Math.min(100d, p);
    }

    private static String mostPopular(List<QuestStatRow> rows) {
        QuestStatRow best = null;
        for (QuestStatRow r : rows) {
            if (r.started() <= 0) continue;
            // Strict comparison keeps the first row on ties, which means the earliest in catalog
            // order.
            if (best == null || r.started() > best.started()) best = r;
        }
        return best != null ? best.questId() : null;
    }

    private static String leastPopular(List<QuestStatRow> rows) {
        QuestStatRow worst = null;
        for (QuestStatRow r : rows) {
            if (r.started() <= 0) continue;
            // On ties the first row wins here too. Quests with zero starts are never named least
            // popular.
            if (worst == null || r.started() < worst.started()) worst = r;
        }
        return worst != null ? worst.questId() : null;
    }

    private static String mostAbandoned(List<QuestStatRow> rows) {
        QuestStatRow worst = null;
        for (QuestStatRow r : rows) {
            // This uses the same sample-size gate as HIGH_ABANDON but no percent threshold, so it
            // can name a quest below HIGH_ABANDON_PERCENT.
            if (r.started() < MIN_STARTS_FOR_RATE) continue;
            // A 0% quest is never reported, so the result stays null until some qualifying quest
            // has an abandon.
            if (r.abandoned() == 0) continue;
            if (worst == null || r.abandonRate() > worst.abandonRate()) worst = r;
        }
        return worst != null ? worst.questId() : null;
    }
}
