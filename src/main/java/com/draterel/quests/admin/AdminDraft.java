/*
 * Keeps one admin's editable copy of the content store beside the snapshot it started from, and
 * routes every query and edit through that pair. The constructor calls rebase, which captures base
 * from the context, normalizes it and copies it into work; edits then change only work and the
 * translation draft, while base stays the point that diff, sources and saved values compare
 * against. Diff, validation, commit, undo, refactoring and reference lookups are delegated to
 * helper classes that receive this draft and reach its state through the package-level accessors
 * at the end. The rename ledgers map current ids back to saved ids so lookups into base still
 * succeed after a rename. Each successful mutation ends in touched, which stamps the edit time and
 * reports the owner to the draft registry.
 */
package com.draterel.quests.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One admin's working copy of the live content store. Everything the admin
 * does mutates this copy: validation, diff and references all speak about the
 * draft, never about what players currently see.
 *
 * <p>{@code base} is the capture taken when the draft was opened or last
 * re-based (the comparison point); {@code work} is the copy being edited.</p>
 *
 * <p>All public methods are synchronized on the draft. Every mutation stamps
 * {@link #lastEditAt}.</p>
 */
public final class AdminDraft {

    /**
     * Final, so owner() reads it without locking; touched passes it to the registry.
     */
    private final UUID owner;
    /**
     * Replaced by attach; rebase, backups and shippedCounts all read whichever context is current.
     */
    private ContentContext ctx;
    /**
     * Read-only comparison point: saved ids, sources, pool weights and profiles are all looked up
     * here, never in work.
     */
    private ContentState base;
    /**
     * The copy every edit mutates; replaceWork swaps it wholesale without touching base or the
     * ledgers.
     */
    private ContentState work;
    /**
     * Created on the first rebase and reused afterwards, being re-attached to the context's
     * translations and cleared.
     */
    private TranslationDraft translations;

    // refactor ledger, cleared on rebase
    private final Map<String, String> questRenames = new LinkedHashMap<>();
    /**
     * A sorted set, so iteration follows id order; rebase clears it together with both rename
     * maps.
     */
    private final Set<String> renamesWithPlayers = new TreeSet<>();
    /**
     * Looked up with getOrDefault(id, id) before querying base, so a chapter without an entry is
     * looked up under its own id.
     */
    private final Map<String, String> chapterRenames = new LinkedHashMap<>();

    /**
     * Only stored and returned here; nothing in this class checks it.
     */
    private boolean mayConsole;
    /** input errors by field key, kept out of the model */
    private final Map<String, Issue> inputErrors = new LinkedHashMap<>();
    /**
     * Lazily read by shippedCounts and reset to null by rebase, so a rebase forces a fresh read.
     */
    private ShippedCounts shipped;

    /**
     * Both stamps are set by rebase: startedAt to the capture time, lastEditAt to 0 until the
     * first edit.
     */
    private long startedAt;
    private long lastEditAt;

    /**
     * ctx must be assigned before rebase, which reads it to capture the store and to build the
     * translation draft.
     */
    public AdminDraft(UUID owner, ContentContext ctx) {
        this.owner = owner;
        this.ctx = ctx;
        rebase();
    }

    public UUID owner() {
        return owner;
    }

    public synchronized long startedAt() {
        return startedAt;
    }

    public synchronized long lastEditAt() {
        return lastEditAt;
    }

    /** Whether the admin may use console-only actions. */
    public synchronized void setMayConsole(boolean mayConsole) {
        this.mayConsole = mayConsole;
    }

    public synchronized boolean mayConsole() {
        return mayConsole;
    }

    /** Attaches (or clears, with null) an input error surfaced in validation. */
    public synchronized void setInputError(String fieldKey, Issue issue) {
        // A null key is ignored; a null issue clears the entry for that key.
        if (fieldKey == null) return;
        if (issue == null) {
            inputErrors.remove(fieldKey);
        } else {
            inputErrors.put(fieldKey, issue);
        }
    }

    /** Stamps an edit without other side effects. */
    public synchronized void markEdited() {
        touched();
    }

    // ---------------- diff & validation ----------------

    public synchronized List<Change> changes() {
        // The diff is recomputed on every call, so changeCount and hasChanges each run a full
        // diff.
        return DraftDiff.changes(this);
    }

    public synchronized int changeCount() {
        return changes().size();
    }

    public synchronized boolean hasChanges() {
        return !changes().isEmpty();
    }

    public synchronized List<Issue> validate() {
        return ContentValidator.validate(this);
    }

    /** Findings that concern one object. */
    public synchronized List<Issue> validate(Kind kind, String id) {
        // Runs the complete validation and then filters, so the cost equals that of validate().
        return validate().stream().filter(i -> i.concerns(kind, id)).toList();
    }

    public synchronized List<Issue> blockingIssues() {
        return validate().stream().filter(Issue::blocking).toList();
    }

    // ---------------- commit / discard / revert ----------------

    public synchronized CommitResult commit(PlayerRef editor) {
        // A null editor is committed under the name "?"; the trailing null leaves the console
        // right unset, unlike the console overload.
        return DraftCommitter.commit(this, editor, editor != null ? editor.getUsername() : "?", false, null);
    }

    public synchronized CommitResult commit(PlayerRef editor, boolean overwriteConflicts) {
        return DraftCommitter.commit(this, editor, editor != null ? editor.getUsername() : "?",
                overwriteConflicts, null);
    }

    /** Console path; the console right is passed on to the committer. */
    public synchronized CommitResult commit(String adminName, boolean consoleRight) {
        // No PlayerRef exists on this path, so the admin name and console right are passed
        // explicitly.
        return DraftCommitter.commit(this, null, adminName, false, consoleRight);
    }

    /**
     * Drops all unsaved edits and re-captures the store as the new starting
     * point (also clears the refactor ledger).
     */
    public synchronized void discard() {
        // rebase zeroes lastEditAt, and touched then sets it again, so a discard counts as an
        // edit.
        rebase();
        touched();
    }

    public synchronized void revert(Change change) {
        // touched runs unconditionally, even when the revert changed nothing.
        DraftDiff.revert(this, change);
        touched();
    }

    /** Reverts all changes of one object. */
    public synchronized void revertObject(Kind kind, String id) {
        DraftDiff.revertObject(this, kind, id);
        touched();
    }

    // ---------------- rollback ----------------

    public synchronized UndoResult undoLastCommit(PlayerRef editor) {
        // The console right is false on the player path.
        return DraftCommitter.undoLast(this, editor, editor != null ? editor.getUsername() : "?", false);
    }

    public synchronized UndoResult undoLastCommit(String adminName, boolean consoleRight) {
        return DraftCommitter.undoLast(this, null, adminName, consoleRight);
    }

    public synchronized List<BackupInfo> backups() {
        // Lists backups from the current context's data folder, not from the draft itself.
        return BackupStore.list(ctx.dataFolder());
    }

    // ---------------- names (draft-aware resolution) ----------------

    /** Translation key for an object's name. */
    public static String nameKey(Kind kind, String id) {
        // Example: QUEST "wolf_hunt" gives "quest.wolf_hunt.name"; pools and profiles get the bare
        // id.
        return switch (kind) {
            case QUEST -> "quest." + id + ".name";
            case CHAPTER -> "chapter." + id + ".name";
            default -> id;
        };
    }

    /** Translation key for an object's description. */
    public static String descriptionKey(Kind kind, String id) {
        return switch (kind) {
            case QUEST -> "quest." + id + ".description";
            case CHAPTER -> "chapter." + id + ".description";
            default -> id;
        };
    }

    /** Translation key for a quest objective. */
    public static String objectiveKey(String questId, String objectiveId) {
        // Example: quest "wolf_hunt" with objective "kill" gives "quest.wolf_hunt.obj.kill".
        return "quest." + questId + ".obj." + objectiveId;
    }

    /**
     * Display name for an object: draft translation (with placeholder fallback),
     * then inline model name, then the id itself.
     */
    public synchronized String displayName(Kind kind, String id, String language) {
        // Null ids give an empty string rather than failing the switch.
        if (id == null) return "";
        return switch (kind) {
            case QUEST, CHAPTER -> {
                String key = nameKey(kind, id);
                // Each step runs only if the previous one returned null or empty, ending in the id
                // itself.
                String v = translations.get(language, key);
                if (v == null || v.isEmpty()) v = translations.placeholder(language, key);
                if (v == null || v.isEmpty()) v = inlineName(kind, id, language);
                yield (v == null || v.isEmpty()) ? id : v;
            }
            // Pools and every other kind have no translatable name here and display their id.
            case POOL -> id;
            default -> id;
        };
    }

    /**
     * Reads work, so an unsaved quest or chapter already shows its inline name.
     */
    private String inlineName(Kind kind, String id, String language) {
        Map<String, String> names = null;
        if (kind == Kind.QUEST) {
            QuestDefinition q = work.quest(id);
            names = q != null ? q.getName() : null;
        } else if (kind == Kind.CHAPTER) {
            Chapter c = work.chapter(id);
            names = c != null ? c.getName() : null;
        }
        if (names == null || names.isEmpty()) return null;
        // Falls back from the requested language to "en-US", then to the first value in the map's
        // iteration order.
        String v = names.get(language);
        if (v == null) v = names.get("en-US");
        // Cannot throw, because the empty and null cases returned above.
        if (v == null) v = names.values().iterator().next();
        return v;
    }

    // ---------------- quests ----------------

    public synchronized List<QuestDefinition> quests() {
        // A read-only view over the live working list: later edits show through, and the quest
        // objects themselves stay mutable.
        return Collections.unmodifiableList(work.quests);
    }

    public synchronized QuestDefinition quest(String id) {
        return work.quest(id);
    }

    public synchronized boolean hasQuest(String id) {
        return work.quest(id) != null;
    }

    public synchronized QuestSource questSource(String id) {
        // Maps the current id to its saved id so a renamed quest keeps the source of its saved
        // counterpart.
        String saved = savedQuestId(id);
        var s = saved != null ? base.questSources.get(saved) : null;
        return s != null ? s : QuestSource.NEW;
    }

    /** The id the quest carries in the store this draft compared against, or null (NEW). */
    public synchronized String savedQuestId(String id) {
        // Uses the ledger entry for the id if any, else the id itself, and returns it only while
        // base still holds a quest under it; e.g. an id absent from both the ledger and base gives
        // null.
        String saved = questRenames.getOrDefault(id, id);
        return base.quest(saved) != null ? saved : null;
    }

    public synchronized boolean isNew(Kind kind, String id) {
        return switch (kind) {
            // A quest is new when it exists in work but has no saved counterpart, even through the
            // rename ledger.
            case QUEST -> work.quest(id) != null && savedQuestId(id) == null;
            case CHAPTER -> work.chapter(id) != null
                    && base.chapter(chapterRenames.getOrDefault(id, id)) == null;
            // Profiles have no rename ledger, so the same id is checked in both states.
            case PROFILE -> work.profiles.containsKey(id) && !base.profiles.containsKey(id);
            default -> false;
        };
    }

    /** True if the diff marks the object as changed. */
    public synchronized boolean isChanged(Kind kind, String id) {
        // Recomputes the diff for the whole kind on each call.
        return DraftDiff.changedObjects(this, kind).contains(id);
    }

    /** Ids deleted in the draft. */
    public synchronized Set<String> deleted(Kind kind) {
        return DraftDiff.deletedIds(this, kind);
    }

    public static boolean isValidId(String id) {
        // Reads ID_PATTERN, which is initialized when the class loads, before any call can run.
        return id != null && ID_PATTERN.matcher(id).matches();
    }

    /**
     * One to 64 characters of lowercase letters, digits or underscore; "Wolf-Hunt" fails,
     * "wolf_hunt" passes.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_]{1,64}");

    public synchronized boolean isIdFree(Kind kind, String id) {
        // An id must be absent from both work and base, so an id deleted only in the draft cannot
        // be reused before saving; other kinds always report free.
        if (id == null || id.isBlank()) return false;
        return switch (kind) {
            case QUEST -> work.quest(id) == null && base.quest(id) == null;
            case CHAPTER -> work.chapter(id) == null && base.chapter(id) == null;
            case PROFILE -> !work.profiles.containsKey(id) && !base.profiles.containsKey(id);
            default -> true;
        };
    }

    /** Suggests a free id from a name and a type prefix. */
    public synchronized String suggestId(Kind kind, String name, String typePrefix) {
        // The predicate passed on reports whether an id is taken, the inverse of isIdFree.
        return QuestTemplates.suggestId(name, typePrefix, id -> !isIdFree(kind, id));
    }

    public synchronized Outcome createQuest(QuestTemplates.Template template, String id,
                                            String name, String language) {
        // Validity is checked before availability; String.valueOf turns a null id into "null" for
        // the message.
        if (!isValidId(id)) return Outcome.fail("qadmin.content.id.invalid", String.valueOf(id));
        if (!isIdFree(Kind.QUEST, id)) return Outcome.fail("qadmin.content.id.taken", id);
        // A null template falls back to the empty template.
        QuestDefinition q = QuestTemplates.build(template == null ? QuestTemplates.Template.EMPTY : template, id);
        ContentState.normalize(q);
        work.quests.add(q);
        if (name != null && !name.isBlank() && language != null) {
            // A name is stored only as a draft translation, and only when a non-blank name and a
            // language are both given.
            translations.set(language, nameKey(Kind.QUEST, id), name);
        }
        // Daily and weekly quests join their pool at once with weight 1; other types join none.
        PoolDraft pool = poolForType(q.getType());
        if (pool != null) pool.add(id, 1);
        touched();
        return Outcome.ok("qadmin.content.quest.created", id);
    }

    public synchronized Outcome duplicateQuest(String sourceId, String newId) {
        QuestDefinition src = work.quest(sourceId);
        if (src == null) return Outcome.fail("qadmin.content.quest.unknown", String.valueOf(sourceId));
        if (!isValidId(newId)) return Outcome.fail("qadmin.content.id.invalid", String.valueOf(newId));
        if (!isIdFree(Kind.QUEST, newId)) return Outcome.fail("qadmin.content.id.taken", newId);
        // A JSON round trip makes a deep copy, so edits to the copy never reach the source quest.
        QuestDefinition copy = ContentState.GSON.fromJson(ContentState.GSON.toJson(src), QuestDefinition.class);
        copy.setId(newId);
        ContentState.normalize(copy);
        // Inserted directly after the source, so the copy appears next to it in listing order.
        work.quests.add(work.questIndex(sourceId) + 1, copy);
        // Every translation under the source's key prefix is duplicated under the new id's prefix.
        translations.copyPrefix("quest." + sourceId + ".", "quest." + newId + ".");
        PoolDraft pool = poolForType(copy.getType());
        if (pool != null) {
            // The copy keeps the source's weight when the source sits in the same pool, e.g.
            // weight 3 stays 3; otherwise it gets 1.
            PoolDraft srcPool = pool.contains(sourceId) ? pool : null; // match source's pool when on one
            pool.add(newId, srcPool != null ? srcPool.weight(sourceId) : 1);
        }
        touched();
        return Outcome.ok("qadmin.content.quest.duplicated", sourceId, newId);
    }

    public synchronized Outcome rename(Kind kind, String oldId, String newId, boolean pullReferences) {
        // Edits are stamped only when the refactor reports success.
        Outcome o = DraftRefactor.rename(this, kind, oldId, newId, pullReferences);
        if (o.ok()) touched();
        return o;
    }

    public synchronized Outcome delete(Kind kind, String id, boolean removeReferences) {
        Outcome o = DraftRefactor.delete(this, kind, id, removeReferences);
        if (o.ok()) touched();
        return o;
    }

    public synchronized References references(Kind kind, String id) {
        return ReferenceFinder.find(this, kind, id);
    }

    public synchronized List<FactInfo> knownFacts() {
        return ReferenceFinder.facts(this);
    }

    // ---------------- pools ----------------

    public synchronized PoolDraft dailyPool() {
        return work.daily;
    }

    public synchronized PoolDraft weeklyPool() {
        return work.weekly;
    }

    public synchronized PoolDraft pool(String poolId) {
        return work.pool(poolId);
    }

    /** Pool a quest belongs to by its type ("daily"/"weekly"), or null otherwise. */
    public synchronized PoolDraft poolFor(String questId) {
        // Unknown quests and quests of other types give null.
        QuestDefinition q = work.quest(questId);
        return q != null ? poolForType(q.getType()) : null;
    }

    public synchronized Outcome addToPool(String questId) {
        PoolDraft pool = poolFor(questId);
        if (pool == null) return Outcome.fail("qadmin.content.pool.wrong_type", String.valueOf(questId));
        // A false return from add means the quest is already listed, reported as a failure without
        // stamping.
        if (!pool.add(questId, 1)) {
            return Outcome.fail("qadmin.content.pool.already", questId, pool.id());
        }
        touched();
        return Outcome.ok("qadmin.content.pool.added", questId, pool.id());
    }

    public synchronized boolean removeFromPool(String questId) {
        // The non-short-circuit | ensures the quest is removed from both pools even when the first
        // removal succeeds.
        boolean removed = work.daily.remove(questId) | work.weekly.remove(questId);
        if (removed) touched();
        return removed;
    }

    /** Quest ids of a pool as saved. */
    public synchronized List<String> savedPoolIds(String poolId) {
        // Reads base, so it shows the pool as saved, not as edited.
        PoolDraft p = base.pool(poolId);
        return p != null ? p.ids() : List.of();
    }

    /** Saved weight of a quest in a pool, or -1 when it wasn't part of the pool. */
    public synchronized int savedPoolWeight(String poolId, String questId) {
        PoolDraft p = base.pool(poolId);
        // -1 marks "not in the saved pool" and cannot be confused with a real weight.
        return p != null && p.contains(questId) ? p.weight(questId) : -1;
    }

    /** Quests of the pool's type that are not in the pool (draft view). */
    public synchronized List<String> notInPool(String poolId) {
        // Matches quests whose type equals the pool id, so it assumes pool ids and quest types
        // share the same strings.
        PoolDraft pool = work.pool(poolId);
        if (pool == null) return List.of();
        List<String> out = new ArrayList<>();
        for (QuestDefinition q : work.quests) {
            // Results follow the working quest order.
            if (poolId.equals(q.getType()) && !pool.contains(q.getId())) out.add(q.getId());
        }
        return out;
    }

    private PoolDraft poolForType(String type) {
        if ("daily".equals(type)) return work.daily;
        if ("weekly".equals(type)) return work.weekly;
        return null;
    }

    // ---------------- chapters ----------------

    public synchronized List<Chapter> chapters() {
        return Collections.unmodifiableList(work.chaptersSorted());
    }

    public synchronized Chapter chapter(String id) {
        return work.chapter(id);
    }

    public synchronized String chapterOf(String questId) {
        // Returns the first chapter in sorted order that lists the quest, or null.
        for (Chapter c : work.chaptersSorted()) {
            if (c.getQuests().contains(questId)) return c.getId();
        }
        return null;
    }

    public synchronized QuestSource chapterSource(String id) {
        // The saved id is looked up twice; a source is reported only if base also still holds the
        // chapter.
        var s = base.chapterSources.get(chapterRenames.getOrDefault(id, id));
        return s != null && base.chapter(chapterRenames.getOrDefault(id, id)) != null
                ? s : QuestSource.NEW;
    }

    public synchronized Outcome createChapter(String id, String name, String language) {
        if (!isValidId(id)) return Outcome.fail("qadmin.content.id.invalid", String.valueOf(id));
        if (!isIdFree(Kind.CHAPTER, id)) return Outcome.fail("qadmin.content.id.taken", id);
        int order = 0;
        // The new chapter gets one more than the highest order, or 0 when there are none; e.g.
        // orders 0 and 2 give 3.
        for (Chapter c : work.chapters) order = Math.max(order, c.getOrder() + 1);
        Chapter c = Chapter.builder().id(id).order(order).category("main").build();
        work.chapters.add(c);
        if (name != null && !name.isBlank() && language != null) {
            translations.set(language, nameKey(Kind.CHAPTER, id), name);
        }
        touched();
        return Outcome.ok("qadmin.content.chapter.created", id);
    }

    /** Swaps the chapter with its neighbour in sorted order (renumbers first if orders tie). */
    public synchronized void moveChapter(String id, int delta) {
        List<Chapter> sorted = work.chaptersSorted();
        int i = -1;
        // Scans the entire list, so the last matching id wins; i stays -1 when the id is absent.
        for (int k = 0; k < sorted.size(); k++) if (sorted.get(k).getId().equals(id)) i = k;
        // Only the sign of delta counts, so delta 5 still moves a single step.
        int j = i + Integer.signum(delta);
        if (i < 0 || j < 0 || j >= sorted.size()) return;
        Chapter a = sorted.get(i);
        Chapter b = sorted.get(j);
        int oa = a.getOrder(), ob = b.getOrder();
        if (oa == ob) { // ties can't be swapped: renumber the whole list first
            // Each chapter is set to its sorted position; e.g. orders 1, 1, 4 become 0, 1, 2,
            // making the two neighbours distinct before the swap.
            for (int k = 0; k < sorted.size(); k++) sorted.get(k).setOrder(k);
            oa = a.getOrder();
            ob = b.getOrder();
        }
        // Exchanging the two order values swaps their positions in the next sort.
        a.setOrder(ob);
        b.setOrder(oa);
        touched();
    }

    /** Moves a quest into a chapter at an index (removed from any other chapter); null = no chapter. */
    public synchronized Outcome setQuestChapter(String questId, String chapterId, int index) {
        if (work.quest(questId) == null) return Outcome.fail("qadmin.content.quest.unknown", String.valueOf(questId));
        Chapter target = chapterId != null ? work.chapter(chapterId) : null;
        if (chapterId != null && target == null) {
            return Outcome.fail("qadmin.content.chapter.unknown", chapterId);
        }
        // The quest is removed from every chapter except the target, each list being copied,
        // edited and set back.
        for (Chapter c : work.chapters) {
            if (c != target && c.getQuests().contains(questId)) {
                List<String> qs = new ArrayList<>(c.getQuests());
                qs.remove(questId);
                c.setQuests(qs);
            }
        }
        if (target != null) {
            List<String> qs = new ArrayList<>(target.getQuests());
            // Removing first lets a move within the same chapter reposition the quest without a
            // duplicate.
            qs.remove(questId);
            // An out-of-range index appends; e.g. index 10 with three remaining quests inserts at
            // position 3.
            qs.add(index >= 0 && index <= qs.size() ? index : qs.size(), questId);
            target.setQuests(qs);
        }
        touched();
        return Outcome.ok(chapterId != null ? "qadmin.content.chapter.quest_added"
                : "qadmin.content.chapter.quest_removed", questId, String.valueOf(chapterId));
    }

    public synchronized void moveQuestInChapter(String chapterId, String questId, int delta) {
        Chapter c = work.chapter(chapterId);
        if (c == null) return;
        List<String> qs = new ArrayList<>(c.getQuests());
        int i = qs.indexOf(questId);
        // Like moveChapter, only one step in the sign's direction; out-of-range moves return
        // without stamping.
        int j = i + Integer.signum(delta);
        if (i < 0 || j < 0 || j >= qs.size()) return;
        java.util.Collections.swap(qs, i, j);
        c.setQuests(qs);
        touched();
    }

    // ---------------- settings ----------------

    public synchronized QuestConfig.ConfigData settings() {
        return work.settings;
    }

    public synchronized QuestConfig.ConfigData savedSettings() {
        // Returns a copy so callers cannot alter the comparison point.
        return DraftDiff.copyOf(base.settings, QuestConfig.ConfigData.class);
    }

    public synchronized ShippedCounts shippedCounts() {
        // Read once and cached until the next rebase.
        if (shipped == null) shipped = ShippedCounts.read(ctx);
        return shipped;
    }

    // ---------------- translations ----------------

    public synchronized TranslationDraft translations() {
        return translations;
    }

    // ---------------- profiles ----------------

    public synchronized Map<String, QuestNPCProfile> profiles() {
        return Collections.unmodifiableMap(work.profiles);
    }

    public synchronized QuestNPCProfile profile(String citizenId) {
        return work.profiles.get(citizenId);
    }

    public synchronized Outcome createProfile(String citizenId) {
        // Citizen ids allow uppercase letters and hyphens, unlike ID_PATTERN.
        if (citizenId == null || !citizenId.matches("[A-Za-z0-9_-]{1,64}")) {
            return Outcome.fail("qadmin.content.id.invalid", String.valueOf(citizenId));
        }
        if (work.profiles.containsKey(citizenId)) {
            return Outcome.fail("qadmin.content.id.taken", citizenId);
        }
        QuestNPCProfile p = new QuestNPCProfile();
        p.citizenId = citizenId;
        p.quests = new ArrayList<>();
        work.profiles.put(citizenId, p);
        touched();
        return Outcome.ok("qadmin.content.profile.created", citizenId);
    }

    /** Stores a profile in the working copy, replacing any with the same citizen id. */
    public synchronized void putProfile(QuestNPCProfile profile) {
        if (profile == null || profile.citizenId == null) return;
        // A null quest list is replaced with an empty one before storing.
        if (profile.quests == null) profile.quests = new ArrayList<>();
        // The caller's instance itself is stored, replacing any profile with that citizen id.
        work.profiles.put(profile.citizenId, profile);
        touched();
    }

    /** The saved profile (comparison point), or null if new. */
    public synchronized QuestNPCProfile savedProfile(String citizenId) {
        return base.profiles.get(citizenId);
    }

    // ---------------- import ----------------

    public synchronized Outcome mergeImport(ImportBundle bundle, boolean overwrite) {
        // The import is stamped only on success.
        Outcome o = DraftRefactor.mergeImport(this, bundle, overwrite);
        if (o.ok()) touched();
        return o;
    }

    // ---------------- package-internal plumbing ----------------

    ContentContext ctx() {
        return ctx;
    }

    void attach(ContentContext context) {
        // Switches the context and re-points the translation draft, leaving base and work as they
        // are.
        this.ctx = context;
        this.translations.attach(context.translations());
    }

    ContentState base() {
        return base;
    }

    ContentState work() {
        return work;
    }

    TranslationDraft translationDraft() {
        return translations;
    }

    Map<String, String> questRenames() {
        return questRenames;
    }

    Set<String> renamesWithPlayers() {
        return renamesWithPlayers;
    }

    Map<String, String> chapterRenames() {
        return chapterRenames;
    }

    List<Issue> inputErrors() {
        // Returns an immutable snapshot of the errors in insertion order.
        return List.copyOf(inputErrors.values());
    }

    /** Replaces the working copy without touching base, ledger or translations. */
    void replaceWork(ContentState state) {
        this.work = state;
    }

    /** Re-captures base from the store and takes a fresh working copy. */
    void rebase() {
        // Everything derived from the old capture is reset before base is read again.
        inputErrors.clear();
        shipped = null;
        base = ctx.captureLive();
        // base is normalized before copying, so work starts from the normalized form.
        base.normalize();
        work = base.copy();
        // Only the first call creates the translation draft; later calls re-attach it and drop its
        // unsaved entries.
        if (translations == null) {
            translations = new TranslationDraft(ctx.translations());
        } else {
            translations.attach(ctx.translations());
            translations.clear();
        }
        questRenames.clear();
        renamesWithPlayers.clear();
        chapterRenames.clear();
        startedAt = System.currentTimeMillis();
        // 0 means no edit since this capture.
        lastEditAt = 0L;
    }

    /** Stamps an edit and notifies the draft registry. */
    void touched() {
        lastEditAt = System.currentTimeMillis();
        // The registry is told which owner's draft changed.
        AdminDraftRegistry.touch(owner);
    }
}
