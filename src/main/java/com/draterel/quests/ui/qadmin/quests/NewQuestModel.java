package com.draterel.quests.ui.qadmin.quests;

import com.draterel.quests.admin.QuestTemplates;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Pure logic for the New Quest page: the wizard state, the auto-id (a name
 * writes the id live, a manual id overrides), id validity, uniqueness and
 * the suggestion for a taken id, the type-prefix rule and the
 * copy-existing-quest mode (new id derived from "&lt;old>_copy").
 */
public final class NewQuestModel {

    /**
     * Lowercase letters, digits and underscores only; the 64-character cap is checked separately
     * in check.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    /** The wizard's working state. */
    public record State(
            String template,        // template id; ignored while in copy mode
            String copyId,          // clone source id, or null
            String name,            // authoring-language display name
            String id,              // the manual id; used once idEdited
            boolean idEdited,       // a manual id stops the auto-fill
            String chapterId,       // story: chapter to attach to
            String deliverTo,       // delivery: target NPC citizenId
            boolean withNpc,        // copy mode: include the source's NPC start
            String copyQuery,       // copy source search
            boolean tried           // Create was pressed at least once
    ) {

        public static State fresh() {
            return new State(QuestTemplates.Template.DAILY_COLLECT.id(), null,
                    "", "", false, null, null, false, "", false);
        }

        /** Fresh state in copy mode for an existing quest. The name
         *  starts empty. */
        public static State copyOf(String questId) {
            return new State(QuestTemplates.Template.DAILY_COLLECT.id(),
                    questId, "", "", false, null, null, false, "", false);
        }

        /**
         * Picking a template leaves copy mode and drops the manual id flag, so the id goes back to
         * following the name.
         */
        public State withTemplate(String t) {
            return new State(t, null, name, id, false, chapterId, deliverTo,
                    withNpc, copyQuery, tried);
        }

        /**
         * Entering or leaving copy mode (null) also resets idEdited, so the id is re-derived from
         * the new source.
         */
        public State withCopy(String q) {
            return new State(template, q, name, id, false, chapterId, deliverTo,
                    withNpc, copyQuery, tried);
        }

        public State withName(String n) {
            return new State(template, copyId, n == null ? "" : n,
                    id, idEdited, chapterId, deliverTo, withNpc, copyQuery, tried);
        }

        /**
         * Any manual edit pins the id, even an empty one. Clearing the field then gives EMPTY
         * instead of resuming the auto-fill.
         */
        public State withId(String i) {
            return new State(template, copyId, name, i == null ? "" : i.trim(),
                    true, chapterId, deliverTo, withNpc, copyQuery, tried);
        }

        public State withChapter(String ch) {
            return new State(template, copyId, name, id, idEdited, ch,
                    deliverTo, withNpc, copyQuery, tried);
        }

        public State withDeliverTo(String npc) {
            return new State(template, copyId, name, id, idEdited, chapterId,
                    npc, withNpc, copyQuery, tried);
        }

        public State toggleNpc() {
            return new State(template, copyId, name, id, idEdited, chapterId,
                    deliverTo, !withNpc, copyQuery, tried);
        }

        public State withCopyQuery(String q) {
            return new State(template, copyId, name, id, idEdited, chapterId,
                    deliverTo, withNpc, q == null ? "" : q, tried);
        }

        public State markTried() {
            return new State(template, copyId, name, id, idEdited, chapterId,
                    deliverTo, withNpc, copyQuery, true);
        }

        public boolean isCopy() {
            return copyId != null;
        }
    }

    private NewQuestModel() {}

    /** Id prefix rule: daily/weekly/story are their own prefix, every
     *  other type is "side". */
    public static String typePrefix(String type) {
        // A null or unknown type falls through to "side".
        return "daily".equals(type) || "weekly".equals(type) || "story".equals(type)
                ? type : "side";
    }

    /** The live-derived id for the current state. Copy mode suggests
     *  from "&lt;old>_copy"; otherwise the name writes it with the type
     *  prefix, and no name gives an empty id. */
    public static String autoId(State s, String type, Predicate<String> taken) {
        if (s.isCopy()) {
            // Copy mode ignores the name and passes no prefix. For example, source "gather_wood"
            // seeds "gather_wood_copy".
            return QuestTemplates.suggestId(s.copyId() + "_copy", null, taken);
        }
        // A blank name yields "", which check reports as EMPTY.
        String seed = s.name() == null || s.name().isBlank() ? null : s.name();
        if (seed == null) {
            return "";
        }
        return QuestTemplates.suggestId(seed, typePrefix(type), taken);
    }

    /** The id actually used: the manual id once the admin edited it,
     *  the derived one while untouched. */
    public static String effectiveId(State s, String type, Predicate<String> taken) {
        return s.idEdited() ? s.id() : autoId(s, type, taken);
    }

    /** Id validity: empty / syntactically invalid / same as the current
     *  id / taken / free. current is null on the wizard. */
    public static IdState check(String id, String current, Predicate<String> taken) {
        if (id == null || id.isBlank()) {
            return IdState.EMPTY;
        }
        // Length is checked first, so a 65-character id is INVALID even if every character is
        // allowed.
        if (id.length() > 64 || !ID.matcher(id).matches()) {
            return IdState.INVALID;
        }
        // With current null, as on the wizard, SAME never results.
        if (id.equals(current)) {
            return IdState.SAME;
        }
        // A null predicate counts every id as free.
        return taken != null && taken.test(id) ? IdState.TAKEN : IdState.FREE;
    }

    /** A free alternative for a taken id. */
    public static String suggestion(String id, Predicate<String> taken) {
        return QuestTemplates.suggestId(id, null, taken);
    }

    /** Create needs a name (or a copy source) and a free id. */
    public static boolean canCreate(State s, String type, Predicate<String> taken) {
        boolean nameOk = s.isCopy() || (s.name() != null && !s.name().isBlank());
        // Same rule the view applies in render. Only FREE passes, because current is null and SAME
        // cannot occur.
        return nameOk && check(effectiveId(s, type, taken), null, taken) == IdState.FREE;
    }

    public enum IdState { EMPTY, INVALID, TAKEN, SAME, FREE }
}
