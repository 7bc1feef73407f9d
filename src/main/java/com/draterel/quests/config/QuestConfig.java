package com.draterel.quests.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.core.api.CoreAPI;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.notification.ProgressThreshold;
import com.draterel.quests.service.AtomicFiles;
import com.draterel.quests.trigger.QuestTrigger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central configuration manager for the quest system.
 * Loads and manages all JSON configuration files.
 * <p>
 * Config files are organized into:
 * - configs/ - Main configuration files
 * - localization/ - Language files
 * - custom/ - Custom content (quests, chapters, pools)
 * - players/ - Per-player progress data
 * <p>
 * Lookup indices are rebuilt into fresh maps and published through volatile
 * fields, so reads during a reload see either the old or the new set.
 */
public class QuestConfig {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path dataFolder;
    private Path configsFolder;
    private Path customFolder;

    // Main config
    private ConfigData configData;

    // Quests and pools
    private List<QuestDefinition> questDefinitions = new ArrayList<>();
    private List<String> dailyQuestPool = new ArrayList<>();
    private List<String> weeklyQuestPool = new ArrayList<>();

    // Pool roll weights. An absent entry means weight 1
    private Map<String, Integer> dailyPoolWeights = new HashMap<>();
    private Map<String, Integer> weeklyPoolWeights = new HashMap<>();

    // Chapters
    private List<Chapter> chapters = new ArrayList<>();

    // Triggers
    private List<QuestTrigger> triggers = new ArrayList<>();

    // Base quest IDs loaded from default resources (excluding custom overrides)
    private Set<String> baseQuestIds = new HashSet<>();
    // Base story quest IDs from default resources
    private Set<String> baseStoryQuestIds = new HashSet<>();
    // Base chapter IDs from default resources
    private Set<String> baseChapterIds = new HashSet<>();

    // Pool contents from default resources (before custom pool overrides)
    private Set<String> basePoolDailyIds = new HashSet<>();
    private Set<String> basePoolWeeklyIds = new HashSet<>();

    // Pool IDs an admin removed, so migrateQuestsToPool never re-adds the quest.
    private Set<String> disabledDailyIds = new HashSet<>();
    private Set<String> disabledWeeklyIds = new HashSet<>();

    // Modified base chapter IDs (overridden in custom)
    private Set<String> modifiedBaseChapterIds = new HashSet<>();

    // Modified base quest IDs (overridden in custom_quests)
    private Set<String> modifiedBaseQuestIds = new HashSet<>();
    // Modified base story quest IDs (overridden in custom_story_quests)
    private Set<String> modifiedBaseStoryQuestIds = new HashSet<>();

    // Overridden quests and chapters that are neither base quests nor base
    // chapters (content pack entries); recorded for the origin label
    private Set<String> overriddenPackQuestIds = new HashSet<>();
    private Set<String> overriddenPackChapterIds = new HashSet<>();

    // Indices for fast lookup (volatile for lock-free reads during reload)
    private volatile Map<String, QuestDefinition> questById = new HashMap<>();
    private volatile Map<String, List<QuestDefinition>> questsByType = new HashMap<>();
    private volatile Map<String, List<QuestDefinition>> questsByCategory = new HashMap<>();
    private volatile Map<String, Chapter> chapterById = new HashMap<>();

    // Pack file name -> PackInfo (display name + color).
    private final Map<String, PackInfo> packInfoMap = new LinkedHashMap<>();

    // Objective type -> list of (questId, objectiveId, objective) refs for
    // direct lookup in event handlers instead of re-scanning all quests.
    // An ObjectiveRef lets the handler match the objective AND credit the quest
    // by id, so a shared objective id can no longer credit the wrong quest.
    // volatile for lock-free reads during reload (same pattern as questById).
    private volatile Map<String, List<ObjectiveRef>> objectivesByType = new HashMap<>();

    /**
     * A back-reference pairing an objective with the quest that owns it, so an
     * event handler can credit the matching objective of the exact quest.
     */
    public record ObjectiveRef(String questId, String objectiveId, Objective objective) {}

    /**
     * Creates a new QuestConfig with the specified data folder.
     *
     * @param dataFolder The root data folder
     */
    public QuestConfig(Path dataFolder) {
        this.dataFolder = dataFolder;
        // Until load runs, the getters read these defaults, and all lists and indices are empty.
        this.configData = new ConfigData();
    }

    /**
     * Loads all configuration from disk.
     */
    public void load() {
        loadInternal(false);
    }

    /**
     * Reloads all configuration from disk.
     */
    public void reload() {
        loadInternal(true);
    }

    private void loadInternal(boolean isReload) {
        // Order matters. config.json is read before localization because it supplies the language.
        // Legacy exports are moved before loadContent. buildIndex runs before the gone check and
        // validateConfig, both of which read questById. Pool migration runs before validation, so
        // added ids are checked too.
        if (dataFolder == null) {
            // Without a data folder nothing is read and the constructor's default ConfigData stays
            // in force. The folder fields stay null, so the save methods return early.
            LOGGER.warning("Data folder not set, using defaults");
            return;
        }

        // Set up folder paths
        this.configsFolder = dataFolder.resolve("configs");
        this.customFolder = dataFolder.resolve("custom");

        // Create folders if missing
        try {
            // A failure here is only logged, and the remaining steps still run.
            Files.createDirectories(dataFolder);
            Files.createDirectories(configsFolder);
            Files.createDirectories(customFolder);
            Files.createDirectories(dataFolder.resolve("localization"));
            Files.createDirectories(dataFolder.resolve("players"));
        } catch (IOException e) {
            LOGGER.severe("Failed to create config folders: " + e.getMessage());
        }

        // Extract defaults on first load (not on reload)
        if (!isReload) {
            // A reload never re-extracts, so a deleted or outdated default file is restored or
            // updated only on the next full load.
            extractDefaultConfigs();
        }

        // Load main config FIRST (the language is needed by localization)
        loadMainConfig();

        // Load localization
        loadLocalization();

        // On first load, move legacy panel exports out of custom/ before the
        // content is read. They are moved, not deleted.
        List<Path> movedExports = List.of();
        // Only on first load. On reload movedExports stays empty, so goneWarning has nothing to
        // compare.
        if (!isReload) {
            migrateToCustomSystem();
            movedExports = moveLegacyPanelExports();
        }

        // Load quest content
        loadContent();

        // Load triggers (reloadable)
        loadTriggers();

        // Build indices
        buildIndex();

        // After buildIndex - only now the quest and chapter ids are known
        String gone = LegacyPanelExports.goneWarning(movedExports, questById.keySet(), chapterById.keySet());
        // A null result means there is nothing to report.
        if (gone != null) {
            LOGGER.warning(gone);
        }

        // Migrate: add any quests with type "daily"/"weekly" that aren't in their pools yet
        migrateQuestsToPool();

        // Validate
        validateConfig();
    }

    /**
     * Extracts default config files from JAR resources to config folder.
     * <p>
     * config.json is only extracted when missing; the other default files are
     * extracted or updated from the JAR via {@link ConfigFileUpdate}.
     */
    private void extractDefaultConfigs() {
        // Main config (static - only extract if missing)
        Path configFile = dataFolder.resolve("config.json");
        if (!Files.exists(configFile)) {
            extractResource("config.json", configFile);
            if (CoreAPI.isDebug()) LOGGER.info("Extracted default config: config.json");
        }

        // Config files with versioning (auto-update on version change)
        String[] versionedFiles = {
            "quests.json",
            "story_quests.json",
            "chapters.json",
            "daily_pool.json",
            "weekly_pool.json",
            "quest_token_shop.json",
            "triggers.json"
        };

        for (String fileName : versionedFiles) {
            extractOrUpdateConfig(fileName, configsFolder.resolve(fileName));
        }

        // Copy custom examples
        String[] exampleFiles = {
            "custom_quests.json.example",
            "custom_story_quests.json.example",
            "custom_chapters.json.example",
            "custom_daily_pool.json.example",
            "custom_weekly_pool.json.example",
            "custom_quest_token_shop.json.example"
        };

        for (String exampleName : exampleFiles) {
            Path target = customFolder.resolve(exampleName);
            if (!Files.exists(target)) {
                extractResource("defaults/custom/" + exampleName, target);
            }
        }

        // Copy localization examples
        Path localizationFolder = dataFolder.resolve("localization");
        String[] locExamples = {
            "custom_en-US.json.example",
            "custom_de-DE.json.example"
        };

        for (String exampleName : locExamples) {
            Path target = localizationFolder.resolve(exampleName);
            if (!Files.exists(target)) {
                extractResource("defaults/localization/" + exampleName, target);
            }
        }
    }

    /**
     * Extracts or updates a config file from JAR resources via
     * {@link ConfigFileUpdate} and logs what happened. Failures are logged
     * and the existing file is kept.
     *
     * @param resourceName The JAR resource name (e.g., "quests.json")
     * @param targetPath   The target file path to write to
     */
    private void extractOrUpdateConfig(String resourceName, Path targetPath) {
        try {
            ConfigFileUpdate.Result r = ConfigFileUpdate.apply(
                    targetPath, readResource(resourceName), System::currentTimeMillis);
            if (r.action() == ConfigFileUpdate.Action.EXTRACTED && CoreAPI.isDebug()) {
                LOGGER.info("Extracted default config: " + resourceName);
            } else if (r.action() == ConfigFileUpdate.Action.UPDATED) {
                LOGGER.info("Updated " + resourceName + " from v" + r.fromVersion()
                        + " to v" + r.toVersion() + " (backup: " + r.backup().getFileName() + ")");
            }
        } catch (IOException | RuntimeException e) {
            // A failure is logged and the loop goes on with the remaining files.
            LOGGER.warning("Failed to update " + resourceName + ": " + e.getMessage());
        }
    }

    private byte[] readResource(String resourceName) {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourceName)) {
            // Returns null when the JAR lacks the resource or reading fails. That null is passed
            // on to ConfigFileUpdate.apply as it is.
            return is != null ? is.readAllBytes() : null;
        } catch (IOException e) {
            LOGGER.warning("Failed to read " + resourceName + " from the JAR: " + e.getMessage());
            return null;
        }
    }

    /**
     * Extracts a resource from JAR to file path.
     *
     * @param resourceName The JAR resource name (e.g., "config.json")
     * @param targetPath   The target file path to write to
     */
    private void extractResource(String resourceName, Path targetPath) {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourceName)) {
            if (is != null) {
                // Without REPLACE_EXISTING an existing target throws FileAlreadyExistsException,
                // which is logged below. A resource missing from the JAR is skipped silently.
                Files.copy(is, targetPath);
            }
        } catch (IOException e) {
            LOGGER.warning("Failed to extract " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * One-time migration to the custom content system. It only creates the
     * migration marker file; the contents of custom/ are left unchanged.
     */
    private void migrateToCustomSystem() {
        Path migrationMarker = dataFolder.resolve(".custom_migration_done");
        // The marker alone decides. Deleting it only recreates the marker, since nothing else is
        // migrated.
        if (Files.exists(migrationMarker)) {
            return; // Already migrated
        }
        if (CoreAPI.isDebug()) LOGGER.info("Starting custom system migration...");

        try {
            // Mark migration as done
            Files.createFile(migrationMarker);
            if (CoreAPI.isDebug()) LOGGER.info("Custom system migration marker created");
        } catch (IOException e) {
            LOGGER.warning("Failed to create migration marker: " + e.getMessage());
        }
    }

    /**
     * Loads localization files.
     */
    private void loadLocalization() {
        // Get language from configData (set by loadMainConfig) or default to en-US
        String language = configData != null ? configData.language : "en-US";
        QuestI18n.getInstance().load(language, dataFolder);
    }

    /**
     * Loads the main config.json.
     * <p>
     * The config file is loaded from the data folder, where it has been copied
     * by extractDefaultConfigs(); if it is missing, the JAR resource is read.
     */
    private void loadMainConfig() {
        var configFile = dataFolder.resolve("config.json");

        // Try loading from file first (after extractDefaultConfigs() has run)
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, and the previous configData then stays.
                // Keys missing from the JSON keep the ConfigData field initializers, but an
                // explicit null overrides them; ensureConfigNotNull repairs that.
                var loaded = GSON.fromJson(reader, ConfigData.class);
                if (loaded != null) {
                    this.configData = loaded;
                    if (CoreAPI.isDebug()) LOGGER.info("Main config loaded from file");
                }
            } catch (Exception e) {
                // On a parse error the previous configData is kept. On first load that is the
                // defaults; on reload it is the last good file.
                LOGGER.warning("Failed to load config.json from file: " + e.getMessage());
            }
        } else {
            // Fallback: Load directly from JAR (should not happen in normal flow)
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("config.json");
                Reader reader = is != null ? new InputStreamReader(is, StandardCharsets.UTF_8) : null) {
                if (reader != null) {
                    var loaded = GSON.fromJson(reader, ConfigData.class);
                    if (loaded != null) {
                        this.configData = loaded;
                        if (CoreAPI.isDebug()) LOGGER.info("Main config loaded from JAR resources");
                    }
                } else if (CoreAPI.isDebug()) LOGGER.info("No config.json in JAR, using defaults");
            } catch (Exception e) {
                LOGGER.warning("Failed to load config.json from JAR: " + e.getMessage());
            }
        }

        // This runs before the test-config migration. By then an interval below 10 is already 300,
        // and nested sections are filled before saveToFile writes them.
        ensureConfigNotNull();
        migrateShippedTestConfig(configFile);
    }

    /**
     * Heals installs that still have the shipped test config.json (recognized by
     * the "TEST CONFIG" marker) with debug on or a one-minute save interval:
     * backs the file up, turns debug off, raises a 60 s save interval to 300 s
     * and saves, keeping everything else.
     */
    private void migrateShippedTestConfig(Path configFile) {
        try {
            if (!Files.exists(configFile)) return;
            String raw = Files.readString(configFile, StandardCharsets.UTF_8);
            // The marker is matched anywhere in the raw text, not in a specific field.
            if (!raw.contains(TEST_CONFIG_MARKER)) return;
            // Go on only when the marker is present and either debug is on or the interval is
            // exactly 60. A marked file with debug off and any other interval is left alone.
            if (!configData.debug && configData.saveIntervalSeconds != 60) return;

            // Preserve the file before we rewrite it.
            Path backup = configFile.resolveSibling("config.json.backup-testconfig");
            // The backup name is fixed, so a later run replaces the previous backup.
            Files.copy(configFile, backup, StandardCopyOption.REPLACE_EXISTING);

            configData.debug = false;
            // Debug is always turned off. The interval is raised only when it is exactly 60, so
            // for example 120 stays 120.
            if (configData.saveIntervalSeconds == 60) configData.saveIntervalSeconds = 300;
            // Writes the whole in-memory ConfigData. Keys absent from the file come back with
            // their default values, and sections set to null come back filled.
            saveToFile();
            LOGGER.info("Migrated the shipped test config.json (debug off, save interval 300 s). Backup: "
                + backup.getFileName());
        } catch (Exception e) {
            LOGGER.warning("Could not migrate shipped test config: " + e.getMessage());
        }
    }

    private static final String TEST_CONFIG_MARKER = "=== TEST CONFIG";

    /**
     * Loads all quest content files, content folders and admin files.
     * Delegates the merge and the override detection to
     * {@link ContentFiles#merge}.
     */
    private void loadContent() {
        // The underlay is read even when the master switch is off; only custom/ is skipped.
        ContentFiles.Underlay underlay = ContentFiles.readUnderlay(
                dataFolder, configData, getClass().getClassLoader(), LOGGER::warning);

        // Master switch: when off, custom/ is not read
        ContentFiles.CustomLayer custom = isUseCustomContent()
                ? ContentFiles.readCustom(customFolder, LOGGER::warning)
                : new ContentFiles.CustomLayer();
        ContentFiles.Merged merged = ContentFiles.merge(underlay, custom);

        Set<String> baseQuests = new HashSet<>(underlay.baseQuestIds);
        Set<String> baseStory = new HashSet<>(underlay.baseStoryQuestIds);
        Set<String> modifiedBase = new HashSet<>();
        Set<String> modifiedStory = new HashSet<>();
        Set<String> overriddenPack = new HashSet<>();
        // Story base ids are checked first, so an id in both base sets counts as a modified story
        // quest. Ids in neither set are content pack quests overridden in custom/.
        for (String id : merged.overriddenQuests) {
            if (baseStory.contains(id)) modifiedStory.add(id);
            else if (baseQuests.contains(id)) modifiedBase.add(id);
            else overriddenPack.add(id); // pack quest, admin override in custom/
        }

        Set<String> baseChapters = new HashSet<>(underlay.baseChapterIds);
        Set<String> modifiedChapters = new HashSet<>();
        Set<String> overriddenPackChapters = new HashSet<>();
        for (String id : merged.overriddenChapters) {
            if (baseChapters.contains(id)) modifiedChapters.add(id);
            else overriddenPackChapters.add(id);
        }

        // Projection into the accessor fields
        this.questDefinitions = new ArrayList<>(merged.quests);
        this.baseQuestIds = baseQuests;
        this.baseStoryQuestIds = baseStory;
        this.modifiedBaseQuestIds = modifiedBase;
        this.modifiedBaseStoryQuestIds = modifiedStory;
        this.overriddenPackQuestIds = overriddenPack;

        this.chapters = new ArrayList<>(merged.chapters);
        this.baseChapterIds = baseChapters;
        this.modifiedBaseChapterIds = modifiedChapters;
        this.overriddenPackChapterIds = overriddenPackChapters;

        // The fields get copies, so edits made through the getters do not reach the merge result
        // objects.
        this.dailyQuestPool = new ArrayList<>(merged.daily.ids);
        this.dailyPoolWeights = new HashMap<>(merged.daily.weights);
        this.weeklyQuestPool = new ArrayList<>(merged.weekly.ids);
        this.weeklyPoolWeights = new HashMap<>(merged.weekly.weights);
        this.basePoolDailyIds = new HashSet<>(underlay.daily.ids);
        this.basePoolWeeklyIds = new HashSet<>(underlay.weekly.ids);
        this.disabledDailyIds = new HashSet<>(merged.disabledDaily);
        this.disabledWeeklyIds = new HashSet<>(merged.disabledWeekly);

        // Pack display info - map refilled on every load/reload
        this.packInfoMap.clear();
        // This map is final and refilled in place rather than swapped, so a reader during a reload
        // can briefly see it empty or partly filled.
        this.packInfoMap.putAll(underlay.packInfo);

        // Add defaults if no quests loaded
        if (questDefinitions.isEmpty() && configData.loadDefaultQuests) {
            LOGGER.warning("No quest definitions loaded! Creating defaults...");
            questDefinitions = createDefaultQuests();
        }

        LOGGER.info("Loaded " + questDefinitions.size() + " quest definitions ("
                + baseQuests.size() + " base, " + baseStory.size() + " story base, "
                + underlay.questPack.size() + " from packs, "
                + custom.quests.size() + " admin copies)");
        LOGGER.info("Total chapters: " + chapters.size() + " (" + baseChapters.size() + " base)");
        LOGGER.info("Loaded " + dailyQuestPool.size() + " quests in daily pool, "
                + weeklyQuestPool.size() + " in weekly pool");

        // While off, admin changes are ignored - warn once per (re)load
        if (!isUseCustomContent()) {
            LOGGER.warning("useCustomContent=false: pack files and admin changes in custom/ "
                    + "are not loaded, and the admin cannot save content until it is switched "
                    + "on again");
        }
    }

    /**
     * Moves legacy panel-export files out of custom/ into exports/legacy-panel
     * before the content is loaded. Files are moved, not deleted.
     */
    private List<Path> moveLegacyPanelExports() {
        return LegacyPanelExports.move(customFolder,
                dataFolder.resolve("exports").resolve("legacy-panel"),
                LOGGER::info, LOGGER::warning);
    }

    /**
     * Loads trigger definitions from configs folder (only default, no custom triggers).
     */
    private void loadTriggers() {
        var triggersFile = configsFolder.resolve("triggers.json");
        boolean loaded = false;

        // Try loading from file first (after extractDefaultConfigs() has run)
        if (Files.exists(triggersFile)) {
            try (Reader reader = Files.newBufferedReader(triggersFile, StandardCharsets.UTF_8)) {
                var wrapper = GSON.fromJson(reader, TriggersWrapper.class);
                if (wrapper != null && wrapper.triggers != null) {
                    // Replace the list (triggers.json is source of truth)
                    this.triggers = wrapper.triggers;
                    if (CoreAPI.isDebug()) LOGGER.info("Loaded " + triggers.size() + " triggers from file");
                    loaded = true;
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to load triggers.json from file: " + e.getMessage());
            }
        }

        // Fallback: Load directly from JAR
        if (!loaded) {
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("triggers.json");
                Reader reader = is != null ? new InputStreamReader(is, StandardCharsets.UTF_8) : null) {
                if (reader != null) {
                    var wrapper = GSON.fromJson(reader, TriggersWrapper.class);
                    if (wrapper != null && wrapper.triggers != null) {
                        this.triggers = wrapper.triggers;
                        if (CoreAPI.isDebug()) LOGGER.info("Loaded " + triggers.size() + " triggers from JAR");
                        loaded = true;
                    }
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to load triggers.json from JAR: " + e.getMessage());
            }
        }

        if (!loaded) {
            LOGGER.fine("No triggers.json found - using quest-embedded triggers only");
        }
    }

    /**
     * Auto-adds quests with type "daily" or "weekly" to their respective pools
     * if they're not already listed and not disabled by an admin.
     */
    private void migrateQuestsToPool() {
        // Runs on every load and reload. Ids an admin disabled are never re-added.
        List<String> dailyAdds = ContentFiles.missingFromPool(
                questDefinitions, "daily", dailyQuestPool, disabledDailyIds);
        List<String> weeklyAdds = ContentFiles.missingFromPool(
                questDefinitions, "weekly", weeklyQuestPool, disabledWeeklyIds);
        // The in-memory pools grow even when the save below is refused because useCustomContent is
        // off. The additions are then rebuilt on each load instead of being persisted.
        dailyQuestPool.addAll(dailyAdds);
        weeklyQuestPool.addAll(weeklyAdds);

        if (!dailyAdds.isEmpty()) {
            // Only the pool that actually changed is written.
            saveDailyPool();
            LOGGER.info("Pool migration: added " + dailyAdds.size()
                    + " daily quests to daily pool");
        }
        if (!weeklyAdds.isEmpty()) {
            saveWeeklyPool();
            LOGGER.info("Pool migration: added " + weeklyAdds.size()
                    + " weekly quests to weekly pool");
        }
    }

    /**
     * Builds lookup indices for quests and chapters.
     * <p>
     * Uses local temporary maps and volatile writes at the end so that
     * concurrent readers (e.g., during reload()) never see a half-built index.
     */
    public void buildIndex() {
        final Map<String, QuestDefinition> questById = new HashMap<>();
        final Map<String, List<QuestDefinition>> questsByType = new HashMap<>();
        final Map<String, List<QuestDefinition>> questsByCategory = new HashMap<>();
        final Map<String, Chapter> chapterById = new HashMap<>();
        final Map<String, List<ObjectiveRef>> objectivesByType = new HashMap<>();

        // Quests with a null or empty id are left out of the three quest indices but remain in
        // questDefinitions. The objective loops below skip only a null id.
        for (QuestDefinition quest : questDefinitions) {
            if (quest.getId() == null || quest.getId().isEmpty()) {
                LOGGER.warning("Quest with null/empty ID found - skipping");
                continue;
            }

            // Log story quests being indexed
            if ("story".equals(quest.getType()) && CoreAPI.isDebug()) {
                var prereqs = quest.getPrerequisites();
                if (prereqs != null) {
                    LOGGER.info("[BuildIndex] Story quest '" + quest.getId() + "' has prerequisites: " + prereqs.getQuests());
                } else {
                    LOGGER.info("[BuildIndex] Story quest '" + quest.getId() + "' has NO prerequisites (null)");
                }
            }

            // A later quest with the same id replaces the earlier one in questById, while both
            // stay in the type and category lists below.
            questById.put(quest.getId(), quest);

            // Index by type
            String type = quest.getType() != null ? quest.getType() : "side";
            // A null type is indexed as "side" only here; the quest itself keeps null. The same
            // applies to a null category and "misc" below.
            questsByType.computeIfAbsent(type, k -> new ArrayList<>()).add(quest);

            // Index by category
            String category = quest.getCategory() != null ? quest.getCategory() : "misc";
            questsByCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(quest);
        }

        // Index objectives by type (with quest reference for safety)
        for (QuestDefinition quest : questDefinitions) {
            if (quest.getId() == null || quest.getObjectives() == null) continue;
            for (Objective obj : quest.getObjectives()) {
                if (obj.getType() == null || obj.getId() == null) continue;
                String type = normalizeObjectiveType(obj.getType());
                // The objective object itself is rewritten, so every lookup through
                // getObjectivesByType must use the normalized form. Objectives with a null type or
                // id stay out of this index but still get a parent id below.
                obj.setType(type); // Normalize in place too
                objectivesByType.computeIfAbsent(type, k -> new ArrayList<>())
                    .add(new ObjectiveRef(quest.getId(), obj.getId(), obj));
            }
        }

        // Inject parentQuestId into all objectives
        for (QuestDefinition quest : questDefinitions) {
            if (quest.getId() == null || quest.getObjectives() == null) continue;
            for (Objective obj : quest.getObjectives()) {
                // Set on every objective, including those the type index above skipped.
                obj.setParentQuestId(quest.getId());
            }
        }

        // Index chapters
        for (Chapter chapter : chapters) {
            // Chapters with a null id stay in the chapters list but cannot be looked up. For a
            // duplicate id the later chapter wins.
            if (chapter.getId() != null) {
                chapterById.put(chapter.getId(), chapter);
            }
        }

        // Swap: all fields updated together via volatile writes
        this.questById = questById;
        this.questsByType = questsByType;
        this.questsByCategory = questsByCategory;
        this.chapterById = chapterById;
        this.objectivesByType = objectivesByType;

        LOGGER.fine("Index built: " + questById.size() + " quests, " +
            objectivesByType.size() + " objective types, " +
            chapterById.size() + " chapters indexed");
    }

    /**
     * Validates the configuration for consistency.
     */
    private void validateConfig() {
        // Runs after buildIndex and pool migration, so it checks the final pools against
        // questById. Errors are only logged and never stop loading.
        int errors = 0;

        // Validate quest pools reference existing quests
        for (String questId : dailyQuestPool) {
            if (!questById.containsKey(questId)) {
                LOGGER.warning("Daily pool contains unknown quest: " + questId);
                errors++;
            }
        }

        for (String questId : weeklyQuestPool) {
            if (!questById.containsKey(questId)) {
                LOGGER.warning("Weekly pool contains unknown quest: " + questId);
                errors++;
            }
        }

        // Validate quest objectives and prerequisites
        for (QuestDefinition quest : questDefinitions) {
            if (quest.getObjectives() == null || quest.getObjectives().isEmpty()) {
                LOGGER.warning("Quest " + quest.getId() + " has no objectives");
                errors++;
            }

            if (quest.getPrerequisites() != null) {
                for (String prereq : quest.getPrerequisites().getQuests()) {
                    if (!questById.containsKey(prereq)) {
                        LOGGER.warning("Quest " + quest.getId() + " has unknown prerequisite: " + prereq);
                        errors++;
                    }
                }
            }
        }

        if (errors > 0) {
            LOGGER.warning("Config validation found " + errors + " errors");
        } else {
            LOGGER.info("Config validation passed");
        }
    }

    /**
     * Ensures the config data is never null after loading.
     * This prevents NullPointerExceptions when accessing nested config fields.
     */
    private void ensureConfigNotNull() {
        // Top-level config should never be null, but check anyway
        if (configData == null) {
            // Reached only through setConfigData(null), because loading never assigns a null
            // result.
            configData = new ConfigData();
        }
        // Nested configs - defaults should ensure these are set, but check anyway
        if (configData.streak == null) configData.streak = new StreakConfig();
        if (configData.questItem == null) configData.questItem = new QuestItemConfig();
        if (configData.questTracker == null) configData.questTracker = new QuestTrackerConfig();
        if (configData.notifications == null) configData.notifications = new NotificationConfig();
        if (configData.economy == null) configData.economy = new EconomyConfig();
        if (configData.tierSystem == null) configData.tierSystem = new TierSystemConfig();
        if (configData.reroll == null) configData.reroll = new RerollConfig();
        // Nested economy config
        if (configData.economy.tokenEarnings == null) configData.economy.tokenEarnings = new QuestTokenEarnings();
        // Nested streak config
        if (configData.streak.milestones == null) configData.streak.milestones = new ArrayList<>();
        // Clamp the progress threshold -- guards against a misconfigured config.json.
        configData.notifications.progressThreshold =
                ProgressThreshold.clamp(configData.notifications.progressThreshold);
        // Save intervals below 10 seconds fall back to 300 seconds
        if (configData.saveIntervalSeconds < 10) {
            // Example: 5 becomes 300, while 10 is kept.
            configData.saveIntervalSeconds = 300;
        }
        // Tier system config
        if (configData.tierSystem.tiers == null) configData.tierSystem.tiers = new ArrayList<>();
        // Initialize TierConfig singleton
        initializeTierConfig();
    }

    /**
     * Initializes the TierConfig singleton from the loaded configData.
     * If no custom tiers are defined in config, loads built-in defaults.
     */
    private void initializeTierConfig() {
        TierConfig tierConfig = TierConfig.getInstance();
        tierConfig.setEnabled(configData.tierSystem.enabled);
        // The region part is dropped. "de-DE" gives "de", a value without a dash is used whole,
        // and a null language gives "en".
        tierConfig.setLanguage(configData.language != null ? configData.language.split("-")[0] : "en");

        // A non-empty tier list replaces the built-in defaults entirely rather than adding to
        // them.
        if (configData.tierSystem.tiers != null && !configData.tierSystem.tiers.isEmpty()) {
            // Load custom tiers from config
            tierConfig.loadFromDefinitions(configData.tierSystem.tiers);
            if (CoreAPI.isDebug()) LOGGER.info("Loaded " + configData.tierSystem.tiers.size() + " custom tiers from config");
        } else {
            // Use built-in defaults
            tierConfig.loadDefaults();
            if (CoreAPI.isDebug()) LOGGER.info("No custom tiers in config, using defaults");
        }
    }

    /**
     * Creates default quests when no quests are loaded.
     *
     * @return List of default quest definitions
     */
    private List<QuestDefinition> createDefaultQuests() {
        // These quests are typed daily and weekly, so the pool migration adds them to the pools
        // and saves the custom pool files.
        List<QuestDefinition> quests = new ArrayList<>();

        // Example daily quest
        QuestDefinition dailyMineStone = new QuestDefinition();
        dailyMineStone.setId("daily_mine_stone");
        dailyMineStone.setType("daily");
        dailyMineStone.setCategory("mining");
        dailyMineStone.setDifficulty("easy");
        dailyMineStone.setName(Map.of("en-US", "Mining Basics", "de-DE", "Bergbau-Grundlagen"));
        dailyMineStone.setDescription(Map.of("en-US", "Mine 50 stone blocks", "de-DE", "Baue 50 Steinbloecke ab"));

        var stoneObjective = new Objective();
        stoneObjective.setId("mine_stone");
        stoneObjective.setType("blocks_mined");
        stoneObjective.setTargets(List.of("Rock_*"));
        stoneObjective.setCount(50);
        dailyMineStone.setObjectives(List.of(stoneObjective));

        var stoneReward = new Reward();
        stoneReward.setType("item");
        stoneReward.setItemId("Ore_Iron");
        stoneReward.setAmount(3);
        dailyMineStone.setRewards(List.of(stoneReward));

        quests.add(dailyMineStone);

        // Example weekly quest
        QuestDefinition weeklyMiner = new QuestDefinition();
        weeklyMiner.setId("weekly_master_miner");
        weeklyMiner.setType("weekly");
        weeklyMiner.setCategory("mining");
        weeklyMiner.setDifficulty("hard");
        weeklyMiner.setName(Map.of("en-US", "Master Miner", "de-DE", "Meister-Bergarbeiter"));
        weeklyMiner.setDescription(Map.of("en-US", "Mine 500 blocks total", "de-DE", "Baue insgesamt 500 Bloecke ab"));

        var weeklyObjective = new Objective();
        weeklyObjective.setId("mine_total");
        weeklyObjective.setType("blocks_mined");
        weeklyObjective.setTargets(List.of("any"));
        weeklyObjective.setCount(500);
        weeklyMiner.setObjectives(List.of(weeklyObjective));

        var weeklyReward = new Reward();
        weeklyReward.setType("lootbag");
        weeklyReward.setLootbagId("mining_weekly_reward");
        weeklyMiner.setRewards(List.of(weeklyReward));

        quests.add(weeklyMiner);

        return quests;
    }

    // === Getters ===

    /**
     * Gets the data folder path.
     *
     * @return The data folder path
     */
    public Path getDataFolder() {
        return dataFolder;
    }

    /**
     * Gets all quest definitions.
     *
     * @return List of all quest definitions
     */
    public List<QuestDefinition> getQuestDefinitions() {
        // The live list is returned. A reload replaces it wholesale, so a reference held across a
        // reload keeps the old quests.
        return questDefinitions;
    }

    /**
     * Gets the daily quest pool.
     *
     * @return List of daily quest IDs
     */
    public List<String> getDailyQuestPool() {
        // This is the live list: migrateQuestsToPool appends to it, and livePool reads it when
        // saving.
        return dailyQuestPool;
    }

    /**
     * Gets the weekly quest pool.
     *
     * @return List of weekly quest IDs
     */
    public List<String> getWeeklyQuestPool() {
        return weeklyQuestPool;
    }

    /**
     * Weight a pool entry is rolled with; 1 when the pool file sets none.
     */
    public int getPoolWeight(String questId, boolean isDaily) {
        Map<String, Integer> wm = isDaily ? dailyPoolWeights : weeklyPoolWeights;
        // Example: a pool file that lists an id without a weight rolls it with weight 1.
        return wm.getOrDefault(questId, 1);
    }

    /**
     * Gets a quest definition by ID.
     *
     * @param id The quest ID
     * @return The quest definition, or null if not found
     */
    public QuestDefinition getQuestById(String id) {
        return questById.get(id);
    }

    /**
     * Gets a quest definition by ID (alias for getQuestById).
     *
     * @param id The quest ID
     * @return The quest definition, or null if not found
     */
    public QuestDefinition getQuestDefinition(String id) {
        return getQuestById(id);
    }

    /**
     * Gets quests by type (daily, weekly, story, etc.).
     *
     * @param type The quest type
     * @return List of quests with the specified type
     */
    public List<QuestDefinition> getQuestsByType(String type) {
        // The returned list belongs to the index and is replaced on the next buildIndex. The empty
        // fallback is immutable.
        return questsByType.getOrDefault(type, Collections.emptyList());
    }

    /**
     * Gets quests by category.
     *
     * @param category The category
     * @return List of quests in the specified category
     */
    public List<QuestDefinition> getQuestsByCategory(String category) {
        return questsByCategory.getOrDefault(category, Collections.emptyList());
    }

    /**
     * Gets the objective refs of the given objective type.
     *
     * @param type The normalized objective type
     * @return List of objective refs sharing that type; empty if none
     */
    public List<ObjectiveRef> getObjectivesByType(String type) {
        // Look up by the normalized type, because buildIndex stores objectives under the result of
        // normalizeObjectiveType.
        return objectivesByType.getOrDefault(type, Collections.emptyList());
    }

    /**
     * Gets all chapters.
     *
     * @return List of all chapters
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * Gets a chapter by ID.
     *
     * @param id The chapter ID
     * @return The chapter, or null if not found
     */
    public Chapter getChapterById(String id) {
        return chapterById.get(id);
    }

    // === Merge helpers ===

    /**
     * Marks a base chapter as modified (overridden in custom).
     *
     * @param chapterId The chapter ID to mark as modified
     */
    public void markChapterModified(String chapterId) {
        // Only base chapters are recorded. loadContent replaces this set on every reload, so marks
        // made here last only until then.
        if (chapterId != null && baseChapterIds.contains(chapterId)) {
            modifiedBaseChapterIds.add(chapterId);
        }
    }

    /**
     * Marks a base quest or base story quest as modified (overridden in custom).
     *
     * @param questId The quest ID to mark as modified
     */
    public void markQuestModified(String questId) {
        if (questId == null) return;
        // Plain base quests are checked before story quests. Pack quests are never recorded here.
        if (baseQuestIds.contains(questId)) {
            modifiedBaseQuestIds.add(questId);
        } else if (baseStoryQuestIds.contains(questId)) {
            modifiedBaseStoryQuestIds.add(questId);
        }
    }

    /**
     * Gets all triggers from the config.
     *
     * @return List of triggers
     */
    public List<QuestTrigger> getTriggers() {
        return triggers;
    }

    /**
     * Gets all story quests.
     *
     * @return List of story quests
     */
    public List<QuestDefinition> getStoryQuests() {
        return getQuestsByType("story");
    }

    /**
     * Checks if a quest ID belongs to a base quest (from quests.json or story_quests.json).
     *
     * @param questId The quest ID
     * @return true if this is a base quest
     */
    public boolean isBaseQuest(String questId) {
        return baseQuestIds.contains(questId) || baseStoryQuestIds.contains(questId);
    }

    /**
     * Checks if a quest ID belongs to a base story quest.
     *
     * @param questId The quest ID
     * @return true if this is a base story quest
     */
    public boolean isBaseStoryQuest(String questId) {
        return baseStoryQuestIds.contains(questId);
    }

    /**
     * Checks if a base or pack quest has been overridden in custom.
     *
     * @param questId The quest ID
     * @return true if this quest was overridden in custom
     */
    public boolean isQuestOverridden(String questId) {
        return modifiedBaseQuestIds.contains(questId) || modifiedBaseStoryQuestIds.contains(questId)
            || overriddenPackQuestIds.contains(questId);
    }

    /**
     * Checks if a base or pack chapter has been overridden in custom.
     */
    public boolean isChapterOverridden(String chapterId) {
        return modifiedBaseChapterIds.contains(chapterId)
            || overriddenPackChapterIds.contains(chapterId);
    }

    /**
     * Checks if a chapter ID belongs to a base chapter (from chapters.json).
     *
     * @param chapterId The chapter ID
     * @return true if this is a base chapter
     */
    public boolean isBaseChapter(String chapterId) {
        return baseChapterIds.contains(chapterId);
    }

    /**
     * Master switch - whether custom/ is read and admin saves are active.
     *
     * @return true when custom/ is read and admin saves go into custom/
     */
    public boolean isUseCustomContent() {
        // Read at call time. Toggling the flag through setConfigData affects saves at once, but
        // content only after the next reload.
        return configData != null && configData.useCustomContent;
    }

    /**
     * Copies all *.json files directly under custom/ into a timestamped
     * backup subfolder. A failure only aborts the backup.
     */
    public void backupCustomContent() {
        // Before the first load customFolder is null, and this does nothing.
        if (customFolder == null || !Files.isDirectory(customFolder)) return;
        try {
            String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            // The name has second resolution. Two backups within the same second share a folder,
            // and the later copies overwrite the earlier ones.
            Path backupDir = customFolder.resolve("backup_" + timestamp);
            Files.createDirectories(backupDir);

            int count = 0;
            // The glob matches only *.json directly in custom/, so earlier backup_ folders and
            // .example files are not copied.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(customFolder, "*.json")) {
                for (Path file : stream) { // top-level only - not recursive
                    Files.copy(file, backupDir.resolve(file.getFileName()),
                        StandardCopyOption.REPLACE_EXISTING);
                    count++;
                }
            }
            if (count > 0) {
                LOGGER.info("Backed up " + count + " custom content files to " + backupDir);
            }
        } catch (IOException e) {
            // Files copied before the failure stay in the backup folder.
            LOGGER.warning("Failed to backup custom content: " + e.getMessage());
        }
    }

    /**
     * Source label for a quest, shown as an origin badge.
     * <ul>
     *   <li>[BASE] = base quest</li>
     *   <li>[&lt;file&gt;] = quest loaded from a content pack file</li>
     *   <li>[CUSTOM] = anything else</li>
     * </ul>
     */
    public String getQuestSourceLabel(String questId) {
        // The base check wins, so an overridden base quest still shows [BASE]. An unknown id
        // yields [CUSTOM].
        if (isBaseQuest(questId)) return "[BASE]";
        QuestDefinition quest = questById.get(questId);
        if (quest != null && quest.getSourceFile() != null) {
            return "[" + quest.getSourceFile() + "]";
        }
        return "[CUSTOM]";
    }

    /**
     * Source label for a chapter. A null sourceFile on a non-base chapter
     * means it is labeled as custom content.
     */
    public String getChapterSourceLabel(Chapter chapter) {
        if (chapter == null) return "[?]";
        if (isBaseChapter(chapter.getId())) return "[BASE]";
        if (chapter.getSourceFile() != null) return "[" + chapter.getSourceFile() + "]";
        return "[CUSTOM]";
    }

    /**
     * File labels of the loaded content packs, in load order.
     */
    public List<String> getLoadedPackFileLabels() {
        // Labels come only from quests, so a pack that adds only chapters is not listed. Order is
        // first appearance in questDefinitions.
        Set<String> labels = new LinkedHashSet<>();
        for (QuestDefinition quest : questDefinitions) {
            if (quest.getSourceFile() != null) labels.add(quest.getSourceFile());
        }
        return new ArrayList<>(labels);
    }

    /**
     * Pack presentation metadata (display name + color) by file label.
     * Returns null if none is known for the label.
     */
    public PackInfo getPackInfo(String fileLabel) {
        return packInfoMap.get(fileLabel);
    }

    /**
     * Gets the configured language.
     *
     * @return The language code (e.g., "en-US")
     */
    public String getLanguage() {
        return configData.language;
    }

    /**
     * Sets the language (runtime only).
     *
     * @param language The language code
     */
    public void setLanguage(String language) {
        if (configData != null) {
            // Runtime only. Nothing is written until saveToFile runs, and localization is not
            // reloaded here.
            configData.language = language;
        }
    }

    /**
     * Gets the configured timezone.
     *
     * @return The ZoneId
     */
    public ZoneId getTimezone() {
        try {
            // A null or unknown zone id falls back to Europe/Berlin instead of failing.
            return ZoneId.of(configData.timezone);
        } catch (Exception e) {
            return ZoneId.of("Europe/Berlin");
        }
    }

    /**
     * Gets the daily reset time.
     *
     * @return The reset time
     */
    public LocalTime getDailyResetTime() {
        try {
            // The ISO format is required. "04:00" and "04:00:30" parse, but "4:00" fails and gives
            // 04:00.
            return LocalTime.parse(configData.dailyResetTime);
        } catch (Exception e) {
            return LocalTime.of(4, 0);
        }
    }

    /**
     * Gets the weekly reset day.
     *
     * @return The reset day
     */
    public DayOfWeek getWeeklyResetDay() {
        try {
            // Case is ignored, so "monday" works. Abbreviations such as "mon" and a null value
            // fall back to MONDAY.
            return DayOfWeek.valueOf(configData.weeklyResetDay.toUpperCase());
        } catch (Exception e) {
            return DayOfWeek.MONDAY;
        }
    }

    /**
     * Gets the number of daily quests to select.
     *
     * @return The count
     */
    public int getDailyQuestCount() {
        return configData.dailyQuestCount;
    }

    /**
     * Gets the number of weekly quests to select.
     *
     * @return The count
     */
    public int getWeeklyQuestCount() {
        return configData.weeklyQuestCount;
    }

    /**
     * Gets the save interval in seconds.
     *
     * @return The interval
     */
    public int getSaveIntervalSeconds() {
        return configData.saveIntervalSeconds;
    }

    /**
     * Gets the streak config.
     *
     * @return The streak config
     */
    public StreakConfig getStreakConfig() {
        return configData.streak;
    }

    /**
     * Checks if the quest item is enabled.
     *
     * @return true if enabled
     */
    public boolean isQuestItemEnabled() {
        // questItem is never null after ensureConfigNotNull, so no guard is needed here.
        return configData.questItem.enabled;
    }

    /**
     * Gets the quest item ID.
     *
     * @return The item ID
     */
    public String getQuestItemId() {
        return configData.questItem.itemId;
    }

    /**
     * Gets the quest item hotbar slot.
     *
     * @return The slot
     */
    public int getQuestItemSlot() {
        return configData.questItem.hotbarSlot;
    }

    /**
     * Checks if the quest item should be given on join.
     *
     * @return true if give on join is enabled
     */
    public boolean isGiveItemOnJoin() {
        return configData.questItem.giveOnJoin;
    }

    /**
     * Gets the delay in milliseconds before giving the quest item on join.
     *
     * @return The delay in ms
     */
    public int getGiveItemDelay() {
        return configData.questItem.giveDelay;
    }

    /**
     * Gets the quest tracker enabled state.
     *
     * @return true if enabled
     */
    public boolean isQuestTrackerEnabled() {
        return configData.questTracker.enabled;
    }

    /**
     * Gets the HUD quest visibility limit (maxDisplayedQuests). The tracking
     * limit per player is {@link #getMaxTrackedQuests()}.
     *
     * @return the number of quests shown in the HUD
     */
    public int getQuestTrackerMaxQuests() {
        return configData.questTracker.maxDisplayedQuests;
    }

    /**
     * Gets the max displayed objectives per quest.
     *
     * @return The limit
     */
    public int getQuestTrackerMaxObjectives() {
        return configData.questTracker.maxDisplayedObjectives;
    }

    /**
     * Whether the placed block tracker is active.
     */
    public boolean isPlacedBlockTrackerEnabled() {
        // Guarded for the same reason as the expiry getter: this section can be null after
        // loading.
        return configData.placedBlockTracker != null && configData.placedBlockTracker.enabled;
    }

    /**
     * Minutes after which a placed block tracker entry expires.
     */
    public int getPlacedBlockTrackerExpiryMinutes() {
        // ensureConfigNotNull does not fill in placedBlockTracker, so a config.json that sets it
        // to null reaches here. Hence the guard and the 30-minute fallback.
        return configData.placedBlockTracker != null ? configData.placedBlockTracker.expiryMinutes : 30;
    }

    /**
     * Gets the notification config.
     *
     * @return The notification config
     */
    public NotificationConfig getNotificationConfig() {
        return configData.notifications;
    }

    /**
     * Gets the economy config.
     *
     * @return The economy config
     */
    public EconomyConfig getEconomyConfig() {
        return configData.economy;
    }

    /**
     * Gets the tier config.
     *
     * @return The tier config singleton
     */
    public TierConfig getTierConfig() {
        return TierConfig.getInstance();
    }

    /**
     * Gets the tier system configuration.
     *
     * @return The tier system config
     */
    public TierSystemConfig getTierSystemConfig() {
        return configData.tierSystem;
    }

    /**
     * Checks if the tier system is enabled.
     *
     * @return true if tiers are enabled
     */
    public boolean isTierSystemEnabled() {
        return configData.tierSystem != null && configData.tierSystem.enabled;
    }

    /**
     * Gets the reroll configuration.
     *
     * @return The reroll config
     */
    public RerollConfig getRerollConfig() {
        return configData.reroll;
    }

    /**
     * Checks if quest rerolling is enabled.
     *
     * @return true if rerolling is enabled
     */
    public boolean isRerollEnabled() {
        return configData.reroll != null && configData.reroll.enabled;
    }

    /**
     * Gets the number of free rerolls per day.
     *
     * @return The free rerolls count
     */
    public int getFreeRerollsPerDay() {
        // Negative config values read as 0. Without a reroll section the default is 1 free reroll.
        return configData.reroll != null ? Math.max(0, configData.reroll.freeRerollsPerDay) : 1;
    }

    /**
     * Gets the base cost for paid rerolls.
     *
     * @return The base cost
     */
    public int getPaidRerollCost() {
        // Unlike the free reroll counts, the cost is returned unclamped.
        return configData.reroll != null ? configData.reroll.paidRerollCost : 10;
    }

    /**
     * Gets the reroll cost for a specific paid reroll number.
     * Uses exponential scaling: base * 2^paidRerollsUsed
     *
     * @param paidRerollsUsed Number of paid rerolls already used today
     * @return The cost for the next paid reroll
     */
    public int getRerollCost(int paidRerollsUsed) {
        int baseCost = getPaidRerollCost();
        // Example with base 10: 0 paid rerolls used costs 10, 2 costs 40 and 4 costs 160. Java
        // masks an int shift to five bits, so the doubling holds only for 0 to 30. The product can
        // still exceed the int range for a large base.
        return baseCost * (1 << paidRerollsUsed); // 2^paidRerollsUsed
    }

    /**
     * Gets the maximum paid rerolls per day.
     *
     * @return The max count
     */
    public int getMaxPaidRerollsPerDay() {
        return configData.reroll != null ? configData.reroll.maxPaidRerollsPerDay : 5;
    }

    /**
     * Free weekly-quest rerolls per week. Clamped to 0 upward so a
     * negative config value can not read as a pool of rerolls.
     */
    public int getFreeRerollsPerWeek() {
        return configData.reroll != null
                ? Math.max(0, configData.reroll.freeRerollsPerWeek) : 1;
    }

    /**
     * Paid weekly-quest rerolls per week; a negative value falls back to the
     * daily limit.
     */
    public int getMaxPaidRerollsPerWeek() {
        if (configData.reroll == null) {
            return 5;
        }
        int weekly = configData.reroll.maxPaidRerollsPerWeek;
        // The default -1, or any negative value, follows maxPaidRerollsPerDay, e.g. 5. A value of
        // 0 is returned as 0.
        return weekly >= 0 ? weekly : configData.reroll.maxPaidRerollsPerDay;
    }

    /**
     * Whether quest-based streaks run (requires the streak system to be
     * enabled as well).
     */
    public boolean isQuestStreakEnabled() {
        return configData.streak != null && configData.streak.enabled
                && configData.streak.questStreak;
    }

    /**
     * Whether quest streak milestones grant rewards.
     * Always false while {@link #isQuestStreakEnabled()} is off.
     */
    public boolean isStreakRewardsEnabled() {
        return isQuestStreakEnabled() && configData.streak.rewardsEnabled;
    }

    /**
     * Checks if economy reward mode is active.
     *
     * @return true if quest completion should give currency instead of lootbags
     */
    public boolean isEconomyRewardMode() {
        return configData.economy != null &&
                "economy".equals(configData.economy.rewardCurrency);
    }

    // ==================== Tracking limits ====================

    /**
     * How many quests a player may track at the same time.
     */
    public int getMaxTrackedQuests() {
        // Falls back to 5, the field default, when the tracker section is missing.
        return configData.questTracker != null ? configData.questTracker.maxTrackedQuests : 5;
    }

    /**
     * Whether a completed quest automatically drops its own manual tracking
     * (autoUntrackCompleted).
     */
    public boolean isAutoUntrackCompleted() {
        // A missing tracker section reads as true, matching the field default.
        return configData.questTracker == null || configData.questTracker.autoUntrackCompleted;
    }

    /**
     * The server default for showing the empty-state hint when no quest is tracked.
     */
    public boolean getDefaultShowEmptyState() {
        return configData.questTracker == null || configData.questTracker.defaultShowEmptyState;
    }

    /**
     * Gets the config data for editing.
     *
     * @return The ConfigData
     */
    public ConfigData getConfigData() {
        return configData;
    }

    /**
     * Sets the config data.
     *
     * @param data The ConfigData to use
     */
    public void setConfigData(ConfigData data) {
        this.configData = data;
        // Null data becomes a fresh default ConfigData and nested null sections are filled, so the
        // getters stay usable afterwards.
        ensureConfigNotNull();
        initializeTierConfig();
    }

    /**
     * Saves the config data to config.json.
     * Uses atomic writes to prevent corruption.
     */
    public void saveToFile() {
        if (dataFolder == null) {
            LOGGER.warning("Cannot save config: dataFolder is null");
            return;
        }

        var configPath = dataFolder.resolve("config.json");
        try {
            Files.createDirectories(configPath.getParent());

            Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
            String json = prettyGson.toJson(configData);
            AtomicFiles.write(configPath, json);
            if (CoreAPI.isDebug()) LOGGER.info("Config saved to " + configPath);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to save config", e);
        }
    }

    /**
     * Saves quest definitions to custom_quests.json.
     */
    public boolean saveQuestDefinitions() {
        return writeAdminFiles("custom_quests.json");
    }

    /**
     * Saves story quest definitions to custom_story_quests.json.
     */
    public boolean saveStoryQuestDefinitions() {
        return writeAdminFiles("custom_story_quests.json");
    }

    /**
     * Saves chapters to custom_chapters.json.
     */
    public boolean saveChapters() {
        return writeAdminFiles("custom_chapters.json");
    }

    /**
     * Saves the daily quest pool to custom_daily_pool.json.
     */
    public boolean saveDailyPool() {
        return writeAdminFiles("custom_daily_pool.json");
    }

    /**
     * Saves the weekly quest pool to custom_weekly_pool.json.
     */
    public boolean saveWeeklyPool() {
        return writeAdminFiles("custom_weekly_pool.json");
    }

    /**
     * Renders the admin files via {@link ContentFiles#customFiles} and writes
     * exactly the named ones into custom/.
     */
    private boolean writeAdminFiles(String... names) {
        // The folders are null before the first load, so nothing can be written then.
        if (configsFolder == null || customFolder == null) return false;
        // The master switch also blocks writes into custom/
        if (!isUseCustomContent()) {
            LOGGER.warning("useCustomContent=false: " + String.join(", ", names)
                    + " not saved");
            return false;
        }
        try {
            // The underlay is re-read from disk on each save, so the admin files are rendered
            // against the defaults on disk now, not those from load time.
            ContentFiles.Underlay underlay = ContentFiles.readUnderlay(
                    dataFolder, configData, getClass().getClassLoader(), LOGGER::warning);
            ContentFiles.CustomFiles files = ContentFiles.customFiles(underlay, questDefinitions,
                    chapters, livePool(true), livePool(false));
            Map<String, String> byName = files.byFileName();
            for (String name : names) {
                // Every admin file is rendered, but only the named ones are written.
                AtomicFiles.write(customFolder.resolve(name), byName.get(name));
            }
            if (CoreAPI.isDebug()) LOGGER.info("Saved " + String.join(", ", names));
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach the caller.
            LOGGER.severe("Failed to save " + String.join(", ", names) + ": " + e.getMessage());
            return false;
        }
    }

    /** The merged pool shaped like a pool file, with weights, skipping nulls and duplicates. */
    private ContentFiles.Pool livePool(boolean daily) {
        ContentFiles.Pool pool = new ContentFiles.Pool();
        for (String id : daily ? dailyQuestPool : weeklyQuestPool) {
            // The first occurrence of an id wins. An id without a weight entry is written with
            // weight 1.
            if (id == null || pool.ids.contains(id)) continue;
            pool.ids.add(id);
            pool.weights.put(id, getPoolWeight(id, daily));
        }
        return pool;
    }

    /** Normalizes objective types to their canonical form. */
    private static String normalizeObjectiveType(String type) {
        return ContentFiles.normalizeObjectiveType(type);
    }

    // === Internal Data Classes ===

    /**
     * Wrapper for triggers.json.
     */
    private static class TriggersWrapper {
        List<QuestTrigger> triggers;
    }

    // === Config Data Classes ===

    /**
     * Content pack presentation metadata (id, display name and color).
     */
    public static class PackInfo {
        public String id;
        public String name;
        public String color;
    }

    /**
     * Main config data holder.
     */
    public static class ConfigData {
        public String _info = "DrateRel QuestBook Configuration";
        public String language = "en-US";
        public String timezone = "Europe/Berlin";
        public String dailyResetTime = "04:00";
        public String weeklyResetDay = "MONDAY";
        public int dailyQuestCount = 3;
        public int weeklyQuestCount = 5;
        /**
         * Values below 10 become 300 on load, and exactly 60 on a marked test config is raised to
         * 300.
         */
        public int saveIntervalSeconds = 300;

        /** Debug mode - enables verbose logging (only enable for troubleshooting) */
        public boolean debug = false;

        /**
         * Whether custom/ is read and admin saves take effect.
         */
        public boolean useCustomContent = true;

        /**
         * Whether to load default quests. When no quests are loaded and this is
         * on, built-in example quests are created.
         */
        public boolean loadDefaultQuests = true;

        /**
         * Granular control: whether to load default story quests.
         */
        public boolean loadDefaultStoryQuests = true;

        /**
         * Granular control: whether to load default daily pool.
         */
        public boolean loadDefaultDailyPool = true;

        /**
         * Granular control: whether to load default weekly pool.
         */
        public boolean loadDefaultWeeklyPool = true;

        /**
         * Granular control: whether to load default chapters.
         */
        public boolean loadDefaultChapters = true;

        public StreakConfig streak = new StreakConfig();
        public QuestItemConfig questItem = new QuestItemConfig();
        public QuestTrackerConfig questTracker = new QuestTrackerConfig();
        public NotificationConfig notifications = new NotificationConfig();
        public EconomyConfig economy = new EconomyConfig();
        public TierSystemConfig tierSystem = new TierSystemConfig();
        public RerollConfig reroll = new RerollConfig();
        public PlacedBlockTrackerConfig placedBlockTracker = new PlacedBlockTrackerConfig();
        public ProximityToastConfig proximityToast = new ProximityToastConfig();
    }

    /**
     * Streak configuration.
     */
    public static class StreakConfig {
        public boolean enabled = true;
        public boolean cumulative = true;
        public int gracePeriodDays = 7;
        /** Grace period window in days. */
        public int gracePeriodWindow = 14;

        /**
         * Whether the quest-based streak is used. Only effective while
         * {@code enabled} is on.
         */
        public boolean questStreak = false;

        /**
         * Whether quest streak milestones grant rewards. Has no effect while
         * {@code questStreak} is off.
         */
        public boolean rewardsEnabled = false;

        /**
         * Arrays.asList is fixed-size, so adding to or removing from this default list throws
         * UnsupportedOperationException. A list read from config.json replaces it.
         */
        public List<StreakMilestone> milestones = Arrays.asList(
            new StreakMilestone(7, "streak_reward_7", "bronze"),
            new StreakMilestone(14, "streak_reward_14", "silver"),
            new StreakMilestone(21, "streak_reward_21", "gold"),
            new StreakMilestone(28, "streak_reward_28", "platinum")
        );
    }

    /**
     * A streak milestone.
     */
    public static class StreakMilestone {
        public int days;
        public String lootbagId;
        public String tier;

        public StreakMilestone() {}

        public StreakMilestone(int days, String lootbagId, String tier) {
            this.days = days;
            this.lootbagId = lootbagId;
            this.tier = tier;
        }
    }

    /**
     * Quest item configuration.
     */
    public static class QuestItemConfig {
        public boolean enabled = true;
        public String itemId = "QuestBook";
        public int hotbarSlot = 8;
        public boolean giveOnJoin = false;
        public int giveDelay = 500;
    }

    /**
     * Quest tracker configuration.
     */
    public static class QuestTrackerConfig {
        public boolean enabled = true;
        /**
         * How many quests the HUD shows; the per-player tracking cap is
         * maxTrackedQuests.
         */
        public int maxDisplayedQuests = 5;
        public int maxDisplayedObjectives = 5;
        public boolean showOnJoin = true;
        /**
         * How many quests a player may track at the same time.
         */
        public int maxTrackedQuests = 5;

        /**
         * Whether a completed quest automatically drops its own manual
         * tracking.
         */
        public boolean autoUntrackCompleted = true;

        /**
         * Default for showing the empty-state hint when no quest is tracked.
         */
        public boolean defaultShowEmptyState = true;

        /** GUI position */
        public String position;
        /** GUI default position preset */
        public String defaultPositionPreset;
    }

    /**
     * Notification configuration.
     */
    public static class NotificationConfig {
        public boolean enabled = true;
        public boolean showProgress = true;
        /**
         * Progress notification threshold in percent; clamped on load via
         * {@link ProgressThreshold#clamp}.
         */
        public int progressThreshold = 25;
        public boolean broadcastCompletion = false;
        public boolean announceResets = false;
    }

    /**
     * Economy integration configuration.
     */
    public static class EconomyConfig {
        public String provider = "internal";
        public String primaryCurrency = "quest_tokens";
        public String alternativeCurrency = "gold";
        public String rewardCurrency = "quest_tokens";  // "quest_tokens" or "economy" - determines quest completion rewards
        public double tokenExchangeRate = 100.0;
        public int rerollCostTokens = 5;
        public int rerollCostGold = 200;
        /** Whether token shop purchases go through Hytale's Economy API instead of internal tokens. */
        public boolean tokenShopUsesEconomy = false;

        /** Quest token earnings configuration */
        public QuestTokenEarnings tokenEarnings = new QuestTokenEarnings();
    }

    /**
     * Quest token earnings configuration.
     */
    public static class QuestTokenEarnings {
        /** Tokens awarded for completing a daily quest */
        public int dailyQuestComplete = 1;
        /** Tokens awarded for completing all daily quests */
        public int allDailiesBonus = 2;
        /** Whether to award bonus tokens for completing all dailies */
        public boolean allDailiesBonusEnabled = false;
        /** Tokens awarded for completing a weekly quest */
        public int weeklyQuestComplete = 5;
        /** Bronze tier streak milestone tokens */
        public int streakBronze = 5;
        /** Silver tier streak milestone tokens */
        public int streakSilver = 10;
        /** Gold tier streak milestone tokens */
        public int streakGold = 15;
        /** Platinum tier streak milestone tokens */
        public int streakPlatinum = 20;
    }

    /**
     * Tier system configuration.
     */
    public static class TierSystemConfig {
        /** Whether the tier system is enabled */
        public boolean enabled = true;
        /** Custom tier definitions (overrides built-in defaults when non-empty) */
        public List<TierDefinition> tiers = new ArrayList<>();
    }

    /**
     * Quest reroll configuration.
     */
    public static class RerollConfig {
        public boolean enabled = true;
        public int freeRerollsPerDay = 1;
        /** Base cost for paid rerolls (doubles each time: 10, 20, 40, 80, 160 when base=10) */
        public int paidRerollCost = 10;
        public int maxPaidRerollsPerDay = 5;

        /**
         * Whether a quest that has already been started may be rerolled.
         */
        public boolean allowRerollStarted = false;

        /**
         * Free weekly-quest rerolls per week.
         */
        public int freeRerollsPerWeek = 1;

        /**
         * Paid weekly-quest rerolls per week. -1 = follow maxPaidRerollsPerDay.
         */
        public int maxPaidRerollsPerWeek = -1;
    }

    /**
     * Proximity toast configuration.
     */
    public static class ProximityToastConfig {
        public boolean enabled = true;
        public double toastRange = 20.0;
        public int durationMs = 0;
    }

    /**
     * Configuration for the placed block tracker.
     */
    public static class PlacedBlockTrackerConfig {
        public boolean enabled = true;
        public int expiryMinutes = 30;
    }
}
