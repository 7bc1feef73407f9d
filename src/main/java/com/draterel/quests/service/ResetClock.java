package com.draterel.quests.service;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * Pure reset-boundary math — no server, no plugin, so it is testable with a plain fixed clock.
 *
 * A period is identified by the ZonedDateTime of its start (today's reset time for a
 * daily period, the most recent reset-day+time for a weekly one), and a player needs a
 * reset when that period's start is after their last recorded reset time.
 *
 * Periods are also keyed by their start DATE, which is what older saves are compared against.
 */
public final class ResetClock {

    private ResetClock() {}

    // ==================== Daily ====================

    /** Start of the daily period active at {@code now} (today's reset time, or yesterday's). */
    public static ZonedDateTime currentDailyStart(Instant now, ZoneId zone, LocalTime resetTime) {
        ZonedDateTime local = now.atZone(zone);
        // Replaces only the time of day, so the start falls on the same local date as now.
        ZonedDateTime start = local.with(resetTime);
        // Worked example: with reset time 04:00 and now at 02:00, the period began at 04:00 on the
        // previous day.
        if (local.isBefore(start)) {
            start = local.minusDays(1).with(resetTime);
        }
        return start;
    }

    /** Next daily reset boundary strictly after {@code now}. */
    public static ZonedDateTime nextDailyReset(Instant now, ZoneId zone, LocalTime resetTime) {
        ZonedDateTime start = currentDailyStart(now, zone, resetTime);
        // Built from date plus one day rather than start plus 24 hours, so the reset stays at the
        // configured wall-clock time across a daylight-saving change.
        return start.toLocalDate().plusDays(1).atTime(resetTime).atZone(zone);
    }

    /** Daily period identifier — the local date whose reset time opened the period. */
    public static LocalDate dailyPeriodDate(Instant now, ZoneId zone, LocalTime resetTime) {
        return currentDailyStart(now, zone, resetTime).toLocalDate();
    }

    // ==================== Weekly ====================

    /** Start of the weekly period active at {@code now}: the most recent resetDay at resetTime. */
    public static ZonedDateTime currentWeeklyStart(Instant now, ZoneId zone, LocalTime resetTime, DayOfWeek resetDay) {
        ZonedDateTime local = now.atZone(zone);
        // previousOrSame includes today. If today is the reset day but still before the reset
        // time, the check below steps back a full week. For example, reset Monday 04:00 and now
        // Monday 03:00 yields the previous Monday.
        LocalDate candidateDate = local.toLocalDate().with(TemporalAdjusters.previousOrSame(resetDay));
        ZonedDateTime start = candidateDate.atTime(resetTime).atZone(zone);
        if (local.isBefore(start)) {
            start = candidateDate.minusWeeks(1).atTime(resetTime).atZone(zone);
        }
        return start;
    }

    /** Next weekly reset boundary strictly after {@code now}. */
    public static ZonedDateTime nextWeeklyReset(Instant now, ZoneId zone, LocalTime resetTime, DayOfWeek resetDay) {
        ZonedDateTime start = currentWeeklyStart(now, zone, resetTime, resetDay);
        // Like the daily case, built from the date so the wall-clock time survives daylight-saving
        // shifts.
        return start.toLocalDate().plusWeeks(1).atTime(resetTime).atZone(zone);
    }

    /** Weekly period identifier — the date the current weekly period started. */
    public static LocalDate weeklyPeriodDate(Instant now, ZoneId zone, LocalTime resetTime, DayOfWeek resetDay) {
        return currentWeeklyStart(now, zone, resetTime, resetDay).toLocalDate();
    }

    // ==================== Comparison ====================

    /**
     * True when a player whose last reset was at {@code lastResetMillis} is behind a period
     * that started at {@code periodStart} — i.e. they need a fresh quest set. Falls back to
     * the date comparison when no timestamp is recorded.
     */
    public static boolean needsReset(Long lastResetMillis, LocalDate lastResetDate, ZonedDateTime periodStart) {
        // A null or non-positive timestamp counts as unrecorded. The comparison is strict, so a
        // reset stamped exactly at the period start already belongs to that period.
        if (lastResetMillis != null && lastResetMillis > 0) {
            return lastResetMillis < periodStart.toInstant().toEpochMilli();
        }
        if (lastResetDate == null) return true;
        // A matching date means the player was already reset in this period.
        return lastResetDate.isBefore(periodStart.toLocalDate());
    }
}
