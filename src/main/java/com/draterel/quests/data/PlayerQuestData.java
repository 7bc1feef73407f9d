package com.draterel.quests.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draterel.quests.book.ChronicleEntry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Player Quest Data Model.
 * Persisted to JSON in the players folder.
 */
public class PlayerQuestData {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Data");
    /**
     * A single shared instance serves every load and save; Gson instances are thread-safe.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ==================== Fields ====================

    private int dataVersion = 2;
    private String uuid;
    private String username;
    private String lastSeen;

    /**
     * Currently active quests.
     * LinkedHashMap preserves insertion order.
     */
    private Map<String, QuestProgress> activeQuests = new LinkedHashMap<>();

    /** Completed quest IDs */
    private Set<String> completedQuests = new HashSet<>();

    /**
     * Completion timestamps (epoch ms) for completed quests. Keys mirror
     * {@link #completedQuests}; a missing entry reads as timestamp 0.
     */
    private Map<String, Long> completionTimestamps = new HashMap<>();

    /** Current daily quests (IDs) */
    private List<String> currentDailyQuests = new ArrayList<>();

    /** Current weekly quests (IDs) */
    private List<String> currentWeeklyQuests = new ArrayList<>();

    /** Last date daily quests were assigned (YYYY-MM-DD) */
    private String lastDailyReset;

    /** Last date weekly quests were assigned (YYYY-MM-DD) */
    private String lastWeeklyReset;

    /**
     * Exact epoch-milliseconds time of the most recent daily reset. May be null
     * when it was never recorded.
     */
    private Long lastDailyResetAt;

    /**
     * Exact epoch-milliseconds time of the most recent weekly reset. Same
     * semantics as {@link #lastDailyResetAt}.
     */
    private Long lastWeeklyResetAt;

    /** Daily rerolls used */
    private int dailyRerollsUsed = 0;

    /** Weekly rerolls used */
    private int weeklyRerollsUsed = 0;

    /** Whether the free daily reroll was used today */
    private boolean freeRerollUsedToday = false;

    /** Whether the free weekly reroll was used this week */
    private boolean freeWeeklyRerollUsed = false;

    /**
     * Free daily rerolls consumed in the current period. Kept alongside the
     * {@link #freeRerollUsedToday} boolean, which counts as one used reroll.
     */
    private int dailyFreeRerollsUsed = 0;

    /** Free weekly rerolls consumed in the current period (see {@link #dailyFreeRerollsUsed}). */
    private int weeklyFreeRerollsUsed = 0;

    /**
     * Tracked quest IDs for HUD display (Multi-Quest Tracking)
     */
    private Set<String> trackedQuests = new HashSet<>();

    /** Daily quest streak counter */
    private int currentStreak = 0;

    /** Longest daily quest streak ever */
    private int longestStreak = 0;

    /** Fulfilled streak dates (YYYY-MM-DD) */
    private List<String> streakDates = new ArrayList<>();

    /** Claimed streak milestones */
    private Set<String> claimedStreakMilestones = new HashSet<>();

    /**
     * Quest-completion win streak.
     * See {@link com.draterel.quests.service.StreakTracker}.
     */
    private int questStreak = 0;

    /** Longest quest-completion win streak ever. */
    private int questStreakLongest = 0;

    /** Day (YYYY-MM-DD) the quest streak last ticked. Null = never. */
    private String questStreakLastDay;

    /**
     * Day (YYYY-MM-DD) the "every daily done today" bonus was last paid, so the
     * one-time bonus can't double-pay for the same day. Null = never.
     */
    private String allDailiesBonusDay;

    /**
     * In-book honor-roll ("Chronicle"), newest first. Records persist the items
     * as (id, amount); capped to {@link #CHRONICLE_CAP}.
     */
    private List<ChronicleRecord> chronicle = new ArrayList<>();

    /** Quest tokens */
    private int questTokens = 0;

    /** Pending rewards awaiting claim */
    private List<PendingReward> pendingRewards = new ArrayList<>();

    /** Player statistics */
    private QuestStats stats = new QuestStats();

    /** HUD settings for client-mod display */
    private HudSettings hudSettings = new HudSettings();

    /** Extensible facts map for quest conditions (String -> Object) */
    private Map<String, Object> facts = new HashMap<>();

    /** Completed story chapter IDs */
    private Set<String> completedChapters = new HashSet<>();

    // ==================== Transient Fields (not saved) ====================

    private transient Path dataFile;
    /**
     * Transient fields are left out of the JSON, so dirty, newPlayer and the file path always
     * start at their defaults after parsing.
     */
    private transient boolean dirty = false;
    private transient boolean newPlayer = false;

    // ==================== Constructors ====================

    /** Default constructor for Gson deserialization */
    public PlayerQuestData() {}

    /** Constructor for new player */
    public PlayerQuestData(String uuid, String username) {
        // Built with no data file, so save stays a no-op for this object.
        this.uuid = uuid;
        this.username = username;
    }

    // ==================== Load/Save ====================

    /**
     * Load quest data for a player from the players folder, falling back to the
     * backup file and then to fresh data. A null {@code dataFolder} returns a
     * detached in-memory object that is never saved.
     */
    public static PlayerQuestData load(UUID playerId, String username, Path dataFolder) {
        // With no folder there is nothing to read or write; the object is built in memory only.
        if (dataFolder == null) {
            PlayerQuestData data = new PlayerQuestData();
            data.uuid = playerId.toString();
            data.username = username;
            return data; // detached, no dataFile
        }
        Path dataFile = dataFolder.resolve("players").resolve(playerId.toString() + ".json");

        // Try main file first, then backup
        Path backupFile = dataFolder.resolve("players").resolve(playerId.toString() + ".json.bak");
        // Falls back to the backup only when the main file is missing or unparseable; newPlayer is
        // set only when both fail.
        PlayerQuestData data = tryLoadFile(dataFile);

        if (data == null) {
            LOGGER.warning("Failed to load quest data for " + playerId + " - trying backup");
            data = tryLoadFile(backupFile);

            if (data == null) {
                LOGGER.info("No valid quest data found for " + playerId + " - creating new");
                data = new PlayerQuestData();
                data.newPlayer = true;
            }
        }

        // Identity always comes from the caller, not the file, so a file copied from another
        // player is re-keyed here. dirty is cleared because loading is not a change.
        data.dataFile = dataFile;
        data.uuid = playerId.toString();
        data.username = username;
        data.dirty = false;
        data.ensureCollectionsNotNull();

        return data;
    }

    private static PlayerQuestData tryLoadFile(Path file) {
        if (!Files.exists(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Any exception, including malformed JSON, is turned into null so load can try the
            // next source.
            return GSON.fromJson(reader, PlayerQuestData.class);
        } catch (Exception e) {
            LOGGER.warning("Failed to parse " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Save this player data to JSON file with backup.
     */
    public void save() {
        // Detached copies (null folder in load, fromJson, readOnlyCopy, the two-argument
        // constructor) have no file, so save does nothing for them.
        if (dataFile == null) return;
        try {
            Files.createDirectories(dataFile.getParent());

            // Create backup of existing file
            if (Files.exists(dataFile)) {
                Path backupFile = dataFile.resolveSibling(dataFile.getFileName() + ".bak");
                try {
                    Files.copy(dataFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LOGGER.warning("Failed to create backup: " + e.getMessage());
                }
            }

            // Save to file
            lastSeen = Instant.now().toString();
            try (Writer writer = Files.newBufferedWriter(dataFile, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
                // Cleared only after serialization returns; if creating the folder or opening the
                // file throws, the data stays dirty.
                dirty = false;
                LOGGER.fine("Saved quest data for: " + uuid);
            }
        } catch (IOException e) {
            LOGGER.severe("Failed to save quest data for " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Gson keeps the field initializers for keys missing from the JSON but assigns null for keys
     * written as null, so every collection and settings object is rebuilt here before any method
     * dereferences it.
     */
    private void ensureCollectionsNotNull() {
        // LinkedHashMap preserves insertion order
        if (activeQuests == null) activeQuests = new LinkedHashMap<>();
        if (completedQuests == null) completedQuests = new HashSet<>();
        if (completionTimestamps == null) completionTimestamps = new HashMap<>();
        if (currentDailyQuests == null) currentDailyQuests = new ArrayList<>();
        if (currentWeeklyQuests == null) currentWeeklyQuests = new ArrayList<>();
        if (streakDates == null) streakDates = new ArrayList<>();
        if (claimedStreakMilestones == null) claimedStreakMilestones = new HashSet<>();
        if (pendingRewards == null) pendingRewards = new ArrayList<>();
        if (stats == null) stats = new QuestStats();
        if (facts == null) facts = new HashMap<>();
        if (completedChapters == null) completedChapters = new HashSet<>();
        if (hudSettings == null) hudSettings = new HudSettings();
        if (trackedQuests == null) trackedQuests = new HashSet<>();
        if (chronicle == null) chronicle = new ArrayList<>();
        // Drop null records so paging/formatting never NPEs.
        chronicle.removeIf(java.util.Objects::isNull);
    }

    // ==================== JSON Serialization ====================

    /**
     * Serialize this player's full quest data to a JSON string.
     * Stamps {@code lastSeen} like the disk save does.
     */
    public String toJson() {
        lastSeen = Instant.now().toString();
        return GSON.toJson(this);
    }

    /**
     * Deserialize a player's quest data from a JSON string previously produced by
     * {@link #toJson()}. Collections are normalised non-null via
     * {@link #ensureCollectionsNotNull()}.
     *
     * @param json the JSON snapshot
     * @return the populated data, or {@code null} if {@code json} is null/empty or can't be parsed
     */
    public static PlayerQuestData fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Gson returns null for blank-but-nonempty input, which is passed through as null. The
            // result has no data file, and its transient fields keep their defaults.
            PlayerQuestData data = GSON.fromJson(json, PlayerQuestData.class);
            if (data != null) {
                data.ensureCollectionsNotNull();
            }
            return data;
        } catch (Exception e) {
            LOGGER.warning("Failed to parse quest data JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Build a detached, non-persisting read copy of quest JSON for UI/API reads.
     * The copy has no data file and starts clean.
     */
    public static PlayerQuestData readOnlyCopy(String json, java.util.UUID playerId, String username) {
        PlayerQuestData data = fromJson(json);
        if (data == null) {
            return null;
        }
        if (playerId != null) {
            data.uuid = playerId.toString();
        }
        // A null or blank name keeps whatever name the snapshot stored.
        if (username != null && !username.isBlank()) {
            data.username = username;
        }
        data.clearDirty();
        return data;
    }

    /** Set the player UUID. */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** Set the player username. */
    public void setUsername(String username) {
        this.username = username;
    }

    /** Mark/clear the new-player marker. */
    public void setNewPlayer(boolean newPlayer) {
        this.newPlayer = newPlayer;
    }

    // ==================== Quest Management ====================

    public boolean hasActiveQuest(String questId) {
        return activeQuests.containsKey(questId);
    }

    public boolean hasCompletedQuest(String questId) {
        return completedQuests.contains(questId);
    }

    public QuestProgress getQuestProgress(String questId) {
        return activeQuests.get(questId);
    }

    /**
     * True if this quest is completed and its completion timestamp is at or after
     * {@code sinceMillis}. Completions without a timestamp read as not-completed.
     */
    public boolean isCompletedSince(String questId, long sinceMillis) {
        // A quest completed without a recorded timestamp counts as not completed since any time,
        // while getCompletionTimestamp reports it as 0.
        if (!completedQuests.contains(questId)) return false;
        Long at = completionTimestamps.get(questId);
        return at != null && at >= sinceMillis;
    }

    /** Completion timestamp in epoch ms, or 0 if unknown. */
    public long getCompletionTimestamp(String questId) {
        Long at = completionTimestamps.get(questId);
        return at != null ? at : 0L;
    }

    public void startQuest(String questId) {
        if (!activeQuests.containsKey(questId)) {
            // Existing progress is never overwritten; a repeat call leaves it as it is.
            activeQuests.put(questId, new QuestProgress(questId));
            markDirty();
        }
    }

    public void completeQuest(String questId) {
        activeQuests.remove(questId);
        completedQuests.add(questId);
        // Calling this for an already completed quest refreshes its timestamp and counts it again
        // in stats.
        completionTimestamps.put(questId, System.currentTimeMillis());
        stats.incrementQuestsCompleted();
        // Automatically untrack completed quests
        if (trackedQuests != null) {
            trackedQuests.remove(questId);
        }
        markDirty();
    }

    public void abandonQuest(String questId) {
        activeQuests.remove(questId);
        // Also untrack abandoned quests
        if (trackedQuests != null) {
            trackedQuests.remove(questId);
        }
        markDirty();
    }

    /**
     * Reset a quest completely (remove from both active and completed).
     */
    public void resetQuest(String questId) {
        // Tracking is left in place; cleanupTrackedQuests drops ids that are no longer active.
        activeQuests.remove(questId);
        completedQuests.remove(questId);
        completionTimestamps.remove(questId);
        markDirty();
    }

    /**
     * Rename this player's quest id in every store (active, completed, timestamps,
     * tracked, rotations, chronicle). If {@code newId} is already running, the old
     * running entry is dropped so the existing progress is kept. Returns true if
     * anything changed.
     */
    public boolean renameQuest(String oldId, String newId) {
        if (oldId == null || newId == null || oldId.equals(newId)) return false;
        boolean changed = false;

        QuestProgress running = activeQuests.remove(oldId);
        if (running != null) {
            // Keep the new quest if it's already running; else re-key the old progress.
            if (!activeQuests.containsKey(newId)) {
                // The progress object carries its own id, so it is updated to match the new key. A
                // re-keyed entry moves to the end of the insertion order.
                running.setQuestId(newId);
                activeQuests.put(newId, running);
            }
            changed = true;
        }
        if (completedQuests.remove(oldId)) {
            completedQuests.add(newId);
            changed = true;
        }
        Long at = completionTimestamps.remove(oldId);
        if (at != null) {
            // If both ids already had a timestamp, the later one wins. Example: old 1000 and new
            // 5000 keep 5000.
            completionTimestamps.merge(newId, at, Math::max);
            changed = true;
        }
        if (trackedQuests != null && trackedQuests.remove(oldId)) {
            trackedQuests.add(newId);
            changed = true;
        }
        changed |= replaceInList(currentDailyQuests, oldId, newId);
        changed |= replaceInList(currentWeeklyQuests, oldId, newId);
        for (ChronicleRecord r : chronicle) {
            if (oldId.equals(r.questId)) { r.questId = newId; changed = true; }
        }

        if (changed) markDirty();
        return changed;
    }

    /**
     * Drop a player's running progress for the given quest id (and untrack it).
     * Completed records are kept. Returns true if a running entry was dropped.
     */
    public boolean dropActiveQuest(String questId) {
        // Returns false and leaves the dirty flag alone when nothing was running under this id;
        // completed records are untouched.
        if (questId == null || activeQuests.remove(questId) == null) return false;
        if (trackedQuests != null) trackedQuests.remove(questId);
        markDirty();
        return true;
    }

    /**
     * Replaces every occurrence, unlike replaceDailyQuest and replaceWeeklyQuest, which change
     * only the first.
     */
    private static boolean replaceInList(List<String> list, String oldId, String newId) {
        if (list == null) return false;
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            if (oldId.equals(list.get(i))) {
                list.set(i, newId);
                changed = true;
            }
        }
        return changed;
    }

    public void restoreQuestState(String questId, QuestProgress progress, boolean completed, long completedAt) {
        if (questId == null) return;

        // Removal comes first so that a null progress clears the running entry instead of leaving
        // the old one.
        activeQuests.remove(questId);
        if (progress != null) {
            activeQuests.put(questId, progress);
        }

        if (completed) {
            completedQuests.add(questId);
            // A completedAt of 0 or less keeps any timestamp already stored for this quest.
            if (completedAt > 0) {
                completionTimestamps.put(questId, completedAt);
            }
        } else {
            completedQuests.remove(questId);
            completionTimestamps.remove(questId);
        }

        markDirty();
    }

    // ==================== Daily/Weekly Quests ====================

    public void setCurrentDailyQuests(List<String> questIds) {
        // The list is copied so later changes by the caller don't reach this rotation; a null list
        // throws here. Paid and free daily reroll counters both restart.
        this.currentDailyQuests = new ArrayList<>(questIds);
        this.dailyRerollsUsed = 0;  // Reset rerolls for new day
        this.freeRerollUsedToday = false;  // Reset free reroll for new day
        this.dailyFreeRerollsUsed = 0;
        markDirty();
    }

    public void setCurrentWeeklyQuests(List<String> questIds) {
        this.currentWeeklyQuests = new ArrayList<>(questIds);
        this.weeklyRerollsUsed = 0;  // Reset rerolls for new week
        this.freeWeeklyRerollUsed = false;  // Reset free reroll for new week
        this.weeklyFreeRerollsUsed = 0;
        markDirty();
    }

    /**
     * Replace a daily quest in the current rotation.
     *
     * @param oldId The quest to replace
     * @param newId The new quest to add
     * @return true if replacement was successful
     */
    public boolean replaceDailyQuest(String oldId, String newId) {
        // Only the first occurrence is replaced.
        int index = currentDailyQuests.indexOf(oldId);
        if (index < 0) return false;

        currentDailyQuests.set(index, newId);
        markDirty();
        return true;
    }

    /**
     * Replace a weekly quest in the current rotation.
     *
     * @param oldId The quest to replace
     * @param newId The new quest to add
     * @return true if replacement was successful
     */
    public boolean replaceWeeklyQuest(String oldId, String newId) {
        int index = currentWeeklyQuests.indexOf(oldId);
        if (index < 0) return false;

        currentWeeklyQuests.set(index, newId);
        markDirty();
        return true;
    }

    /**
     * Only the date is updated; unlike the two-argument overload, the exact instant and the free
     * reroll state are left as they were.
     */
    public void recordDailyReset(java.time.LocalDate date) {
        this.lastDailyReset = date.toString();
        markDirty();
    }

    public void recordWeeklyReset(java.time.LocalDate date) {
        this.lastWeeklyReset = date.toString();
        markDirty();
    }

    /**
     * Record a daily reset at {@code periodDate} and the real instant {@code atMillis},
     * and reset the free daily reroll.
     */
    public void recordDailyReset(LocalDate periodDate, long atMillis) {
        // Free rerolls are reset but the paid counter dailyRerollsUsed is not; that one restarts
        // only in setCurrentDailyQuests.
        this.lastDailyReset = periodDate.toString();
        this.lastDailyResetAt = atMillis;
        this.dailyFreeRerollsUsed = 0;
        this.freeRerollUsedToday = false;
        markDirty();
    }

    /**
     * Record a weekly reset at {@code periodDate} and the real instant {@code atMillis},
     * and reset the free weekly reroll.
     */
    public void recordWeeklyReset(LocalDate periodDate, long atMillis) {
        this.lastWeeklyReset = periodDate.toString();
        this.lastWeeklyResetAt = atMillis;
        this.weeklyFreeRerollsUsed = 0;
        this.freeWeeklyRerollUsed = false;
        markDirty();
    }

    /** Epoch-millis of the last daily reset, or null if unknown. */
    public Long getLastDailyResetAt() {
        return lastDailyResetAt;
    }

    /** Epoch-millis of the last weekly reset, or null if unknown. */
    public Long getLastWeeklyResetAt() {
        return lastWeeklyResetAt;
    }

    /**
     * The date of the last daily reset, or null if unknown or unparseable.
     */
    public LocalDate getLastDailyResetDate() {
        if (lastDailyReset == null) return null;
        try {
            // Expects ISO yyyy-MM-dd, the format LocalDate.toString writes in the record methods.
            return LocalDate.parse(lastDailyReset);
        } catch (Exception e) {
            return null;
        }
    }

    /** The date of the last weekly reset, or null if unknown (see {@link #getLastDailyResetDate()}). */
    public LocalDate getLastWeeklyResetDate() {
        if (lastWeeklyReset == null) return null;
        try {
            return LocalDate.parse(lastWeeklyReset);
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== Multi-Quest Tracking ====================

    /**
     * Check if a quest is currently tracked for HUD display.
     */
    public boolean isTracked(String questId) {
        return trackedQuests != null && trackedQuests.contains(questId);
    }

    /**
     * Start tracking a quest for HUD display.
     * @param questId the quest to track
     * @param maxTracked max number of quests that can be tracked
     * @return true if successfully tracked, false if at limit
     */
    public boolean trackQuest(String questId, int maxTracked) {
        if (trackedQuests == null) {
            trackedQuests = new HashSet<>();
        }
        // An already tracked quest reports success even when the limit is reached. A maxTracked of
        // 0 or less blocks every new quest.
        if (trackedQuests.contains(questId)) {
            return true; // Already tracked
        }
        if (trackedQuests.size() >= maxTracked) {
            return false; // At limit
        }
        trackedQuests.add(questId);
        markDirty();
        return true;
    }

    /**
     * Stop tracking a quest.
     */
    public void untrackQuest(String questId) {
        // Only marks dirty when the id was actually tracked.
        if (trackedQuests != null && trackedQuests.remove(questId)) {
            markDirty();
        }
    }

    /**
     * Get all tracked quest IDs.
     */
    public Set<String> getTrackedQuests() {
        // The fallback set is not stored, so changes made to it are lost.
        return trackedQuests != null ? trackedQuests : new HashSet<>();
    }

    /**
     * Clean up tracked quests that are no longer active.
     */
    public void cleanupTrackedQuests() {
        if (trackedQuests == null || activeQuests == null) return;
        // Only quests still in activeQuests stay tracked; completed or dropped ids are removed.
        boolean changed = trackedQuests.removeIf(questId -> !activeQuests.containsKey(questId));
        if (changed) {
            markDirty();
        }
    }

    // ==================== Rerolls ====================

    /**
     * Check if player has a free reroll available today.
     * @return true if free reroll is available
     */
    public boolean hasFreeRerollToday() {
        return !freeRerollUsedToday;
    }

    /**
     * Mark the free daily reroll as used. Sets the {@link #freeRerollUsedToday}
     * boolean and bumps the per-period counter.
     */
    public void useFreeReroll() {
        // Builds on the combined count rather than the raw field, so a set flag with a zero
        // counter moves to 2, not 1.
        this.dailyFreeRerollsUsed = getDailyFreeRerollsUsed() + 1;
        this.freeRerollUsedToday = true;
        markDirty();
    }

    /**
     * How many FREE daily rerolls this player has consumed in the current period.
     * The used-today boolean counts as at least one.
     */
    public int getDailyFreeRerollsUsed() {
        // Reading the boolean as a floor of one keeps data that only set freeRerollUsedToday
        // counting as one used reroll. Example: flag true and counter 0 reads as 1, so the next
        // useFreeReroll stores 2.
        return Math.max(dailyFreeRerollsUsed, freeRerollUsedToday ? 1 : 0);
    }

    /** How many FREE weekly rerolls are consumed in the current period (see {@link #getDailyFreeRerollsUsed()}). */
    public int getWeeklyFreeRerollsUsed() {
        return Math.max(weeklyFreeRerollsUsed, freeWeeklyRerollUsed ? 1 : 0);
    }

    /**
     * Reset the free reroll for a new day.
     */
    public void resetFreeReroll() {
        this.freeRerollUsedToday = false;
        this.dailyFreeRerollsUsed = 0;
        markDirty();
    }

    /**
     * Check if weekly free reroll was used this week.
     * @return true if the weekly free reroll was already used
     */
    public boolean hasUsedWeeklyFreeReroll() {
        return freeWeeklyRerollUsed;
    }

    /**
     * Mark the free weekly reroll as used (and bump the per-period counter).
     */
    public void useWeeklyFreeReroll() {
        this.weeklyFreeRerollsUsed = getWeeklyFreeRerollsUsed() + 1;
        this.freeWeeklyRerollUsed = true;
        markDirty();
    }

    /**
     * Reset the weekly free reroll for a new week.
     */
    public void resetWeeklyFreeReroll() {
        this.freeWeeklyRerollUsed = false;
        this.weeklyFreeRerollsUsed = 0;
        markDirty();
    }

    // ==================== Streaks ====================

    /**
     * Record a streak day. Idempotent for repeated calls with the same day;
     * recomputes current/longest streak from the recorded dates.
     */
    public void recordStreakDay(LocalDate date) {
        String dateStr = date.toString();
        if (!streakDates.contains(dateStr)) {
            streakDates.add(dateStr);
            recalculateStreak();
            markDirty();
        }
    }

    /**
     * Recompute current/longest streak from the recorded streak dates.
     */
    private void recalculateStreak() {
        // Simple: current streak = number of streak dates
        currentStreak = streakDates.size();
        if (currentStreak > longestStreak) {
            longestStreak = currentStreak;
        }
    }

    /**
     * Clean up old streak dates (keep a rolling window). Drops dates older than
     * {@code windowDays} and recomputes the current streak.
     */
    public void cleanupOldStreakDates(int windowDays) {
        // Uses the system default zone's date. A date equal to the cutoff is kept: with windowDays
        // 7 on the 10th, the 3rd stays and the 2nd goes. Unparseable entries are dropped, and the
        // data is marked dirty even when nothing was removed.
        LocalDate cutoff = LocalDate.now().minusDays(windowDays);
        streakDates.removeIf(dateStr -> {
            try {
                return LocalDate.parse(dateStr).isBefore(cutoff);
            } catch (Exception e) {
                return true; // Remove invalid dates
            }
        });
        // Recalculate streak after cleanup
        recalculateStreak();
        markDirty();
    }

    public boolean hasClaimedStreakMilestone(int days) {
        // Milestones are stored as the decimal day count, so 7 and "7" name the same milestone.
        return claimedStreakMilestones.contains(String.valueOf(days));
    }

    public void claimStreakMilestone(int days) {
        claimedStreakMilestones.add(String.valueOf(days));
        markDirty();
    }

    /**
     * Set the streak counter to {@code days} (at least 0), raising
     * {@link #longestStreak} if needed.
     */
    public void setLegacyStreak(int days) {
        // Negative input is clamped to 0. The longest streak is raised but never lowered.
        this.currentStreak = Math.max(0, days);
        if (this.currentStreak > this.longestStreak) {
            this.longestStreak = this.currentStreak;
        }
        markDirty();
    }

    // ==================== Quest-Completion Win Streak ====================

    /** The quest-completion win streak as a {@link com.draterel.quests.service.StreakTracker.State}. */
    public com.draterel.quests.service.StreakTracker.State getQuestStreakState() {
        LocalDate last = null;
        if (questStreakLastDay != null) {
            // A corrupt day is treated as never, giving a null lastDay in the state.
            try { last = LocalDate.parse(questStreakLastDay); } catch (Exception ignored) { /* corrupt → treat as never */ }
        }
        return new com.draterel.quests.service.StreakTracker.State(questStreak, questStreakLongest, last);
    }

    /** Persist an updated quest streak. */
    public void setQuestStreakState(com.draterel.quests.service.StreakTracker.State state) {
        if (state == null) return;
        this.questStreak = state.current();
        // The stored longest value never drops, even if the incoming state reports a smaller one.
        this.questStreakLongest = Math.max(questStreakLongest, state.longest());
        this.questStreakLastDay = state.lastDay() != null ? state.lastDay().toString() : null;
        markDirty();
    }

    /** The day (YYYY-MM-DD) the "every daily done" bonus was last paid, or null. */
    public String getAllDailiesBonusDay() { return allDailiesBonusDay; }

    /** Record the day the "every daily done" bonus was paid (double-pay guard). */
    public void setAllDailiesBonusDay(String day) { this.allDailiesBonusDay = day; markDirty(); }

    // ==================== Quest Tokens ====================

    /**
     * Add quest tokens to the player's balance.
     */
    public void addQuestTokens(int amount) {
        this.questTokens += amount;
        markDirty();
    }

    /**
     * Spend quest tokens if the player has enough.
     * @return true if successfully spent, false if insufficient tokens
     */
    public boolean spendQuestTokens(int amount) {
        // Balance is never reduced below what it holds; a short balance leaves it unchanged and
        // returns false.
        if (this.questTokens >= amount) {
            this.questTokens -= amount;
            markDirty();
            return true;
        }
        return false;
    }

    // ==================== Pending Rewards ====================

    /**
     * Add a reward to the player's pending rewards list.
     */
    public void addPendingReward(PendingReward reward) {
        pendingRewards.add(reward);
        markDirty();
    }

    /**
     * Check if player has pending rewards to claim.
     */
    public boolean hasPendingRewards() {
        return !pendingRewards.isEmpty();
    }

    /**
     * Claim (remove) next pending reward from the list.
     * @return the claimed reward, or null if no rewards to claim
     */
    public PendingReward claimNextPendingReward() {
        if (pendingRewards.isEmpty()) {
            return null;
        }
        // Rewards are appended and taken from the front, so they are claimed oldest first.
        PendingReward reward = pendingRewards.remove(0);
        markDirty();
        return reward;
    }

    // ==================== Dirty State ====================

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    // ==================== Getters ====================

    public String getUuid() { return uuid; }
    public String getUsername() { return username; }
    public int getDataVersion() { return dataVersion; }
    public Map<String, QuestProgress> getActiveQuests() { return activeQuests; }
    public Set<String> getCompletedQuests() { return completedQuests; }
    public List<String> getCurrentDailyQuests() { return currentDailyQuests; }
    public List<String> getCurrentWeeklyQuests() { return currentWeeklyQuests; }
    public int getCurrentStreak() { return currentStreak; }
    public int getLongestStreak() { return longestStreak; }
    public List<String> getStreakDates() { return streakDates; }
    public int getQuestTokens() { return questTokens; }
    public List<PendingReward> getPendingRewards() { return pendingRewards; }
    public QuestStats getStats() { return stats; }
    public int getDailyRerollsUsed() { return dailyRerollsUsed; }
    /**
     * Paid reroll counters restart only when a new rotation is set.
     */
    public void incrementDailyRerolls() { dailyRerollsUsed++; markDirty(); }
    public int getWeeklyRerollsUsed() { return weeklyRerollsUsed; }
    public void incrementWeeklyRerolls() { weeklyRerollsUsed++; markDirty(); }

    // ==================== Facts (for Quest Conditions) ====================

    /**
     * Get the facts map for quest condition evaluation.
     */
    public Map<String, Object> getFacts() {
        return facts != null ? facts : new HashMap<>();
    }

    /**
     * Set all facts (copied).
     */
    public void setFacts(Map<String, Object> facts) {
        // The map is copied so the caller's map stays separate from the stored facts.
        this.facts = facts != null ? new HashMap<>(facts) : new HashMap<>();
    }

    /**
     * Set a single fact value.
     */
    public void setFact(String key, Object value) {
        if (facts == null) facts = new HashMap<>();
        facts.put(key, value);
        markDirty();
    }

    /**
     * Get a fact value.
     */
    public Object getFact(String key) {
        return facts != null ? facts.get(key) : null;
    }

    /**
     * Get a boolean fact, with default false.
     */
    public boolean getFactBoolean(String key) {
        Object value = getFact(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Only a case-insensitive "true" string reads as true; any other value, or a missing
            // key, is false.
            return "true".equalsIgnoreCase((String) value);
        }
        return false;
    }

    /**
     * Get an int fact, with default 0.
     */
    public int getFactInt(String key) {
        Object value = getFact(key);
        if (value instanceof Number) {
            // Gson reads numbers in an untyped map back as Double, so after a reload a stored 5
            // comes back as 5.0 and intValue gives 5; 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // A string such as "2.5" or "abc" fails parseInt and yields 0.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Check if a fact exists.
     */
    public boolean hasFact(String key) {
        return facts != null && facts.containsKey(key);
    }

    // ==================== Story Chapter Methods ====================

    /**
     * Get completed chapter IDs.
     */
    public Set<String> getCompletedChapters() {
        return completedChapters != null ? completedChapters : new HashSet<>();
    }

    /**
     * Mark a chapter as completed.
     */
    public void completeChapter(String chapterId) {
        if (completedChapters == null) completedChapters = new HashSet<>();
        // A set, so completing the same chapter again changes nothing but the dirty flag.
        completedChapters.add(chapterId);
        markDirty();
    }

    /**
     * Check if a chapter is completed.
     */
    public boolean hasCompletedChapter(String chapterId) {
        return completedChapters != null && completedChapters.contains(chapterId);
    }

    // ==================== Chronicle Methods ====================

    /** Maximum number of chronicle (honor-roll) entries kept per player. */
    public static final int CHRONICLE_CAP = 200;

    /**
     * One persisted chronicle entry, with items stored as (id, amount).
     */
    private static class ChronicleRecord {
        /**
         * Gson writes these fields directly. items and amounts are index-aligned, so element i of
         * amounts is the count for element i of items.
         */
        String questId;
        String type;
        long at;               // epoch ms
        int tokens;
        List<String> items;    // ids, index-aligned with amounts
        List<Integer> amounts;
    }

    /**
     * Prepend a chronicle entry, enforcing {@link #CHRONICLE_CAP}. No-op on null.
     */
    public void addChronicleEntry(ChronicleEntry entry) {
        if (entry == null) return;
        ChronicleRecord r = new ChronicleRecord();
        r.questId = entry.questId();
        r.type = entry.questType();
        r.at = entry.completedAtMillis();
        r.tokens = entry.tokens();
        // The lists are copied, so the caller's later changes don't reach the stored record.
        r.items = new ArrayList<>(entry.itemIds());
        r.amounts = new ArrayList<>(entry.itemAmounts());
        // The newest entry goes to the front. Trimming from the tail drops the oldest, so at 200
        // entries adding one removes the 201st.
        chronicle.add(0, r);
        while (chronicle.size() > CHRONICLE_CAP) {
            chronicle.remove(chronicle.size() - 1);
        }
        markDirty();
    }

    /**
     * Chronicle entries as an unmodifiable list, newest completion first.
     */
    public List<ChronicleEntry> getChronicle() {
        List<ChronicleEntry> out = new ArrayList<>(chronicle.size());
        for (ChronicleRecord r : chronicle) {
            out.add(new ChronicleEntry(r.questId, r.type, r.at, r.tokens, r.items, r.amounts));
        }
        // Entries are re-sorted by completion time whatever the stored order; List.sort is stable,
        // so ties keep stored order.
        out.sort((a, b) -> Long.compare(b.completedAtMillis(), a.completedAtMillis()));
        return java.util.Collections.unmodifiableList(out);
    }

    /** Aggregate completion ledger from the running stats + streak counters. */
    public com.draterel.quests.book.QuestTotals getTotals() {
        return new com.draterel.quests.book.QuestTotals(
                stats.getDailyQuestsCompleted(),
                stats.getWeeklyQuestsCompleted(),
                stats.getStoryQuestsCompleted(),
                stats.getSideQuestsCompleted(),
                stats.getCustomQuestsCompleted(),
                stats.getTotalQuestTokensEarned(),
                questStreakLongest,
                questStreak);
    }

    // ==================== First Join Detection ====================

    /**
     * Check if this is a first-time player.
     * A player is considered "first join" if they have:
     * - No completed quests
     * - Empty facts map (never received any facts)
     */
    public boolean isFirstJoin() {
        // Unlike isNewPlayer, this can be true for a player loaded from a file, as long as nothing
        // was completed and no facts were set.
        return (completedQuests == null || completedQuests.isEmpty())
            && (facts == null || facts.isEmpty());
    }

    /**
     * Check if this is a brand-new player (no existing save file).
     */
    public boolean isNewPlayer() {
        return newPlayer;
    }

    /**
     * Apply server defaults to this player's HUD settings.
     *
     * @param defaultShowEmptyState Server default for showEmptyState setting
     */
    public void applyServerDefaults(boolean defaultShowEmptyState) {
        HudSettings settings = getHudSettings();
        // Overrides whatever showEmptyState the player had stored.
        settings.setShowEmptyState(defaultShowEmptyState);
        markDirty();
    }

    // ==================== HUD Settings ====================

    public HudSettings getHudSettings() {
        // Recreated lazily because setHudSettings accepts null.
        if (hudSettings == null) hudSettings = new HudSettings();
        return hudSettings;
    }

    public void setHudSettings(HudSettings settings) {
        this.hudSettings = settings;
        markDirty();
    }

    // ==================== Inner Classes ====================

    /**
     * HUD settings for client-mod display.
     */
    public static class HudSettings {
        private Integer positionX;
        private Integer positionY;
        private String positionPreset;
        private boolean hudEnabled = true;
        private boolean showProgress = true;
        private boolean showEmptyState = true;
        private boolean showObjectives = true;
        private boolean showToasts = true;
        private boolean autoUntrack = true;
        private int maxDisplayedQuests = 5;  // 1-10
        private int maxDisplayedObjectives = 5;  // 1-10

        public int getPositionX() { return positionX != null ? positionX : 0; }
        public void setPositionX(int x) { this.positionX = x; }

        public int getPositionY() { return positionY != null ? positionY : 0; }
        public void setPositionY(int y) { this.positionY = y; }

        public String getPositionPreset() { return positionPreset; }
        public void setPositionPreset(String preset) { this.positionPreset = preset; }
        public void applyPreset(String preset) { this.positionPreset = preset; }

        public boolean isHudEnabled() { return hudEnabled; }
        public void setHudEnabled(boolean enabled) { this.hudEnabled = enabled; }

        public boolean isShowProgress() { return showProgress; }
        public void setShowProgress(boolean show) { this.showProgress = show; }

        public boolean isShowEmptyState() { return showEmptyState; }
        public void setShowEmptyState(boolean show) { this.showEmptyState = show; }

        public boolean isShowObjectives() { return showObjectives; }
        public void setShowObjectives(boolean show) { this.showObjectives = show; }

        public boolean isShowToasts() { return showToasts; }
        public void setShowToasts(boolean show) { this.showToasts = show; }

        public boolean isAutoUntrack() { return autoUntrack; }
        public void setAutoUntrack(boolean auto) { this.autoUntrack = auto; }

        public int getMaxDisplayedQuests() { return maxDisplayedQuests; }
        public void setMaxDisplayedQuests(int max) {
            // Clamps to 1..10: 0 becomes 1 and 15 becomes 10. Values loaded by Gson skip this
            // setter and are not clamped.
            this.maxDisplayedQuests = Math.max(1, Math.min(10, max));
        }

        public int getMaxDisplayedObjectives() { return maxDisplayedObjectives; }
        public void setMaxDisplayedObjectives(int max) {
            this.maxDisplayedObjectives = Math.max(1, Math.min(10, max));
        }

        /** Returns a copy of this HudSettings with all fields duplicated. */
        public HudSettings copy() {
            // All fields are primitives, boxed values or strings, so a field-by-field copy is
            // fully independent of the original.
            HudSettings copy = new HudSettings();
            copy.positionX = this.positionX;
            copy.positionY = this.positionY;
            copy.positionPreset = this.positionPreset;
            copy.hudEnabled = this.hudEnabled;
            copy.showProgress = this.showProgress;
            copy.showEmptyState = this.showEmptyState;
            copy.showObjectives = this.showObjectives;
            copy.showToasts = this.showToasts;
            copy.autoUntrack = this.autoUntrack;
            copy.maxDisplayedQuests = this.maxDisplayedQuests;
            copy.maxDisplayedObjectives = this.maxDisplayedObjectives;
            return copy;
        }
    }
}
