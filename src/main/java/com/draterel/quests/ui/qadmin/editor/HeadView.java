package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.PoolDraft;
import com.draterel.quests.admin.QuestSource;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;
import com.draterel.quests.ui.qadmin.editor.model.Section;

/**
 * The editor header. Row 1 is the back button, icon, type/source/draft chips,
 * the quest name, the live Check button (tinted by errors or warnings),
 * Duplicate and Delete. Row 2 is the tab strip with live counts, per-section
 * issue tallies and, when there is room, the draft hint. While the quest is
 * missing, the deletion strip is shown.
 */
final class HeadView {

	private HeadView() {
		// static-only helper
	}

	/** Room for the name on row 1, px. */
	private static final int NAME_ROW = 466;
	/** Maximum name width, px. */
	private static final int NAME_MAX = 330;
	/** Name horizontal padding, px. */
	private static final int NAME_PAD = 14;
	/** Check button minimum width, px. */
	private static final int CHECK_MIN = 128;

	/** Check button label padding, px. */
	private static final int CHECK_PAD = 26;
	/** Extra room for the Check status dot, px. */
	private static final int CHECK_DOT = 12;
	/** Width available to the tab row, px. */
	private static final int TAB_ROW = 962;

	/** Draft hint width cap, px. */
	private static final int HINT_MAX = 220;

	/**
	 * Writes the editor header.
	 *
	 * @param ui the command builder for the current build
	 * @param ev the event builder for the current build
	 * @param e  the shared editor state
	 */
	static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
		// ---- row 1 ----
		EdUi.click(ev, "#EdBack", "back");
		QuestDefinition q = e.q;
		String icon = q != null ? QuestFacts.questIcon(q) : null;
		ui.set("#EdIcon.Visible", icon != null);
		if (icon != null) {
			ui.set("#EdIcon.ItemId", icon);
		}
		EdUi.ring(ui, "#EdRar", q != null ? EdUi.difficultyRing(q.getDifficulty()) : null);

		// record-scoped metadata; empty for a missing/unloadable file
		int chips = 0;
		// With no quest loaded all three chips are hidden and chips stays 0, so the name can use
		// the full row.
		if (q == null) {
			for (int i = 0; i < 3; i++) {
				ui.set("#EdChip" + i + ".Visible", false);
			}
			ui.set("#EdSub.Text", e.id);
		} else {
			String type = e.t("questbook.type." + typeTab(q.getType()));
			EdUi.chip(ui, "#EdChip0", type, "#938f86ff", "#2a3240ff", 17, 2);
			QuestSource src = e.d.questSource(e.id);
			String[] s = sourceChip(e, src);
			EdUi.chip(ui, "#EdChip1", s[0], s[1], s[2], 17, 2);
			boolean isNew = e.d.isNew(Kind.QUEST, e.id);
			// A new quest always counts as changed, and its chip uses the new-draft label instead
			// of the plain draft one.
			boolean changed = isNew || e.d.isChanged(Kind.QUEST, e.id);
			String draft = changed ? e.t(isNew ? "qadmin.editor.head.new_draft" : "qadmin.editor.head.draft") : null;
			EdUi.chip(ui, "#EdChip2", draft, "#e9d3a0ff", "#8a7444ff", 17, 2);
			// Only chips that are shown add to the width; the draft chip adds nothing when there
			// is no change.
			chips = EdUi.chipWidth(type) + EdUi.chipWidth(s[0]) + (draft != null ? EdUi.chipWidth(draft) : 0);
			ui.set("#EdSub.Text", e.id + " \u00b7 " + where(e, q) + " \u00b7 " + e.t("questbook.difficulty." + diffKey(q.getDifficulty())));
		}

		// live Check — errors and warnings tint the button
		int err = e.count(Severity.ERROR, null);
		int warn = e.count(Severity.WARNING, null);
		String check = err > 0
				? e.t(err == 1 ? "qadmin.editor.head.err_one" : "qadmin.editor.head.err_n", err)
				: warn > 0
				? e.t(warn == 1 ? "qadmin.editor.head.warn_one" : "qadmin.editor.head.warn_n", warn)
				: e.t("qadmin.editor.head.check");
		// The Check button grows with its label, and it gets extra room for the dot only when
		// there is at least one error or warning.
		int checkW = QaUi.buttonWidth(check, CHECK_MIN, 8, 2.0F,
				CHECK_PAD + (err + warn > 0 ? CHECK_DOT : 0));
		EdUi.anchor(ui, "#EdCheckBtn", checkW, 34, 8);
		ui.set("#EdCheckErr.Visible", err > 0);
		// Errors take precedence, so the warning marker only shows when the error count is zero.
		ui.set("#EdCheckWarn.Visible", err == 0 && warn > 0);
		ui.set("#EdCheckDotBox.Visible", err + warn > 0);
		ui.set("#EdCheckLabel.Text", check);
		ui.set("#EdCheckLabel.Style.TextColor", err > 0 ? "#f18da0ff" : warn > 0 ? "#e0a23cff" : "#c9a45cff");

		// name — fitted into the room left by the chips and the Check button
		int nameMax = Math.max(0, Math.min(NAME_MAX, NAME_ROW - (checkW - CHECK_MIN) - chips));
		// The name is cut to 34 characters first, then fitted into the slot minus its padding so
		// the padded label stays inside nameMax.
		String name = QaUi.fitCaps(QaUi.ellipsis(e.name(), 34), nameMax - NAME_PAD, NAME_PAD, 2.0F);
		ui.set("#EdName.Text", name);
		// The width follows the fitted text, so a short name takes less than the full slot, and it
		// never exceeds nameMax.
		QaUi.width(ui, "#EdName", Math.max(0, Math.min(nameMax, QaUi.capsWidth(name, NAME_PAD, 2.0F) + NAME_PAD)));
		ui.set("#EdDupBtn.Text", e.t("qadmin.editor.head.duplicate"));
		ui.set("#EdDelBtn.Text", e.t("qadmin.editor.head.delete"));
		ui.set("#EdDupBtn.Visible", q != null);
		ui.set("#EdDelBtn.Visible", q != null);
		EdUi.click(ev, "#EdCheckBtn", "check");
		if (q != null) {
			// Duplicate/Delete only exist for a loaded quest
			EdUi.click(ev, "#EdDupBtn", "dup");
			EdUi.click(ev, "#EdDelBtn", "del");
		}

		boolean gone = q == null;
		ui.set("#EdDelStrip.Visible", gone);
		ui.set("#EdDelStripGap.Visible", gone);
		if (gone) {
			// Only a quest in the draft's deleted set can be undone; otherwise the file is missing
			// and no undo click is bound.
			boolean undoable = e.d.deleted(Kind.QUEST).contains(e.id);
			ui.set("#EdDelText.Text", e.t(undoable ? "qadmin.editor.head.deleted" : "qadmin.editor.head.missing", e.id));
			ui.set("#EdUndoDel.Visible", undoable);
			ui.set("#EdUndoDelLabel.Text", e.t("qadmin.editor.head.undo"));
			if (undoable) {
				EdUi.click(ev, "#EdUndoDel", "undodel");
			}
		}

		// This must run before the hint, because the hint only gets the room the summed tab widths
		// leave.
		int tabs = tabs(ui, ev, e);

		// ---- draft hint, only when the tab row leaves room ----
		String hint = e.t("qadmin.editor.head.hint");
		int hintW = Pack.textWidth(hint, 11.0) + 8;
		int room = TAB_ROW - tabs;
		ui.set("#EdDraftHint.Visible", room >= hintW);
		if (room >= hintW) {
			ui.set("#EdDraftHint.Text", hint);
			// The width is the room left, capped at HINT_MAX, but never narrower than the hint
			// text. For example, tabs 700 leave 262, which gives 220.
			QaUi.width(ui, "#EdDraftHint", Math.max(hintW, Math.min(HINT_MAX, room)));
		}
	}

	/**
	 * The tab lanes: width from the label, the live count, a per-section issue
	 * tally, and an underline on the current section.
	 *
	 * @return the summed lane widths, px
	 */
	private static int tabs(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
		int total = 0;
		Section[] all = Section.values();
		for (int i = 0; i < all.length; i++) {
			Section s = all[i];
			String p = "#EdTab" + i;
			boolean on = e.st.section == s && e.st.picker == null;
			boolean cur = e.st.section == s;
			String label = e.t(s.labelKey());
			ui.set(p + "Label.Text", label);
			ui.set(p + "Label.Style.TextColor", cur ? "#e9d3a0ff" : "#938f86ff");
			// +6px slack on top of the estimated caps width
			int labelW = QaUi.capsWidth(label, 10, 2.0F) + 6;
			QaUi.width(ui, p + "Label", labelW);

			String count = count(e, s);
			ui.set(p + "Count.Visible", count != null);
			int countW = 0;
			if (count != null) {
				ui.set(p + "Count.Text", count);
				countW = Pack.textWidth(count, 11.0) + 8;
				QaUi.width(ui, p + "Count", countW);
			}

			int err = e.count(Severity.ERROR, s.id());
			int warn = e.count(Severity.WARNING, s.id());
			ui.set(p + "Err.Visible", err > 0);
			ui.set(p + "Warn.Visible", err == 0 && warn > 0);
			ui.set(p + "Issues.Visible", err + warn > 0);
			if (err + warn > 0) {
				ui.set(p + "Issues.Text", String.valueOf(err + warn));
				ui.set(p + "Issues.Style.TextColor", err > 0 ? "#f18da0ff" : "#e0a23cff");
			}
			ui.set(p + "Line.Visible", cur || on);

			// Lane width is 13 + label + count + 30 for the issue badge + 12. For example, label
			// 60, count 20 and issues give 135.
			int tabW = 13 + labelW + countW + (err + warn > 0 ? 30 : 0) + 12;
			QaUi.width(ui, p, tabW);
			total += tabW;
			EdUi.click(ev, p + "Btn", "sec:" + s.id());
		}
		return total;
	}

	/** Live tab counts (absent for the unloadable surface — no content to count). */
	private static String count(Ed e, Section s) {
		if (e.q == null) {
			return null;
		}
		String v = switch (s) {
			case OBJECTIVES -> String.valueOf(e.q.getObjectives().size());
			case REWARDS -> String.valueOf(e.q.getRewards().size());
			// Translations: translated count against the configured languages
			case TEXTS -> {
				TranslationDraft tr = e.d.translations();
				String key = AdminDraft.nameKey(Kind.QUEST, e.id);
				// This reads as translated/languages, for example "3/5".
				yield tr.translatedCount(key) + "/" + tr.languages().size();
			}
			// the rest show issue tallies only
			default -> null;
		};
		return v;
	}

	/** Maps a quest type to its questbook label key suffix; unknown types read as side. */
	static String typeTab(String type) {
		// A null type is mapped to "" because switching on a null String throws.
		return switch (type == null ? "" : type) {
			// Known types pass through unchanged as their own key suffix.
			case "daily", "weekly", "story" -> type;
			default -> "side";
		};
	}

	/** Maps a difficulty to its questbook label key suffix; unknown ones read as easy. */
	static String diffKey(String difficulty) {
		// A null difficulty is mapped to "" for the same reason.
		return switch (difficulty == null ? "" : difficulty) {
			case "medium", "hard", "legendary" -> difficulty;
			default -> "easy";
		};
	}

	/**
	 * Source chip label with its text and border colours.
	 *
	 * @return {@code {label, tc, bd}}
	 */
	static String[] sourceChip(Ed e, QuestSource src) {
		return switch (src.type()) {
			case PACK -> new String[]{e.t("qadmin.editor.src.pack"), "#7fb8f0ff", "#1f4a73ff"};
			case CUSTOM -> new String[]{e.t("qadmin.editor.src.custom"), "#d4af6aff", "#6a5428ff"};
			case NEW -> new String[]{e.t("qadmin.editor.src.new"), "#e9d3a0ff", "#8a7444ff"};
			default -> new String[]{e.t("qadmin.editor.src.base"), "#938f86ff", "#2a3240ff"};
		};
	}

	/**
	 * The location line: chapter name (story), daily/weekly with the pool
	 * weight, or the giver NPC.
	 */
	static String where(Ed e, QuestDefinition q) {
		if (q.isStory()) {
			String ch = e.d.chapterOf(e.id);
			return ch != null ? e.d.displayName(Kind.CHAPTER, ch, e.lang) : e.t("qadmin.editor.where.no_chapter");
		}
		// Daily is tested first, so a quest flagged both daily and weekly reads as daily.
		if (q.isDaily() || q.isWeekly()) {
			PoolDraft pool = e.d.poolFor(e.id);
			String name = e.t(q.isDaily() ? "qadmin.editor.where.daily" : "qadmin.editor.where.weekly");
			// The weight is shown only when the pool actually lists this quest.
			if (pool != null && pool.contains(e.id)) {
				return name + " \u00b7 " + e.t("qadmin.editor.where.weight", pool.weight(e.id));
			}
			return name + " \u00b7 " + e.t("qadmin.editor.where.not_in_pool");
		}
		// The giver lookup is reached only for quests that are neither story nor pool quests.
		String giver = NpcLinks.giver(e.d, e.id);
		return giver != null ? e.npcName(giver) : e.t("qadmin.editor.where.book");
	}
}
