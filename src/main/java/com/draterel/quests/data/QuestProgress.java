package com.draterel.quests.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks a player's progress on a single quest.
 */
public class QuestProgress {
    private String questId;
    private long startTime;

    // Progress per objective (objectiveId -> current value)
    private Map<String, Integer> objectiveProgress;

    // Completion state
    private boolean completed = false;
    private boolean rewardsClaimed = false;

    // Discovered targets for scanning objectives (objectiveId -> set of targets)
    private Map<String, Set<String>> discoveredTargets;

    // Per-objective delivered amount (objectiveId -> itemId -> count)
    private Map<String, Map<String, Integer>> deliveredItems;

    // Absolute epoch-millis deadline per objective
    private Map<String, Long> waitUntil;

    /**
     * Leaves questId null and startTime 0 until set. The three optional maps stay null until first
     * written, so every reader checks for null.
     */
    public QuestProgress() {
        this.objectiveProgress = new HashMap<>();
    }

    public QuestProgress(String questId) {
        this.questId = questId;
        this.objectiveProgress = new HashMap<>();
        // Start time in epoch millis, taken when the instance is created.
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Gets the current progress for an objective.
     */
    public int getObjectiveProgress(String objectiveId) {
        // An objective never touched counts as 0.
        return objectiveProgress.getOrDefault(objectiveId, 0);
    }

    /**
     * Sets the progress for an objective.
     */
    public void setObjectiveProgress(String objectiveId, int value) {
        // The value is not clamped, so negative values or values past the target are stored as
        // given.
        objectiveProgress.put(objectiveId, value);
    }

    /**
     * Increments the progress for an objective.
     */
    public int incrementObjectiveProgress(String objectiveId, int amount) {
        int current = objectiveProgress.getOrDefault(objectiveId, 0);
        // No bound: a negative amount lowers progress, and large sums wrap around int.
        int newValue = current + amount;
        objectiveProgress.put(objectiveId, newValue);
        return newValue;
    }

    /**
     * Checks if a target has been discovered for a scanning objective.
     */
    public boolean hasDiscoveredTarget(String objectiveId, String target) {
        if (discoveredTargets == null) return false;
        Set<String> targets = discoveredTargets.get(objectiveId);
        return targets != null && targets.contains(target);
    }

    /**
     * Adds a discovered target for a scanning objective.
     */
    public void addDiscoveredTarget(String objectiveId, String target) {
        if (discoveredTargets == null) {
            discoveredTargets = new HashMap<>();
        }
        // A set ignores repeats, so the count below is the number of distinct targets.
        discoveredTargets.computeIfAbsent(objectiveId, k -> new HashSet<>()).add(target);
    }

    /**
     * Gets the count of discovered targets for a scanning objective.
     */
    public int getDiscoveredTargetCount(String objectiveId) {
        if (discoveredTargets == null) return 0;
        Set<String> targets = discoveredTargets.get(objectiveId);
        return targets != null ? targets.size() : 0;
    }

    // ==================== PER-OBJECTIVE DELIVERY TRACKING ====================

    public void addDeliveredItem(String objectiveId, String itemId, int amount) {
        // Null keys and non-positive amounts are dropped without notice.
        if (objectiveId == null || itemId == null || amount <= 0) return;
        if (deliveredItems == null) deliveredItems = new HashMap<>();
        // merge adds to any earlier amount, e.g. delivering 3 and then 2 of one item records 5.
        deliveredItems
                .computeIfAbsent(objectiveId, k -> new HashMap<>())
                .merge(itemId, amount, Integer::sum);
    }

    public Map<String, Integer> getDeliveredItems(String objectiveId) {
        if (deliveredItems == null) return Map.of();
        Map<String, Integer> m = deliveredItems.get(objectiveId);
        // Immutable copy, so callers cannot change the stored counts.
        return m != null ? Map.copyOf(m) : Map.of();
    }

    // ==================== WAIT OBJECTIVE TRACKING ====================

    public Long getWaitUntil(String objectiveId) {
        // Null means no deadline was set for this objective, which is distinct from 0.
        return waitUntil != null ? waitUntil.get(objectiveId) : null;
    }

    public void setWaitUntil(String objectiveId, long epochMillis) {
        if (waitUntil == null) waitUntil = new HashMap<>();
        waitUntil.put(objectiveId, epochMillis);
    }

    // Getters and Setters
    public String getQuestId() {
        return questId;
    }

    public void setQuestId(String questId) {
        this.questId = questId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Map<String, Integer> getObjectiveProgress() {
        // Returns the live map, so changes write through to this progress.
        return objectiveProgress;
    }

    public void setObjectiveProgress(Map<String, Integer> objectiveProgress) {
        this.objectiveProgress = objectiveProgress;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isRewardsClaimed() {
        return rewardsClaimed;
    }

    public void setRewardsClaimed(boolean rewardsClaimed) {
        this.rewardsClaimed = rewardsClaimed;
    }

    /**
     * Gets the time elapsed since quest started (in milliseconds).
     */
    public long getElapsedTimeMs() {
        // For an instance whose startTime was never set this is the full current epoch millis.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Gets the total progress across all objectives.
     */
    public int getTotalProgress() {
        // Raw sum of all objective values, not a percentage.
        return objectiveProgress.values().stream().mapToInt(Integer::intValue).sum();
    }
}
