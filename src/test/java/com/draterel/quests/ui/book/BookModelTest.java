/*
 * Checks BookModel, the static calculations behind the quest book screen. They cover a quest's
 * state, list order, buttons and note keys, progress numbers and bar widths, chip fitting, day
 * grouping of history entries, and tab, filter and rarity lookups. All inputs are plain values, so
 * no game objects are needed.
 */
package com.draterel.quests.ui.book;

import com.draterel.quests.ui.book.BookModel.Buttons;
import com.draterel.quests.ui.book.BookModel.DayGroup;
import com.draterel.quests.ui.book.BookModel.Main;
import com.draterel.quests.ui.book.BookModel.State;
import com.draterel.quests.ui.book.BookModel.Tab;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BookModelTest {

    @Test
    void stateFollowsActivityThenCompletionThenStartability() {
        // The first flag wins: when it is set, the second flag picks READY over ACTIVE. When it is
        // clear, the third gives COMPLETED, and otherwise the fourth decides NEW or LOCKED.
        assertEquals(State.READY, BookModel.state(true, true, false, false));
        assertEquals(State.ACTIVE, BookModel.state(true, false, true, true));
        assertEquals(State.COMPLETED, BookModel.state(false, false, true, true));
        assertEquals(State.NEW, BookModel.state(false, false, false, true));
        assertEquals(State.LOCKED, BookModel.state(false, false, false, false));
    }

    @Test
    void listsPutReadyFirstThenActiveThenNewKeepingConfigOrder() {
        record E(State s, int order) {}
        // States go READY, then ACTIVE, then NEW. Within a state the order key ascends, so ACTIVE
        // 2 comes before ACTIVE 5 whatever their list positions.
        List<E> sorted = BookModel.sortByStateThenOrder(
                List.of(new E(State.NEW, 1), new E(State.ACTIVE, 5), new E(State.READY, 9), new E(State.ACTIVE, 2)),
                E::s, E::order);
        assertEquals(List.of(new E(State.READY, 9), new E(State.ACTIVE, 2), new E(State.ACTIVE, 5), new E(State.NEW, 1)),
                sorted);
    }

    @Test
    void buttonsOnlyStartOrClaimInTheBook() {
        // NEW gives START with the first flag and ACCEPT_AT_NPC without it. READY gives CLAIM, or
        // CLAIM_AT_NPC when the third flag is set. LOCKED gives all three Buttons flags false even
        // when the first argument is true.
        assertEquals(new Buttons(Main.START, true, false, false), BookModel.buttons(State.NEW, true, false, false));
        assertEquals(Main.ACCEPT_AT_NPC, BookModel.buttons(State.NEW, false, true, false).main());
        assertEquals(new Buttons(Main.IN_PROGRESS, false, true, true), BookModel.buttons(State.ACTIVE, true, true, true));
        assertEquals(Main.CLAIM, BookModel.buttons(State.READY, false, false, false).main());
        assertEquals(Main.CLAIM_AT_NPC, BookModel.buttons(State.READY, false, false, true).main());
        assertEquals(new Buttons(Main.LOCKED, false, false, false), BookModel.buttons(State.LOCKED, true, false, false));
        // Only START and CLAIM are enabled, so every other main button only informs.
        for (Main m : Main.values()) {
            assertEquals(m == Main.START || m == Main.CLAIM, m.enabled(), m.name());
        }
    }

    @Test
    void noteKeysMatchTheDetailPaneBranches() {
        // For NEW, the first and third flags give new_reroll, the first alone new_npc, and none
        // new. READY with the second flag gives ready_npc. ACTIVE and LOCKED give their plain
        // names even with every flag set.
        assertEquals("new_reroll", BookModel.noteKey(State.NEW, true, false, true));
        assertEquals("new_npc", BookModel.noteKey(State.NEW, true, false, false));
        assertEquals("new", BookModel.noteKey(State.NEW, false, false, false));
        assertEquals("ready_npc", BookModel.noteKey(State.READY, false, true, false));
        assertEquals("active", BookModel.noteKey(State.ACTIVE, true, true, true));
        assertEquals("locked", BookModel.noteKey(State.LOCKED, true, true, true));
    }

    @Test
    void progressAndFillMath() {
        int[] have = {5, 0, 3};
        int[] need = {5, 4, 6};
        // Only the first objective has reached its need, 5 of 5.
        assertEquals(1, BookModel.countDone(have, need));
        assertEquals(0.5, BookModel.questProgress(have, need), 1e-9);   // (1 + 0 + 0.5) / 3
        // With no objectives, progress is 0 rather than a division by zero.
        assertEquals(0.0, BookModel.questProgress(new int[0], new int[0]));
        // 12 of 10 is capped at 1.0.
        assertEquals(1.0, BookModel.fraction(12, 10));
        // 2/3 is 66.67 and gives 66, so the percentage is cut down, not rounded.
        assertEquals(66, BookModel.percent(2 / 3.0));
        assertEquals(99, BookModel.percent(0.999));                       // 100% only when complete
        // 0.001 × 148 is 0.148, yet the width is at least 1. A fraction of 1.5 is capped at the
        // full 148.
        assertEquals(0, BookModel.fillWidth(0.0, 148));                    // hidden
        assertEquals(1, BookModel.fillWidth(0.001, 148));                  // any progress shows
        assertEquals(148, BookModel.fillWidth(1.5, 148));
        // 1 × 0.4 = 0.4 gives 0 and 5 × 1.5 = 7.5 gives 8, so the result is rounded to the nearest
        // whole number.
        assertEquals(0, BookModel.scaled(1, 0.4));
        assertEquals(8, BookModel.scaled(5, 1.5));
        // Whole values drop their ".0".
        assertEquals("1.5", BookModel.trimNumber(1.5));
        assertEquals("2", BookModel.trimNumber(2.0));
        assertEquals(7, BookModel.streakDashes(12));
        // A negative streak gives no dashes.
        assertEquals(0, BookModel.streakDashes(-1));
    }

    @Test
    void fitChipTakesTheFirstThatFitsElseTheLast() {
        List<String> options = List.of("Hard · Rewards ×2", "Hard · ×2", "Hard");
        // Given exactly the second option's width, the longer first option is skipped and the
        // second fits. A chip as wide as the space therefore counts as fitting.
        assertEquals("Hard · ×2", BookModel.fitChip(options, BookModel.chipWidth("Hard · ×2")));
        // Width 1 fits none of them, so the last, shortest option comes back.
        assertEquals("Hard", BookModel.fitChip(options, 1));
    }

    @Test
    void chronicleGroupsConsecutiveEntriesByLocalDay() {
        // The stamps are ordered newest first in a UTC+2 zone. 23:30 and 00:10 fall on the same
        // local day and form entries 0 to 2, end exclusive. The previous day then covers 2 to 3.
        ZoneId zone = ZoneOffset.ofHours(2);
        long lateOn1st = ZonedDateTime.of(2024, 5, 1, 23, 30, 0, 0, zone).toInstant().toEpochMilli();
        long earlyOn1st = ZonedDateTime.of(2024, 5, 1, 0, 10, 0, 0, zone).toInstant().toEpochMilli();
        long on30th = ZonedDateTime.of(2024, 4, 30, 12, 0, 0, 0, zone).toInstant().toEpochMilli();
        List<DayGroup> groups = BookModel.groupByDay(List.of(lateOn1st, earlyOn1st, on30th), zone);
        assertEquals(List.of(new DayGroup(LocalDate.of(2024, 5, 1), 0, 2), new DayGroup(LocalDate.of(2024, 4, 30), 2, 3)),
                groups);
        LocalDate today = LocalDate.of(2024, 5, 1);
        assertEquals(BookModel.DayKind.TODAY, BookModel.dayKind(today, today));
        assertEquals(BookModel.DayKind.YESTERDAY, BookModel.dayKind(today.minusDays(1), today));
        assertEquals(BookModel.DayKind.OLDER, BookModel.dayKind(today.minusDays(2), today));
    }

    @Test
    void typesTabsAndFilters() {
        // "custom" falls under SIDE, so the "side" filter accepts it, and "all" accepts any type.
        // Tab.parse ignores case and falls back to DAILY for null or unknown text.
        assertEquals(Tab.SIDE, BookModel.tabOfType("custom"));
        assertTrue(BookModel.matchesFilter("side", "custom"));
        assertTrue(BookModel.matchesFilter("all", "daily"));
        assertFalse(BookModel.matchesFilter("weekly", "daily"));
        assertEquals(Tab.ACTIVE, Tab.parse("Active"));
        assertEquals(Tab.DAILY, Tab.parse(null));
        assertEquals(Tab.DAILY, Tab.parse("nonsense"));
        assertEquals("epic", BookModel.rarityOf("hard", 0));
        assertEquals("rare", BookModel.rarityOf("tricky", 1));
    }
}
