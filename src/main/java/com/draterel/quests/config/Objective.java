package com.draterel.quests.config;

import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quest objective with support for i18n, multi-target, and hidden objectives.
 *
 * Supports multi-target objectives in two formats:
 * - Legacy: "target": "Zombie_Feral" (String)
 * - Multi-target: "targets": ["Zombie_Feral", "Zombie_Aberrant", "Zombie_Dark"] (List)
 *
 * Hidden objectives:
 * - Set "hidden": true to hide an objective by default
 * - A reveal condition specifies how it becomes visible
 */
public class Objective {

    private String id;
    private String type;           // kill, gather, craft, visit, boss, escort, interact, place, deliver, challenge
    private String target;         // Legacy single target, migrated into targets on first access
    private List<String> targets;  // Multi-target support - ANY match completes the objective
    /**
     * Defaults to 1, so a JSON objective with no count needs one unit of progress.
     */
    private int count = 1;
    private boolean consumeItems = false; // For gather objectives: if true, items are removed from inventory on completion (default false = just count)
    private String deliverTo;              // For deliver objectives: NPC id to deliver to
    private Map<String, String> description = new HashMap<>();

    // Hidden objective support
    private boolean hidden = false;
    private String revealCondition;      // Condition that makes a hidden objective visible
    private boolean revealOnFail = false; // Reveal this (hidden) objective when the quest fails
    private Map<String, String> failMessage = new HashMap<>(); // Custom fail message per language

    // Objective conditions - restrict where/when objective can be completed
    private ObjectiveConditions conditions;

    /**
     * Reference to parent quest ID for i18n lookup.
     * Set during loading, not persisted to JSON.
     */
    private transient String parentQuestId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /**
     * Get all targets this objective can be completed with.
     * Returns an empty list when no target is specified.
     * Handles both legacy single target and new multi-target format.
     */
    public List<String> getTargets() {
        // Lazy migration: convert legacy target to targets list
        if (targets == null && target != null) {
            // This mutates the object on read: the legacy value moves into the list and the field
            // is cleared, so the list becomes the only source.
            targets = new ArrayList<>();
            targets.add(target);
            // Clear the legacy field after migration to prevent re-migration
            target = null;
        }
        // When neither field is set, a new empty list comes back on every call; anything added to
        // it is not kept.
        return targets != null ? targets : new ArrayList<>();
    }

    /**
     * Set all targets.
     */
    public void setTargets(List<String> targets) {
        this.target = null; // Clear legacy
        this.targets = targets;
    }

    /**
     * Add a single target to the multi-target list.
     */
    public void addTarget(String t) {
        // targets can still be null here when neither field was ever set.
        getTargets(); // Force lazy migration
        if (targets == null) targets = new ArrayList<>();
        target = null;

        // Remove "any" when adding a specific target
        if (!"any".equals(t)) {
            // Adding a specific target drops the "any" wildcard, which would otherwise match
            // everything. Adding "any" keeps any specific targets already present.
            targets.remove("any");
        }

        // Duplicates are skipped by a case-sensitive check, although matching itself ignores case.
        if (!targets.contains(t)) {
            targets.add(t);
        }
    }

    /**
     * Remove a single target.
     */
    public void removeTarget(String t) {
        getTargets(); // Force lazy migration
        // Removing the last target leaves an empty list, which matchesTarget treats as matching
        // everything.
        if (targets != null) targets.remove(t);
    }

    /**
     * Legacy getter (for backwards compatibility).
     * Returns the single target, comma-separated list, or "any".
     */
    public String getTarget() {
        List<String> t = getTargets();
        if (t.isEmpty()) return "any";
        if (t.size() == 1) return t.get(0);
        // Return comma-separated list for backwards compatibility
        return String.join(", ", t);
    }

    /**
     * Legacy setter (for backwards compatibility).
     * Converts to single-target list.
     */
    public void setTarget(String target) {
        this.target = null;
        this.targets = new ArrayList<>();
        // null or empty clears all targets instead of storing an empty entry.
        if (target != null && !target.isEmpty()) {
            this.targets.add(target);
        }
    }

    /**
     * Get display-friendly target string.
     * E.g. "PlantFiber_Grass, Rock_Stone" for multi-target
     */
    public String getTargetDisplay() {
        List<String> t = getTargets();
        if (t.isEmpty()) return "any";
        return String.join(", ", t);
    }

    /**
     * Check if this objective has specific targets (not "any").
     * Returns false if the objective has empty targets or a single "any" wildcard.
     */
    public boolean hasTargets() {
        List<String> t = getTargets();
        if (t.isEmpty()) return false;
        // Check for "any" wildcard
        if (t.size() == 1 && "any".equals(t.get(0))) return false;
        return true;
    }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public Map<String, String> getDescription() { return description; }
    public void setDescription(Map<String, String> description) { this.description = description; }

    /**
     * Get description for language.
     * Fallback: Per-Entity Translations → Raw JSON → en-US
     */
    public String getDescription(String language) {
        // 1. Per-entity translations
        if (parentQuestId != null) {
            QuestI18n i18n = QuestI18n.getInstance();
            String key = "quest." + parentQuestId + ".obj." + id;
            // Key example: quest.q1.obj.o1. A translation that exists wins over the JSON map even
            // when that map has the requested language.
            if (i18n.has(key)) {
                return i18n.getForLanguage(key, language);
            }
        }
        // 2. Raw JSON with language fallback
        if (description != null && !description.isEmpty()) {
            // Order: requested language, then en-US, then an empty string.
            return description.getOrDefault(language, description.getOrDefault("en-US", ""));
        }
        return "";
    }

    // Hidden objective getters/setters

    /**
     * Check if this objective is hidden by default.
     * Hidden objectives are not shown to players until revealed.
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Get the condition that reveals this hidden objective.
     */
    public String getRevealCondition() {
        return revealCondition;
    }

    public void setRevealCondition(String revealCondition) {
        this.revealCondition = revealCondition;
    }

    /**
     * Check if this hidden objective should be revealed if the quest fails.
     */
    public boolean isRevealOnFail() {
        return revealOnFail;
    }

    public void setRevealOnFail(boolean revealOnFail) {
        this.revealOnFail = revealOnFail;
    }

    /**
     * Get the map of language codes to the custom fail message.
     * Can be null or empty if no custom message is set.
     */
    public Map<String, String> getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(Map<String, String> failMessage) {
        this.failMessage = failMessage;
    }

    /**
     * Get the custom fail message for a given language, with fallback to en-US.
     * Returns an empty string if no custom message is defined at all.
     */
    public String getFailMessage(String language) {
        // 1. Per-entity translations
        if (parentQuestId != null) {
            QuestI18n i18n = QuestI18n.getInstance();
            // Same lookup as getDescription, with a ".fail" suffix on the key.
            String key = "quest." + parentQuestId + ".obj." + id + ".fail";
            if (i18n.has(key)) {
                return i18n.getForLanguage(key, language);
            }
        }
        // 2. Raw JSON with language fallback
        if (failMessage != null && !failMessage.isEmpty()) {
            return failMessage.getOrDefault(language, failMessage.getOrDefault("en-US", ""));
        }
        return "";
    }

    /**
     * Get objective conditions for location/item/time restrictions.
     */
    public ObjectiveConditions getConditions() {
        return conditions;
    }

    public void setConditions(ObjectiveConditions conditions) {
        this.conditions = conditions;
    }

    /**
     * Set the parent quest ID for i18n lookup.
     */
    public void setParentQuestId(String parentQuestId) {
        this.parentQuestId = parentQuestId;
    }

    public String getParentQuestId() {
        return parentQuestId;
    }

    /**
     * Check if items should be consumed from inventory on objective completion.
     * Default: false.
     */
    public boolean isConsumeItems() {
        return consumeItems;
    }

    public void setConsumeItems(boolean consumeItems) {
        this.consumeItems = consumeItems;
    }

    /**
     * For delivery objectives ("deliver" type): the id of the target NPC
     * the items must be handed over to.
     */
    public String getDeliverTo() {
        return deliverTo;
    }

    public void setDeliverTo(String deliverTo) {
        this.deliverTo = deliverTo;
    }

    /**
     * Check if a delivery to the given NPC counts for this deliver objective.
     * Returns false if no deliver target is configured.
     */
    public boolean matchesDeliveryNpc(String npcId) {
        // Checked first, so an unset deliverTo never matches, unlike empty targets in
        // matchesTarget.
        if (deliverTo == null || deliverTo.isEmpty()) return false;
        if (npcId == null) return false;
        // deliverTo follows the same pattern rules, so "any" and wildcards are accepted.
        return matchesSingleTarget(deliverTo, npcId);
    }

    /**
     * Check if this objective matches the given target.
     * Supports:
     * - "any" wildcard (always true)
     * - "any_mob" = any target not containing "player"
     * - "any_player" = only targets containing "player"
     * - Prefix wildcard: "*_armor" matches "iron_armor", "gold_armor"
     * - Suffix wildcard: "iron_*" matches "iron_sword", "iron_armor"
     * - Exact match: "Zombie_Feral" matches "Zombie_Feral" (case-insensitive)
     * - Multi-target: matches if ANY target in the list matches
     * - Empty targets: matches ANY target (no restriction)
     */
    public boolean matchesTarget(String actualTarget) {
        List<String> t = getTargets();

        // Empty targets = matches anything (no restriction)
        if (t.isEmpty()) return true;

        if (actualTarget == null) return false;

        // Check if ANY target in the list matches
        for (String entry : t) {
            if (matchesSingleTarget(entry, actualTarget)) return true;
        }

        return false;
    }

    /**
     * Check if a single target pattern matches the actual target.
     */
    private boolean matchesSingleTarget(String target, String actualTarget) {
        // "any" wildcard - always matches
        if (target == null || "any".equals(target)) return true;

        // "any_mob" = any target that does not contain "player"
        if ("any_mob".equals(target) && !actualTarget.contains("player")) {
            return true;
        }

        // "any_player" = only player targets
        if ("any_player".equals(target) && actualTarget.contains("player")) {
            return true;
        }

        boolean startsWithWildcard = target.startsWith("*");
        boolean endsWithWildcard = target.endsWith("*");

        // Both * (contains): *armor*
        if (startsWithWildcard && endsWithWildcard && target.length() > 2) {
            String contains = target.substring(1, target.length() - 1).toLowerCase();
            return actualTarget.toLowerCase().contains(contains);
        }

        // Prefix wildcard: *_armor matches iron_armor, gold_armor
        if (startsWithWildcard) {
            // Example: "*_armor" becomes suffix "_armor", which matches "Iron_Armor" regardless of
            // case.
            String suffix = target.substring(1).toLowerCase();
            return actualTarget.toLowerCase().endsWith(suffix);
        }

        // Suffix wildcard: iron_* matches iron_sword, iron_armor
        if (endsWithWildcard) {
            String prefix = target.substring(0, target.length() - 1).toLowerCase();
            return actualTarget.toLowerCase().startsWith(prefix);
        }

        // Exact match (case-insensitive)
        if (target.equalsIgnoreCase(actualTarget)) return true;

        // Normalized comparison: ignore underscores (Rat_Test matches RatTest)
        String normalizedTarget = target.toLowerCase().replace("_", "");
        // Example: "Rat_Test" and "ratTest" both normalise to "rattest".
        String normalizedActual = actualTarget.toLowerCase().replace("_", "");
        return normalizedTarget.equals(normalizedActual);
    }

    /**
     * Get progress percentage (objective-level).
     * @param currentProgress Current progress count
     * @return Percentage capped at 100
     */
    public int getProgressPercent(int currentProgress) {
        if (count <= 0) return 100;
        // Integer division floors the result, e.g. progress 2 of count 3 gives 66.
        return Math.min(100, (currentProgress * 100) / count);
    }

    /**
     * Check if this objective is completed based on progress.
     * @param currentProgress Current progress count
     * @return true if completed
     */
    public boolean isComplete(int currentProgress) {
        // With count 0 or less, the objective is complete at zero progress.
        return currentProgress >= count;
    }

    @Override
    public String toString() {
        // Calling getTargets here can run the legacy migration.
        return "Objective{id='" + id + "', type='" + type + "', targets=" + getTargets() + ", count=" + count + "}";
    }

    /**
     * Objective-specific conditions for location/time/item restrictions.
     */
    public static class ObjectiveConditions {
        private String biome;
        private String zone;
        private String weather;
        private String timeOfDay;
        private String tool;           // Required tool
        private int minLevel;          // Minimum player level for this objective
        private String requiredBuff;   // Buff/status effect required

        public ObjectiveConditions() {
        }

        public String getBiome() {
            return biome;
        }

        public void setBiome(String biome) {
            this.biome = biome;
        }

        public String getZone() {
            return zone;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }

        public String getWeather() {
            return weather;
        }

        public void setWeather(String weather) {
            this.weather = weather;
        }

        public String getTimeOfDay() {
            return timeOfDay;
        }

        public void setTimeOfDay(String timeOfDay) {
            this.timeOfDay = timeOfDay;
        }

        public String getTool() {
            return tool;
        }

        public void setTool(String tool) {
            this.tool = tool;
        }

        public int getMinLevel() {
            return minLevel;
        }

        public void setMinLevel(int minLevel) {
            this.minLevel = minLevel;
        }

        public String getRequiredBuff() {
            return requiredBuff;
        }

        public void setRequiredBuff(String requiredBuff) {
            this.requiredBuff = requiredBuff;
        }

        /**
         * Check if any conditions are set (non-empty).
         */
        public boolean hasConditions() {
            // minLevel counts only when positive. For strings only null is checked, so an empty
            // string counts as a condition.
            return biome != null || zone != null || weather != null ||
                   timeOfDay != null || tool != null || minLevel > 0 || requiredBuff != null;
        }
    }
}
