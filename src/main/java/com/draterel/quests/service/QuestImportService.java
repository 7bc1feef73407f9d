package com.draterel.quests.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.AdminDraftRegistry;
import com.draterel.quests.admin.CommitResult;
import com.draterel.quests.admin.ContentContext;
import com.draterel.quests.admin.ImportBundle;
import com.draterel.quests.admin.Outcome;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Import of export files, either into an open draft or directly.
 *
 * <p>Two halves:</p>
 * <ul>
 *   <li>The <strong>draft half</strong> works on files in {@code exports/} and an open draft - listing
 *       the files, previewing one and merging it in.</li>
 *   <li>The <strong>direct half</strong> reads a file and imports it immediately through a throwaway
 *       draft that is committed once, without any player.</li>
 * </ul>
 *
 * <p>Both go through the same {@link ImportBundle} reader and the same {@link AdminDraft} merge, so
 * there is exactly one place an import can be wrong.</p>
 */
public class QuestImportService {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Import");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Synthetic draft id for direct imports, which have no player but still need a draft. */
    private static final UUID SYSTEM_DRAFT = new UUID(0L, 0x5155455354L);

    private final QuestPlugin plugin;
    private final QuestConfig config;
    private final Path exportsFolder;

    public QuestImportService(QuestPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getQuestConfig();
        // Export files are listed, previewed and imported only from this folder and its
        // legacy-panel/ subfolder.
        this.exportsFolder = config.getDataFolder().resolve("exports");
    }

    // ---------------------------------------------------------------- views

    /** What one file in the exports folder contains. */
    public record ExportFile(String name, long size, long modifiedAt, String type,
                             int quests, int chapters, boolean pools) {}

    /** What a file would add to a draft, before anything is committed. */
    public record ImportPreview(String fileName, String type, List<String> newQuests,
                                List<String> conflictQuests, List<String> newChapters,
                                List<String> conflictChapters, int dailyEntries, int weeklyEntries,
                                List<String> languages, String errorKey) {
        /**
         * Null lists become empty and every list is copied unmodifiable, so hasConflicts and
         * callers never need a null check. List.copyOf rejects null elements; the ids reaching
         * here are already non-null and non-blank.
         */
        public ImportPreview {
            newQuests = newQuests == null ? List.of() : List.copyOf(newQuests);
            conflictQuests = conflictQuests == null ? List.of() : List.copyOf(conflictQuests);
            newChapters = newChapters == null ? List.of() : List.copyOf(newChapters);
            conflictChapters = conflictChapters == null ? List.of() : List.copyOf(conflictChapters);
            languages = languages == null ? List.of() : List.copyOf(languages);
        }

        public boolean ok() {
            return errorKey == null;
        }

        public boolean hasConflicts() {
            return !conflictQuests.isEmpty() || !conflictChapters.isEmpty();
        }

        /**
         * Every error preview has type "error", empty lists and a non-null key, so ok() is false.
         */
        static ImportPreview error(String fileName, String key) {
            return new ImportPreview(fileName, "error", null, null, null, null, 0, 0, null, key);
        }
    }

    /** Report of a direct import. */
    public static class ImportResult {
        private final boolean success;
        private final String type;
        private int questsImported = 0;
        private int questsSkipped = 0;
        private int chaptersImported = 0;
        private int chaptersSkipped = 0;
        private int errors = 0;
        private final List<String> messages = new ArrayList<>();

        /**
         * success is fixed here. importBundle always passes true, and a failed commit shows up in
         * errors and messages instead.
         */
        public ImportResult(boolean success, String type) {
            this.success = success;
            this.type = type;
        }

        public boolean isSuccess() { return success; }
        public String getType() { return type; }
        public int getQuestsImported() { return questsImported; }
        public int getQuestsSkipped() { return questsSkipped; }
        public int getChaptersImported() { return chaptersImported; }
        public int getChaptersSkipped() { return chaptersSkipped; }
        public int getErrors() { return errors; }
        public List<String> getMessages() { return messages; }

        /**
         * Only non-zero counts are listed, and the trailing separator is cut. Example: 3 quests
         * imported and 1 error give "Import (quests): 3 quests imported, 1 errors". With every
         * count zero the text ends right after the colon.
         */
        public String getSummary() {
            StringBuilder sb = new StringBuilder();
            sb.append("Import (").append(type).append("): ");
            if (questsImported > 0) sb.append(questsImported).append(" quests imported, ");
            if (questsSkipped > 0) sb.append(questsSkipped).append(" quests skipped, ");
            if (chaptersImported > 0) sb.append(chaptersImported).append(" chapters imported, ");
            if (chaptersSkipped > 0) sb.append(chaptersSkipped).append(" chapters skipped, ");
            if (errors > 0) sb.append(errors).append(" errors, ");
            if (sb.length() > 2 && sb.substring(sb.length() - 2).equals(", ")) {
                sb.setLength(sb.length() - 2);
            }
            return sb.toString();
        }

        /**
         * Used for failures before any draft exists; it records one error and leaves all other
         * counts at zero.
         */
        static ImportResult error(String message) {
            ImportResult result = new ImportResult(false, "error");
            result.errors = 1;
            result.messages.add(message);
            return result;
        }
    }

    // =============================================================== draft half

    /** Every *.json in the exports folder and in its legacy-panel/ subfolder, newest first. */
    public List<ExportFile> listExports() {
        // Root files keep their plain name. Legacy files get the prefix, which resolveExport turns
        // back into the subfolder path.
        List<ExportFile> out = new ArrayList<>();
        collect(exportsFolder, "", out);
        collect(exportsFolder.resolve("legacy-panel"), "legacy-panel/", out);
        // Sorted by modification time, descending, so the newest export comes first.
        out.sort((a, b) -> Long.compare(b.modifiedAt(), a.modifiedAt()));
        return out;
    }

    /**
     * What importing {@code fileName} would add to {@code draft}.
     *
     * <p>Read-only: it parses the file and checks ids against the draft, which changes nothing.</p>
     */
    public ImportPreview preview(String fileName, AdminDraft draft) {
        // Same lookup as importIntoDraft, so a preview never shows a file the import would refuse.
        Path file = resolveExport(fileName);
        if (file == null || !Files.isRegularFile(file)) {
            return ImportPreview.error(fileName, "qadmin.content.import.not_found");
        }
        ImportBundle bundle;
        try {
            bundle = read(file);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Import preview of " + fileName + " failed: " + e.getMessage());
            return ImportPreview.error(fileName, "qadmin.content.import.unreadable");
        }
        if (bundle == null) {
            return ImportPreview.error(fileName, "qadmin.content.import.unreadable");
        }

        List<String> newQ = new ArrayList<>();
        List<String> conflictQ = new ArrayList<>();
        for (QuestDefinition q : bundle.quests()) {
            // With no draft, the ids are checked against the live config instead.
            boolean exists = draft != null ? draft.hasQuest(q.getId()) : config.getQuestById(q.getId()) != null;
            (exists ? conflictQ : newQ).add(q.getId());
        }
        List<String> newC = new ArrayList<>();
        List<String> conflictC = new ArrayList<>();
        for (Chapter c : bundle.chapters()) {
            boolean exists = draft != null ? draft.chapter(c.getId()) != null : config.getChapterById(c.getId()) != null;
            (exists ? conflictC : newC).add(c.getId());
        }
        // A missing pool counts as 0, the same as an empty one. Languages come from a TreeMap, so
        // they are listed sorted.
        return new ImportPreview(fileName, bundle.type(),
            newQ, conflictQ, newC, conflictC,
            bundle.dailyPool() != null ? bundle.dailyPool().size() : 0,
            bundle.weeklyPool() != null ? bundle.weeklyPool().size() : 0,
            new ArrayList<>(bundle.translations().keySet()), null);
    }

    /**
     * Imports {@code fileName} into {@code draft}.
     *
     * @param overwrite true to replace entries that already exist, false to leave them alone
     */
    public Outcome importIntoDraft(AdminDraft draft, String fileName, boolean overwrite) {
        Path file = resolveExport(fileName);
        if (file == null || !Files.isRegularFile(file)) {
            return Outcome.fail("qadmin.content.import.not_found", String.valueOf(fileName));
        }
        try {
            ImportBundle bundle = read(file);
            if (bundle == null) {
                return Outcome.fail("qadmin.content.import.unreadable", fileName);
            }
            // overwrite is passed through unchanged; the draft decides what replacing or skipping
            // means.
            return draft.mergeImport(bundle, overwrite);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Import of " + fileName + " failed: " + e.getMessage());
            return Outcome.fail("qadmin.content.import.unreadable", fileName);
        }
    }

    /**
     * Reads an export back into its bundle form.
     *
     * <p>Returns null if the file is gone or unreadable; {@link #importIntoDraft} states the
     * matching reason in its outcome.</p>
     */
    public ImportBundle read(String fileName) {
        Path file = resolveExport(fileName);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            return read(file);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Could not read export " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /** Maps a file name back onto a real file in the exports folder, or null. */
    public Path resolveExport(String fileName) {
        // Names that do not end in .json are refused before the file system is touched, and the
        // check is case-sensitive.
        if (fileName == null || fileName.isBlank() || !fileName.endsWith(".json")) return null;
        Path base = exportsFolder.toAbsolutePath().normalize();
        // An absolute name resolves to itself, and the startsWith check then rejects it unless it
        // lies inside the folder. The contains check rejects any name with two dots in a row,
        // including names like a..json.
        Path p = base.resolve(fileName).normalize();
        // A crafted name must not reach out of the exports folder.
        return p.startsWith(base) && !fileName.contains("..") ? p : null;
    }

    // =============================================================== direct half

    public ImportResult importFromFile(Path file) {
        // Defaults: existing entries are kept and the console right is not granted.
        return importFromFile(file, false, false);
    }

    public ImportResult importFromFile(Path file, boolean overwrite) {
        return importFromFile(file, overwrite, false);
    }

    /**
     * Reads a whole file and imports it directly: the bundle is merged into a throwaway draft of the
     * shared {@link com.draterel.quests.admin.ContentContext} and committed once, without any player.
     *
     * @param overwrite      replace existing quests/chapters with the same id (false: merge, skip)
     * @param consoleRight   whether the import is granted the console right
     */
    public ImportResult importFromFile(Path file, boolean overwrite, boolean consoleRight) {
        // Only existence is checked here. A directory with a .json name gets past this point and
        // fails in read with an IOException.
        if (file == null || !Files.exists(file)) {
            return ImportResult.error("File not found: " + file);
        }
        if (!file.toString().endsWith(".json")) {
            return ImportResult.error("Not a JSON file: " + file.getFileName());
        }
        ImportBundle bundle;
        try {
            bundle = read(file);
        } catch (IOException | RuntimeException e) {
            LOGGER.severe("Failed to read import file: " + e.getMessage());
            return ImportResult.error("Parse Error: " + e.getMessage());
        }
        // null means parse did not accept the top-level shape or the _exportType value.
        if (bundle == null) {
            return ImportResult.error("Unknown export type");
        }
        return importBundle(adminContext(), bundle, overwrite, consoleRight);
    }

    /**
     * Merges a bundle into a throwaway draft and commits it - the whole direct import: no player,
     * full validation, a backup.
     */
    public static ImportResult importBundle(ContentContext ctx, ImportBundle bundle, boolean overwrite,
                                            boolean consoleRight) {
        ImportResult result = new ImportResult(true, bundle.type());
        // A new draft with the fixed SYSTEM_DRAFT id is built on every call and dropped after the
        // commit.
        AdminDraft draft = new AdminDraft(SYSTEM_DRAFT, ctx); // throwaway - not registered
        draft.setMayConsole(consoleRight);

        Outcome merged = draft.mergeImport(bundle, overwrite);
        Object[] args = merged.args();
        // Counts are taken only when the merge outcome has at least six args. Args 0 and 1 add up
        // to quests imported, 2 is quests skipped, 3 and 4 add up to chapters imported, and 5 is
        // chapters skipped. With fewer args, all counts stay zero.
        if (args.length >= 6) {
            result.questsImported = (int) args[0] + (int) args[1];
            result.questsSkipped = (int) args[2];
            result.chaptersImported = (int) args[3] + (int) args[4];
            result.chaptersSkipped = (int) args[5];
        }
        // The commit runs whatever the merge outcome was; the merge shows up only in the counts.
        CommitResult saved = draft.commit("command-import", consoleRight);
        if (!saved.ok()) {
            result.errors++;
            // Only the first issue is quoted, together with the total number of issues.
            result.messages.add("Not saved: " + saved.status() + " " + saved.key()
                + (saved.issues().isEmpty() ? "" : " (" + saved.issues().size() + " errors, e.g. " + saved.issues().getFirst() + ")"));
        } else if (saved.backupId() != null) {
            result.messages.add("Saved, backup " + saved.backupId());
        }
        LOGGER.info(result.getSummary());
        return result;
    }

    /** The shared admin content context. */
    private static ContentContext adminContext() {
        return AdminDraftRegistry.sharedContext();
    }

    // ================================================================= reading

    /** Reads an export file into a bundle, or null if its top-level shape is unrecognizable. */
    public static ImportBundle read(Path file) throws IOException {
        // Always read as UTF-8, whatever the platform default is.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // Anything but a JSON object at the top, such as an empty file or a bare array, gives
            // null instead of an exception.
            if (root == null || !root.isJsonObject()) return null;
            return parse(root.getAsJsonObject());
        }
    }

    public static ImportBundle parse(JsonObject root) {
        String type = detectType(root);
        List<QuestDefinition> quests = new ArrayList<>();
        List<Chapter> chapters = new ArrayList<>();

        // A "quest" export reads only the single quest object. The other known types read an
        // optional quests array, a single chapter and a chapters array. Any other type makes the
        // whole parse return null.
        switch (type) {
            case "quest" -> addQuest(quests, root.get("quest"));
            case "full_backup", "quests", "chapter" -> {
                if (root.has("quests") && root.get("quests").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("quests")) addQuest(quests, e);
                }
                if (root.has("chapter")) addChapter(chapters, root.get("chapter"));
                if (root.has("chapters") && root.get("chapters").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray("chapters")) addChapter(chapters, e);
                }
            }
            default -> { return null; }
        }

        // Pools and translations are read for every accepted type, even a single quest.
        return new ImportBundle(type, quests, chapters,
            pool(root.get("dailyPool")), pool(root.get("weeklyPool")),
            translations(root.get("translations")));
    }

    /** An explicit _exportType wins; otherwise the shape decides. */
    static String detectType(JsonObject root) {
        // An explicit type is returned as given, even one parse does not know, and parse then
        // returns null. "stats" is mapped to unknown, so stats exports are never imported.
        if (root.has("_exportType") && root.get("_exportType").isJsonPrimitive()) {
            String t = root.get("_exportType").getAsString();
            return "stats".equals(t) ? "unknown" : t;
        }
        // Order matters here. A file holding both quest and quests is not a single-quest export,
        // and chapter plus quests must be checked before the plain quests case.
        if (root.has("quest") && !root.has("chapters") && !root.has("quests")) return "quest";
        if (root.has("chapter") && root.has("quests")) return "chapter";
        if (root.has("quests")) return "full_backup";
        return "unknown";
    }

    private static void addQuest(List<QuestDefinition> out, JsonElement e) {
        if (e == null || !e.isJsonObject()) return;
        // Entries without a non-blank id are dropped, so a preview counts them neither as new nor
        // as conflicts.
        QuestDefinition q = GSON.fromJson(e, QuestDefinition.class);
        if (q != null && q.getId() != null && !q.getId().isBlank()) out.add(q);
    }

    private static void addChapter(List<Chapter> out, JsonElement e) {
        if (e == null || !e.isJsonObject()) return;
        Chapter c = GSON.fromJson(e, Chapter.class);
        if (c != null && c.getId() != null && !c.getId().isBlank()) out.add(c);
    }

    private static Map<String, Integer> pool(JsonElement e) {
        // A missing or non-array pool stays null. The listing treats null as "no pools", while an
        // empty array still counts as present.
        if (e == null || !e.isJsonArray()) return null;
        Map<String, Integer> out = new LinkedHashMap<>();
        for (JsonElement x : (JsonArray) e) {
            if (x.isJsonPrimitive()) {
                // Bare ids get weight 1.
                out.put(x.getAsString(), 1);
                continue;
            }
            if (!x.isJsonObject()) continue;
            JsonObject o = x.getAsJsonObject();
            if (!o.has("quest_id")) continue;
            // A missing or non-primitive weight means 1. A negative weight becomes 1, while 0 is
            // kept. A non-numeric weight throws, and callers report the file as unreadable. A
            // repeated quest_id keeps its first position but takes the later weight.
            int w = o.has("weight") && o.get("weight").isJsonPrimitive() ? o.get("weight").getAsInt() : 1;
            out.put(o.get("quest_id").getAsString(), w < 0 ? 1 : w);
        }
        return out;
    }

    private static Map<String, Map<String, String>> translations(JsonElement e) {
        // TreeMap keeps languages and keys sorted.
        Map<String, Map<String, String>> out = new TreeMap<>();
        if (e == null || !e.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> lang : e.getAsJsonObject().entrySet()) {
            // Only keys shaped like a locale code are accepted.
            if (!lang.getKey().matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?") || !lang.getValue().isJsonObject()) continue;
            Map<String, String> m = new TreeMap<>();
            for (Map.Entry<String, JsonElement> kv : lang.getValue().getAsJsonObject().entrySet()) {
                if (kv.getValue().isJsonPrimitive()) m.put(kv.getKey(), kv.getValue().getAsString());
            }
            // Non-primitive values are skipped, and a language left with no strings is dropped.
            if (!m.isEmpty()) out.put(lang.getKey(), m);
        }
        return out;
    }

    private static void collect(Path folder, String prefix, List<ExportFile> out) {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> s = Files.list(folder)) {
            for (Path p : s.filter(Files::isRegularFile).filter(f -> f.getFileName().toString().endsWith(".json")).toList()) {
                int quests = 0, chapters = 0;
                boolean pools = false;
                String type;
                try (Reader reader = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    type = root != null && root.isJsonObject() ? detectType(root.getAsJsonObject()) : "unknown";
                    // Counted only to show what is in the file.
                    ImportBundle b = root != null && root.isJsonObject() ? parse(root.getAsJsonObject()) : null;
                    if (b != null) {
                        quests = b.quests().size();
                        chapters = b.chapters().size();
                        pools = b.dailyPool() != null || b.weeklyPool() != null;
                    }
                } catch (Exception e) {
                    type = "unreadable";
                }
                // Size and modification time are read outside the inner catch. An IOException from
                // them ends the listing of this folder through the outer catch.
                out.add(new ExportFile(prefix + p.getFileName(), Files.size(p),
                    Files.getLastModifiedTime(p).toMillis(), type, quests, chapters, pools));
            }
        } catch (IOException e) {
            LOGGER.warning("Could not list " + folder + ": " + e.getMessage());
        }
    }
}
