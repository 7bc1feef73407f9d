package com.draterel.quests.ui.qprofile;

import java.util.List;

/**
 * One finding for the list view: error or warning, a message key, its
 * arguments and a jump target. A click on an entry starts the jump.
 */
public record ProfileIssue(boolean error, String key, List<Object> args, ProfileIssue.Jump jump) {

    /** Keeps only an immutable copy of the args list. */
    public ProfileIssue {
        // List.copyOf throws on a null list or a null element, so args and every argument must be
        // non-null. Later changes to the caller's list do not show here.
        args = List.copyOf(args);
    }

    /** Everything the page needs to navigate to the affected place: tab,
     *  quest, dialog phase and node. {@code phase} is {@code null} for jumps
     *  to a tab only, {@code questId} is {@code null} for jumps to the
     *  general tabs. */
    public record Jump(String citizenId, Tab tab, String questId, Phase phase, int node) {

        /** A jump to a tab plus quest, without a dialog. */
        public static Jump tab(String citizenId, Tab tab, String questId) {
            return new Jump(citizenId, tab, questId, null, 0);
        }

        /** A jump to a dialog, always to that dialog's tab. */
        public static Jump dialog(String citizenId, String questId, Phase phase, int node) {
            // Entry phases open the quests tab, while any other phase or null opens the standard
            // tab. A negative node becomes 0.
            return new Jump(citizenId,
                    phase != null && phase.entry() ? Tab.QUESTS : Tab.STANDARD,
                    questId, phase, Math.max(0, node));
        }
    }

    /** The editor tabs. */
    public enum Tab {
        QUESTS("quests"), STANDARD("std"), PROXIMITY("prox");

        private final String id;

        Tab(String id) { this.id = id; }

        public String id() { return id; }

        /** The tab for an id; unknown ids give {@link #QUESTS}. */
        public static Tab parse(String id) {
            // A null id matches nothing and also falls back to QUESTS.
            for (Tab t : values()) if (t.id.equals(id)) return t;
            return QUESTS;
        }
    }
}
