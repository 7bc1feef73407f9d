package com.draterel.quests.notification;

/**
 * Pure, Hytale-free decision logic for objective progress notifications.
 *
 * <p>Instead of messaging on EVERY kill (spam), the service only notifies when a
 * progress update crosses a percentage milestone, plus always once on completion.</p>
 */
public final class ProgressThreshold {

    /**
     * This class holds only static helpers and is never instantiated.
     */
    private ProgressThreshold() {}

    /** Clamp a configured threshold into the valid 1..100 percent range. */
    public static int clamp(int thresholdPct) {
        // Out-of-range values snap to the nearest bound: 0 becomes 1 and 150 becomes 100.
        return Math.max(1, Math.min(100, thresholdPct));
    }

    /**
     * True when notifying is warranted for this progress update.
     *
     * <p>Notify when the percentage band changed (crossed a {@code thresholdPct}
     * multiple below 100%) and at least one unit of progress was made. Reaching
     * 100% is not counted as a crossing; completion is handled by the caller.</p>
     *
     * @param previous the progress value before this update
     * @param current  the progress value after this update
     * @param total    the objective target ({@code <= 0} never notifies)
     * @param thresholdPct percentage step, e.g. 25 notifies at 25/50/75%
     */
    public static boolean crossed(int previous, int current, int total, int thresholdPct) {
        // This also guards the divisions below against a zero total.
        if (total <= 0 || current <= previous) return false;
        // Clamping keeps the step at 1 or more, so the loop below always advances and ends.
        int step = clamp(thresholdPct);
        // Percentages truncate: 1 of 3 gives 33, not 33.33. A negative previous counts as 0.
        int prevPct = (int) (((double) Math.max(0, previous) / total) * 100.0);
        int newPct = (int) (((double) current / total) * 100.0);
        // Fire on every milestone that changed band, but leave 100% (objective
        // complete) to the caller's completion check.
        for (int b = step; b < 100; b += step) {
            if (prevPct < b && newPct >= b) {
                return true;
            }
        }
        return false;
    }
}
