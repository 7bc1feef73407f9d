package com.draterel.quests.service;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Pure streak arithmetic — no server, no plugin, so every edge case is a plain-Java test.
 *
 * "Current" = the run of consecutive daily periods you checked off, ending at the last
 * one recorded; "longest" is the historical high-water-mark, never reset. Grace days
 * (cumulative mode only) bridge a gap without breaking the run, but a bridged day does
 * NOT count toward the streak.
 */
public final class StreakTracker {

    private StreakTracker() {}

    public record State(int current, int longest, LocalDate lastDay) {
        public static final State EMPTY = new State(0, 0, null);
    }

    /**
     * Record that you checked off the daily reset that opened {@code day}'s period.
     * Same-day or earlier repeats are a no-op — the streak counts periods, not completions.
     */
    public static State recordCompletion(State state, LocalDate day, boolean cumulative, int graceDays) {
        if (day == null) return state;
        State s = state != null ? state : State.EMPTY;
        // Duplicate or out-of-order days return the same state unchanged.
        if (s.lastDay() != null && !day.isAfter(s.lastDay())) return s;

        // Worked example: last day D and new day D+1 miss 0 days and continue the run. New day D+3
        // misses 2 days, which breaks strict mode. With cumulative grace 2 the run continues, but
        // it still grows by only 1.
        int next = (s.lastDay() == null || breaks(s.lastDay(), day, cumulative, graceDays))
                ? 1
                : s.current() + 1;
        // longest never decreases.
        return new State(next, Math.max(s.longest(), next), day);
    }

    /**
     * Read-only current streak AS OF {@code today}, including the "lazy zero": if more
     * days were missed than the grace allows, the run is shown as dead right away
     * instead of hanging around until the next completion. Commits nothing.
     */
    public static int effectiveCurrent(State state, LocalDate today, boolean cumulative, int graceDays) {
        if (state == null || state.lastDay() == null || today == null) return 0;
        if (!today.isAfter(state.lastDay())) return state.current();
        // Worked example: last day D and today D+1 count 0 missed, so an unfinished current period
        // never kills the streak.
        long missedSoFar = ChronoUnit.DAYS.between(state.lastDay(), today) - 1;
        return missedSoFar > allowedMisses(cumulative, graceDays) ? 0 : state.current();
    }

    /** Do the days strictly between last and day add up to more absence than the grace covers? */
    private static boolean breaks(LocalDate last, LocalDate day, boolean cumulative, int graceDays) {
        long missed = ChronoUnit.DAYS.between(last, day) - 1;
        return missed > allowedMisses(cumulative, graceDays);
    }

    /**
     * A negative graceDays counts as 0. Each gap is measured on its own against graceDays; nothing
     * here tracks grace used by earlier gaps.
     */
    private static int allowedMisses(boolean cumulative, int graceDays) {
        // Strict = zero tolerance. Cumulative = the configured pool of missable days.
        return cumulative ? Math.max(0, graceDays) : 0;
    }
}
