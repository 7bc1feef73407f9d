/*
 * Saves an admin's draft of quest content. It first checks permissions and blocking validation
 * issues. Then, under one lock, it three-way merges the draft's edits onto a fresh capture of the
 * live state, plans only the files whose content differs, backs them up, writes them and reloads.
 * A failed write or reload restores and deletes that backup and reloads again; a successful save
 * rebases the draft, then runs the after-commit hooks outside the lock. The same lock guards
 * undoLast, which extracts the newest backup into a temporary folder and loads that older state as
 * a draft instead of writing it.
 */
package com.draterel.quests.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.ProfileActions;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.ContentFiles;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.AtomicFiles;
import com.draterel.quests.service.QuestAdminAccess;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "Save" step: merges the draft into the freshest live state, writes only the changed files after taking
 * a backup, reloads, and installs the saved state as the new draft. The newest backup can be loaded back as a
 * draft through {@link #undoLast}.
 */
final class DraftCommitter {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");
    /**
     * Pretty-printed with HTML escaping off, so characters such as < > & in texts are written
     * literally; also used to parse config.json and the custom localization maps.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Two or three letters, optionally followed by a hyphen and 2 to 8 letters or digits: "de" and
     * "pt-BR" match, "english" and "de_DE" do not.
     */
    private static final String LANG_CODE = "[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?";
    /** One save or undo preparation at a time. */
    private static final Object SAVE_LOCK = new Object();

    private DraftCommitter() {}

    /**
     * Runs a save. The save lock serializes all writers with the undo preparation; the after-commit hooks run
     * outside it.
     */
    static CommitResult commit(AdminDraft d, PlayerRef actor, String adminName, boolean resolveConflicts,
                               Boolean consoleOverride) {
        ContentContext ctx = d.ctx();
        // A null actor means a caller without a player; only a player is checked for write rights
        // here.
        if (actor != null && !QuestAdminAccess.mayWrite(actor)) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED, "qadmin.content.commit.denied");
        }
        // An empty diff returns before any console, profile or validation check, and before the
        // lock is taken.
        List<Change> summary = DraftDiff.changes(d);
        if (summary.isEmpty()) {
            return CommitResult.of(CommitResult.Status.NOTHING_TO_SAVE, "qadmin.content.commit.nothing");
        }
        boolean console = consoleChanged(d);
        // Without a player, console rights come only from consoleOverride, and a null override
        // counts as no rights.
        boolean allowConsole = actor != null ? QuestAdminAccess.mayConsole(actor) : Boolean.TRUE.equals(consoleOverride);
        if (console && !allowConsole) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED, "qadmin.content.commit.console_denied");
        }
        // Profile edits are refused without a player, because write passes the actor on to the
        // profile save and delete calls.
        if (!DraftDiff.changedObjects(d, Kind.PROFILE).isEmpty() && actor == null) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED, "qadmin.content.commit.profiles_need_player");
        }
        // Only blocking issues stop the save; their count becomes the message argument and the
        // list goes into the result.
        List<Issue> blocking = ContentValidator.validate(d).stream().filter(Issue::blocking).toList();
        if (!blocking.isEmpty()) {
            return new CommitResult(CommitResult.Status.BLOCKED, "qadmin.content.commit.blocked",
                    new Object[]{blocking.size()}, 0, blocking, List.of(), List.of(), null, Map.of());
        }

        // Only renames listed in renamesWithPlayers are kept, flipped to saved id -> current id
        // for the backup and the after-commit hooks. Example: questRenames {"q2" -> "q1"} with
        // "q2" listed gives {"q1" -> "q2"}.
        Map<String, String> renames = new LinkedHashMap<>();      // oldSavedId -> newId
        for (String current : d.renamesWithPlayers()) {
            String saved = d.questRenames().get(current);
            if (saved != null) renames.put(saved, current);
        }
        // Captured before saveLocked, which rebases the draft on success, so the hooks still get
        // the quests the draft deleted.
        List<String> removed = new ArrayList<>(DraftDiff.deletedIds(d, Kind.QUEST));
        Map<String, String> displayRenames = new LinkedHashMap<>();
        // Every quest rename, whether or not players are affected, flipped to saved -> current; it
        // only appears in a SAVED result.
        d.questRenames().forEach((current, saved) -> displayRenames.put(saved, current));

        CommitResult outcome;
        synchronized (SAVE_LOCK) {
            outcome = saveLocked(d, actor, adminName, resolveConflicts, summary, console, allowConsole, renames,
                    displayRenames);
        }
        // Hooks run only after SAVED and outside the lock; a failing hook is logged and the result
        // stays SAVED, since the files are already written.
        if (outcome.status() == CommitResult.Status.SAVED) {
            try {
                ctx.afterCommit(renames, removed, adminName);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Admin save hooks failed", e);
            }
        }
        return outcome;
    }

    private static CommitResult saveLocked(AdminDraft d, PlayerRef actor, String adminName, boolean resolveConflicts,
                                           List<Change> summary, boolean console, boolean allowConsole,
                                           Map<String, String> renames, Map<String, String> displayRenames) {
        ContentContext ctx = d.ctx();
        // Live is captured and normalized inside the lock, so no other save can write between this
        // capture and the write below.
        ContentState live = ctx.captureLive();
        live.normalize();
        List<String> conflicts = new ArrayList<>();
        ContentState merged = merge(d, live, conflicts);
        conflicts.addAll(translationConflicts(d));
        // With resolveConflicts the merge result is used as is, meaning the draft's edits override
        // the conflicting live changes.
        if (!conflicts.isEmpty() && !resolveConflicts) {
            return new CommitResult(CommitResult.Status.CONFLICT, "qadmin.content.commit.conflict",
                    new Object[]{conflicts.size()}, 0, List.of(), conflicts, List.of(), null, Map.of());
        }
        // The merge can change console commands even when the draft did not. Example: a command
        // reward was changed on disk, and the draft replaced the same quest for another edit, so
        // the draft's copy undoes the live command.
        if (consoleChanged(live, merged) && !allowConsole) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED, "qadmin.content.commit.console_denied");
        }
        console |= consoleChanged(live, merged); // a console change relative to live is flagged in the backup, too

        Path data = ctx.dataFolder();
        Plan plan;
        try {
            // UnreadableFileException is caught before IOException, which it extends, so the
            // broken file's relative name becomes the message argument.
            plan = plan(d, live, merged);
        } catch (UnreadableFileException e) {
            LOGGER.warning("Admin save refused: " + e.getMessage());
            return CommitResult.of(CommitResult.Status.FAILED, "qadmin.content.commit.unreadable", e.file());
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Admin save could not be prepared", e);
            return CommitResult.of(CommitResult.Status.FAILED, "qadmin.content.commit.failed", String.valueOf(e.getMessage()));
        }
        // An empty plan means the merged values already match disk, for example when identical
        // values were saved elsewhere.
        if (plan.isEmpty()) {
            d.rebase(); // saved values already match live: only move the reset point
            return CommitResult.of(CommitResult.Status.NOTHING_TO_SAVE, "qadmin.content.commit.nothing");
        }

        String backupId;
        try {
            // The backup lists every file the plan touches and is taken before any write; if it
            // fails, nothing has been written.
            backupId = BackupStore.create(data, adminName, summary.size(), console, renames,
                    plan.touchedFiles(d));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Admin save: backup failed, nothing written", e);
            return CommitResult.of(CommitResult.Status.FAILED, "qadmin.content.commit.backup_failed", String.valueOf(e.getMessage()));
        }

        List<String> written = new ArrayList<>();
        // written collects each file as it succeeds, for the log and the result; any error
        // restores the whole backup.
        String writeError = write(d, plan, actor, written);
        if (writeError != null) {
            rollback(ctx, backupId);
            // Messages with these prefixes are treated as i18n keys and used directly as the
            // result key; any other message becomes the argument of the generic failure key.
            boolean yourLocks = writeError.startsWith("quest.admin.") || writeError.startsWith("qadmin.");
            return yourLocks
                    ? CommitResult.of(CommitResult.Status.FAILED, writeError)
                    : CommitResult.of(CommitResult.Status.FAILED, "qadmin.content.commit.failed", writeError);
        }
        try {
            // A failed reload also rolls back, so the files on disk go back to the backed-up
            // versions.
            ctx.reloadLive();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Admin save: reload failed, restoring backup " + backupId, e);
            rollback(ctx, backupId);
            return CommitResult.of(CommitResult.Status.FAILED, "qadmin.content.commit.reload_failed", String.valueOf(e.getMessage()));
        }
        // Rebased only after a successful reload, so the draft's reset point is what is now live.
        d.rebase();
        LOGGER.info("Quest admin save by " + adminName + ": " + summary.size() + " change(s), files "
                + written + ", backup " + backupId);
        // Conflicts are reported even on success: they are the live changes this save overrode.
        return new CommitResult(CommitResult.Status.SAVED, "qadmin.content.commit.saved",
                new Object[]{summary.size()}, summary.size(), List.of(), conflicts, written, backupId, displayRenames);
    }

    /** Text overrides whose on-disk value moved since the admin first touched them (same deal as content). */
    private static List<String> translationConflicts(AdminDraft d) {
        // Emits "text:lang:key" for each key whose on-disk custom value moved since the first
        // edit. Example: de/title was "A" when first edited and is now "B" on disk. Objects.equals
        // also flags a key added to or removed from disk.
        List<String> out = new ArrayList<>();
        TranslationSource saved = d.ctx().translations();
        for (Map.Entry<String, Map<String, String>> byLang : d.translationDraft().savedAtFirstEdit().entrySet()) {
            for (Map.Entry<String, String> e : byLang.getValue().entrySet()) {
                if (!Objects.equals(e.getValue(), saved.custom(byLang.getKey(), e.getKey()))) {
                    out.add("text:" + byLang.getKey() + ":" + e.getKey());
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- undo backup

    /**
     * Loads the state before the newest backup as a draft: the live files stay untouched until the reviewed Save.
     */
    static UndoResult undoLast(AdminDraft d, PlayerRef actor, String adminName, boolean allowConsole) {
        ContentContext ctx = d.ctx();
        // Same write check as commit; a null actor skips it.
        if (actor != null && !QuestAdminAccess.mayWrite(actor)) {
            return UndoResult.fail("qadmin.content.commit.denied");
        }
        // The undo replaces the work state, so an unsaved draft would be lost; it must be saved or
        // reset first.
        if (!DraftDiff.changes(d).isEmpty()) {
            return UndoResult.fail("qadmin.content.undo.draft_open");
        }
        Path data = ctx.dataFolder();
        BackupInfo newest = BackupStore.newest(data).orElse(null);
        if (newest == null) {
            return UndoResult.fail("qadmin.content.undo.none");
        }
        // Without a player, the allowConsole argument decides; a backup flagged as a console
        // change needs that right.
        boolean mayConsole = actor != null ? QuestAdminAccess.mayConsole(actor) : allowConsole;
        if (BackupStore.needsConsole(data, newest.id()) && !mayConsole) {
            return UndoResult.fail("qadmin.content.undo.console_denied");
        }
        Path snapshot = null;
        try {
            synchronized (SAVE_LOCK) {
                // The temp directory comes from the system default location, outside the data
                // folder.
                snapshot = Files.createTempDirectory("qadmin-undo-"); // never inside the scanned data folder
                // The current content files are copied first and the backup is overlaid onto them,
                // so files the backup lacks keep their live versions. Only this copy holds the
                // lock, so no save writes halfway through it.
                BackupStore.copyContentFiles(data, snapshot);
                BackupStore.restoreInto(data, newest.id(), snapshot);
            }
            // never touches live data: loaded directly from the extracted snapshot
            ContentState before = FileContentLoader.load(snapshot, ctx.jarResources(), msg -> LOGGER.warning("Undo: " + msg));
            Map<String, Map<String, String>> backupTexts = FileContentLoader.customTexts(snapshot);
            Map<String, Map<String, String>> liveTexts = FileContentLoader.customTexts(data);
            // The base stays the live state, so the draft's diff is exactly the step back to the
            // backup.
            d.replaceWork(before);
            // Renames recorded in the backup become draft renames again, so saving the undo runs the
            // player progress hooks for them like a live Save.
            BackupStore.renames(data, newest.id()).forEach((oldId, newId) -> {
                // A rename is reapplied only when it reverses cleanly. Example: the backup
                // recorded "a" -> "b", the restored state has "a" but not "b", and the base has
                // "b" but not "a". Then "a" maps to saved "b", and saving moves player progress
                // back to "a".
                if (before.quest(oldId) != null && before.quest(newId) == null
                        && d.base().quest(newId) != null && d.base().quest(oldId) == null) {
                    d.questRenames().put(oldId, newId);
                    d.renamesWithPlayers().add(oldId);
                }
            });
            // Text overrides: the backup's values, minus whatever already matches the live values.
            TranslationDraft t = d.translationDraft();
            // Union of both sides' languages, sorted, so keys present only on the live side are
            // seen too.
            Set<String> langs = new TreeSet<>(backupTexts.keySet());
            langs.addAll(liveTexts.keySet());
            for (String lang : langs) {
                Map<String, String> want = backupTexts.getOrDefault(lang, Map.of());
                Map<String, String> live = liveTexts.getOrDefault(lang, Map.of());
                Set<String> keys = new TreeSet<>(want.keySet());
                keys.addAll(live.keySet());
                for (String key : keys) {
                    // When the backup lacks a key that live has, null is passed; plan drops keys
                    // whose edit value is null.
                    if (!Objects.equals(want.get(key), live.get(key))) t.putRaw(lang, key, want.get(key));
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Undo of " + newest.id() + " failed", e);
            // Rebasing discards the partially replaced work state and any renames or texts already
            // put in.
            d.rebase(); // a partially overlaid work state must never linger as a dirty draft
            return UndoResult.fail("qadmin.content.undo.failed", String.valueOf(e.getMessage()));
        } finally {
            // The snapshot is deleted on success and on failure alike; null means the temp
            // directory was never created.
            if (snapshot != null) {
                BackupStore.deleteTree(snapshot);
            }
        }
        // Marked only after the whole undo succeeded; the change count feeds the message
        // arguments.
        d.touched();
        int lines = DraftDiff.changes(d).size();
        LOGGER.info("Quest admin: " + adminName + " loaded the state before backup " + newest.id() + " as a draft ("
                + lines + " changes)");
        return new UndoResult(true, "qadmin.content.undo.as_draft", new Object[]{newest.admin(), lines},
                newest.id(), newest.files());
    }

    // ---------------------------------------------------------------- merge

    /**
     * The three-way merge of the save: everything the admin edited, deleted or renamed is applied onto the
     * freshly captured live state; entries untouched against the reset point are left as live has them.
     * An unchanged object is never rewritten, so saving one quest cannot touch the others.
     */
    static ContentState merge(AdminDraft d, ContentState live, List<String> conflicts) {
        ContentState base = d.base();
        ContentState work = d.work();
        // Starting from a copy of live keeps everything the draft did not touch exactly as live
        // has it.
        ContentState m = live.copy();

        m.quests = mergeList(base.quests, work.quests, m.quests, QuestDefinition::getId, d.questRenames(), "quest",
                conflicts, QuestDefinition.class);
        m.chapters = mergeList(base.chapters, work.chapters, m.chapters, Chapter::getId, d.chapterRenames(), "chapter",
                conflicts, Chapter.class);
        // merged quests are normalized like loaded ones
        for (QuestDefinition q : m.quests) {
            ContentState.normalize(q);
        }

        mergePool(base.daily, work.daily, m.daily, conflicts);
        mergePool(base.weekly, work.weekly, m.weekly, conflicts);

        // settings field by field over the live JSON: saving one setting must not overwrite a different
        // setting changed on disk.
        JsonElement baseSettings = ContentState.json(base.settings);
        // For each leaf the admin changed, a conflict is noted when live's value differs from the
        // base's; the draft's value is then written into the live JSON, and an absent value
        // removes the leaf. Example: changed 3 -> 5 while disk holds 4 gives a "setting:" conflict
        // and merged 5.
        JsonElement liveSettings = ContentState.json(m.settings);
        for (JsonDiff.Leaf leaf : JsonDiff.leaves(baseSettings, ContentState.json(work.settings))) {
            if (!JsonDiff.same(JsonDiff.get(liveSettings, leaf.path()), leaf.before())) conflicts.add("setting:" + leaf.path());
            JsonDiff.set(liveSettings, leaf.path(), JsonDiff.isAbsent(leaf.after()) ? null : leaf.after(), false);
        }
        // The merged settings object is rebuilt from the patched live JSON.
        m.settings = ContentState.GSON.fromJson(liveSettings, QuestConfig.ConfigData.class);

        // profiles per object
        Set<String> profileIds = new LinkedHashSet<>(base.profiles.keySet());
        profileIds.addAll(work.profiles.keySet());
        for (String id : profileIds) {
            QuestNPCProfile b = base.profiles.get(id);
            QuestNPCProfile w = work.profiles.get(id);
            if (ContentFiles.sameJson(b, w)) continue;
            // The draft's version wins either way; the conflict only records that live also moved
            // away from the base.
            if (!ContentFiles.sameJson(b, m.profiles.get(id))) conflicts.add("profile:" + id);
            if (w == null) m.profiles.remove(id);
            else m.profiles.put(id, DraftDiff.copyOf(w, QuestNPCProfile.class)); // copy: not shared with the draft
        }
        return m;
    }

    private static <T> List<T> mergeList(List<T> base, List<T> work, List<T> live, Function<T, String> id,
                                         Map<String, String> renames, String type, List<String> conflicts,
                                         Class<T> cls) {
        // Example: base [A, B], work [A', C], live [A, B, D]. A' replaces A in place, C is
        // appended, and B, untouched on disk, is removed, giving [A', D, C].
        List<T> out = new ArrayList<>(live);
        Set<String> covered = new LinkedHashSet<>(); // base ids the draft still contains
        for (T w : work) {
            String current = id.apply(w);
            // Renames map a current id to its saved id; unrenamed objects map to themselves.
            String saved = renames.getOrDefault(current, current);
            T b = find(base, id, saved);
            if (b == null) { // created by the admin
                // An id live already has means someone else created the same id; the draft's copy
                // replaces it.
                if (find(out, id, current) != null) conflicts.add(type + ":" + current);
                replaceOrAdd(out, id, current, DraftDiff.copyOf(w, cls));
                continue;
            }
            covered.add(saved);
            if (saved.equals(current) && ContentFiles.sameJson(b, w)) continue; // untouched object: leave live's version
            T l = find(out, id, saved);
            if (l == null || !ContentFiles.sameJson(l, b)) conflicts.add(type + ":" + current); // live changed too (or vanished)
            if (!saved.equals(current)) {
                // renamed onto an id live already uses: conflict, the renamed object wins
                T clash = find(out, id, current);
                if (clash != null) {
                    conflicts.add(type + ":" + current);
                    out.remove(clash);
                }
            }
            T copy = DraftDiff.copyOf(w, cls);
            // The saved id's slot is reused, so an edited or renamed object keeps its position in
            // live's order.
            int at = indexOf(out, id, saved);
            if (at >= 0) out.set(at, copy);
            else replaceOrAdd(out, id, current, copy); // deleted in live: recreated from the draft
        }
        // Base objects not covered by work were deleted in the draft and are removed from the
        // result.
        for (T b : base) {
            String saved = id.apply(b);
            if (covered.contains(saved)) continue;
            T l = find(out, id, saved);
            if (l == null) continue; // already gone on both sides
            if (!ContentFiles.sameJson(l, b)) conflicts.add(type + ":" + saved); // edited on disk while the admin deleted it
            out.remove(l);
        }
        return out;
    }

    private static void mergePool(PoolDraft base, PoolDraft work, PoolDraft live, List<String> conflicts) {
        // Each pool is compared as id -> weight maps.
        Map<String, Integer> b = ContentState.poolMap(base);
        Map<String, Integer> w = ContentState.poolMap(work);
        Map<String, Integer> l = ContentState.poolMap(live);
        Set<String> ids = new LinkedHashSet<>(b.keySet());
        ids.addAll(w.keySet());
        for (String q : ids) {
            // Equal in base and work, including absent from both, means untouched.
            if (Objects.equals(b.get(q), w.get(q))) continue;
            if (!Objects.equals(b.get(q), l.get(q))) conflicts.add("pool:" + work.id() + ":" + q);
            if (w.containsKey(q)) {
                // Removed from live when the work pool no longer has the id.
                if (!live.add(q, w.get(q))) live.setWeight(q, w.get(q)); // already present: only update the weight
            } else {
                live.remove(q);
            }
        }
    }

    // ---------------------------------------------------------------- write plan

    /** Everything a Save writes: only changed objects, only where they belong. */
    static final class Plan {
        String configJson; // null = unchanged
        final Map<String, String> adminFiles = new LinkedHashMap<>(); // fileName -> JSON
        final List<String> newLanguages = new ArrayList<>();          // codes needing a new localization file
        final Map<String, Map<String, String>> translationFiles = new TreeMap<>(); // lang -> complete file content
        final List<QuestNPCProfile> profileSaves = new ArrayList<>(); // merged objects
        /**
         * Ids present in live but missing from the merged profiles.
         */
        final List<String> profileDeletes = new ArrayList<>();

        boolean isEmpty() {
            return configJson == null && adminFiles.isEmpty() && translationFiles.isEmpty() && profileSaves.isEmpty()
                    && profileDeletes.isEmpty() && newLanguages.isEmpty();
        }

        /**
         * Relative paths recorded in the backup; the set drops duplicates and keeps this order.
         * Any deletion also lists the removed-defaults file.
         */
        List<String> touchedFiles(AdminDraft d) {
            Set<String> out = new LinkedHashSet<>();
            if (configJson != null) out.add("config.json");
            for (String f : adminFiles.keySet()) out.add("custom/" + f);
            for (String lang : translationFiles.keySet()) out.add("localization/custom_" + lang + ".json");
            for (String lang : newLanguages) out.add("localization/" + lang + ".json");
            Path data = d.ctx().dataFolder();
            for (QuestNPCProfile p : profileSaves) out.add(profileRel(d, data, p.citizenId));
            for (String id : profileDeletes) out.add(profileRel(d, data, id));
            if (!profileDeletes.isEmpty()) out.add("quest_npc_profiles/_removed_defaults.json");
            return new ArrayList<>(out);
        }
    }

    /** Backup/report path of a profile's existing or new file. */
    private static String profileRel(AdminDraft d, Path data, String citizenId) {
        // An existing file is reported relative to the data folder; otherwise the name
        // ProfileFiles derives is used, and "_invalid.json" when it gives none.
        Path file = d.ctx().profileFile(citizenId);
        if (file != null) return rel(data, file);
        String name = ProfileFiles.fileNameFor(citizenId);
        return "quest_npc_profiles/" + (name != null ? name : "_invalid.json");
    }

    static Plan plan(AdminDraft d, ContentState live, ContentState merged) throws IOException {
        Plan plan = new Plan();
        ContentContext ctx = d.ctx();
        Path data = ctx.dataFolder();

        // config.json is planned only when the settings actually differ from live, and never over
        // a file that does not parse.
        if (!ContentFiles.sameJson(live.settings, merged.settings)) {
            Path cfg = data.resolve("config.json");
            String problem = configProblem(cfg);
            if (problem != null) {
                throw new UnreadableFileException("config.json", problem);
            }
            plan.configJson = PRETTY.toJson(merged.settings);
        }

        // Based on the draft's own diff, not live versus merged, and only when the merged settings
        // enable custom content.
        boolean contentChanged = !DraftDiff.changedObjects(d, Kind.QUEST).isEmpty()
                || !DraftDiff.changedObjects(d, Kind.CHAPTER).isEmpty()
                || !DraftDiff.changedObjects(d, Kind.POOL).isEmpty();
        if (contentChanged && merged.settings.useCustomContent) {
            // the admin files are rebuilt over the underlay of the other content layers
            ContentFiles.Underlay underlay = ContentFiles.readUnderlay(data, merged.settings, ctx.jarResources(),
                    msg -> LOGGER.warning(msg));
            ContentFiles.CustomFiles files = ContentFiles.customFiles(underlay, merged.quests, merged.chapters,
                    pool(merged.daily), pool(merged.weekly));
            for (Map.Entry<String, String> f : files.byFileName().entrySet()) {
                Path target = data.resolve("custom").resolve(f.getKey());
                // Unchanged files are skipped; the readability check applies only to files that
                // would be written.
                if (sameFileContent(target, f.getValue())) continue;
                // refuse to clobber a broken file
                String problem = ContentFiles.problem(target);
                if (problem != null) {
                    throw new UnreadableFileException("custom/" + f.getKey(), problem);
                }
                plan.adminFiles.put(f.getKey(), f.getValue());
            }
        }
        // Translations: only keys whose value differs from the saved custom text are written.
        TranslationDraft t = d.translationDraft();
        for (String lang : t.addedLanguages()) {
            // Added languages use TranslationDraft's check; edited languages below use LANG_CODE.
            if (!TranslationDraft.isLanguageCode(lang)) throw new IOException("invalid language code " + lang);
            // an existing language file is kept as it is
            if (!Files.exists(data.resolve("localization").resolve(lang + ".json"))) plan.newLanguages.add(lang);
        }
        TranslationSource saved = ctx.translations(); // on-disk truth
        // Example: custom_de holds {x:"1", y:"2"} and the edits are {x:"1", y:null, z:"3"}. Only y
        // and z differ, so the planned file is {x:"1", z:"3"}; the full content is kept, not only
        // the edits.
        for (Map.Entry<String, Map<String, String>> byLang : t.edits().entrySet()) {
            String lang = byLang.getKey();
            if (lang == null || !lang.matches(LANG_CODE)) throw new IOException("invalid language code " + lang);
            Map<String, String> edits = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : byLang.getValue().entrySet()) {
                String now = saved.custom(lang, e.getKey());
                if (!Objects.equals(now, e.getValue())) edits.put(e.getKey(), e.getValue());
            }
            if (edits.isEmpty()) continue;
            Path file = data.resolve("localization").resolve("custom_" + lang + ".json");
            // An unparseable file throws UnreadableFileException here, which aborts the plan.
            Map<String, String> content = readStringMap(file);
            for (Map.Entry<String, String> e : edits.entrySet()) {
                if (e.getValue() == null) content.remove(e.getKey());
                else content.put(e.getKey(), e.getValue());
            }
            plan.translationFiles.put(lang, content);
        }
        // A merged profile is saved only when it differs from live's; a live profile missing from
        // merged is deleted.
        for (Map.Entry<String, QuestNPCProfile> e : merged.profiles.entrySet()) {
            if (!ContentFiles.sameJson(live.profiles.get(e.getKey()), e.getValue())) plan.profileSaves.add(e.getValue());
        }
        for (String id : live.profiles.keySet()) {
            if (!merged.profiles.containsKey(id)) plan.profileDeletes.add(id);
        }
        return plan;
    }

    /**
     * Writes the plan, recording each successfully written file.
     * @return null on success; otherwise the failure message, an i18n key where possible.
     */
    private static String write(AdminDraft d, Plan plan, PlayerRef actor, List<String> written) {
        ContentContext ctx = d.ctx();
        Path data = ctx.dataFolder();
        try {
            // Write order is config, admin files, new languages, then translations. The first
            // IOException stops the rest, and written keeps what was done so far for the log.
            if (plan.configJson != null) {
                AtomicFiles.write(data.resolve("config.json"), plan.configJson);
                written.add("config.json");
            }
            for (Map.Entry<String, String> f : plan.adminFiles.entrySet()) {
                AtomicFiles.write(data.resolve("custom").resolve(f.getKey()), f.getValue());
                written.add("custom/" + f.getKey());
            }
            for (String lang : plan.newLanguages) {
                // a new language file holds only the version marker
                Map<String, String> fresh = new LinkedHashMap<>();
                fresh.put("_localization_version", String.valueOf(QuestI18n.localizationVersion()));
                AtomicFiles.write(data.resolve("localization").resolve(lang + ".json"), PRETTY.toJson(fresh));
                written.add("localization/" + lang + ".json");
            }
            for (Map.Entry<String, Map<String, String>> f : plan.translationFiles.entrySet()) {
                Path file = data.resolve("localization").resolve("custom_" + f.getKey() + ".json");
                AtomicFiles.write(file, PRETTY.toJson(f.getValue()));
                written.add(rel(data, file));
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Admin save: write failed", e);
            return String.valueOf(e.getMessage());
        }
        for (QuestNPCProfile p : plan.profileSaves) {
            // A copy goes to the context; a non-null error string stops the remaining profile work
            // at once.
            String error = ctx.saveProfile(ProfileFiles.copy(p), actor);
            if (error != null) return error;
            written.add(profileRel(d, data, p.citizenId));
        }
        for (String id : plan.profileDeletes) {
            // The path is computed before deleting, because profileRel asks the context for the
            // profile's existing file.
            String rel = profileRel(d, data, id);
            String error = ctx.deleteProfile(id, actor);
            if (error != null) return error;
            written.add(rel);
        }
        return null;
    }

    /**
     * The backup is deleted only after a successful restore; a failed restore keeps it and is
     * logged. A reload is attempted either way.
     */
    private static void rollback(ContentContext ctx, String backupId) {
        try {
            BackupStore.restore(ctx.dataFolder(), backupId);
            BackupStore.delete(ctx.dataFolder(), backupId);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Admin save: rollback from backup " + backupId + " failed", e);
        }
        try {
            ctx.reloadLive();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Admin save: reload after rollback failed", e);
        }
    }

    // ---------------------------------------------------------------- console guard

    /**
     * True when the draft changes any console command: quest/chapter command rewards not run as the player,
     * or the console actions of NPC profiles.
     */
    static boolean consoleChanged(AdminDraft d) {
        // Compares the reset point with the draft's work state.
        return consoleChanged(d.base(), d.work());
    }

    /** Same check for an arbitrary (before, after) pair: the save protects against remote edits, too. */
    static boolean consoleChanged(ContentState before, ContentState after) {
        // Any difference in the per-owner command lists counts, then each profile's console
        // actions are compared, including profiles present on one side only.
        if (!consoleCommands(before).equals(consoleCommands(after))) return true;
        Set<String> ids = new LinkedHashSet<>(before.profiles.keySet());
        ids.addAll(after.profiles.keySet());
        for (String id : ids) {
            if (ProfileActions.consoleChanged(before.profiles.get(id), after.profiles.get(id))) return true;
        }
        return false;
    }

    /** The save had to stop because an existing file cannot be read. */
    static final class UnreadableFileException extends IOException {
        /**
         * Path relative to the data folder, used as the result's message argument.
         */
        private final String file;

        UnreadableFileException(String file, String reason) {
            super(file + " is not readable (" + reason + "), fix or remove it first");
            this.file = file;
        }

        String file() {
            return file;
        }
    }

    /** Command rewards not run as the player, per owner. */
    static Map<String, List<String>> consoleCommands(ContentState s) {
        // Keyed "quest:<id>" or "chapter:<id>", with the command strings in reward order; owners
        // without console commands do not appear, so equal maps mean unchanged commands.
        Map<String, List<String>> out = new TreeMap<>();
        for (QuestDefinition q : s.quests) collect(out, "quest:" + q.getId(), q.getRewards());
        for (Chapter c : s.chapters) collect(out, "chapter:" + c.getId(), c.getRewards());
        return out;
    }

    private static void collect(Map<String, List<String>> out, String owner, List<Reward> rewards) {
        if (rewards == null) return;
        for (Reward r : rewards) {
            // A command reward counts unless its executor is "player" in any letter case; a null
            // executor counts, and a null command is recorded as "null".
            if (r != null && "command".equals(r.getType()) && (r.getExecutor() == null || !"player".equalsIgnoreCase(r.getExecutor()))) {
                out.computeIfAbsent(owner, k -> new ArrayList<>()).add(String.valueOf(r.getCommand()));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static ContentFiles.Pool pool(PoolDraft p) {
        // Copies ids in pool order with their weights into the form ContentFiles.customFiles
        // takes.
        ContentFiles.Pool out = new ContentFiles.Pool();
        for (String id : p.ids()) {
            out.ids.add(id);
            out.weights.put(id, p.weight(id));
        }
        return out;
    }

    /** Skip the write when the file already has this content, ignoring its "_info" key. */
    private static boolean sameFileContent(Path file, String json) {
        try {
            JsonElement wanted = JsonParser.parseString(json);
            // A missing file matches content that is empty by isEmptyAdminFile, so deleting every
            // entry does not create a file.
            if (!Files.exists(file)) return isEmptyAdminFile(wanted); // an absent admin file equals an emptied one
            JsonElement existing = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return stripInfo(existing).equals(stripInfo(wanted));
        } catch (Exception e) {
            // Any parse or read error reports a difference, so the file is planned and then
            // checked by ContentFiles.problem.
            return false; // unreadable file: write it
        }
    }

    /** An object with only underscore keys or null values counts as empty. */
    private static boolean isEmptyAdminFile(JsonElement e) {
        // Example: {"_info":"x","quests":null} is empty, but {"quests":[]} is not, since an empty
        // array is not JSON null.
        if (!e.isJsonObject()) return false;
        for (String k : e.getAsJsonObject().keySet()) {
            if (!k.startsWith("_") && !e.getAsJsonObject().get(k).isJsonNull()) return false;
        }
        return true;
    }

    private static JsonElement stripInfo(JsonElement e) {
        if (!e.isJsonObject()) return e;
        // Only the top-level "_info" is dropped, and from a deep copy, so the parsed element is
        // left as it was.
        JsonObject copy = e.getAsJsonObject().deepCopy();
        copy.remove("_info");
        return copy;
    }

    private static Map<String, String> readStringMap(Path file) throws IOException {
        // A missing file yields an empty, mutable map that plan fills in.
        if (!Files.exists(file)) return new LinkedHashMap<>();
        try {
            Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
            Map<String, String> m = PRETTY.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
            // Gson returns null for empty input, which also counts as an empty map.
            return m != null ? m : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            // A parse failure is reported with the file's localization path; read errors propagate
            // as plain IOExceptions.
            throw new UnreadableFileException("localization/" + file.getFileName(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * The config.json load problem to report instead of overwriting, or null when the file is absent or parses
     * into content. A truncated or unparseable file must never be clobbered.
     */
    static String configProblem(Path file) {
        if (!Files.exists(file)) return null;
        try {
            // A file that parses to null, such as an empty one, is reported as "empty file"; a
            // parse or read error yields its message.
            QuestConfig.ConfigData cfg = PRETTY.fromJson(Files.readString(file, StandardCharsets.UTF_8), QuestConfig.ConfigData.class);
            return cfg == null ? "empty file" : null;
        } catch (IOException | RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Returns the first match in a linear scan; key must be non-null, while an id that returns
     * null just does not match.
     */
    private static <T> T find(List<T> list, Function<T, String> id, String key) {
        for (T t : list) {
            if (key.equals(id.apply(t))) return t;
        }
        return null;
    }

    private static <T> int indexOf(List<T> list, Function<T, String> id, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (key.equals(id.apply(list.get(i)))) return i;
        }
        return -1;
    }

    /**
     * The first element with the key is replaced in place; if none exists, the value is appended
     * at the end.
     */
    private static <T> void replaceOrAdd(List<T> list, Function<T, String> id, String key, T value) {
        int at = indexOf(list, id, key);
        if (at >= 0) list.set(at, value);
        else list.add(value);
    }

    static String rel(Path data, Path file) {
        try {
            // Both paths are made absolute and normalized, and separators become "/". If
            // relativize throws, for example for paths on different roots, only the file name is
            // returned.
            return data.toAbsolutePath().normalize().relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
        } catch (IllegalArgumentException e) {
            return file.getFileName().toString();
        }
    }

}
