package com.draterel.quests.service;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.data.PlayerQuestData;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manages the hybrid quest reset system:
 * 1. Scheduled background resets for all players
 * 2. Lazy resets when players log in directly
 *
 * Uses Java ScheduledExecutorService for scheduling
 */
public class QuestResetScheduler {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Reset");

    /** Small buffer past the boundary so a timer that fires a tick early still sees the new period. */
    private static final long RESET_SLACK_MS = 1000;

    private final QuestPlugin plugin;
    private final QuestConfig config;
    private final QuestService questService;

    /**
     * Null until start and again after stop. Every scheduling path checks it, so a timer that
     * fires after stop does not re-arm itself.
     */
    private ScheduledExecutorService executor;
    private volatile ScheduledFuture<?> dailyResetTask;
    private volatile ScheduledFuture<?> weeklyResetTask;

    public QuestResetScheduler(QuestPlugin plugin, QuestConfig config,
                               QuestService questService) {
        this.plugin = plugin;
        this.config = config;
        this.questService = questService;
    }

    public void start(ScheduledExecutorService scheduler) {
        this.executor = scheduler;
        reschedule();
    }

    /** Cancels and re-arms both reset timers from the current boundary clock. */
    public synchronized void reschedule() {
        if (executor == null) return; // not started or already stopped
        cancelTasks();
        scheduleNextDaily();
        scheduleNextWeekly();
    }

    /**
     * Called again from the task's finally block, so the daily chain survives a failed reset. The
     * null and shutdown check here is the only thing that ends the chain.
     */
    private synchronized void scheduleNextDaily() {
        if (executor == null || executor.isShutdown()) return;
        Instant now = Instant.now();
        ZonedDateTime next = ResetClock.nextDailyReset(now, config.getTimezone(), config.getDailyResetTime());
        // Worked example: with the boundary at 04:00:00 and now at 03:59:30, the delay is 30000 +
        // 1000 = 31000 ms. The max keeps the delay from going negative.
        long delay = Math.max(0, Duration.between(now, next.toInstant()).toMillis()) + RESET_SLACK_MS;
        // The future is kept so cancelTasks can cancel the pending run when the timers are
        // re-armed or stopped.
        dailyResetTask = executor.schedule(() -> {
            try {
                performDailyReset();
            } catch (Exception e) {
                LOGGER.warning("Daily reset failed: " + e.getMessage());
            } finally {
                // The task runs RESET_SLACK_MS past the boundary, so now is already inside the new
                // period. The next target is therefore a full day away, not the boundary that just
                // passed.
                scheduleNextDaily();
            }
        }, delay, TimeUnit.MILLISECONDS);
        // Integer division truncates, so a 31000 ms delay logs as 0 minutes.
        LOGGER.info("Daily reset scheduled for " + next + " (in " + (delay / 1000 / 60) + " minutes)");
    }

    private synchronized void scheduleNextWeekly() {
        if (executor == null || executor.isShutdown()) return;
        Instant now = Instant.now();
        ZonedDateTime next = ResetClock.nextWeeklyReset(
                now, config.getTimezone(), config.getDailyResetTime(), config.getWeeklyResetDay());
        long delay = Math.max(0, Duration.between(now, next.toInstant()).toMillis()) + RESET_SLACK_MS;
        weeklyResetTask = executor.schedule(() -> {
            try {
                performWeeklyReset();
            } catch (Exception e) {
                LOGGER.warning("Weekly reset failed: " + e.getMessage());
            } finally {
                scheduleNextWeekly();
            }
        }, delay, TimeUnit.MILLISECONDS);
        LOGGER.info("Weekly reset scheduled for " + next);
    }

    /** Resets dailies for all online players; {@code force} skips the period check. Returns players queued. */
    public int performDailyReset(boolean force) {
        LOGGER.info("Performing daily quest reset...");
        int count = 0;
        // Iterates a copy of the online keys, so players joining or leaving during the loop cannot
        // disturb it.
        for (UUID playerId : new ArrayList<>(plugin.getOnlinePlayers().keySet())) {
            // Counted when queued, before the player task runs. The total therefore includes
            // players that are later skipped for missing data or for already being in the current
            // period.
            count++;
            plugin.runOnPlayerThread(playerId, player -> {
                try {
                    PlayerQuestData data = questService.getPlayerData(playerId);
                    if (data == null) return;
                    // The period start is computed when the task actually runs on the player's
                    // thread, not when it was queued.
                    ZonedDateTime start = ResetClock.currentDailyStart(
                            Instant.now(), config.getTimezone(), config.getDailyResetTime());
                    // With a null date, needsReset uses only the timestamp. A player with no
                    // positive timestamp always gets reset here.
                    if (force || ResetClock.needsReset(data.getLastDailyResetAt(), null, start)) {
                        resetDailyQuestsForPlayer(data, Instant.now());
                        questService.onPeriodReset(player, true);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to reset daily quests for " + playerId + ": " + e.getMessage());
                }
            });
        }
        return count;
    }

    /**
     * The timer path keeps the period check. Players already reset by the login check in this
     * period are left alone.
     */
    private void performDailyReset() { performDailyReset(false); }

    /** Resets weeklies for all online players; {@code force} skips the period check. Returns players queued. */
    public int performWeeklyReset(boolean force) {
        LOGGER.info("Performing weekly quest reset...");
        int count = 0;
        for (UUID playerId : new ArrayList<>(plugin.getOnlinePlayers().keySet())) {
            count++;
            plugin.runOnPlayerThread(playerId, player -> {
                try {
                    PlayerQuestData data = questService.getPlayerData(playerId);
                    if (data == null) return;
                    ZonedDateTime start = ResetClock.currentWeeklyStart(
                            Instant.now(), config.getTimezone(), config.getDailyResetTime(), config.getWeeklyResetDay());
                    if (force || ResetClock.needsReset(data.getLastWeeklyResetAt(), null, start)) {
                        resetWeeklyQuestsForPlayer(data, Instant.now());
                        questService.onPeriodReset(player, false);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to reset weekly quests for " + playerId + ": " + e.getMessage());
                }
            });
        }
        return count;
    }

    private void performWeeklyReset() { performWeeklyReset(false); }

    /**
     * Checks if a player needs a lazy reset.
     *
     * @param playerId Player UUID
     * @param data Player quest data
     * @return true if a reset was performed
     */
    public boolean checkLazyReset(UUID playerId, PlayerQuestData data) {
        // The daily and weekly checks are independent, so either, both or neither may reset. The
        // return value reports resets only; pruning invalid IDs marks the data dirty on its own
        // but does not set changed.
        boolean changed = false;
        Instant now = Instant.now();

        // Daily: fresh quests when the period boundary passed; older saves fall back to the date compare
        ZonedDateTime dailyStart = ResetClock.currentDailyStart(now, config.getTimezone(), config.getDailyResetTime());
        // The stored date is passed too, so saves without a timestamp are compared by date.
        if (ResetClock.needsReset(data.getLastDailyResetAt(), data.getLastDailyResetDate(), dailyStart)) {
            LOGGER.fine("Performing lazy daily reset for " + playerId);
            resetDailyQuestsForPlayer(data, now);
            changed = true;
        } else {
            // Pruning runs only when no reset happens, because a fresh draw already skips IDs
            // missing from the config.
            cleanupInvalidPoolQuests(data, true);
        }

        // Weekly: same logic
        ZonedDateTime weeklyStart = ResetClock.currentWeeklyStart(
                now, config.getTimezone(), config.getDailyResetTime(), config.getWeeklyResetDay());
        if (ResetClock.needsReset(data.getLastWeeklyResetAt(), data.getLastWeeklyResetDate(), weeklyStart)) {
            LOGGER.fine("Performing lazy weekly reset for " + playerId);
            resetWeeklyQuestsForPlayer(data, now);
            changed = true;
        } else {
            cleanupInvalidPoolQuests(data, false);
        }

        return changed;
    }

    /**
     * Removes invalid quest IDs from the player's daily/weekly lists.
     * Quest IDs that no longer exist in the config can never be completed.
     */
    private void cleanupInvalidPoolQuests(PlayerQuestData data, boolean isDaily) {
        // Edits the list returned by the getter in place; no setter is called afterwards.
        List<String> current = isDaily ? data.getCurrentDailyQuests() : data.getCurrentWeeklyQuests();
        if (current == null || current.isEmpty()) return;

        List<String> invalid = current.stream()
                .filter(questId -> config.getQuestById(questId) == null)
                .collect(Collectors.toList());
        if (invalid.isEmpty()) return;

        current.removeAll(invalid);
        // An invalid active quest can never complete - free its slot
        for (String id : invalid) {
            if (data.hasActiveQuest(id)) {
                data.abandonQuest(id);
            }
        }
        // Reached only when at least one ID was removed.
        data.markDirty();
        LOGGER.info("Removed " + invalid.size() + " invalid " + (isDaily ? "daily" : "weekly")
                + " quest IDs: " + invalid);
    }

    /**
     * Order matters: ready quests are partitioned out first, so their IDs can be excluded from the
     * new draw and are not offered twice.
     */
    void resetDailyQuestsForPlayer(PlayerQuestData data, Instant now) {
        // Keep what's ready-to-claim, abandon the other active quests, and fill the
        // rest with fresh draws.
        List<String> carried = keepReadyAbandonRest(data, data.getCurrentDailyQuests());

        // Worked example: with reset time 04:00, a reset at 02:00 is filed under the previous
        // day's period date.
        LocalDate period = ResetClock.dailyPeriodDate(now, config.getTimezone(), config.getDailyResetTime());
        List<String> newDailies = new ArrayList<>(carried);
        newDailies.addAll(selectWeightedQuests(
            config.getDailyQuestPool(),
            config.getDailyQuestCount() - carried.size(),
            true,
            new HashSet<>(carried)));
        data.setCurrentDailyQuests(newDailies);
        // The millis value is what needsReset later compares against the period start. The date
        // serves only as the fallback.
        data.recordDailyReset(period, now.toEpochMilli());
        // The streak is keyed by the period date rather than the calendar date of the reset.
        data.recordStreakDay(period);

        LOGGER.fine("Reset daily quests for " + data.getUsername() + ": " + newDailies
                + (carried.isEmpty() ? "" : " (kept ready: " + carried + ")"));
    }

    /**
     * Unlike the daily path, no streak day is recorded here; old streak dates are pruned instead.
     */
    void resetWeeklyQuestsForPlayer(PlayerQuestData data, Instant now) {
        List<String> carried = keepReadyAbandonRest(data, data.getCurrentWeeklyQuests());

        LocalDate period = ResetClock.weeklyPeriodDate(
            now, config.getTimezone(), config.getDailyResetTime(), config.getWeeklyResetDay());
        List<String> newWeeklies = new ArrayList<>(carried);
        newWeeklies.addAll(selectWeightedQuests(
            config.getWeeklyQuestPool(),
            config.getWeeklyQuestCount() - carried.size(),
            false,
            new HashSet<>(carried)));
        data.setCurrentWeeklyQuests(newWeeklies);
        data.recordWeeklyReset(period, now.toEpochMilli());

        // Clean up streak dates outside the grace period window
        data.cleanupOldStreakDates(config.getStreakConfig().gracePeriodWindow);

        LOGGER.fine("Reset weekly quests for " + data.getUsername() + ": " + newWeeklies
                + (carried.isEmpty() ? "" : " (kept ready: " + carried + ")"));
    }

    /**
     * Partitions the old list for the period rollover: quests that are ready to turn in
     * stay active and are returned, every other active quest is abandoned so a stale
     * in-progress attempt never leaks into the new period.
     */
    private List<String> keepReadyAbandonRest(PlayerQuestData data, List<String> oldList) {
        // Iterates a copy, so the loop is unaffected by whatever abandonQuest does to the player's
        // lists.
        List<String> carried = new ArrayList<>();
        for (String questId : new ArrayList<>(oldList)) {
            if (!data.hasActiveQuest(questId)) continue; // not accepted - nothing to keep/abandon
            if (questService.isReadyToClaim(data, questId)) {
                carried.add(questId);
            } else {
                data.abandonQuest(questId);
            }
        }
        return carried;
    }

    /**
     * Selects up to N quests from a pool using weighted random selection.
     * <p>
     * This is not a strict top-N by weight. Each draw picks one remaining quest at random,
     * proportional to its weight, so every quest with a positive weight gets its share
     * across many pulls.
     * <p>
     * Weights are per-shelf (daily/weekly) - see {@link QuestConfig#getPoolWeight}. No
     * duplicates within one reset. If the pool runs out of drawable quests before count
     * is reached (e.g. all weights are 0), the rest stay empty and a single warning is
     * logged.
     *
     * @param pool  all quest IDs assigned to this pool
     * @param count how many quests to select
     * @param isDaily true for the daily shelf, false for the weekly one
     * @param exclude IDs already spoken for this pull (carried ready quests)
     */
    private List<String> selectWeightedQuests(List<String> pool, int count, boolean isDaily, Set<String> exclude) {
        // Returns an immutable empty list without the short-draw warning.
        if (pool.isEmpty() || count <= 0) {
            return Collections.emptyList();
        }

        Random random = new Random();
        List<String> selected = new ArrayList<>();
        // Seeded with the carried IDs, so a quest kept ready is never drawn again in the same
        // pull.
        Set<String> used = new HashSet<>(exclude);

        for (int i = 0; i < count; i++) {
            // Rebuild weights over what's still drawable this pull: skip quests already
            // used and quests that no longer exist.
            List<String> candidates = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            int totalWeight = 0;

            for (String questId : pool) {
                if (used.contains(questId)) continue;
                if (config.getQuestById(questId) == null) continue; // invalid ID - never assign

                int w = config.getPoolWeight(questId, isDaily);
                candidates.add(questId);
                weights.add(w);
                totalWeight += w;
            }

            // Nothing left with positive weight - stop drawing instead of forcing a
            // weightless quest in
            if (candidates.isEmpty() || totalWeight <= 0) {
                // selected.size() is how many were drawn before running dry, for example 2 of 3
                // requested.
                warnShortDraw(isDaily, selected.size(), count);
                break;
            }

            // One weighted roll: pick a position inside the combined weight range and
            // walk the cumulative sum to the quest that owns that slice
            int roll = random.nextInt(totalWeight);
            int cumulative = 0;
            for (int j = 0; j < candidates.size(); j++) {
                cumulative += weights.get(j);
                if (roll < cumulative) {
                    selected.add(candidates.get(j));
                    used.add(candidates.get(j));
                    break;
                }
            }
        }

        return selected;
    }

    /** A shelf that can't fill its draw count means the pool is exhausted for that period -
     * warn once per side (daily/weekly) instead of spamming every reset. */
    private final AtomicBoolean dailyShortLogged = new AtomicBoolean();
    private final AtomicBoolean weeklyShortLogged = new AtomicBoolean();

    /**
     * compareAndSet lets only the first caller log, even when player threads draw concurrently.
     * The flags are never cleared, so each side warns at most once for the life of this scheduler.
     */
    private void warnShortDraw(boolean isDaily, int drawn, int wanted) {
        AtomicBoolean logged = isDaily ? dailyShortLogged : weeklyShortLogged;
        if (!logged.compareAndSet(false, true)) return;
        LOGGER.warning((isDaily ? "Daily" : "Weekly") + " pool: nothing more drawable - "
                + drawn + " of " + wanted + " quests handed out (pool empty, all weights 0 or quests missing). Logged once.");
    }

    private void cancelTasks() {
        if (dailyResetTask != null) {
            // false lets a reset that is already running finish instead of interrupting it.
            dailyResetTask.cancel(false);
            dailyResetTask = null;
        }
        if (weeklyResetTask != null) {
            weeklyResetTask.cancel(false);
            weeklyResetTask = null;
        }
    }

    /**
     * Does not shut down the executor that was passed to start. It only cancels the pending timers
     * and detaches, which stops the self re-arming.
     */
    public synchronized void stop() {
        cancelTasks();
        executor = null;
    }
}
