package com.draterel.quests.citizen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Die zentrale Phasen-Auswahl eines NPC-Profils.
 *
 * Reine Logik, keine Hytale-/Service-Abhängigkeit — der Quest-Zustand kommt als
 * {@link State} dazu. Dadurch ist die Auswahl vollständig unit-testbar.
 */
public final class PhaseSelector {

    public static final String COMPLETE = "complete";
    public static final String OFFER = "offer";
    public static final String SELECTION = "selection";
    public static final String ACTIVE = "active";
    public static final String NOT_READY = "not_ready";
    public static final String DEFAULT = "default";
    public static final String NONE = "none";

    /** Spieler-Quest-Zustand, den die Auswahl braucht. */
    public interface State {
        boolean active(String questId);
        /** alle Ziele auf dem Spieler erledigt */
        boolean allObjectivesDone(String questId);
        /** gilt als erledigt und wird daher nicht mehr angeboten */
        boolean completedForStart(String questId);
        /** Startbedingungen der Quest erfüllt */
        boolean canStart(String questId);
        /** abgeschlossen — Signal für Vorbedingungen */
        boolean hasCompleted(String questId);
    }

    /** Gewählte Phase + gewählter Dialog (nullable, wenn {@code simple} gesetzt). */
    public record Selection(String phase, QuestNPCProfile.QuestDialogEntry entry,
                            List<QuestNPCProfile.QuestDialogEntry> available,
                            QuestNPCProfile.SimpleDialog simple) {

        /** Für phasengewählte Einträge: der zur Phase gehörende Dialog (kann null sein). */
        public QuestNPCProfile.DialogDef dialog() {
            // Entry is null for SELECTION, NOT_READY, DEFAULT and NONE. Those carry their text in
            // available or simple, so they have no DialogDef here.
            if (entry == null) return null;
            return switch (phase) {
                case COMPLETE -> entry.complete;
                case OFFER -> entry.offer;
                case ACTIVE -> entry.active;
                default -> null;
            };
        }
    }

    private PhaseSelector() {
    }

    /**
     * Interaktions-Auswahl: 1. COMPLETE wenn eine AKTIVE Quest vollständig erledigt
     * ist → 2. offenes Angebot (genau 1 → OFFER; 2+ → {@code SELECTION})
     * → 3. ACTIVE wenn eine Quest läuft → 4. NOT_READY, wenn eine Quest weder
     * erledigt noch aktiv ist, aber nicht angeboten wird → 5. DEFAULT → NONE.
     */
    public static Selection select(QuestNPCProfile profile, State s) {
        // A null profile gives NONE without asking the state.
        if (profile == null) return new Selection(NONE, null, List.of(), null);
        List<QuestNPCProfile.QuestDialogEntry> sorted = sorted(profile);
        // Without quest state only the default dialog can be chosen. Steps 1 to 4 all need the
        // state.
        if (s == null) return fallbackDefault(profile);

        // 1. COMPLETE: aktive Quest mit vollständigem Füllstand.
        for (QuestNPCProfile.QuestDialogEntry e : sorted) {
            // An entry without a complete dialog is skipped even when its quest is ready, so a
            // later entry or a later step can win.
            if (s.active(e.questId) && e.complete != null && s.allObjectivesDone(e.questId)) {
                return new Selection(COMPLETE, e, List.of(), null);
            }
        }

        // 2. OFFER.
        List<QuestNPCProfile.QuestDialogEntry> available = available(sorted, s);
        // The first match in each step is the lowest priority value, because every loop walks the
        // sorted list.
        if (available.size() == 1) {
            return new Selection(OFFER, available.get(0), List.of(), null);
        }
        if (available.size() > 1) {
            // The list is copied so the selection cannot change later. Entry stays null because
            // the player still has to choose.
            return new Selection(SELECTION, null, List.copyOf(available), null);
        }

        // 3. ACTIVE: eine laufende Quest ohne vollständigen Füllstand.
        for (QuestNPCProfile.QuestDialogEntry e : sorted) {
            // This also catches a finished quest whose entry has no complete dialog. Such a quest
            // shows ACTIVE instead of COMPLETE.
            if (e.active != null && s.active(e.questId)) {
                return new Selection(ACTIVE, e, List.of(), null);
            }
        }

        // 4. NOT_READY: die erste Quest, die weder erledigt noch aktiv ist, wird
        //    (noch) nicht angeboten. Leere notReadyDialog-Zeilen → naechste Stufe.
        for (QuestNPCProfile.QuestDialogEntry e : sorted) {
            // Only the first entry that is neither completed nor active is looked at. That entry
            // may be blocked by requires, by canStart, or by having no offer. If the profile has
            // no not-ready text, the loop stops and later entries are not checked.
            if (!s.completedForStart(e.questId) && !s.active(e.questId)) {
                if (profile.notReadyDialog != null && profile.notReadyDialog.hasContent()) {
                    return new Selection(NOT_READY, null, List.of(), profile.notReadyDialog);
                }
                break;
            }
        }

        // 5. DEFAULT 6. NONE
        return fallbackDefault(profile);
    }

    /** Offene Angebote (für SELECTION-Popup + Kategorie), priority-aufsteigend. */
    public static List<QuestNPCProfile.QuestDialogEntry> available(QuestNPCProfile profile, State s) {
        return (profile == null || s == null) ? List.of() : available(sorted(profile), s);
    }

    private static List<QuestNPCProfile.QuestDialogEntry> available(
            List<QuestNPCProfile.QuestDialogEntry> sorted, State s) {
        List<QuestNPCProfile.QuestDialogEntry> out = new ArrayList<>();
        for (QuestNPCProfile.QuestDialogEntry e : sorted) {
            // An entry without an offer dialog is never offered, even when its quest could start.
            if (e.offer == null) continue;
            if (s.active(e.questId)) continue;
            if (s.completedForStart(e.questId)) continue;
            if (!requiresMet(e.requires, s)) continue;
            if (!s.canStart(e.questId)) continue;
            out.add(e);
        }
        return out;
    }

    private static List<QuestNPCProfile.QuestDialogEntry> sorted(QuestNPCProfile p) {
        List<QuestNPCProfile.QuestDialogEntry> sorted = new ArrayList<>();
        if (p.quests != null) {
            for (QuestNPCProfile.QuestDialogEntry e : p.quests) {
                // Null entries and entries without questId are dropped, so State is never asked
                // about a null id.
                if (e != null && e.questId != null) sorted.add(e);
            }
        }
        // List.sort is stable, so entries with equal priority keep their file order.
        sorted.sort(Comparator.comparingInt(q -> q.priority));
        return sorted;
    }

    private static Selection fallbackDefault(QuestNPCProfile p) {
        if (p.defaultDialog != null && p.defaultDialog.hasContent()) {
            return new Selection(DEFAULT, null, List.of(), p.defaultDialog);
        }
        return new Selection(NONE, null, List.of(), null);
    }

    /** Vorbedingungen: alle genannten Quests laut {@link State#hasCompleted} abgeschlossen. */
    private static boolean requiresMet(List<String> requires, State s) {
        // A null or empty requires list always counts as met. Null names inside the list are
        // ignored.
        if (requires == null) return true;
        for (String q : requires) {
            if (q != null && !s.hasCompleted(q)) return false;
        }
        return true;
    }
}
