package com.draterel.quests.service;

/**
 * Pure rules for repeatable quests: each completion arms a cooldown, after which the
 * quest may be accepted again. Cooldown 0 = repeat immediately and arms no timer.
 */
public final class RepeatRules {

    private static final long HOUR_MS = 3_600_000L;

    private RepeatRules() {}

    /** Epoch millis at which {@code completedAtMillis} + the cooldown expires. A <= 0 part
     * (no cooldown, or a never-completed quest - completedAt 0 would otherwise read as "long ago")
     * collapses to 0, meaning the quest is available immediately. */
    public static long availableAt(long completedAtMillis, int cooldownHours) {
        if (cooldownHours <= 0 || completedAtMillis <= 0) {
            return 0L;
        }
        // Worked example: completed at 1000 with a 2 hour cooldown gives 1000 + 7,200,000 =
        // 7,201,000.
        return completedAtMillis + (long) cooldownHours * HOUR_MS;
    }

    /** True while a completed quest is still cooling down and may not be accepted yet. */
    public static boolean onCooldown(long completedAtMillis, int cooldownHours, long nowMillis) {
        long at = availableAt(completedAtMillis, cooldownHours);
        // A result of 0 means no cooldown applies, so the quest is never reported as cooling down.
        return at > 0 && nowMillis < at;
    }
}
