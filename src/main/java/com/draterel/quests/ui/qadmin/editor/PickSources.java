package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.draterel.core.data.GameDataProvider;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.lootbag.LootbagAdminService;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.lootbag.LootbagService;
import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.admin.FactInfo;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.citizen.NpcProfileRow;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.localization.QuestLocalization;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.qadmin.editor.model.ObjectiveTypes;
import com.draterel.quests.ui.qadmin.editor.model.QuestEdits;
import com.draterel.quests.ui.qadmin.editor.model.Targets;
import com.draterel.quests.ui.qadmin.editor.model.TriggerEdit;
import com.draterel.quests.ui.qadmin.editor.pick.PickModel;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data behind the picker - every tab's entries for one request, built from the
 * live game indexes and the quests in the draft.
 *
 * <p>The full block list ({@link GameDataProvider#getAllBlockIds()}) is cached per
 * language.
 */
final class PickSources {

	/**
	 * These ids also fill each entry's tab field; kinds without tabs use "" there.
	 */
	static final String TAB_BLOCKS = "blocks";
	static final String TAB_GROUPS = "groups";
	static final String TAB_PATTERNS = "patterns";
	static final String TAB_ROLES = "roles";

	/** Per-language block rows, filled by {@link #blockList}. */
	private static final Map<String, List<PickModel.Entry>> BLOCKS = new ConcurrentHashMap<>();

	private PickSources() {
	}

	/** The tab switcher for the kinds that have alternatives; empty = no tabs. */
	static List<String> tabs(PickState.Kind kind) {
		return switch (kind) {
			case BLOCK -> List.of(TAB_BLOCKS, TAB_GROUPS, TAB_PATTERNS);
			case MOB -> List.of(TAB_ROLES, TAB_PATTERNS);
			default -> List.of();
		};
	}

	// ===================== dispatcher =====================

	/** Entries for the kind. */
	static List<PickModel.Entry> entries(Ed e, PickState p) {
		// This switch expression has no default, so every PickState.Kind needs a case or it will
		// not compile.
		return switch (p.kind) {
			case BLOCK -> blocks(e);
			case MOB -> mobs(e, p);
			case NPC -> npcs(e);
			case ZONE -> zones(e);
			case CAUSE -> causes(e);
			case LOOTBAG -> lootbags(e);
			case QUEST -> quests(e);
			case FACT -> facts(e);
			case ACHIEVEMENT -> achievements(e);
			case DIALOG -> dialogs(e);
			case ITEM_PATTERN -> itemPatterns(e);
		};
	}

	// ===================== blocks =====================

	private static List<PickModel.Entry> blocks(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>(blockList(e));
		// If the group lookup fails, the block rows and pattern rows are still returned.
		try {
			for (String g : GameDataProvider.getAllBlockGroups()) {
				// Groups have no icon of their own; the first member stands in for them.
				List<String> members = GameDataProvider.getBlockIdsByGroup(g);
				String icon = members == null || members.isEmpty() ? null : Items.valid(members.get(0));
				out.add(new PickModel.Entry(Targets.group(g), g,
						e.t("qadmin.editor.pk.group_sub", members == null ? 0 : members.size()),
						TAB_GROUPS, icon, null, e.t("qadmin.editor.pk.chip_group"), "gold", false));
			}
		} catch (RuntimeException ignored) {
		}
		// "any" is always offered, even when groups failed.
		out.add(new PickModel.Entry("any", e.t("qadmin.editor.gl.any_block"), "any", TAB_PATTERNS,
				null, null, e.t("qadmin.editor.pk.chip_pattern"), "muted", false));
		for (String pat : usedTargets(e, true, false)) {
			out.add(new PickModel.Entry(pat, e.t("qadmin.editor.gl.pattern_name", pat), pat, TAB_PATTERNS,
					Items.firstMatching(pat), null, e.t("qadmin.editor.pk.chip_pattern"), "muted", false));
		}
		return out;
	}

	/**
	 * The raw block list. The name is the item name when the item exists, else the
	 * prettified id ({@link ShopText#pretty}).
	 *
	 * <p>Cached per language and validated by size: a reload that keeps the exact
	 * same count is not detected.
	 */
	private static List<PickModel.Entry> blockList(Ed e) {
		String lang = e.lang;
		List<PickModel.Entry> cached = BLOCKS.get(lang);
		List<String> ids;
		try {
			// The id list is fetched on every call, cache hit or not, because its size is the
			// cache check.
			ids = GameDataProvider.getAllBlockIds();
		} catch (RuntimeException ex) {
			return List.of();
		}
		if (cached != null && cached.size() == ids.size()) {
			return cached;
		}
		List<PickModel.Entry> out = new ArrayList<>(ids.size());
		for (String id : ids) {
			String name = e.itemExists(id) ? e.itemName(id) : ShopText.pretty(id);
			out.add(new PickModel.Entry(id, name, id, TAB_BLOCKS, Items.valid(id), null, "", "muted", false));
		}
		// Immutable copy, so the cached list can be shared safely.
		List<PickModel.Entry> frozen = List.copyOf(out);
		BLOCKS.put(lang, frozen);
		return frozen;
	}

	// ===================== mobs =====================

	private static List<PickModel.Entry> mobs(Ed e, PickState p) {
		List<PickModel.Entry> out = new ArrayList<>();
		try {
			// The TreeSet sorts the role names and drops duplicates.
			for (String role : new TreeSet<>(GameDataProvider.getAllNPCRoleNames())) {
				out.add(new PickModel.Entry(role, targetName(e, role), role, TAB_ROLES,
						null, initial(role), "", "muted", false));
			}
		} catch (RuntimeException ignored) {
		}
		String chip = e.t("qadmin.editor.pk.chip_pattern");
		out.add(new PickModel.Entry("any_mob", e.t("qadmin.editor.gl.any_mob"), "any_mob", TAB_PATTERNS,
				null, "*", chip, "muted", false));
		// damage_dealt objectives also offer "any" and "any_player".
		Objective o = p.index >= 0 ? QuestEdits.objective(e.q, p.index) : null;
		if (o != null && "damage_dealt".equals(ObjectiveTypes.normalize(o.getType()))) {
			out.add(new PickModel.Entry("any", e.t("qadmin.editor.gl.any"), "any", TAB_PATTERNS,
					null, "*", chip, "muted", false));
			out.add(new PickModel.Entry("any_player", e.t("qadmin.editor.gl.any_player"), "any_player",
					TAB_PATTERNS, null, "*", chip, "muted", false));
		}
		// Mob patterns are matched by "*" alone, unlike block and item patterns, which go through
		// Targets.isPattern.
		for (String pat : usedMobPatterns(e)) {
			out.add(new PickModel.Entry(pat, e.t("qadmin.editor.gl.pattern_name", pat), pat, TAB_PATTERNS,
					null, "*", chip, "muted", false));
		}
		return out;
	}

	// ===================== npcs =====================

	/**
	 * Every profile row with a citizen. The sub is the citizen id plus world; the chip
	 * says whether an NPC profile exists in the draft.
	 */
	private static List<PickModel.Entry> npcs(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		QuestNPCProfileService ps = e.c.plugin().getProfileService();
		List<NpcProfileRow> rows = ps != null ? ps.adminList() : List.of();
		for (NpcProfileRow r : rows) {
			// Rows without a citizen are skipped because the entry id is the citizen id.
			if (!r.hasCitizen()) {
				continue;
			}
			String name = e.npcName(r.citizenId());
			boolean profile = e.d.profile(r.citizenId()) != null;
			// For example, "guard_01 · world". The world part is dropped when it is null.
			String sub = r.citizenId() + (r.world() != null ? " \u00b7 " + r.world() : "");
			out.add(new PickModel.Entry(r.citizenId(), name, sub, "", null,
					EdUi.initial(name),
					e.t(profile ? "qadmin.editor.np.chip_profile" : "qadmin.editor.np.chip_no_profile"),
					profile ? "ok" : "muted", false));
		}
		return out;
	}

	// ===================== zones =====================

	/**
	 * The zone ids already used in zone_discovered objectives and zone-enter triggers
	 * across the quests, plus "any".
	 */
	private static List<PickModel.Entry> zones(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		out.add(new PickModel.Entry("any", e.t("qadmin.editor.gl.any_zone"), "any", "",
				Items.valid("Tool_Map"), null, "", "muted", false));
		// Case-insensitive, so "Forest" and "forest" collapse into whichever was added first. The
		// set also sorts.
		Set<String> zones = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (QuestDefinition q : e.d.quests()) {
			for (Objective o : q.getObjectives()) {
				if ("zone_discovered".equals(ObjectiveTypes.normalize(o.getType()))) {
					for (String t : o.getTargets()) {
						// Wildcards are left out because "any" is already the first entry.
						if (!Targets.isWildcard(t)) {
							zones.add(t);
						}
					}
				}
			}
			QuestTrigger t = q.getTrigger();
			if (TriggerEdit.type(t) == TriggerEdit.Ui.ZONE_ENTER && TriggerEdit.target(t) != null) {
				zones.add(TriggerEdit.target(t));
			}
		}
		for (String z : zones) {
			out.add(new PickModel.Entry(z, ShopText.pretty(z), e.t("qadmin.editor.pk.zone_used"), "",
					Items.valid("Tool_Map"), null, "", "muted", false));
		}
		return out;
	}

	// ===================== causes =====================

	/** Damage causes: "any", the entity and environment sources, then every asset id. */
	private static List<PickModel.Entry> causes(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		out.add(new PickModel.Entry("any", e.t("qadmin.editor.gl.any"), "any", "",
				null, "*", "", "muted", false));
		out.add(new PickModel.Entry("source:entity", e.t("qadmin.editor.cause.entity"),
				"source:entity", "", null, "*", "", "muted", false));
		out.add(new PickModel.Entry("source:environment", e.t("qadmin.editor.cause.environment"),
				"source:environment", "", null, "*", "", "muted", false));
		try {
			// If this throws, including a LinkageError, only the three fixed entries remain.
			for (String id : new TreeSet<>(DamageCause.getAssetMap().getAssetMap().keySet())) {
				if (id == null || id.isBlank()) {
					continue;
				}
				out.add(new PickModel.Entry(id, TargetNames.cause(e, id), id, "",
						null, initial(id), "", "muted", false));
			}
		} catch (RuntimeException | LinkageError ignored) {
		}
		return out;
	}

	// ===================== lootbags =====================

	private static List<PickModel.Entry> lootbags(Ed e) {
		// The TreeMap copy sorts by id and takes in the reward-only bags without writing to the
		// service's own map.
		Map<String, LootbagDefinition> all = new TreeMap<>(LootbagService.getAllDefinitions());
		// Add bags referenced by lootbag rewards that the full list lacks.
		for (QuestDefinition q : e.d.quests()) {
			for (Reward r : q.getRewards()) {
				String id = r.getLootbagId();
				// Rewards of another type, null ids and bags already listed are skipped.
				if (!"lootbag".equals(r.getType()) || id == null || all.containsKey(id)) {
					continue;
				}
				LootbagDefinition d = LootbagService.getDefinition(id);
				if (d != null) {
					all.put(id, d);
				}
			}
		}
		LootbagAdminService admin = LootbagAdminService.getInstance();
		List<PickModel.Entry> out = new ArrayList<>();
		for (var entry : all.entrySet()) {
			LootbagDefinition d = entry.getValue();
			boolean legacy = admin != null && admin.isLegacyOnly(entry.getKey());
			// getRarity() must not be null here. For example, "EPIC" becomes the key
			// "qadmin.editor.rarity.epic" and the style "rarity:epic".
			String rarity = d.getRarity().toLowerCase(Locale.ROOT);
			out.add(new PickModel.Entry(entry.getKey(), d.getName(), entry.getKey()
					+ (legacy ? " \u00b7 " + e.t("qadmin.editor.pk.legacy") : ""),
					"", Items.valid(d.getIcon()), null,
					e.t("qadmin.editor.rarity." + rarity), "rarity:" + rarity, false));
		}
		return out;
	}

	// ===================== quests =====================

	private static List<PickModel.Entry> quests(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		for (QuestDefinition q : e.d.quests()) {
			String id = q.getId();
			String name = e.d.displayName(Kind.QUEST, id, e.lang);
			out.add(new PickModel.Entry(id, name, id, "", QuestFacts.questIcon(q), null,
					e.t("questbook.type." + HeadView.typeTab(q.getType())), "muted", id.equals(e.id)));
		}
		// Sorted by display name ignoring case, not by id.
		out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
		return out;
	}

	// ===================== facts =====================

	private static List<PickModel.Entry> facts(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		for (FactInfo f : e.d.knownFacts()) {
			// Show at most the first two setters.
			String sub = f.setBy().isEmpty()
					? e.t("qadmin.editor.pk.fact_nobody")
					: e.t("qadmin.editor.pk.fact_set_by",
							String.join(", ", f.setBy().subList(0, Math.min(2, f.setBy().size()))));
			out.add(new PickModel.Entry(f.name(), f.name(), sub, "", null, null,
					f.readBy().isEmpty() ? "" : e.t("qadmin.editor.pk.fact_read", f.readBy().size()),
					"muted", false));
		}
		return out;
	}

	// ===================== achievements =====================

	/** Every known achievement, sorted by name. */
	private static List<PickModel.Entry> achievements(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		for (String id : Achievements.ids(e.c)) {
			out.add(new PickModel.Entry(id, Achievements.name(e.c, id), id, "", Items.valid("Deco_Scroll"),
					null, "", "muted", false));
		}
		out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
		return out;
	}

	// ===================== dialogs =====================

	/** Every dialog tree: named by speaker (or id when blank), with id and node count. */
	private static List<PickModel.Entry> dialogs(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		for (DialogTree t : Dialogs.all()) {
			// A null speaker counts as blank, so both the name and the initial fall back to the
			// id.
			String speaker = t.speakerName != null ? t.speakerName : "";
			int nodes = t.nodes != null ? t.nodes.size() : 0;
			out.add(new PickModel.Entry(t.id, speaker.isBlank() ? t.id : speaker,
					t.id + " \u00b7 " + e.t("qadmin.editor.pk.dialog_nodes", nodes), "", null,
					EdUi.initial(speaker.isBlank() ? t.id : speaker), "", "muted", false));
		}
		return out;
	}

	// ===================== item patterns =====================

	/** Item patterns only: "@consumable" plus patterns used by item objectives. */
	private static List<PickModel.Entry> itemPatterns(Ed e) {
		List<PickModel.Entry> out = new ArrayList<>();
		String chip = e.t("qadmin.editor.pk.chip_pattern");
		out.add(new PickModel.Entry("@consumable", e.t("qadmin.editor.gl.consumable"), "@consumable",
				"", Items.valid("Food_Bread"), null, chip, "muted", false));
		for (String pat : usedTargets(e, false, true)) {
			// "@consumable" is already the first entry, so skipping it here avoids a duplicate
			// row.
			if ("@consumable".equals(pat)) {
				continue;
			}
			out.add(new PickModel.Entry(pat, e.t("qadmin.editor.gl.pattern_name", pat), pat, "",
					Items.firstMatching(pat), null, chip, "muted", false));
		}
		return out;
	}

	// ===================== the used-elsewhere rules =====================

	/**
	 * Pattern targets used by any quest's objectives of the requested picker family
	 * (block and/or item), sorted.
	 */
	private static Set<String> usedTargets(Ed e, boolean blocks, boolean items) {
		// The LinkedHashSet drops duplicates across quests; the TreeSet returned below sorts them.
		// When both flags are set, both families match.
		Set<String> out = new LinkedHashSet<>();
		for (QuestDefinition q : e.d.quests()) {
			for (Objective o : q.getObjectives()) {
				ObjectiveTypes.Type t = ObjectiveTypes.of(o.getType());
				if (t == null) {
					continue;
				}
				boolean match = blocks && t.picker() == ObjectiveTypes.Picker.BLOCK
						|| items && t.picker() == ObjectiveTypes.Picker.ITEM;
				if (!match) {
					continue;
				}
				for (String target : o.getTargets()) {
					if (Targets.isPattern(target)) {
						out.add(target);
					}
				}
			}
		}
		return new TreeSet<>(out);
	}

	/** Wildcard mob targets used by any quest's mob objectives. */
	private static Set<String> usedMobPatterns(Ed e) {
		Set<String> out = new TreeSet<>();
		for (QuestDefinition q : e.d.quests()) {
			for (Objective o : q.getObjectives()) {
				ObjectiveTypes.Type t = ObjectiveTypes.of(o.getType());
				if (t == null || t.picker() != ObjectiveTypes.Picker.MOB) {
					continue;
				}
				for (String target : o.getTargets()) {
					if (target.contains("*")) {
						out.add(target);
					}
				}
			}
		}
		return out;
	}

	// ===================== display =====================

	/** A target's display name from the quest localization, else the id. */
	private static String targetName(Ed e, String id) {
		try {
			String n = QuestLocalization.getTargetName(id, e.shortLang());
			return n != null && !n.isBlank() ? n : id;
		} catch (RuntimeException ex) {
			return id;
		}
	}

	/** The editor's own initial-letter generator, fed the id with underscores as spaces. */
	private static String initial(String id) {
		// Underscores become spaces first, so "Trork_Warrior" is passed on as "Trork Warrior". A
		// null id is passed as "".
		return EdUi.initial(id == null ? "" : id.replace('_', ' '));
	}
}
