package com.draterel.quests.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * The diff model as data: flattens an {@link AdminDraft} into a list of
 * {@link Change} rows, and changed-id sets derived from those rows.
 *
 * <p>Objects are compared as JSON trees via {@link JsonDiff} and reported per
 * field group. Quest and chapter diffs follow recorded renames (draft id →
 * saved id), so a saved object covered by a rename is not listed as removed.
 * Translation rows that would duplicate a quest/chapter row are filtered.
 *
 * <p>{@link #revert} applies the reverse of a change — group or whole
 * object — to the draft state.
 */
final class DraftDiff {

    /**
     * Lists whose whole-list groups get an {@code _all} label; groups of a
     * single element are labelled with the element's index instead.
     */
    private static final Set<String> INDEXED_LISTS = Set.of(
            "quest.objectives", "quest.rewards", "chapter.rewards", "profile.quests");

    private DraftDiff() {
    }

    // ---- whole-draft diff ----

    /** Every change of the draft, in stable category order. */
    static List<Change> changes(AdminDraft d) {
        List<Change> out = new ArrayList<>();
        ContentState base = d.base();
        ContentState work = d.work();

        objectChanges(out, Kind.QUEST, byId(base.quests, QuestDefinition::getId),
                byId(work.quests, QuestDefinition::getId), d.questRenames(), DraftDiff::questTarget);
        objectChanges(out, Kind.CHAPTER, byId(base.chapters, Chapter::getId),
                byId(work.chapters, Chapter::getId), d.chapterRenames(), DraftDiff::chapterTarget);
        // Pools are fixed (daily/weekly) — member rows only.
        poolChanges(out, base.daily, work.daily);
        poolChanges(out, base.weekly, work.weekly);
        settingsChanges(out, base.settings, work.settings);
        // Profiles have no rename tracking, so an empty rename map is passed and every id is
        // compared as-is.
        objectChanges(out, Kind.PROFILE, new LinkedHashMap<>(base.profiles),
                new LinkedHashMap<>(work.profiles), Map.of(), DraftDiff::profileTarget);
        translationChanges(out, d);
        // One row per language added in this draft.
        for (String lang : d.translationDraft().addedLanguages()) {
            out.add(new Change(Kind.TRANSLATION, lang, Change.Op.ADDED, "",
                    "qadmin.content.field.language", new Object[]{lang},
                    null, lang, JumpTarget.settings("language")));
        }
        return out;
    }

    /** The set of changed object ids of one kind. */
    static Set<String> changedObjects(AdminDraft d, Kind kind) {
        return changedByKind(d).get(kind);
    }

    /** Changed object ids of every kind, computed from one change pass. */
    static Map<Kind, Set<String>> changedByKind(AdminDraft d) {
        Map<Kind, Set<String>> out = new EnumMap<>(Kind.class);
        // Every kind is pre-seeded with an empty set, so get() never returns null here or in
        // changedObjects.
        for (Kind k : Kind.values()) {
            out.put(k, new LinkedHashSet<>());
        }
        for (Change c : changes(d)) {
            // Settings rows carry a null objectId, so they are counted under the single id
            // "settings".
            if (c.kind() == Kind.SETTINGS) {
                out.get(Kind.SETTINGS).add("settings");
            } else {
                out.get(c.kind()).add(c.objectId());
            }
            // Translation rows also mark their owner as changed. For example, an edit of
            // "quest.q1.title" adds "q1" to the QUEST set. npc.common keys have no owner and add
            // nothing.
            if (c.kind() == Kind.TRANSLATION) {
                // A text edit changed the text an owner's editor shows.
                Kind owner = ownerKind(c.objectId());
                String ownerId = ownerId(c.objectId());
                if (owner != null && ownerId != null) {
                    out.get(owner).add(ownerId);
                }
            }
        }
        return out;
    }

    /** Saved ids of a kind that the draft removed. */
    static Set<String> deletedIds(AdminDraft d, Kind kind) {
        Set<String> out = new LinkedHashSet<>();
        switch (kind) {
            case QUEST -> {
                // A saved quest covered by a recorded rename is not removed.
                Set<String> covered = covered(d.work().quests, QuestDefinition::getId, d.questRenames());
                for (QuestDefinition q : d.base().quests) {
                    if (!covered.contains(q.getId())) {
                        out.add(q.getId());
                    }
                }
            }
            case CHAPTER -> {
                Set<String> covered = covered(d.work().chapters, Chapter::getId, d.chapterRenames());
                for (Chapter c : d.base().chapters) {
                    if (!covered.contains(c.getId())) {
                        out.add(c.getId());
                    }
                }
            }
            case PROFILE -> {
                for (String id : d.base().profiles.keySet()) {
                    if (!d.work().profiles.containsKey(id)) {
                        out.add(id);
                    }
                }
            }
            default -> { }
        }
        return out;
    }

    // ---- per-object diff (objects + pools) ----

    /**
     * Diff two id→object maps of one kind: ADDED objects get one row, REMOVED
     * get one row, shared objects diff deep per field group. {@code renames}
     * maps draft-id → saved-id.
     */
    private static <T> void objectChanges(List<Change> out, Kind kind, Map<String, T> base,
                                          Map<String, T> work, Map<String, String> renames,
                                          TargetFn targets) {
        Set<String> covered = new LinkedHashSet<>();
        for (Map.Entry<String, T> e : work.entrySet()) {
            String id = e.getKey();
            // Lookups go through the saved id, so a renamed object is diffed against its saved
            // version rather than reported as ADDED. If a rename points at a saved id missing from
            // base, the object is reported as ADDED under its draft id.
            String savedId = renames.getOrDefault(id, id);
            T b = base.get(savedId);
            if (b == null) {
                // A new object is a single row.
                out.add(new Change(kind, id, Change.Op.ADDED, "", "qadmin.content.change.added",
                        null, null, id, targets.of(id, null)));
                continue;
            }
            // Only saved ids matched by a work object go here. Every base id left uncovered is
            // reported as REMOVED by the loop below.
            covered.add(savedId);
            if (!savedId.equals(id)) {
                // A rename gets its own row; the id is excluded from the field
                // diff below.
                out.add(new Change(kind, id, Change.Op.RENAMED, "", "qadmin.content.change.renamed",
                        null, savedId, id, targets.of(id, "id")));
            }
            // Both sides drop their id before the field diff, so a rename yields only the RENAMED
            // row and no "id" group.
            JsonElement bj = withoutId(ContentState.json(b));
            JsonElement wj = withoutId(ContentState.json(e.getValue()));
            for (JsonDiff.Group g : JsonDiff.groups(bj, wj)) {
                out.add(groupChange(kind, id, g, targets));
            }
        }
        for (String savedId : base.keySet()) {
            if (covered.contains(savedId)) {
                continue;
            }
            out.add(new Change(kind, savedId, Change.Op.REMOVED, "",
                    "qadmin.content.change.removed", null, savedId, null, targets.of(savedId, null)));
        }
    }

    /** One diff group → one labelled row. */
    private static Change groupChange(Kind kind, String id, JsonDiff.Group g, TargetFn targets) {
        String top = JsonDiff.topOf(g.path());
        // A negative index means the group covers a whole field rather than one list element.
        int index = JsonDiff.indexOf(g.path());
        // Labels are one-based. The element at index 0 is shown with argument 1.
        Object[] args = index >= 0 ? new Object[]{index + 1} : null;
        // Whole-list groups of indexed lists get the _all label. For example, a change to all of
        // quest.objectives is labelled "objectives_all", while a single objective keeps
        // "objectives" plus its number.
        String label = index < 0 && INDEXED_LISTS.contains(kindKey(kind) + "." + top)
                ? top + "_all" : top;

        String before = null;
        String after = null;
        // Inline values only for single-leaf groups.
        if (g.leaves().size() == 1) {
            before = JsonDiff.text(g.leaves().get(0).before());
            after = JsonDiff.text(g.leaves().get(0).after());
        }
        // An added group is checked first, then a removed one. Anything else is CHANGED.
        Change.Op op = g.addedInAfter() ? Change.Op.ADDED
                : g.removedInAfter() ? Change.Op.REMOVED : Change.Op.CHANGED;
        // This assumes every group has at least one leaf. The first leaf chooses the jump field
        // for prerequisites and options.
        String leafPath = g.leaves().get(0).path();
        return new Change(kind, id, op, g.path(), "qadmin.content.field." + kindKey(kind) + "." + label,
                args, before, after, targets.of(id, fieldOf(kind, g.path(), leafPath)));
    }

    private static void poolChanges(List<Change> out, PoolDraft base, PoolDraft work) {
        Map<String, Integer> b = ContentState.poolMap(base);
        Map<String, Integer> w = ContentState.poolMap(work);
        for (Map.Entry<String, Integer> e : w.entrySet()) {
            Integer bw = b.get(e.getKey());
            if (bw == null) {
                // For pool rows the objectId is the pool id and the path is the quest id.
                // revertPoolEntry reads them back in that order.
                out.add(new Change(Kind.POOL, work.id(), Change.Op.ADDED, e.getKey(),
                        "qadmin.content.field.pool.entry", new Object[]{e.getKey()},
                        null, String.valueOf(e.getValue()),
                        JumpTarget.pool(work.id(), "entry:" + e.getKey())));
            } else if (!bw.equals(e.getValue())) {
                out.add(new Change(Kind.POOL, work.id(), Change.Op.CHANGED, e.getKey(),
                        "qadmin.content.field.pool.weight", new Object[]{e.getKey()},
                        String.valueOf(bw), String.valueOf(e.getValue()),
                        JumpTarget.pool(work.id(), "weight:" + e.getKey())));
            }
        }
        // The second pass only looks for entries that are gone. Weight changes were already
        // reported in the first pass.
        for (Map.Entry<String, Integer> e : b.entrySet()) {
            if (!w.containsKey(e.getKey())) {
                out.add(new Change(Kind.POOL, work.id(), Change.Op.REMOVED, e.getKey(),
                        "qadmin.content.field.pool.entry", new Object[]{e.getKey()},
                        String.valueOf(e.getValue()), null,
                        JumpTarget.pool(work.id(), "entry:" + e.getKey())));
            }
        }
    }

    private static void settingsChanges(List<Change> out, QuestConfig.ConfigData base,
                                        QuestConfig.ConfigData work) {
        for (JsonDiff.Leaf l : JsonDiff.leaves(ContentState.json(base), ContentState.json(work))) {
            Change.Op op = JsonDiff.isAbsent(l.before()) ? Change.Op.ADDED
                    : JsonDiff.isAbsent(l.after()) ? Change.Op.REMOVED : Change.Op.CHANGED;
            // Settings rows have no objectId. The leaf path is both the label argument and the
            // path revertSetting restores.
            out.add(new Change(Kind.SETTINGS, null, op, l.path(), "qadmin.content.field.setting",
                    new Object[]{l.path()}, JsonDiff.text(l.before()), JsonDiff.text(l.after()),
                    JumpTarget.settings(l.path())));
        }
    }

    /**
     * Changed translation keys, one row per key and language. Added keys of
     * new or renamed quests/chapters and removed keys of deleted or renamed
     * ones are suppressed, since the object's own row already covers them.
     * NPC text is never suppressed.
     */
    private static void translationChanges(List<Change> out, AdminDraft d) {
        TranslationDraft t = d.translationDraft();
        TranslationSource saved = d.ctx().translations();
        // Owners whose rows are suppressed because an object row covers them.
        Set<String> newQuests = new LinkedHashSet<>();
        // "Gone" owners include deleted saved ids and the saved side of every rename. Keys under
        // the old id then vanish without their own row.
        Set<String> goneQuests = new LinkedHashSet<>(deletedIds(d, Kind.QUEST));
        for (QuestDefinition q : d.work().quests) {
            // New quests are those with no saved id, whether or not they were renamed in the
            // draft. Chapters use isNew for the same test.
            if (d.savedQuestId(q.getId()) == null) {
                newQuests.add(q.getId());
            }
        }
        Map<String, String> renames = d.questRenames();
        // Renames map draft id → saved id. values() are the old ids whose keys disappear; keys()
        // are the new ids whose keys appear.
        goneQuests.addAll(renames.values());
        Set<String> newChapters = new LinkedHashSet<>();
        for (Chapter c : d.work().chapters) {
            if (d.isNew(Kind.CHAPTER, c.getId())) {
                newChapters.add(c.getId());
            }
        }
        Set<String> goneChapters = new LinkedHashSet<>(deletedIds(d, Kind.CHAPTER));
        goneChapters.addAll(d.chapterRenames().values());

        for (Map.Entry<String, Map<String, String>> byLang : t.edits().entrySet()) {
            String lang = byLang.getKey();
            for (String key : byLang.getValue().keySet()) {
                String before = saved.exact(lang, key);
                String after = t.get(lang, key);
                // A key edited back to its saved text, or absent on both sides, gives no row.
                if (Objects.equals(before, after)) {
                    continue;
                }
                String owner = ownerId(key);
                Kind ownerKind = ownerKind(key);
                // Only additions to new or renamed-to quests and removals from gone quests are
                // skipped. Text changes to existing keys of those quests are still listed.
                if (owner != null && ownerKind == Kind.QUEST
                        && ((after == null && goneQuests.contains(owner))
                        || (before == null && (newQuests.contains(owner) || renames.containsKey(owner))))) {
                    continue;
                }
                if (owner != null && ownerKind == Kind.CHAPTER
                        && ((after == null && goneChapters.contains(owner))
                        || (before == null && (newChapters.contains(owner)
                        || d.chapterRenames().containsKey(owner))))) {
                    continue;
                }
                Change.Op op = before == null ? Change.Op.ADDED
                        : after == null ? Change.Op.REMOVED : Change.Op.CHANGED;
                // Translation rows store the key as objectId and the language as path. revert
                // passes them back as (lang, key).
                out.add(new Change(Kind.TRANSLATION, key, op, lang,
                        "qadmin.content.field.translation", new Object[]{lang},
                        before, after, translationTarget(key)));
            }
        }
    }

    // ---- revert ----

    /** Applies the reverse of one change to the draft state. */
    static void revert(AdminDraft d, Change c) {
        // A null change is ignored.
        if (c == null) {
            return;
        }
        switch (c.kind()) {
            case QUEST, CHAPTER, PROFILE -> {
                if (c.wholeObject()) {
                    revertObject(d, c.kind(), c.objectId());
                } else {
                    revertGroup(d, c.kind(), c.objectId(), c.path());
                }
            }
            case POOL -> revertPoolEntry(d, c.objectId(), c.path());
            case SETTINGS -> revertSetting(d, c.path());
            case TRANSLATION -> {
                if (c.wholeObject()) {
                    d.translationDraft().removeAddedLanguage(c.objectId());
                } else {
                    d.translationDraft().revert(c.path(), c.objectId());
                }
            }
            default -> {
            }
        }
    }

    /**
     * Whole-object revert: restore from base or delete. Undoes a recorded
     * rename first; a deleted new quest is also dropped from the pools and
     * chapter quest lists, and the object's translation edits are reverted.
     */
    static void revertObject(AdminDraft d, Kind kind, String id) {
        ContentState base = d.base();
        ContentState work = d.work();
        switch (kind) {
            case QUEST -> {
                String savedId = d.questRenames().getOrDefault(id, id);
                if (!savedId.equals(id)) {
                    // Reverting a rename moves the data back to the saved id.
                    DraftRefactor.rename(d, Kind.QUEST, id, savedId,
                            d.renamesWithPlayers().contains(id));
                }
                QuestDefinition saved = base.quest(savedId);
                // The index is read after the rename, so it refers to the object under its saved
                // id.
                int at = work.questIndex(savedId);
                // An object with no saved version was new in this draft. Reverting it deletes it,
                // along with its pool entries and its place in chapter quest lists.
                if (saved == null) {
                    work.quests.removeIf(q -> q.getId().equals(savedId));
                    work.daily.remove(savedId);
                    work.weekly.remove(savedId);
                    for (Chapter ch : work.chapters) {
                        if (ch.getQuests().contains(savedId)) {
                            // Each chapter gets a fresh list through setQuests instead of having
                            // its current list mutated.
                            List<String> qs = new ArrayList<>(ch.getQuests());
                            qs.remove(savedId);
                            ch.setQuests(qs);
                        }
                    }
                } else {
                    // The saved object is copied so work never shares an instance with base.
                    QuestDefinition copy = copyOf(saved, QuestDefinition.class);
                    ContentState.normalize(copy);
                    if (at >= 0) {
                        work.quests.set(at, copy);
                    } else {
                        // Reinsert at its saved position, clamped to the list size.
                        work.quests.add(Math.min(base.questIndex(savedId), work.quests.size()), copy);
                    }
                }
                // Edits under the saved-id prefix are dropped, so the quest's text returns to its
                // saved state.
                d.translationDraft().revertPrefix("quest." + savedId + ".");
            }
            case CHAPTER -> {
                String savedId = d.chapterRenames().getOrDefault(id, id);
                if (!savedId.equals(id)) {
                    // Unlike quests, chapter renames are always reverted with the flag set to
                    // true.
                    DraftRefactor.rename(d, Kind.CHAPTER, id, savedId, true);
                }
                Chapter saved = base.chapter(savedId);
                // The chapter is removed and, if saved, appended at the end, so its list position
                // can differ from base.
                work.chapters.removeIf(c -> c.getId().equals(savedId));
                if (saved != null) {
                    work.chapters.add(copyOf(saved, Chapter.class));
                }
                d.translationDraft().revertPrefix("chapter." + savedId + ".");
            }
            case PROFILE -> {
                QuestNPCProfile saved = base.profiles.get(id);
                if (saved == null) {
                    work.profiles.remove(id);
                } else {
                    work.profiles.put(id, copyOf(saved, QuestNPCProfile.class));
                }
            }
            case POOL -> {
                PoolDraft b = base.pool(id);
                PoolDraft w = work.pool(id);
                if (b == null || w == null) {
                    return;
                }
                // The pool is rebuilt in base order with base weights, so entries added in the
                // draft disappear.
                w.clear();
                for (String q : b.ids()) {
                    w.add(q, b.weight(q));
                }
            }
            case SETTINGS -> work.settings = copyOf(base.settings, QuestConfig.ConfigData.class);
            case TRANSLATION -> {
                for (String lang : d.translationDraft().languages()) {
                    d.translationDraft().revert(lang, id);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Group revert: copy the JSON subtree at {@code groupPath} from base into
     * work (a group absent in base is removed again). The draft id is kept —
     * a rename is reverted via its own row.
     */
    private static void revertGroup(AdminDraft d, Kind kind, String id, String groupPath) {
        ContentState base = d.base();
        ContentState work = d.work();
        switch (kind) {
            case QUEST -> {
                int at = work.questIndex(id);
                // The saved version is found through the rename, but the merged object keeps the
                // draft id.
                QuestDefinition saved = base.quest(d.questRenames().getOrDefault(id, id));
                if (at < 0 || saved == null) {
                    return;
                }
                QuestDefinition merged = revertedCopy(work.quests.get(at), saved, groupPath, QuestDefinition.class);
                merged.setId(id);
                ContentState.normalize(merged);
                work.quests.set(at, merged);
            }
            case CHAPTER -> {
                Chapter cur = work.chapter(id);
                Chapter saved = base.chapter(d.chapterRenames().getOrDefault(id, id));
                if (cur == null || saved == null) {
                    return;
                }
                Chapter merged = revertedCopy(cur, saved, groupPath, Chapter.class);
                merged.setId(id);
                // The chapter is replaced at its current position. Chapters are not normalized
                // here, unlike quests.
                work.chapters.set(work.chapters.indexOf(cur), merged);
            }
            case PROFILE -> {
                QuestNPCProfile cur = work.profiles.get(id);
                QuestNPCProfile saved = base.profiles.get(id);
                if (cur == null || saved == null) {
                    return;
                }
                QuestNPCProfile merged = revertedCopy(cur, saved, groupPath, QuestNPCProfile.class);
                // Reverting a quests group that base lacks leaves this field null after the Gson
                // round-trip. An empty list is restored in its place.
                if (merged.quests == null) {
                    merged.quests = new ArrayList<>();
                }
                work.profiles.put(id, merged);
            }
            default -> {
            }
        }
    }

    private static <T> T revertedCopy(T current, T saved, String groupPath, Class<T> type) {
        JsonElement w = ContentState.json(current);
        JsonElement b = ContentState.json(saved);
        JsonElement bv = JsonDiff.get(b, groupPath);
        JsonElement wv = JsonDiff.get(w, groupPath);
        // The path addresses one list element when it carries an index.
        boolean element = JsonDiff.indexOf(groupPath) >= 0;
        if (JsonDiff.isAbsent(bv)) {
            JsonDiff.set(w, groupPath, null, false); // group is ADDED: remove it again
        } else {
            // An array element missing from work is inserted at its index;
            // otherwise the value at the path is replaced in place.
            JsonDiff.set(w, groupPath, bv, element && JsonDiff.isAbsent(wv));
        }
        return ContentState.GSON.fromJson(w, type);
    }

    private static void revertPoolEntry(AdminDraft d, String poolId, String questId) {
        PoolDraft b = d.base().pool(poolId);
        PoolDraft w = d.work().pool(poolId);
        if (b == null || w == null) {
            return;
        }
        if (b.contains(questId)) {
            if (!w.contains(questId)) {
                w.add(questId, b.weight(questId));
            } else {
                w.setWeight(questId, b.weight(questId));
            }
        } else {
            w.remove(questId);
        }
    }

    private static void revertSetting(AdminDraft d, String path) {
        JsonElement w = ContentState.json(d.work().settings);
        JsonElement bv = JsonDiff.get(ContentState.json(d.base().settings), path);
        // A setting that base lacks is removed from work again. Otherwise the base value is
        // written back.
        JsonDiff.set(w, path, JsonDiff.isAbsent(bv) ? null : bv, false);
        d.work().settings = ContentState.GSON.fromJson(w, QuestConfig.ConfigData.class);
    }

    // ---- owners & jump targets ----

    private static JumpTarget questTarget(String id, String field) {
        return JumpTarget.quest(id, field);
    }

    private static JumpTarget chapterTarget(String id, String field) {
        return JumpTarget.chapter(id, field);
    }

    private static JumpTarget profileTarget(String id, String field) {
        return JumpTarget.profile(id, field);
    }

    /**
     * The owner id of a translation key, parsed from the key prefix
     * ({@code quest.<id>.…}, {@code chapter.<id>.…}, {@code npc.<id>.…}),
     * skipping the {@code npc.common.*} bucket.
     */
    static String ownerId(String key) {
        Kind k = ownerKind(key);
        if (k == null) {
            return null;
        }
        // For example, "quest.q1.title" gives rest "q1.title" and owner "q1". A key with no second
        // dot, such as "quest.q1", has no owner.
        String rest = key.substring(key.indexOf('.') + 1);
        int dot = rest.indexOf('.');
        // dot > 0 also rejects an empty id, as in "quest..title".
        return dot > 0 ? rest.substring(0, dot) : null;
    }

    static Kind ownerKind(String key) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("quest.")) {
            return Kind.QUEST;
        }
        if (key.startsWith("chapter.")) {
            return Kind.CHAPTER;
        }
        // npc.common keys are shared text, not owned by any profile.
        if (key.startsWith("npc.") && !key.startsWith("npc.common.")) {
            return Kind.PROFILE;
        }
        return null;
    }

    /** Target for one translation row — the owner object's jump target. */
    static JumpTarget translationTarget(String key) {
        String owner = ownerId(key);
        if (owner == null) {
            return null;
        }
        Kind kind = ownerKind(key);
        if (kind == Kind.PROFILE) {
            return JumpTarget.profile(owner, "text:" + key);
        }
        // quest.<id>.obj.<i>… opens the objectives section.
        String rest = key.substring(key.indexOf(owner) + owner.length() + 1);
        String field = rest.startsWith("obj.") ? "objectives" : rest;
        return kind == Kind.QUEST
                ? JumpTarget.quest(owner, field) : JumpTarget.chapter(owner, field);
    }

    /** Label-key prefix of an object kind ({@code quest}, {@code chapter}, {@code profile}, …). */
    private static String kindKey(Kind kind) {
        return switch (kind) {
            case QUEST -> "quest";
            case CHAPTER -> "chapter";
            case PROFILE -> "profile";
            default -> kind.name().toLowerCase();
        };
    }

    /** The internal jump-field token of one diff group. */
    static String fieldOf(Kind kind, String groupPath, String leafPath) {
        String top = JsonDiff.topOf(groupPath);
        int index = JsonDiff.indexOf(groupPath);
        return switch (kind) {
            case QUEST -> switch (top) {
                case "objectives" -> index >= 0 ? "objective:" + index : "objectives";
                // A whole-list rewards change jumps to the first reward.
                case "rewards" -> index >= 0 ? "reward:" + index : "reward:0";
                case "icon_item" -> "icon";
                case "prerequisites" -> leafPath.startsWith("prerequisites.facts") ? "prerequisites.facts"
                        : leafPath.startsWith("prerequisites.achievements") ? "prerequisites.achievements"
                        : leafPath.startsWith("prerequisites.minLevel") ? "prerequisites.minLevel"
                        : "prerequisites.quests";
                case "options" -> leafPath.contains("repeat") ? "repeat" : "options";
                case "setsFactValue" -> "setsFact";
                // The sequential flag is edited alongside the objectives.
                case "sequential" -> "objectives";
                default -> top;
            };
            case CHAPTER -> switch (top) {
                case "rewards" -> index >= 0 ? "reward:" + index : "reward:0";
                case "unlockCondition" -> "unlock";
                case "setsFactValue" -> "setsFact";
                default -> top;
            };
            // Profile quest entries use "entry:<i>" for one element and "entries" for the whole
            // list.
            case PROFILE -> top.equals("quests") ? (index >= 0 ? "entry:" + index : "entries") : top;
            default -> top;
        };
    }

    // ---- helpers ----

    /** Strips the {@code id} leaf so renames are not re-reported as a field group. */
    private static JsonElement withoutId(JsonElement e) {
        // Non-object trees, including null, are returned unchanged.
        if (e == null || !e.isJsonObject()) {
            return e;
        }
        // A deep copy is taken, so the caller's tree keeps its id.
        JsonObject copy = e.getAsJsonObject().deepCopy();
        copy.remove("id");
        return copy;
    }

    private static <T> Map<String, T> byId(List<T> list, Function<T, String> id) {
        Map<String, T> out = new LinkedHashMap<>();
        for (T t : list) {
            // With a duplicate id, the later object replaces the earlier one but keeps the first
            // key's position.
            out.put(id.apply(t), t);
        }
        return out;
    }

    /** Saved ids a work list currently covers (draft id → saved id via renames). */
    private static <T> Set<String> covered(List<T> work, Function<T, String> id,
                                           Map<String, String> renames) {
        Set<String> out = new LinkedHashSet<>();
        for (T t : work) {
            // Duplicate saved ids collapse into one entry.
            out.add(renames.getOrDefault(id.apply(t), id.apply(t)));
        }
        return out;
    }

    /** Deep-independent copy of a content object (Gson round-trip). */
    static <T> T copyOf(T value, Class<T> type) {
        return ContentState.GSON.fromJson(ContentState.GSON.toJson(value), type);
    }

    /** Resolves a jump target for a composed diff row. */
    @FunctionalInterface
    interface TargetFn {
        JumpTarget of(String id, String field);
    }
}
