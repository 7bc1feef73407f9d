/*
 * Checks ResetClock, which finds the start of the current daily or weekly period and the next
 * reset for an instant, zone, reset time and weekday. It also decides from a stamp or a date
 * whether stored progress needs a reset. Expected values are built as Berlin wall-clock times.
 */
package com.draterel.quests.service;

import org.junit.jupiter.api.Test;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResetClockTest {

    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    static final LocalTime FOUR = LocalTime.of(4, 0);
    static final DayOfWeek MONDAY = DayOfWeek.MONDAY;

    static ZonedDateTime local(String dateTime) { return LocalDateTime.parse(dateTime).atZone(BERLIN); }
    static Instant at(String dateTime) { return local(dateTime).toInstant(); }

    @Test
    void dailyPeriodOpensAtTheResetInstantInTheConfiguredZoneAndKeepsItsWallClockTime() {
        // One second before 04:00 the period began at 04:00 the day before. At exactly 04:00 the
        // new period has begun, so the start is inclusive.
        Instant before = at("2024-03-10T03:59:59"), exactly = at("2024-03-10T04:00");
        assertEquals(local("2024-03-09T04:00"), ResetClock.currentDailyStart(before, BERLIN, FOUR));
        assertEquals(local("2024-03-10T04:00"), ResetClock.nextDailyReset(before, BERLIN, FOUR));
        assertEquals(local("2024-03-10T04:00"), ResetClock.currentDailyStart(exactly, BERLIN, FOUR));
        assertEquals(local("2024-03-11T04:00"), ResetClock.nextDailyReset(exactly, BERLIN, FOUR));
        // The same instant is before the reset in Berlin but after it in Tokyo.
        assertEquals(LocalDate.parse("2024-03-10"), ResetClock.dailyPeriodDate(before, ZoneId.of("Asia/Tokyo"), FOUR));
        // Clocks go forward on 2024-03-31: that reset is still at 04:00, only 23 hours after the last.
        assertEquals(local("2024-03-31T04:00"), ResetClock.nextDailyReset(at("2024-03-30T12:00"), BERLIN, FOUR));
    }

    @Test
    void weeklyPeriodStartsOnTheResetDayAndStepsBackAWeekBeforeItsTime() {
        Instant mondayBefore = at("2024-03-11T03:00"), mondayAfter = at("2024-03-11T04:00");
        // Monday at 03:00 still belongs to the week that began the Monday before at 04:00. From
        // 04:00 the new week starts, and the next reset is seven days later.
        assertEquals(local("2024-03-04T04:00"), ResetClock.currentWeeklyStart(mondayBefore, BERLIN, FOUR, MONDAY));
        assertEquals(local("2024-03-11T04:00"), ResetClock.nextWeeklyReset(mondayBefore, BERLIN, FOUR, MONDAY));
        assertEquals(local("2024-03-11T04:00"), ResetClock.currentWeeklyStart(mondayAfter, BERLIN, FOUR, MONDAY));
        assertEquals(local("2024-03-18T04:00"), ResetClock.nextWeeklyReset(mondayAfter, BERLIN, FOUR, MONDAY));
        // With a Friday reset, on Monday the Friday before is the period's start.
        assertEquals(LocalDate.parse("2024-03-08"), ResetClock.weeklyPeriodDate(mondayAfter, BERLIN, FOUR, DayOfWeek.FRIDAY));
    }

    @Test
    void aResetIsDueWhenStampedBeforeThePeriodStartOrElseByTheDate() {
        ZonedDateTime start = local("2024-03-10T04:00");
        long startMs = start.toInstant().toEpochMilli();
        // A stamp one millisecond before the start is due for a reset. A stamp exactly at the
        // start already counts for the new period.
        assertTrue(ResetClock.needsReset(startMs - 1, null, start));
        assertFalse(ResetClock.needsReset(startMs, null, start));
        // Without a stamp (null or 0) the period's date decides; without either a reset is due.
        assertFalse(ResetClock.needsReset(0L, LocalDate.parse("2024-03-10"), start));
        assertTrue(ResetClock.needsReset(null, LocalDate.parse("2024-03-09"), start));
        assertTrue(ResetClock.needsReset(null, null, start));
    }
}
