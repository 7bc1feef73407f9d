package com.draterel.quests.citizen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Klassifizierung von Aktions-Strings als reine Logik. Konsolenbefehle eines
 * Profils werden gesammelt, damit Änderungen daran erkannt werden können.
 */
public final class ProfileActions {

    public static final String START = "start_quest";
    public static final String COMPLETE = "complete_quest";
    public static final String CLAIM = "claim_quest";

    /** set_fact — Verb der Fakt-Aktion. */
    private static final String SET_FACT = "set_fact";
    /**
     * Only this colon form is built by setFact. factValue also accepts the form with a space.
     */
    public static final String SET_FACT_PREFIX = "set_fact:";

    public enum Kind {
        NONE,
        START,
        COMPLETE,
        /** set_fact:NAME=WERT */
        SET_FACT,
        CONSOLE
    }

    private ProfileActions() {
    }

    /** Klassifiziert einen Aktions-String. Unbekannte/konsolenartige Verben
     *  zählen als {@link Kind#CONSOLE}. */
    public static Kind kind(String action) {
        // Null, empty and whitespace-only actions all give NONE, so they are never collected as
        // console commands.
        if (action == null || action.isBlank()) return Kind.NONE;
        String a = action.trim();
        // The quest verbs match exactly and case-sensitively after trimming. Only set_fact is
        // matched regardless of case.
        if (START.equals(a)) return Kind.START;
        if (COMPLETE.equals(a) || CLAIM.equals(a)) return Kind.COMPLETE;
        // This is checked before the CONSOLE fallback, so a set_fact action never counts as a
        // console command.
        if (isFactAction(a)) return Kind.SET_FACT;
        return Kind.CONSOLE;
    }

    /** Aktions-String für ein set_fact-Ziel bauen — Form
     *  {@code set_fact:NAME=WERT}. */
    public static String setFact(String value) {
        // A null value gives "set_fact:" with nothing after it. kind() still classifies that as
        // SET_FACT.
        return SET_FACT_PREFIX + (value == null ? "" : value.trim());
    }

    /** Kanonischer Wert eines set_fact-Ziels: Form
     *  {@code NAME=WERT}; die Form {@code set_fact NAME WERT}
     *  (Leerzeichen statt Doppelpunkt) wird auf denselben kanonischen Wert
     *  normalisiert. Kein set_fact-Aktions-String → {@code null}. */
    public static String factValue(String action) {
        if (action == null || !isFactAction(action.trim())) return null;
        // The verb is cut off by length, so mixed-case forms like "SET_FACT:a=1" work too.
        String rest = action.trim().substring(SET_FACT.length()).trim();
        if (rest.startsWith(":")) rest = rest.substring(1).trim();
        // Only the first space becomes '=' and only when there is no '='. For example, "set_fact
        // hero done" and "set_fact:hero done" both give "hero=done", while "a=b c" stays
        // unchanged.
        if (rest.indexOf('=') < 0) {
            int space = rest.indexOf(' ');
            if (space > 0) rest = rest.substring(0, space) + "=" + rest.substring(space + 1).trim();
        }
        return rest;
    }

    private static boolean isFactAction(String trimmed) {
        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith(SET_FACT_PREFIX) || lower.startsWith(SET_FACT + " ");
    }

    public static boolean isConsole(String action) {
        return kind(action) == Kind.CONSOLE;
    }

    /** Alle Konsolenbefehl-Aktions-Strings eines Profils —
     *  Vergleichs-/Anzeigebasis. Aktions-Typen, die keine Konsolenbefehle feuern,
     *  werden ausgelassen. */
    public static List<String> consoleCommands(QuestNPCProfile profile) {
        List<String> out = new ArrayList<>();
        if (profile == null) return out;
        if (profile.quests != null) {
            for (QuestNPCProfile.QuestDialogEntry e : profile.quests) {
                if (e == null) continue;
                collect(out, e.offer);
                collect(out, e.active);
                collect(out, e.complete);
            }
        }
        if (profile.defaultDialog != null) collectNodes(out, profile.defaultDialog.nodes);
        if (profile.notReadyDialog != null) collectNodes(out, profile.notReadyDialog.nodes);
        return out;
    }

    /** Hat sich die Konsolenbefehl-Menge von before nach after geändert?
     *  Reihenfolge-unabhängig (multiset). */
    public static boolean consoleChanged(QuestNPCProfile before, QuestNPCProfile after) {
        List<String> a = consoleCommands(before);
        List<String> b = consoleCommands(after);
        // Both lists are new, so sorting them in place changes no profile. Sorting makes the
        // comparison ignore order but still count duplicates.
        a.sort(null);
        b.sort(null);
        return !Objects.equals(a, b);
    }

    private static void collect(List<String> out, QuestNPCProfile.DialogDef def) {
        if (def == null) return;
        // Trimming means that whitespace-only edits around a command do not count as a change.
        if (isConsole(def.action)) out.add(def.action.trim());
        collectNodes(out, def.nodes);
    }

    private static void collectNodes(List<String> out, List<QuestNPCProfile.DialogNodeDef> nodes) {
        if (nodes == null) return;
        for (QuestNPCProfile.DialogNodeDef n : nodes) {
            if (n == null) continue;
            if (isConsole(n.macro)) out.add(n.macro.trim());
            if (n.choices == null) continue;
            for (QuestNPCProfile.ChoiceDef c : n.choices) {
                if (c != null && isConsole(c.macro)) out.add(c.macro.trim());
            }
        }
    }
}
