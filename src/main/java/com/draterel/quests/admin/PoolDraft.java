package com.draterel.quests.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A daily/weekly rotation pool with per-entry weights — entry + weight are
 * kept in one object, so they cannot drift.
 */
public final class PoolDraft {

    public static final String DAILY = "daily";
    public static final String WEEKLY = "weekly";
    public static final int DEFAULT_WEIGHT = 1;

    private String id;
    private List<String> entries = new ArrayList<>();
    private Map<String, Integer> weights = new LinkedHashMap<>();

    /** No-arg constructor for deserialization. */
    private PoolDraft() {}

    public PoolDraft(String id) {
        this.id = id;
    }

    /** Builds from raw pool data — entries keep order (nulls and duplicates
     *  dropped), weights attach by id, missing weight → {@link #DEFAULT_WEIGHT}. */
    PoolDraft(String id, List<String> entries, Map<String, Integer> weights) {
        this(id);
        if (entries != null) {
            for (String e : entries) {
                if (e != null && !this.entries.contains(e)) this.entries.add(e);
            }
        }
        if (weights != null) {
            for (Map.Entry<String, Integer> w : weights.entrySet()) {
                // Null keys and values are skipped. Weights for ids not in entries are still kept.
                // Values are not clamped here, unlike in add and setWeight.
                if (w.getKey() != null && w.getValue() != null) {
                    this.weights.put(w.getKey(), w.getValue());
                }
            }
        }
    }

    public String id() {
        return id;
    }

    public boolean isDaily() {
        return DAILY.equals(id);
    }

    public List<String> ids() {
        return List.copyOf(entries);
    }

    public int size() {
        return entries.size();
    }

    public boolean contains(String questId) {
        return entries.contains(questId);
    }

    public int weight(String questId) {
        Integer w = weights.get(questId);
        // May return a negative value stored by the constructor. totalWeight clamps such values to
        // zero.
        return w != null ? w : DEFAULT_WEIGHT;
    }

    /** Sum of clamped weights — the denominator of the odds display
     *  (weight / totalWeight). */
    public int totalWeight() {
        int sum = 0;
        // For example, a=3, b=-2 and c with no weight (1) give 3+0+1 = 4.
        for (String e : entries) sum += Math.max(0, weight(e));
        return sum;
    }

    /** Sets a weight (clamped ≥ 0). No membership check — callers guard. */
    public void setWeight(String questId, int weight) {
        if (questId == null) return;
        weights.put(questId, Math.max(0, weight));
    }

    /** Adds a quest at the given weight; false when already present. */
    public boolean add(String questId, int weight) {
        if (questId == null || entries.contains(questId)) return false;
        entries.add(questId);
        weights.put(questId, Math.max(0, weight));
        return true;
    }

    /** Removes the entry AND its weight (no orphans in the draft). */
    public boolean remove(String questId) {
        // The weight is dropped even when the id is not an entry.
        weights.remove(questId);
        return entries.remove(questId);
    }

    public void clear() {
        entries.clear();
        weights.clear();
    }

    /** Renames an entry in place. No-op when old is absent; when new already
     *  belongs to the pool the old entry is dropped and its weight replaces
     *  the new id's. */
    void rename(String oldId, String newId) {
        int i = entries.indexOf(oldId);
        if (i < 0 || oldId.equals(newId)) return;
        Integer w = weights.remove(oldId);
        // When newId is already pooled, the old slot is removed and newId keeps its own position.
        if (entries.contains(newId)) {
            entries.remove(i);
        } else {
            entries.set(i, newId);
        }
        // If the old id had no explicit weight, newId keeps whatever weight it already had.
        if (w != null) weights.put(newId, w);
    }

    /** Live backing map, not a copy — read-only for callers. */
    Map<String, Integer> rawWeights() {
        return weights;
    }

    List<String> rawEntries() {
        return entries;
    }
}
