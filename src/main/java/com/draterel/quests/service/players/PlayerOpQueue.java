/*
 * Keeps admin ops for offline players in insertion order, in one list shared by every method under
 * the instance lock. add appends, remove cancels by id, and take removes and returns one player's
 * ops for delivery; each change sets the dirty flag. save writes only when dirty, and load and
 * fromJson rebuild the list from JSON, dropping rows that lack an id, kind or target.
 */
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
 * Durable FIFO of {@link PlayerOp}s for offline players, applied at their next login. Saved
 * with an atomic write; a failed write stays dirty.
 */
public final class PlayerOpQueue {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final List<PlayerOp> ops = new ArrayList<>();
    private boolean dirty;

    public synchronized void add(PlayerOp op) {
        // Ops without a target are dropped here because forPlayer, has and take all call
        // target().equals without a null check.
        if (op == null || op.target() == null) return;
        ops.add(op);
        dirty = true;
    }

    /** Removes one queued op by id; false when it is already gone. */
    public synchronized boolean remove(String opId) {
        // Removes every op carrying that id, not just the first.
        boolean removed = ops.removeIf(o -> o.id().equals(opId));
        if (removed) dirty = true;
        return removed;
    }

    /** Queued ops for one player, FIFO order. */
    public synchronized List<PlayerOp> forPlayer(UUID target) {
        List<PlayerOp> out = new ArrayList<>();
        for (PlayerOp o : ops) if (o.target().equals(target)) out.add(o);
        return out;
    }

    public synchronized boolean has(UUID target) {
        for (PlayerOp o : ops) if (o.target().equals(target)) return true;
        return false;
    }

    /**
     * Atomically removes and returns one player's ops (FIFO) for delivery.
     */
    public synchronized List<PlayerOp> take(UUID target) {
        // The copy and the removal happen under the same lock, so no op for this player can be
        // added between them and lost.
        List<PlayerOp> out = forPlayer(target);
        if (!out.isEmpty()) {
            ops.removeIf(o -> o.target().equals(target));
            dirty = true;
        }
        return out;
    }

    public synchronized int size() { return ops.size(); }

    public synchronized boolean isDirty() { return dirty; }

    public synchronized String toJson() {
        Snapshot s = new Snapshot();
        s.ops = new ArrayList<>(ops);
        return GSON.toJson(s);
    }

    public static PlayerOpQueue fromJson(String json) {
        PlayerOpQueue q = new PlayerOpQueue();
        // A null or blank string gives an empty queue; rows go straight into the list, bypassing
        // add, so a freshly loaded queue starts clean.
        Snapshot s = json == null || json.isBlank() ? null : GSON.fromJson(json, Snapshot.class);
        if (s != null && s.ops != null) {
            for (PlayerOp o : s.ops) {
                if (o != null && o.id() != null && o.kind() != null && o.target() != null) q.ops.add(o);
            }
        }
        return q;
    }

    public static PlayerOpQueue load(Path file) throws IOException {
        if (!Files.exists(file)) return new PlayerOpQueue();
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    public void save(Path file) throws IOException {
        String json;
        synchronized (this) {
            // The JSON is built under the lock and written outside it; dirty is cleared before the
            // write, so a change made during the write sets it again and is saved by the next
            // call.
            if (!dirty) return;
            json = toJson();
            dirty = false;
        }
        try {
            AtomicFiles.write(file, json);
        } catch (IOException e) {
            // Restoring the flag makes the next save retry the write instead of treating the data
            // as stored.
            synchronized (this) { dirty = true; }
            throw e;
        }
    }

    private static final class Snapshot {
        String _info = "Quests admin: actions for offline players, applied at their next login.";
        List<PlayerOp> ops = new ArrayList<>();
    }
}
