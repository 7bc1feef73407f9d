package com.draterel.quests.service.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.service.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The player tool's own log, newest first, capped at {@link #CAP} rows.
 */
public final class AdminAuditLog {

    public static final int CAP = 1000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final List<AuditEntry> rows = new ArrayList<>();
    private boolean dirty;

    /** Adds a row at the front (replacing one with the same id); the tail past {@link #CAP} is dropped. */
    public synchronized void add(AuditEntry entry) {
        if (entry == null) return;
        // Dropping any row with the same id first makes add an upsert: the row moves to the front
        // and ids stay unique.
        rows.removeIf(r -> r.id().equals(entry.id()));
        rows.add(0, entry);
        while (rows.size() > CAP) rows.remove(rows.size() - 1);
        dirty = true;
    }

    /** Replaces the row with the same id; false when unknown. */
    public synchronized boolean replace(AuditEntry entry) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id().equals(entry.id())) {
                rows.set(i, entry);
                dirty = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Atomically claims an APPLIED, revertible row for revert: clears its revertible flag (the
     * state stays APPLIED) and returns the row as it was - or {@code null} when the row is
     * unknown or no longer APPLIED and revertible. Two concurrent reverts cannot both claim it.
     */
    public synchronized AuditEntry claimForRevert(String id) {
        // The check and the flag change below run under the same lock, so a second caller sees
        // revertible=false and gets null.
        AuditEntry row = get(id);
        if (row == null || row.state() != AuditEntry.State.APPLIED || !row.revertible()) return null;
        // The stored row loses its revertible flag, but the returned row is the pre-claim one and
        // still has revertible=true.
        replace(row.withState(AuditEntry.State.APPLIED, false));
        return row;
    }

    public synchronized AuditEntry get(String id) {
        for (AuditEntry r : rows) {
            if (r.id().equals(id)) return r;
        }
        return null;
    }

    /** Newest-first rows, optionally restricted to one target player, at most {@code limit} (0 = no cap). */
    public synchronized List<AuditEntry> list(UUID target, int limit) {
        List<AuditEntry> out = new ArrayList<>();
        for (AuditEntry r : rows) {
            // With a target set, rows without an op never match.
            if (target != null && (r.op() == null || !target.equals(r.op().target()))) continue;
            out.add(r);
            // A limit of zero or less means no cap.
            if (limit > 0 && out.size() >= limit) break;
        }
        return out;
    }

    public synchronized int size() { return rows.size(); }

    public synchronized boolean isDirty() { return dirty; }

    public synchronized String toJson() {
        Snapshot s = new Snapshot();
        s.rows = new ArrayList<>(rows);
        return GSON.toJson(s);
    }

    public static AdminAuditLog fromJson(String json) {
        AdminAuditLog log = new AdminAuditLog();
        // A null or blank file gives an empty log. Rows without an id or op are dropped so lookups
        // like r.id().equals(...) cannot hit null.
        Snapshot s = json == null || json.isBlank() ? null : GSON.fromJson(json, Snapshot.class);
        if (s != null && s.rows != null) {
            for (AuditEntry r : s.rows) {
                if (r != null && r.id() != null && r.op() != null) log.rows.add(r);
            }
        }
        // A freshly loaded log is not dirty, so it is not written back until something changes.
        return log;
    }

    public static AdminAuditLog load(Path file) throws IOException {
        if (!Files.exists(file)) return new AdminAuditLog();
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    public void save(Path file) throws IOException {
        String json;
        synchronized (this) {
            // The snapshot and the dirty reset happen under the lock, while the write runs outside
            // it. An add during the write sets dirty again, so the next save picks it up.
            if (!dirty) return;
            json = toJson();
            dirty = false;
        }
        try {
            AtomicFiles.write(file, json);
        } catch (IOException e) {
            // Marking dirty again lets a later save retry the failed write.
            synchronized (this) { dirty = true; }
            throw e;
        }
    }

    private static final class Snapshot {
        /**
         * Written to the file as a header. Keep its row count in step with CAP.
         */
        String _info = "Quests admin: player tool log (newest first, max 1000 rows).";
        List<AuditEntry> rows = new ArrayList<>();
    }
}
