package com.draterel.quests.ui.qprofile;

import java.util.List;

/**
 * One "Test dialog" walk. Immutable: every step returns a new run.
 *
 * @param questId      null in the quest-selection window.
 * @param window       non-empty only in the quest-selection window.
 * @param end          non-null once the walk has ended.
 * @param offerButtons true while the Accept/Decline buttons are shown.
 */
public record TestRun(String citizenId, String questId, Phase phase, int node, String who,
                      List<String> window, ActionSpec end, boolean offerButtons) {

    /**
     * List.copyOf detaches the run from the caller's list, so later edits don't leak in. It also
     * rejects a null list or null elements, so pass List.of() instead of null.
     */
    public TestRun {
        window = List.copyOf(window);
    }

    public static TestRun dialog(String citizenId, String questId, Phase phase, String who) {
        return new TestRun(citizenId, questId, phase, 0, who, List.of(), null, false);
    }

    public static TestRun window(String citizenId, List<String> quests, String who) {
        return new TestRun(citizenId, null, null, 0, who, quests, null, false);
    }

    /** True for the quest-selection stream. */
    public boolean isWindow() {
        // A run needs both a null phase and a non-empty list to count as a window. window() with
        // an empty list gives a run that is neither a window nor a phased dialog.
        return phase == null && !window.isEmpty();
    }

    public boolean ended() {
        return end != null;
    }

    /** A quest chosen in the selection window: play its offer next. */
    public TestRun pickQuest(String quest) {
        return new TestRun(citizenId, quest, Phase.OFFER, 0, who, List.of(), null, false);
    }

    /** Replay the same stream from node 0. */
    public TestRun again() {
        return new TestRun(citizenId, questId, phase, 0, who, window, null, false);
    }

    /** "Continue" on a plain line. */
    public TestRun next(ProfileDialog d) {
        // An index with no node ends the walk with no action.
        ProfileDialog.Node n = d.node(node);
        if (n == null) {
            return end(ActionSpec.NONE);
        }
        // Phases with an implicit accept show the Accept/Decline buttons before ending.
        if (d.implicitAccept(phase) && !offerButtons) {
            return new TestRun(citizenId, questId, phase, node, who, window, null, true);
        }
        if (d.simple()) {
            return end(ActionSpec.parse(n.macro()));
        }
        return go(d, n.next(), n.macro());
    }

    /** Answer with choice {@code index}. */
    public TestRun answer(ProfileDialog d, int index) {
        // While the buttons are up, index 0 means Accept and any other index means Decline.
        if (offerButtons) {
            // Accept starts the quest, Decline ends without action.
            return end(index == 0 ? ActionSpec.of(ActionSpec.Kind.START) : ActionSpec.NONE);
        }
        ProfileDialog.Choice c = d.choice(node, index);
        if (c == null) {
            return this; // no such choice: no change
        }
        return go(d, c.next(), c.macro());
    }

    private TestRun go(ProfileDialog d, String next, String macro) {
        // A next id that names no node (including null) ends the walk with the macro's action.
        // Moving to a node always hides the buttons.
        int j = d.indexOf(next);
        if (j >= 0) {
            return new TestRun(citizenId, questId, phase, j, who, window, null, false);
        }
        return end(ActionSpec.parse(macro));
    }

    private TestRun end(ActionSpec action) {
        // Ending keeps the node, so the last frame's lines stay on screen.
        return new TestRun(citizenId, questId, phase, node, who, window, action, false);
    }
}
