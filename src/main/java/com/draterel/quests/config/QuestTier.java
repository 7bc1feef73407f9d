package com.draterel.quests.config;

/**
 * QuestTier - Defines quest tiers with difficulty scaling and reward multipliers.
 * <p>
 * Tiers represent increasing levels of challenge and reward for quests:
 * <ul>
 *   <li>{@link #COMMON} - Entry-level quests (1x rewards)</li>
 *   <li>{@link #RARE} - Slightly harder quests (2x rewards)</li>
 *   <li>{@link #EPIC} - Challenging quests (3x rewards)</li>
 *   <li>{@link #LEGENDARY} - Elite quests (5x rewards)</li>
 * </ul>
 */
public enum QuestTier {

    /**
     * Common tier - Entry-level quests with basic difficulty.
     * Color: Gray, Multiplier: 1x
     */
    COMMON("easy", 1.0, "#A0A0A0", "tier.common"),

    /**
     * Rare tier - Engaging quests that require some effort.
     * Color: Blue, Multiplier: 2x
     */
    RARE("medium", 2.0, "#4169E1", "tier.rare"),

    /**
     * Epic tier - Challenging quests for experienced players.
     * Color: Purple, Multiplier: 3x
     */
    EPIC("hard", 3.0, "#9932CC", "tier.epic"),

    /**
     * Legendary tier - Elite quests representing the ultimate challenge.
     * Color: Gold, Multiplier: 5x
     */
    LEGENDARY("legendary", 5.0, "#FFD700", "tier.legendary");

    /**
     * Matches the difficulty values used in quest configs: easy, medium, hard, legendary.
     */
    private final String difficulty;
    private final double rewardMultiplier;
    private final String color;
    private final String i18nKey;

    /**
     * Constructs a quest tier with its associated properties.
     *
     * @param difficulty the difficulty string used in quest configs
     * @param rewardMultiplier the reward multiplier for this tier
     * @param color the hex color code for display
     * @param i18nKey the internationalization key for the tier name
     */
    QuestTier(String difficulty, double rewardMultiplier, String color, String i18nKey) {
        this.difficulty = difficulty;
        this.rewardMultiplier = rewardMultiplier;
        this.color = color;
        this.i18nKey = i18nKey;
    }

    /**
     * Gets the difficulty string associated with this tier.
     *
     * @return the difficulty string (easy, medium, hard, legendary)
     */
    public String getDifficulty() {
        return difficulty;
    }

    /**
     * Gets the reward multiplier for this tier.
     *
     * @return the reward multiplier (1x to 5x)
     */
    public double getRewardMultiplier() {
        return rewardMultiplier;
    }

    /**
     * Gets the hex color code for this tier.
     * <p>
     * Used for UI display purposes to visually distinguish quest difficulties.
     *
     * @return the hex color code (e.g., "#FFD700")
     */
    public String getColor() {
        return color;
    }

    /**
     * Gets the internationalization key for this tier's display name.
     *
     * @return the i18n key (e.g., "tier.common", "tier.rare")
     */
    public String getI18nKey() {
        return i18nKey;
    }

    /**
     * Finds the QuestTier matching the given difficulty string.
     * <p>
     * The lookup is case-insensitive. If no match is found,
     * defaults to {@link #COMMON}.
     *
     * @param difficulty the difficulty string to look up
     * @return the matching QuestTier, or COMMON if not found
     */
    public static QuestTier fromDifficulty(String difficulty) {
        if (difficulty == null || difficulty.isEmpty()) {
            return COMMON;
        }

        // Lower-casing and trimming lets " Hard " match "hard".
        String normalized = difficulty.toLowerCase().trim();

        // Exact matches on the tier difficulty strings are tried first, then the aliases below.
        // Null, empty or unrecognised input, including typos, gives COMMON without any error.
        for (QuestTier tier : values()) {
            if (tier.difficulty.equals(normalized)) {
                return tier;
            }
        }

        // Check for alternative difficulty names
        switch (normalized) {
            case "normal":
            case "simple":
                return COMMON;
            case "uncommon":
            case "moderate":
                return RARE;
            case "difficult":
            case "challenging":
                return EPIC;
            case "extreme":
            case "mythic":
                return LEGENDARY;
            default:
                return COMMON;
        }
    }

    /**
     * Checks if this tier is at least as high as the given tier.
     *
     * @param other the tier to compare against
     * @return true if this tier >= other tier
     */
    public boolean isAtLeast(QuestTier other) {
        // Compares by declaration order, so reordering the constants changes every isAtLeast
        // result. For example, EPIC.isAtLeast(RARE) is true only because EPIC is declared after
        // RARE.
        return this.ordinal() >= other.ordinal();
    }

    /**
     * Gets the capitalized display name of this tier.
     *
     * @return the display name (e.g., "Common", "Rare", "Epic", "Legendary")
     */
    public String getDisplayName() {
        // Upper-case constant name to title case, for example LEGENDARY becomes "Legendary".
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
