/*
 * Accumulates server-wide quest counters in memory and persists them as pretty-printed JSON. The
 * on* recorders increment the global totals and a per-quest QuestStat created on demand, all under
 * the instance lock, and set a dirty flag that save clears. The getters, ranking queries and
 * snapshot read under the same lock. save serializes while holding the lock but writes the file
 * outside it, and load rebuilds an instance with Gson, returning an empty one when the file is
 * missing, empty or unreadable.
 */
package com.draterel.quests.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.service.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Server-wide quest statistics.
 * Tracks completion rates, popular quests, and other global metrics.
 */
public class QuestServerStats {

    private static final Logger LOGGER = Logger.getLogger("QuestServerStats");

    // Quest statistics (questId -> stats)
    private Map<String, QuestStat> questStats;

    // Global counters
    private int totalQuestsStarted;
    private int totalQuestsCompleted;
    private int totalQuestsAbandoned;
    private int totalPlayersServed;

    // Set whenever an event is recorded; cleared on save.
    private transient volatile boolean dirty;
    /** Timestamp (epoch millis) of the last successful write, or 0. */
    private transient volatile long savedAtMillis;

    /**
     * Per-quest counters, changed only through the enclosing class's synchronized recorders.
     */
    public static class QuestStat {
        private int timesStarted;
        private int timesCompleted;
        private int timesAbandoned;
        private long totalCompletionTimeMs;
        /**
         * Long.MAX_VALUE marks that no timed completion exists yet, so the first positive duration
         * always becomes the minimum; the getter reports this state as 0.
         */
        private long fastestCompletionMs = Long.MAX_VALUE;

        // Getters
        public int getTimesStarted() { return timesStarted; }
        public int getTimesCompleted() { return timesCompleted; }
        public int getTimesAbandoned() { return timesAbandoned; }
        public long getTotalCompletionTimeMs() { return totalCompletionTimeMs; }
        public long getFastestCompletionMs() { return fastestCompletionMs == Long.MAX_VALUE ? 0 : fastestCompletionMs; }

        public double getCompletionRate() {
            if (timesStarted == 0) return 0.0;
            // Percentage; for example, 3 completions out of 4 starts gives 75.0.
            return (double) timesCompleted / timesStarted * 100;
        }

        public long getAverageCompletionTimeMs() {
            if (timesCompleted == 0) return 0;
            // Integer division; for example, 7000 ms over 2 completions gives 3500.
            return totalCompletionTimeMs / timesCompleted;
        }
    }

    public QuestServerStats() {
        this.questStats = new HashMap<>();
    }

    // ==================== RECORDING ====================

    /**
     * Records a quest being started.
     */
    public synchronized void onQuestStarted(String questId) {
        dirty = true;
        totalQuestsStarted++;
        getOrCreateStat(questId).timesStarted++;
    }

    /**
     * Records a quest being completed.
     */
    public synchronized void onQuestCompleted(String questId, long durationMs) {
        dirty = true;
        totalQuestsCompleted++;
        QuestStat stat = getOrCreateStat(questId);
        stat.timesCompleted++;

        // A non-positive duration still counts the completion but leaves the total time and the
        // fastest time unchanged.
        if (durationMs > 0) {
            stat.totalCompletionTimeMs += durationMs;
            if (durationMs < stat.fastestCompletionMs) {
                stat.fastestCompletionMs = durationMs;
            }
        }
    }

    /**
     * Records a quest being abandoned.
     */
    public synchronized void onQuestAbandoned(String questId) {
        dirty = true;
        totalQuestsAbandoned++;
        getOrCreateStat(questId).timesAbandoned++;
    }

    /**
     * Records a new player.
     */
    public synchronized void onPlayerJoined() {
        dirty = true;
        totalPlayersServed++;
    }

    // ==================== GETTERS ====================

    public synchronized int getTotalQuestsStarted() { return totalQuestsStarted; }
    public synchronized int getTotalQuestsCompleted() { return totalQuestsCompleted; }
    public synchronized int getTotalQuestsAbandoned() { return totalQuestsAbandoned; }
    public synchronized int getTotalPlayersServed() { return totalPlayersServed; }
    /**
     * The copied map protects the key set, but its QuestStat values are the same objects this
     * instance keeps updating.
     */
    public synchronized Map<String, QuestStat> getQuestStats() { return new HashMap<>(questStats); }

    public synchronized QuestStat getStatForQuest(String questId) {
        return questStats.get(questId);
    }

    /**
     * Minimal projection of a single per-quest stat row for export.
     */
    public record Counter(int started, int completed, int abandoned, long totalCompletionMs, long fastestMs) {}

    /**
     * Immutable snapshot of the stats for external consumers.
     */
    public record Snapshot(
            int started, int completed, int abandoned, int playersServed,
            Map<String, Counter> quests, long savedAtMillis) {}

    /**
     * Builds the Counter rows under the lock, so the global totals and per-quest rows come from
     * one consistent moment; Map.copyOf makes the result unmodifiable.
     */
    public synchronized Snapshot snapshot() {
        Map<String, Counter> out = new HashMap<>();
        for (Map.Entry<String, QuestStat> e : questStats.entrySet()) {
            QuestStat s = e.getValue();
            out.put(e.getKey(), new Counter(
                    s.timesStarted, s.timesCompleted, s.timesAbandoned,
                    s.totalCompletionTimeMs, s.getFastestCompletionMs()));
        }
        return new Snapshot(
                totalQuestsStarted, totalQuestsCompleted, totalQuestsAbandoned,
                totalPlayersServed, Map.copyOf(out), savedAtMillis);
    }

    /** True if an event has been recorded since the last successful save. */
    public boolean isDirty() {
        // Read without the lock; the volatile field makes the latest write visible for this single
        // read.
        return dirty;
    }

    /** Epoch millis of the last successful write, or 0 if never saved. */
    public long getSavedAtMillis() {
        return savedAtMillis;
    }

    /**
     * Gets the overall completion rate.
     */
    public synchronized double getOverallCompletionRate() {
        if (totalQuestsStarted == 0) return 0.0;
        return (double) totalQuestsCompleted / totalQuestsStarted * 100;
    }

    /**
     * Gets the most abandoned quest.
     */
    public synchronized String getMostAbandoned() {
        String worst = null;
        double worstRate = 0;

        for (Map.Entry<String, QuestStat> entry : questStats.entrySet()) {
            QuestStat stat = entry.getValue();
            // Quests with fewer than 5 starts are ignored; the result is null when no quest
            // qualifies or none has an abandonment, and ties keep whichever entry HashMap
            // iteration reaches first.
            if (stat.timesStarted >= 5) { // Minimum sample size
                double abandonRate = stat.timesStarted > 0 ?
                        (double) stat.timesAbandoned / stat.timesStarted * 100 : 0;
                if (abandonRate > worstRate) {
                    worstRate = abandonRate;
                    worst = entry.getKey();
                }
            }
        }

        return worst;
    }

    /**
     * Gets the most popular quest.
     */
    public synchronized String getMostPopular() {
        String best = null;
        int bestCount = 0;

        for (Map.Entry<String, QuestStat> entry : questStats.entrySet()) {
            // The strict comparison returns null when every quest has zero starts, and a tie goes
            // to the first entry in HashMap iteration order.
            if (entry.getValue().timesStarted > bestCount) {
                bestCount = entry.getValue().timesStarted;
                best = entry.getKey();
            }
        }

        return best;
    }

    /**
     * Gets the least popular quest.
     */
    public synchronized String getLeastPopular() {
        String worst = null;
        int worstCount = Integer.MAX_VALUE;

        for (Map.Entry<String, QuestStat> entry : questStats.entrySet()) {
            // Quests with zero starts, such as rows created only by a completion or an
            // abandonment, are skipped, so the result is the smallest positive start count or
            // null.
            if (entry.getValue().timesStarted < worstCount && entry.getValue().timesStarted > 0) {
                worstCount = entry.getValue().timesStarted;
                worst = entry.getKey();
            }
        }

        return worst;
    }

    // ==================== PERSISTENCE ====================

    public void save(Path file) {
        String json;
        synchronized (this) {
            // Gson skips transient fields, so dirty and savedAtMillis are never written and start
            // as false and 0 after load; serializing under the lock stops recorders from changing
            // counters during the dump.
            json = new GsonBuilder().setPrettyPrinting().create().toJson(this);
            // Clear dirty before the write so concurrent recorders can mark it
            // again — if the write fails we'll re-flag in the catch.
            dirty = false;
        }
        try {
            AtomicFiles.write(file, json);
            savedAtMillis = System.currentTimeMillis();
        } catch (IOException e) {
            // Restores the flag so a caller checking isDirty tries again; the counters themselves
            // are still in memory.
            dirty = true; // retry on the next save
            LOGGER.warning("Failed to save server stats: " + e.getMessage());
        }
    }

    public static QuestServerStats load(Path file) {
        // A missing file starts the stats from zeroed counters.
        if (!Files.exists(file)) {
            return new QuestServerStats();
        }

        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            // fromJson returns null for empty content, which the next check turns into empty
            // stats.
            QuestServerStats stats = gson.fromJson(json, QuestServerStats.class);
            if (stats == null) {
                return new QuestServerStats();
            }
            // Ensures the map exists so later recorders and getters can call computeIfAbsent and
            // iterate over it.
            if (stats.questStats == null) {
                stats.questStats = new HashMap<>();
            }
            return stats;
        } catch (Exception e) {
            // Any read or parse failure is logged and treated like a missing file, so the
            // in-memory counters restart at zero.
            LOGGER.warning("Failed to load server stats: " + e.getMessage());
            return new QuestServerStats();
        }
    }

    // ==================== HELPERS ====================

    private QuestStat getOrCreateStat(String questId) {
        // Creates zeroed entries on demand, so a completion or abandonment for a quest that was
        // never started still gets a row with timesStarted 0.
        return questStats.computeIfAbsent(questId, k -> new QuestStat());
    }
}
