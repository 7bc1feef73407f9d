package com.draterel.quests.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.LegacyPanelExports;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.QuestServerStats;
import com.draterel.quests.localization.QuestI18n;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Exports quest configuration into JSON files (schema 2.0) under the {@code exports} folder.
 *
 * <p>Every export carries the quest/chapter definitions, the relevant daily/weekly pool
 * entries (weight included), and optionally the per-language {@code quest.*}/{@code tier.*}/
 * {@code chapter.*} translation tables.
 *
 * <p>The {@code Path}-returning {@code export*} methods return null on failure.
 */
public class QuestExportService {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Export");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * The pattern has no colons, so the timestamp is also valid inside a file name.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /** Export schema version. */
    static final String VERSION = "2.0";

    private final QuestPlugin plugin;
    private final QuestConfig config;
    private final Path exportsFolder;

    public QuestExportService(QuestPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getQuestConfig();
        this.exportsFolder = config.getDataFolder().resolve("exports");
    }

    /**
     * Result of one export. On success {@code file} is the path relative to
     * {@link QuestConfig#getDataFolder()}. On failure only {@code ok=false} and an
     * {@code errorKey} (a language key) are set.
     */
    public record ExportResult(boolean ok, String file, int quests, int chapters,
                               boolean pools, int languages, String errorKey) {
        static ExportResult fail(String key) {
            return new ExportResult(false, null, 0, 0, false, 0, key);
        }
    }

    /**
     * Export a single quest as a JSON file (incl. its pool entries and translations).
     * Returns null if the quest doesn't exist or the write fails.
     */
    public Path exportQuest(String questId) {
        return pathOf(exportQuest(questId, true));
    }

    /** @param withTranslations whether to embed the per-language message tables. */
    public ExportResult exportQuest(String questId, boolean withTranslations) {
        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            LOGGER.warning("Export failed: Quest not found: " + questId);
            return ExportResult.fail("qadmin.content.export.not_found");
        }
        Map<String, Object> data = header("quest");
        data.put("quest", quest);
        addPools(data, List.of(questId));
        // The trailing dot keeps the prefix exact: "quest.a." matches "quest.a.title" but not
        // "quest.ab.title".
        if (withTranslations) data.put("translations", translations(List.of("quest." + questId + ".")));
        return result(write("quest_" + sanitizeFileName(questId), data), 1, 0, data);
    }

    /**
     * Export multiple quests in one shared file. IDs that don't exist are skipped; returns null
     * if none of them exist. Pools include only entries for the exported quests.
     */
    public Path exportQuests(Collection<String> questIds) {
        return pathOf(exportQuests(questIds, true));
    }

    public ExportResult exportQuests(Collection<String> questIds, boolean withTranslations) {
        List<QuestDefinition> quests = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        // Duplicate IDs are not collapsed here. Each one adds the quest again and raises the count
        // in the file name. The pools and translation keys are deduplicated by sets.
        for (String id : questIds) {
            QuestDefinition q = config.getQuestById(id);
            if (q == null) continue;
            quests.add(q);
            prefixes.add("quest." + id + ".");
        }
        // An empty collection, or one where no ID resolves, fails instead of writing an empty
        // file.
        if (quests.isEmpty()) return ExportResult.fail("qadmin.content.export.not_found");
        Map<String, Object> data = header("quests");
        data.put("quests", quests);
        addPools(data, quests.stream().map(QuestDefinition::getId).toList());
        if (withTranslations) data.put("translations", translations(prefixes));
        // The stem carries the count, not the IDs. Three quests give "quests_3_" plus the
        // timestamp.
        return result(write("quests_" + quests.size(), data), quests.size(), 0, data);
    }

    /**
     * Export a chapter and all of its quests into one file. Returns null on failure; chapter
     * quests missing from the config are skipped with a warning.
     */
    public Path exportChapter(String chapterId) {
        return pathOf(exportChapter(chapterId, true));
    }

    public ExportResult exportChapter(String chapterId, boolean withTranslations) {
        Chapter chapter = config.getChapterById(chapterId);
        if (chapter == null) {
            LOGGER.warning("Export failed: Chapter not found: " + chapterId);
            return ExportResult.fail("qadmin.content.export.not_found");
        }
        List<QuestDefinition> quests = new ArrayList<>();
        // The chapter prefix goes first. The chapter is still exported when none of its quests
        // resolve, with an empty quests list.
        List<String> prefixes = new ArrayList<>(List.of("chapter." + chapterId + "."));
        for (String questId : chapter.getQuests()) {
            QuestDefinition quest = config.getQuestById(questId);
            if (quest != null) {
                quests.add(quest);
                prefixes.add("quest." + questId + ".");
            } else {
                LOGGER.warning("Chapter export: Quest '" + questId + "' referenced in chapter but not found");
            }
        }
        Map<String, Object> data = header("chapter");
        data.put("chapter", chapter);
        data.put("quests", quests);
        addPools(data, quests.stream().map(QuestDefinition::getId).toList());
        if (withTranslations) data.put("translations", translations(prefixes));
        return result(write("chapter_" + sanitizeFileName(chapterId), data), quests.size(), 1, data);
    }

    /** Export the entire configuration (all quests, chapters, pools, translations). Returns null on failure. */
    public Path exportAll() {
        return pathOf(exportAll(true));
    }

    public ExportResult exportAll(boolean withTranslations) {
        Map<String, Object> data = header("full_backup");
        data.put("quests", config.getQuestDefinitions());
        data.put("chapters", config.getChapters());
        // A null filter keeps every entry. The full backup always writes both pool keys, even as
        // empty lists, so its result always reports pools as true.
        data.put("dailyPool", poolEntries(config.getDailyQuestPool(), true, null));
        data.put("weeklyPool", poolEntries(config.getWeeklyQuestPool(), false, null));
        // The full backup embeds all quest./chapter./tier. tables per language.
        if (withTranslations) data.put("translations", translations(List.of("quest.", "chapter.", "tier.")));

        // Config metadata for reference
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("language", config.getLanguage());
        metadata.put("dailyQuestCount", config.getDailyQuestCount());
        metadata.put("weeklyQuestCount", config.getWeeklyQuestCount());
        metadata.put("tierSystemEnabled", config.isTierSystemEnabled());
        metadata.put("rerollEnabled", config.isRerollEnabled());
        data.put("configMetadata", metadata);

        Path file = write("full_backup", data);
        if (file != null) {
            LOGGER.info("Full backup exported: " + config.getQuestDefinitions().size() + " quests, "
                    + config.getChapters().size() + " chapters -> " + file.getFileName());
        }
        // The counts are read from the config again. They are the totals at this moment, reported
        // even when the translations were left out.
        return result(file, config.getQuestDefinitions().size(), config.getChapters().size(), data);
    }

    /**
     * Export runtime stats — a reporting artifact, not a quest file.
     * Returns null if stats is null or the write fails.
     */
    public Path exportStats(QuestServerStats stats) {
        // A null stats object writes nothing.
        if (stats == null) return null;
        Map<String, Object> data = header("stats");
        data.put("stats", stats);
        return write("quest_stats", data);
    }

    // ============ Internals ============

    private ExportResult result(Path file, int quests, int chapters, Map<String, Object> data) {
        if (file == null) return ExportResult.fail("qadmin.content.export.failed");
        Object tr = data.get("translations");
        int languages = tr instanceof Map<?, ?> m ? m.size() : 0;
        // This is true only when addPools found matching entries, or for the full backup.
        boolean pools = data.containsKey("dailyPool") || data.containsKey("weeklyPool");
        // Both sides are made absolute and normalized so relativize works on them. Backslashes
        // become slashes so the string looks the same on every OS, e.g.
        // "exports/quest_abc_<timestamp>.json".
        String rel = config.getDataFolder().toAbsolutePath().normalize()
                .relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
        return new ExportResult(true, rel, quests, chapters, pools, languages, null);
    }

    private Path pathOf(ExportResult r) {
        // Turns the relative file back into a path under the data folder. Any failed result maps
        // to null.
        return r.ok() ? config.getDataFolder().resolve(r.file()) : null;
    }

    /** Envelope header: type marker, timestamp and export schema version. */
    private Map<String, Object> header(String type) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("_exportType", type);
        // This is a separate now() call from the one in write, so the header time and the
        // file-name time can differ by a second.
        data.put("_exportedAt", LocalDateTime.now().format(TIMESTAMP_FORMAT));
        data.put("_version", VERSION);
        return data;
    }

    /**
     * Add the daily/weekly pool sections scoped to the exported quest IDs. Pool entries only carry
     * a quest_id + weight, so scoping is by ID only. Pools with no entries for the exported quests
     * are omitted entirely.
     */
    private void addPools(Map<String, Object> data, List<String> questIds) {
        Set<String> wanted = new LinkedHashSet<>(questIds);
        List<Map<String, Object>> daily = poolEntries(config.getDailyQuestPool(), true, wanted);
        List<Map<String, Object>> weekly = poolEntries(config.getWeeklyQuestPool(), false, wanted);
        if (!daily.isEmpty()) data.put("dailyPool", daily);
        if (!weekly.isEmpty()) data.put("weeklyPool", weekly);
    }

    /** Pool entries as {@code {quest_id, weight}} — weight resolved via {@code getPoolWeight}; a null filter keeps all. */
    private List<Map<String, Object>> poolEntries(List<String> pool, boolean daily, Set<String> only) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Iterates a copy of the list the config hands out, not that list itself.
        for (String id : new ArrayList<>(pool)) {
            if (only != null && !only.contains(id)) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("quest_id", id);
            e.put("weight", config.getPoolWeight(id, daily));
            out.add(e);
        }
        return out;
    }

    /**
     * Per-language message tables filtered to the keys relevant for this export (by prefix).
     * Values are exact lookups; missing or empty values are left out, and languages without
     * any values are omitted.
     */
    private Map<String, Map<String, String>> translations(List<String> prefixes) {
        QuestI18n i18n = QuestI18n.getInstance();
        // TreeMaps sort languages and keys, so repeated exports of the same data list them in the
        // same order.
        Map<String, Map<String, String>> out = new TreeMap<>();
        Set<String> keys = new LinkedHashSet<>();
        // The set removes keys matched by more than one prefix.
        for (String prefix : prefixes) keys.addAll(i18n.keysWithPrefix(prefix));
        for (String lang : i18n.getAvailableLanguages()) {
            Map<String, String> m = new TreeMap<>();
            for (String key : keys) {
                String v = i18n.getExact(lang, key);
                // Null and empty values are dropped. A language with none left is omitted, which
                // also lowers the reported language count.
                if (v != null && !v.isEmpty()) m.put(key, v);
            }
            if (!m.isEmpty()) out.put(lang, m);
        }
        return out;
    }

    /** Writes into exports/ with a timestamped name chosen via {@code LegacyPanelExports.freeName}. */
    private Path write(String stem, Map<String, Object> data) {
        try {
            Files.createDirectories(exportsFolder);
            Path file = LegacyPanelExports.freeName(exportsFolder, stem + "_"
                    + LocalDateTime.now().format(TIMESTAMP_FORMAT) + ".json");
            AtomicFiles.write(file, GSON.toJson(data));
            LOGGER.info("Exported " + data.get("_exportType") + " to exports/" + file.getFileName());
            return file;
        } catch (IOException e) {
            // Only IOException becomes a null return. Any other exception reaches the caller.
            LOGGER.severe("Export failed (" + stem + "): " + e.getMessage());
            return null;
        }
    }

    private String sanitizeFileName(String name) {
        // Anything other than ASCII letters, digits, '_' and '-' becomes '_', so "my quest.v2"
        // gives "my_quest_v2". Distinct IDs such as "a.b" and "a b" give the same stem.
        return name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }
}
