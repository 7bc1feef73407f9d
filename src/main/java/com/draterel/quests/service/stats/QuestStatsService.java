package com.draterel.quests.service.stats;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestServerStats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Live-data shell around {@link QuestStatsReport} — wires the pure aggregator
 * onto the plugin's runtime stores so admin UI doesn't have to touch the
 * counters directly.
 */
public final class QuestStatsService {

    private final QuestPlugin plugin;

    public QuestStatsService(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Build a stats view from whatever's currently loaded. Null-safe against
     * the stats or the config being absent — the report then works with
     * empty data.
     */
    public StatsView view() {
        QuestServerStats stats = plugin.getServerStats();
        QuestConfig config = plugin.getQuestConfig();
        // The catalog and pools are copied into new collections, so the report works on its own
        // lists and sets rather than the config's.
        return QuestStatsReport.build(
                stats != null ? stats.snapshot() : null,
                config != null ? new ArrayList<>(config.getQuestDefinitions()) : null,
                config != null ? new HashSet<>(config.getDailyQuestPool()) : null,
                config != null ? new HashSet<>(config.getWeeklyQuestPool()) : null);
    }

    /**
     * Count currently-online players whose active list contains this quest. An
     * info signal — neither added to nor subtracted from started/completed/
     * abandoned.
     */
    public int activeOnline(String questId) {
        // A null id cannot match any active quest, so it counts as zero without touching player
        // data.
        if (questId == null) return 0;
        int n = 0;
        for (UUID id : plugin.getOnlinePlayers().keySet()) {
            // The try sits inside the loop, so a failure for one player only skips that player
            // instead of aborting the whole count.
            try {
                PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
                if (data != null && data.hasActiveQuest(questId)) n++;
            } catch (RuntimeException ignored) {
                // A player whose data can't be read is counted as not active.
            }
        }
        return n;
    }
}
