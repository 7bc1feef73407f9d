package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.config.Objective;
import com.draterel.quests.localization.QuestLocalization;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The optional freetext a player reads instead of the auto-generated objective line,
 * as a three-way choice: {@link Mode#AUTO}, {@link Mode#OWN} or {@link Mode#FILE}.
 */
final class ObjectiveText {

	/** The three states the editor picks from. */
	enum Mode {
		AUTO, OWN, FILE
	}

	/** Matches a "(0/N)" progress counter inside a sentence and captures N. */
	private static final Pattern RAW_COUNT = Pattern.compile("\\(0/(\\d+)\\)");

	private ObjectiveText() {
	}

	// ===================== keys =====================

	static String key(Ed e, Objective o) {
		// The key is built from e.id and the objective id, so every language stores this
		// objective's line under that same key.
		return AdminDraft.objectiveKey(e.id, o.getId());
	}

	// ===================== model =====================

	/**
	 * The current mode for the edit language: an empty translation means AUTO, a
	 * bundled translation or an inline description means FILE, any other
	 * translation means OWN.
	 */
	static Mode mode(Ed e, Objective o) {
		TranslationDraft tr = e.d.translations();
		String lang = e.textLang();
		String key = key(e, o);
		// Null and empty mean different things here: null means no translation is stored and the
		// inline description decides, while empty is the explicit AUTO marker.
		String v = tr.get(lang, key);
		if (v != null) {
			if (v.isEmpty()) {
				return Mode.AUTO;
			}
			return tr.origin(lang, key) == TranslationDraft.Origin.BUNDLED ? Mode.FILE : Mode.OWN;
		}
		// With no translation at all, a non-blank inline description still counts as FILE.
		return inline(o, lang) != null ? Mode.FILE : Mode.AUTO;
	}

	/** The auto-generated line, for previews (placeholder, use-auto readyline). */
	static String auto(Ed e, Objective o) {
		try {
			return QuestLocalization.formatObjective(o.getType(), o.getTargetDisplay(), e.shortLang());
		} catch (RuntimeException ex) {
			// Previews must not throw; a failed format shows the raw type instead, and a null type
			// shows as "null".
			return String.valueOf(o.getType());
		}
	}

	/** The full sentence the player reads in the current edit language. */
	static String sentence(Ed e, Objective o) {
		TranslationDraft tr = e.d.translations();
		String v = tr.get(e.textLang(), key(e, o));
		if (v != null) {
			if (!v.isEmpty()) {
				return v;
			}
			// An empty translation means the auto line was chosen explicitly.
			return auto(e, o);
		}
		String in = inline(o, e.textLang());
		return in != null ? in : auto(e, o);
	}

	/**
	 * The line {@code o.description} would ship - the entry for the language, else its
	 * en-US entry. Null when the map is absent or the line is blank.
	 */
	private static String inline(Objective o, String lang) {
		Map<String, String> d = o.getDescription();
		if (d == null || d.isEmpty()) {
			return null;
		}
		String v = d.get(lang);
		// Only a missing entry falls back to en-US. A blank entry for the language yields null,
		// not the en-US line.
		if (v == null) {
			// Fall back to the en-US line.
			v = d.get("en-US");
		}
		return v == null || v.isBlank() ? null : v;
	}

	// ===================== writers =====================

	/**
	 * Switches modes. On "auto", custom and draft translations are removed in every
	 * language, any remaining translation is set empty, and the inline description is
	 * cleared. On "own", the current sentence is stored as the own line.
	 */
	static void mode(Ed e, Objective o, String mode) {
		TranslationDraft tr = e.d.translations();
		String key = key(e, o);
		if ("auto".equals(mode)) {
			// Removal runs first, then whatever entry is left is blanked. A blank entry reads as
			// AUTO in mode(), where a missing one would fall back to the inline description.
			for (String l : tr.languages()) {
				TranslationDraft.Origin origin = tr.origin(l, key);
				if (origin == TranslationDraft.Origin.CUSTOM || origin == TranslationDraft.Origin.DRAFT) {
					tr.remove(l, key);
				}
				if (tr.has(l, key)) {
					tr.setEmpty(l, key);
				}
			}
			// Clear the legacy inline description too: line and mode end up a pair.
			if (o.getDescription() != null && !o.getDescription().isEmpty()) {
				// An empty map rather than null; inline() treats both as absent.
				o.setDescription(new HashMap<>());
			}
		} else if ("own".equals(mode)) {
			// Seed the own line with the current sentence so switching never starts blank.
			tr.set(e.textLang(), key, sentence(e, o));
		}
	}

	/** Commits the own-line field for the current language. */
	static void own(Ed e, Objective o, String value) {
		e.d.translations().set(e.textLang(), key(e, o), value);
	}

	// ===================== panel =====================

	/**
	 * Writes the objective text panel for the selected objective: mode pills, the
	 * current sentence, the editable own line, or the read-only file line with its
	 * progress-count check. Returns the box height.
	 */
	static int renderBox(UICommandBuilder ui, UIEventBuilder ev, Ed e, Objective o, boolean push) {
		Mode mode = mode(e, o);
		EdUi.cap(ui, "#GlBoxSec", e.t("qadmin.editor.gl.box"));

		EdUi.pill(ui, "#GlMode0", e.t("qadmin.editor.gl.mode_auto"), mode == Mode.AUTO, 70, 22);
		EdUi.pill(ui, "#GlMode1", e.t("qadmin.editor.gl.mode_own"), mode == Mode.OWN, 70, 22);
		// FILE gets no click binding: it cannot be picked, only reached through a bundled
		// translation or an inline description.
		ui.set("#GlMode2.Visible", mode == Mode.FILE);
		if (mode == Mode.FILE) {
			EdUi.pill(ui, "#GlMode2", e.t("qadmin.editor.gl.mode_file"), true, 70, 22);
		}
		EdUi.click(ev, "#GlMode0 #P", "gl:mode:auto");
		EdUi.click(ev, "#GlMode1 #P", "gl:mode:own");

		// The current sentence is shown in every mode.
		String sentence = sentence(e, o);
		ui.set("#GlSentence.Text", QaUi.ellipsis(sentence, 70));
		ui.set("#GlSentenceCount.Text", GoalsView.countText(e, o));
		String note = switch (mode) {
			case AUTO -> e.t("qadmin.editor.gl.note_auto");
			case OWN -> e.t("qadmin.editor.gl.note_own", TextsView.language(e.textLang(), e.lang));
			case FILE -> e.t("qadmin.editor.gl.note_file");
		};
		ui.set("#GlTextNote.Text", note);

		// Base height; the own field and the file box each add their own rows.
		int h = 104;

		boolean own = mode == Mode.OWN;
		ui.set("#GlOwnBox.Visible", own);
		if (own) {
			ui.set("#GlOwn.PlaceholderText", auto(e, o));
			// The auto line is placeholder text, not a value; an empty Value is pushed
			// when no own line exists.
			if (push) {
				String v = e.d.translations().get(e.textLang(), key(e, o));
				ui.set("#GlOwn.Value", v == null ? "" : v);
			}
			EdUi.input(ev, "#GlOwn", "gl.own");
			h += 30;
		}

		boolean raw = mode == Mode.FILE;
		ui.set("#GlRaw.Visible", raw);
		if (raw) {
			// Warn when the sentence's "(0/N)" counter disagrees with the objective count.
			Matcher m = RAW_COUNT.matcher(sentence);
			// Only the first "(0/N)" is checked. group(1) is read only when mismatch is true,
			// which means find() succeeded. For example, "Mine ore (0/5)" with a count of 10 warns
			// with 5 against 10.
			boolean mismatch = m.find() && parse(m.group(1)) != o.getCount();
			ui.set("#GlRawText.Text",
					mismatch
							? e.t("qadmin.editor.gl.raw_mismatch", QaUi.ellipsis(sentence, 40),
									m.group(1), EdUi.n(o.getCount(), e.lang))
							: e.t("qadmin.editor.gl.raw", QaUi.ellipsis(sentence, 50)));
			ui.set("#GlRawDotWarn.Visible", mismatch);
			ui.set("#GlRawDotInfo.Visible", !mismatch);
			QaUi.color(ui, "#GlRaw", mismatch ? "#5a4420ff" : "#1f4a73ff");
			ui.set("#GlUseAuto.Visible", true);
			ui.set("#GlUseAutoLabel.Text", e.t("qadmin.editor.gl.use_auto"));
			EdUi.click(ev, "#GlUseAuto", "gl:mode:auto");
			h += 40;
		}
		QaUi.height(ui, "#GlBox", h);
		return h;
	}

	/**
	 * The regex admits digits only, so this fails only on overflow. -1 then reads as a mismatch
	 * unless the count is itself -1.
	 */
	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}
}
