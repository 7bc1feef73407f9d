/*
 * Checks the admin studio's in-memory draft workspace and collects findings as Issue objects that
 * carry a "qadmin.check." key and untranslated arguments. validate indexes quests by id and
 * precomputes chapter memberships, NPC-bound quests and the console commands of the base and work
 * states. It then runs text, objective, reward and flow checks per quest, followed by prerequisite
 * and nextQuest cycle detection, StructureChecks, AdminChecks rules and the draft's input errors.
 * Out holds the sets of changed object ids from DraftDiff and flags each finding as in-draft when
 * its jump target points into a changed object.
 */
package com.draterel.quests.admin;

import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.service.ObjectiveTypes;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Der Live-Validator im Admin-Studio. Er prueft den WORKSPACE und nicht die
 * Festplatte. Jeder Fund bekommt einen Diagnoseschluessel und unberuehrte
 * Parameter, uebersetzt wird beim Anzeigen.
 */
final class ContentValidator {

	// Zielarten, bei denen ein Bezug ohne Ziel fachlich Unsinn ist.
	static final Set<String> NEEDS_TARGET = Set.of(
			"blocks_mined", "blocks_chopped", "blocks_dug", "blocks_placed",
			"blocks_harvested", "flowers_picked", "kills", "items_crafted",
			"items_collected", "deliver", "interact_npc", "zone_discovered",
			"command_executed", "level_reached", "guild_level");

	// Arten, deren Ziel eine Block-ID oder ein group:-Bezug ist.
	static final Set<String> BLOCK_TYPES = Set.of(
			"blocks_mined", "blocks_chopped", "blocks_dug", "blocks_placed",
			"blocks_harvested", "flowers_picked");

	// Arten, deren Ziel eine Item-ID ist.
	static final Set<String> ITEM_TYPES = Set.of(
			"items_crafted", "items_collected", "deliver");

	// Belohnungsarten, die XP eines Level-Plugins vergeben.
	static final Set<String> XP_TYPES = Set.of(
			"mmo_xp", "rpg_xp", "endless_xp", "leveling_xp");

	// Trigger, die zur Laufzeit nie feuern.
	static final Set<String> TRIGGERS_NEVER_FIRED = Set.of("ZONE_EXIT", "ITEM_OBTAIN", "ITEM_USE",
			"BLOCK_INTERACT", "CUSTOM");

	/** Befunde samt der Angabe, welche Objekte im Entwurf geaendert sind. */
	static final class Out {

		/**
		 * Accumulates findings in insertion order; validate returns this very list, not a copy.
		 */
		final List<Issue> issues = new ArrayList<>();
		/** Geaenderte Ziele je Art. Leere Menge heisst: unveraendert. */
		final Set<String> draftQuests;
		/**
		 * The changed-id sets come straight from DraftDiff and are queried with contains() without
		 * a null check, so each must be non-null.
		 */
		final Set<String> draftChapters;
		final Set<String> draftPools;
		final Set<String> draftProfiles;
		/**
		 * A single flag for all settings tabs: any change in the settings kind marks every
		 * settings tab as draft.
		 */
		final boolean draftSettings;

		Out(Set<String> quests, Set<String> chapters, Set<String> pools, Set<String> profiles, boolean settings) {
			this.draftQuests = quests;
			this.draftChapters = chapters;
			this.draftPools = pools;
			this.draftProfiles = profiles;
			this.draftSettings = settings;
		}

		/** Ist das Ziel im angezeigten Objekt geaendert oder neu? */
		boolean isDraft(JumpTarget t) {
			return inDraft(t);
		}

		/** Haengt einen Befund mit Diagnoseschluessel an. */
		void add(Severity severity, String key, JumpTarget target, Object... args) {
			// Prefixes the key, so "quest.no_name" is stored as "qadmin.check.quest.no_name"; the
			// draft flag is fixed at the moment the finding is added.
			issues.add(new Issue(severity, "qadmin.check." + key, args, target, inDraft(target)));
		}

		/** Liegt das Sprungziel in einem geaenderten Objekt? */
		private boolean inDraft(JumpTarget t) {
			// Findings without a jump target never count as draft.
			if (t == null) {
				return false;
			}
			String tab = t.tab();
			if ("quests".equals(tab)) {
				return draftQuests.contains(t.objectId());
			}
			if ("chapters".equals(tab)) {
				return draftChapters.contains(t.objectId());
			}
			if ("pools".equals(tab)) {
				return draftPools.contains(t.objectId());
			}
			if ("profiles".equals(tab)) {
				return draftProfiles.contains(t.objectId());
			}
			// Tabs other than the four object tabs are draft only when they are settings tabs and
			// some setting changed; any other tab yields false.
			return SettingsTabs.isSettingsTab(tab) && draftSettings;
		}
	}

	private ContentValidator() {
	}

	/** Prueft den Workspace des Entwurfs. */
	static List<Issue> validate(AdminDraft d) {
		ContentState work = d.work();
		// The map must contain an entry for every kind read here, since the SETTINGS set is
		// dereferenced directly.
		Map<Kind, Set<String>> changed = DraftDiff.changedByKind(d);
		Out out = new Out(changed.get(Kind.QUEST), changed.get(Kind.CHAPTER), changed.get(Kind.POOL),
				changed.get(Kind.PROFILE), !changed.get(Kind.SETTINGS).isEmpty());
		ContentLookup lookup = d.ctx().lookup();

		// LinkedHashMap keeps workspace order; if two quests share an id, the later one replaces
		// the earlier, and only that one is seen by reference and cycle checks.
		Map<String, QuestDefinition> byId = new LinkedHashMap<>();
		for (QuestDefinition q : work.quests) {
			byId.put(q.getId(), q);
		}
		Map<String, List<String>> chaptersOfQuest = chaptersOfQuest(work);
		Set<String> questsWithNpc = questsWithNpc(work);
		// Both maps are keyed like "quest:<id>"; comparing them shows whether a quest's console
		// commands were edited in this draft.
		Map<String, List<String>> baseConsole = DraftCommitter.consoleCommands(d.base());
		Map<String, List<String>> workConsole = DraftCommitter.consoleCommands(work);

		for (QuestDefinition q : work.quests) {
			String id = q.getId();
			// Nur neue oder umbenannte Quests muessen eine gueltige Id haben.
			boolean newOrRenamed = d.savedQuestId(id) == null || !id.equals(d.savedQuestId(id));
			if (newOrRenamed && !AdminDraft.isValidId(id)) {
				out.add(Severity.ERROR, "quest.id_invalid", t(id, "id"), id);
			}
			checkTexts(d, out, q);
			checkObjectives(out, lookup, q, questsWithNpc.contains(id));
			// Console rewards are locked only when the user lacks console permission and the
			// quest's console commands differ from the base; Objects.equals treats two missing
			// entries as equal, so untouched quests stay unlocked.
			boolean consoleLocked = !d.mayConsole()
					&& !Objects.equals(baseConsole.get("quest:" + id), workConsole.get("quest:" + id));
			checkRewards(out, lookup, q.getRewards(), "quests", id, consoleLocked);
			checkFlow(out, lookup, q, byId);
			QuestSource src = d.questSource(id);
			// The pack overlay warning fires only for pack-sourced quests that were also changed
			// in this draft.
			if (src.type() == QuestSource.Type.PACK && out.draftQuests.contains(id)) {
				out.add(Severity.WARNING, "quest.pack_overlay", t(id, "source"), src.file());
			}

			List<String> chapters = chaptersOfQuest.getOrDefault(id, List.of());
			if (chapters.size() > 1) {
				out.add(Severity.WARNING, "quest.multiple_chapters", t(id, "type"), String.join(", ", chapters));
			}
			if ("story".equals(q.getType()) && chapters.isEmpty()) {
				out.add(Severity.INFO, "quest.no_chapter", t(id, "type"));
			}
			// Only daily and weekly quests are checked for membership, each against its own pool;
			// other types get null and skip the check.
			PoolDraft pool = "daily".equals(q.getType()) ? work.daily : "weekly".equals(q.getType()) ? work.weekly : null;
			if (pool != null && !pool.contains(id)) {
				out.add(Severity.INFO, "quest.not_in_pool", t(id, "type"), pool.id());
			}
		}
		cycles(out, byId);
		StructureChecks.chapters(d, out, lookup, byId);
		StructureChecks.pools(d, out, byId);
		StructureChecks.settings(d, out, lookup, !AdminChecks.has("settings"));
		StructureChecks.profiles(d, out, lookup, byId, !AdminChecks.has("profiles"));

		// Zusatzregeln aus AdminChecks; jeder Befund erhaelt den
		// Entwurfsstatus seines Ziels.
		for (Issue i : AdminChecks.run(d)) {
			// AdminChecks findings are rebuilt with the draft flag derived from their own targets
			// rather than any flag they came with.
			out.issues.add(i.withInDraft(out.isDraft(i.target())));
		}
		// Eingabefehler gehoeren immer zum Entwurf.
		for (Issue i : d.inputErrors()) {
			// Input errors are always marked as draft, whatever their target.
			out.issues.add(i.withInDraft(true));
		}
		return out.issues;
	}

	// ------------------------------------------------------------------------
	// Quests
	// ------------------------------------------------------------------------

	/** Texte: Name vorhanden, Uebersetzungen vollstaendig. */
	private static void checkTexts(AdminDraft d, Out out, QuestDefinition q) {
		String id = q.getId();
		TranslationDraft tr = d.translationDraft();
		// named counts the languages in which the name key is translated.
		String nameKey = AdminDraft.nameKey(Kind.QUEST, id);
		int named = tr.translatedCount(nameKey);
		// Ein Inline-Name in irgendeiner Sprache genuegt.
		boolean inline = q.getName() != null && q.getName().values().stream().anyMatch(v -> v != null && !v.isBlank());
		// Returning here means a quest without any name gets no translation report as well.
		if (named == 0 && !inline) {
			out.add(Severity.ERROR, "quest.no_name", t(id, "name"));
			return;
		}
		// Fehlende Sprachen: gezaehlt wird das Minimum aus uebersetztem
		// Namen und uebersetzter Beschreibung.
		int languages = tr.languages().size();
		// Example: 3 languages, name translated in 3, description in 1, gives missing = 3 - min(3,
		// 1) = 2.
		int missing = languages - Math.min(named, tr.translatedCount(AdminDraft.descriptionKey(Kind.QUEST, id)));
		// A quest named only inline (named == 0) gets no missing-translations hint.
		if (named > 0 && missing > 0) {
			out.add(Severity.INFO, "quest.translations_missing", t(id, "name"), missing, languages);
		}
	}

	/** Ziele: Typ, leere, unbekannte, doppelte Ids, Menge, Ziel-Bezug. */
	private static void checkObjectives(Out out, ContentLookup lookup, QuestDefinition q, boolean hasQuestNpc) {
		String id = q.getId();
		List<Objective> objectives = q.getObjectives();
		if (objectives == null || objectives.isEmpty()) {
			out.add(Severity.ERROR, "quest.no_objectives", t(id, "objectives"));
			return;
		}
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < objectives.size(); i++) {
			Objective o = objectives.get(i);
			// n is the 1-based position shown in messages, while the field path f uses the 0-based
			// index, e.g. the second objective is n = 2 with "objective:1".
			int n = i + 1;
			String f = "objective:" + i;
			if (o.getId() == null || o.getId().isBlank()) {
				out.add(Severity.ERROR, "objective.id_missing", t(id, f + ":id"), n);
			} else if (!seen.add(o.getId())) {
				out.add(Severity.ERROR, "objective.id_duplicate", t(id, f + ":id"), n, o.getId());
			}
			String type = o.getType();
			if (type == null || !(ContentLookup.RUNTIME_OBJECTIVE_TYPES.contains(type)
					|| lookup.extraObjectiveTypes().contains(type))) {
				out.add(Severity.WARNING, "objective.type_unknown", t(id, f), n, String.valueOf(type));
				// An unknown type skips every further check of this objective, including count and
				// targets.
				continue;
			}
			if (o.getCount() <= 0) {
				out.add(Severity.ERROR, "objective.count", t(id, f + ":count"), n);
			}
			List<String> targets = o.getTargets();
			// getTargets() is dereferenced without a null check, so objectives must always supply
			// a list.
			if (NEEDS_TARGET.contains(type) && targets.isEmpty()) {
				out.add(Severity.ERROR, "objective.no_target", t(id, f + ":target"), n);
			}
			// A blank deliverTo only warns when no NPC profile binds the quest; a non-blank one
			// must name an existing citizen.
			if ("deliver".equals(type) && (o.getDeliverTo() == null || o.getDeliverTo().isBlank())) {
				// Ohne Empfaenger nur warnen, wenn kein NPC-Profil die Quest bindet.
				if (!hasQuestNpc) {
					out.add(Severity.WARNING, "objective.deliver_any_npc", t(id, f + ":deliverTo"), n);
				}
			} else if ("deliver".equals(type) && !lookup.citizenExists(o.getDeliverTo())) {
				out.add(Severity.WARNING, "objective.npc_unknown", t(id, f + ":deliverTo"), n, o.getDeliverTo());
			}
			if ("level_reached".equals(type) || "guild_level".equals(type)) {
				for (String target : targets) {
					// Level targets must be plain digits: "10" passes, "-1" and "10a" are errors.
					if (!target.matches("\\d+")) {
						out.add(Severity.ERROR, "objective.level_target", t(id, f + ":target"), n, target);
					}
				}
				if ("level_reached".equals(type) && !lookup.levelPluginPresent()) {
					out.add(Severity.WARNING, "objective.level_plugin", t(id, f), n);
				}
			}
			if (ObjectiveTypes.isGuildType(type) && !lookup.guildsPresent()) {
				out.add(Severity.WARNING, "objective.guild_plugin", t(id, f), n);
			}
			// Every target also goes through the catalog checks, including level targets already
			// checked above.
			for (String target : targets) {
				checkTarget(out, lookup, id, f, n, type, target);
			}
		}
	}

	/** Prueft ein einzelnes Ziel gegen die Kataloge; Muster werden uebersprungen. */
	private static void checkTarget(Out out, ContentLookup lookup, String questId, String f, int n, String type, String target) {
		// Blank targets and patterns are not looked up in any catalog.
		if (target == null || target.isBlank() || isPattern(target)) {
			return;
		}
		// A bare target that names a block group but no block id triggers a hint to use the
		// "group:" prefix; targets already prefixed are skipped.
		if (BLOCK_TYPES.contains(type) && !target.startsWith("group:")) {
			Set<String> groups = lookup.blockGroups();
			Set<String> blocks = lookup.blockIds();
			if (groups.contains(target) && !blocks.contains(target)) {
				out.add(Severity.WARNING, "objective.group_prefix", t(questId, f + ":target"), n, target);
			}
		}
		// Same idea for kills: a name that is an NPC group but not an NPC role is reported.
		if ("kills".equals(type) && lookup.npcGroups().contains(target) && !lookup.npcRoles().contains(target)) {
			out.add(Severity.WARNING, "objective.kills_group", t(questId, f + ":target"), n, target);
		}
		if (ITEM_TYPES.contains(type) && !lookup.itemExists(target)) {
			out.add(Severity.WARNING, "objective.item_unknown", t(questId, f + ":target"), n, target);
		}
		// interact_npc targets pass if they name either a citizen or an NPC role.
		if ("interact_npc".equals(type) && !lookup.citizenExists(target) && !lookup.npcRoles().contains(target)) {
			out.add(Severity.WARNING, "objective.npc_unknown", t(questId, f + ":target"), n, target);
		}
	}

	/** Platzhalter und Sonderwerte wie any_mob oder source:... sind keine Ids eines Katalogs. */
	static boolean isPattern(String target) {
		// Wildcards containing "*", "@"- and "source:"-prefixed values and the fixed keywords are
		// treated as patterns, not ids.
		return target.contains("*") || target.startsWith("@") || target.startsWith("source:")
				|| target.equals("any") || target.equals("any_mob") || target.equals("any_player")
				|| target.equals("player") || target.equals("total");
	}

	/** Belohnungen: Typ, Pflichtfelder, Betrag, Konsole gegen die Sperre. */
	static void checkRewards(Out out, ContentLookup lookup, List<Reward> rewards, String tab, String ownerId,
			boolean consoleLocked) {
		if (rewards == null) {
			return;
		}
		for (int i = 0; i < rewards.size(); i++) {
			Reward r = rewards.get(i);
			int n = i + 1;
			// Each reward's field path is "reward:<index>"; sub() extends it, e.g.
			// "reward:2:amount" for the third reward.
			JumpTarget at = new JumpTarget(tab, ownerId, "reward:" + i);
			String type = r.getType();
			if (type == null || !ContentLookup.REWARD_TYPES.contains(type)) {
				out.add(Severity.ERROR, "reward.type_unknown", at, n, String.valueOf(type));
				// An unknown type skips the type-specific checks for that reward.
				continue;
			}
			switch (type) {
				case "item" -> {
					if (blank(r.getItemId())) {
						out.add(Severity.ERROR, "reward.item_missing", sub(at, "value"), n);
					} else if (!lookup.itemExists(r.getItemId())) {
						out.add(Severity.WARNING, "reward.item_unknown", sub(at, "value"), n, r.getItemId());
					}
					if (r.getAmount() <= 0) {
						out.add(Severity.ERROR, "reward.amount", sub(at, "amount"), n);
					}
				}
				case "quest_tokens" -> {
					if (r.getAmount() <= 0) {
						out.add(Severity.ERROR, "reward.amount", sub(at, "amount"), n);
					}
				}
				case "currency" -> {
					// Currency passes if either the currency amount or the generic amount is
					// positive.
					if (r.getCurrencyAmount() <= 0 && r.getAmount() <= 0) {
						out.add(Severity.ERROR, "reward.amount", sub(at, "amount"), n);
					}
				}
				case "lootbag" -> {
					// Missing, unknown and legacy are mutually exclusive here; at most one of the
					// three findings is added per lootbag reward.
					if (blank(r.getLootbagId())) {
						out.add(Severity.ERROR, "reward.lootbag_missing", sub(at, "value"), n);
					} else if (!lookup.lootbagExists(r.getLootbagId())) {
						out.add(Severity.WARNING, "reward.lootbag_unknown", sub(at, "value"), n, r.getLootbagId());
					} else if (lookup.lootbagIsLegacy(r.getLootbagId())) {
						// Veraltete Lootbag: nur ein Hinweis.
						out.add(Severity.INFO, "reward.lootbag_legacy", sub(at, "value"), n, r.getLootbagId());
					}
				}
				case "title", "achievement" -> {
					String value = "title".equals(type) ? r.getTitleId() : r.getAchievementId();
					if (blank(value)) {
						out.add(Severity.ERROR, "reward.achievement_missing", sub(at, "value"), n);
					} else {
						// achievementExists is tri-state: null means the lookup cannot tell
						// (reported as INFO), false means the id is unknown.
						Boolean exists = lookup.achievementExists(value);
						if (exists == null) {
							out.add(Severity.INFO, "reward.achievements_mod_missing", sub(at, "value"), n);
						} else if (!exists) {
							out.add(Severity.WARNING, "reward.achievement_unknown", sub(at, "value"), n, value);
						}
					}
				}
				case "command" -> {
					if (blank(r.getCommand())) {
						out.add(Severity.ERROR, "reward.command_empty", sub(at, "command"), n);
					}
					// Nur ein ausdrueckliches "player" laeuft nicht ueber die
					// Konsole; unbesetzt zaehlt als Konsole.
					boolean console = r.getExecutor() == null || !"player".equalsIgnoreCase(r.getExecutor());
					if (console && consoleLocked) {
						out.add(Severity.ERROR, "reward.console_locked", sub(at, "command"), n);
					}
				}
				// Known reward types without a case here and outside XP_TYPES are accepted without
				// further checks.
				default -> {
					if (XP_TYPES.contains(type)) {
						// Like currency, an XP reward passes if either xpAmount or amount is
						// positive.
						if (r.getXpAmount() <= 0 && r.getAmount() <= 0) {
							out.add(Severity.ERROR, "reward.amount", sub(at, "amount"), n);
						}
						if (!lookup.xpPluginPresent(type)) {
							out.add(Severity.INFO, "reward.xp_plugin", sub(at, "value"), n, type);
						}
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Fluss: prerequisites.quests, facts, nextQuest
	// ------------------------------------------------------------------------

	private static void checkFlow(Out out, ContentLookup lookup, QuestDefinition q, Map<String, QuestDefinition> byId) {
		String id = q.getId();
		Prerequisites p = q.getPrerequisites();
		if (p != null) {
			// Null prerequisite lists are treated as empty.
			for (String pre : p.getQuests() != null ? p.getQuests() : List.<String>of()) {
				if (id.equals(pre)) {
					out.add(Severity.ERROR, "prereq.self", t(id, "prerequisites.quests"));
					// A self reference is reported once and skipped, so it is not also reported as
					// unknown.
					continue;
				}
				// Prerequisites are resolved against the workspace quests only.
				if (!byId.containsKey(pre)) {
					out.add(Severity.ERROR, "prereq.unknown", t(id, "prerequisites.quests"), pre);
				}
			}
			for (String fact : p.getFacts() != null ? p.getFacts() : List.<String>of()) {
				// FactSyntax.problem returns a description of the error, or null when the fact is
				// well formed.
				String bad = FactSyntax.problem(fact);
				if (bad != null) {
					out.add(Severity.ERROR, "fact.syntax", t(id, "prerequisites.facts"), bad);
				}
			}
			if (p.getMinLevel() > 0 && !lookup.levelPluginPresent()) {
				out.add(Severity.WARNING, "prereq.min_level", t(id, "prerequisites.minLevel"), p.getMinLevel());
			}
			for (String ach : p.getAchievements() != null ? p.getAchievements() : List.<String>of()) {
				Boolean exists = lookup.achievementExists(ach);
				// Only an explicit false warns; when the achievements lookup returns null,
				// prerequisites are not reported at all.
				if (Boolean.FALSE.equals(exists)) {
					out.add(Severity.WARNING, "prereq.achievement_unknown", t(id, "prerequisites.achievements"), ach);
				}
			}
		}
		String next = q.getNextQuest();
		if (next != null && !next.isBlank()) {
			if (next.equals(id)) {
				out.add(Severity.ERROR, "next.self", t(id, "nextQuest"));
			} else if (!byId.containsKey(next)) {
				out.add(Severity.ERROR, "next.unknown", t(id, "nextQuest"), next);
			}
		}
		// Daily and weekly quests are exempt from the repeat-cooldown hint.
		boolean periodic = "daily".equals(q.getType()) || "weekly".equals(q.getType());
		if (!periodic && q.getOptions() != null && q.getOptions().isRepeatable()
				&& q.getOptions().getRepeatCooldownHours() == 0) {
			out.add(Severity.INFO, "repeat.no_cooldown", t(id, "repeat"));
		}
		if (q.getSetsFact() != null && !q.getSetsFact().isBlank() && !FactSyntax.isValidName(q.getSetsFact())) {
			out.add(Severity.ERROR, "fact.name", t(id, "setsFact"), q.getSetsFact());
		}
		QuestTrigger trigger = q.getTrigger();
		// Triggers with a blank type are not checked at all.
		if (trigger != null && trigger.getType() != null && !trigger.getType().isBlank()) {
			checkTrigger(out, id, trigger, byId);
		}
	}

	private static void checkTrigger(Out out, String questId, QuestTrigger trigger, Map<String, QuestDefinition> byId) {
		// Upper-casing with Locale.ROOT lets "zone_enter" match the constants regardless of the
		// platform locale.
		String type = trigger.getType().toUpperCase(Locale.ROOT);
		JumpTarget at = t(questId, "trigger");
		// Never-firing triggers still go through the target and fact checks below.
		if (TRIGGERS_NEVER_FIRED.contains(type)) {
			out.add(Severity.WARNING, "trigger.never_fires", at, type);
		}
		// Ziel je Triggerart; "-" fuer Arten ohne Ziel.
		String target = switch (type) {
			case "ZONE_ENTER", "ZONE_EXIT" -> first(trigger.getZoneId(), trigger.getTarget());
			case "NPC_INTERACT" -> first(trigger.getNpcId(), trigger.getTarget());
			case "QUEST_COMPLETE" -> first(trigger.getQuestId(), trigger.getTarget());
			case "DIALOG_COMPLETE", "DIALOG_CHOICE" -> first(trigger.getDialogId(), trigger.getTarget());
			default -> "-";
		};
		if (target == null) {
			out.add(Severity.ERROR, "trigger.no_target", at, type);
		}
		// A QUEST_COMPLETE target must be a quest in the workspace.
		if ("QUEST_COMPLETE".equals(type) && target != null && !byId.containsKey(target)) {
			out.add(Severity.ERROR, "trigger.quest_unknown", at, target);
		}
		String bad = FactSyntax.problem(trigger.getCondition());
		if (bad != null) {
			out.add(Severity.ERROR, "fact.syntax", at, bad);
		}
		if (trigger.getSetsFact() != null && !trigger.getSetsFact().isBlank()
				&& !FactSyntax.isValidName(trigger.getSetsFact())) {
			out.add(Severity.ERROR, "fact.name", at, trigger.getSetsFact());
		}
	}

	// ------------------------------------------------------------------------
	// Kreise
	// ------------------------------------------------------------------------

	private static void cycles(Out out, Map<String, QuestDefinition> byId) {
		// pre maps each quest to its prerequisites; next maps it to its nextQuest, so a cycle in
		// either graph is a loop of quests.
		Map<String, List<String>> pre = new HashMap<>();
		Map<String, List<String>> next = new HashMap<>();
		for (QuestDefinition q : byId.values()) {
			Prerequisites p = q.getPrerequisites();
			pre.put(q.getId(), p != null && p.getQuests() != null ? p.getQuests() : List.of());
			next.put(q.getId(), q.getNextQuest() != null ? List.of(q.getNextQuest()) : List.of());
		}
		for (List<String> cycle : Graphs.cycles(pre)) {
			// The path repeats its first id, e.g. cycle [a, b] renders as "a › b › a"; every
			// member of the cycle gets its own finding.
			String path = String.join(" › ", cycle) + " › " + cycle.getFirst();
			for (String id : cycle) {
				out.add(Severity.ERROR, "prereq.cycle", t(id, "prerequisites.quests"), path);
			}
		}
		// nextQuest-Kreise sind nur eine Warnung; Selbstschleifen meldet
		// bereits next.self.
		for (List<String> cycle : Graphs.cycles(next)) {
			// Single-quest nextQuest cycles are skipped because next.self already covers them.
			if (cycle.size() < 2) {
				continue;
			}
			String path = String.join(" › ", cycle) + " › " + cycle.getFirst();
			for (String id : cycle) {
				out.add(Severity.WARNING, "next.cycle", t(id, "nextQuest"), path);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Zuordnungen
	// ------------------------------------------------------------------------

	private static Map<String, List<String>> chaptersOfQuest(ContentState work) {
		// Maps quest ids to the ids of the chapters listing them, in chapter order; validate uses
		// it for the multiple-chapter and no-chapter findings.
		Map<String, List<String>> out = new HashMap<>();
		for (Chapter c : work.chapters) {
			for (String q : c.getQuests()) {
				out.computeIfAbsent(q, k -> new ArrayList<>()).add(c.getId());
			}
		}
		return out;
	}

	/** Quests, die mindestens ein NPC-Profil an einen NPC bindet. */
	private static Set<String> questsWithNpc(ContentState work) {
		Set<String> out = new HashSet<>();
		for (QuestNPCProfile p : work.profiles.values()) {
			// Profiles without a quest list and entries without a questId are skipped.
			if (p.quests == null) {
				continue;
			}
			for (QuestNPCProfile.QuestDialogEntry e : p.quests) {
				if (e.questId != null) {
					out.add(e.questId);
				}
			}
		}
		return out;
	}

	// ------------------------------------------------------------------------
	// Hilfen
	// ------------------------------------------------------------------------

	/** Sprung auf eine Quest; Untersprung als Suffix am Feld. */
	static JumpTarget t(String questId, String field) {
		return JumpTarget.quest(questId, field);
	}

	private static JumpTarget sub(JumpTarget t, String part) {
		// Appends the part to the field, e.g. field "reward:0" with part "value" gives
		// "reward:0:value".
		return new JumpTarget(t.tab(), t.objectId(), t.field() + ":" + part);
	}

	static boolean blank(String s) {
		return s == null || s.isBlank();
	}

	/**
	 * Returns primary if non-blank, otherwise fallback if non-blank, otherwise null, which
	 * checkTrigger reports as a missing target.
	 */
	private static String first(String primary, String fallback) {
		if (!blank(primary)) {
			return primary;
		}
		return blank(fallback) ? null : fallback;
	}

}
