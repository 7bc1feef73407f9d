package com.draterel.quests.ui.qadmin.editor.model;

import java.util.Locale;

/**
 * Die sechs Editor-Karten, jeweils mit ihrer Selektions-Id und ihrem
 * UI-Dokument.
 */
public enum Section {

    BASICS("basics", "QaEditorBasics.ui"),

    TEXTS("texts", "QaEditorTexts.ui"),

    OBJECTIVES("objectives", "QaEditorGoals.ui"),

    REWARDS("rewards", "QaEditorRewards.ui"),

    FLOW("flow", "QaEditorFlow.ui"),

    NPC("npc", "QaEditorNpc.ui");

    private final String id;
    private final String document;

    Section(String id, String document) {
        this.id = id;
        this.document = document;
    }

    /** Kleingeschriebene Selektions-Id. */
    public String id() {
        return id;
    }

    /** Dokumentpfad der Karte. */
    public String document() {
        // id() returns the bare id, while this method returns the full path with the folder
        // prefix.
        return "Pages/QuestAdmin/" + document;
    }

    /** I18n-Schluessel fuer das Label. */
    public String labelKey() {
        return "qadmin.editor.sec." + id;
    }

    /** Id -> Section; unbekannte/leere Ids liefern Basics. */
    public static Section of(String id) {
        if (id != null) {
            // Locale.ROOT keeps matching independent of the server locale. For example, "Rewards"
            // matches rewards.
            String low = id.toLowerCase(Locale.ROOT);
            for (Section s : values()) {
                if (s.id.equals(low)) return s;
            }
        }
        // This method never returns null. A null, empty or unknown id falls back to BASICS.
        return BASICS;
    }

    /** Die Zielkarte fuer ein Feld anhand seines Namens; sonst Basics. */
    public static Section ofField(String field) {
        if (field == null || field.isBlank()) return BASICS;
        // Text fields are matched exactly. List fields use prefixes, so indexed paths such as
        // "objective:2" also match.
        if (field.equals("name") || field.equals("description")) return TEXTS;
        if (field.startsWith("objective")) return OBJECTIVES;
        if (field.startsWith("reward")) return REWARDS;
        if (field.startsWith("prerequisites") || field.equals("repeat")
                || field.equals("trigger") || field.equals("nextQuest")
                || field.equals("setsFact")) {
            return FLOW;
        }
        if (field.startsWith("npc")) return NPC;
        return BASICS;
    }

    /**
     * Der Listen-Index aus einem Feldpfad mit Index-Suffix
     * ("objective:2" -> 2, "reward:0" -> 0, "prerequisites:1" -> 1);
     * -1 wenn der Pfad keinen Index traegt.
     */
    public static int index(String field) {
        if (field == null) return -1;
        // Only the part after the first colon counts, so "reward:3:x" gives 3. "reward:" splits
        // into one part and gives -1. A negative suffix such as "reward:-2" is returned unchanged
        // as -2.
        String[] parts = field.split(":");
        if (parts.length < 2) return -1;
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
