package com.draterel.quests.ui.qadmin.editor;

import com.draterel.quests.localization.QuestLocalization;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.editor.model.ObjectiveTypes;
import com.draterel.quests.ui.qadmin.editor.model.Targets;

import java.util.Locale;

/**
 * Renders an objective target for display — the name, the wildcard words, and the item
 * icon.
 */
final class TargetNames {

    private TargetNames() {}

    /** The display name for a target, by every wildcard and source the picker can set. */
    static String name(Ed e, ObjectiveTypes.Picker picker, String t) {
        // Null or blank targets render as nothing rather than as a placeholder word.
        if (t == null || t.isBlank()) return "";
        // Lowercased with the ROOT locale so wildcard matching does not depend on the server's
        // default locale.
        return switch (t.toLowerCase(java.util.Locale.ROOT)) {
            case "any" -> e.t("qadmin.editor.gl.any");
            case "any_mob" -> e.t("qadmin.editor.gl.any_mob");
            // The bare "player" target gets the same label as "any_player".
            case "any_player", "player" -> e.t("qadmin.editor.gl.any_player");
            case "total" -> e.t("qadmin.editor.gl.total");
            case "@consumable" -> e.t("qadmin.editor.gl.consumable");
            default -> {
                // Groups and patterns are tested before the picker-specific sources, so a group id
                // never reaches the NPC or item lookups.
                if (Targets.isGroup(t)) yield e.t("qadmin.editor.gl.group_name", Targets.groupName(t));
                if (Targets.isPattern(t)) yield e.t("qadmin.editor.gl.pattern_name", t);
                if (picker == ObjectiveTypes.Picker.NPC) yield e.npcName(t);
                if (picker == ObjectiveTypes.Picker.CAUSE) yield cause(e, t);
                // A known item or block id gets its item name; anything else the target name.
                if ((picker == ObjectiveTypes.Picker.ITEM || picker == ObjectiveTypes.Picker.BLOCK)
                    && e.itemExists(t)) yield e.itemName(t);
                // Any failure in the localization lookup, or a blank result, falls back to the raw
                // target id.
                try {
                    String n = QuestLocalization.getTargetName(t, e.shortLang());
                    yield n != null && !n.isBlank() ? n : t;
                } catch (RuntimeException ex) {
                    yield t;
                }
            }
        };
    }

    /** The item icon for a target — a valid id shows its art, a trailing-star pattern its
     *  first match, a group, tag or wildcard none. */
    static String icon(ObjectiveTypes.Picker picker, String t) {
        // Only item and block targets can have art. A null target, or any other picker, gives no
        // icon.
        if (t == null || (picker != ObjectiveTypes.Picker.ITEM && picker != ObjectiveTypes.Picker.BLOCK)) return null;
        if (Targets.isGroup(t) || t.startsWith("@") || Targets.isWildcard(t)) return null;
        return t.endsWith("*") ? Items.firstMatching(t) : Items.valid(t);
    }

    static String cause(Ed e, String t) {
        String k = t.toLowerCase(java.util.Locale.ROOT);
        if (k.equals("any")) return e.t("qadmin.editor.gl.any");
        if (k.equals("source:entity")) return e.t("qadmin.editor.cause.entity");
        if (k.equals("source:environment")) return e.t("qadmin.editor.cause.environment");
        // The lookup key is the lowercased cause. A result equal to the key itself counts as
        // untranslated and shows the raw id.
        String key = "qadmin.editor.cause." + k;
        String v = e.t(key);
        return v != null && !v.equals(key) ? v : t;
    }
}
