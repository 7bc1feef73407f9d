package com.draterel.quests.service.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draterel.quests.service.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The player directory: every known player with a last-known username and last-seen time,
 * so admins can find offline players by partial name. All names funnel through {@link #put}.
 *
 * <p>Search ranking is recomputed per query against this in-memory index.</p>
 */
public final class PlayerNameIndex {

    public record Entry(UUID uuid, String name, long lastSeen, List<String> active) {
        public Entry {
            // null becomes an empty list. List.copyOf gives an unmodifiable copy, so the
            // equals-based change checks in put and setActive stay reliable.
            active = active == null ? List.of() : List.copyOf(active);
        }
        /** Convenience for entries with no active-quest list. */
        public Entry(UUID uuid, String name, long lastSeen) {
            this(uuid, name, lastSeen, List.of());
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Map<UUID, Entry> byId = new HashMap<>();

    private boolean dirty;

    /** Records a sighting; a blank name keeps the previously known one. */
    public synchronized void put(UUID uuid, String name, long lastSeen) {
        if (uuid == null) return;
        Entry old = byId.get(uuid);
        // Names are trimmed. When no name was ever known, the UUID string stands in.
        String n = name == null || name.isBlank()
                ? (old != null ? old.name() : uuid.toString()) : name.trim();
        // lastSeen never goes backwards. With a stored 5000 and a new sighting of 3000, the entry
        // keeps 5000.
        long seen = Math.max(lastSeen, old != null ? old.lastSeen() : 0L);
        // Keep the existing active-quest list.
        Entry e = new Entry(uuid, n, seen, old != null ? old.active() : List.of());
        // Only a real change marks the index dirty, so repeated identical sightings trigger no
        // save.
        if (!e.equals(old)) {
            byId.put(uuid, e);
            dirty = true;
        }
    }

    /** Replaces the player's active-quest list. No-op when unknown. */
    public synchronized void setActive(UUID uuid, List<String> active) {
        Entry old = byId.get(uuid);
        if (old == null) return;
        // A new player must go through put before setActive takes effect. fromJson calls them in
        // that order.
        Entry e = new Entry(uuid, old.name(), old.lastSeen(), active);
        if (!e.equals(old)) {
            byId.put(uuid, e);
            dirty = true;
        }
    }

    /**
     * Returns a copy, so callers cannot change the index through it.
     */
    public synchronized List<Entry> all() { return new ArrayList<>(byId.values()); }

    public synchronized Entry get(UUID uuid) { return byId.get(uuid); }

    public synchronized int size() { return byId.size(); }

    /**
     * Ranked match for a partial query (case-insensitive). A blank query returns the whole
     * directory, capped at {@code limit} (0 = no cap). Rank: exact name match (0) → name
     * startsWith (1) → name contains (2) → UUID startsWith (3) → else excluded; then
     * lastSeen desc → name asc.
     */
    public synchronized List<Entry> search(String query, int limit) {
        // Both the query and the names are lowercased with Locale.ROOT, so matching does not
        // depend on the server locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> hits = new ArrayList<>();
        // Ranks are computed once per hit so the comparator does not recompute them on every
        // comparison.
        Map<UUID, Integer> rank = new HashMap<>();
        for (Entry e : byId.values()) {
            int r = rank(e, q);
            if (r < 0) continue;
            hits.add(e);
            rank.put(e.uuid(), r);
        }
        // Sort order is rank ascending, then most recently seen first, then name
        // case-insensitively.
        hits.sort(Comparator
                .comparingInt((Entry e) -> rank.get(e.uuid()))
                .thenComparing(Comparator.comparingLong(Entry::lastSeen).reversed())
                .thenComparing(e -> e.name().toLowerCase(Locale.ROOT)));
        // The sublist is copied so callers do not hold a view into this list.
        return limit > 0 && hits.size() > limit ? new ArrayList<>(hits.subList(0, limit)) : hits;
    }

    static int rank(Entry e, String q) {
        // With a blank query every entry ranks 0, so the order reduces to lastSeen, then name.
        if (q.isEmpty()) return 0;
        String name = e.name().toLowerCase(Locale.ROOT);
        if (name.equals(q)) return 0;
        if (name.startsWith(q)) return 1;
        if (name.contains(q)) return 2;
        // UUID.toString is lowercase hex, so a lowercased query such as "3f2a" matches an id
        // prefix. This applies only when the name does not already match.
        if (e.uuid().toString().startsWith(q)) return 3;
        return -1;
    }

    public synchronized boolean isDirty() { return dirty; }

    public synchronized String toJson() {
        Snapshot s = new Snapshot();
        s.players = new ArrayList<>(byId.values());
        // HashMap order varies between runs. Sorting by name keeps the saved file in a stable
        // order.
        s.players.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        return GSON.toJson(s);
    }

    public static PlayerNameIndex fromJson(String json) {
        PlayerNameIndex index = new PlayerNameIndex();
        Snapshot s = json == null || json.isBlank() ? null : GSON.fromJson(json, Snapshot.class);
        if (s != null && s.players != null) {
            // Entries replay through put, so trimming, the blank-name fallback and the
            // max-lastSeen merge also apply to duplicate UUIDs in the file.
            for (Entry e : s.players) if (e != null && e.uuid() != null) {
                index.put(e.uuid(), e.name(), e.lastSeen());
                index.setActive(e.uuid(), e.active());
            }
        }
        // Replaying through put sets dirty, but loading is not a change.
        index.dirty = false;
        return index;
    }

    public static PlayerNameIndex load(Path file) throws IOException {
        if (!Files.exists(file)) return new PlayerNameIndex();
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    public void save(Path file) throws IOException {
        String json;
        // Same save pattern as the other stores: snapshot under the lock, write outside it, and
        // re-mark dirty on failure.
        synchronized (this) {
            if (!dirty) return;
            json = toJson();
            dirty = false;
        }
        try {
            AtomicFiles.write(file, json);
        } catch (IOException e) {
            synchronized (this) { dirty = true; }
            throw e;
        }
    }

    /**
     * Backfill: every {@code <uuid>.json} in the directory that the index lacks is added with
     * the username the file recorded (when present) and the file's last-modified time as the
     * sighting. Existing entries are left alone. Returns the number of entries added; a
     * missing directory seeds nothing.
     */
    public int seedFromPlayerFiles(Path playersDir) {
        // A null path or a non-directory seeds nothing and returns 0.
        if (playersDir == null || !Files.isDirectory(playersDir)) return 0;
        int added = 0;
        // try-with-resources closes the directory stream. The Iterable cast lets a
        // checked-exception body run per file.
        try (Stream<Path> files = Files.list(playersDir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String fn = f.getFileName().toString();
                if (!fn.endsWith(".json")) continue;
                UUID id;
                try {
                    // Files whose name is not a UUID are skipped.
                    id = UUID.fromString(fn.substring(0, fn.length() - ".json".length()));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // Existing entries are left untouched, so older file data never overrides the
                // index.
                if (get(id) != null) continue;
                try {
                    JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // A missing or JSON-null username passes null, and put then uses the UUID
                    // string as the name.
                    String name = o.has("username") && !o.get("username").isJsonNull()
                            ? o.get("username").getAsString() : null;
                    put(id, name, Files.getLastModifiedTime(f).toMillis());
                    // Counted only after put, so skipped or unreadable files do not count.
                    added++;
                } catch (Exception ignored) { /* one bad file must not stall the backfill */ }
            }
        } catch (IOException ignored) {
            // Listing failed - return what was seeded so far.
        }
        return added;
    }

    private static final class Snapshot {
        List<Entry> players = new ArrayList<>();
    }
}
