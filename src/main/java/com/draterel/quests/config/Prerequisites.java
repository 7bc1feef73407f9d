/*
 * Holds what a player must have before a quest is open to them: completed quest ids, achievement
 * ids, a minimum level, a minimum level in a named MMOSkill category, custom conditions and fact
 * ids. Each list getter turns a null field, which a setter can store, into a fresh empty list, so
 * hasPrerequisites and getDisplayText read them without null checks. The static factories build
 * instances with one kind of requirement set, and the lists they install come from List.of and
 * cannot be changed.
 */
package com.draterel.quests.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Quest prerequisites configuration.
 * Defines what a player must have completed before accessing this quest.
 */
public class Prerequisites {

    /**
     * Quest IDs that must be completed first.
     */
    private List<String> quests = new ArrayList<>();

    /**
     * Achievement IDs that must be unlocked.
     */
    private List<String> achievements = new ArrayList<>();

    /**
     * Minimum player level required.
     */
    private int minLevel = 0;

    /**
     * Minimum MMOSkill level required.
     * If 0, no MMOSkill requirement.
     */
    private int minMmoSkillLevel = 0;

    /**
     * Which MMOSkill category to check.
     */
    private String mmoSkillRequired;

    /**
     * Optional custom conditions.
     */
    private List<CustomCondition> conditions = new ArrayList<>();

    /**
     * Quest fact ids the player must have.
     */
    private List<String> facts = new ArrayList<>();

    public Prerequisites() {
    }

    /**
     * Returns a new empty list when setQuests stored null, so anything added to that returned list
     * is not kept here.
     */
    public List<String> getQuests() {
        return quests != null ? quests : new ArrayList<>();
    }

    public void setQuests(List<String> quests) {
        this.quests = quests;
    }

    public List<String> getAchievements() {
        return achievements != null ? achievements : new ArrayList<>();
    }

    public void setAchievements(List<String> achievements) {
        this.achievements = achievements;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMinMmoSkillLevel() {
        return minMmoSkillLevel;
    }

    public void setMinMmoSkillLevel(int minMmoSkillLevel) {
        this.minMmoSkillLevel = minMmoSkillLevel;
    }

    public String getMmoSkillRequired() {
        return mmoSkillRequired;
    }

    public void setMmoSkillRequired(String mmoSkillRequired) {
        this.mmoSkillRequired = mmoSkillRequired;
    }

    public List<CustomCondition> getConditions() {
        return conditions != null ? conditions : new ArrayList<>();
    }

    public void setConditions(List<CustomCondition> conditions) {
        this.conditions = conditions;
    }

    public List<String> getFacts() {
        return facts != null ? facts : new ArrayList<>();
    }

    public void setFacts(List<String> facts) {
        this.facts = facts;
    }

    /**
     * Reads the field directly rather than through getFacts, so it is true only for a non-null,
     * non-empty list.
     */
    public boolean hasFactConditions() {
        return facts != null && !facts.isEmpty();
    }

    /**
     * Check if this quest has any prerequisites defined.
     */
    public boolean hasPrerequisites() {
        // True as soon as any one requirement is present; a level of 0 or below counts as no
        // requirement. Custom conditions and facts count here even though getDisplayText never
        // shows them.
        return !getQuests().isEmpty() ||
               !getAchievements().isEmpty() ||
               minLevel > 0 ||
               minMmoSkillLevel > 0 ||
               !getConditions().isEmpty() ||
               !getFacts().isEmpty();
    }

    /**
     * Get a human-readable description of prerequisites.
     */
    public String getDisplayText() {
        // Parts are joined in the fixed order quests, achievements, level, skill; for example
        // quests [a, b] with minLevel 5 gives "Complete: a, b, Level 5+". A quest whose only
        // requirements are conditions or facts still reads "None".
        List<String> parts = new ArrayList<>();

        if (!getQuests().isEmpty()) {
            parts.add("Complete: " + String.join(", ", getQuests()));
        }
        if (!getAchievements().isEmpty()) {
            parts.add("Achievements: " + String.join(", ", getAchievements()));
        }
        if (minLevel > 0) {
            parts.add("Level " + minLevel + "+");
        }
        // A skill level with no skill name is left out of the text, although hasPrerequisites
        // still counts it.
        if (minMmoSkillLevel > 0 && mmoSkillRequired != null) {
            parts.add(mmoSkillRequired + " Level " + minMmoSkillLevel + "+");
        }

        return parts.isEmpty() ? "None" : String.join(", ", parts);
    }

    @Override
    public String toString() {
        return "Prerequisites{" + getDisplayText() + "}";
    }

    /**
     * Factory methods for creating prerequisites programmatically.
     */
    public static Prerequisites none() {
        return new Prerequisites();
    }

    public static Prerequisites quest(String questId) {
        Prerequisites prereq = new Prerequisites();
        // List.of throws NullPointerException for a null id, and the list it returns rejects add
        // or remove made through getQuests.
        prereq.quests = List.of(questId);
        return prereq;
    }

    public static Prerequisites quests(String... questIds) {
        Prerequisites prereq = new Prerequisites();
        // A null array or null element throws NullPointerException; calling with no ids gives an
        // empty list, which hasPrerequisites treats as no requirement.
        prereq.quests = List.of(questIds);
        return prereq;
    }

    public static Prerequisites achievement(String achievementId) {
        Prerequisites prereq = new Prerequisites();
        prereq.achievements = List.of(achievementId);
        return prereq;
    }

    public static Prerequisites level(int minLevel) {
        Prerequisites prereq = new Prerequisites();
        prereq.minLevel = minLevel;
        return prereq;
    }

    /**
     * A minLevel of 0 or below leaves the skill name stored but ignored by both hasPrerequisites
     * and getDisplayText.
     */
    public static Prerequisites mmoSkill(String skill, int minLevel) {
        Prerequisites prereq = new Prerequisites();
        prereq.mmoSkillRequired = skill;
        prereq.minMmoSkillLevel = minLevel;
        return prereq;
    }

    /**
     * Custom condition, e.g. for permissions, items or zones.
     */
    public static class CustomCondition {
        private String type;   // "permission", "item", "zone", etc.
        private String value;
        private boolean negated; // If true, condition must NOT be met

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isNegated() {
            return negated;
        }

        public void setNegated(boolean negated) {
            this.negated = negated;
        }

        /**
         * Each of these factories leaves negated false, so the condition must be met; call
         * setNegated(true) afterwards to invert it.
         */
        public static CustomCondition permission(String permission) {
            CustomCondition cond = new CustomCondition();
            cond.type = "permission";
            cond.value = permission;
            return cond;
        }

        public static CustomCondition hasItem(String itemId) {
            CustomCondition cond = new CustomCondition();
            cond.type = "item";
            cond.value = itemId;
            return cond;
        }

        public static CustomCondition inZone(String zone) {
            CustomCondition cond = new CustomCondition();
            cond.type = "zone";
            cond.value = zone;
            return cond;
        }
    }
}
