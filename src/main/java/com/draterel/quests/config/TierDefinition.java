package com.draterel.quests.config;

import com.draterel.quests.localization.QuestI18n;

import java.util.Map;

/**
 * Defines a single tier/difficulty level in the quest system.
 * Localization key: tier.{tierId}.name
 */
public class TierDefinition {

    private String id;              // Unique slug, e.g., "easy", "beginner", "sdr1"
    private String difficulty;      // Difficulty category (optional)
    private String color;           // Hex color for UI
    private double multiplier = 1.0;
    /**
     * Relative chance in TierConfig.selectRandomTier; 10 applies when the config gives none. The
     * ordinal below is transient, so it is not serialized and is assigned again on load.
     */
    private int weight = 10;

    // Localized names, used when the lang files have no entry
    private Map<String, String> name;

    // Sorting order (auto-assigned based on position in the list)
    private transient int ordinal = 0;

    // ==================== GETTERS ====================

    public String getId() {
        return id;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public String getColor() {
        // A missing color reads as white here, while toString shows the raw null.
        return color != null ? color : "#FFFFFF";
    }

    public double getMultiplier() {
        return multiplier;
    }

    public int getWeight() {
        return weight;
    }

    public Map<String, String> getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    // ==================== SETTERS ====================

    public void setId(String id) {
        this.id = id;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    // ==================== LOCALIZATION ====================

    /**
     * Gets the localized name for this tier.
     * Uses the generic tier.{id}.name key from the i18n system.
     * Falls back to config-defined names, then to capitalized ID.
     *
     * @param language The language code (e.g., "en", "de")
     * @return The localized name
     */
    public String getLocalizedName(String language) {
        // First try: tier.{id}.name in lang file
        QuestI18n i18n = QuestI18n.getInstance();
        // The key uses the id as stored, without lowercasing.
        String key = "tier." + id + ".name";
        if (i18n.has(key)) {
            // A lang file entry wins over the names in the config.
            return i18n.getForLanguage(key, language);
        }

        // Second try: name map defined in config
        if (name != null && !name.isEmpty()) {
            // Try exact language match
            if (name.containsKey(language)) {
                // language must be non-null once a name map exists, because contains below is
                // called on it. The match is exact and case-sensitive.
                return name.get(language);
            }
            // Try base language (e.g., "en" from "en-US")
            if (language.contains("-")) {
                // e.g. "en-US" becomes "en".
                String baseLanguage = language.split("-")[0];
                if (name.containsKey(baseLanguage)) {
                    return name.get(baseLanguage);
                }
            }
            // Fallback to English
            if (name.containsKey("en")) {
                // With no English entry, the next line returns whichever entry the map iterates
                // first, which for a HashMap has no fixed order.
                return name.get("en");
            }
            // Return first available
            return name.values().iterator().next();
        }

        // Final fallback: capitalize the ID
        return capitalize(id);
    }

    /**
     * Compares two tiers by ordinal.
     */
    public boolean isAtLeast(TierDefinition other) {
        // A later position in the tier list ranks higher, and equal ordinals count as at least.
        // other must be non-null.
        return this.ordinal >= other.ordinal;
    }

    /**
     * Capitalized display name (derived from ID, no localization).
     */
    public String getDisplayName() {
        return capitalize(id);
    }

    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        // e.g. "LEGENDARY" becomes "Legendary" and "very_hard" becomes "Very_hard".
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    @Override
    public String toString() {
        return "TierDefinition{" +
                "id='" + id + '\'' +
                ", difficulty='" + difficulty + '\'' +
                ", color='" + color + '\'' +
                ", multiplier=" + multiplier +
                ", weight=" + weight +
                '}';
    }
}
