/*
 * Checks PhaseSelector.select, which takes a citizen's profile, parsed by Gson, and a player
 * State, and returns a phase with either one quest entry and its dialog or a list of available
 * quests. The tests pin the cases in turn. A finished active quest with a complete dialog gives
 * COMPLETE even while offers exist. Several offers give SELECTION and one gives OFFER, and a
 * running quest gives ACTIVE. Otherwise NOT_READY applies while quests remain, then DEFAULT, then
 * NONE.
 */
package com.draterel.quests.citizen;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class PhaseSelectorTest {

    /** Three quests, b first by priority; c needs a; a has no complete dialog. */
    static final String PROFILE = """
            {"citizenId":"finn","quests":[
             {"questId":"a","priority":5,"offer":{"lines":["A?"]},"active":{"lines":["A..."]}},
             {"questId":"b","priority":1,"offer":{"lines":["B?"]},"active":{"lines":["B..."]},"complete":{"lines":["B!"]}},
             {"questId":"c","priority":9,"requires":["a"],"offer":{"lines":["C?"]}}],
             "notReadyDialog":{"lines":["Not yet."]},"defaultDialog":{"lines":["Hello."]}}""";

    /** Quest states by set; every quest may start unless it is blocked. */
    static class Player implements PhaseSelector.State {
        /**
         * The completed set answers both completedForStart and hasCompleted, so adding one id
         * changes both answers. canStart is true for every quest not in blocked.
         */
        final Set<String> active = new HashSet<>(), done = new HashSet<>(), completed = new HashSet<>(), blocked = new HashSet<>();
        public boolean active(String q) { return active.contains(q); }
        public boolean allObjectivesDone(String q) { return done.contains(q); }
        public boolean completedForStart(String q) { return completed.contains(q); }
        public boolean canStart(String q) { return !blocked.contains(q); }
        public boolean hasCompleted(String q) { return completed.contains(q); }
    }

    static QuestNPCProfile profile() { return new Gson().fromJson(PROFILE, QuestNPCProfile.class); }

    @Test
    void offersComeInPriorityOrderOnlyWhenStartableAndUnlocked() {
        Player p = new Player();
        PhaseSelector.Selection s = PhaseSelector.select(profile(), p);
        assertEquals(PhaseSelector.SELECTION, s.phase());
        // Quest c requires a, which is not completed, so only a and b are offered. b (priority 1)
        // comes before a (priority 5), so a lower number is offered first. Two offers give
        // SELECTION with a list rather than a single entry.
        assertEquals(List.of("b", "a"), s.available().stream().map(e -> e.questId).toList());
        p.blocked.add("b");
        s = PhaseSelector.select(profile(), p);
        // With b blocked only a is left, and a single offer gives OFFER with the entry and that
        // quest's offer dialog.
        assertEquals(PhaseSelector.OFFER, s.phase());
        assertEquals("a", s.entry().questId);
        assertEquals("A?", s.dialog().lines.get(0));
        // Once a is done, c (which requires it) is the only offer left.
        p.completed.add("a");
        // Completed a is no longer offered, and b is still blocked.
        assertEquals("c", PhaseSelector.select(profile(), p).entry().questId);
    }

    @Test
    void aFinishedActiveQuestWinsOverOffersButOnlyWithACompleteDialog() {
        Player p = new Player();
        p.active.add("b"); p.done.add("b");
        PhaseSelector.Selection s = PhaseSelector.select(profile(), p);
        // b is active with all objectives done and has a complete dialog, so COMPLETE is chosen
        // even though a is still startable and would otherwise be offered.
        assertEquals(PhaseSelector.COMPLETE, s.phase());
        assertEquals("B!", s.dialog().lines.get(0));
        // a has no complete dialog: finished, it still plays as active once nothing is offered.
        p.active.clear(); p.active.add("a"); p.done.add("a"); p.completed.add("b");
        // Now b is completed and c still waits on a, which is active but not completed, so nothing
        // is offered.
        s = PhaseSelector.select(profile(), p);
        assertEquals(PhaseSelector.ACTIVE, s.phase());
        assertEquals("a", s.entry().questId);
    }

    @Test
    void withNothingToOfferOrRunTheNotReadyThenDefaultDialogSpeaks() {
        Player p = new Player();
        p.blocked.addAll(List.of("a", "b", "c"));
        QuestNPCProfile profile = profile();
        PhaseSelector.Selection s = PhaseSelector.select(profile, p);
        // Every quest is blocked and none is active, so NOT_READY applies. assertSame requires the
        // profile's own dialog object, not a copy.
        assertEquals(PhaseSelector.NOT_READY, s.phase());
        assertSame(profile.notReadyDialog, s.simple());
        // Everything done: no quest is pending, so the default dialog speaks.
        p.completed.addAll(List.of("a", "b", "c"));
        // The quests are still in blocked, but all are completed, so DEFAULT replaces NOT_READY.
        assertEquals(PhaseSelector.DEFAULT, PhaseSelector.select(profile, p).phase());
        profile.defaultDialog = null;
        // Without a default dialog, and even with a null profile, the result is NONE rather than
        // an exception.
        assertEquals(PhaseSelector.NONE, PhaseSelector.select(profile, p).phase());
        assertEquals(PhaseSelector.NONE, PhaseSelector.select(null, p).phase());
    }
}
