package com.draterel.quests.service.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.service.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The pending retrofits for offline players: recorded quest renames/deletes,
 * applied to a player's quest data at their next login. At most {@link #CAP}
 * steps are kept, the oldest are dropped first.
 *
 * <p>{@link #save(Path)} writes only when {@link #isDirty() dirty}, with an
 * atomic write and the flag re-set on failure.
 */
public final class QuestMigrations {

    public static final int CAP = 200;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** One admin operation: a batch of renames plus the ids deleted with it. */
    public record Step(long at, Map<String, String> renamed, List<String> deleted, String admin) {}

    private final List<Step> steps = new ArrayList<>();
    private boolean dirty;

    /** Appends a step (ignored when neither renames nor deletions); prunes
     *  beyond {@link #CAP}, oldest first. */
    public synchronized void add(Step step) {
        // Null steps and steps with neither renames nor deletions are dropped without marking the
        // file dirty.
        if (step == null) return;
        boolean empty = (step.renamed() == null || step.renamed().isEmpty())
                && (step.deleted() == null || step.deleted().isEmpty());
        if (empty) return;
        steps.add(step);
        while (steps.size() > CAP) steps.remove(0);
        dirty = true;
    }

    /** A consistent copy of the recorded steps, oldest first. */
    public synchronized List<Step> steps() {
        // Steps never hold null (add and load filter it), so List.copyOf cannot throw here.
        return List.copyOf(steps);
    }

    /**
     * Applies every step to one player's {@code data}: renamed ids are renamed,
     * deleted ids are dropped from the active quests. Each rule is skipped when
     * the registry knows the old id as a quest.
     *
     * @return true when the data changed
     */
    public static boolean apply(PlayerQuestData data, List<Step> steps, Predicate<String> questExists) {
        if (data == null || steps == null) return false;
        boolean changed = false;
        // Steps run oldest first and renames before deletions, so chained renames like a→b then
        // b→c end at c.
        for (Step s : steps) {
            if (s.renamed() != null) {
                for (Map.Entry<String, String> r : new LinkedHashMap<>(s.renamed()).entrySet()) {
                    // A rule is skipped while its old id is still a registered quest, so a quest
                    // recreated under that id is left alone.
                    if (r.getKey() != null && r.getValue() != null && !questExists.test(r.getKey()))
                        changed |= data.renameQuest(r.getKey(), r.getValue());
                }
            }
            if (s.deleted() != null) {
                for (String id : s.deleted())
                    if (id != null && !questExists.test(id)) changed |= data.dropActiveQuest(id);
            }
        }
        return changed;
    }

    /**
     * Applies every step to a bare list of quest ids: the same rename/delete
     * rules as {@link #apply}; a rename onto an id already in the list drops
     * the old id.
     */
    public static List<String> applyToIds(List<String> active, List<Step> steps, Predicate<String> questExists) {
        // Works on a copy; a null list is treated as empty.
        List<String> out = new ArrayList<>(active == null ? List.<String>of() : active);
        for (Step s : steps) {
            if (s.renamed() != null) {
                for (Map.Entry<String, String> r : s.renamed().entrySet()) {
                    if (r.getKey() == null || r.getValue() == null || questExists.test(r.getKey())) continue;
                    int i = out.indexOf(r.getKey());
                    if (i < 0) continue;
                    // Removing the old id instead of renaming it keeps the target from appearing
                    // twice.
                    if (out.contains(r.getValue())) out.remove(i);
                    else out.set(i, r.getValue());
                }
            }
            if (s.deleted() != null)
                for (String id : s.deleted())
                    if (id != null && !questExists.test(id)) out.remove(id);
        }
        return out;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    /** Loads the file, or an empty instance when it does not exist yet. */
    public static QuestMigrations load(Path file) throws IOException {
        QuestMigrations m = new QuestMigrations();
        // A missing file gives an empty, clean instance.
        if (!Files.exists(file)) return m;
        Snapshot s = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Snapshot.class);
        if (s != null && s.steps != null)
            for (Step st : s.steps) if (st != null) m.steps.add(st);
        return m;
    }

    /** Writes when dirty; the flag re-arms when the write throws. */
    public void save(Path file) throws IOException {
        String json;
        // The JSON is built under the lock and written outside it, so add is not blocked by file
        // I/O. Adds made during the write set dirty again.
        synchronized (this) {
            if (!dirty) return;
            Snapshot s = new Snapshot();
            s.steps = new ArrayList<>(steps);
            json = GSON.toJson(s);
            dirty = false;
        }
        try {
            AtomicFiles.write(file, json);
        } catch (IOException e) {
            // Re-arming makes the next save retry the write.
            synchronized (this) { dirty = true; }
            throw e;
        }
    }

    private static final class Snapshot {
        /**
         * A human-readable note stored at the top of the file; it is not read back.
         */
        String _info = "Quests admin: renamed/deleted quests, applied to player data at their next login.";
        List<Step> steps = new ArrayList<>();
    }
}
