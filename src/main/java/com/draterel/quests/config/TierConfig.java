/*
 * Holds the ordered list of quest tiers and resolves difficulty strings or tier ids to a
 * TierDefinition, falling back to a default tier when nothing matches. A shared instance is built
 * on first use with four built-in tiers, or is replaced through setInstance. loadFromDefinitions
 * swaps in configured tiers and falls back to the built-ins if none of them is valid. The
 * multiplier, color, name and weighted random helpers all read from the same list and maps, so
 * both loaders clear all three collections together before refilling them.
 */
package com.draterel.quests.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Configuration container for the tier system.
 *
 * Legacy and generic difficulty names are also supported and are
 * mapped onto the configured tiers.
 */
public class TierConfig {

    private static final Logger LOGGER = Logger.getLogger("QuestBook TierConfig");
    /**
     * Created on the first getInstance call unless setInstance supplied one first; setInstance
     * does not load defaults, so a config passed there keeps whatever tiers it already has.
     */
    private static TierConfig instance;

    // Tier definitions, plus lookups by id and by difficulty
    private final List<TierDefinition> tiers = new ArrayList<>();
    /**
     * Keys are lower-cased ids; a later tier with the same id replaces the earlier entry here,
     * while both stay in the tiers list.
     */
    private final Map<String, TierDefinition> tierById = new HashMap<>();
    /**
     * Keys are lower-cased difficulty names; a tier with a null or empty difficulty is reachable
     * only by id, and a repeated difficulty maps to the last tier that declared it.
     */
    private final Map<String, TierDefinition> tierByDifficulty = new HashMap<>();

    private TierDefinition defaultTier;
    private boolean enabled = true;
    private String language = "en";

    /**
     * Gets the singleton instance, creating it with default tiers if needed.
     */
    public static TierConfig getInstance() {
        if (instance == null) {
            instance = new TierConfig();
            instance.loadDefaults();
        }
        return instance;
    }

    /**
     * Sets the singleton instance.
     */
    public static void setInstance(TierConfig config) {
        instance = config;
    }

    /**
     * Loads the built-in default tier definitions.
     */
    public void loadDefaults() {
        tiers.clear();
        tierById.clear();
        tierByDifficulty.clear();

        // Order matters: createTier reads tiers.size() for the ordinal before addTier appends, so
        // these get ordinals 0 to 3, and their weights total 100.
        addTier(createTier("common", "easy", "#A0A0A0", 1.0, 50, "Common", "Gewöhnlich"));
        addTier(createTier("rare", "medium", "#4169E1", 2.0, 30, "Rare", "Selten"));
        addTier(createTier("epic", "hard", "#9932CC", 3.0, 15, "Epic", "Episch"));
        addTier(createTier("legendary", "legendary", "#FFD700", 5.0, 5, "Legendary", "Legendär"));

        defaultTier = tiers.get(0); // common

        LOGGER.info("Loaded default tier system with " + tiers.size() + " tiers");
    }

    /**
     * Loads tier definitions from a list, falling back to defaults if none are valid.
     */
    public void loadFromDefinitions(List<TierDefinition> definitions) {
        if (definitions == null || definitions.isEmpty()) {
            LOGGER.warning("No tier definitions provided, using defaults");
            loadDefaults();
            return;
        }

        tiers.clear();
        tierById.clear();
        tierByDifficulty.clear();

        int ordinal = 0;
        for (TierDefinition tier : definitions) {
            // A tier without an id is dropped and does not consume an ordinal, so ordinals stay
            // consecutive; for example, input [a, (no id), b] yields a=0 and b=1.
            if (tier.getId() == null || tier.getId().isEmpty()) {
                LOGGER.warning("Skipping tier with null/empty ID");
                continue;
            }

            tier.setOrdinal(ordinal++);
            addTier(tier);
        }

        if (tiers.isEmpty()) {
            LOGGER.warning("No valid tiers loaded, using defaults");
            loadDefaults();
            return;
        }

        // Default tier is the first one
        defaultTier = tiers.get(0);

        LOGGER.info("Loaded " + tiers.size() + " custom tiers from config");
    }

    private void addTier(TierDefinition tier) {
        tiers.add(tier);
        tierById.put(tier.getId().toLowerCase(), tier);

        if (tier.getDifficulty() != null && !tier.getDifficulty().isEmpty()) {
            tierByDifficulty.put(tier.getDifficulty().toLowerCase(), tier);
        }
    }

    private TierDefinition createTier(String id, String difficulty, String color,
                                       double multiplier, int weight,
                                       String nameEn, String nameDe) {
        TierDefinition tier = new TierDefinition();
        tier.setId(id);
        tier.setDifficulty(difficulty);
        tier.setColor(color);
        tier.setMultiplier(multiplier);
        tier.setWeight(weight);
        tier.setOrdinal(tiers.size());

        Map<String, String> names = new HashMap<>();
        names.put("en", nameEn);
        names.put("de", nameDe);
        tier.setName(names);

        return tier;
    }

    // ==================== ACCESSORS ====================

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List<TierDefinition> getAllTiers() {
        return Collections.unmodifiableList(tiers);
    }

    public TierDefinition getDefaultTier() {
        return defaultTier;
    }

    /**
     * Gets a tier by its ID.
     */
    public TierDefinition getTierById(String id) {
        if (id == null || id.isEmpty()) {
            return defaultTier;
        }
        // Unlike the difficulty lookup, the id is not trimmed, so " rare" falls through to the
        // default tier.
        return tierById.getOrDefault(id.toLowerCase(), defaultTier);
    }

    /**
     * Gets a tier by difficulty name.
     * Supports both configured difficulties and legacy difficulty names.
     */
    public TierDefinition getTierByDifficulty(String difficulty) {
        if (difficulty == null || difficulty.isEmpty()) {
            return defaultTier;
        }

        // For example, " EXPERT " becomes "expert", which has no direct entry, so getFallbackTier
        // maps it to "hard", which is the epic tier under the defaults.
        String normalized = difficulty.toLowerCase().trim();

        // Direct difficulty match
        if (tierByDifficulty.containsKey(normalized)) {
            return tierByDifficulty.get(normalized);
        }

        // Try to map legacy/generic difficulty names to tiers
        TierDefinition fallback = getFallbackTier(normalized);
        if (fallback != null) {
            return fallback;
        }

        return defaultTier;
    }

    /**
     * Maps legacy/generic difficulty names to actual tiers.
     */
    private TierDefinition getFallbackTier(String difficulty) {
        // Map common legacy names
        String mappedDifficulty = null;

        // An alias resolves only if some configured tier still uses the target difficulty name;
        // with custom tiers that lack "easy", "normal" returns null here and the caller uses the
        // default tier.
        switch (difficulty) {
            case "normal", "simple", "basic":
                mappedDifficulty = "easy";
                break;
            case "uncommon", "moderate", "challenging":
                mappedDifficulty = "medium";
                break;
            case "difficult", "very_hard", "expert":
                mappedDifficulty = "hard";
                break;
            case "extreme", "mythic", "artifact", "ancient":
                mappedDifficulty = "legendary";
                break;
        }

        if (mappedDifficulty != null && tierByDifficulty.containsKey(mappedDifficulty)) {
            return tierByDifficulty.get(mappedDifficulty);
        }

        return null;
    }

    /**
     * Gets the multiplier for a difficulty/tier.
     */
    public double getMultiplier(String difficulty) {
        return getTierByDifficulty(difficulty).getMultiplier();
    }

    /**
     * Gets the color for a difficulty/tier.
     */
    public String getColor(String difficulty) {
        return getTierByDifficulty(difficulty).getColor();
    }

    /**
     * Gets the localized name for a difficulty/tier.
     */
    public String getLocalizedName(String difficulty) {
        return getTierByDifficulty(difficulty).getLocalizedName(language);
    }

    /**
     * Selects a random tier based on weights.
     */
    public TierDefinition selectRandomTier(Random random) {
        if (tiers.isEmpty()) {
            return defaultTier;
        }

        // With the defaults the total is 100, and the loop below maps rolls 0-49 to common, 50-79
        // to rare, 80-94 to epic and 95-99 to legendary.
        int totalWeight = tiers.stream().mapToInt(TierDefinition::getWeight).sum();
        if (totalWeight <= 0) {
            // Random.nextInt needs a positive bound, so a zero or negative total picks a tier
            // uniformly by index instead.
            return tiers.get(random.nextInt(tiers.size()));
        }

        int roll = random.nextInt(totalWeight);
        int cumulative = 0;

        // Walks cumulative weights in list order and returns the first tier whose running total
        // exceeds the roll, so a tier with weight 0 is never chosen while the total is positive.
        for (TierDefinition tier : tiers) {
            cumulative += tier.getWeight();
            if (roll < cumulative) {
                return tier;
            }
        }

        return defaultTier;
    }

    /**
     * Selects a random tier using default random.
     */
    public TierDefinition selectRandomTier() {
        // Creates a new Random on each call; pass a seeded Random to get repeatable picks.
        return selectRandomTier(new Random());
    }

    // ==================== LEGACY COMPATIBILITY ====================

    /**
     * Legacy helper - gets QuestTier from difficulty string.
     * @deprecated Use getTierByDifficulty() instead
     */
    @Deprecated
    public QuestTier getQuestTier(String difficulty) {
        TierDefinition tier = getTierByDifficulty(difficulty);
        // getTierByDifficulty returns defaultTier here, which is null only when no tiers were ever
        // loaded, as with a new instance handed to setInstance.
        if (tier == null) {
            return QuestTier.COMMON;
        }

        // Map to legacy enum
        switch (tier.getId().toLowerCase()) {
            // The legacy enum is chosen by tier id, not by difficulty, so custom tiers with other
            // ids map to COMMON.
            case "rare":
                return QuestTier.RARE;
            case "epic":
                return QuestTier.EPIC;
            case "legendary":
                return QuestTier.LEGENDARY;
            default:
                return QuestTier.COMMON;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TierConfig{\n");
        sb.append("  enabled=").append(enabled).append(",\n");
        sb.append("  language='").append(language).append("',\n");
        sb.append("  tiers=[\n");
        for (TierDefinition tier : tiers) {
            sb.append("    ").append(tier).append(",\n");
        }
        sb.append("  ]\n}");
        return sb.toString();
    }
}
