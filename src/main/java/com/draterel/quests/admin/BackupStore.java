package com.draterel.quests.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.service.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The backup folder + manifest under {@code data/backups/}.
 *
 * <p>A backup set holds every file a commit listed, and restores are
 * file-granular.
 */
final class BackupStore {

    /** Backup count cap — the newest 20 sets are kept. */
    static final int KEEP = 20;

    static final String FOLDER = "backups";

    private static final String MANIFEST = "manifest.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Millisecond precision in the system zone. Ids begin with this stamp, so ids from one zone
     * sort in time order.
     */
    private static final DateTimeFormatter ID_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS").withZone(ZoneId.systemDefault());

    private BackupStore() {
    }

    /** The manifest — one per backup set, GSON-serialised. */
    static final class Manifest {
        String admin;
        long createdAt;
        int changes;
        /** Whether the backup was taken in console mode. */
        boolean console;
        /** Label-map migrations the commit applied. */
        Map<String, String> renames = new LinkedHashMap<>();
        /** Every file the backup holds, relative to the data folder. */
        List<Entry> files = new ArrayList<>();
    }

    /** One file of the set; {@code existed == false} means "restore = delete". */
    static final class Entry {
        String path;
        boolean existed;

        Entry() {
        }

        Entry(String path, boolean existed) {
            this.path = path;
            this.existed = existed;
        }
    }

    /**
     * Create the backup set: copy every {@code relPaths} file that exists (other
     * rel-paths get a manifest entry marked "absent") and write the manifest.
     * The folder is filled file by file and can be read half-full before the
     * manifest lands — which is why {@link #list(Path)} keys on the manifest,
     * never on the folder.
     *
     * @return the new backup id
     * @throws IOException a copy or the manifest write failed; the set is removed.
     */
    static String create(Path dataFolder, String admin, int changes, boolean console,
                         Map<String, String> renames, List<String> relPaths) throws IOException {
        long now = System.currentTimeMillis();
        // Example: admin "a b!" becomes "a_b_", appended after the time stamp.
        String id = ID_TIME.format(Instant.ofEpochMilli(now)) + "_" + sanitize(admin);
        Path dir = dataFolder.resolve(FOLDER).resolve(id);
        Files.createDirectories(dir);
        try {
            Manifest m = new Manifest();
            m.admin = admin;
            m.createdAt = now;
            m.changes = changes;
            m.console = console;
            if (renames != null) m.renames.putAll(renames);
            // The rel-paths are resolved against the data folder on every copy:
            // a stray ".." in one of them is an exception here, never a write
            // outside the plugin folder.
            for (String rel : relPaths) {
                Path source = resolveInside(dataFolder, rel);
                boolean existed = Files.isRegularFile(source);
                if (existed) {
                    // The copy keeps the same relative path under "files/", which is where restore
                    // looks for it.
                    Path copy = resolveInside(dir.resolve("files"), rel);
                    Files.createDirectories(copy.getParent());
                    Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
                }
                m.files.add(new Entry(rel, existed));
            }
            // The manifest goes down LAST and ATOMIC — a set without one is
            // "still being written" (list() skips it), never a torn restore
            // point.
            AtomicFiles.write(dir.resolve(MANIFEST), GSON.toJson(m));
        } catch (IOException | RuntimeException e) {
            // Removing the folder here also removes the partial copies, so list() never sees the
            // failed set.
            deleteTree(dir); // a half-written set is useless — leave no trace.
            throw e;
        }
        // Pruning runs only after a complete set exists, and the new set counts among the KEEP
        // kept.
        prune(dataFolder, KEEP);
        return id;
    }

    /** All complete backups, newest first. A set still being written has no readable manifest and is skipped. */
    static List<BackupInfo> list(Path dataFolder) {
        List<BackupInfo> out = new ArrayList<>();
        for (Path dir : sets(dataFolder)) {
            Manifest m = manifest(dir);
            if (m == null) continue;
            List<String> files = new ArrayList<>();
            for (Entry e : m.files) files.add(e.path);
            out.add(new BackupInfo(dir.getFileName().toString(), m.createdAt, m.admin, m.changes, files));
        }
        // Newest createdAt first. Sets with the same millisecond fall back to the id in descending
        // order, so the order is stable.
        out.sort(Comparator.comparingLong(BackupInfo::createdAt).reversed()
                .thenComparing(BackupInfo::id, Comparator.reverseOrder()));
        return out;
    }

    /** The newest complete backup, if any. */
    static Optional<BackupInfo> newest(Path dataFolder) {
        List<BackupInfo> all = list(dataFolder);
        // On an empty list the result is empty. Otherwise it is the head of list()'s newest-first
        // order.
        return all.isEmpty() ? Optional.empty() : Optional.of(all.getFirst());
    }

    /** Whether this backup was taken in console mode. */
    static boolean needsConsole(Path dataFolder, String id) {
        Manifest m = manifest(dataFolder.resolve(FOLDER).resolve(id));
        return m != null && m.console;
    }

    /** The label-map migrations the backup's commit applied. */
    static Map<String, String> renames(Path dataFolder, String id) {
        Manifest m = manifest(dataFolder.resolve(FOLDER).resolve(id));
        // A missing manifest and a manifest without renames both yield an empty map.
        return m != null && m.renames != null ? m.renames : Map.of();
    }

    /**
     * Restore the whole set onto the data folder — the backup file, or, for a
     * file that did not exist at backup time, a delete. Each file is copied to a
     * temp file first and then moved onto the target.
     *
     * <p>Every path — the manifest's rel-paths AND the copy inside the backup
     * folder — is resolved against its root, and the WHOLE set is validated
     * before anything is written. A manifest carrying a rel-path with ".." (or
     * an absolute path) is refused as a whole: rollback must never write outside
     * the plugin data folder.
     *
     * @return the rel-paths that were written or removed
     * @throws IOException the id is unknown, a path escapes the set, or a copy is gone
     */
    static List<String> restore(Path dataFolder, String id) throws IOException {
        Path dir = dataFolder.resolve(FOLDER).resolve(id);
        Manifest m = manifest(dir);
        if (m == null) {
            throw new IOException("backup " + id + " has no manifest");
        }
        // Validate the WHOLE set before touching a byte: a hostile manifest must
        // not get as far as half a restore.
        for (Entry e : m.files) {
            // Called only for its exception. An escaping rel-path aborts the restore before any
            // write.
            resolveInside(dataFolder, e.path);
            // Also fails early when a file marked as existing has lost its copy, so the restore
            // never stops halfway over a missing file.
            if (e.existed && !Files.isRegularFile(resolveInside(dir.resolve("files"), e.path))) {
                throw new IOException("backup " + id + " lacks its copy of " + e.path);
            }
        }
        List<String> restored = new ArrayList<>();
        for (Entry e : m.files) {
            Path target = resolveInside(dataFolder, e.path);
            if (e.existed) {
                Path copy = resolveInside(dir.resolve("files"), e.path);
                Files.createDirectories(target.getParent());
                // Example: "configs/a.json" is staged as "configs/a.json.restore.tmp" beside the
                // target, so the move stays on one filesystem.
                Path tmp = target.resolveSibling(target.getFileName() + ".restore.tmp");
                Files.copy(copy, tmp, StandardCopyOption.REPLACE_EXISTING);
                try {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ex) {
                    // This fallback move still replaces the target, but a reader may see the
                    // change less atomically.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // The file did not exist at backup time, so restoring means removing it. Already
                // absent is fine.
                Files.deleteIfExists(target);
            }
            restored.add(e.path);
        }
        return restored;
    }

    /**
     * Copy the CONTENT files of the data folder into {@code target}:
     * {@code config.json}, the JSON files of {@code configs/}, {@code custom/}
     * and {@code quest_npc_profiles/}, and the {@code custom_*.json} files of
     * {@code localization/}.
     */
    static void copyContentFiles(Path dataFolder, Path target) throws IOException {
        copyFile(dataFolder, target, "config.json");
        for (String folder : List.of("configs", "custom", "quest_npc_profiles")) {
            Path dir = dataFolder.resolve(folder);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                for (Path f : s.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                    copyFile(dataFolder, target, folder + "/" + f.getFileName());
                }
            }
        }
        Path loc = dataFolder.resolve("localization");
        if (Files.isDirectory(loc)) {
            try (Stream<Path> s = Files.list(loc)) {
                for (Path f : s.filter(p -> p.getFileName().toString().startsWith("custom_")
                        && p.getFileName().toString().endsWith(".json")).toList()) {
                    copyFile(dataFolder, target, "localization/" + f.getFileName());
                }
            }
        }
    }

    /** Restore a backup set into an explicit root instead of the data folder. */
    static void restoreInto(Path dataFolder, String id, Path targetRoot) throws IOException {
        Path dir = dataFolder.resolve(FOLDER).resolve(id);
        Manifest m = manifest(dir);
        if (m == null) {
            throw new IOException("backup " + id + " has no manifest");
        }
        for (Entry e : m.files) {
            // Unlike restore(), each path is checked as it is reached, so a bad entry can stop
            // this after earlier files were written.
            Path target = resolveInside(targetRoot, e.path);
            if (e.existed) {
                Files.createDirectories(target.getParent());
                Files.copy(resolveInside(dir.resolve("files"), e.path), target,
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(target);
            }
        }
    }

    private static void copyFile(Path from, Path to, String rel) throws IOException {
        Path source = resolveInside(from, rel);
        // Content files that do not exist are skipped, not treated as errors.
        if (!Files.isRegularFile(source)) return;
        Path target = resolveInside(to, rel);
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Remove one backup set. */
    static void delete(Path dataFolder, String id) {
        deleteTree(dataFolder.resolve(FOLDER).resolve(id));
    }

    /** Keep the newest {@code keep} sets, delete the rest. Best-effort. */
    static void prune(Path dataFolder, int keep) {
        List<BackupInfo> all = list(dataFolder);
        // When keep >= size, the loop does not run. The index walks the newest-first list, so only
        // the oldest sets go.
        for (int i = keep; i < all.size(); i++) {
            delete(dataFolder, all.get(i).id());
        }
    }

    /**
     * Resolve {@code rel} against {@code root}, refusing anything that escapes
     * it — an absolute path, a ".." component, or a sibling-prefix trick. A
     * rel-path that came in from a manifest reaches the filesystem only after it
     * proved it stays inside its root.
     *
     * @throws IOException the path escapes the data folder
     */
    static Path resolveInside(Path root, String rel) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        // Path.startsWith compares whole components, so "/data2" is not inside "/data". An
        // absolute rel resolves to itself and fails the check unless it lies under base.
        Path p = base.resolve(rel).normalize();
        // Any ".." in the string is refused, even one that normalizes back inside the root.
        if (!p.startsWith(base) || rel.contains("..")) {
            throw new IOException("path outside the data folder: " + rel);
        }
        return p;
    }

    private static List<Path> sets(Path dataFolder) {
        Path root = dataFolder.resolve(FOLDER);
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> s = Files.list(root)) {
            // Only folders count as sets; stray files in backups/ are ignored.
            return s.filter(Files::isDirectory).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static Manifest manifest(Path dir) {
        Path file = dir.resolve(MANIFEST);
        // No manifest means the set is incomplete or not a set at all; callers treat null as
        // "skip" or "unknown id".
        if (!Files.isRegularFile(file)) return null;
        try {
            Manifest m = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Manifest.class);
            // A manifest written without a files list is read as an empty set, not as null.
            if (m != null && m.files == null) m.files = new ArrayList<>();
            return m;
        } catch (Exception e) {
            return null; // truncated / hand-broken — not a restore point.
        }
    }

    static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {
            // best-effort cleanup.
        }
    }

    private static String sanitize(String admin) {
        String s = admin == null ? "admin" : admin.replaceAll("[^A-Za-z0-9_-]", "_");
        // Null or empty becomes "admin". The result is capped at 32 characters, so ids keep a
        // bounded length.
        return s.isEmpty() ? "admin" : s.length() > 32 ? s.substring(0, 32) : s;
    }
}
