/*
 * Exposes the quest files to core's config editor. files() lists what resolve() accepts, read()
 * returns the raw text, and write() checks, guards and atomically saves an upload and then reloads
 * the plugin. resolve() is the one gate for every path, so listing, reading and writing follow the
 * same folder and name rules. write() returns null on success and a message otherwise, and a save
 * that succeeds while the reload fails is reported separately.
 */
package com.draterel.quests.webeditor;

import com.draterel.core.registry.ConfigProvider;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.service.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Offers the quest files to core's config editor: config.json, configs/*.json, the content
 * packs and admin layer in custom/*.json and the NPC profiles in quest_npc_profiles/*.json.
 * An upload must be a JSON object; console-run command rewards of quests and chapters and console
 * actions of NPC profiles cannot be changed through it. A saved file is live after a reload.
 */
public final class QuestConfigProvider implements ConfigProvider {

    private static final Logger LOGGER = Logger.getLogger("Quests");
    /**
     * Pretty printing is used only when the guard changed an upload; with HTML escaping off,
     * characters such as < and = stay literal in the rewritten file.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final String MAIN = "config.json";
    private static final String PROFILES = "quest_npc_profiles";
    private static final List<String> FOLDERS = List.of("configs", "custom", PROFILES);
    /** A plain file name: no dots or slashes besides ".json", so no path leaves its folder. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}\\.json");

    private final QuestPlugin plugin;

    private QuestConfigProvider(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    public static ConfigProvider create(QuestPlugin plugin) {
        return new QuestConfigProvider(plugin);
    }

    @Override
    public String id() {
        return "quests";
    }

    @Override
    public String displayName() {
        return "Quests";
    }

    @Override
    public List<String> files() {
        List<String> out = new ArrayList<>();
        Path data = plugin.getDataDirectory();
        // config.json is listed only if it exists.
        if (Files.isRegularFile(data.resolve(MAIN))) out.add(MAIN);
        for (String folder : FOLDERS) {
            Path dir = data.resolve(folder);
            // A missing folder is skipped without a warning.
            if (!Files.isDirectory(dir)) continue;
            // Backups (".backup-v3"), temporary files and examples do not match and stay hidden.
            try (Stream<Path> s = Files.list(dir)) {
                // Each entry passes through resolve(), the same check write() uses, so every
                // listed file can also be read and saved. Names are sorted within a folder, and
                // the folders follow FOLDERS order after config.json.
                s.map(p -> folder + "/" + p.getFileName())
                        .filter(f -> resolve(f) != null && Files.isRegularFile(data.resolve(f)))
                        .sorted()
                        .forEach(out::add);
            } catch (IOException e) {
                // A listing failure drops only that folder's files from the result.
                LOGGER.warning("[Quests] Cannot list " + dir + ": " + e.getMessage());
            }
        }
        return out;
    }

    @Override
    public String read(String file) {
        Path p = resolve(file);
        // Null covers a path this provider does not offer, a missing file and a read error alike;
        // the caller cannot tell them apart.
        if (p == null || !Files.isRegularFile(p)) return null;
        try {
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String write(String file, String content) {
        Path p = resolve(file);
        if (p == null) return "Not an editable quest file: " + file;
        if (content == null) return "No content for " + file;
        JsonElement upload;
        try {
            upload = JsonParser.parseString(content);
        } catch (JsonParseException e) {
            return file + " is not valid JSON: " + e.getMessage();
        }
        // Every quest file is read into an object, so anything else could only break the load.
        if (!upload.isJsonObject()) return file + " must hold a JSON object";
        // The current disk text is read before anything is written, because both guard checks
        // compare the upload against it.
        String existing = read(file);
        String out = content;
        // There are three paths: a profile upload is accepted or refused as a whole by
        // profileAllowed, config.json is written as uploaded, and every other file is guarded so
        // that console rewards are put back from disk instead of being refused.
        if (file.startsWith(PROFILES + "/")) {
            if (!ConsoleImportGuard.profileAllowed(content, existing)) {
                return "Console actions of NPC profiles cannot be changed here; use the quest admin panel.";
            }
        } else if (!file.equals(MAIN)) {
            ConsoleImportGuard.Outcome guarded = ConsoleImportGuard.guard(upload, object(existing));
            // Untouched uploads keep their own layout; a guarded one is written as the guard left it.
            if (!guarded.file().equals(upload)) {
                out = PRETTY.toJson(guarded.file());
                LOGGER.warning("[Quests] " + file + ": console command rewards kept as on disk"
                        + (guarded.kept().isEmpty() ? "" : " for " + String.join(", ", guarded.kept())));
            }
        }
        try {
            // A failed write returns before the reload, so the plugin is not reloaded.
            AtomicFiles.write(p, out);
        } catch (IOException e) {
            return "Could not save " + file + ": " + e.getMessage();
        }
        try {
            // Every successful save triggers a full reload.
            plugin.reloadAll();
        } catch (RuntimeException e) {
            return file + " was saved, but the reload failed: " + e.getMessage();
        }
        return null;
    }

    /** The file's place in the data folder, or null when the path is not one this provider offers. */
    private Path resolve(String file) {
        if (file == null) return null;
        Path data = plugin.getDataDirectory();
        if (file.equals(MAIN)) return data.resolve(MAIN);
        // Only the first slash splits folder from name; any later slash stays in the name and
        // fails NAME, so "custom/packs/a.json" is refused.
        int slash = file.indexOf('/');
        if (slash < 0) return null;
        String folder = file.substring(0, slash);
        String name = file.substring(slash + 1);
        if (!FOLDERS.contains(folder) || !NAME.matcher(name).matches()) return null;
        Path p = data.resolve(folder).resolve(name);
        // "_removed_defaults.json" and the like are bookkeeping, not profiles.
        return folder.equals(PROFILES) && !ProfileFiles.isProfileFile(p) ? null : p;
    }

    /** The file on disk as a JSON object; null when absent or unreadable, so the guard strips every console reward. */
    private static JsonObject object(String json) {
        // A file that does not exist yet reads as null here too.
        if (json == null) return null;
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
