/*
 * Collects every place in the core's dialog trees where a node or choice condition, or a macro
 * action, refers to quests or facts, as DialogUse records holding dialog id, node id, type and
 * value. scan walks each tree's nodes and their choices and passes conditions to condition() and
 * macros to macro(), which keep only the types listed in the two sets. Uses found on a choice are
 * recorded under the id of its node.
 */
package com.draterel.quests.admin;

import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogCondition;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.action.DialogAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Durchsucht die Dialoge des Core nach Bedingungen und Aktionen, die Quests
 * oder Fakten betreffen.
 */
final class CoreDialogScan {

	// Aktionen und Bedingungen, die auf Quest-Inhalte verweisen.
	private static final Set<String> ACTIONS = Set.of("start_quest", "set_fact");
	/**
	 * Only conditions of these types are recorded; any other type is ignored.
	 */
	private static final Set<String> CONDITIONS = Set.of(
			"quest_active", "quest_completed", "quest_available", "quest_ready", "fact");

	private CoreDialogScan() {
	}

	/** Alle Stellen, an denen ein Dialog eine Quest oder ein Fakt referenziert. */
	static List<ContentContext.DialogUse> scan() {
		List<ContentContext.DialogUse> out = new ArrayList<>();
		DialogService dialogs = DialogService.getInstance();
		// With no DialogService instance the scan yields an empty list instead of failing.
		if (dialogs == null) {
			return out;
		}
		for (DialogTree tree : dialogs.getAllDialogs()) {
			if (tree == null || tree.nodes == null) {
				continue;
			}
			for (DialogNode node : tree.nodes) {
				if (node == null) {
					continue;
				}
				condition(out, tree.id, node.nodeId, node.condition);
				macro(out, tree.id, node.nodeId, node.macro);
				if (node.choices == null) {
					continue;
				}
				for (DialogChoice choice : node.choices) {
					if (choice == null) {
						continue;
					}
					condition(out, tree.id, node.nodeId, choice.condition);
					macro(out, tree.id, node.nodeId, choice.macro);
				}
			}
		}
		return out;
	}

	private static void condition(List<ContentContext.DialogUse> out, String dialog, String node, DialogCondition c) {
		// Conditions with a null type or value are dropped, since a use without a value cannot be
		// matched to any quest or fact.
		if (c == null || c.type == null || !CONDITIONS.contains(c.type) || c.value == null) {
			return;
		}
		out.add(new ContentContext.DialogUse(dialog, node, c.type, c.value));
	}

	private static void macro(List<ContentContext.DialogUse> out, String dialog, String node, DialogMacro m) {
		if (m == null || m.actions == null) {
			return;
		}
		for (DialogAction a : m.actions) {
			// A macro may yield several uses, one per matching action, in action order; null
			// actions are skipped.
			if (a != null && a.type != null && ACTIONS.contains(a.type) && a.value != null) {
				out.add(new ContentContext.DialogUse(dialog, node, a.type, a.value));
			}
		}
	}
}
