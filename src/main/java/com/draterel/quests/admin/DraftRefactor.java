/*
 * Applies renames, deletions and import merges to an admin draft's working content set while
 * keeping cross-references consistent. A quest or chapter rename first works out the id the object
 * had before the draft (its saved id). It validates the new id unless the object is going back to
 * that id, moves the object's translation keys to the new prefix and records the new id against
 * the saved one. When asked, it also rewrites every chapter, pool, prerequisite, next-quest link,
 * trigger field and dialog entry that names the old id. Trigger edits go through a JSON tree so
 * that string members can be rewritten generically. Fact renames replace whole identifiers inside
 * condition strings, deletions can strip references, and imports merge bundle content, pool
 * weights and translations with or without overwriting.
 */
package com.draterel.quests.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Safe refactors that span everything which can point at a content object:
 * renaming an id pulls chapters, pools, trigger nodes, dialog entries,
 * prerequisites and translation keys along.
 */
final class DraftRefactor {

    /**
     * Identifier shape for fact names: a letter or underscore, then letters, digits or
     * underscores, so "demo_more" matches and "1x" does not. FactSyntax.isValidName reuses this
     * pattern.
     */
    static final Pattern FACT_NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    private DraftRefactor() {}

    /**
     * Dispatches on kind after two shared checks. Only QUEST, CHAPTER and FACT are handled; every
     * other kind fails as unsupported. The pull flag is ignored for facts, because fact renames
     * always rewrite every use.
     */
    static Outcome rename(AdminDraft d, Kind kind, String oldId, String newId, boolean pull) {
        // String.valueOf keeps the message argument printable when newId is null.
        if (oldId == null || newId == null) return Outcome.fail("qadmin.content.id.invalid", String.valueOf(newId));
        // Renaming to the same id succeeds without touching rename records, translations or
        // references.
        if (oldId.equals(newId)) return Outcome.ok("qadmin.content.rename.same", oldId);
        return switch (kind) {
            case QUEST -> renameQuest(d, oldId, newId, pull);
            case CHAPTER -> renameChapter(d, oldId, newId, pull);
            case FACT -> renameFact(d, oldId, newId);
            default -> Outcome.fail("qadmin.content.rename.unsupported", kind.name());
        };
    }

    // --- quests ---------------------------------------------------------

    private static Outcome renameQuest(AdminDraft d, String oldId, String newId, boolean pull) {
        ContentState work = d.work();
        QuestDefinition q = work.quest(oldId);
        if (q == null) return Outcome.fail("qadmin.content.quest.unknown", oldId);

        Map<String, String> renames = d.questRenames();
        // Saved id: the recorded anchor if this id was already renamed in the draft, else the id
        // itself if the base state has it, else null for an object created in the draft. Example:
        // base quest "a" renamed to "b" gives saved "a" and records {"b" -> "a"}; renaming "b" to
        // "c" reads saved "a" from the map and records {"c" -> "a"}.
        String saved = renames.containsKey(oldId) ? renames.get(oldId)
                : (d.base().quest(oldId) != null ? oldId : null);
        boolean backToSaved = newId.equals(saved);
        // Validation is skipped when returning to the saved id, so an object can always go back to
        // the id it was saved under.
        if (!backToSaved) {
            if (!AdminDraft.isValidId(newId)) return Outcome.fail("qadmin.content.id.invalid", newId);
            if (!d.isIdFree(Kind.QUEST, newId)) return Outcome.fail("qadmin.content.id.taken", newId);
        }

        q.setId(newId);
        ContentState.normalize(q);
        // Keep the quest's own texts under the new prefix.
        d.translationDraft().copyPrefix("quest." + oldId + ".", "quest." + newId + ".");
        // The removal must follow the copy; reversing the two would lose the quest's texts.
        d.translationDraft().removePrefix("quest." + oldId + ".");

        // The old entries are dropped unconditionally, so each saved id is anchored under at most
        // one current id. Going back to the saved id leaves no entry at all.
        renames.remove(oldId);
        d.renamesWithPlayers().remove(oldId);
        // Objects created in the draft have no saved id and get no anchor. The renamesWithPlayers
        // set only ever holds the latest id of a quest renamed with pull.
        if (saved != null && !backToSaved) {
            renames.put(newId, saved); // anchor the pre-draft id
            if (pull) d.renamesWithPlayers().add(newId);
        }

        // Without pull, other content keeps naming oldId.
        if (pull) replaceQuestRefs(work, oldId, newId);
        return Outcome.ok("qadmin.content.rename.done", oldId, newId);
    }

    private static void replaceQuestRefs(ContentState work, String oldId, String newId) {
        for (Chapter c : work.chapters) {
            // replace also folds duplicates, so a chapter listing both ids ends up with one entry.
            if (c.getQuests().contains(oldId)) c.setQuests(replace(c.getQuests(), oldId, newId));
        }
        work.daily.rename(oldId, newId);
        work.weekly.rename(oldId, newId);
        for (QuestDefinition other : work.quests) {
            Prerequisites p = other.getPrerequisites();
            if (p != null && p.getQuests() != null && p.getQuests().contains(oldId)) {
                p.setQuests(replace(p.getQuests(), oldId, newId));
            }
            if (oldId.equals(other.getNextQuest())) other.setNextQuest(newId);
            if (other.getTrigger() != null) {
                other.setTrigger(rewriteTrigger(other.getTrigger(), t -> {
                    renameMember(t, "questId", oldId, newId);
                    renameMember(t, "startsQuest", oldId, newId);
                    // completesObjective is "questId:objectiveId"
                    if (t.has("completesObjective") && t.get("completesObjective").isJsonPrimitive()) {
                        String v = t.get("completesObjective").getAsString();
                        // The colon in the prefix keeps "q10:talk" untouched when renaming "q1".
                        // Renaming "q1" to "q2" turns "q1:talk" into "q2:talk", because the
                        // substring keeps ":talk".
                        if (v.startsWith(oldId + ":")) {
                            t.addProperty("completesObjective", newId + v.substring(oldId.length()));
                        }
                    }
                    return t;
                }));
            }
        }
        // Dialog entries change both their own quest id and any mention in their requires list.
        for (QuestNPCProfile p : work.profiles.values()) {
            if (p.quests == null) continue;
            for (QuestNPCProfile.QuestDialogEntry e : p.quests) {
                if (oldId.equals(e.questId)) e.questId = newId;
                if (e.requires != null && e.requires.contains(oldId)) {
                    e.requires = replace(e.requires, oldId, newId);
                }
            }
        }
    }

    // --- chapters -------------------------------------------------------

    private static Outcome renameChapter(AdminDraft d, String oldId, String newId, boolean pull) {
        ContentState work = d.work();
        Chapter c = work.chapter(oldId);
        if (c == null) return Outcome.fail("qadmin.content.chapter.unknown", oldId);

        Map<String, String> renames = d.chapterRenames();
        // Same saved-id resolution as for quests, using the chapter rename map and base chapters.
        String saved = renames.containsKey(oldId) ? renames.get(oldId)
                : (d.base().chapter(oldId) != null ? oldId : null);
        boolean backToSaved = newId.equals(saved);
        if (!backToSaved) {
            if (!AdminDraft.isValidId(newId)) return Outcome.fail("qadmin.content.id.invalid", newId);
            if (!d.isIdFree(Kind.CHAPTER, newId)) return Outcome.fail("qadmin.content.id.taken", newId);
        }

        c.setId(newId);
        d.translationDraft().copyPrefix("chapter." + oldId + ".", "chapter." + newId + ".");
        d.translationDraft().removePrefix("chapter." + oldId + ".");

        renames.remove(oldId);
        // Chapters keep only the anchor map; unlike quests, they have no renamesWithPlayers
        // record.
        if (saved != null && !backToSaved) renames.put(newId, saved);

        // With pull, required-chapter lists, each quest's chapter field and the derived completion
        // fact follow the rename. For example, "intro" to "prologue" turns the fact
        // "chapter_intro_completed" into "chapter_prologue_completed".
        if (pull) {
            for (Chapter other : work.chapters) {
                if (other.getRequiredChapters().contains(oldId)) {
                    other.setRequiredChapters(replace(other.getRequiredChapters(), oldId, newId));
                }
            }
            for (QuestDefinition q : work.quests) {
                if (oldId.equals(q.getChapter())) q.setChapter(newId);
            }
            // Also rename the chapter's "chapter_<id>_completed" fact.
            renameFactEverywhere(work, "chapter_" + oldId + "_completed", "chapter_" + newId + "_completed");
        }
        return Outcome.ok("qadmin.content.rename.done", oldId, newId);
    }

    // --- facts ----------------------------------------------------------

    private static Outcome renameFact(AdminDraft d, String oldName, String newName) {
        // Only the new name is checked. An old name that appears nowhere yields a count of zero
        // and the call fails as unused.
        if (!FACT_NAME.matcher(newName).matches()) return Outcome.fail("qadmin.content.fact.invalid", newName);
        int n = renameFactEverywhere(d.work(), oldName, newName);
        return n > 0 ? Outcome.ok("qadmin.content.fact.renamed", oldName, newName, n)
                : Outcome.fail("qadmin.content.fact.unused", oldName);
    }

    /** Renames a fact in all conditions, setsFact fields and trigger nodes. */
    static int renameFactEverywhere(ContentState work, String oldName, String newName) {
        // A one-element array lets the lambdas below increment the count.
        int[] count = {0};
        UnaryOperator<String> cond = s -> {
            String r = renameFactInCondition(s, oldName, newName);
            // Counts changed conditions, not occurrences: renaming "a" in "a == 1 && a != 2" adds
            // one.
            if (!Objects.equals(r, s)) count[0]++;
            return r;
        };
        for (QuestDefinition q : work.quests) {
            Prerequisites p = q.getPrerequisites();
            // The facts list is rebuilt and set back, so null or empty lists are left as they are.
            if (p != null && p.getFacts() != null && !p.getFacts().isEmpty()) {
                List<String> facts = new ArrayList<>();
                for (String f : p.getFacts()) facts.add(cond.apply(f));
                p.setFacts(facts);
            }
            if (oldName.equals(q.getSetsFact())) {
                q.setSetsFact(newName);
                count[0]++;
            }
            if (q.getTrigger() != null) {
                q.setTrigger(rewriteTrigger(q.getTrigger(), t -> {
                    // Only string-valued condition members are rewritten; objects or arrays under
                    // that name are skipped.
                    if (t.has("condition") && t.get("condition").isJsonPrimitive()) {
                        t.addProperty("condition", cond.apply(t.get("condition").getAsString()));
                    }
                    if (renameMember(t, "setsFact", oldName, newName)) count[0]++;
                    return t;
                }));
            }
        }
        for (Chapter c : work.chapters) {
            if (c.getUnlockCondition() != null) c.setUnlockCondition(cond.apply(c.getUnlockCondition()));
            if (oldName.equals(c.getSetsFact())) {
                c.setSetsFact(newName);
                count[0]++;
            }
        }
        // Total of changed conditions plus renamed setsFact fields across quests, triggers and
        // chapters.
        return count[0];
    }

    /**
     * Whole-token rename in a condition: only occurrences of the old name as
     * a standalone identifier change, so other fact names that merely start
     * with it ("demo_more") stay intact.
     */
    static String renameFactInCondition(String condition, String oldName, String newName) {
        // A null condition comes back as null, which the counting lambda treats as unchanged.
        if (condition == null) return null;
        // The lookarounds refuse a match touching another identifier character. Renaming "demo" to
        // "x" in "demo == 1 && demo_more > 2" gives "x == 1 && demo_more > 2". Pattern.quote makes
        // the old name literal.
        Matcher m = Pattern.compile(
                "(?<![A-Za-z0-9_])" + Pattern.quote(oldName) + "(?![A-Za-z0-9_])").matcher(condition);
        // quoteReplacement keeps any "$" or backslash in the new name literal in the output.
        return m.replaceAll(Matcher.quoteReplacement(newName));
    }

    // --- delete ---------------------------------------------------------

    /**
     * Deletes a content object. Quests that were never saved are reverted
     * instead of deleted.
     */
    static Outcome delete(AdminDraft d, Kind kind, String id, boolean removeRefs) {
        ContentState work = d.work();
        switch (kind) {
            case QUEST -> {
                QuestDefinition q = work.quest(id);
                if (q == null) return Outcome.fail("qadmin.content.quest.unknown", String.valueOf(id));
                // A quest with no saved id is handed to DraftDiff.revertObject and is not removed
                // here.
                if (d.savedQuestId(id) == null) {
                    DraftDiff.revertObject(d, Kind.QUEST, id);
                    return Outcome.ok("qadmin.content.quest.discarded", id);
                }
                work.quests.remove(q);
                d.translationDraft().removePrefix("quest." + id + ".");
                // The rename records for the deleted id are cleared so no anchor outlives the
                // quest.
                d.questRenames().remove(id);
                d.renamesWithPlayers().remove(id);
                if (removeRefs) removeQuestRefs(work, id);
                return Outcome.ok("qadmin.content.quest.deleted", id);
            }
            case CHAPTER -> {
                Chapter c = work.chapter(id);
                // Chapters have no revert path: even an unsaved chapter is removed outright.
                if (c == null) return Outcome.fail("qadmin.content.chapter.unknown", String.valueOf(id));
                work.chapters.remove(c);
                d.translationDraft().removePrefix("chapter." + id + ".");
                d.chapterRenames().remove(id);
                if (removeRefs) {
                    for (Chapter other : work.chapters) {
                        if (other.getRequiredChapters().contains(id)) {
                            // A new list is built and set back rather than editing the returned
                            // list in place.
                            List<String> req = new ArrayList<>(other.getRequiredChapters());
                            req.remove(id);
                            other.setRequiredChapters(req);
                        }
                    }
                    for (QuestDefinition q : work.quests) {
                        // Quests of the deleted chapter are left with a null chapter, not removed.
                        if (id.equals(q.getChapter())) q.setChapter(null);
                    }
                }
                return Outcome.ok("qadmin.content.chapter.deleted", id);
            }
            case PROFILE -> {
                // Map.remove returns null for an absent key, which becomes the unknown-profile
                // failure.
                if (work.profiles.remove(id) == null) {
                    return Outcome.fail("qadmin.content.profile.unknown", String.valueOf(id));
                }
                return Outcome.ok("qadmin.content.profile.deleted", id);
            }
            default -> {
                return Outcome.fail("qadmin.content.delete.unsupported", kind.name());
            }
        }
    }

    /**
     * Mirrors replaceQuestRefs, but drops references instead of renaming them. A trigger that
     * names the quest is removed whole, because it cannot be rewritten without the quest.
     */
    private static void removeQuestRefs(ContentState work, String id) {
        for (Chapter c : work.chapters) {
            if (c.getQuests().contains(id)) {
                List<String> qs = new ArrayList<>(c.getQuests());
                qs.remove(id);
                c.setQuests(qs);
            }
        }
        work.daily.remove(id);
        work.weekly.remove(id);
        for (QuestDefinition other : work.quests) {
            Prerequisites p = other.getPrerequisites();
            if (p != null && p.getQuests() != null && p.getQuests().contains(id)) {
                List<String> qs = new ArrayList<>(p.getQuests());
                qs.remove(id);
                p.setQuests(qs);
            }
            if (id.equals(other.getNextQuest())) other.setNextQuest(null);
            if (other.getTrigger() != null && triggerNames(other.getTrigger(), id)) {
                other.setTrigger(null);
            }
        }
        for (QuestNPCProfile p : work.profiles.values()) {
            if (p.quests == null) continue;
            // Entries for the deleted quest go first; the remaining entries then lose the id from
            // their requires lists.
            p.quests.removeIf(e -> id.equals(e.questId));
            for (QuestNPCProfile.QuestDialogEntry e : p.quests) {
                if (e.requires != null && e.requires.contains(id)) {
                    List<String> req = new ArrayList<>(e.requires);
                    req.remove(id);
                    e.requires = req;
                }
            }
        }
    }

    /**
     * True when the trigger's quest id or started quest equals the id, or its completes-objective
     * value starts with "id:". "q1" matches "q1:talk" but not "q10:talk".
     */
    static boolean triggerNames(QuestTrigger t, String questId) {
        return questId.equals(t.getQuestId()) || questId.equals(t.getStartsQuest())
                || (t.getCompletesObjective() != null && t.getCompletesObjective().startsWith(questId + ":"));
    }

    // --- import ----------------------------------------------------------

    /**
     * Merges an import bundle into the working set. Without overwrite,
     * existing ids keep the local version and only new content (and
     * missing translation keys) come along.
     */
    static Outcome mergeImport(AdminDraft d, ImportBundle bundle, boolean overwrite) {
        // A null bundle fails before any change is made.
        if (bundle == null) return Outcome.fail("qadmin.content.import.empty");
        ContentState work = d.work();
        // The six counters are reported in this order in the success message.
        int qNew = 0, qReplaced = 0, qSkipped = 0, cNew = 0, cReplaced = 0, cSkipped = 0;
        List<String> skippedPrefixes = new ArrayList<>();

        for (QuestDefinition q : bundle.quests()) {
            // Entries without a usable id are skipped silently and appear in no counter.
            if (q == null || q.getId() == null || q.getId().isBlank()) continue;
            QuestDefinition copy = DraftDiff.copyOf(q, QuestDefinition.class);
            ContentState.normalize(copy);
            // Replacement uses the existing index, so the quest keeps its position in the list.
            int at = work.questIndex(copy.getId());
            if (at >= 0) {
                if (!overwrite) {
                    qSkipped++;
                    skippedPrefixes.add("quest." + copy.getId() + ".");
                    continue;
                }
                work.quests.set(at, copy);
                qReplaced++;
            } else if (!d.isIdFree(Kind.QUEST, copy.getId())) {
                qSkipped++;
                skippedPrefixes.add("quest." + copy.getId() + ".");
            } else {
                work.quests.add(copy);
                qNew++;
            }
        }
        for (Chapter c : bundle.chapters()) {
            if (c == null || c.getId() == null || c.getId().isBlank()) continue;
            Chapter copy = DraftDiff.copyOf(c, Chapter.class);
            Chapter existing = work.chapter(copy.getId());
            if (existing != null) {
                if (!overwrite) {
                    cSkipped++;
                    skippedPrefixes.add("chapter." + copy.getId() + ".");
                    continue;
                }
                // indexOf finds the existing chapter so the replacement keeps its position.
                work.chapters.set(work.chapters.indexOf(existing), copy);
                cReplaced++;
            } else if (!d.isIdFree(Kind.CHAPTER, copy.getId())) {
                cSkipped++;
                skippedPrefixes.add("chapter." + copy.getId() + ".");
            } else {
                work.chapters.add(copy);
                cNew++;
            }
        }
        mergePool(work.daily, bundle.dailyPool(), overwrite);
        mergePool(work.weekly, bundle.weeklyPool(), overwrite);

        // Translations: non-blank values only, none for skipped objects, and
        // existing keys are replaced only when overwriting.
        TranslationDraft t = d.translationDraft();
        for (Map.Entry<String, Map<String, String>> byLang : bundle.translations().entrySet()) {
            if (byLang.getValue() == null) continue;
            for (Map.Entry<String, String> e : byLang.getValue().entrySet()) {
                String key = e.getKey();
                if (key == null || e.getValue() == null || e.getValue().isBlank()) continue;
                // Keys under a skipped object's prefix are dropped. The trailing dot keeps
                // "quest.q1." from matching "quest.q10.title".
                if (skippedPrefixes.stream().anyMatch(key::startsWith)) continue;
                if (overwrite || !t.has(byLang.getKey(), key)) {
                    t.set(byLang.getKey(), key, e.getValue());
                }
            }
        }
        return Outcome.ok("qadmin.content.import.done", qNew, qReplaced, qSkipped, cNew, cReplaced, cSkipped);
    }

    private static void mergePool(PoolDraft pool, Map<String, Integer> entries, boolean overwrite) {
        if (entries == null) return;
        for (Map.Entry<String, Integer> e : entries.entrySet()) {
            // A null weight defaults to 1.
            int w = e.getValue() != null ? e.getValue() : 1;
            // When add returns false, the weight is replaced only if overwriting; otherwise the
            // local weight stays.
            if (!pool.add(e.getKey(), w) && overwrite) pool.setWeight(e.getKey(), w);
        }
    }

    // --- shared ---------------------------------------------------------

    private static List<String> replace(List<String> list, String oldId, String newId) {
        // Substitutes the id and drops repeats, so replacing "a" with "b" in ["a", "b"] gives
        // ["b"].
        List<String> out = new ArrayList<>();
        for (String s : list) {
            String v = oldId.equals(s) ? newId : s;
            if (!out.contains(v)) out.add(v);
        }
        return out;
    }

    /**
     * Runs a trigger through a JsonObject edit and deserializes the result
     * back as a {@link QuestTrigger}.
     */
    static QuestTrigger rewriteTrigger(QuestTrigger trigger, UnaryOperator<JsonObject> edit) {
        JsonElement tree = ContentState.json(trigger);
        // A trigger that does not serialize to a JSON object comes back unchanged, and the edit is
        // not run.
        if (tree == null || !tree.isJsonObject()) return trigger;
        JsonObject edited = edit.apply(tree.getAsJsonObject());
        // The edit may change the tree in place; the result is read back as a new QuestTrigger.
        return ContentState.GSON.fromJson(edited, QuestTrigger.class);
    }

    /**
     * Changes a member only when it is a primitive whose string form equals oldValue exactly. The
     * returned flag lets callers count the change.
     */
    private static boolean renameMember(JsonObject o, String member, String oldValue, String newValue) {
        if (o.has(member) && o.get(member).isJsonPrimitive()
                && oldValue.equals(o.get(member).getAsString())) {
            o.addProperty(member, newValue);
            return true;
        }
        return false;
    }
}
