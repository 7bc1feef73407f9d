package com.draterel.quests.ui.qadmin.editor;

import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfile.DialogDef;
import com.draterel.quests.citizen.QuestNPCProfile.QuestDialogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reading and targeted mutation of {@code QuestNPCProfile} quest dialogs, as
 * handed out by {@link com.draterel.quests.admin.AdminDraft}.
 * {@link QuestDialogEntry} stores three phases (offer / active / complete)
 * keyed by {@code questId}.
 */
final class NpcLinks {

	/** Phase key of the offer dialog. */
	static final String OFFER = "offer";
	/** Phase key of the progress dialog. */
	static final String ACTIVE = "active";
	/** Phase key of the turn-in dialog. */
	static final String COMPLETE = "complete";

	private NpcLinks() {
		// static-only helper
	}

	/**
	 * Finds the NPC whose dialog declares its offered phase for {@code questId}.
	 *
	 * @param d       the live draft
	 * @param questId the quest to look up
	 * @return the profile key (the giver NPC id), or null while nothing points at it
	 */
	static String giver(AdminDraft d, String questId) {
		return find(d.profiles(), questId, OFFER);
	}

	/**
	 * Finds the NPC whose dialog declares its completion phase for {@code questId}.
	 *
	 * @param d       the live draft
	 * @param questId the quest to look up
	 * @return the profile key (the turn-in NPC id), or null while nothing points at it
	 */
	static String turnIn(AdminDraft d, String questId) {
		return find(d.profiles(), questId, COMPLETE);
	}

	/**
	 * Scans all profiles for the first whose {@link QuestDialogEntry} declares the
	 * given phase for {@code questId}. The profile key is the NPC id.
	 *
	 * @param profiles all known QuestNPC profiles, keyed by NPC id (may be null)
	 * @param questId  the quest to look up
	 * @param phase    {@link #OFFER}, {@link #ACTIVE} or {@link #COMPLETE}
	 * @return the NPC id, or null when no profile declares the phase
	 */
	static String find(Map<String, QuestNPCProfile> profiles, String questId, String phase) {
		// A null profile map or quest id finds nothing.
		if (profiles == null || questId == null) {
			return null;
		}
		// The first match in the map's iteration order wins when several profiles declare the
		// phase.
		for (Map.Entry<String, QuestNPCProfile> e : profiles.entrySet()) {
			QuestDialogEntry q = entry(e.getValue(), questId);
			// An entry whose requested phase is empty does not count, and the scan goes on.
			if (q != null && phase(q, phase) != null) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * The dialog entry a profile has for {@code questId}, or null.
	 *
	 * @param p       the profile to scan
	 * @param questId the quest to look up
	 * @return the matching entry, or null
	 */
	static QuestDialogEntry entry(QuestNPCProfile p, String questId) {
		if (p == null || p.quests == null || questId == null) {
			return null;
		}
		for (QuestDialogEntry q : p.quests) {
			// Null entries are skipped; the first entry with the id wins and any later duplicates
			// are never seen.
			if (q != null && questId.equals(q.questId)) {
				return q;
			}
		}
		return null;
	}

	/**
	 * Reads one phase off an entry.
	 *
	 * @param q     the entry
	 * @param phase {@link #OFFER}, {@link #ACTIVE} or {@link #COMPLETE}
	 * @return the dialog, or null when the slot is empty (or {@code q} is null)
	 */
	static DialogDef phase(QuestDialogEntry q, String phase) {
		if (q == null) {
			return null;
		}
		// A null phase throws here, because switching on a null String throws; an unknown phase
		// gives null.
		return switch (phase) {
			case OFFER -> q.offer;
			case ACTIVE -> q.active;
			case COMPLETE -> q.complete;
			default -> null;
		};
	}

	/**
	 * Writes one phase onto an entry.
	 *
	 * @param q     the entry to mutate
	 * @param phase {@link #OFFER}, {@link #ACTIVE} or {@link #COMPLETE}
	 * @param def   the dialog to set, or null to clear the slot
	 */
	static void setPhase(QuestDialogEntry q, String phase, DialogDef def) {
		// An unknown phase is ignored; q must not be null.
		switch (phase) {
			case OFFER -> q.offer = def;
			case ACTIVE -> q.active = def;
			case COMPLETE -> q.complete = def;
			default -> { }
		}
	}

	/**
	 * The entry for {@code questId} on {@code p} — added (along with the quests
	 * list) when absent.
	 *
	 * @param p       the profile to mutate
	 * @param questId the quest to look up or create
	 * @return the existing or newly-added entry
	 */
	static QuestDialogEntry ensureEntry(QuestNPCProfile p, String questId) {
		QuestDialogEntry q = entry(p, questId);
		if (q != null) {
			return q;
		}
		// Reaching this point requires p to be non-null, since entry returns null for a null
		// profile.
		if (p.quests == null) {
			p.quests = new ArrayList<>();
		}
		q = new QuestDialogEntry();
		q.questId = questId;
		p.quests.add(q);
		return q;
	}

	/**
	 * Removes the named phases for {@code questId} from {@code p} and returns them
	 * (null where a slot was empty).
	 *
	 * @param p       the profile to mutate
	 * @param questId the quest whose slots to drain
	 * @param phases  the phases to drain, in capture order
	 * @return one entry per requested phase — the dialog or null
	 */
	static List<DialogDef> take(QuestNPCProfile p, String questId, String... phases) {
		List<DialogDef> out = new ArrayList<>();
		QuestDialogEntry q = entry(p, questId);
		if (q == null) {
			return out;
		}
		for (String ph : phases) {
			// The value is read before its slot is cleared, so the returned list holds the old
			// dialog.
			out.add(phase(q, ph));
			setPhase(q, ph, null);
		}
		// drop a fully-emptied entry
		if (q.offer == null && q.active == null && q.complete == null) {
			p.quests.remove(q);
		}
		return out;
	}

	/**
	 * Writes {@code defs} onto the named phases of {@link #ensureEntry}. Null
	 * entries in {@code defs} leave their phase untouched.
	 *
	 * @param p       the target profile
	 * @param questId the quest to write to
	 * @param defs    the dialogs to land, index-parallel to {@code phases}
	 * @param phases  the phases they land on
	 */
	static void put(QuestNPCProfile p, String questId, List<DialogDef> defs, String... phases) {
		// The entry is created even when every def is null, leaving an empty entry behind.
		QuestDialogEntry q = ensureEntry(p, questId);
		// Extra phases or defs beyond the shorter list are ignored.
		for (int i = 0; i < phases.length && i < defs.size(); i++) {
			// Because of this check, put cannot clear a slot; use setPhase with null to clear one.
			// A take-then-put keeps the target's slots where the source slot was empty.
			if (defs.get(i) != null) {
				setPhase(q, phases[i], defs.get(i));
			}
		}
	}

	/**
	 * Whether a phase slot is filled.
	 *
	 * @param p       the profile to inspect (may be null)
	 * @param questId the quest to look up
	 * @param phase   {@link #OFFER}, {@link #ACTIVE} or {@link #COMPLETE}
	 * @return true when the slot holds a dialog
	 */
	static boolean hasPhase(QuestNPCProfile p, String questId, String phase) {
		// A null profile or a missing entry reads as false.
		return phase(entry(p, questId), phase) != null;
	}
}
