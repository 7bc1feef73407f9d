package com.draterel.quests.ui.qadmin.editor.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Die Tabelle der Reward-Typen mit ihren Eigenschaften fuer den Editor.
 * Neuer Inhalt = neue Zeile.
 */
public final class RewardTypes {

    /** Wie das optionale value-Feld gemeint ist: der Typ verrät es selbst. */
    public enum Value {
        /** keines */
        NONE,
        /** Item-Id */
        ITEM,
        /** Waehrung */
        CURRENCY,
        /** Lootbag */
        LOOTBAG,
        /** Achievement-Id */
        ACHIEVEMENT,
        /** Skill-Id */
        SKILL,
        /** Command-Text */
        COMMAND
    }

    /**
     * Ein Reward-Typ mit seinen Eigenschaften.
     *
     * @param id         Typ-Id
     * @param amount     traegt der Typ eine Menge?
     * @param factor     wird die Menge mit dem Spieler-Faktor gerechnet?
     * @param value      wie das value-Feld gemeint ist
     * @param plugin     XP-Plugin ("" = keiner)
     * @param defAmount  Default beim Anlegen
     */
    public record Type(String id, boolean amount, boolean factor,
                       Value value, String plugin, int defAmount) {

        /** Uebersetzungsschluessel fuer den Anzeigenamen. */
        public String labelKey() {
            // The id goes into the key unchanged, so a label key must exist for every row in the
            // table.
            return "qadmin.editor.rw.type." + id;
        }

        /** XP-Typ? (hat ein Plugin) */
        public boolean isXp() {
            // An empty plugin string marks a non-XP type, so plugin must never be null.
            return !plugin.isEmpty();
        }
    }

    /**
     * LinkedHashMap keeps the insertion order, and all() returns that order. Reordering the add()
     * rows reorders the editor list.
     */
    private static final Map<String, Type> TYPES = new LinkedHashMap<>();

    static {
        //          id                 amt   fct   value              plugin             def
        add("quest_tokens",          true, true,  Value.NONE,        "",                5);
        // These ids must match the string cases in RewardMath.base/write. A new type with an
        // amount needs a case there, or its amount reads as 0.
        add("item",                  true, true,  Value.ITEM,        "",                1);
        add("currency",              true, true,  Value.CURRENCY,    "",                100);
        add("lootbag",               false, false, Value.LOOTBAG,     "",                0);
        add("mmo_xp",                true, true,  Value.SKILL,       "MMOSkillTree",    100);
        add("rpg_xp",                true, true,  Value.NONE,        "RPGLeveling",     100);
        add("endless_xp",            true, true,  Value.NONE,        "EndlessLeveling", 100);
        add("leveling_xp",           true, true,  Value.NONE,        "LevelingCore",    100);
        add("title",                 false, false, Value.ACHIEVEMENT, "",                0);
        add("achievement",           false, false, Value.ACHIEVEMENT, "",                0);
        add("command",               false, false, Value.COMMAND,     "",                0);
    }

    private RewardTypes() {}

    private static void add(String id, boolean amount, boolean factor,
                            Value value, String plugin, int def) {
        // A duplicate id replaces the earlier row's values but keeps that row's original position.
        TYPES.put(id, new Type(id, amount, factor, value, plugin, def));
    }

    /** Alle Typen, in Eintragungs-Reihenfolge. */
    public static List<Type> all() {
        // The result is an unmodifiable snapshot, so callers cannot change the table through it.
        return List.copyOf(TYPES.values());
    }

    /** Der Typ fuer die Id — oder null bei einer Id, die die Tabelle nicht kennt. */
    public static Type of(String id) {
        return id == null ? null : TYPES.get(id);
    }

    public static boolean known(String id) {
        return of(id) != null;
    }

    /** Token-Fallback je Typ; 0 = kein Fallback. */
    public static int fallbackTokens(String id) {
        // A null id maps to "" because switching on a null String throws a NullPointerException.
        return switch (id == null ? "" : id) {
            case "title" -> 25;
            case "achievement" -> 15;
            case "lootbag" -> 30;
            default -> 0;
        };
    }
}
