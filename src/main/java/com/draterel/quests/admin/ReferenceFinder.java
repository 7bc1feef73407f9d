/*
 * Answers which places in the admin draft point at a quest, chapter, NPC profile or fact. find()
 * hands each kind to its own builder. The builder walks the working content and also the context's
 * global triggers and Core village dialog uses, making one Ref per site with a jump target and an
 * editable flag. Fact lookups and the fact index both run through scanFacts, which passes every
 * fact set-site or read-site to a callback: fact() filters that stream by name, and facts() groups
 * it into setters and readers. Chapter lookups reuse the fact scan to find reads of the chapter's
 * completion fact and its own fact.
 */
package com.draterel.quests.admin;

import com.draterel.quests.admin.References.PlayerCounts;
import com.draterel.quests.admin.References.Ref;
import com.draterel.quests.admin.References.Type;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.ProfileActions;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds {@link References} per entity and scans fact usage. Scope = quest dialogs + Core village dialogs. */
final class ReferenceFinder {

    /**
     * Matches the first identifier after optional leading whitespace. For example, "  met_guard =
     * true" captures "met_guard", while a value starting with a digit or a symbol does not match.
     */
    private static final Pattern LEADING_NAME = Pattern.compile("^\\s*([a-zA-Z_][a-zA-Z0-9_]*)");

    private ReferenceFinder() {}

    /**
     * A null id gives an empty result with a null id. Kinds without a builder here get an empty
     * list and no player counts instead of a scan.
     */
    static References find(AdminDraft draft, Kind kind, String id) {
        if (id == null) return new References(kind, null, List.of(), PlayerCounts.NONE);
        return switch (kind) {
            case QUEST -> quest(draft, id);
            case CHAPTER -> chapter(draft, id);
            case PROFILE -> profile(draft, id);
            case FACT -> fact(draft, id);
            default -> new References(kind, id, List.of(), PlayerCounts.NONE);
        };
    }

    // ------------------------------------------------------------------ quest

    private static References quest(AdminDraft draft, String id) {
        ContentState work = draft.work();
        List<Ref> refs = new ArrayList<>();

        // The detail is the 1-based position over the chapter size: a quest at index 2 of a
        // 5-quest chapter shows "3/5". The jump target keeps the 0-based "quest:2".
        for (Chapter c : work.chaptersSorted()) {
            int at = c.getQuests().indexOf(id);
            if (at >= 0) refs.add(new Ref(Type.CHAPTER, Kind.CHAPTER, c.getId(), (at + 1) + "/" + c.getQuests().size(),
                    JumpTarget.chapter(c.getId(), "quest:" + at), true));
        }
        // Pool refs carry the entry's weight in the pool as their detail text.
        if (work.daily.contains(id)) refs.add(new Ref(Type.POOL_DAILY, Kind.POOL, "daily",
                String.valueOf(work.daily.weight(id)), JumpTarget.pool("daily", "entry:" + id), true));
        if (work.weekly.contains(id)) refs.add(new Ref(Type.POOL_WEEKLY, Kind.POOL, "weekly",
                String.valueOf(work.weekly.weight(id)), JumpTarget.pool("weekly", "entry:" + id), true));

        for (QuestDefinition q : work.quests) {
            // A quest is skipped against itself, so naming its own id in prerequisites, nextQuest
            // or trigger is not reported.
            if (q.getId().equals(id)) continue;
            Prerequisites p = q.getPrerequisites();
            if (p != null && p.getQuests() != null && p.getQuests().contains(id)) {
                refs.add(new Ref(Type.PREREQUISITE, Kind.QUEST, q.getId(), null,
                        JumpTarget.quest(q.getId(), "prerequisites.quests"), true));
            }
            if (id.equals(q.getNextQuest())) {
                refs.add(new Ref(Type.NEXT_QUEST, Kind.QUEST, q.getId(), null,
                        JumpTarget.quest(q.getId(), "nextQuest"), true));
            }
            // DraftRefactor.triggerNames decides whether this trigger names the id. The ref detail
            // is the trigger's type.
            if (q.getTrigger() != null && DraftRefactor.triggerNames(q.getTrigger(), id)) {
                refs.add(new Ref(Type.TRIGGER, Kind.QUEST, q.getId(), q.getTrigger().getType(),
                        JumpTarget.quest(q.getId(), "trigger"), true));
            }
        }
        // Global triggers live outside the draft. Their refs have no owner kind and no jump
        // target, are not editable, and point at the triggers config file instead.
        for (Map.Entry<String, List<String>> t : draft.ctx().globalTriggerQuests().entrySet()) {
            if (t.getValue().contains(id)) {
                refs.add(new Ref(Type.GLOBAL_TRIGGER, null, t.getKey(), "configs/triggers.json", null, false));
            }
        }
        // One profile entry can add two refs: NPC_ENTRY when the entry is for this quest (detail
        // lists its phases), and NPC_REQUIRES when it requires this quest (detail is the entry's
        // own quest id). Null entries are skipped, but the index i still counts them, so "entry:i"
        // matches the list position.
        for (QuestNPCProfile p : work.profiles.values()) {
            if (p.quests == null) continue;
            for (int i = 0; i < p.quests.size(); i++) {
                QuestNPCProfile.QuestDialogEntry e = p.quests.get(i);
                if (e == null) continue;
                if (id.equals(e.questId)) {
                    refs.add(new Ref(Type.NPC_ENTRY, Kind.PROFILE, p.citizenId, phases(e),
                            JumpTarget.profile(p.citizenId, "entry:" + i), true));
                }
                if (e.requires != null && e.requires.contains(id)) {
                    refs.add(new Ref(Type.NPC_REQUIRES, Kind.PROFILE, p.citizenId, e.questId,
                            JumpTarget.profile(p.citizenId, "entry:" + i), true));
                }
            }
        }
        for (ContentContext.DialogUse u : draft.ctx().coreDialogUses()) {
            // A Core dialog use counts when its kind is "start_quest" or starts with "quest_". The
            // value is trimmed first, so " q1 " matches "q1".
            boolean questUse = "start_quest".equals(u.kind()) || u.kind().startsWith("quest_");
            if (questUse && id.equals(u.value().trim())) {
                refs.add(new Ref(Type.CORE_DIALOG, null, u.dialogId(), u.kind()
                        + (u.nodeId() != null ? " @ " + u.nodeId() : ""), null, false));
            }
        }
        // The number of languages that translate this quest's name key. Zero adds no ref.
        int languages = draft.translationDraft().translatedCount(AdminDraft.nameKey(Kind.QUEST, id));
        if (languages > 0) {
            refs.add(new Ref(Type.TRANSLATION, null, "quest." + id + ".*", String.valueOf(languages),
                    JumpTarget.quest(id, "name"), true));
        }
        String saved = draft.savedQuestId(id);
        // Player counts come only from saved state: when savedQuestId returns null for this draft
        // id, the counts are PlayerCounts.NONE.
        PlayerCounts players = saved != null ? draft.ctx().playerCounts(saved) : PlayerCounts.NONE;
        return new References(Kind.QUEST, id, refs, players);
    }

    // ---------------------------------------------------------------- chapter

    private static References chapter(AdminDraft draft, String id) {
        ContentState work = draft.work();
        List<Ref> refs = new ArrayList<>();
        for (Chapter c : work.chaptersSorted()) {
            // Only other chapters that list this id in requiredChapters are reported. A chapter
            // requiring itself is ignored.
            if (!c.getId().equals(id) && c.getRequiredChapters().contains(id)) {
                refs.add(new Ref(Type.REQUIRED_CHAPTER, Kind.CHAPTER, c.getId(), null,
                        JumpTarget.chapter(c.getId(), "requiredChapters"), true));
            }
        }
        Chapter self = work.chapter(id);
        // The facts checked are the automatic "chapter_<id>_completed" (for example
        // "chapter_c1_completed" for id c1) plus the chapter's own setsFact when it is not blank.
        // If the chapter is missing from the draft, only the automatic fact is checked.
        List<String> facts = new ArrayList<>();
        facts.add("chapter_" + id + "_completed");
        if (self != null && self.getSetsFact() != null && !self.getSetsFact().isBlank()) facts.add(self.getSetsFact());
        for (String fact : facts) {
            // Each fact runs a full fact scan and keeps only the read-sites. The chapter's own
            // FACT_SET refs, including the automatic one, are therefore dropped.
            for (Ref r : fact(draft, fact).refs()) if (isRead(r)) refs.add(r);
        }
        int languages = draft.translationDraft().translatedCount(AdminDraft.nameKey(Kind.CHAPTER, id));
        if (languages > 0) {
            refs.add(new Ref(Type.TRANSLATION, null, "chapter." + id + ".*", String.valueOf(languages),
                    JumpTarget.chapter(id, "name"), true));
        }
        return new References(Kind.CHAPTER, id, refs, PlayerCounts.NONE);
    }

    /**
     * scanFacts writes a Core dialog detail as its kind plus an optional " @ node". So kind "fact"
     * (for example "fact @ n3") counts as a read, while "set_fact" does not start with "fact" and
     * counts as a set.
     */
    private static boolean isRead(Ref r) {
        return r.type() == Type.FACT_READ
                || (r.type() == Type.CORE_DIALOG && r.detail() != null && r.detail().startsWith("fact"));
    }

    // ---------------------------------------------------------------- profile

    private static References profile(AdminDraft draft, String citizenId) {
        ContentState work = draft.work();
        List<Ref> refs = new ArrayList<>();
        // The profile's own entries are listed with the quest as owner and the profile entry as
        // jump target. Every ref this builder adds is marked not editable.
        QuestNPCProfile own = work.profiles.get(citizenId);
        if (own != null && own.quests != null) {
            for (int i = 0; i < own.quests.size(); i++) {
                QuestNPCProfile.QuestDialogEntry e = own.quests.get(i);
                if (e == null) continue;
                refs.add(new Ref(Type.NPC_ENTRY, Kind.QUEST, e.questId, phases(e),
                        JumpTarget.profile(citizenId, "entry:" + i), false));
            }
        }
        for (QuestDefinition q : work.quests) {
            for (int i = 0; i < q.getObjectives().size(); i++) {
                Objective o = (Objective) q.getObjectives().get(i);
                // An "interact_npc" objective matches when its targets contain the citizen. A
                // "deliver" objective matches when deliverTo is the citizen. The objective index
                // goes into the jump target.
                boolean talk = "interact_npc".equals(o.getType()) && o.getTargets().contains(citizenId);
                boolean deliver = "deliver".equals(o.getType()) && citizenId.equals(o.getDeliverTo());
                if (talk || deliver) {
                    refs.add(new Ref(Type.NPC_OBJECTIVE, Kind.QUEST, q.getId(), o.getType(),
                            JumpTarget.quest(q.getId(), "objective:" + i), false));
                }
            }
            QuestTrigger t = q.getTrigger();
            // The trigger type is compared to "NPC_INTERACT" as text, ignoring case. Either npcId
            // or target naming the citizen counts as a match.
            if (t != null && "NPC_INTERACT".equalsIgnoreCase(String.valueOf(t.getType()))
                    && (citizenId.equals(t.getNpcId()) || citizenId.equals(t.getTarget()))) {
                refs.add(new Ref(Type.TRIGGER, Kind.QUEST, q.getId(), "NPC_INTERACT",
                        JumpTarget.quest(q.getId(), "trigger"), false));
            }
        }
        return new References(Kind.PROFILE, citizenId, refs, PlayerCounts.NONE);
    }

    // ------------------------------------------------------------------ fact

    private static References fact(AdminDraft draft, String name) {
        List<Ref> refs = new ArrayList<>();
        // Keeps every set-site or read-site whose fact name equals name exactly, in scan order;
        // duplicates are kept.
        scanFacts(draft, (fact, ref) -> { if (fact.equals(name)) refs.add(ref); });
        return new References(Kind.FACT, name, refs, PlayerCounts.NONE);
    }

    /** All distinct facts with their set-site / read-site entity ids. */
    static List<FactInfo> facts(AdminDraft draft) {
        // TreeMaps keep the facts sorted by name, so the returned list is in alphabetical order.
        Map<String, List<String>> setBy = new TreeMap<>();
        Map<String, List<String>> readBy = new TreeMap<>();
        scanFacts(draft, (fact, ref) -> {
            // The source label is the lower-case owner kind plus the id, such as "quest:q1" or
            // "profile:npc7". Core dialog refs have no owner kind, so they become
            // "dialog:<dialogId>".
            String source = (ref.type() == Type.CORE_DIALOG ? "dialog" : ref.ownerKind().name().toLowerCase())
                    + ":" + ref.ownerId();
            // Reads go to readBy and sets go to setBy, each source added once. The statement after
            // the dedupe also creates an empty list in the opposite map, so a fact that is only
            // ever read still becomes a setBy key and is listed with no setters.
            Map<String, List<String>> target = isRead(ref) ? readBy : setBy;
            target.computeIfAbsent(fact, k -> new ArrayList<>());
            List<String> list = target.get(fact);
            if (!list.contains(source)) list.add(source);
            (isRead(ref) ? setBy : readBy).computeIfAbsent(fact, k -> new ArrayList<>());
        });
        List<FactInfo> out = new ArrayList<>();
        // setBy holds every fact seen, so iterating its keys covers them all.
        for (String fact : setBy.keySet()) {
            out.add(new FactInfo(fact, setBy.get(fact), readBy.getOrDefault(fact, List.of())));
        }
        return out;
    }

    /**
     * Visits quests, then chapters, then profiles, then Core dialog uses, calling sink once per
     * occurrence. A fact used at several sites, or named twice in one condition, is reported each
     * time.
     */
    private static void scanFacts(AdminDraft draft, BiConsumer<String, Ref> sink) {
        ContentState work = draft.work();
        for (QuestDefinition q : work.quests) {
            String qid = q.getId();
            if (q.getSetsFact() != null && !q.getSetsFact().isBlank()) {
                sink.accept(q.getSetsFact(), new Ref(Type.FACT_SET, Kind.QUEST, qid, null,
                        JumpTarget.quest(qid, "setsFact"), true));
            }
            Prerequisites p = q.getPrerequisites();
            if (p != null && p.getFacts() != null) {
                for (String cond : p.getFacts()) {
                    // FactSyntax.names pulls the fact names out of one condition string. Each name
                    // gets a FACT_READ ref whose detail is the whole condition.
                    for (String fact : FactSyntax.names(cond)) {
                        sink.accept(fact, new Ref(Type.FACT_READ, Kind.QUEST, qid, cond,
                                JumpTarget.quest(qid, "prerequisites.facts"), true));
                    }
                }
            }
            QuestTrigger t = q.getTrigger();
            if (t != null) {
                for (String fact : FactSyntax.names(t.getCondition())) {
                    sink.accept(fact, new Ref(Type.FACT_READ, Kind.QUEST, qid, t.getCondition(),
                            JumpTarget.quest(qid, "trigger"), true));
                }
                if (t.getSetsFact() != null && !t.getSetsFact().isBlank()) {
                    sink.accept(t.getSetsFact(), new Ref(Type.FACT_SET, Kind.QUEST, qid, "trigger",
                            JumpTarget.quest(qid, "trigger"), true));
                }
            }
        }
        for (Chapter c : work.chaptersSorted()) {
            String cid = c.getId();
            // Every chapter reports its automatic completion fact as a set-site, with detail
            // "auto", whether or not it has its own setsFact. This ref is not editable.
            sink.accept("chapter_" + cid + "_completed", new Ref(Type.FACT_SET, Kind.CHAPTER, cid, "auto",
                    JumpTarget.chapter(cid, "id"), false));
            if (c.getSetsFact() != null && !c.getSetsFact().isBlank()) {
                sink.accept(c.getSetsFact(), new Ref(Type.FACT_SET, Kind.CHAPTER, cid, null,
                        JumpTarget.chapter(cid, "setsFact"), true));
            }
            for (String fact : FactSyntax.names(c.getUnlockCondition())) {
                sink.accept(fact, new Ref(Type.FACT_READ, Kind.CHAPTER, cid, c.getUnlockCondition(),
                        JumpTarget.chapter(cid, "unlock"), true));
            }
        }
        for (QuestNPCProfile p : work.profiles.values()) {
            if (p.quests == null) continue;
            for (int i = 0; i < p.quests.size(); i++) {
                QuestNPCProfile.QuestDialogEntry e = p.quests.get(i);
                if (e == null) continue;
                for (String action : actions(e)) {
                    // Only actions for which factValue returns text are counted. Their leading
                    // identifier becomes the fact name, so a value like "met_guard = true" records
                    // "met_guard". The detail is the entry's quest id.
                    String value = ProfileActions.factValue(action);
                    String fact = value != null ? leadingName(value) : null;
                    if (fact != null) {
                        sink.accept(fact, new Ref(Type.FACT_SET, Kind.PROFILE, p.citizenId, e.questId,
                                JumpTarget.profile(p.citizenId, "entry:" + i), true));
                    }
                }
            }
        }
        for (ContentContext.DialogUse u : draft.ctx().coreDialogUses()) {
            // Only "set_fact" and "fact" uses are scanned. Both go to the sink as CORE_DIALOG, and
            // isRead later tells them apart by their detail prefix.
            if (!"set_fact".equals(u.kind()) && !"fact".equals(u.kind())) continue;
            String fact = leadingName(u.value());
            if (fact != null) {
                sink.accept(fact, new Ref(Type.CORE_DIALOG, null, u.dialogId(),
                        u.kind() + (u.nodeId() != null ? " @ " + u.nodeId() : ""), null, false));
            }
        }
    }

    /** Every action string an entry carries (phase actions + node macros + choice macros). */
    private static List<String> actions(QuestNPCProfile.QuestDialogEntry e) {
        List<String> out = new ArrayList<>();
        // Phases are walked in the order offer, active, complete. Each adds its own action, then
        // each node's macro, then each choice's macro. Null phases, nodes and choices are skipped.
        for (QuestNPCProfile.DialogDef def : new QuestNPCProfile.DialogDef[]{e.offer, e.active, e.complete}) {
            if (def == null) continue;
            if (def.action != null) out.add(def.action);
            if (def.nodes == null) continue;
            for (QuestNPCProfile.DialogNodeDef n : def.nodes) {
                if (n == null) continue;
                if (n.macro != null) out.add(n.macro);
                if (n.choices == null) continue;
                for (QuestNPCProfile.ChoiceDef c : n.choices) {
                    if (c == null) continue;
                    if (c.macro != null) out.add(c.macro);
                }
            }
        }
        return out;
    }

    /**
     * Lists the phases the entry defines, for example "offer,complete" when active is null. An
     * entry with no phases gives an empty string.
     */
    private static String phases(QuestNPCProfile.QuestDialogEntry e) {
        List<String> p = new ArrayList<>();
        if (e.offer != null) p.add("offer");
        if (e.active != null) p.add("active");
        if (e.complete != null) p.add("complete");
        return String.join(",", p);
    }

    /**
     * Returns the identifier captured by LEADING_NAME, or null when the value is null or does not
     * start with an identifier.
     */
    private static String leadingName(String value) {
        if (value == null) return null;
        Matcher m = LEADING_NAME.matcher(value);
        return m.find() ? m.group(1) : null;
    }
}
