package com.draterel.quests.ui.qadmin.settings;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The time-zone catalog for the zone picker: every regional IANA id Java knows
 * plus {@code UTC}, searchable and paged. With an empty search only the
 * POPULAR handful is shown.
 */
public final class TimeZoneCatalog {

    /** Zones shown while the search is empty. */
    public static final List<String> POPULAR = List.of(
            "Europe/Berlin", "Europe/Vienna", "Europe/Zurich", "Europe/London",
            "Europe/Paris", "Europe/Madrid", "Europe/Rome", "Europe/Warsaw",
            "Europe/Lisbon", "Europe/Helsinki", "Europe/Istanbul", "Europe/Moscow",
            "UTC", "America/New_York", "America/Chicago", "America/Denver",
            "America/Los_Angeles", "America/Sao_Paulo", "America/Mexico_City",
            "Asia/Dubai", "Asia/Kolkata", "Asia/Singapore", "Asia/Shanghai",
            "Asia/Tokyo", "Asia/Seoul", "Australia/Sydney", "Pacific/Auckland");

    /** Region prefixes an id must carry to be listed; {@code Etc/} and other
     *  legacy aliases are left out. */
    private static final Set<String> REGIONS = Set.of(
            "Africa", "America", "Antarctica", "Arctic", "Asia", "Atlantic",
            "Australia", "Europe", "Indian", "Pacific");

    /** Rows per page. */
    public static final int PAGE = 8;

    /** One catalog row: the zone id, a human name, and the zone's CURRENT
     *  UTC offset as text and in minutes. */
    public record Zone(String id, String name, String offset, int offsetMinutes) {}

    /** One page of search hits, clamped to the real page count. */
    public record Page(List<Zone> rows, int page, int pages, int total) {}

    /** Built once, unmodifiable. */
    private static volatile List<String> allIds;

    private TimeZoneCatalog() {}

    /** Every {@code Region/City} id from a known region plus {@code UTC}, sorted. */
    public static List<String> allIds() {
        List<String> ids = allIds;
        if (ids == null) {
            List<String> out = new ArrayList<>();
            for (String id : ZoneId.getAvailableZoneIds()) {
                int slash = id.indexOf('/');
                // Only the part before the first slash is checked.
                // "America/Argentina/Buenos_Aires" is kept, while "Etc/GMT+1" and slash-less ids
                // such as "EST" are dropped.
                if (slash > 0 && REGIONS.contains(id.substring(0, slash)))
                    out.add(id);
            }
            // Added by hand because "UTC" has no slash and would fail the region filter.
            out.add("UTC");
            out.sort(Comparator.naturalOrder());
            // The same benign race as a lazy cache: a concurrent first call may build the list
            // twice, but both results are equal.
            allIds = ids = List.copyOf(out);
        }
        return ids;
    }

    /** A row with the zone's DST-aware current offset ({@code UTC} named as
     *  such); an unknown id yields a bare row, never a crash. */
    public static Zone zone(String id, Instant now, Locale locale) {
        ZoneId z = ResetPreview.zone(id);
        // An unknown id gets an empty name and offset and an offset of 0, so it sorts and matches
        // like UTC by offset.
        if (z == null) return new Zone(id, "", "", 0);
        // The offset is taken at now, so a DST zone shows its summer or winter offset depending on
        // the date.
        int minutes = z.getRules().getOffset(now).getTotalSeconds() / 60;
        String name = "UTC".equals(id) ? "UTC" : z.getDisplayName(TextStyle.FULL, locale);
        return new Zone(z.getId(), name, offsetText(minutes), minutes);
    }

    /** {@code UTC±H[:MM]} in ROOT locale (digits are Latin on every host). */
    public static String offsetText(int minutes) {
        // Zero gets "±" because it has no sign of its own.
        if (minutes == 0) return "UTC±0";
        char sign = minutes < 0 ? '-' : '+';
        int a = Math.abs(minutes);
        String s = "UTC" + sign + a / 60;
        // Examples: 60 gives "UTC+1", 330 gives "UTC+5:30", -210 gives "UTC-3:30", 345 gives
        // "UTC+5:45".
        return a % 60 == 0 ? s : s + ":" + String.format(Locale.ROOT, "%02d", a % 60);
    }

    /**
     * Case-insensitive substring search over id, name and offset:
     * {@code "berlin"} finds Berlin, {@code "+8"} every zone on that offset.
     * An empty query returns the POPULAR zones, led by {@code current} when
     * that is a valid zone not among them.
     */
    public static List<Zone> search(String query, String current, Instant now, Locale locale) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Zone> out = new ArrayList<>();
        if (q.isEmpty()) {
            // current is prepended only when it is valid and not already popular, so the list
            // never holds it twice.
            if (current != null && !POPULAR.contains(current)
                    && ResetPreview.zone(current) != null)
                out.add(zone(current, now, locale));
            for (String id : POPULAR) out.add(zone(id, now, locale));
            return out;
        }
        // Typing "New York" finds "New_York".
        String qq = q.replace(' ', '_');
        // Every search builds a row, with a localized display name, for every id in the catalog.
        for (String id : allIds()) {
            Zone z = zone(id, now, locale);
            String hay = (z.id() + " " + z.id().replace('_', ' ')
                    + " " + z.name() + " " + z.offset()).toLowerCase(Locale.ROOT);
            // Both spellings are tried, so "new_york" and "new york" both match.
            if (hay.contains(q) || hay.contains(qq)) out.add(z);
        }
        return out;
    }

    /** Slices {@code hits} to the asked page, clamped to [0, pages-1] — a
     *  stale page index after a re-filter never crashes, it lands on the last
     *  real page. Zero hits is one empty page, not an error. */
    public static Page page(List<Zone> hits, int page) {
        // Ceiling division: 17 hits give 3 pages. 0 hits still give 1 page.
        int pages = Math.max(1, (hits.size() + PAGE - 1) / PAGE);
        // A negative page lands on 0, and a too-large page lands on the last page.
        int p = Math.max(0, Math.min(page, pages - 1));
        int from = p * PAGE;
        // The rows are a subList view of hits, not a copy. from never exceeds hits.size(), because
        // p is at most pages-1.
        return new Page(hits.subList(from, Math.min(hits.size(), from + PAGE)),
                p, pages, hits.size());
    }
}
