package com.draterel.quests.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.data.QuestServerStats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Admin configuration service with working copy pattern.
 * Allows editing config without immediately saving to file.
 */
public class AdminConfigService {

    /**
     * Logger name shared by every admin config message from this service.
     */
    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");
    /**
     * Pretty printing keeps export files readable and is also the form compared in
     * hasUnsavedChanges.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final QuestPlugin plugin;
    private final QuestConfig config;
    /**
     * Null means no edit session is open; getWorkingCopy loads it on demand.
     */
    private QuestConfig.ConfigData workingCopy;

    public AdminConfigService(QuestPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getQuestConfig();
    }

    // ========== WORKING COPY METHODS ==========

    /**
     * Load working copy from current config (deep copy via JSON).
     */
    public void loadWorkingCopy() {
        LOGGER.info("Loading working copy of config...");
        // Edits go to a separate copy so the live config stays untouched until saveChanges.
        QuestConfig.ConfigData original = config.getConfigData();

        if (original == null) {
            LOGGER.warning("Original config data is null, creating default");
            workingCopy = new QuestConfig.ConfigData();
            return;
        }

        // Deep copy via JSON serialization/deserialization
        String json = GSON.toJson(original);
        // A JSON round trip yields new nested objects and lists, so editing the copy never reaches
        // the original's fields.
        workingCopy = GSON.fromJson(json, QuestConfig.ConfigData.class);

        if (workingCopy == null) {
            LOGGER.warning("Failed to deserialize config, creating default");
            workingCopy = new QuestConfig.ConfigData();
        }

        // Ensure all nested objects are not null
        ensureWorkingCopyNotNull();
        LOGGER.info("Working copy loaded successfully");
    }

    /**
     * Get the current working copy (for editing).
     */
    public QuestConfig.ConfigData getWorkingCopy() {
        if (workingCopy == null) {
            // After discardChanges this reloads a fresh copy from the live config.
            loadWorkingCopy();
        }
        return workingCopy;
    }

    /**
     * Save working copy changes to the config file.
     */
    public void saveChanges() {
        if (workingCopy == null) {
            LOGGER.warning("No working copy to save");
            return;
        }

        LOGGER.info("Saving config changes...");

        try {
            // Apply working copy to actual config
            config.setConfigData(workingCopy);
            config.saveToFile();
            config.saveQuestDefinitions();
            config.saveStoryQuestDefinitions();
            config.saveChapters();
            config.saveDailyPool();
            config.saveWeeklyPool();
            // Index is rebuilt after the files are written so lookups reflect the saved
            // definitions.
            config.buildIndex();

            // Reload tier config from the saved tiers
            if (workingCopy.tierSystem != null && workingCopy.tierSystem.tiers != null) {
                // Tiers are applied from the working copy, which ensureWorkingCopyNotNull keeps
                // non-null while loaded.
                com.draterel.quests.config.TierConfig.getInstance()
                    .loadFromDefinitions(workingCopy.tierSystem.tiers);
            }

            // Reschedule resets with the new config
            if (plugin.getResetScheduler() != null) {
                // Reset times may have changed, so pending resets are rescheduled.
                plugin.getResetScheduler().reschedule();
            }

            LOGGER.info("Config changes saved successfully");
        } catch (Exception e) {
            // Any failure skips the remaining steps, and the working copy stays set so the edits
            // are not lost.
            LOGGER.log(Level.SEVERE, "Failed to save config", e);
        }
    }

    /**
     * Discard working copy changes; the next access reloads it from the config.
     */
    public void discardChanges() {
        LOGGER.info("Discarding config changes...");
        workingCopy = null;
    }

    /**
     * Check if there are unsaved changes in the working copy.
     */
    public boolean hasUnsavedChanges() {
        if (workingCopy == null) return false;

        // Compare JSON representations
        String originalJson = GSON.toJson(config.getConfigData());
        String workingJson = GSON.toJson(workingCopy);

        return !originalJson.equals(workingJson);
    }

    /**
     * Ensure all nested config objects are not null.
     */
    private void ensureWorkingCopyNotNull() {
        // A missing working copy is loaded first, so the tier methods can call this directly.
        if (workingCopy == null) {
            loadWorkingCopy();
        }
        if (workingCopy.streak == null) {
            workingCopy.streak = new QuestConfig.StreakConfig();
        }
        if (workingCopy.questItem == null) {
            workingCopy.questItem = new QuestConfig.QuestItemConfig();
        }
        if (workingCopy.questTracker == null) {
            workingCopy.questTracker = new QuestConfig.QuestTrackerConfig();
        }
        if (workingCopy.notifications == null) {
            workingCopy.notifications = new QuestConfig.NotificationConfig();
        }
        if (workingCopy.economy == null) {
            workingCopy.economy = new QuestConfig.EconomyConfig();
        }
        if (workingCopy.tierSystem == null) {
            workingCopy.tierSystem = new QuestConfig.TierSystemConfig();
        }
        // Checked after tierSystem so a freshly created TierSystemConfig also gets a list.
        if (workingCopy.tierSystem.tiers == null) {
            workingCopy.tierSystem.tiers = new ArrayList<>();
        }
        if (workingCopy.reroll == null) {
            workingCopy.reroll = new QuestConfig.RerollConfig();
        }
    }

    // ========== TIER MANAGEMENT ==========

    /**
     * Add a new tier to the working copy.
     */
    public void addTier(TierDefinition tier) {
        ensureWorkingCopyNotNull();
        workingCopy.tierSystem.tiers.add(tier);
    }

    /**
     * Update a tier in the working copy.
     */
    public void updateTier(int index, TierDefinition tier) {
        ensureWorkingCopyNotNull();
        // Out-of-range indexes are ignored without notice.
        if (index >= 0 && index < workingCopy.tierSystem.tiers.size()) {
            workingCopy.tierSystem.tiers.set(index, tier);
        }
    }

    /**
     * Remove a tier from the working copy.
     */
    public void removeTier(int index) {
        ensureWorkingCopyNotNull();
        if (index >= 0 && index < workingCopy.tierSystem.tiers.size()) {
            workingCopy.tierSystem.tiers.remove(index);
        }
    }

    /**
     * Get all tiers from working copy.
     */
    public List<TierDefinition> getTiers() {
        ensureWorkingCopyNotNull();
        // Returns the live list of the working copy, so changes made through it count as edits.
        return workingCopy.tierSystem.tiers;
    }

    // ========== IMPORT / EXPORT ==========

    /**
     * Export selected quests to JSON string.
     */
    public String exportQuests(List<String> questIds) {
        List<QuestDefinition> quests = new ArrayList<>();
        for (String id : questIds) {
            QuestDefinition quest = config.getQuestById(id);
            // Unknown ids are skipped without notice, and a repeated id exports the quest twice.
            if (quest != null) {
                quests.add(quest);
            }
        }

        Map<String, Object> wrapper = new HashMap<>();
        wrapper.put("_info", "Exported from Acme QuestBook");
        wrapper.put("_exportDate", java.time.LocalDate.now().toString());
        wrapper.put("quests", quests);

        return GSON.toJson(wrapper);
    }

    /**
     * Export selected chapters to JSON string.
     */
    public String exportChapters(List<String> chapterIds) {
        List<Chapter> chapters = new ArrayList<>();
        for (String id : chapterIds) {
            Chapter ch = config.getChapterById(id);
            if (ch != null) {
                chapters.add(ch);
            }
        }

        Map<String, Object> wrapper = new HashMap<>();
        wrapper.put("_info", "Exported from Acme QuestBook");
        wrapper.put("_exportDate", java.time.LocalDate.now().toString());
        wrapper.put("chapters", chapters);

        return GSON.toJson(wrapper);
    }

    /**
     * Export the COMPLETE quest pack: quests + chapters + daily/weekly pools.
     */
    public String exportAll() {
        // Insertion order keeps _info and _exportDate at the top of the file; the HashMap in the
        // other exports gives no such order.
        Map<String, Object> wrapper = new java.util.LinkedHashMap<>();
        wrapper.put("_info", "Complete Quest Pack - Exported from Acme QuestBook");
        wrapper.put("_exportDate", java.time.LocalDate.now().toString());
        wrapper.put("quests", config.getQuestDefinitions());
        wrapper.put("chapters", config.getChapters());
        wrapper.put("daily_pool", config.getDailyQuestPool());
        wrapper.put("weekly_pool", config.getWeeklyQuestPool());
        return GSON.toJson(wrapper);
    }

    /**
     * Export server stats to JSON string.
     */
    public String exportStats(QuestServerStats stats) {
        // Null stats export as an empty JSON object rather than failing.
        if (stats == null) return "{}";
        return GSON.toJson(stats);
    }

    /**
     * Write JSON content to a file in the custom folder.
     * Returns the written file path or null on error.
     */
    public Path exportToFile(String json, String filePrefix) {
        try {
            Path customFolder = config.getDataFolder().resolve("custom");
            Files.createDirectories(customFolder);

            // Generate unique filename
            String timestamp = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // The name has one-second resolution; a second export with the same prefix in that
            // second gets the same path and replaces the file.
            Path file = customFolder.resolve(filePrefix + "_" + timestamp + ".json");

            Files.writeString(file, json, java.nio.charset.StandardCharsets.UTF_8);
            LOGGER.info("Exported to " + file);
            return file;

        } catch (Exception e) {
            LOGGER.severe("Export failed: " + e.getMessage());
            // Callers must handle null, since every failure, including the folder creation, ends
            // here.
            return null;
        }
    }

    /**
     * Reload everything and count the quests and chapters added by it.
     * Returns count of newly added items.
     */
    public int importAndReload() {
        // Counts are read before reloadAll so the difference reflects only what the reload
        // changed.
        int beforeQuests = config.getQuestDefinitions().size();
        int beforeChapters = config.getChapters().size();

        plugin.reloadAll();

        int newQuests = config.getQuestDefinitions().size() - beforeQuests;
        int newChapters = config.getChapters().size() - beforeChapters;

        LOGGER.info("Import complete: " + newQuests + " new quests, " + newChapters + " new chapters");
        // Net change, so it goes negative when the reload drops items: 40 quests before and 38
        // after gives -2.
        return newQuests + newChapters;
    }
}
