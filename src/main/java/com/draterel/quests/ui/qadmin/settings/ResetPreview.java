package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.service.ResetClock;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.Locale;

/**
 * Pure model of the next-reset preview: the current moment, the next daily and weekly reset
 * instants (computed through {@link ResetClock}) and the zone's upcoming DST transition.
 *
 * <p>{@link #compute} returns {@code null} when the zone id does not resolve; {@link Preview#nextDaily}
 * is {@code null} for an unparseable time, and {@link Preview#nextWeekly} is {@code null} for an
 * unparseable time or an unknown weekday.
 */
public final class ResetPreview {

    /** The DST transition is shown only when it falls within this many days. */
    public static final int DST_LOOKAHEAD_DAYS = 30;

    /** An instant in the zone: weekday, date, time (seconds and nanos zeroed) and the relative day (0, 1, or -1 for any other day). */
    public record Moment(DayOfWeek day, LocalDate date, LocalTime time, int relDays) {}

    /** The zone's next transition: its local date and whether the offset gets smaller after it (summer time ends). */
    public record Dst(LocalDate date, boolean ends) {}

    /** Every instant the preview shows. */
    public record Preview(Moment now, Moment nextDaily, Moment nextWeekly, Dst dst) {}

    private ResetPreview() {}

    /**
     * The preview model, or {@code null} when the zone id does not resolve. {@link Preview#dst} is
     * {@code null} when no transition falls within {@link #DST_LOOKAHEAD_DAYS}.
     */
    public static Preview compute(Instant now, String zoneId, String resetTime, String resetDay) {
        var zone = zone(zoneId);
        // Without a zone nothing can be placed in local time, so the whole preview is null.
        if (zone == null) return null;
        var today = now.atZone(zone);
        // Every relDays is measured from today's date in the target zone, not the server's zone.
        var nowMoment = moment(today, today.toLocalDate());
        Moment daily = null;
        Moment weekly = null;
        var t = time(resetTime);
        var day = day(resetDay);
        // The weekly reset needs both a valid time and a valid day. A good day with a bad time
        // yields neither reset.
        if (t != null) {
            daily = moment(ResetClock.nextDailyReset(now, zone, t), today.toLocalDate());
            if (day != null) weekly = moment(ResetClock.nextWeeklyReset(now, zone, t, day), today.toLocalDate());
        }
        return new Preview(nowMoment, daily, weekly, dst(now, zone));
    }

    /** The parsed zone, or {@code null} for a blank/unknown id. */
    public static ZoneId zone(String zoneId) {
        if (zoneId == null || zoneId.isBlank()) return null;
        try {
            // ZoneId.of throws a DateTimeException subtype for malformed or unknown ids. That
            // becomes null.
            return ZoneId.of(zoneId.trim());
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** The reset time, or {@code null} when it fails {@link SettingsRules#isTime} or does not parse. */
    public static LocalTime time(String hhmm) {
        // isTime prefilters the text, but parse can still reject it, so the exception is also
        // caught.
        if (!SettingsRules.isTime(hhmm)) return null;
        try {
            return LocalTime.parse(hhmm.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The {@link java.time.DayOfWeek} for a name (trimmed, case-insensitive), or {@code null} when unknown. */
    public static DayOfWeek day(String resetDay) {
        if (resetDay == null) return null;
        try {
            // valueOf needs the full enum name, so "monday" works but "mon" gives null.
            return DayOfWeek.valueOf(resetDay.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The next zone-rule transition, or {@code null} when there is none or it lies beyond
     * {@link #DST_LOOKAHEAD_DAYS}.
     */
    static Dst dst(Instant now, ZoneId zone) {
        var rules = zone.getRules();
        // Fixed-offset zones have no transitions, so this returns null for them.
        var tr = rules.nextTransition(now);
        if (tr == null) return null;
        // toDays truncates: a transition 30 days and 23 hours away still counts as 30 and is
        // shown.
        if (Duration.between(now, tr.getInstant()).toDays() > DST_LOOKAHEAD_DAYS) return null;
        // The offset after the transition is smaller exactly when summer time ends.
        var ends = tr.getOffsetAfter().getTotalSeconds() < tr.getOffsetBefore().getTotalSeconds();
        return new Dst(tr.getDateTimeAfter().toLocalDate(), ends);
    }

    private static Moment moment(ZonedDateTime zdt, LocalDate today) {
        // A negative count (an earlier date) or anything beyond tomorrow maps to -1 below.
        var days = ChronoUnit.DAYS.between(today, zdt.toLocalDate());
        // Only today (0) and tomorrow (1) carry a relative count; any other day is -1.
        var rel = days == 0 || days == 1 ? (int) days : -1;
        return new Moment(zdt.getDayOfWeek(), zdt.toLocalDate(), zdt.toLocalTime().withSecond(0).withNano(0), rel);
    }
}
