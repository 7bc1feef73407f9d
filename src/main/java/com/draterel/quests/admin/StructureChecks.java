/*
 * Checks the working state of an admin draft for structural problems and reports each one to a
 * shared ContentValidator.Out as an error or warning, with a message key and a JumpTarget naming
 * the offending field. Chapters are checked one at a time for their id, name, quests, required
 * chapters, fact syntax and rewards. They are then checked as a whole for ordering and requirement
 * cycles. Pools are measured against the per-player counts in settings, settings are parsed and
 * range-checked, and profiles are walked down to dialog nodes and their fact actions. Several
 * checks compare the work state with d.base(), and some read Out's draft sets, so the contents of
 * those sets at call time decide those checks.
 */
package com.draterel.quests.admin;

import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.ProfileActions;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierDefinition;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** The structural checks of the validator: chapters, pools, settings and the
 *  profile content, each over the working state. */
final class StructureChecks {
    /** A hex colour: #RRGGBB with an optional alpha pair. */
    private static final Pattern HEX = Pattern.compile("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?");

    /**
     * All members are static checks, so the class is never instantiated.
     */
    private StructureChecks() {}

    static void chapters(AdminDraft d, ContentValidator.Out out, ContentLookup lookup,
                         Map<String, QuestDefinition> quests) {
        ContentState work = d.work();
        // Collects each chapter's required list so the requirement graph can be searched for
        // cycles after the loop.
        Map<String, List<String>> required = new HashMap<>();
        Set<String> ids = new HashSet<>();
        // Ids are gathered before the main loop, so a requirement on a chapter that appears later
        // in the list still counts as known.
        for (Chapter c : work.chapters) ids.add(c.getId());

        Map<String, String> renames = d.chapterRenames();
        for (Chapter c : work.chapters) {
            String id = c.getId();
            // Renames map a current id to its id in the base state, so the base lookup uses the
            // old id. For example, a chapter renamed from "a" to "b" is found under "a" and is not
            // new.
            boolean isNew = d.base().chapter(renames.getOrDefault(id, id)) == null;
            // Only new or renamed chapters have their id validated, so ids already saved in the
            // base are never reported here.
            if ((isNew || renames.containsKey(id)) && !AdminDraft.isValidId(id)) {
                out.add(Severity.ERROR, "chapter.id_invalid", JumpTarget.chapter(id, "id"), id);
            }
            String nameKey = AdminDraft.nameKey(Kind.CHAPTER, id);
            // An inline name counts only if at least one language has a non-blank value.
            boolean inline = c.getName() != null && c.getName().values().stream()
                    .anyMatch(v -> v != null && !v.isBlank());
            // The error needs both conditions: no translation of the name key and no usable inline
            // name.
            if (d.translationDraft().translatedCount(nameKey) == 0 && !inline) {
                out.add(Severity.ERROR, "chapter.no_name", JumpTarget.chapter(id, "name"));
            }

            List<String> qs = c.getQuests();
            if (qs.isEmpty()) {
                out.add(Severity.WARNING, "chapter.empty", JumpTarget.chapter(id, "quests"));
            }
            // The slot index goes into the jump target, so each bad entry, including a repeated
            // bad id, is reported and addressable on its own.
            for (int i = 0; i < qs.size(); i++) {
                if (!quests.containsKey(qs.get(i))) {
                    out.add(Severity.ERROR, "chapter.quest_unknown",
                            JumpTarget.chapter(id, "quest:" + i), qs.get(i));
                }
            }

            for (String req : c.getRequiredChapters()) {
                // A self-requirement is reported here, which is why the cycle loop below skips
                // cycles of size one.
                if (req.equals(id)) {
                    out.add(Severity.ERROR, "chapter.required_self",
                            JumpTarget.chapter(id, "requiredChapters"));
                } else if (!ids.contains(req)) {
                    out.add(Severity.ERROR, "chapter.required_unknown",
                            JumpTarget.chapter(id, "requiredChapters"), req);
                }
            }
            // The list is stored as given, including self and unknown ids, and Graphs.cycles works
            // over it as is.
            required.put(id, c.getRequiredChapters());

            // problem returns null for a valid or absent condition and a description otherwise.
            String bad = FactSyntax.problem(c.getUnlockCondition());
            if (bad != null) out.add(Severity.ERROR, "fact.syntax", JumpTarget.chapter(id, "unlock"), bad);
            // A null or blank setsFact means the chapter sets no fact, so it is not checked.
            if (c.getSetsFact() != null && !c.getSetsFact().isBlank()
                    && !FactSyntax.isValidName(c.getSetsFact())) {
                out.add(Severity.ERROR, "fact.name", JumpTarget.chapter(id, "setsFact"), c.getSetsFact());
            }

            // True when the user may not use console commands and the chapter's console commands
            // differ between base (under the old id) and work. Objects.equals treats absent on
            // both sides as unchanged.
            boolean consoleLocked = !d.mayConsole()
                    && !java.util.Objects.equals(
                    DraftCommitter.consoleCommands(d.base())
                            .get("chapter:" + renames.getOrDefault(id, id)),
                    DraftCommitter.consoleCommands(work).get("chapter:" + id));
            // The lock flag is passed along so the reward check can treat console rewards under
            // the same restriction.
            ContentValidator.checkRewards(out, lookup, c.getRewards(), "chapters", id, consoleLocked);

            /* A draft chapter whose source is a content pack overlays the pack file. */
            QuestSource src = d.chapterSource(id);
            // The warning needs both a pack source and the chapter's presence in Out's draft
            // chapter set.
            if (src.type() == QuestSource.Type.PACK && out.draftChapters.contains(id)) {
                out.add(Severity.WARNING, "chapter.pack_overlay",
                        JumpTarget.chapter(id, "id"), src.file());
            }
        }
        // Ordering runs only after every chapter has passed its own checks.
        order(d, out, quests);
        for (List<String> cycle : Graphs.cycles(required)) {
            // A self-loop is reported above, so only cycles of two or more chapters are reported
            // here.
            if (cycle.size() < 2) continue;    // self-loop already reported above
            // The path ends at its start to show the loop. The cycle [a, b] becomes "a › b › a".
            String path = String.join(" › ", cycle) + " › " + cycle.getFirst();
            // Every chapter in the cycle gets its own error carrying the same path.
            for (String id : cycle) {
                out.add(Severity.ERROR, "chapter.cycle",
                        JumpTarget.chapter(id, "requiredChapters"), path);
            }
        }
    }

    /** Warns when a chapter waits on a chapter sorted after it, through
     *  requiredChapters or through a fact another chapter sets, and when a
     *  quest in a chapter needs a quest placed later in the same chapter.
     *  Only facts set by chapters count. */
    private static void order(AdminDraft d, ContentValidator.Out out,
                              Map<String, QuestDefinition> quests) {
        // Positions come from chaptersSorted, not from list order, so "later" means later in that
        // sort.
        List<Chapter> sorted = d.work().chaptersSorted();
        Map<String, String> setter = new HashMap<>();
        Map<String, Integer> position = new HashMap<>();
        for (int i = 0; i < sorted.size(); i++) {
            Chapter c = sorted.get(i);
            position.put(c.getId(), i);
            // Every chapter implicitly sets its completion fact, so an unlock condition on
            // "chapter_x_completed" is read as waiting on chapter x.
            setter.put("chapter_" + c.getId() + "_completed", c.getId());
            if (c.getSetsFact() != null && !c.getSetsFact().isBlank()) {
                // putIfAbsent keeps the earliest sorted chapter as the setter of a shared custom
                // fact. A later chapter's completion fact with the same name still replaces the
                // entry through put.
                setter.putIfAbsent(c.getSetsFact(), c.getId());
            }
        }
        for (Chapter c : sorted) {
            String id = c.getId();
            // The linked set keeps the declared order and drops duplicates, so a chapter named
            // both as required and through a fact is warned about once.
            Set<String> waitsOn = new java.util.LinkedHashSet<>(c.getRequiredChapters());
            boolean self = false;
            // Facts that no chapter sets are skipped, since only chapter-set facts are ordered
            // here.
            for (String fact : FactSyntax.names(c.getUnlockCondition())) {
                String from = setter.get(fact);
                if (from == null) continue;
                if (from.equals(id)) self = true;
                else waitsOn.add(from);
            }
            // Unlocking on a fact the chapter sets itself can never be met, so it is an error
            // rather than a warning.
            if (self) {
                out.add(Severity.ERROR, "chapter.waits_self", JumpTarget.chapter(id, "unlock"));
            }
            for (String other : waitsOn) {
                Integer at = position.get(other);
                // A null position means an unknown chapter, which chapters already reports. With
                // sorted [x, y] and x waiting on y, at is 1 and x's position is 0, so x is warned.
                if (at != null && !other.equals(id) && at > position.get(id)) {
                    out.add(Severity.WARNING, "chapter.waits_later",
                            JumpTarget.chapter(id, "unlock"), other);
                }
            }
            List<String> chain = c.getQuests();
            for (int i = 0; i < chain.size(); i++) {
                QuestDefinition q = quests.get(chain.get(i));
                if (q == null || q.getPrerequisites() == null
                        || q.getPrerequisites().getQuests() == null) continue;
                // only the first late prerequisite of a quest is reported
                for (String pre : q.getPrerequisites().getQuests()) {
                    // indexOf gives -1 for a prerequisite outside this chapter, so only
                    // prerequisites placed after position i in the same chain warn.
                    if (chain.indexOf(pre) > i) {
                        out.add(Severity.WARNING, "chapter.chain_late",
                                JumpTarget.chapter(id, "quest:" + i), q.getId(), pre);
                        break;
                    }
                }
            }
        }
    }

    static void pools(AdminDraft d, ContentValidator.Out out,
                      Map<String, QuestDefinition> quests) {
        ContentState work = d.work();
        // Each pool is measured against the number of quests one player draws from it.
        pool(out, work.daily, quests, work.settings.dailyQuestCount);
        pool(out, work.weekly, quests, work.settings.weeklyQuestCount);
    }

    private static void pool(ContentValidator.Out out, PoolDraft pool,
                             Map<String, QuestDefinition> quests, int perPlayer) {
        // The pool id doubles as the quest type its entries are expected to have.
        String type = pool.id();
        for (String id : pool.ids()) {
            QuestDefinition q = quests.get(id);
            // Unknown ids skip the remaining per-entry checks, since there is no definition to
            // compare.
            if (q == null) {
                out.add(Severity.ERROR, "pool.unknown", JumpTarget.pool(type, "entry:" + id), id);
                continue;
            }
            // A quest with a null type is also flagged, and its type is shown as "null".
            if (!type.equals(q.getType())) {
                out.add(Severity.WARNING, "pool.wrong_type",
                        JumpTarget.pool(type, "entry:" + id), id, String.valueOf(q.getType()));
            }
            if (pool.weight(id) <= 0) {
                out.add(Severity.WARNING, "pool.weight_zero", JumpTarget.pool(type, "weight:" + id), id);
            }
        }
        int usable = 0;
        // Usable entries are known quests with positive weight. With five entries, one unknown and
        // one at weight zero, usable is 3: a per-player count of 3 passes and 4 warns.
        for (String id : pool.ids()) if (quests.containsKey(id) && pool.weight(id) > 0) usable++;
        if (usable < perPlayer) {
            out.add(Severity.WARNING, "pool.too_small",
                    JumpTarget.pool(type, "size"), usable, perPlayer);
        }
    }

    static void settings(AdminDraft d, ContentValidator.Out out, ContentLookup lookup, boolean full) {
        QuestConfig.ConfigData s = d.work().settings;
        // Basic settings run first, then the switch checks, which compare against the saved
        // settings.
        basicSettings(out, lookup, s, full);
        contentSwitches(d, out, s);
    }

    private static void basicSettings(ContentValidator.Out out, ContentLookup lookup,
                                      QuestConfig.ConfigData s, boolean full) {
        /* Timezone, daily reset time and weekly reset day must parse. */
        try { ZoneId.of(s.timezone); } catch (RuntimeException e) {
            out.add(Severity.ERROR, "settings.timezone", JumpTarget.settings("timezone"),
                    String.valueOf(s.timezone));
        }
        // LocalTime.parse accepts ISO times such as "04:00" and throws on null, so both bad and
        // missing times are reported.
        try { LocalTime.parse(s.dailyResetTime); } catch (RuntimeException e) {
            out.add(Severity.ERROR, "settings.reset_time", JumpTarget.settings("dailyResetTime"),
                    String.valueOf(s.dailyResetTime));
        }
        // The day is upper-cased first, so "monday" is accepted. A null value becomes "null",
        // which fails to match a day.
        try { DayOfWeek.valueOf(String.valueOf(s.weeklyResetDay).toUpperCase(java.util.Locale.ROOT)); }
        catch (RuntimeException e) {
            out.add(Severity.ERROR, "settings.reset_day", JumpTarget.settings("weeklyResetDay"),
                    String.valueOf(s.weeklyResetDay));
        }

        // Quest counts are only enforced in a full check.
        if (full && s.dailyQuestCount < 1) {
            out.add(Severity.ERROR, "settings.quest_count",
                    JumpTarget.settings("dailyQuestCount"), s.dailyQuestCount);
        }
        if (full && s.weeklyQuestCount < 1) {
            out.add(Severity.ERROR, "settings.quest_count",
                    JumpTarget.settings("weeklyQuestCount"), s.weeklyQuestCount);
        }

        /* Each streak milestone needs a known lootbag (if set) and a known bonus tier. */
        if (s.streak != null && s.streak.milestones != null) {
            for (int i = 0; i < s.streak.milestones.size(); i++) {
                QuestConfig.StreakMilestone m = s.streak.milestones.get(i);
                // Null milestones are skipped rather than reported.
                if (m == null) continue;
                String base = "streak.milestones[" + i + "]";
                if (m.lootbagId != null && !m.lootbagId.isBlank()
                        && !lookup.lootbagExists(m.lootbagId)) {
                    out.add(Severity.WARNING, "settings.milestone_lootbag",
                            JumpTarget.settings(base + ".lootbagId"), m.days, m.lootbagId);
                }
                // A missing tier is treated the same as an unknown one, and the comparison is
                // case-insensitive.
                if (m.tier == null
                        || !ContentLookup.STREAK_TIERS.contains(m.tier.toLowerCase(java.util.Locale.ROOT))) {
                    out.add(Severity.WARNING, "settings.milestone_tier",
                            JumpTarget.settings(base + ".tier"), m.days, String.valueOf(m.tier));
                }
            }
        }

        /* A tier colour, when set, must be a hex colour. */
        if (s.tierSystem != null && s.tierSystem.tiers != null) {
            for (int i = 0; i < s.tierSystem.tiers.size(); i++) {
                TierDefinition tier = s.tierSystem.tiers.get(i);
                if (tier == null) continue;
                String color = tier.getColor();
                // "#FF8800" and "#FF880080" match. "FF8800" and "#F80" do not.
                if (color != null && !color.isBlank() && !HEX.matcher(color).matches()) {
                    out.add(Severity.ERROR, "settings.tier_color",
                            JumpTarget.settings("tierSystem.tiers[" + i + "].color"),
                            String.valueOf(tier.getId()), color);
                }
            }
        }
        // The checks below apply only to a full check.
        if (!full) return;

        // The exchange rate matters only when rewards are paid in the "economy" currency.
        if (s.economy != null && "economy".equals(s.economy.rewardCurrency)
                && s.economy.tokenExchangeRate <= 0) {
            out.add(Severity.ERROR, "settings.exchange_rate",
                    JumpTarget.settings("economy.tokenExchangeRate"));
        }
        /* An empty item id is allowed; a filled one must name a known item. */
        if (s.questItem != null && s.questItem.itemId != null && !s.questItem.itemId.isBlank()
                && !lookup.itemExists(s.questItem.itemId)) {
            out.add(Severity.WARNING, "settings.quest_item",
                    JumpTarget.settings("questItem.itemId"), s.questItem.itemId);
        }
    }

    /** Changing the content switches, or having custom content turned off,
     *  is an error while the draft holds quests, chapters or pools. */
    private static void contentSwitches(AdminDraft d, ContentValidator.Out out,
                                        QuestConfig.ConfigData s) {
        // Any quest, chapter or pool in Out's draft sets counts as content in the draft.
        boolean contentInDraft = !out.draftQuests.isEmpty() || !out.draftChapters.isEmpty()
                || !out.draftPools.isEmpty();
        QuestConfig.ConfigData saved = d.base().settings;
        // Each of the six switches is compared with its saved value, and a change to any one
        // counts.
        boolean switches = s.useCustomContent != saved.useCustomContent
                || s.loadDefaultQuests != saved.loadDefaultQuests
                || s.loadDefaultStoryQuests != saved.loadDefaultStoryQuests
                || s.loadDefaultChapters != saved.loadDefaultChapters
                || s.loadDefaultDailyPool != saved.loadDefaultDailyPool
                || s.loadDefaultWeeklyPool != saved.loadDefaultWeeklyPool;
        if (switches && contentInDraft) {
            // The issue is built directly with the full message key and no argument, instead of
            // going through out.add.
            out.issues.add(new Issue(Severity.ERROR,
                    "qadmin.check.settings.switch_with_content", null,
                    JumpTarget.settings("loadDefaultQuests"), true));
        }
        // This fires even when the switch is unchanged, as long as custom content is off and the
        // draft holds content.
        if (!s.useCustomContent && contentInDraft) {
            out.issues.add(new Issue(Severity.ERROR,
                    "qadmin.check.settings.custom_off", null,
                    JumpTarget.settings("useCustomContent"), true));
        }
    }

    static void profiles(AdminDraft d, ContentValidator.Out out, ContentLookup lookup,
                         Map<String, QuestDefinition> quests, boolean full) {
        for (Map.Entry<String, QuestNPCProfile> e : d.work().profiles.entrySet()) {
            String id = e.getKey();
            QuestNPCProfile p = e.getValue();
            // Without a full check, each profile gets only the console lock test and then moves
            // on.
            if (!full) {
                /* Outside a full check only the console lock is checked. */
                if (!d.mayConsole()
                        && ProfileActions.consoleChanged(d.base().profiles.get(id), p)) {
                    out.add(Severity.ERROR, "profile.console_locked",
                            JumpTarget.profile(id, "citizenId"));
                }
                continue;
            }
            /* The id must yield a usable file name. */
            if (ProfileFiles.fileNameFor(id) == null) {
                out.add(Severity.ERROR, "profile.id_invalid",
                        JumpTarget.profile(id, "citizenId"), id);
            }
            if (!lookup.citizenExists(id)) {
                out.add(Severity.WARNING, "profile.citizen_missing",
                        JumpTarget.profile(id, "citizenId"), id);
            }
            if (!d.mayConsole() && ProfileActions.consoleChanged(d.base().profiles.get(id), p)) {
                out.add(Severity.ERROR, "profile.console_locked", JumpTarget.profile(id, "citizenId"));
            }
            // A profile without quest entries has nothing further to check.
            if (p.quests == null) continue;
            // Duplicate detection is per profile, so the same quest may appear once in each
            // profile.
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < p.quests.size(); i++) {
                QuestNPCProfile.QuestDialogEntry entry = p.quests.get(i);
                if (entry == null) continue;
                // n is the one-based entry number used in messages, while f keeps the zero-based
                // index for the jump target.
                int n = i + 1;
                String f = "entry:" + i;
                // The else-if means an unknown or null quest id is never also reported as a
                // duplicate.
                if (entry.questId == null || !quests.containsKey(entry.questId)) {
                    out.add(Severity.ERROR, "profile.quest_unknown",
                            JumpTarget.profile(id, f), n, String.valueOf(entry.questId));
                } else if (!seen.add(entry.questId)) {
                    out.add(Severity.WARNING, "profile.duplicate_entry",
                            JumpTarget.profile(id, f), entry.questId);
                }
                if (entry.offer == null && entry.active == null && entry.complete == null) {
                    out.add(Severity.WARNING, "profile.entry_empty", JumpTarget.profile(id, f), n);
                }
                // Each of the three dialog stages is checked separately under its own field
                // suffix.
                dialog(out, id, f + ":offer", entry.offer);
                dialog(out, id, f + ":active", entry.active);
                dialog(out, id, f + ":complete", entry.complete);
            }
        }
    }

    /** Checks the fact actions of one dialog and that every node and choice
     *  "next" points at a node of the same dialog. */
    private static void dialog(ContentValidator.Out out, String profileId, String field,
                               QuestNPCProfile.DialogDef def) {
        // A missing dialog stage is allowed and yields no issues.
        if (def == null) return;
        factAction(out, profileId, field, def.action);
        if (def.nodes == null || def.nodes.isEmpty()) return;
        // All node ids are collected first, so a "next" may point forward to a node defined later.
        Set<String> nodeIds = new HashSet<>();
        for (QuestNPCProfile.DialogNodeDef node : def.nodes) {
            if (node != null && node.id != null) nodeIds.add(node.id);
        }
        for (QuestNPCProfile.DialogNodeDef node : def.nodes) {
            if (node == null) continue;
            // The node id goes into the field path as is, even when it is null.
            String nf = field + ":node:" + node.id;
            // A null or blank next means no jump and is not checked.
            if (node.next != null && !node.next.isBlank() && !nodeIds.contains(node.next)) {
                out.add(Severity.ERROR, "profile.node_next",
                        JumpTarget.profile(profileId, nf), String.valueOf(node.id), node.next);
            }
            // A node's macro and each choice's macro go through the same fact-name check as the
            // dialog's action.
            factAction(out, profileId, nf, node.macro);
            if (node.choices == null) continue;
            for (QuestNPCProfile.ChoiceDef choice : node.choices) {
                if (choice == null) continue;
                if (choice.next != null && !choice.next.isBlank() && !nodeIds.contains(choice.next)) {
                    out.add(Severity.ERROR, "profile.node_next",
                            JumpTarget.profile(profileId, nf), String.valueOf(node.id), choice.next);
                }
                factAction(out, profileId, nf, choice.macro);
            }
        }
    }

    /** Checks the fact name of a fact-setting action: the part before '=',
     *  or the whole value when there is none. */
    private static void factAction(ContentValidator.Out out, String profileId, String field,
                                   String action) {
        // A null result means the action does not set a fact, so there is nothing to check.
        String value = ProfileActions.factValue(action);
        if (value == null) return;
        // Only the name part is checked. "quest_done = true" yields "quest_done", and a value with
        // no '=' is taken whole after trimming.
        String name = value.contains("=") ? value.substring(0, value.indexOf('=')).trim() : value.trim();
        if (!FactSyntax.isValidName(name)) {
            out.add(Severity.ERROR, "fact.name", JumpTarget.profile(profileId, field), name);
        }
    }

}
