package com.draterel.quests.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Handling of old <em>admin-panel snapshot</em> exports that still sit in {@code custom/}.
 *
 * <p>Such snapshots ({@code export_quests_*.json} and friends) would otherwise keep overriding
 * {@code custom_*.json}. The loader sweeps them out of {@code custom/} into the inert
 * {@code exports/legacy-panel/} folder and warns if they were holding content that is no longer
 * live.
 */
public final class LegacyPanelExports {

    /** Export file name format, e.g. {@code export_quests_20260704_100530.json}. */
    static final Pattern NAME = Pattern.compile("export_(quests|chapters|stats)_\\d{8}_\\d{6}\\.json");

    private static final int MAX_NAMED = 10;

    private LegacyPanelExports() {}

    /**
     * Move old panel-export files from {@code customFolder} (top-level only) to
     * {@code targetFolder} so their snapshots can no longer override {@code custom_*.json}.
     * A file that cannot be moved is reported and left in place rather than failing the load.
     */
    public static List<Path> move(Path customFolder, Path targetFolder,
                                  Consumer<String> info, Consumer<String> warn) {
        List<Path> moved = new ArrayList<>();
        // A missing folder is not an error; the empty list means nothing was moved.
        if (customFolder == null || !Files.isDirectory(customFolder)) {
            return moved;
        }
        List<Path> files;
        try (Stream<Path> stream = Files.list(customFolder)) {
            // Files.list is not recursive, so only top-level files are swept. Sorting fixes the
            // move and log order, which decides which file gets the _2, _3 suffix.
            files = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> NAME.matcher(p.getFileName().toString()).matches())
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // The sweep is best-effort.
            warn.accept("Could not scan custom/ for old admin-panel exports: " + e.getMessage());
            return moved;
        }
        if (files.isEmpty()) {
            return moved;
        }
        for (Path file : files) {
            try {
                // Created only once there is a file to move; later calls are no-ops once the
                // folder exists.
                Files.createDirectories(targetFolder);
                Path target = freeName(targetFolder, file.getFileName().toString());
                // Files.move without options fails when the target already exists, so a name taken
                // after freeName checked it ends up in the warn branch and the file stays in
                // custom/.
                Files.move(file, target);
                moved.add(target);
                info.accept("Moved old admin-panel export custom/" + file.getFileName()
                        + " to exports/legacy-panel/" + target.getFileName());
            } catch (IOException e) {
                // One failing file does not stop the remaining files from being moved.
                warn.accept("Could not move old admin-panel export " + file.getFileName() + ": " + e.getMessage());
            }
        }
        if (!moved.isEmpty()) {
            info.accept("Moved " + moved.size() + " old admin-panel export(s) out of custom/: their"
                    + " snapshots no longer override custom_*.json. They stay importable from"
                    + " exports/legacy-panel/.");
        }
        return moved;
    }

    /**
     * One consolidated warning for operators: the moved snapshots held quests/chapters whose ids
     * no longer exist in the loaded content. {@code null} when every snapshot was empty or only
     * re-listed live content.
     */
    public static String goneWarning(Collection<Path> moved, Set<String> liveQuestIds, Set<String> liveChapterIds) {
        if (moved == null || moved.isEmpty()) {
            return null;
        }
        // TreeSet removes ids repeated across snapshots and sorts them, so the sample lists the
        // alphabetically first ids.
        Set<String> quests = new TreeSet<>();
        Set<String> chapters = new TreeSet<>();
        for (Path file : moved) {
            JsonObject root = readObject(file);
            if (root == null) {
                continue; // unreadable snapshot: it was moved regardless, nothing to attribute
            }
            collectIds(root, "quest", "quests", quests);
            collectIds(root, "chapter", "chapters", chapters);
        }
        // Ids are compared as exact strings; both live sets must be non-null.
        quests.removeAll(liveQuestIds);
        chapters.removeAll(liveChapterIds);
        if (quests.isEmpty() && chapters.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("Old admin-panel exports moved out of custom/ held content")
                .append(" that is no longer live:");
        if (!quests.isEmpty()) {
            sb.append(' ').append(quests.size()).append(" quest(s) ").append(sample(quests));
        }
        if (!chapters.isEmpty()) {
            if (!quests.isEmpty()) {
                // The comma appears only when both the quest part and the chapter part are
                // present.
                sb.append(',');
            }
            sb.append(' ').append(chapters.size()).append(" chapter(s) ").append(sample(chapters));
        }
        return sb.append(". Import them from exports/legacy-panel/ if they are still wanted.").toString();
    }

    /**
     * Reads an export file leniently for attribution only; any read or parse failure yields
     * {@code null}.
     */
    private static JsonObject readObject(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(reader);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void collectIds(JsonObject root, String single, String list, Set<String> out) {
        // A snapshot may hold one object under the singular key and many under the plural key; ids
        // from both are gathered.
        addId(root.get(single), out);
        JsonElement arr = root.get(list);
        // A missing or non-array plural key is ignored.
        if (arr instanceof JsonArray a) {
            for (JsonElement e : a) {
                addId(e, out);
            }
        }
    }

    private static void addId(JsonElement e, Set<String> out) {
        if (e instanceof JsonObject o) {
            JsonElement id = o.get("id");
            // Only non-blank primitive ids count; a numeric id is kept in its string form.
            if (id != null && id.isJsonPrimitive() && !id.getAsString().isBlank()) {
                out.add(id.getAsString());
            }
        }
    }

    private static String sample(Set<String> ids) {
        List<String> first = ids.stream().limit(MAX_NAMED).toList();
        // Example: with 12 ids, the first 10 are listed, followed by ", ...".
        return "(" + String.join(", ", first) + (ids.size() > MAX_NAMED ? ", ..." : "") + ")";
    }

    /** {@code name}, or {@code name_2}, {@code name_3}, ... — whichever is free first. */
    public static Path freeName(Path folder, String name) {
        Path candidate = folder.resolve(name);
        // name must end in ".json", which every NAME match does; a name shorter than five
        // characters throws.
        String stem = name.substring(0, name.length() - ".json".length());
        int n = 2;
        // Example: if a.json and a_2.json both exist, this returns a_3.json.
        while (Files.exists(candidate)) {
            candidate = folder.resolve(stem + "_" + n + ".json");
            n++;
        }
        return candidate;
    }
}
