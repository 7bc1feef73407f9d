/*
 * Builds one immutable snapshot for the stats page from three sources read in turn: the stats
 * view, the quest definitions and the player search. `take` turns view rows into per-quest counts
 * and problem reasons into per-quest badge kinds, both keyed by quest id. It then pairs each
 * unique quest definition with a localized name and hands names, counts and badge kinds to
 * `StatsModel.rows`. Player totals are added last, and every collection is frozen with a copy
 * before the constructor stores it.
 */
package com.draterel.quests.ui.qadmin.stats;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.players.PlayerAdminService;
import com.draterel.quests.service.players.PlayerHit;
import com.draterel.quests.service.stats.ProblemQuest;
import com.draterel.quests.service.stats.QuestStatRow;
import com.draterel.quests.service.stats.QuestStatsService;
import com.draterel.quests.service.stats.StatsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Everything the stats page shows, collected in ONE call: the quest
 * {@linkplain QuestConfig#getQuestDefinitions() definitions} joined with the
 * stats snapshot ({@link QuestStatsService#view}) and its problem-quest list,
 * plus player counts. A missing service leaves its figures empty instead of
 * failing the page.
 */
final class StatsData {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin");

    /** Result limit handed to the player search. */
    private static final int PLAYER_SCAN_LIMIT = 0;

    /**
     * Wall-clock time taken after all reads finish, so it marks the end of collection rather than
     * its start.
     */
    final long takenAt;
    final List<StatsModel.Row> rows;
    final Map<String, QuestDefinition> defs;
    /**
     * Totals reported by the stats view itself; all three are zero when the stats service or its
     * view is null.
     */
    final int started, completed, abandoned;
    /** Quests with at least one start. */
    final int questsWithStarts;
    /**
     * `players` stays -1 when the player service is absent or its search throws; `online` then
     * stays 0.
     */
    final int players, online;
    private StatsData(long takenAt, List<StatsModel.Row> rows,
            Map<String, QuestDefinition> defs, int started, int completed,
            int abandoned, int questsWithStarts, int players, int online) {
        this.takenAt = takenAt; this.rows = rows; this.defs = defs;
        this.started = started; this.completed = completed;
        this.abandoned = abandoned; this.questsWithStarts = questsWithStarts;
        this.players = players; this.online = online;
    }

    /** Collects one full snapshot; {@code lang} picks the quest names. */
    static StatsData take(QuestPlugin plugin, String lang) {
        QuestStatsService service = plugin.getStatsService();
        StatsView view = service != null ? service.view() : null;
        // Keyed by quest id; `HashMap.put` means a later view row with the same id replaces an
        // earlier one's counts.
        Map<String, StatsModel.Counts> counts = new HashMap<>();
        int withStarts = 0;
        if (view != null) {
            for (QuestStatRow r : view.rows()) {
                counts.put(r.questId(), new StatsModel.Counts(
                        r.started(), r.completed(), r.abandoned(),
                        r.averageMs(), r.fastestMs()));
                // Counts rows, not distinct quests: rows with 3, 0 and 1 starts give 2.
                if (r.started() > 0) withStarts++;
            }
        }
        Map<String, List<StatsModel.Kind>> problems = new HashMap<>();
        if (view != null) {
            // A quest can carry several reasons, so each id maps to a list that keeps the view's
            // order of kinds.
            for (ProblemQuest p : view.problems())
                problems.computeIfAbsent(p.questId(), k -> new ArrayList<>())
                        .add(kind(p.reason()));
        }
        QuestConfig config = plugin.getQuestConfig();
        List<QuestDefinition> all = config != null ? config.getQuestDefinitions() : List.of();
        List<StatsModel.QuestMeta> metas = new ArrayList<>(all.size());
        Map<String, QuestDefinition> defs = new HashMap<>();
        for (QuestDefinition q : all) {
            // The first definition for an id wins, so `defs` and `metas` hold the same ids once
            // each; null entries and null ids are dropped.
            if (q == null || q.getId() == null || defs.containsKey(q.getId())) continue;
            defs.put(q.getId(), q);
            metas.add(new StatsModel.QuestMeta(q.getId(),
                    q.getLocalizedName(lang), StatsModel.Type.of(q.getType())));
        }
        List<StatsModel.Row> rows = StatsModel.rows(metas, counts, problems);
        // A failing player search leaves the player count unknown (-1)
        // instead of failing the page.
        int players = -1, online = 0;
        PlayerAdminService admin = plugin.getPlayerAdminService();
        if (admin != null) {
            try {
                List<PlayerHit> hits = admin.search(
                        "", PlayerAdminService.Filter.ALL, PLAYER_SCAN_LIMIT);
                // Each hit counts as one player, and each hit flagged online also counts toward
                // `online`.
                players = hits.size();
                for (PlayerHit h : hits) if (h.online()) online++;
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "[QuestAdmin] player count unavailable", e);
            }
        }
        // `List.copyOf` and `Map.copyOf` freeze the rows and definitions so the page cannot change
        // the snapshot.
        return new StatsData(System.currentTimeMillis(), List.copyOf(rows),
                Map.copyOf(defs), view != null ? view.started() : 0,
                view != null ? view.completed() : 0,
                view != null ? view.abandoned() : 0, withStarts, players, online);
    }

    /** Maps the stats service's problem reason onto the page's badge kind. */
    private static StatsModel.Kind kind(ProblemQuest.Reason reason) {
        // A switch expression over an enum without `default` must cover every constant, so a new
        // `Reason` needs a case here.
        return switch (reason) {
            case HIGH_ABANDON -> StatsModel.Kind.HIGH_ABORT;
            case NEVER_STARTED -> StatsModel.Kind.NEVER_STARTED;
            case NOT_IN_POOL -> StatsModel.Kind.NOT_IN_POOL;
        };
    }
}
