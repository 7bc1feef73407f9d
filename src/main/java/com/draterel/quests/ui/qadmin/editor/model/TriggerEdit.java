package com.draterel.quests.ui.qadmin.editor.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.List;
import java.util.Locale;

/**
 * Aenderungen an QuestTriggern ueber eine Gson-Kopie: feldweise patchen
 * und ein neues Objekt zurueckgeben.
 */
public final class TriggerEdit {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Alle Adressfelder, die einen Ort tragen koennen. */
    private static final List<String> SLOTS = List.of(
            "zoneId", "npcId", "itemId", "questId", "blockId", "dialogId");

    /**
     * Die im Editor waehlbaren Trigger-Typen. NONE steht fuer "ohne Typ".
     *
     * @param stored die exakte Schreibweise in trigger.json
     */
    public enum Ui {
        /**
         * NONE has no stored string. withType() treats NONE as removing the trigger.
         */
        NONE(null, Kind.NONE),
        FIRST_JOIN("first_join", Kind.NONE),
        ZONE_ENTER("zone_enter", Kind.ZONE),
        NPC_INTERACT("npc_interact", Kind.NPC),
        QUEST_COMPLETE("quest_complete", Kind.QUEST),
        DIALOG_COMPLETE("dialog_complete", Kind.DIALOG),
        DIALOG_CHOICE("dialog_choice", Kind.DIALOG);

        private final String stored;
        private final Kind kind;

        Ui(String stored, Kind kind) {
            this.stored = stored;
            this.kind = kind;
        }

        /** Schreibweise fuer trigger.json; null = ohne Typ. */
        public String stored() {
            return stored;
        }

        public Kind kind() {
            return kind;
        }

        /** i18n-Label fuer den Select. */
        public String key() {
            return "qadmin.editor.trig." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Welches Feld den Ort traegt. */
    public enum Kind { NONE, ZONE, NPC, QUEST, DIALOG }

    private TriggerEdit() {}

    // ── Lesen ───────────────────────────────────────────────────────────

    /**
     * Die UI-Seite eines Triggers. Ohne Typ NONE, nicht waehlbare Typen
     * liefern null.
     */
    public static Ui type(QuestTrigger t) {
        // A missing or blank type is settled here, so getTriggerType is only reached when a type
        // string is set.
        if (t == null || t.getType() == null || t.getType().isBlank()) return Ui.NONE;
        return switch (t.getTriggerType()) {
            case FIRST_JOIN -> Ui.FIRST_JOIN;
            case ZONE_ENTER -> Ui.ZONE_ENTER;
            case NPC_INTERACT -> Ui.NPC_INTERACT;
            case QUEST_COMPLETE -> Ui.QUEST_COMPLETE;
            case DIALOG_COMPLETE -> Ui.DIALOG_COMPLETE;
            case DIALOG_CHOICE -> Ui.DIALOG_CHOICE;
            // Types the editor cannot select give null, which callers must tell apart from NONE.
            default -> null;
        };
    }

    /** Die Ortsangabe im typ-passenden Feld — mit Rueckfall auf target. */
    public static String target(QuestTrigger t) {
        if (t == null) return null;
        Ui ui = type(t);
        // For both an unselectable type and NONE, no slot is read, so the lookup falls through to
        // target.
        String slot = ui == null ? null : switch (ui.kind()) {
            case NONE -> null;
            case ZONE -> t.getZoneId();
            case NPC -> t.getNpcId();
            case QUEST -> t.getQuestId();
            case DIALOG -> t.getDialogId();
        };
        // A filled type slot takes precedence over target. Blank values count as absent.
        if (slot != null && !slot.isBlank()) return slot;
        String g = t.getTarget();
        return (g == null || g.isBlank()) ? null : g;
    }

    // ── Setzen ──────────────────────────────────────────────────────────

    /** Typ setzen; bei einem Typwechsel werden target und alle Ortsfelder geleert. */
    public static QuestTrigger withType(QuestTrigger t, Ui type) {
        // Choosing NONE or null gives null, meaning the trigger is removed rather than kept
        // without a type.
        if (type == null || type == Ui.NONE) return null;
        JsonObject o = tree(t);
        // The old type is read before the new one is written. Keeping the same type leaves target
        // and the location fields untouched.
        Ui old = type(t);
        o.addProperty("type", type.stored());
        if (old != type) {
            // All slots are cleared, not only the old kind's, so no stale location survives a type
            // change.
            o.remove("target");
            for (String s : SLOTS) o.remove(s);
        }
        return back(o);
    }

    /** Den Ort in target setzen; die typ-spezifischen Ortsfelder werden geleert. */
    public static QuestTrigger withTarget(QuestTrigger t, String target) {
        if (t == null) return null;
        JsonObject o = tree(t);
        // The slots must be cleared because target() prefers a filled slot. Otherwise the new
        // target would stay hidden.
        for (String s : SLOTS) o.remove(s);
        put(o, "target", target);
        return back(o);
    }

    /** Condition-String setzen oder entfernen. */
    public static QuestTrigger withCondition(QuestTrigger t, String condition) {
        if (t == null) return null;
        JsonObject o = tree(t);
        put(o, "condition", condition);
        return back(o);
    }

    /** Fakt setzen; leer entfernt setsFact samt setsFactValue. */
    public static QuestTrigger withSetsFact(QuestTrigger t, String fact) {
        if (t == null) return null;
        JsonObject o = tree(t);
        if (fact == null || fact.isBlank()) {
            o.remove("setsFact");
            o.remove("setsFactValue");
        } else {
            // Changing a fact that is still set leaves setsFactValue as it was.
            o.addProperty("setsFact", fact.trim());
        }
        return back(o);
    }

    /** Das Objective, das dieser Trigger erledigt, setzen oder entfernen. */
    public static QuestTrigger withCompletes(QuestTrigger t, String questObjective) {
        if (t == null) return null;
        JsonObject o = tree(t);
        put(o, "completesObjective", questObjective);
        return back(o);
    }

    private static void put(JsonObject o, String key, String value) {
        // A blank value removes the key entirely. Other values are stored trimmed.
        if (value == null || value.isBlank()) {
            o.remove(key);
        } else {
            o.addProperty(key, value.trim());
        }
    }

    private static JsonObject tree(QuestTrigger t) {
        if (t == null) return new JsonObject();
        // Round-tripping through a JSON tree produces a new object and leaves the input unchanged.
        // Fields Gson does not serialize, such as transient fields, are not carried over.
        JsonElement e = GSON.toJsonTree(t);
        // A tree that is not an object, such as JsonNull, is replaced by an empty object.
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static QuestTrigger back(JsonObject o) {
        return GSON.fromJson(o, QuestTrigger.class);
    }
}
