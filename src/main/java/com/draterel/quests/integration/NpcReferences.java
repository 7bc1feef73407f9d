package com.draterel.quests.integration;

import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Quest content that references one NPC. Pure data computation.
 *
 * <p>The NPC's own quest dialog profile tells which quests this NPC offers and
 * completes. Objectives on any quest may target the NPC: an
 * {@code interact_npc}/{@code talk_to_npc} target, or a {@code deliver} objective
 * whose {@code deliver_to} or the supplied per-quest delivery NPC names it.
 * NPC-interact triggers can start a quest from this NPC.
 */
public final class NpcReferences {

    private NpcReferences() {
    }

    /** What an NPC references, by kind. */
    public enum Kind {
        /** The NPC profile itself: number of quest dialog entries. */
        PROFILE,
        /** Quests this NPC has dialogs to offer. */
        STARTS,
        /** Quests this NPC has dialogs to complete. */
        TURN_IN,
        /** Quests with an objective to talk to / interact with this NPC. */
        TALK,
        /** Quests with an objective to bring something to this NPC. */
        DELIVER,
        /** NPC-interact triggers on this NPC. */
        TRIGGER
    }

    /**
     * One summary row: a kind, the profile file, a count, and the referenced ids.
     * {@code file} and {@code count} are only set on {@link Kind#PROFILE}; the other
     * kinds carry {@code ids}.
     */
    public record Hit(Kind kind, String file, int count, List<String> ids) {
    }

    /**
     * Compared against the trimmed, lowercased target.
     */
    private static final java.util.Set<String> ANY_TARGETS = java.util.Set.of(
            "any", "any_mob", "any_player", "*");

    /** Resolve one NPC's references against the given content. */
    public static List<Hit> find(String npcId, QuestNPCProfile profile, String profileFile,
                                 Collection<QuestDefinition> quests, Collection<QuestTrigger> triggers,
                                 java.util.function.Function<String, String> replyNpcId) {
        List<Hit> out = new ArrayList<>();
        // A blank id yields an empty list, not an error.
        if (npcId == null || npcId.isBlank()) return out;

        // The profile matches only on an exact, case-sensitive citizenId; triggers below compare
        // case-insensitively.
        if (profile != null && npcId.equals(profile.citizenId)) {
            List<QuestNPCProfile.QuestDialogEntry> entries = new ArrayList<>();
            if (profile.quests != null) {
                for (QuestNPCProfile.QuestDialogEntry e : profile.quests) {
                    // Entries without a quest id are neither counted nor listed.
                    if (e != null && e.questId != null) entries.add(e);
                }
            }
            // STARTS and TURN_IN ids follow priority order; List.sort is stable, so ties keep file
            // order.
            entries.sort(java.util.Comparator.comparingInt(e -> e.priority));
            // Always added for a matching profile, even with a count of 0.
            out.add(new Hit(Kind.PROFILE, profileFile, entries.size(), List.of()));

            // LinkedHashSet drops duplicate quest ids and keeps first-seen order.
            java.util.Set<String> starts = new java.util.LinkedHashSet<>();
            java.util.Set<String> turnIns = new java.util.LinkedHashSet<>();
            for (QuestNPCProfile.QuestDialogEntry e : entries) {
                if (e.offer != null) starts.add(e.questId);
                if (e.complete != null) turnIns.add(e.questId);
            }
            add(out, Kind.STARTS, starts);
            add(out, Kind.TURN_IN, turnIns);
        }

        // One scan over all objectives for both talk and deliver references.
        java.util.Set<String> talk = new java.util.LinkedHashSet<>();
        java.util.Set<String> deliver = new java.util.LinkedHashSet<>();
        if (quests != null) {
            for (QuestDefinition q : quests) {
                if (q == null || q.getId() == null || q.getObjectives() == null) continue;
                for (Objective o : q.getObjectives()) {
                    if (o == null || o.getType() == null) continue;
                    String type = o.getType().toLowerCase(java.util.Locale.ROOT);
                    // The else-if counts one objective as talk or deliver, never both; the type
                    // compare ignores case.
                    if ((type.equals("interact_npc") || type.equals("talk_to_npc")) && anyNames(o.getTargets(), npcId)) {
                        talk.add(q.getId());
                    } else if (type.equals("deliver") && deliversTo(q, o, npcId, replyNpcId)) {
                        deliver.add(q.getId());
                    }
                }
            }
        }
        add(out, Kind.TALK, talk);
        add(out, Kind.DELIVER, deliver);

        java.util.Set<String> started = new java.util.LinkedHashSet<>();
        if (triggers != null) {
            for (QuestTrigger t : triggers) {
                if (t == null || t.getTriggerType() != QuestTrigger.TriggerType.NPC_INTERACT) continue;
                // Trimmed, case-insensitive equality; no wildcard or underscore matching for
                // triggers.
                if (t.getNpcId() != null && t.getNpcId().trim().equalsIgnoreCase(npcId)) {
                    started.add(triggerTarget(t));
                }
            }
        }
        add(out, Kind.TRIGGER, started);
        return out;
    }

    /**
     * Whether an objective target string names this NPC. Case-insensitive; empty and
     * catch-all targets ({@code any}/{@code any_mob}/{@code any_player}/{@code *}) never
     * name a specific NPC; a {@code *} at an edge is a wildcard for that side; otherwise
     * equal, or equal once underscores are removed.
     */
    public static boolean namesNpc(String target, String npcId) {
        if (target == null || npcId == null) return false;
        String t = target.trim();
        if (t.isEmpty() || ANY_TARGETS.contains(t.toLowerCase(java.util.Locale.ROOT))) return false;
        String id = npcId.toLowerCase(java.util.Locale.ROOT);
        String lower = t.toLowerCase(java.util.Locale.ROOT);
        boolean head = lower.startsWith("*"), tail = lower.endsWith("*");
        // Example: "*guard*" matches "city_guard_2"; the length check keeps "**" from being read
        // as an empty infix.
        if (head && tail && lower.length() > 2) return id.contains(lower.substring(1, lower.length() - 1));
        // Example: "*_smith" matches "town_smith".
        if (head) return id.endsWith(lower.substring(1));
        // Example: "guard*" matches "guard_captain".
        if (tail) return id.startsWith(lower.substring(0, lower.length() - 1));
        // Example: "Blacksmith_Bob" matches "blacksmithbob".
        return lower.equals(id) || lower.replace("_", "").equals(id.replace("_", ""));
    }

    /** Comma-joined names, clipped to {@code max} with a {@code +N} overflow marker. */
    public static String join(List<String> names, int max) {
        if (names == null || names.isEmpty()) return "";
        // A max below 1 still shows one name. Example: [a, b, c, d] with max 2 gives "a, b +2".
        int shown = Math.min(Math.max(1, max), names.size());
        String text = String.join(", ", names.subList(0, shown));
        return names.size() > shown ? text + " +" + (names.size() - shown) : text;
    }

    /** A deliver objective points at this NPC explicitly, or via the supplied per-quest delivery NPC. */
    private static boolean deliversTo(QuestDefinition q, Objective o, String npcId,
                                      java.util.function.Function<String, String> replyNpcId) {
        String to = o.getDeliverTo();
        // An explicit deliver_to wins; the per-quest delivery NPC is consulted only when it is
        // blank, and must equal npcId exactly.
        if (to != null && !to.isBlank()) return namesNpc(to, npcId);
        return replyNpcId != null && npcId.equals(replyNpcId.apply(q.getId()));
    }

    /** True when any target names this NPC. */
    private static boolean anyNames(List<String> targets, String npcId) {
        for (String t : targets) {
            if (namesNpc(t, npcId)) return true;
        }
        return false;
    }

    /** The quest an NPC-interact trigger starts or completes an objective of, else its id. */
    private static String triggerTarget(QuestTrigger t) {
        if (t.getStartsQuest() != null && !t.getStartsQuest().isBlank()) return t.getStartsQuest();
        String objective = t.getCompletesObjective();
        // Example: "q1:obj2" gives "q1"; a leading colon falls through to the trigger id.
        if (objective != null && objective.indexOf(':') > 0) return objective.substring(0, objective.indexOf(':'));
        // A null trigger id is written as "null".
        return String.valueOf(t.getId());
    }

    private static void add(List<Hit> out, Kind kind, java.util.Set<String> ids) {
        // Kinds with no ids are left out, so only PROFILE can appear with an empty list.
        if (!ids.isEmpty()) out.add(new Hit(kind, null, 0, List.copyOf(ids)));
    }
}
