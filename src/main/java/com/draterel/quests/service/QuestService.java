package com.draterel.quests.service;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.ItemResourceType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.lootbag.LootbagService;
import com.draterel.core.reward.RewardGrantHelper;
import com.draterel.core.reward.RewardType;
import com.draterel.core.tracking.TrackingService;
import com.draterel.core.util.PlayerInventoryAccess;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.api.QuestAPI;
import com.draterel.quests.book.ChronicleEntry;
import com.draterel.quests.book.DeliveryLine;
import com.draterel.quests.book.DeliveryResult;
import com.draterel.quests.book.ItemAmount;
import com.draterel.quests.book.LockedOffer;
import com.draterel.quests.book.NpcOffers;
import com.draterel.quests.book.QuestState;
import com.draterel.quests.book.QuestTotals;
import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.citizen.QuestCitizenListener;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.QuestTier;
import com.draterel.quests.config.Reward;
import com.draterel.quests.config.TierConfig;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.data.PendingReward;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.data.QuestServerStats;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.hud.QuestTrackerManager;
import com.draterel.quests.integration.AchievementIntegration;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.notification.QuestNotificationService;
import com.draterel.quests.trigger.QuestTriggerManager;
import com.draterel.quests.ui.QuestScreens;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central quest service. It holds the per-player data cache and runs quest start, progress,
 * completion, rewards, rerolls, NPC delivery and streaks. Most methods that change state need the
 * player's data in the cache and return quietly, with false or an empty result, when it isn't
 * there.
 */
public class QuestService {

    /** Which reward currency the player pays for a paid reroll. */
    public enum RerollPayment {
        TOKENS,
        GOLD
    }

    private static final Logger LOGGER = Logger.getLogger("QuestBook Service");

    private final QuestPlugin plugin;
    private final QuestConfig config;
    private final QuestDataManager dataManager;

    // Player data cache
    private final Map<UUID, PlayerQuestData> playerDataCache = new ConcurrentHashMap<>();

    // Reference to facts database for fact conditions
    private FactsDatabase factsDatabase;

    // Notification service for chat feedback
    private QuestNotificationService notificationService;

    public QuestService(QuestPlugin plugin, QuestConfig config, QuestDataManager dataManager) {
        this.plugin = plugin;
        this.config = config;
        this.dataManager = dataManager;
    }

    /**
     * Set the facts database reference for fact condition evaluation.
     */
    public void setFactsDatabase(FactsDatabase factsDatabase) {
        this.factsDatabase = factsDatabase;
    }

    /**
     * Set the notification service for chat feedback.
     */
    public void setNotificationService(QuestNotificationService notificationService) {
        this.notificationService = notificationService;
    }


    // ==========================================
    // Player Data Management
    // ==========================================

    /**
     * Load or create player data.
     */
    public PlayerQuestData loadOrCreatePlayerData(UUID playerId, String username) {
        // Replaces any entry already cached for this player.
        PlayerQuestData data = dataManager.loadPlayerData(playerId, username);
        // Clear tracked-quest ids that no longer apply.
        data.cleanupTrackedQuests();
        playerDataCache.put(playerId, data);
        return data;
    }

    /**
     * Get cached player data.
     */
    public PlayerQuestData getPlayerData(UUID playerId) {
        return playerDataCache.get(playerId);
    }

    /**
     * Put player data in cache.
     */
    public void setPlayerData(UUID playerId, PlayerQuestData data) {
        playerDataCache.put(playerId, data);
    }

    /**
     * Unload player data from cache (on disconnect).
     */
    public void unloadPlayerData(UUID playerId) {
        // Removed first, then saved. Nothing is saved if the player wasn't cached.
        PlayerQuestData data = playerDataCache.remove(playerId);
        if (data != null) {
            dataManager.savePlayerData(playerId, data);
        }
    }

    /**
     * Wipe a player's quest progress and re-seed the fresh record with the
     * current server empty-state default. Does nothing when the player has
     * neither cached nor stored data. Replaces the cached record when one is
     * loaded and writes the fresh record straight to disk.
     */
    public void resetPlayerData(UUID playerId, String username) {
        PlayerQuestData loaded = playerDataCache.get(playerId);
        // A player with neither cached nor stored data is left alone, so no empty record gets
        // written.
        if (loaded == null && !dataManager.hasStoredData(playerId)) {
            return;
        }
        PlayerQuestData fresh = new PlayerQuestData(playerId.toString(), username);
        fresh.applyServerDefaults(config.getDefaultShowEmptyState());
        if (loaded != null) {
            // The new-player flag carries over only when a cached record exists.
            fresh.setNewPlayer(loaded.isNewPlayer());
            playerDataCache.put(playerId, fresh);
        }
        // Always persist the wipe to disk.
        dataManager.savePlayerData(playerId, fresh);
    }

    /**
     * Save player data manually.
     */
    public void savePlayerData(UUID playerId) {
        PlayerQuestData data = playerDataCache.get(playerId);
        if (data != null) {
            dataManager.savePlayerData(playerId, data);
        }
    }


    // ==========================================
    // Auto-Start ("start when available")
    // ==========================================

    /**
     * Start every quest flagged {@code auto_start} for this player. Goes through
     * the normal {@link #startQuest} flow, so the usual active/completed and
     * prerequisite checks still apply. Returns the number of quests started.
     */
    public int sweepAutoStartQuests(Player player) {
        if (player == null) return 0;
        int started = 0;
        for (QuestDefinition q : config.getQuestDefinitions()) {
            QuestDefinition.QuestOptions opts = q.getOptions();
            if (opts == null || !opts.isAutoStart()) continue;
            // Failures are caught per quest, so one bad definition doesn't stop the sweep.
            try {
                if (startQuest(player, q.getId())) started++;
            } catch (Exception e) {
                LOGGER.warning("auto_start sweep failed for " + q.getId() + ": " + e.getMessage());
            }
        }
        if (started > 0 && CoreAPI.isDebug()) {
            LOGGER.info("[auto_start] sweep started " + started + " quest(s) for "
                    + player.getPlayerRef().getUsername());
        }
        return started;
    }

    // ==========================================
    // Quest Lifecycle
    // ==========================================

    /**
     * Start a quest for a player.
     *
     * @return true if quest was started successfully
     */
    public boolean startQuest(Player player, String questId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return false;
        }

        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            LOGGER.warning("Unknown quest: " + questId);
            return false;
        }

        // Check if already active
        if (data.hasActiveQuest(questId)) {
            LOGGER.fine("Quest already active: " + questId);
            return false;
        }

        // Check if already completed (for non-repeatable quests)
        if (isCompletedForStart(data, quest)) {
            LOGGER.fine("Quest already completed: " + questId);
            return false;
        }

        // Check prerequisites
        if (!checkPrerequisites(playerId, quest)) {
            LOGGER.fine("Prerequisites not met for: " + questId);
            return false;
        }

        // Start the quest
        data.startQuest(questId);
        if (CoreAPI.isDebug()) {
            LOGGER.info("Started quest " + questId + " for " + player.getPlayerRef().getUsername());
        }

        // Handle trackable flag - only add to HUD if trackable is true (default: true)
        if (quest.getOptions() == null || quest.getOptions().isTrackable()) {
            int maxTracked = config.getMaxTrackedQuests();
            boolean tracked = data.trackQuest(questId, maxTracked);
            if (tracked && CoreAPI.isDebug()) {
                LOGGER.info("[AutoTrack] Auto-tracked quest: " + questId);
            }
        }

        // Refresh HUD if tracker is enabled
        refreshQuestTrackerHud(playerId);

        // Send start notification
        if (notificationService != null) {
            notificationService.sendQuestStartNotification(player, quest);
        }

        // Schedule wait objectives and catch up level / item objectives against the
        // player's current level and inventory.
        scheduleWaitObjectives(player, playerId, quest);
        catchUpLevelObjectives(player, playerId, quest);
        catchUpItemObjectives(player, questId);

        // Update NPC markers
        updateNpcMarkers(player);

        // Fire API Event
        if (QuestAPI.isAvailable()) {
            QuestAPI.getInstance().notifyQuestStarted(player, questId);
        }
        QuestServerStats stats = plugin.getServerStats();
        if (stats != null) stats.onQuestStarted(questId);

        return true;
    }

    /**
     * Force start a quest WITHOUT checking prerequisites.
     *
     * @return true if quest was started successfully
     */
    public boolean forceStartQuest(Player player, String questId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return false;
        }

        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            LOGGER.warning("Unknown quest: " + questId);
            return false;
        }

        // Check if already active
        if (data.hasActiveQuest(questId)) {
            LOGGER.fine("Quest already active: " + questId);
            return false;
        }

        // Reset a previously completed quest so it can run again
        if (data.hasCompletedQuest(questId)) {
            // Clearing the completion lets a non-repeatable quest run again.
            data.resetQuest(questId);
        }

        // Start the quest (NO prerequisite check)
        data.startQuest(questId);
        if (CoreAPI.isDebug()) {
            LOGGER.info("[FORCE] Started quest " + questId + " for "
                    + player.getPlayerRef().getUsername() + " (prerequisites ignored)");
        }

        // Auto-track story and chained quests
        if (quest.isStory() || quest.getNextQuest() != null) {
            int maxTracked = config.getMaxTrackedQuests();
            data.trackQuest(questId, maxTracked);
        }

        // Refresh HUD
        refreshQuestTrackerHud(playerId);

        // Send notification
        if (notificationService != null) {
            notificationService.sendQuestStartNotification(player, quest);
        }

        // Schedule wait objectives and catch up level / item objectives against the
        // player's current level and inventory.
        scheduleWaitObjectives(player, playerId, quest);
        catchUpLevelObjectives(player, playerId, quest);
        catchUpItemObjectives(player, questId);

        // Update NPC markers
        updateNpcMarkers(player);

        QuestServerStats stats = plugin.getServerStats();
        if (stats != null) stats.onQuestStarted(questId);

        return true;
    }

    /**
     * Admin test-mode quest start. Ignores prerequisites ({@link #forceStartQuest}).
     * When {@code nearlyDone} is true, every objective is pre-filled one short of
     * completion. Returns false when the forced start failed.
     */
    public boolean testStart(Player player, String questId, boolean nearlyDone) {
        if (player == null || !forceStartQuest(player, questId)) {
            return false;
        }
        if (!nearlyDone) {
            return true;
        }
        PlayerQuestData data = getPlayerData(player.getUuid());
        QuestDefinition quest = config.getQuestById(questId);
        QuestProgress progress = data != null ? data.getQuestProgress(questId) : null;
        // The start already succeeded, so missing data or progress still reports true.
        if (quest == null || progress == null) {
            return true;
        }
        for (Objective obj : quest.getObjectives()) {
            // Each objective is set one short of its count, floored at 0: a count of 10 becomes 9,
            // and a count of 1 becomes 0.
            progress.setObjectiveProgress(obj.getId(), Math.max(0, obj.getCount() - 1));
        }
        data.markDirty();
        adminChanged(player);
        return true;
    }

    /**
     * Admin test-mode: pre-fill an already-active quest's objectives one short of
     * completion. Falls back to {@link #testStart} when the quest isn't active.
     * Returns false if the player or quest is missing.
     */
    public boolean testNearComplete(Player player, String questId) {
        if (player == null || questId == null) {
            return false;
        }
        PlayerQuestData data = getPlayerData(player.getUuid());
        QuestDefinition quest = config.getQuestById(questId);
        if (data == null || quest == null) {
            return false;
        }
        QuestProgress progress = data.getQuestProgress(questId);
        if (progress == null) {
            // Not active yet — start it pre-filled in one step.
            return testStart(player, questId, true);
        }
        for (Objective obj : quest.getObjectives()) {
            progress.setObjectiveProgress(obj.getId(), Math.max(0, obj.getCount() - 1));
        }
        data.markDirty();
        adminChanged(player);
        return true;
    }

    /**
     * Admin test-mode: reset an active or completed quest to a fresh state.
     * False if the player is unknown or the quest is neither active nor done.
     */
    public boolean testReset(Player player, String questId) {
        if (player == null || questId == null) {
            return false;
        }
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data == null || (!data.hasActiveQuest(questId) && !data.hasCompletedQuest(questId))) {
            return false;
        }
        data.resetQuest(questId);
        adminChanged(player);
        return true;
    }

    /**
     * Refresh the HUD + NPC markers after an admin quest change. No-op for a null player.
     */
    public void adminChanged(Player player) {
        if (player == null) return;
        refreshQuestTrackerHud(player.getUuid());
        updateNpcMarkers(player);
    }

    /**
     * Whether a supported level plugin (EndlessLeveling / RPGLeveling) is usable.
     */
    public static boolean levelPluginAvailable() {
        // Calling this runs the one-time detection of both level APIs if it hasn't run yet.
        return initEndlessLevelApi() || initRpgLevelApi();
    }

    /** Wait objectives currently scheduled to avoid double-scheduling a callback. */
    private final Set<String> scheduledWaits = ConcurrentHashMap.newKeySet();

    /**
     * Schedule the completion of every unfinished "wait" objective of a player's
     * active quest. The end time is stored in the quest progress, so an in-flight
     * wait keeps its deadline when rescheduled (e.g. after a restart).
     */
    private void scheduleWaitObjectives(Player player, UUID playerId, QuestDefinition quest) {
        if (quest.getObjectives() == null) return;
        ScheduledExecutorService scheduler = plugin.getScheduler();
        // Without a scheduler no wait is scheduled and no deadline is stored.
        // resumeTimedObjectives goes through this method again later.
        if (scheduler == null) return;
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) return;
        QuestProgress progress = data.getQuestProgress(quest.getId());
        if (progress == null) return;

        long now = System.currentTimeMillis();
        for (Objective objective : quest.getObjectives()) {
            if (!"wait".equalsIgnoreCase(objective.getType())) continue;
            if (progress.getObjectiveProgress(objective.getId()) >= objective.getCount()) continue; // already done

            int waitSeconds = objective.getCount() > 0 ? objective.getCount() : 5;
            // Anchor completion at an absolute time so it survives restarts.
            Long until = progress.getWaitUntil(objective.getId());
            if (until == null) {
                // The deadline is stored on the first schedule only. Example: a count of 30 stores
                // now + 30000 ms, and a later reschedule reuses that stored value unchanged.
                until = now + (long) waitSeconds * 1000L;
                progress.setWaitUntil(objective.getId(), until);
                data.markDirty();
            }

            String key = playerId + "|" + quest.getId() + "|" + objective.getId();
            // The key is player|quest|objective. While a callback for it is pending, the add
            // fails, so repeated resume calls schedule only once.
            if (!scheduledWaits.add(key)) continue; // a callback is already pending

            // A deadline already in the past gives zero delay, so the callback fires as soon as
            // the scheduler runs it.
            long delay = Math.max(0L, until - now);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Scheduling wait objective '" + objective.getId() + "' in " + delay + " ms");
            }
            final String questId = quest.getId();
            final String objectiveId = objective.getId();
            scheduler.schedule(() -> {
                // The key is removed before the thread hop, so a reschedule from inside the
                // callback can register under the same key.
                scheduledWaits.remove(key);
                // Timers run off the world thread: hop to the player's thread.
                plugin.runOnPlayerThread(playerId, p -> {
                    PlayerQuestData d = getPlayerData(playerId);
                    // The quest may have been abandoned, completed or reset while the timer ran.
                    // In that case the callback does nothing.
                    if (d == null || !d.hasActiveQuest(questId)) return;
                    QuestDefinition q = config.getQuestById(questId);
                    Objective o = (q != null) ? q.getObjective(objectiveId) : null;
                    if (o == null) return;
                    // If the stored end time hasn't elapsed yet, reschedule for the
                    // remaining time instead of completing too early.
                    QuestProgress pr = d.getQuestProgress(questId);
                    Long end = (pr != null) ? pr.getWaitUntil(objectiveId) : null;
                    // 250 ms of slack: a timer that fires marginally early completes the objective
                    // instead of rescheduling for a few milliseconds.
                    if (end != null && end > System.currentTimeMillis() + 250) {
                        scheduleWaitObjectives(p, playerId, q);
                        return;
                    }
                    // The full count is added. updateObjectiveProgress ignores objectives that are
                    // already at their count.
                    updateObjectiveProgress(p, questId, objectiveId, o.getCount());
                });
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Re-schedule wait objectives and re-check level objectives for all of a
     * player's active quests.
     */
    public void resumeTimedObjectives(Player player) {
        if (player == null) return;
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) return;
        // The ids are copied first, since the catch-up calls below can advance and complete
        // quests.
        for (String questId : new ArrayList<>(data.getActiveQuests().keySet())) {
            QuestDefinition quest = config.getQuestById(questId);
            if (quest == null) continue;
            scheduleWaitObjectives(player, playerId, quest);
            catchUpLevelObjectives(player, playerId, quest);
        }
    }

    /**
     * Re-check a player's level_reached objectives against their current level.
     */
    public void recheckLevelObjectives(Player player) {
        if (player == null) return;
        if (config.getObjectivesByType("level_reached").isEmpty()) return; // no level objectives configured
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) return;
        for (String questId : new ArrayList<>(data.getActiveQuests().keySet())) {
            QuestDefinition quest = config.getQuestById(questId);
            if (quest == null) continue;
            catchUpLevelObjectives(player, playerId, quest);
        }
    }

    /**
     * Auto-complete level_reached objectives if the player is already at or above
     * the required level.
     */
    private void catchUpLevelObjectives(Player player, UUID playerId, QuestDefinition quest) {
        if (quest.getObjectives() == null) return;
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) return;
        QuestProgress progress = data.getQuestProgress(quest.getId());
        if (progress == null) return;

        int playerLevel = getPlayerLevel(playerId);
        // 0 means no leveling plugin answered, so nothing is auto-completed.
        if (playerLevel <= 0) return;

        for (Objective obj : quest.getObjectives()) {
            if (!"level_reached".equals(obj.getType())) continue;
            // For sequential quests, skip locked objectives
            if (quest.isSequential()) {
                // The objective counts as unlocked only when every objective listed before it is
                // at its count. The scan stops at this objective's own id.
                boolean unlocked = true;
                for (Objective prior : quest.getObjectives()) {
                    if (prior.getId().equals(obj.getId())) break;
                    int priorProgress = progress.getObjectiveProgress(prior.getId());
                    if (priorProgress < prior.getCount()) {
                        unlocked = false;
                        break;
                    }
                }
                if (!unlocked) continue;
            }
            // The required level is parsed from the target display. Missing or non-numeric text
            // parses to 0, and the objective is skipped.
            int requiredLevel = parseIntSafe(obj.getTargetDisplay(), 0);
            if (requiredLevel <= 0) continue;
            if (playerLevel >= requiredLevel) {
                int current = progress.getObjectiveProgress(obj.getId());
                if (current < obj.getCount()) {
                    updateObjectiveProgress(player, quest.getId(), obj.getId(), obj.getCount());
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("[LevelCatchUp] Auto-completed level_reached objective '"
                                + obj.getId() + "' (required: " + requiredLevel
                                + ", player: " + playerLevel + ")");
                    }
                }
            }
        }
    }

    /**
     * Returns the default for null, empty or non-integer text, including values outside the int
     * range.
     */
    private static int parseIntSafe(String str, int defaultValue) {
        if (str == null || str.isEmpty()) return defaultValue;
        try { return Integer.parseInt(str); } catch (NumberFormatException e) { return defaultValue; }
    }

    /**
     * Get a player's level. Tries EndlessLeveling first, then RPGLeveling as fallback.
     * Returns 0 if no leveling plugin is available.
     */
    private int getPlayerLevel(UUID playerId) {
        // EndlessLeveling first
        int level = getEndlessLevel(playerId);
        // A level of 0 from EndlessLeveling also falls through to RPGLeveling.
        if (level > 0) {
            return level;
        }

        // Fallback to RPGLeveling
        return getRpgLevel(playerId);
    }

    // -------------------------------------------------------------------------
    // Level API reflection bridge (no compile-time dep on EndlessLeveling / RPGLeveling)
    // -------------------------------------------------------------------------

    private static boolean elApiChecked = false;
    private static boolean elApiAvailable = false;
    private static Object elApiInstance;
    private static Method elGetPlayerLevelMethod;
    private static Method elGetSkillAttributeLevelMethod;
    /** EndlessLeveling {@code SkillAttributeType} enum class. */
    private static Class<?> elSkillTypeClass;
    /** {@code SkillAttributeType} enum constants keyed by name. */
    private static final Map<String, Object> elSkillTypeEnumCache = new ConcurrentHashMap<>();

    private static boolean rpgApiChecked = false;
    private static boolean rpgApiAvailable = false;
    private static Object rpgApiInstance;
    private static Method rpgGetPlayerLevelMethod;

    private int getEndlessLevel(UUID playerId) {
        if (!initEndlessLevelApi()) return 0;
        try {
            // The reflective result is cast to int. Any failure, including an unexpected return
            // type, gives 0.
            return (int) elGetPlayerLevelMethod.invoke(elApiInstance, playerId);
        } catch (Exception e) {
            LOGGER.fine("Failed to get EndlessLeveling level: " + e.getMessage());
        }
        return 0;
    }

    private int getRpgLevel(UUID playerId) {
        if (!initRpgLevelApi()) return 0;
        try {
            return (int) rpgGetPlayerLevelMethod.invoke(rpgApiInstance, playerId);
        } catch (Exception e) {
            LOGGER.fine("Failed to get RPGLeveling level: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Read a player's per-skill level from EndlessLeveling. {@code skillName} is a
     * {@code SkillAttributeType} constant name. Returns 0 if EndlessLeveling isn't
     * available, the skill name is unknown, or the lookup fails.
     */
    private int getPlayerSkillLevel(UUID playerId, String skillName) {
        if (!initEndlessLevelApi()) return 0;
        if (elGetSkillAttributeLevelMethod == null || elSkillTypeClass == null) return 0;
        // An enum constant is looked up by exact name once and then cached. An unknown name is not
        // cached, so it is looked up and logged again on every call.
        Object enumVal = elSkillTypeEnumCache.get(skillName);
        if (enumVal == null) {
            try {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object val = Enum.valueOf((Class<Enum>) elSkillTypeClass, skillName);
                elSkillTypeEnumCache.put(skillName, val);
                enumVal = val;
            } catch (Exception e) {
                LOGGER.fine("Unknown SkillAttributeType: " + skillName);
                return 0;
            }
        }
        try {
            return (int) elGetSkillAttributeLevelMethod.invoke(elApiInstance, playerId, enumVal);
        } catch (Exception e) {
            LOGGER.fine("Failed to get skill level " + skillName + ": " + e.getMessage());
        }
        return 0;
    }

    private static boolean initEndlessLevelApi() {
        // Detection runs once per class load and its result is static, shared by all instances. A
        // failure is cached too, so a leveling plugin that becomes available later is not picked
        // up.
        if (elApiChecked) return elApiAvailable;
        elApiChecked = true;
        try {
            Class<?> apiClass = Class.forName("com.airijko.endlessleveling.api.EndlessLevelingAPI");
            Method getApi = apiClass.getMethod("get");
            elApiInstance = getApi.invoke(null);
            // A null API instance leaves EndlessLeveling unavailable for the rest of the session.
            if (elApiInstance == null) return false;
            elGetPlayerLevelMethod = apiClass.getMethod("getPlayerLevel", UUID.class);
            elSkillTypeClass = Class.forName("com.airijko.endlessleveling.api.SkillAttributeType");
            elGetSkillAttributeLevelMethod = apiClass.getMethod("getSkillAttributeLevel", UUID.class, elSkillTypeClass);
            elApiAvailable = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean initRpgLevelApi() {
        if (rpgApiChecked) return rpgApiAvailable;
        rpgApiChecked = true;
        try {
            Class<?> apiClass = Class.forName("org.zuxaw.plugin.api.RPGLevelingAPI");
            Method isAvailable = apiClass.getMethod("isAvailable");
            // RPGLeveling must report itself available before its instance is fetched; otherwise
            // it stays unavailable for the session.
            if (!(boolean) isAvailable.invoke(null)) return false;
            Method getApi = apiClass.getMethod("get");
            rpgApiInstance = getApi.invoke(null);
            if (rpgApiInstance == null) return false;
            rpgGetPlayerLevelMethod = apiClass.getMethod("getPlayerLevel", UUID.class);
            rpgApiAvailable = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Update objective progress for a player.
     * Called by event listeners.
     */
    public void updateObjectiveProgress(Player player, String questId, String objectiveId, int amount) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return;
        }

        QuestProgress progress = data.getQuestProgress(questId);
        if (progress == null || progress.isCompleted()) {
            return;
        }

        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            return;
        }

        Objective objective = quest.getObjective(objectiveId);
        if (objective == null) {
            return;
        }

        // Don't exceed count
        int currentProgress = progress.getObjectiveProgress(objectiveId);
        // Only objectives below their count advance. The increment itself isn't capped, so
        // progress can land above the count, for example 8 + 5 against 10 stores 13.
        if (currentProgress >= objective.getCount()) {
            return;
        }

        // Increment progress
        int newProgress = progress.incrementObjectiveProgress(objectiveId, amount);
        data.markDirty();

        LOGGER.fine("Updated progress for " + questId + "/" + objectiveId
                + ": " + newProgress + "/" + objective.getCount());

        // Update HUD
        refreshQuestTrackerHud(playerId);

        // Send progress notification
        if (notificationService != null) {
            // The notification shows the new value clamped to the count, so the 8 + 5 against 10
            // case shows 10.
            notificationService.sendProgressNotification(player, quest, objectiveId,
                    currentProgress, Math.min(newProgress, objective.getCount()), objective.getCount());
        }

        // Check if all objectives are complete
        if (checkQuestCompletion(quest, progress)) {
            // Check if quest is auto-claim
            QuestDefinition.QuestOptions opts = quest.getOptions();
            if (opts != null && opts.isAutoClaim()) {
                // Auto-complete the quest immediately
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Quest " + questId + " auto-claiming for "
                            + player.getPlayerRef().getUsername());
                }
                // Auto-claim runs the full completion, including item consumption and rewards. If
                // consumed items are missing, the quest stays active.
                completeQuest(player, questId);
            } else {
                // Quest is ready to claim - send notification
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Quest " + questId + " is ready to claim for "
                            + player.getPlayerRef().getUsername());
                }
                if (notificationService != null) {
                    notificationService.sendQuestReadyNotification(player, quest);
                }

                // Update NPC markers (shows "Ready to Claim" state)
                updateNpcMarkers(player);
            }
        } else if (quest.isSequential() && newProgress >= objective.getCount()) {
            // An objective just completed on a sequential quest — the next step may
            // now be unlocked, so catch up item objectives against the inventory.
            catchUpItemObjectives(player, questId);
        }
    }

    /**
     * Check if all objectives for a quest are completed.
     */
    private boolean checkQuestCompletion(QuestDefinition quest, QuestProgress progress) {
        // A quest with no objectives counts as complete.
        for (Objective obj : quest.getObjectives()) {
            int current = progress.getObjectiveProgress(obj.getId());
            if (current < obj.getCount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Complete a quest and grant rewards.
     */
    public void completeQuest(Player player, String questId) {
        completeQuest(player, questId, true);
    }

    /**
     * Complete a quest. Runs on the player's world thread (hops there when called
     * from elsewhere). With {@code payRewards=false} no items are consumed and no
     * rewards, streaks or completion notifications are granted.
     */
    public void completeQuest(Player player, String questId, boolean payRewards) {
        World world = player.getWorld();
        // Callers on other threads re-enter on the world thread. With no world the call runs
        // inline on the current thread.
        if (world != null && !world.isInThread()) {
            try {
                world.execute(() -> {
                    // A player removed before the queued task runs is skipped, so nothing is
                    // completed for them.
                    if (!player.wasRemoved()) {
                        completeQuest(player, questId, payRewards);
                    }
                });
            } catch (Exception e) {
                LOGGER.warning("completeQuest(" + questId + "): world no longer accepting tasks — skipped");
            }
            return;
        }
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return;
        }

        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            return;
        }

        QuestProgress progress = data.getQuestProgress(questId);
        if (progress == null || progress.isCompleted()) {
            LOGGER.warning("Cannot complete quest " + questId + " - not active or already completed");
            return;
        }

        // Double-check all objectives are complete
        if (!checkQuestCompletion(quest, progress)) {
            LOGGER.warning("Cannot complete quest " + questId + " - not all objectives completed");
            return;
        }

        // Items to consume must still be in the inventory; otherwise nothing is
        // granted or consumed and the quest stays active.
        if (payRewards && !consumeQuestItems(player, quest)) {
            sendColored(player, QuestI18n.getInstance().get("quest.claim.items_missing"), "#FFAA00");
            return;
        }

        // Remember whether the quest was tracked before completing it
        boolean wasTracked = data.isTracked(questId);

        // Completion is recorded before rewards are granted, so a reward that fails below does not
        // undo it.
        data.completeQuest(questId);

        // Keep a tracked quest tracked unless both the server config and the
        // player's HUD setting ask for auto-untracking.
        if (wasTracked) {
            if (!config.isAutoUntrackCompleted() || !data.getHudSettings().isAutoUntrack()) {
                // The limit passed is at least one above the current tracked count, so the cap
                // never refuses re-tracking. For example, a cap of 3 with 3 tracked passes 4.
                data.trackQuest(questId, Math.max(config.getMaxTrackedQuests(), data.getTrackedQuests().size() + 1));
            }
        }

        // Track per-type completion for the stats breakdown.
        data.getStats().incrementTypeCompleted(quest.getType());

        LOGGER.info("Completed quest " + questId + " for " + player.getPlayerRef().getUsername());

        // Update HUD
        refreshQuestTrackerHud(playerId);

        // Grant rewards (when paying) and record what was awarded in the chronicle.
        double rewardMultiplier = getRewardMultiplier(quest.getId());
        // With payRewards false the tally stays empty, so the chronicle entry records no tokens
        // and no items.
        RewardTally tally = payRewards ? grantRewardsTallied(player, quest) : new RewardTally();
        data.addChronicleEntry(new ChronicleEntry(
                questId, chronicleType(quest), System.currentTimeMillis(),
                tally.tokens, new ArrayList<>(tally.items.keySet()), new ArrayList<>(tally.items.values())));

        // Daily streak + "complete all daily quests" bonus.
        if (payRewards && quest.isDaily()) {
            // The streak and the all-dailies bonus apply only to paid daily completions.
            recordQuestStreak(player, data);
            checkAllDailiesBonus(player, data);
        }

        // Set fact if quest completing sets one
        if (quest.setsFact() && factsDatabase != null) {
            factsDatabase.setPlayerFact(playerId, quest.getSetsFact(), quest.getSetsFactValue());
            if (CoreAPI.isDebug()) {
                LOGGER.info("Set fact '" + quest.getSetsFact() + "' for "
                        + player.getPlayerRef().getUsername());
            }
        }

        // Send completion notification
        if (notificationService != null && payRewards) {
            notificationService.sendQuestCompleteNotification(player, quest, rewardMultiplier);

            boolean broadcast = config.getNotificationConfig().broadcastCompletion;
            if (broadcast) {
                notificationService.broadcastQuestComplete(player, quest);
            }
        }

        // Handle story chapter progression
        ChapterManager chapterManager = plugin.getChapterManager();
        if (chapterManager != null) {
            chapterManager.onQuestCompleted(player, playerId, questId);
        }

        // Fire quest completion trigger
        QuestTriggerManager triggerManager = plugin.getTriggerManager();
        if (triggerManager != null) {
            triggerManager.onQuestComplete(player, playerId, questId);
        }

        // Chain to next quest if defined
        if (quest.getNextQuest() != null) {
            // The chained quest goes through the normal start checks. If it fails them it simply
            // doesn't start, and the completion still stands.
            startQuest(player, quest.getNextQuest());
        }

        // Start "auto_start" quests that became eligible now that this quest is done.
        sweepAutoStartQuests(player);

        // Fire API Event
        if (QuestAPI.isAvailable()) {
            QuestAPI.getInstance().notifyQuestCompleted(player, questId);
        }
        QuestServerStats serverStats = plugin.getServerStats();
        // Elapsed time comes from the progress object captured before completion was recorded.
        if (serverStats != null) serverStats.onQuestCompleted(questId, progress.getElapsedTimeMs());

        // Update NPC markers
        updateNpcMarkers(player);
    }

    /**
     * Mark a quest as abandoned.
     */
    public void abandonQuest(Player player, String questId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return;
        }

        data.abandonQuest(questId);
        data.getStats().incrementQuestsAbandoned();
        QuestServerStats serverStats = plugin.getServerStats();
        if (serverStats != null) serverStats.onQuestAbandoned(questId);

        // Fire API Event
        if (QuestAPI.isAvailable()) {
            QuestAPI.getInstance().notifyQuestAbandoned(player, questId);
        }

        if (CoreAPI.isDebug()) {
            LOGGER.info("Abandoned quest " + questId + " for " + player.getPlayerRef().getUsername());
        }

        // Update HUD
        refreshQuestTrackerHud(playerId);

        // Update NPC markers
        updateNpcMarkers(player);
    }

    /**
     * Check if a player meets all prerequisites for a quest.
     */
    public boolean checkPrerequisites(UUID playerId, QuestDefinition quest) {
        LOGGER.fine("[Prerequisites] Checking quest: " + quest.getId());

        // No prerequisites means the quest is startable even when no data is cached for the
        // player.
        if (quest.getPrerequisites() == null) {
            return true;
        }

        if (!quest.getPrerequisites().hasPrerequisites()) {
            return true;
        }

        LOGGER.fine("[Prerequisites] Quest has prerequisites: "
                + quest.getPrerequisites().getQuests());

        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            LOGGER.fine("[Prerequisites] PlayerData is NULL -> returning false");
            return false;
        }

        // Evaluate the prerequisite rules with live-service lookups.
        AchievementIntegration achievements = plugin.getAchievementIntegration();
        // This is the live evaluation: level, skill level and permissions come from the running
        // plugins and the online player.
        return PrerequisiteRules.met(quest.getPrerequisites(), new PrerequisiteRules.Lookups(
                data::hasCompletedQuest,
                () -> achievements != null && achievements.isAvailable(),
                id -> achievements.hasUnlocked(playerId, id),
                () -> factsDatabase != null,
                condition -> factsDatabase.checkCondition(playerId, condition),
                () -> getPlayerLevel(playerId),
                skill -> getPlayerSkillLevel(playerId, skill),
                node -> {
                    PlayerRef ref = plugin.getPlayerRef(playerId);
                    return ref != null && ref.hasPermission(node);
                }));
    }

    /**
     * Whether a quest could be started based on a saved data snapshot. Uses the
     * same {@link PrerequisiteRules} evaluator as {@link #checkPrerequisites}, but
     * facts are read from the snapshot, and level, skill and permission
     * conditions count as not held.
     */
    public boolean canStartFromSavedData(UUID playerId, PlayerQuestData data, String questId) {
        QuestDefinition quest = config.getQuestById(questId);
        // Refused when the quest is unknown, already active, or blocked by completion or cooldown.
        if (data == null || quest == null || data.hasActiveQuest(questId) || isCompletedForStart(data, quest)) {
            return false;
        }
        AchievementIntegration achievements = plugin.getAchievementIntegration();
        Map<String, Object> facts = data.getFacts();
        // This is the snapshot evaluation: facts always count as available and come from the saved
        // map, level and skill read as 0, and no permission is held.
        return PrerequisiteRules.met(quest.getPrerequisites(), new PrerequisiteRules.Lookups(
                data::hasCompletedQuest,
                () -> achievements != null && achievements.isAvailable(),
                id -> achievements.hasUnlocked(playerId, id),
                () -> true,
                condition -> FactsDatabase.checkCondition(facts, condition),
                () -> 0,
                skill -> 0,
                node -> false));
    }

    /**
     * Evaluate a quest's {@code permission} custom conditions. A negated condition
     * passes only when the permission is absent. Other condition types, null
     * entries and entries without type/value are ignored (treated as met).
     */
    private boolean customConditionsMet(UUID playerId, Prerequisites pre) {
        for (Prerequisites.CustomCondition cond : pre.getConditions()) {
            if (cond == null || cond.getType() == null || cond.getValue() == null) {
                continue;
            }
            if (!"permission".equalsIgnoreCase(cond.getType())) {
                continue;
            }
            // A player without a PlayerRef holds no permissions.
            PlayerRef ref = plugin.getPlayerRef(playerId);
            boolean has = ref != null && ref.hasPermission(cond.getValue());
            // A plain condition fails when the permission is missing; a negated one fails when it
            // is present.
            if (has == cond.isNegated()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if a quest can be started: it exists, isn't active, isn't completed
     * for start purposes, and its prerequisites are met.
     */
    public boolean canStartQuest(Player player, String questId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return false;
        }

        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            return false;
        }

        // Check if already active
        if (data.hasActiveQuest(questId)) {
            return false;
        }

        // Check if already completed (period/cooldown aware for repeatables)
        if (isCompletedForStart(data, quest)) {
            return false;
        }

        // Check prerequisites
        if (!checkPrerequisites(playerId, quest)) {
            return false;
        }

        return true;
    }

    /**
     * Check if all objectives of a quest are complete.
     */
    public boolean areAllObjectivesComplete(Player player, String questId) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data == null) {
            return false;
        }

        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            return false;
        }

        QuestProgress progress = data.getQuestProgress(questId);
        if (progress == null) {
            return false;
        }

        for (Objective obj : quest.getObjectives()) {
            int current = progress.getObjectiveProgress(obj.getId());
            if (current < obj.getCount()) {
                return false;
            }
        }

        return true;
    }

    // ==========================================
    // Rewards
    // ==========================================

    /** Tally of what a single completion awarded — items and tokens. Collected
     *  thread-locally while rewards are granted. */
    static final class RewardTally {
        /**
         * Tokens are counted as quest tokens, before any economy conversion, so the chronicle
         * shows token amounts even in economy mode.
         */
        int tokens;
        final LinkedHashMap<String, Integer> items = new LinkedHashMap<>();
    }

    /**
     * This is set only during grantRewardsTallied. Outside it, tallyTokens and tallyItem find no
     * tally and do nothing.
     */
    private static final ThreadLocal<RewardTally> ACTIVE_TALLY = new ThreadLocal<>();

    private static void tallyTokens(int amount) {
        RewardTally t = ACTIVE_TALLY.get();
        // Zero and negative amounts are never tallied.
        if (t != null && amount > 0) t.tokens += amount;
    }

    private static void tallyItem(String itemId, int amount) {
        RewardTally t = ACTIVE_TALLY.get();
        if (t != null && itemId != null && amount > 0) t.items.merge(itemId, amount, Integer::sum);
    }

    /**
     * Grant a quest's rewards and return what was tallied on this thread while
     * granting.
     */
    private RewardTally grantRewardsTallied(Player player, QuestDefinition quest) {
        RewardTally tally = new RewardTally();
        // Any tally already active on this thread is put back afterwards, so a nested grant
        // doesn't wipe the outer tally.
        RewardTally previous = ACTIVE_TALLY.get();
        ACTIVE_TALLY.set(tally);
        try {
            grantRewardsInternal(player, quest);
        } finally {
            if (previous != null) ACTIVE_TALLY.set(previous); else ACTIVE_TALLY.remove();
        }
        return tally;
    }

    /**
     * Grant all rewards for a completed quest, with the tier multiplier applied.
     */
    public void grantRewards(Player player, QuestDefinition quest) {
        grantRewardsTallied(player, quest);
    }

    private void grantRewardsInternal(Player player, QuestDefinition quest) {
        // Get multiplier from TierConfig based on quest difficulty
        double multiplier = getRewardMultiplier(quest.getId());
        TierDefinition tier = getQuestTierDefinition(quest.getId());

        if (multiplier != 1.0 && CoreAPI.isDebug()) {
            LOGGER.info("[Rewards] Applying " + tier.getDisplayName() + " multiplier: "
                    + multiplier + "x for " + quest.getId());
        }

        // Grant each reward with multiplier applied
        for (Reward reward : quest.getRewards()) {
            // Each reward is granted on its own, so an exception in one doesn't stop the rest.
            try {
                grantSingleReward(player, reward, quest.getId(), multiplier);
            } catch (Exception e) {
                LOGGER.warning("Failed to grant reward for " + quest.getId()
                        + ": " + e.getMessage());
            }
        }

        // Bonus tokens for daily/weekly quests
        int baseTokenAmount = 0;
        if (quest.isDaily()) {
            baseTokenAmount = config.getEconomyConfig().tokenEarnings.dailyQuestComplete;
        } else if (quest.isWeekly()) {
            baseTokenAmount = config.getEconomyConfig().tokenEarnings.weeklyQuestComplete;
        }

        if (baseTokenAmount > 0) {
            // Apply multiplier to bonus tokens too
            int tokenAmount = (int) Math.round(baseTokenAmount * multiplier);
            grantTokensOrCurrency(player, tokenAmount);
        }
    }


    /**
     * Grant a single reward to a player, for external systems.
     * Uses no multiplier (1.0).
     *
     * @param player The player to grant the reward to
     * @param reward The reward to grant
     */
    public void grantReward(Player player, Reward reward) {
        grantSingleReward(player, reward, "external", 1.0);
    }

    /**
     * Grant a single reward (no multiplier).
     */
    private void grantSingleReward(Player player, Reward reward, String sourceQuestId) {
        grantSingleReward(player, reward, sourceQuestId, 1.0);
    }

    /**
     * Grant a single reward with tier multiplier applied. Dispatches on the
     * reward {@link RewardType}.
     */
    private void grantSingleReward(Player player, Reward reward, String sourceQuestId, double multiplier) {
        // Unknown reward type keys are logged and skipped, with no token fallback.
        RewardType type = RewardType.fromKey(reward.getType());
        if (type == null) {
            LOGGER.warning("Unknown reward type: " + reward.getType());
            return;
        }
        switch (type) {
            case ITEM:            grantItemReward(player, reward, sourceQuestId, multiplier); break;
            case MMO_XP:          grantMmoXpReward(player, reward, multiplier); break;
            case RPG_XP:          grantRpgXpReward(player, reward, multiplier); break;
            case ENDLESS_XP:      grantEndlessXpReward(player, reward, multiplier); break;
            case LEVELING_XP:     grantLevelingXpReward(player, reward, multiplier); break;
            case CURRENCY:        grantCurrencyReward(player, reward, multiplier); break;
            case QUEST_TOKENS:    grantQuestTokenReward(player, reward, multiplier); break;
            case TITLE:           grantTitleReward(player, reward); break;
            case ACHIEVEMENT:     grantAchievementReward(player, reward); break;
            case LOOTBAG:         grantLootbagReward(player, reward); break;
            case COMMAND:         grantCommandReward(player, reward); break;
            default:              break;
        }
    }

    /**
     * Grant an item reward to the player. Whatever doesn't fit becomes a pending
     * reward. The tier multiplier scales the amount.
     */
    private void grantItemReward(Player player, Reward reward, String sourceQuestId, double multiplier) {
        String itemId = reward.getItemId();
        // Multiplied amounts are rounded half up, for example 15 at 1.5x gives 23.
        int amount = (int) Math.round(reward.getAmount() * multiplier);

        if (itemId == null || itemId.isEmpty()) {
            LOGGER.warning("Item reward has no itemId");
            return;
        }

        // The full amount is tallied before granting, so items that end up as pending rewards
        // still appear in the chronicle entry.
        tallyItem(itemId, amount);
        int left = PendingItemMath.leftAfterGrant(
                amount, RewardGrantHelper.grantItemPartial(player, itemId, amount));
        // Whatever the inventory couldn't take becomes a single pending item reward.
        if (left > 0) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Inventory full for " + player.getPlayerRef().getUsername()
                        + ", creating pending reward: " + left + "x " + itemId);
            }
            addPendingItemReward(player, itemId, left, sourceQuestId);
        }
    }

    /**
     * Add a pending item reward for inventory-full situations.
     */
    private void addPendingItemReward(Player player, String itemId, int amount, String sourceQuestId) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data != null) {
            PendingReward pending = PendingReward.item(itemId, amount, sourceQuestId);
            data.addPendingReward(pending);
            data.markDirty();
        }
    }

    /**
     * Grant MMO skill XP (multiplied).
     *
     * <p>Fallback: if the grant fails or MMOSkillTree is marked unavailable, the XP
     * is converted to Quest Tokens instead (1 token per 10 XP).
     */
    private void grantMmoXpReward(Player player, Reward reward, double multiplier) {
        String skill = reward.getSkill();
        int xpAmount = (int) Math.round(reward.getXpAmount() * multiplier);

        if (skill == null || skill.isEmpty()) {
            LOGGER.warning("MMO XP reward has no skill specified - converting to tokens");
            grantXpFallbackTokens(player, xpAmount, "mmo_xp");
            return;
        }

        // Pre-check: Only attempt if MMOSkillTree is not known to be unavailable
        if (!isPluginCommandAvailable("mmoskill")) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Quests] MMOSkillTree not installed - converting " + xpAmount
                        + " " + skill + " XP to tokens for " + player.getPlayerRef().getUsername());
            }
            grantXpFallbackTokens(player, xpAmount, "mmo_xp (" + skill + ")");
            return;
        }

        // Try to grant the skill XP
        boolean success = RewardGrantHelper.grantMmoXp(player, skill, xpAmount);
        // Any failed grant marks the command unavailable, not only a missing plugin.
        if (!success) {
            // Mark as unavailable for future rewards this session
            markCommandUnavailable("mmoskill");
            grantXpFallbackTokens(player, xpAmount, "mmo_xp (" + skill + ")");
        }
    }

    /**
     * Grant RPGLeveling XP (multiplied).
     *
     * <p>Fallback: if the grant fails, XP is converted to Quest Tokens instead.
     */
    private void grantRpgXpReward(Player player, Reward reward, double multiplier) {
        int xpAmount = (int) Math.round(reward.getXpAmount() * multiplier);
        boolean success = RewardGrantHelper.grantRpgXp(player, xpAmount);
        if (!success) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Quests] RPGLeveling not available - converting " + xpAmount
                        + " RPG XP to tokens for " + player.getPlayerRef().getUsername());
            }
            grantXpFallbackTokens(player, xpAmount, "rpg_xp");
        }
    }

    /**
     * Grant EndlessLeveling XP.
     *
     * <p>Fallback: if the grant fails, XP is converted to Quest Tokens.
     */
    private void grantEndlessXpReward(Player player, Reward reward, double multiplier) {
        int xpAmount = (int) Math.round(reward.getXpAmount() * multiplier);
        boolean success = RewardGrantHelper.grantEndlessXp(player, xpAmount);
        if (!success) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Quests] EndlessLeveling not available - converting " + xpAmount
                        + " Endless XP to tokens for " + player.getPlayerRef().getUsername());
            }
            grantXpFallbackTokens(player, xpAmount, "endless_xp");
        }
    }

    /**
     * Grant LevelingCore XP.
     *
     * <p>Fallback: if the grant fails, XP is converted to Quest Tokens.
     */
    private void grantLevelingXpReward(Player player, Reward reward, double multiplier) {
        int xpAmount = (int) Math.round(reward.getXpAmount() * multiplier);
        boolean success = RewardGrantHelper.grantLevelingXp(player, xpAmount);
        if (!success) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Quests] LevelingCore not available - converting " + xpAmount
                        + " XP to tokens for " + player.getPlayerRef().getUsername());
            }
            grantXpFallbackTokens(player, xpAmount, "leveling_xp");
        }
    }

    /**
     * Fallback: Convert XP to Quest Tokens when the leveling plugin is not available.
     *
     * <p>Conversion rate: 1 Quest Token per 10 XP (minimum 1 token).
     *
     * @param player      The player receiving the conversion
     * @param xpAmount    The XP that would have been granted
     * @param originalType The original reward type (for logging)
     */
    private void grantXpFallbackTokens(Player player, int xpAmount, String originalType) {
        // Conversion rate: 1 token per 10 XP, minimum 1 token
        int tokenAmount = Math.max(1, xpAmount / 10);
        // Integer division floors the result: 250 XP gives 25 tokens, 19 XP gives 1, and even 0 XP
        // gives the minimum of 1.
        addPlayerQuestTokens(player, tokenAmount);

        if (CoreAPI.isDebug()) {
            LOGGER.info("[Quests] Fallback: Converted " + xpAmount + " " + originalType
                    + " to " + tokenAmount + " Quest Tokens for "
                    + player.getPlayerRef().getUsername());
        }
    }

    /**
     * Commands known to be unavailable for the rest of the server session, so
     * later rewards go straight to the fallback.
     */
    private static final Set<String> unavailableCommands = new HashSet<>();

    private static final long HUD_REFRESH_INTERVAL_MS = 500L;

    private boolean isPluginCommandAvailable(String commandName) {
        // The set is static, so one failure switches the command off for every player and every
        // instance until restart.
        return !unavailableCommands.contains(commandName);
    }

    /**
     * Mark a command as unavailable for the rest of the server session.
     */
    private void markCommandUnavailable(String commandName) {
        unavailableCommands.add(commandName);
        if (CoreAPI.isDebug()) {
            LOGGER.info("[Quests] Marked command '" + commandName + "' as unavailable"
                    + " - future rewards will use fallback");
        }
    }

    /**
     * Grant quest token reward (multiplied).
     */
    private void grantQuestTokenReward(Player player, Reward reward, double multiplier) {
        int baseAmount = reward.getAmount();

        if (baseAmount <= 0) {
            LOGGER.warning("Quest token reward has invalid amount: " + baseAmount);
            return;
        }

        int amount = (int) Math.round(baseAmount * multiplier);
        grantTokensOrCurrency(player, amount);
    }

    /**
     * Grant currency reward (gold, etc.) with multiplier.
     */
    private void grantCurrencyReward(Player player, Reward reward, double multiplier) {
        String currency = reward.getCurrency();
        int baseAmount = reward.getCurrencyAmount();
        // currency_amount wins when it is positive; otherwise the generic amount is used.
        if (baseAmount <= 0) {
            baseAmount = reward.getAmount();
        }
        int amount = (int) Math.round(baseAmount * multiplier);

        if (currency == null || currency.isEmpty()) {
            // A missing currency name means gold.
            currency = "gold";
        }

        // quest_tokens currency type
        if ("quest_tokens".equalsIgnoreCase(currency)) {
            // quest_tokens goes through the token path, so economy-mode conversion and the
            // chronicle tally both apply.
            grantTokensOrCurrency(player, amount);
            return;
        }

        boolean granted = RewardGrantHelper.grantCurrency(player, currency, amount);
        if (!granted) {
            LOGGER.warning("Failed to grant " + amount + " " + currency + " to "
                    + player.getPlayerRef().getUsername()
                    + " — external economy unavailable or command failed");
        }
    }

    /**
     * Grants quest tokens or converts to currency based on config.
     * If rewardCurrency = "economy" and the bridge is available, converts tokens to
     * external currency using tokenExchangeRate.
     */
    private void grantTokensOrCurrency(Player player, int amount) {
        if (amount <= 0) return;
        // Tallied before the grant is attempted, so tokens whose economy deposit fails are still
        // counted in the chronicle.
        tallyTokens(amount);

        String rewardCurrency = config.getEconomyConfig().rewardCurrency;

        // Economy mode converts tokens at tokenExchangeRate, for example 10 tokens at 0.5 deposits
        // 5.0. In any other mode, or when the bridge is unavailable, tokens are added to the
        // internal balance.
        if ("economy".equals(rewardCurrency)) {
            ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
            if (bridge.isAvailable()) {
                double exchangeRate = config.getEconomyConfig().tokenExchangeRate;
                double economyAmount = amount * exchangeRate;

                boolean success = bridge.deposit(player.getPlayerRef().getUuid(), economyAmount);
                if (success) {
                    PlayerQuestData econData = getPlayerData(player.getUuid());
                    if (econData != null) {
                        econData.getStats().addQuestTokensEarned(amount);
                    }
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Granted " + economyAmount + " currency (" + amount
                                + " tokens * " + exchangeRate + ") to "
                                + player.getPlayerRef().getUsername());
                    }
                } else {
                    LOGGER.warning("Failed to grant " + economyAmount + " external currency to "
                            + player.getPlayerRef().getUsername());
                }
                // A failed deposit returns here and does not fall back to internal tokens; the
                // tally was already taken above.
                return;
            }
        }

        // Default + fallback: grant quest tokens internally
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data != null) {
            data.addQuestTokens(amount);
            data.getStats().addQuestTokensEarned(amount);
        }
    }

    /**
     * Grant a title reward through the achievement integration, falling back to
     * quest tokens when it isn't granted.
     */
    private void grantTitleReward(Player player, Reward reward) {
        // Fallback amounts are fixed: 25 tokens for a title, 15 for an achievement, 30 for a
        // lootbag.
        grantAchievementOrFallback(player, reward.getTitleId(), 25, "title");
    }

    /**
     * Grant an achievement reward — same resolution as {@link #grantTitleReward}.
     */
    private void grantAchievementReward(Player player, Reward reward) {
        grantAchievementOrFallback(player, reward.getAchievementId(), 15, "achievement");
    }

    /**
     * Shared grant-or-fallback for title/achievement rewards. Grants via the
     * integration layer; unless the outcome reports the player owns it
     * ({@link AchievementIntegration.GrantOutcome#isOwned()}), {@code fallbackTokens}
     * are granted instead.
     */
    private void grantAchievementOrFallback(Player player, String achievementId,
                                            int fallbackTokens, String kind) {
        if (achievementId == null || achievementId.isEmpty()) {
            LOGGER.warning(kind + " reward has no id - giving fallback tokens");
            grantFallbackTokens(player, fallbackTokens, kind + " (no id)");
            return;
        }
        AchievementIntegration integration = plugin.getAchievementIntegration();
        AchievementIntegration.GrantOutcome outcome =
                integration != null ? integration.grant(player, achievementId)
                                    : AchievementIntegration.GrantOutcome.UNAVAILABLE;
        // Only an outcome that reports ownership avoids the fallback. A missing integration counts
        // as UNAVAILABLE and pays tokens.
        if (outcome.isOwned()) {
            if (CoreAPI.isDebug()) {
                LOGGER.info(kind + " '" + achievementId + "' -> " + outcome
                        + " for " + player.getPlayerRef().getUsername());
            }
            return;
        }
        LOGGER.fine(kind + " '" + achievementId + "' not granted (" + outcome
                + ") - giving " + fallbackTokens + " fallback tokens");
        grantFallbackTokens(player, fallbackTokens, kind + " (" + achievementId + ")");
    }

    /**
     * Grant a lootbag reward. Items that don't fit become pending rewards.
     *
     * <p>If the lootbag is unknown or cannot be granted, a fallback of
     * <b>30 Quest Tokens</b> is granted instead.
     */
    private void grantLootbagReward(Player player, Reward reward) {
        String lootbagId = reward.getLootbagId();

        if (lootbagId == null || lootbagId.isEmpty()) {
            LOGGER.warning("Lootbag reward has no lootbagId - giving fallback tokens");
            grantFallbackTokens(player, 30, "lootbag (no id)");
            return;
        }

        if (!LootbagService.exists(lootbagId)) {
            LOGGER.warning("Lootbag '" + lootbagId + "' not found - giving fallback tokens");
            grantFallbackTokens(player, 30, "lootbag (" + lootbagId + ")");
            return;
        }

        boolean success = grantLootbagKeepingRest(player, lootbagId);
        if (success) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Granted lootbag '" + lootbagId + "' to "
                        + player.getPlayerRef().getUsername());
            }
        } else {
            LOGGER.warning("Failed to grant lootbag '" + lootbagId
                    + "' - giving fallback tokens");
            grantFallbackTokens(player, 30, "lootbag (" + lootbagId + ")");
        }
    }

    /**
     * Grant a lootbag: items that were not collected are stored as pending rewards.
     * Returns false when the lootbag yielded no items.
     */
    private boolean grantLootbagKeepingRest(Player player, String lootbagId) {
        List<LootbagService.ResolvedItem> items =
                LootbagService.grantByName(player, lootbagId);
        // An empty result counts as failure, and the caller then pays fallback tokens. Items not
        // collected become pending rewards.
        if (items.isEmpty()) return false;
        for (LootbagService.ResolvedItem item : items) {
            if (!item.isCollected()) {
                addPendingItemReward(player, item.getItemId(), item.getAmount(), null);
            }
        }
        return true;
    }

    /**
     * Fallback: grant Quest Tokens when a reward cannot be delivered.
     */
    private void grantFallbackTokens(Player player, int amount, String originalType) {
        addPlayerQuestTokens(player, amount);
        if (CoreAPI.isDebug()) {
            LOGGER.info("[Quests] Fallback: Converted " + originalType
                    + " to " + amount + " Quest Tokens for "
                    + player.getPlayerRef().getUsername());
        }
    }

    /**
     * Grant a command reward.
     */
    private void grantCommandReward(Player player, Reward reward) {
        RewardGrantHelper.grantCommand(player, reward.getCommand(), reward.getExecutor());
    }

    // ==========================================
    // Trigger Processing
    // ==========================================

    /**
     * Process a trigger event from an objective.
     * Called by event listeners when a player action matches an objective.
     */
    public void processTrigger(Player player, String triggerType, String target, int amount) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            LOGGER.warning("[QuestService] PlayerQuestData is NULL for " + playerId);
            return;
        }

        // Use objective index for fast lookup
        List<QuestConfig.ObjectiveRef> refs = config.getObjectivesByType(triggerType);

        // No objective in the config uses this trigger type.
        if (refs.isEmpty()) {
            sendDebugNoMatch(player, triggerType, target, amount);
            return;
        }

        Map<String, QuestProgress> activeQuests = data.getActiveQuests();
        boolean anyMatch = false;

        for (QuestConfig.ObjectiveRef ref : refs) {
            QuestProgress progress = activeQuests.get(ref.questId());
            if (progress == null || progress.isCompleted()) {
                continue;
            }

            // The target is matched first; the unlock check below only runs for matches.
            boolean matches = ref.objective().matchesTarget(target);

            // Special handling for items_crafted with @ properties
            if (!matches && "items_crafted".equals(triggerType)) {
                // Crafted items can also match @property targets, resolved from the item asset by
                // id.
                matches = matchesCraftedItemProperty(target, ref.objective());
            }

            if (matches) {
                QuestDefinition quest = config.getQuestById(ref.questId());
                // On sequential quests, matches for steps that are still locked are ignored.
                if (quest != null && !quest.isObjectiveUnlocked(ref.objectiveId(), progress)) {
                    continue;
                }
                LOGGER.fine("[QuestService] MATCH! " + ref.questId() + "/" + ref.objectiveId()
                        + " (type=" + triggerType + ", target=" + target + ")");
                anyMatch = true;
                updateObjectiveProgress(player, ref.questId(), ref.objectiveId(), amount);
                // This is read after the update, so the debug line shows the value after the
                // increment.
                int newProg = progress.getObjectiveProgress(ref.objectiveId());
                sendDebugMatch(player, triggerType, target, amount, ref.questId(), ref.objectiveId(), newProg, ref.objective().getCount());
            }
        }

        if (!anyMatch) {
            sendDebugNoMatch(player, triggerType, target, amount);
        }
    }

    /**
     * Process a unique-target trigger.
     * Each unique target is only counted ONCE per objective.
     */
    public void processTriggerUnique(Player player, String triggerType, String target, int amount) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            LOGGER.warning("[QuestService] PlayerQuestData is NULL for " + playerId);
            return;
        }

        List<QuestConfig.ObjectiveRef> refs = config.getObjectivesByType(triggerType);

        if (refs.isEmpty()) {
            sendDebugNoMatch(player, triggerType, target, amount);
            return;
        }

        Map<String, QuestProgress> activeQuests = data.getActiveQuests();
        boolean anyMatch = false;

        for (QuestConfig.ObjectiveRef ref : refs) {
            QuestProgress progress = activeQuests.get(ref.questId());
            if (progress == null || progress.isCompleted()) {
                continue;
            }

            if (ref.objective().matchesTarget(target)) {
                QuestDefinition quest = config.getQuestById(ref.questId());
                if (quest != null && !quest.isObjectiveUnlocked(ref.objectiveId(), progress)) {
                    continue;
                }
                // DEDUP CHECK: has this target already been counted?
                if (progress.hasDiscoveredTarget(ref.objectiveId(), target)) {
                    LOGGER.fine("[QuestService] DEDUP: " + ref.questId() + "/" + ref.objectiveId()
                            + " already counted target '" + target + "'");
                    sendDebugMsg(player, "DEDUP: " + ref.questId() + "/" + ref.objectiveId() + " already counted");
                    // A target already counted still counts as a match, so no "no match" debug
                    // line is sent for it.
                    anyMatch = true;
                    continue;
                }

                // New target: record and count it
                LOGGER.fine("[QuestService] UNIQUE MATCH! " + ref.questId() + "/" + ref.objectiveId()
                        + " (type=" + triggerType + ", target=" + target + ")");
                // The target is recorded before progress is added, so the same target firing again
                // is deduplicated.
                progress.addDiscoveredTarget(ref.objectiveId(), target);
                updateObjectiveProgress(player, ref.questId(), ref.objectiveId(), amount);
                int newProg = progress.getObjectiveProgress(ref.objectiveId());
                anyMatch = true;
                sendDebugMatch(player, triggerType, target, amount, ref.questId(), ref.objectiveId(), newProg, ref.objective().getCount());
            }
        }

        if (!anyMatch) {
            sendDebugNoMatch(player, triggerType, target, amount);
        }
    }

    /**
     * Process a block trigger that can match either the block id or, when a
     * group is given, the {@code group:<name>} target or a target naming the
     * group.
     */
    public void processTriggerBlock(Player player, String triggerType,
                                     String blockId, String blockGroup, int amount) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            LOGGER.warning("[QuestService] PlayerQuestData is NULL for " + playerId);
            return;
        }

        List<QuestConfig.ObjectiveRef> refs = config.getObjectivesByType(triggerType);
        if (refs.isEmpty()) {
            sendDebugNoMatch(player, triggerType, blockId + " (group:" + blockGroup + ")", amount);
            return;
        }

        Map<String, QuestProgress> activeQuests = data.getActiveQuests();
        // A null or blank group gives no group target, so only the block id can match.
        String groupTarget = (blockGroup == null || blockGroup.isBlank())
                ? null
                : "group:" + blockGroup;
        boolean anyMatch = false;

        for (QuestConfig.ObjectiveRef ref : refs) {
            QuestProgress progress = activeQuests.get(ref.questId());
            if (progress == null || progress.isCompleted()) {
                continue;
            }

            boolean matches = ref.objective().matchesTarget(blockId);
            if (!matches && groupTarget != null) {
                // Group matching accepts either the group:<name> target or a raw target that names
                // the group.
                matches = ref.objective().matchesTarget(groupTarget)
                        || BlockGroupTargets.namesGroupRaw(ref.objective().getTargets(), blockGroup);
            }
            if (matches) {
                QuestDefinition quest = config.getQuestById(ref.questId());
                if (quest != null && !quest.isObjectiveUnlocked(ref.objectiveId(), progress)) {
                    continue;
                }
                LOGGER.fine("[QuestService] BLOCK MATCH! " + ref.questId() + "/"
                        + ref.objectiveId() + " (type=" + triggerType
                        + ", block=" + blockId + ", group=" + blockGroup + ")");
                anyMatch = true;
                updateObjectiveProgress(player, ref.questId(), ref.objectiveId(), amount);
                int newProg = progress.getObjectiveProgress(ref.objectiveId());
                sendDebugMatch(player, triggerType, blockId, amount,
                        ref.questId(), ref.objectiveId(), newProg, ref.objective().getCount());
            }
        }

        if (!anyMatch) {
            sendDebugNoMatch(player, triggerType, blockId + " (group:" + blockGroup + ")", amount);
        }
    }

    /**
     * Shows a coloured "delivery missing" chat line.
     */
    private void notifyDeliveryMissing(Player player, Objective objective, int needed) {
        try {
            String msg = QuestI18n.getInstance().get("quest.deliver.missing", needed,
                    objective.getTargetDisplay());
            player.getPlayerRef().sendMessage(Message.raw(msg).color("#FFAA00"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a coloured "delivery progress" chat line.
     */
    private void notifyDeliveryProgress(Player player, Objective objective, int delivered, int total) {
        try {
            String msg = QuestI18n.getInstance().get("quest.deliver.progress",
                    delivered, objective.getTargetDisplay(), total, objective.getCount());
            player.getPlayerRef().sendMessage(Message.raw(msg).color("#AAFFAA"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Count items in a player's inventory (all 3 containers).
     */
    public int countItemsInInventory(Player player, String itemId) {
        try {
            PlayerInventoryAccess inventory = PlayerInventoryAccess.of(player);

            // DEBUG: Scan and list all items when in debug mode
            boolean debugActive = false;
            TrackingService ts = TrackingService.getInstance();
            if (ts != null) {
                UUID pid = player.getPlayerRef() != null ? player.getPlayerRef().getUuid() : null;
                debugActive = pid != null && ts.isDebugEnabled(pid);
            }
            // The debug scan runs only for wildcard, @property or "any" targets, and only while
            // tracking debug is on for this player.
            if (debugActive && itemId != null && (itemId.contains("*") || itemId.startsWith("@") || "any".equals(itemId))) {
                StringBuilder sb = new StringBuilder();
                sb.append("INV SCAN for '").append(itemId).append("': ");
                appendContainerItems(sb, "hotbar", inventory.getHotbar(), itemId);
                appendContainerItems(sb, "storage", inventory.getStorage(), itemId);
                appendContainerItems(sb, "backpack", inventory.getBackpack(), itemId);
                LOGGER.info("[DEBUG " + player.getPlayerRef().getUsername() + "] " + sb.toString());
            }

            int count = 0;

            int storageCount = countItemsInContainer(inventory.getStorage(), itemId);
            int hotbarCount = countItemsInContainer(inventory.getHotbar(), itemId);
            int backpackCount = countItemsInContainer(inventory.getBackpack(), itemId);
            count = storageCount + hotbarCount + backpackCount;

            LOGGER.fine("[QuestService] countItemsInInventory: target=" + itemId
                    + " storage=" + storageCount + " hotbar=" + hotbarCount
                    + " backpack=" + backpackCount + " total=" + count);

            return count;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error counting inventory items", e);
        }
        return 0;
    }

    private int countItemsInContainer(ItemContainer container, String itemId) {
        if (container == null) return 0;

        int count = 0;
        short capacity = container.getCapacity();

        for (short i = 0; i < capacity; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty()) {
                String stackItemId = stack.getItemId();
                // Each matching stack adds its full quantity.
                if (stackItemId != null && matchesItemTarget(stack, itemId)) {
                    count += stack.getQuantity();
                }
            }
        }

        return count;
    }

    /**
     * DEBUG: Append all items in a container to the StringBuilder.
     */
    private void appendContainerItems(StringBuilder sb, String containerName, ItemContainer container, String targetItemId) {
        if (container == null) return;

        short capacity = container.getCapacity();
        boolean any = false;

        for (short i = 0; i < capacity; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty()) {
                String stackItemId = stack.getItemId();
                if (stackItemId != null) {
                    if (!any) {
                        sb.append("[").append(containerName).append(": ");
                        any = true;
                    } else {
                        sb.append(", ");
                    }
                    // Check if this item matches the target pattern
                    boolean matches = matchesItemTarget(stack, targetItemId);
                    sb.append(stackItemId).append(" x").append(stack.getQuantity());
                    // Show item details for debugging
                    try {
                        Item item = (Item) stack.getItem();
                        if (item != null) {
                            if (item.isConsumable()) sb.append(" (consumable)");
                            int qIdx = item.getQualityIndex();
                            if (qIdx > 0) sb.append(" quality=").append(qIdx);
                            ItemResourceType[] resTypes = item.getResourceTypes();
                            if (resTypes != null && resTypes.length > 0) {
                                sb.append(" res=[");
                                for (int r = 0; r < resTypes.length; r++) {
                                    if (r > 0) sb.append(",");
                                    sb.append(resTypes[r].id).append(":").append(resTypes[r].quantity);
                                }
                                sb.append("]");
                            }
                            String blockKey = stack.getBlockKey();
                            if (blockKey != null && !blockKey.isEmpty()) {
                                sb.append(" block=").append(blockKey);
                            }
                        }
                    } catch (Exception ignored) {}
                    if (matches) sb.append(" MATCH");
                }
            }
        }

        if (any) sb.append("] ");
    }

    /**
     * Count items in a player's inventory matching ANY of the given targets.
     * Supports wildcards and @ property matching.
     */
    public int countItemsInInventory(Player player, List<String> targets) {
        // A null or empty target list counts every item; a single target takes the single-target
        // path.
        if (targets == null || targets.isEmpty()) {
            // Empty list = match "any" item
            return countItemsInInventory(player, "any");
        }
        if (targets.size() == 1) {
            return countItemsInInventory(player, targets.get(0));
        }

        try {
            PlayerInventoryAccess inventory = PlayerInventoryAccess.of(player);

            int count = 0;
            count += countItemsInContainerMulti(inventory.getStorage(), targets);
            count += countItemsInContainerMulti(inventory.getHotbar(), targets);
            count += countItemsInContainerMulti(inventory.getBackpack(), targets);

            return count;
        } catch (Exception e) {
            LOGGER.warning("Error counting inventory items (multi-target): " + e.getMessage());
        }
        return 0;
    }

    private int countItemsInContainerMulti(ItemContainer container, List<String> targets) {
        if (container == null) return 0;

        int count = 0;
        short capacity = container.getCapacity();

        for (short i = 0; i < capacity; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty()) {
                String stackItemId = stack.getItemId();
                if (stackItemId != null) {
                    // Each stack counts once even if several targets match it. Example: targets
                    // *Iron* and Ingredient_Bar_* both match a stack of 5 Ingredient_Bar_Iron, and
                    // it counts 5, not 10.
                    for (String target : targets) {
                        if (matchesItemTarget(stack, target)) {
                            count += stack.getQuantity();
                            break; // Don't double-count (one stack matches one target)
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Remove items from a player's inventory matching ANY of the given targets.
     */
    public boolean removeItemsFromInventory(Player player, List<String> targets, int amount) {
        if (targets == null || targets.isEmpty()) {
            return removeItemsFromInventory(player, "any", amount);
        }
        if (targets.size() == 1) {
            return removeItemsFromInventory(player, targets.get(0), amount);
        }

        try {
            PlayerInventoryAccess inventory = PlayerInventoryAccess.of(player);

            int remaining = amount;

            remaining = removeItemsFromContainerMulti(inventory.getStorage(), targets, remaining);
            if (remaining <= 0) return true;

            remaining = removeItemsFromContainerMulti(inventory.getHotbar(), targets, remaining);
            if (remaining <= 0) return true;

            remaining = removeItemsFromContainerMulti(inventory.getBackpack(), targets, remaining);

            return remaining <= 0;
        } catch (Exception e) {
            LOGGER.warning("Error removing inventory items (multi-target): " + e.getMessage());
        }
        return false;
    }

    private int removeItemsFromContainerMulti(ItemContainer container, List<String> targets, int remaining) {
        if (container == null || remaining <= 0) return remaining;

        short capacity = container.getCapacity();

        for (short i = 0; i < capacity && remaining > 0; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty()) {
                String stackItemId = stack.getItemId();
                if (stackItemId != null) {
                    boolean matches = false;
                    for (String target : targets) {
                        if (matchesItemTarget(stack, target)) {
                            matches = true;
                            break;
                        }
                    }
                    if (matches) {
                        int stackAmount = stack.getQuantity();
                        // A stack no larger than what is owed is cleared; otherwise it is reduced
                        // and nothing more is owed.
                        if (stackAmount <= remaining) {
                            container.setItemStackForSlot(i, null);
                            remaining -= stackAmount;
                        } else {
                            container.setItemStackForSlot(i, stack.withQuantity(stackAmount - remaining));
                            remaining = 0;
                        }
                    }
                }
            }
        }

        return remaining;
    }

    /**
     * Item target matching that supports:
     * - Exact match: "Ingredient_Bar_Iron"
     * - Wildcards: "Ingredient_Bar_*" (prefix), "*_Sapling" (suffix), "*Iron*" (contains)
     * - Properties: "@Consumable" (item must be consumable)
     * - Special keyword: "any" (or a null target) matches everything
     *
     * @param stack  The item stack to check
     * @param target The target pattern
     * @return true if item matches the target pattern
     */
    private boolean matchesItemTarget(ItemStack stack, String target) {
        // A null target matches as well, even when the stack is null.
        if (target == null || target.equals("any")) {
            return true; // "any" matches everything
        }
        if (stack == null) {
            return false;
        }

        // Handle @Property format; only "consumable" is recognised
        if (target.startsWith("@")) {
            // Property names are case-insensitive. Only "consumable" is recognised, and any other
            // property matches nothing.
            String prop = target.substring(1).toLowerCase();
            try {
                Item item = (Item) stack.getItem();
                if (item == null) return false;
                return switch (prop) {
                    case "consumable" -> item.isConsumable();
                    default -> false;
                };
            } catch (Exception ignored) {
                return false;
            }
        }

        // Handle wildcards on item ID
        String itemId = stack.getItemId();
        if (itemId == null) return false;

        boolean startsWithWildcard = target.startsWith("*");
        boolean endsWithWildcard = target.endsWith("*");

        // A contains pattern needs more than two characters. A bare * falls to the suffix branch
        // with an empty suffix and matches every item, and ** matches only ids that end in *.
        if (startsWithWildcard && endsWithWildcard && target.length() > 2) {
            // *Contains* pattern
            String contains = target.substring(1, target.length() - 1).toLowerCase();
            // Example: *iron* matches Ingredient_Bar_Iron, because both sides are lowercased.
            return itemId.toLowerCase().contains(contains);
        } else if (startsWithWildcard) {
            // *Suffix pattern
            String suffix = target.substring(1).toLowerCase();
            return itemId.toLowerCase().endsWith(suffix);
        } else if (endsWithWildcard) {
            // Prefix* pattern
            String prefix = target.substring(0, target.length() - 1).toLowerCase();
            return itemId.toLowerCase().startsWith(prefix);
        } else {
            // No wildcard: exact match (case-insensitive)
            return target.equalsIgnoreCase(itemId);
        }
    }

    /**
     * Check if a crafted item (by item ID) matches @ property targets in an objective.
     *
     * @param itemId    The crafted item ID
     * @param objective The objective to check targets from
     * @return true if any @ target matches the item's properties
     */
    private boolean matchesCraftedItemProperty(String itemId, Objective objective) {
        // Only @ targets are checked here; plain ids were already tried through matchesTarget.
        for (String t : objective.getTargets()) {
            if (t != null && t.startsWith("@")) {
                String prop = t.substring(1).toLowerCase();
                try {
                    Item item = Item.getAssetMap().getAsset(itemId);
                    if (item == null) continue;
                    boolean matched = switch (prop) {
                        case "consumable" -> item.isConsumable();
                        default -> false;
                    };
                    if (matched) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Remove items from a player's inventory (all 3 containers).
     */
    public boolean removeItemsFromInventory(Player player, String itemId, int amount) {
        try {
            PlayerInventoryAccess inventory = PlayerInventoryAccess.of(player);

            // Items are removed in the order storage, hotbar, backpack, stopping once the amount
            // is met. Items removed before a shortfall stay removed.
            int remaining = amount;

            // Remove from storage first
            remaining = removeItemsFromContainer(inventory.getStorage(), itemId, remaining);
            if (remaining <= 0) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Removed " + amount + "x " + itemId + " from "
                            + player.getPlayerRef().getUsername() + "'s inventory");
                }
                return true;
            }

            // Then remove from hotbar
            remaining = removeItemsFromContainer(inventory.getHotbar(), itemId, remaining);
            if (remaining <= 0) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Removed " + amount + "x " + itemId + " from "
                            + player.getPlayerRef().getUsername() + "'s inventory");
                }
                return true;
            }

            // Finally remove from backpack
            remaining = removeItemsFromContainer(inventory.getBackpack(), itemId, remaining);

            boolean success = remaining <= 0;
            if (success) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Removed " + amount + "x " + itemId + " from "
                            + player.getPlayerRef().getUsername() + "'s inventory");
                }
            } else {
                LOGGER.warning("Could not remove all items: wanted " + amount + ", removed " + (amount - remaining));
            }

            return success;

        } catch (Exception e) {
            LOGGER.warning("Error removing inventory items: " + e.getMessage());
        }
        return false;
    }

    private int removeItemsFromContainer(ItemContainer container, String itemId, int remaining) {
        if (container == null || remaining <= 0) return remaining;

        short capacity = container.getCapacity();

        for (short i = 0; i < capacity && remaining > 0; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty()) {
                String stackItemId = stack.getItemId();
                if (stackItemId != null && matchesItemTarget(stack, itemId)) {
                    int stackAmount = stack.getQuantity();

                    // The same clear-or-reduce rule as the multi-target removal.
                    if (stackAmount <= remaining) {
                        // Remove entire stack
                        container.setItemStackForSlot(i, null);
                        remaining -= stackAmount;
                    } else {
                        // Partially remove from stack
                        ItemStack updated = stack.withQuantity(stackAmount - remaining);
                        container.setItemStackForSlot(i, updated);
                        remaining = 0;
                    }
                }
            }
        }

        return remaining;
    }

    /**
     * Consume items when a quest is claimed. Only objectives with consume_items=true
     * and type=items_collected are consumed. Returns false (consuming nothing) when
     * any of those items are missing.
     */
    private boolean consumeQuestItems(Player player, QuestDefinition quest) {
        List<Objective> toConsume = new ArrayList<>();
        for (Objective obj : quest.getObjectives()) {
            // Only items_collected objectives consume items. A consume flag on any other objective
            // type has no effect here.
            if (obj.isConsumeItems() && "items_collected".equals(obj.getType())) {
                toConsume.add(obj);
            }
        }
        if (toConsume.isEmpty()) {
            return true;
        }
        // Verify ALL items are still present before touching anything.
        for (Objective obj : toConsume) {
            int have = countItemsInInventory(player, obj.getTargets());
            if (have < obj.getCount()) {
                LOGGER.fine("Claim of " + quest.getId() + " blocked: missing items for "
                        + obj.getId());
                return false;
            }
        }
        for (Objective obj : toConsume) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Consuming " + obj.getCount() + " items matching "
                        + obj.getTargets() + " for quest " + quest.getId());
            }
            // The presence check above makes a short take unlikely but not impossible. A short
            // take is only logged, and the claim still goes ahead.
            int taken = takeItemsVerified(player, obj.getTargets(), obj.getCount(), null);
            if (taken < obj.getCount()) {
                LOGGER.warning("Consumed only " + taken + "/" + obj.getCount()
                        + " items for " + quest.getId() + "/" + obj.getId());
            }
        }
        return true;
    }

    /**
     * Remove items matching the targets and return how many ACTUALLY left the
     * inventory, measured by a before/after count.
     *
     * <p>When {@code removedById} is non-null, the removed amounts per item id are
     * merged into it. If the planned per-item amounts don't add up to the measured
     * total, the whole total is attributed to the first planned item.
     *
     * @return the number removed (may be fewer than {@code amount})
     */
    private int takeItemsVerified(Player player, List<String> targets, int amount,
                                  Map<String, Integer> removedById) {
        if (amount <= 0) return 0;
        // The before and after counts bracket the removal, so the return value is what actually
        // left the inventory, not what the loop planned.
        int before = countItemsInInventory(player, targets);
        Map<String, Integer> planned = new LinkedHashMap<>();
        try {
            PlayerInventoryAccess inventory = PlayerInventoryAccess.of(player);
            int remaining = amount;
            // Containers are drained in order (storage, hotbar, backpack), and each one only gives
            // what is still owed after the previous one.
            remaining = takeFromContainer(inventory.getStorage(), targets, remaining, planned);
            remaining = takeFromContainer(inventory.getHotbar(), targets, remaining, planned);
            takeFromContainer(inventory.getBackpack(), targets, remaining, planned);
        } catch (Exception e) {
            LOGGER.warning("Error removing inventory items: " + e.getMessage());
        }
        // This is reached even after an exception partway through, so items taken before the
        // failure are still measured and reported.
        int after = countItemsInInventory(player, targets);
        // Clamped at zero, so items gained during the removal can't produce a negative count.
        int actual = Math.max(0, before - after);
        if (removedById != null && actual > 0) {
            int plannedSum = planned.values().stream().mapToInt(Integer::intValue).sum();
            // When the planned amounts disagree with the measured total, the whole total goes to
            // the first planned id. Example: planned {A: 3, B: 2} sums to 5 but only 4 left the
            // inventory, so A is credited 4.
            if (plannedSum == actual) {
                planned.forEach((k, v) -> removedById.merge(k, v, Integer::sum));
            } else if (!planned.isEmpty()) {
                removedById.merge(planned.keySet().iterator().next(), actual, Integer::sum);
            }
        }
        return actual;
    }

    private int takeFromContainer(ItemContainer container, List<String> targets, int remaining,
                                  Map<String, Integer> planned) {
        if (container == null || remaining <= 0) return remaining;

        // A null or empty target list means any item.
        List<String> t = targets != null && !targets.isEmpty() ? targets : List.of("any");
        short capacity = container.getCapacity();

        for (short i = 0; i < capacity && remaining > 0; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty() && stack.getItemId() != null) {
                boolean matches = false;
                for (String target : t) {
                    if (matchesItemTarget(stack, target)) {
                        matches = true;
                        break;
                    }
                }
                if (matches) {
                    int stackAmount = stack.getQuantity();
                    int take = Math.min(stackAmount, remaining);
                    // A stack taken in full is cleared to null; otherwise its quantity drops by
                    // the amount taken.
                    container.setItemStackForSlot(i,
                            take >= stackAmount ? null : stack.withQuantity(stackAmount - take));
                    planned.merge(stack.getItemId(), take, Integer::sum);
                    remaining -= take;
                }
            }
        }

        return remaining;
    }

    /**
     * Update "items_collected" objectives of all active quests by counting the
     * items in the player's inventory (capped at each objective's count).
     */
    public void updateItemCollectedObjectives(Player player) {
        updateItemCollectedObjectives(player, null);
    }

    /**
     * Re-scan a single quest's item objectives on the player's world thread,
     * hopping there when called from another thread.
     */
    private void catchUpItemObjectives(Player player, String questId) {
        World world = player.getWorld();
        if (world != null && !world.isInThread()) {
            try {
                world.execute(() -> {
                    if (!player.wasRemoved()) {
                        catchUpItemObjectives(player, questId);
                    }
                });
            } catch (Exception e) {
                LOGGER.fine("catchUpItemObjectives(" + questId
                        + "): world no longer accepting tasks");
            }
            return;
        }
        updateItemCollectedObjectives(player, questId);
    }

    /**
     * Set "items_collected" objectives to the current inventory count. When
     * {@code onlyQuestId} is non-null, only that quest is rescanned; null scans
     * every active quest.
     */
    private void updateItemCollectedObjectives(Player player, String onlyQuestId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return;
        }

        boolean anyChange = false;
        List<String> autoClaim = new ArrayList<>();
        List<QuestDefinition> becameReady = new ArrayList<>();

        for (Map.Entry<String, QuestProgress> entry
                : new ArrayList<>(data.getActiveQuests().entrySet())) {
            String questId = entry.getKey();
            if (onlyQuestId != null && !onlyQuestId.equals(questId)) {
                continue;
            }
            QuestProgress progress = entry.getValue();
            if (progress.isCompleted()) {
                continue;
            }
            QuestDefinition quest = config.getQuestById(questId);
            if (quest == null) {
                continue;
            }

            // The false->true transition is what fires the ready notification / auto-claim.
            boolean wasComplete = checkQuestCompletion(quest, progress);
            boolean questChanged = false;

            for (Objective obj : quest.getObjectives()) {
                if (!"items_collected".equals(obj.getType())) {
                    continue;
                }
                // Locked steps of sequential quests must not progress.
                if (quest.isSequential() && !quest.isObjectiveUnlocked(obj.getId(), progress)) {
                    continue;
                }
                int inventoryCount = countItemsInInventory(player, obj.getTargets());
                // Progress follows the inventory in both directions, capped at the count. Example:
                // with need 10, holding 12 sets 10, and dropping to 4 sets it back to 4.
                int cappedCount = Math.min(inventoryCount, obj.getCount());
                int currentProgress = progress.getObjectiveProgress(obj.getId());
                // Unchanged counts are skipped, so a scan with nothing moving causes no save and
                // no HUD refresh.
                if (currentProgress == cappedCount) {
                    continue;
                }
                progress.setObjectiveProgress(obj.getId(), cappedCount);
                questChanged = true;

                sendDebugMsg(player, "items_collected " + obj.getTargetDisplay()
                        + " inv:" + inventoryCount + " " + cappedCount + "/"
                        + obj.getCount() + " (was " + currentProgress + ")");
            }

            if (!questChanged) {
                continue;
            }
            anyChange = true;

            // A quest is queued only if it was not complete before this scan and is complete after
            // it, so a quest that was already ready is not notified again.
            if (!wasComplete && checkQuestCompletion(quest, progress)) {
                QuestDefinition.QuestOptions opts = quest.getOptions();
                if (opts != null && opts.isAutoClaim()) {
                    autoClaim.add(questId);
                } else {
                    becameReady.add(quest);
                }
            }
        }

        // Single save + single HUD refresh for however many counts moved.
        if (anyChange) {
            data.markDirty();
            refreshQuestTrackerHud(playerId);
        }
        for (QuestDefinition quest : becameReady) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Quest " + quest.getId() + " is ready to claim for "
                        + player.getPlayerRef().getUsername());
            }
            if (notificationService != null) {
                notificationService.sendQuestReadyNotification(player, quest);
            }
        }
        if (!becameReady.isEmpty()) {
            updateNpcMarkers(player);
        }
        // Auto-claim after the progress updates above.
        for (String questId : autoClaim) {
            // Claims run after the scan loop and after the ready notifications and marker update.
            completeQuest(player, questId);
        }
    }

    /**
     * Try to grant pending rewards. Rewards that cannot be granted yet stay
     * pending and the player is told how many remain.
     */
    public void retryPendingRewards(Player player) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data == null || !data.hasPendingRewards()) {
            return;
        }
        // Items grant partially and keep the remainder; everything that failed is
        // re-queued after the loop so the drain terminates.
        List<PendingReward> failed = new ArrayList<>();
        while (data.hasPendingRewards()) {
            PendingReward reward = data.claimNextPendingReward();
            if (reward == null) break;

            if ("item".equals(reward.getType())) {
                int left = PendingItemMath.leftAfterGrant(reward.getAmount(),
                        RewardGrantHelper.grantItemPartial(
                                player, reward.getItemId(), reward.getAmount()));
                if (left > 0) {
                    // If nothing was granted, the original entry is kept. A partial grant
                    // re-queues only the rest: 10 pending with 6 granted re-queues 4 under the
                    // same source quest.
                    failed.add(left >= reward.getAmount() ? reward
                            : PendingReward.item(reward.getItemId(), left, reward.getSourceQuestId()));
                }
                continue;
            }

            boolean success = switch (reward.getType()) {
                case "lootbag" -> reward.getLootbagId() != null && !reward.getLootbagId().isBlank()
                        && grantLootbagKeepingRest(player, reward.getLootbagId());
                case "command" -> RewardGrantHelper.grantCommand(
                        player, reward.getCommand(), reward.getExecutor());
                // Types other than item, lootbag and command never succeed here and stay pending.
                default -> false;
            };
            if (!success) {
                failed.add(reward);
            }
        }
        // Re-queue whatever did not go through.
        for (PendingReward f : failed) {
            data.addPendingReward(f);
        }

        // The number shown to the player is the count of pending entries left, not a total of
        // items.
        if (failed.isEmpty() && CoreAPI.isDebug()) {
            LOGGER.info("All pending rewards granted for "
                    + player.getPlayerRef().getUsername());
        } else if (!failed.isEmpty()) {
            // Notify the player (yellow warning)
            player.getPlayerRef().sendMessage(
                    Message.raw(QuestI18n.getInstance().get("quest.pending_rewards_partial", failed.size())).color("#FFAA00"));
        }
    }

    /**
     * Debounce for the Quest Tracker HUD refresh: while a refresh is queued, further
     * requests are dropped; the queued refresh runs {@link #HUD_REFRESH_INTERVAL_MS}
     * later on the player's thread and reads the state at that time.
     */
    private final Map<UUID, ScheduledFuture<?>> pendingHudRefresh =
            new ConcurrentHashMap<>();

    private void refreshQuestTrackerHud(UUID playerId) {
        QuestTrackerManager trackerManager = plugin.getQuestTrackerManager();
        if (trackerManager == null) {
            return;
        }
        ScheduledFuture<?> existing = pendingHudRefresh.get(playerId);
        // While a refresh is queued, further requests are dropped. The queued refresh reads state
        // when it runs, so later changes are still shown. Example: five changes within 500 ms
        // produce one refresh.
        if (existing != null && !existing.isDone()) {
            // A refresh is already queued.
            return;
        }

        ScheduledExecutorService scheduler = plugin.getScheduler();
        if (scheduler == null) {
            // No scheduler available: skip the HUD update.
            return;
        }

        pendingHudRefresh.put(playerId, scheduler.schedule(() -> {
            // The entry is removed before the thread hop, so a request that arrives while this
            // refresh runs queues a new one.
            pendingHudRefresh.remove(playerId);
            // Hop to the player's thread before touching their HUD.
            plugin.runOnPlayerThread(playerId, p -> {
                try {
                    trackerManager.refreshHud(playerId);
                } catch (Exception e) {
                    LOGGER.fine("Failed to refresh Quest Tracker HUD: " + e.getMessage());
                }
            });
        }, HUD_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS));
    }

    /**
     * Update NPC quest markers for a specific player.
     */
    private void updateNpcMarkers(Player player) {
        try {
            QuestCitizenListener listener = plugin.getQuestCitizenListener();
            if (listener != null) {
                listener.updateMarkersForPlayer(player);
            }
        } catch (Exception e) {
            LOGGER.fine("Failed to update NPC markers: " + e.getMessage());
        }
    }

    // ==========================================
    // Quest Tokens
    // ==========================================

    /**
     * Get player's quest token balance.
     */
    public int getPlayerQuestTokens(Player player) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        return data != null ? data.getQuestTokens() : 0;
    }

    /**
     * Spend quest tokens.
     *
     * @return true if player had enough tokens and they were deducted
     */
    public boolean spendPlayerQuestTokens(Player player, int amount) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data != null && data.spendQuestTokens(amount)) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[QuestService] Player " + player.getPlayerRef().getUsername()
                        + " spent " + amount + " quest tokens");
            }
            return true;
        }
        return false;
    }

    /**
     * Add quest tokens to a player's account.
     */
    public void addPlayerQuestTokens(Player player, int amount) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data != null) {
            // Tokens added here are tallied too, so XP and reward fallbacks show up in the
            // chronicle. Nothing is tallied when the player has no cached data.
            tallyTokens(amount);
            data.addQuestTokens(amount);
            data.getStats().addQuestTokensEarned(amount);
            if (CoreAPI.isDebug()) {
                LOGGER.info("[QuestService] Player " + player.getPlayerRef().getUsername()
                        + " received " + amount + " quest tokens");
            }
        }
    }

    // ==========================================
    // Daily Reroll
    // ==========================================

    /**
     * Reroll a daily quest, paid with tokens.
     */
    public RerollResult rerollDailyQuest(Player player, String questId) {
        return rerollDailyQuest(player, questId, RerollPayment.TOKENS);
    }

    /**
     * Reroll a daily quest. Refuses a quest that is not on the player's daily
     * board ({@link RerollResult#NOT_DAILY_QUEST}, or
     * {@link RerollResult#REROLL_DISABLED} when rerolling is off).
     */
    public RerollResult rerollDailyQuest(Player player, String questId, RerollPayment payment) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data == null) {
            return RerollResult.QUEST_NOT_FOUND;
        }
        // A quest not on this player's daily board is refused before any pricing. With rerolling
        // switched off, the refusal is REROLL_DISABLED rather than NOT_DAILY_QUEST.
        if (!data.getCurrentDailyQuests().contains(questId)) {
            return config.isRerollEnabled() ? RerollResult.NOT_DAILY_QUEST : RerollResult.REROLL_DISABLED;
        }
        return reroll(player, questId, payment);
    }

    /** Reroll a weekly quest, paid with tokens. */
    public RerollResult rerollWeeklyQuest(Player player, String questId) {
        return rerollWeeklyQuest(player, questId, RerollPayment.TOKENS);
    }

    /**
     * Reroll a weekly quest. Same ownership gate as the daily reroll, against the
     * weekly board.
     */
    public RerollResult rerollWeeklyQuest(Player player, String questId, RerollPayment payment) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data == null) {
            return RerollResult.QUEST_NOT_FOUND;
        }
        if (!data.getCurrentWeeklyQuests().contains(questId)) {
            // The weekly path reuses the daily result codes; there is no separate weekly "not on
            // board" result.
            return config.isRerollEnabled() ? RerollResult.NOT_DAILY_QUEST : RerollResult.REROLL_DISABLED;
        }
        return reroll(player, questId, payment);
    }

    /**
     * Default payment for a reroll: gold when the economy reward mode is on and the
     * economy bridge is available, otherwise tokens.
     */
    public RerollPayment defaultRerollPayment() {
        return config.isEconomyRewardMode() && ExternalEconomyBridge.getInstance().isAvailable()
                ? RerollPayment.GOLD : RerollPayment.TOKENS;
    }

    /**
     * Read-only reroll quote using the same pricing input as {@link #reroll}.
     * No state change. Uses the default payment.
     */
    public RerollQuote rerollQuote(UUID playerId, String questId) {
        return rerollQuote(playerId, questId, defaultRerollPayment());
    }

    /** Payment-aware quote — see {@link #rerollQuote(UUID, String)}. */
    public RerollQuote rerollQuote(UUID playerId, String questId, RerollPayment payment) {
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null || questId == null) return RerollQuote.denied();
        return quote(playerId, data, questId, payment);
    }

    /** Quote from a data snapshot with the default payment; no player id, so no
     *  live economy balance is read. */
    public RerollQuote rerollQuoteSaved(PlayerQuestData data, String questId) {
        if (data == null || questId == null) return RerollQuote.denied();
        return quote(null, data, questId, defaultRerollPayment());
    }

    private RerollQuote quote(UUID playerId, PlayerQuestData data,
                              String questId, RerollPayment payment) {
        // A quest on neither board is priced against the weekly pool, because only daily board
        // membership picks the daily pool.
        boolean isDaily = data.getCurrentDailyQuests().contains(questId);
        String alternative = isDaily
                ? selectNewRerollQuest(data, questId)
                : selectNewWeeklyRerollQuest(data, questId);
        RerollPricing.Input in = rerollInput(
                playerId, data, questId, payment, alternative != null);
        return RerollPricing.quote(in);
    }

    /**
     * Reroll a daily or weekly quest. Whether it is daily or weekly is resolved
     * from the player's boards. A free reroll is used while any remain for the
     * period; otherwise the escalating paid cost is charged in gold or tokens.
     * The replacement quest is picked before anything is charged.
     */
    public RerollResult reroll(Player player, String questId, RerollPayment payment) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null || questId == null) {
            return RerollResult.QUEST_NOT_FOUND;
        }
        boolean isDaily = data.getCurrentDailyQuests().contains(questId);
        // A quest on both boards counts as daily. The weekly flag is only set when the daily check
        // fails.
        boolean isWeekly = !isDaily && data.getCurrentWeeklyQuests().contains(questId);
        if (!config.isRerollEnabled()) {
            return RerollResult.REROLL_DISABLED;
        }
        if (!isDaily && !isWeekly) {
            // Here a disabled reroll is reported before board membership. rerollDailyQuest checks
            // membership first and only then maps the outcome to REROLL_DISABLED.
            return RerollResult.NOT_DAILY_QUEST;
        }
        RerollPayment pay = payment != null ? payment : defaultRerollPayment();
        ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
        // The replacement is chosen before anything is charged. Whether one exists goes into the
        // pricing input, so the precheck sees the same "alternative available" flag that the quote
        // showed.
        String newQuestId = isDaily
                ? selectNewRerollQuest(data, questId)
                : selectNewWeeklyRerollQuest(data, questId);
        RerollPricing.Input in = rerollInput(
                playerId, data, questId, pay, newQuestId != null);
        // Gold needs a live economy bridge, unless a free reroll is still left.
        if (pay == RerollPayment.GOLD && !bridge.isAvailable()
                && RerollPricing.freeLeft(in.freePerPeriod(), in.freeUsed()) <= 0) {
            // Reached only when gold is chosen, the bridge is unavailable and no free reroll is
            // left. While a free reroll remains, gold payment goes ahead without the bridge
            // because nothing is withdrawn.
            return RerollResult.ECONOMY_UNAVAILABLE;
        }
        RerollResult blocked = RerollPricing.precheck(in);
        if (blocked != null) {
            return blocked;
        }
        // A free reroll is used while freeUsed is below the per-period allowance. Only the free
        // counter moves, so free rerolls never raise the escalating paid cost.
        boolean free = RerollPricing.freeLeft(in.freePerPeriod(), in.freeUsed()) > 0;
        if (free) {
            if (isDaily) data.useFreeReroll(); else data.useWeeklyFreeReroll();
        } else {
            // Paid reroll at the escalating cost.
            long cost = in.paidCost();
            // Gold is withdrawn through the economy bridge and tokens come from the quest balance.
            // Both use the cost from the same pricing input that rerollQuote reports for these
            // counters.
            if (pay == RerollPayment.GOLD) {
                if (!bridge.isAvailable()) {
                    return RerollResult.ECONOMY_UNAVAILABLE;
                }
                if (!EconomyReasons.withdraw(bridge, playerId, cost,
                        EconomyReasons.reroll(isDaily))) {
                    LOGGER.warning("[Reroll] Economy withdraw of " + cost
                            + " failed for " + player.getPlayerRef().getUsername());
                    return RerollResult.PAYMENT_FAILED;
                }
            } else if (cost > Integer.MAX_VALUE || !data.spendQuestTokens((int) cost)) {
                // This branch also refuses a token cost above Integer.MAX_VALUE instead of casting
                // it. Cast to int, 3000000000 would wrap to a negative value.
                return RerollResult.NOT_ENOUGH_TOKENS;
            }
            // The paid counter moves only after payment went through. It feeds escalatingCost, so
            // the next quote for this period is priced one step higher.
            if (isDaily) data.incrementDailyRerolls(); else data.incrementWeeklyRerolls();
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Reroll] " + player.getPlayerRef().getUsername()
                        + " paid " + cost + " " + in.currencyKey());
            }
        }
        // Abandon the old quest if active, then swap in the replacement.
        if (data.hasActiveQuest(questId)) {
            data.abandonQuest(questId);
        }
        // The board swap happens only after the free reroll was used or payment succeeded. An
        // early return above leaves the board, the old quest's progress and the balance untouched.
        if (isDaily) {
            data.replaceDailyQuest(questId, newQuestId);
        } else {
            data.replaceWeeklyQuest(questId, newQuestId);
        }
        data.getStats().incrementRerollsUsed();
        data.markDirty();
        if (CoreAPI.isDebug()) {
            LOGGER.info("[Reroll] Rerolled " + questId + " -> " + newQuestId
                    + " for " + player.getPlayerRef().getUsername());
        }
        refreshQuestTrackerHud(playerId);
        return RerollResult.SUCCESS;
    }

    /**
     * Build the reroll pricing input from config and the player's period counters.
     * A gold payment costs the token cost converted at {@code tokenExchangeRate} in
     * economy reward mode, otherwise the configured gold cost. The balance is -1
     * when it can't be read.
     */
    private RerollPricing.Input rerollInput(
            UUID playerId, PlayerQuestData data, String questId, RerollPayment payment,
            boolean hasAlternative) {
        boolean isDaily = data.getCurrentDailyQuests().contains(questId);
        boolean isWeekly = !isDaily && data.getCurrentWeeklyQuests().contains(questId);
        QuestDefinition quest = config.getQuestById(questId);
        // A quest that is unknown or has no options counts as rerollable, and the decision is left
        // to the other pricing inputs.
        boolean rerollable = quest == null || quest.getOptions() == null
                || quest.getOptions().isRerollable();
        int freePer = isDaily ? config.getFreeRerollsPerDay() : config.getFreeRerollsPerWeek();
        int freeUsed = isDaily ? data.getDailyFreeRerollsUsed() : data.getWeeklyFreeRerollsUsed();
        int paidUsed = isDaily ? data.getDailyRerollsUsed() : data.getWeeklyRerollsUsed();
        int maxPaid = isDaily ? config.getMaxPaidRerollsPerDay() : config.getMaxPaidRerollsPerWeek();
        // The escalating token cost depends only on paid rerolls already used this period, never
        // on free ones.
        long tokenCost = RerollPricing.escalatingCost(config.getPaidRerollCost(), paidUsed);

        String currencyKey;
        long cost;
        long balance;
        if (payment == RerollPayment.GOLD) {
            QuestConfig.EconomyConfig eco = config.getEconomyConfig();
            currencyKey = "economy";
            // In economy reward mode the gold price follows the token price. For example, a token
            // cost of 50 at an exchange rate of 2.5 gives round(125.0) = 125. Otherwise the flat
            // configured gold cost applies and does not escalate.
            cost = config.isEconomyRewardMode()
                    ? Math.round(tokenCost * eco.tokenExchangeRate)
                    : eco.rerollCostGold;
            ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
            // A balance of -1 marks "unknown". That covers snapshot quotes without a player id and
            // times when the bridge is unavailable. A readable balance is floored, so 12.9 reads
            // as 12.
            balance = playerId != null && bridge.isAvailable()
                    ? (long) Math.floor(bridge.getBalance(playerId)) : -1;
        } else {
            currencyKey = "quest_tokens";
            cost = tokenCost;
            balance = data.getQuestTokens();
        }
        boolean rerollEnabled = config.isRerollEnabled();
        boolean periodic = isDaily || isWeekly;
        return new RerollPricing.Input(
                rerollEnabled, periodic, data.hasActiveQuest(questId),
                config.getRerollConfig().allowRerollStarted, rerollable,
                freePer, freeUsed, paidUsed, maxPaid, cost, currencyKey, balance,
                hasAlternative);
    }

    /**
     * Select a new daily quest for reroll. Excludes the old quest, the current
     * daily board and currently active quests.
     */
    private String selectNewRerollQuest(PlayerQuestData data, String excludeQuestId) {
        List<String> pool = config.getDailyQuestPool();
        if (pool.isEmpty()) return null;

        // Build exclusion set (completed quests are not excluded)
        Set<String> excluded = new HashSet<>(data.getCurrentDailyQuests());
        // Exclusion covers the whole current board, every active quest and the rerolled quest
        // itself. A reroll therefore never duplicates a board entry or an accepted quest, but
        // quests completed earlier can come back.
        excluded.addAll(data.getActiveQuests().keySet());
        excluded.add(excludeQuestId); // Never reroll into same quest

        // Build list of available quests
        List<String> available = new ArrayList<>();
        for (String questId : pool) {
            if (!excluded.contains(questId)) {
                // Check quest actually exists
                QuestDefinition quest = config.getQuestById(questId);
                if (quest != null) {
                    available.add(questId);
                }
            }
        }

        if (available.isEmpty()) return null;

        // Use weighted random selection
        return selectWeightedRerollQuest(available, true);
    }

    /**
     * Select a new weekly quest for reroll. Mirrors {@link #selectNewRerollQuest}
     * with the weekly pool and board.
     */
    private String selectNewWeeklyRerollQuest(PlayerQuestData data, String excludeQuestId) {
        List<String> pool = config.getWeeklyQuestPool();
        if (pool.isEmpty()) return null;

        Set<String> excluded = new HashSet<>(data.getCurrentWeeklyQuests());
        excluded.addAll(data.getActiveQuests().keySet());
        excluded.add(excludeQuestId); // Never reroll into same quest

        List<String> available = new ArrayList<>();
        for (String questId : pool) {
            if (!excluded.contains(questId)) {
                QuestDefinition quest = config.getQuestById(questId);
                if (quest != null) {
                    available.add(questId);
                }
            }
        }

        if (available.isEmpty()) return null;

        return selectWeightedRerollQuest(available, false);
    }

    /**
     * Select a quest from the available list using weighted random selection with
     * the daily or weekly pool weights.
     */
    private String selectWeightedRerollQuest(List<String> available, boolean isDaily) {
        if (available.isEmpty()) return null;

        // A new Random is created on every call, so the pick cannot be replayed from a seed.
        Random random = new Random();

        int totalWeight = 0;
        int[] weights = new int[available.size()];

        for (int i = 0; i < available.size(); i++) {
            weights[i] = config.getPoolWeight(available.get(i), isDaily);
            totalWeight += weights[i];
        }

        // If the weights sum to zero or less, the pick is uniform. This also keeps nextInt from
        // receiving a non-positive bound, which would throw.
        if (totalWeight <= 0) {
            // All weights are 0 — pick uniformly
            return available.get(random.nextInt(available.size()));
        }

        // Worked example: weights [1, 3] sum to 4. A roll of 0 picks the first quest, and rolls 1
        // to 3 pick the second, so the second is three times as likely.
        int roll = random.nextInt(totalWeight);
        int cumulative = 0;

        for (int i = 0; i < available.size(); i++) {
            cumulative += weights[i];
            if (roll < cumulative) {
                return available.get(i);
            }
        }

        // Fallback (shouldn't happen)
        return available.get(available.size() - 1);
    }

    /**
     * Get the first daily quest on the player's board that differs from the
     * original quest.
     */
    public String getRerolledQuestId(Player player, String originalQuestId) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        if (data == null) return null;

        List<String> dailies = data.getCurrentDailyQuests();
        for (String questId : dailies) {
            if (!questId.equals(originalQuestId)) {
                return questId; // Return first different quest
            }
        }

        return null;
    }

    // ==========================================
    // Quest Tracking
    // ==========================================

    /**
     * Track an active quest for a player, up to the configured maximum.
     *
     * @param player  The player
     * @param questId The quest to track
     * @return true if quest was tracked successfully
     */
    public boolean trackQuest(Player player, String questId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return false;
        }

        // Verify quest is active
        if (!data.hasActiveQuest(questId)) {
            LOGGER.fine("[Track] Quest not active: " + questId);
            return false;
        }

        // Track quest with max limit check
        int maxTracked = config.getMaxTrackedQuests();
        boolean success = data.trackQuest(questId, maxTracked);

        if (success) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[Track] Player " + player.getPlayerRef().getUsername()
                        + " tracked quest: " + questId);
            }

            // Refresh HUD
            refreshQuestTrackerHud(playerId);
        }

        return success;
    }

    /**
     * Untrack a quest for a player.
     *
     * @param player  The player
     * @param questId The quest to untrack
     */
    public void untrackQuest(Player player, String questId) {
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return;
        }

        data.untrackQuest(questId);

        if (CoreAPI.isDebug()) {
            LOGGER.info("[Track] Player " + player.getPlayerRef().getUsername()
                    + " untracked quest: " + questId);
        }

        // Refresh HUD
        refreshQuestTrackerHud(playerId);
    }

    /**
     * Check if a quest is tracked by a player.
     */
    public boolean isQuestTracked(Player player, String questId) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        return data != null && data.isTracked(questId);
    }

    /**
     * Get player's tracked quests.
     */
    public Set<String> getTrackedQuests(Player player) {
        PlayerQuestData data = getPlayerData(player.getUuid());
        return data != null ? data.getTrackedQuests() : Collections.emptySet();
    }

    // ==========================================
    // Tier & Reward Multiplier (from TierConfig)
    // ==========================================

    /**
     * Get the tier definition for a quest based on its difficulty.
     *
     * @param questId The quest ID
     * @return TierDefinition from TierConfig
     */
    public TierDefinition getQuestTierDefinition(String questId) {
        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            // Unknown quests use the default tier.
            return TierConfig.getInstance().getDefaultTier();
        }
        return TierConfig.getInstance().getTierByDifficulty(quest.getDifficulty());
    }

    /**
     * Get tier for a quest based on difficulty (legacy).
     *
     * @deprecated Use getQuestTierDefinition() for TierConfig-based tiers
     */
    @Deprecated
    public QuestTier getQuestTier(String questId) {
        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) {
            return QuestTier.COMMON;
        }
        return QuestTier.fromDifficulty(quest.getDifficulty());
    }

    /**
     * Get reward multiplier for a quest from TierConfig.
     * Returns 1.0 if tier system is disabled.
     *
     * @param questId The quest ID
     * @return The multiplier to apply to rewards
     */
    public double getRewardMultiplier(String questId) {
        // With tiers switched off every quest uses 1.0, whatever its difficulty.
        if (!config.isTierSystemEnabled()) {
            return 1.0;
        }
        TierDefinition tier = getQuestTierDefinition(questId);
        return tier.getMultiplier();
    }

    // ==========================================
    // Daily/Weekly Reset (from server config)
    // ==========================================

    /**
     * Get the next daily reset time in milliseconds.
     */
    public long nextDailyResetMillis() {
        return ResetClock
                .nextDailyReset(Instant.now(), config.getTimezone(), config.getDailyResetTime())
                .toInstant().toEpochMilli();
    }

    /**
     * Get the next weekly reset time in milliseconds.
     */
    public long nextWeeklyResetMillis() {
        // The weekly reset uses the daily reset time of day on the configured weekly reset day.
        return ResetClock
                .nextWeeklyReset(Instant.now(), config.getTimezone(), config.getDailyResetTime(),
                        config.getWeeklyResetDay())
                .toInstant().toEpochMilli();
    }

    /**
     * Start of the current daily period (epoch millis).
     */
    public long currentDailyStartMillis() {
        return ResetClock.currentDailyStart(
                Instant.now(), config.getTimezone(), config.getDailyResetTime())
                .toInstant().toEpochMilli();
    }

    /** Start of the current weekly period (epoch millis). */
    public long currentWeeklyStartMillis() {
        return ResetClock.currentWeeklyStart(
                Instant.now(), config.getTimezone(), config.getDailyResetTime(),
                config.getWeeklyResetDay())
                .toInstant().toEpochMilli();
    }

    /**
     * True when the quest may be re-accepted after completion: the quest-level
     * {@code repeatable} flag OR the {@code repeatable} option.
     */
    public static boolean isRepeatableQuest(QuestDefinition quest) {
        if (quest == null) return false;
        return quest.isRepeatable()
                || (quest.getOptions() != null && quest.getOptions().isRepeatable());
    }

    /**
     * True when the quest must be treated as already completed for a start check.
     * Non-repeatable completions are permanent; repeatable daily/weekly quests count
     * as completed only within the current period; other repeatable quests while
     * their repeat cooldown runs.
     */
    public boolean isCompletedForStart(PlayerQuestData data, QuestDefinition quest) {
        // A quest never completed is never blocked.
        if (!data.hasCompletedQuest(quest.getId())) return false;
        if (!isRepeatableQuest(quest)) return true;
        if (quest.isDaily()) {
            // A repeatable daily or weekly quest blocks only if it was completed after the current
            // period began.
            return data.isCompletedSince(quest.getId(), currentDailyStartMillis());
        }
        if (quest.isWeekly()) {
            return data.isCompletedSince(quest.getId(), currentWeeklyStartMillis());
        }
        // Other repeatables block while their cooldown runs from the stored completion time. A
        // quest without options has a cooldown of 0 hours.
        return RepeatRules.onCooldown(data.getCompletionTimestamp(quest.getId()),
                repeatCooldownHours(quest), System.currentTimeMillis());
    }

    /**
     * Moment a completed repeatable (non-daily, non-weekly) quest becomes startable
     * again, or 0 when it isn't on cooldown or doesn't apply.
     */
    public long repeatAvailableAt(UUID playerId, String questId) {
        PlayerQuestData data = getPlayerData(playerId);
        QuestDefinition quest = config.getQuestById(questId);
        if (data == null || quest == null
                || quest.isDaily() || quest.isWeekly()) return 0L;
        if (!isRepeatableQuest(quest)) return 0L;
        long at = RepeatRules.availableAt(
                data.getCompletionTimestamp(questId), repeatCooldownHours(quest));
        // A time already passed reports 0, the same as no cooldown.
        return at > System.currentTimeMillis() ? at : 0L;
    }

    /** Repeat cooldown in hours — 0 when the quest has no options. */
    private static int repeatCooldownHours(QuestDefinition quest) {
        return quest.getOptions() != null ? quest.getOptions().getRepeatCooldownHours() : 0;
    }

    /**
     * Whether the player's completion state blocks this quest. Thin wrapper over
     * {@link #isCompletedForStart(PlayerQuestData, QuestDefinition)}.
     */
    public boolean isQuestCompletedForPlayer(UUID playerId, String questId) {
        PlayerQuestData data = getPlayerData(playerId);
        QuestDefinition quest = config.getQuestById(questId);
        return data != null && quest != null && isCompletedForStart(data, quest);
    }

    /** True when every objective of the quest is at/over its required count. */
    public static boolean objectivesDone(QuestDefinition quest, QuestProgress progress) {
        return allObjectivesDone(quest, progress);
    }

    /**
     * Whether the quest's prerequisite quests are completed and its fact conditions
     * hold, evaluated from stored data. True when there is no data, quest or
     * prerequisites.
     */
    public boolean prerequisitesMetStored(PlayerQuestData data, QuestDefinition quest) {
        // Only prerequisite quests and fact conditions count here. Level, skill, achievement and
        // permission rules are not evaluated.
        if (data == null || quest == null || quest.getPrerequisites() == null) return true;
        Prerequisites pre = quest.getPrerequisites();
        for (String q : pre.getQuests()) {
            if (!data.hasCompletedQuest(q)) return false;
        }
        if (pre.hasFactConditions()) {
            // Evaluate the facts on a throwaway database seeded with the stored facts.
            FactsDatabase facts = new FactsDatabase();
            UUID key = new UUID(0L, 0L);
            facts.setAllPlayerFacts(key, data.getFacts());
            return facts.checkConditions(key, pre.getFacts());
        }
        return true;
    }

    /** All-done check from an already-held quest definition. */
    private static boolean allObjectivesDone(QuestDefinition quest, QuestProgress progress) {
        if (quest == null || progress == null) return false;
        for (Objective obj : quest.getObjectives()) {
            if (progress.getObjectiveProgress(obj.getId()) < obj.getCount()) return false;
        }
        return true;
    }

    /**
     * True when the quest has progress and every objective is complete — i.e. it
     * is ready to claim.
     */
    public boolean isReadyToClaim(PlayerQuestData data, String questId) {
        if (data == null) return false;
        QuestProgress progress = data.getQuestProgress(questId);
        return progress != null && allObjectivesDone(config.getQuestById(questId), progress);
    }

    /**
     * A quest's lifecycle position: READY / ACTIVE for accepted quests, COMPLETED,
     * otherwise NEW or LOCKED depending on {@link #lockReason}.
     */
    public QuestState getQuestState(UUID playerId, String questId) {
        PlayerQuestData data = getPlayerData(playerId);
        QuestDefinition quest = config.getQuestById(questId);
        // Unknown data or an unknown quest reads as LOCKED.
        if (data == null || quest == null) return QuestState.LOCKED;
        if (data.hasActiveQuest(questId)) {
            return isReadyToClaim(data, questId) ? QuestState.READY : QuestState.ACTIVE;
        }
        // COMPLETED follows the period and cooldown rules, so a repeatable that is off cooldown
        // shows as NEW or LOCKED again.
        if (isCompletedForStart(data, quest)) return QuestState.COMPLETED;
        return lockReason(playerId, questId) == null ? QuestState.NEW : QuestState.LOCKED;
    }

    /**
     * Why a not-yet-accepted quest is locked, or {@code null} when it is
     * acceptable.
     */
    public LockedOffer lockReason(UUID playerId, String questId) {
        return lockReason(playerId, config.getQuestById(questId), null);
    }

    private LockedOffer lockReason(UUID playerId, QuestDefinition quest, List<String> extraRequires) {
        // Rules are checked in order and the first failure is returned: extra requires,
        // prerequisite quests, level, skill, achievements, facts, then permission conditions.
        if (quest == null) return null;
        PlayerQuestData data = getPlayerData(playerId);
        // No cached data reads as a story lock.
        if (data == null) return new LockedOffer(quest.getId(), "quest.lock.story", Map.of());

        // 1. Extra required quests (e.g. from an NPC dialog entry).
        if (extraRequires != null) {
            for (String req : extraRequires) {
                if (!data.hasCompletedQuest(req)) {
                    return new LockedOffer(quest.getId(), "quest.lock.prereq_quest",
                            Map.of("quest", req));
                }
            }
        }

        Prerequisites pre = quest.getPrerequisites();
        if (pre == null || !pre.hasPrerequisites()) return null;

        // 2. Declared prerequisite quests.
        for (String req : pre.getQuests()) {
            if (!data.hasCompletedQuest(req)) {
                return new LockedOffer(quest.getId(), "quest.lock.prereq_quest",
                        Map.of("quest", req));
            }
        }

        // 3. Level gate.
        if (pre.getMinLevel() > 0 && getPlayerLevel(playerId) < pre.getMinLevel()) {
            return new LockedOffer(quest.getId(), "quest.lock.level",
                    Map.of("level", String.valueOf(pre.getMinLevel())));
        }

        // 3a. Skill-level gate — only enforced when both a skill and a level are set.
        if (pre.getMinMmoSkillLevel() > 0 && pre.getMmoSkillRequired() != null
                && getPlayerSkillLevel(playerId, pre.getMmoSkillRequired()) < pre.getMinMmoSkillLevel()) {
            return new LockedOffer(quest.getId(), "quest.lock.skill", Map.of(
                    "skill", pre.getMmoSkillRequired(),
                    "level", String.valueOf(pre.getMinMmoSkillLevel())));
        }

        // 4. Required achievements — only checked when the integration is available.
        AchievementIntegration ach = plugin.getAchievementIntegration();
        // Achievement requirements are ignored while the integration is missing or unavailable.
        if (!pre.getAchievements().isEmpty() && ach != null && ach.isAvailable()) {
            for (String id : pre.getAchievements()) {
                if (!ach.hasUnlocked(playerId, id)) {
                    return new LockedOffer(quest.getId(), "quest.lock.achievement",
                            Map.of("achievement", id));
                }
            }
        }

        // 5. Fact conditions.
        if (pre.hasFactConditions() && factsDatabase != null
                && !factsDatabase.checkConditions(playerId, pre.getFacts())) {
            // Facts are only checked when a facts database is set; without one this rule passes.
            return new LockedOffer(quest.getId(), "quest.lock.story", Map.of());
        }

        // 6. Custom (permission) conditions.
        if (!customConditionsMet(playerId, pre)) {
            return new LockedOffer(quest.getId(), "quest.lock.condition", Map.of());
        }

        return null;
    }

    /**
     * Whether a quest is visible to the player. Hidden quests only show once they
     * are out of {@link QuestState#LOCKED}.
     */
    public boolean isVisible(UUID playerId, String questId) {
        QuestDefinition quest = config.getQuestById(questId);
        if (quest == null) return false;
        if (quest.getOptions() == null || !quest.getOptions().isHidden()) return true;
        return getQuestState(playerId, questId) != QuestState.LOCKED;
    }

    /**
     * The player's active quest ids ordered by start time (oldest first), then by
     * id. Ids without a quest definition are dropped.
     */
    public List<String> activeQuestIds(UUID playerId) {
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) return List.of();
        List<Map.Entry<String, QuestProgress>> entries =
                new ArrayList<>(data.getActiveQuests().entrySet());
        // Entries with null progress sort as start time 0, ahead of any started quest. Equal start
        // times sort by quest id.
        entries.sort(Comparator
                .comparingLong((Map.Entry<String, QuestProgress> e) ->
                        e.getValue() != null ? e.getValue().getStartTime() : 0L)
                .thenComparing(Map.Entry::getKey));
        List<String> out = new ArrayList<>(entries.size());
        for (Map.Entry<String, QuestProgress> e : entries) {
            if (config.getQuestById(e.getKey()) == null) continue; // stale id
            out.add(e.getKey());
        }
        return out;
    }

    /**
     * Every visible quest that is neither daily, weekly nor story.
     */
    public List<String> sideQuestIds(UUID playerId) {
        List<String> out = new ArrayList<>();
        for (QuestDefinition q : config.getQuestDefinitions()) {
            if (q.getId() == null || q.isDaily() || q.isWeekly() || q.isStory()) continue;
            if (isVisible(playerId, q.getId())) out.add(q.getId());
        }
        return out;
    }

    // ==========================================
    // Item Delivery (hand-in pipeline)
    // ==========================================

    /**
     * Amounts already delivered for a quest's deliver objectives. Progress not
     * covered by recorded per-item deliveries is reported under a representative
     * item id.
     */
    public List<ItemAmount> deliveredItems(UUID playerId, String questId) {
        return deliveredItems(getPlayerData(playerId), questId);
    }

    /**
     * Same read, over an already-held data snapshot.
     */
    public List<ItemAmount> deliveredItems(PlayerQuestData data, String questId) {
        QuestDefinition quest = config.getQuestById(questId);
        if (data == null || quest == null) return List.of();
        QuestProgress progress = data.getQuestProgress(questId);
        if (progress == null) return List.of();

        Map<String, Integer> sum = new LinkedHashMap<>();
        for (Objective obj : quest.getObjectives()) {
            if (!"deliver".equals(obj.getType())) continue;
            int have = progress.getObjectiveProgress(obj.getId());
            if (have <= 0) continue;
            Map<String, Integer> recorded = progress.getDeliveredItems(obj.getId());
            int recordedSum = recorded.values().stream().mapToInt(Integer::intValue).sum();
            recorded.forEach((k, v) -> sum.merge(k, v, Integer::sum));
            // Credit unrecorded progress under a representative item id.
            if (recordedSum < have) {
                // Progress not covered by recorded item ids is credited to a representative id.
                // Example: progress 5 with recorded {A: 3} yields A: 3 plus 2 under the
                // representative id. Passing null skips the inventory scan, so reads from a
                // snapshot never touch a live inventory.
                sum.merge(representativeItemId(null, obj), have - recordedSum, Integer::sum);
            }
        }
        List<ItemAmount> out = new ArrayList<>();
        sum.forEach((k, v) -> out.add(new ItemAmount(k, v)));
        return out;
    }

    /**
     * Does this deliver objective deliver TO {@code npcId}? An explicit delivery
     * target decides on its own. Without one, the quest's turn-in NPC (or, failing
     * that, its dialog NPC) decides; if neither is known any NPC is accepted.
     * Without the profile service or an NPC id, nothing matches.
     */
    private boolean deliversTo(QuestDefinition quest, Objective obj, String npcId) {
        if (obj.matchesDeliveryNpc(npcId)) return true;
        // An explicit deliver_to that did NOT match this NPC is rejected.
        if (obj.getDeliverTo() != null && !obj.getDeliverTo().isBlank()) return false;
        QuestNPCProfileService profiles = plugin.getProfileService();
        // Without an explicit deliver_to, a missing profile service or a missing NPC id rejects
        // the delivery.
        if (profiles == null || npcId == null) return false;
        String qNpc = profiles.findTurnInCitizenId(quest.getId());
        if (qNpc == null) qNpc = profiles.findDialogCitizenId(quest.getId());
        // A quest with neither a turn-in NPC nor a dialog NPC accepts delivery at any NPC.
        return qNpc == null || npcId.equals(qNpc);
    }

    /**
     * Read-only delivery breakdown: one line per unlocked, unfinished deliver
     * objective of the player's active quests that delivers to this NPC, with what
     * can be handed in now. Nothing is removed here.
     */
    public List<DeliveryLine> previewDelivery(UUID playerId, String npcId) {
        Player player = plugin.getPlayer(playerId);
        PlayerQuestData data = getPlayerData(playerId);
        if (player == null || data == null || npcId == null || npcId.isEmpty()) return List.of();
        List<DeliveryLine> lines = new ArrayList<>();
        // Items already promised to earlier lines with the same targets, so two
        // objectives never count the same held items twice.
        Map<String, Integer> allocated = new HashMap<>();
        // Quests are walked oldest-started first, so when items are shared, earlier quests claim
        // them before later ones.
        for (String questId : activeQuestIds(playerId)) {
            QuestDefinition quest = config.getQuestById(questId);
            QuestProgress progress = data.getQuestProgress(questId);
            if (quest == null || progress == null || progress.isCompleted()) continue;
            for (Objective obj : quest.getObjectives()) {
                if (!"deliver".equals(obj.getType())) continue;
                if (!deliversTo(quest, obj, npcId)) continue;
                // Locked steps can't be delivered yet.
                if (!quest.isObjectiveUnlocked(obj.getId(), progress)) continue;
                int have = progress.getObjectiveProgress(obj.getId());
                int need = obj.getCount();
                if (have >= need) continue; // already satisfied — nothing to give
                // Objectives share an allocation only when their target lists are identical, in
                // the same order. Example: holding 8 matching items, a first line needing 5 plans
                // 5, and a second line with the same targets sees 3 free.
                String key = String.join("|", obj.getTargets());
                int free = countItemsInInventory(player, obj.getTargets())
                        - allocated.getOrDefault(key, 0);
                // The amount planned now comes from current progress, the requirement and the free
                // count. It is added to the allocation even when it is zero.
                int take = DeliveryMath.takeNow(have, need, free);
                allocated.merge(key, take, Integer::sum);
                lines.add(new DeliveryLine(questId, obj.getId(),
                        representativeItemId(player, obj), have, need, take));
            }
        }
        return lines;
    }

    /**
     * Hand in the items planned by {@link #previewDelivery}: removes them, records
     * the delivered item ids, advances the objectives and reports which quests
     * became ready.
     */
    public DeliveryResult confirmDelivery(Player player, PlayerRef playerRef, String npcId) {
        if (player == null) {
            return DeliveryResult.of(DeliveryResult.Status.UNAVAILABLE);
        }
        UUID playerId = player.getUuid();
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) {
            return DeliveryResult.of(DeliveryResult.Status.UNAVAILABLE);
        }
        // The plan is rebuilt from live state instead of being taken from the open screen, so what
        // gets removed reflects the inventory at confirm time.
        List<DeliveryLine> plan = previewDelivery(playerId, npcId);
        boolean anyPlanned = plan.stream().anyMatch(l -> l.takeNow() > 0);
        if (!anyPlanned) {
            return DeliveryResult.of(DeliveryResult.Status.NOTHING_TO_DELIVER);
        }
        List<DeliveryLine> delivered = new ArrayList<>();
        List<String> ready = new ArrayList<>();
        boolean shortfall = false;
        for (DeliveryLine line : plan) {
            if (line.takeNow() <= 0) continue;
            QuestDefinition quest = config.getQuestById(line.questId());
            QuestProgress progress = data.getQuestProgress(line.questId());
            Objective obj = quest != null ? quest.getObjective(line.objectiveId()) : null;
            if (obj == null || progress == null) continue;

            Map<String, Integer> removed = new LinkedHashMap<>();
            // Removal is measured before and after, so got can be below the planned amount if the
            // inventory changed between planning and removal.
            int got = takeItemsVerified(player, obj.getTargets(), line.takeNow(), removed);
            if (got <= 0) {
                shortfall = true;
                LOGGER.warning("[Delivery] Removal failed for " + line.questId() + "/" + line.objectiveId());
                continue;
            }
            if (got < line.takeNow()) {
                shortfall = true;
            }
            // The delivered item ids are stored before progress is advanced, because the update
            // below can auto-claim the quest.
            removed.forEach((itemId, amt) -> progress.addDeliveredItem(line.objectiveId(), itemId, amt));
            // This is captured before the update, so only a change from not-done to done marks the
            // quest as newly ready.
            boolean wasReady = allObjectivesDone(quest, progress);
            updateObjectiveProgress(player, line.questId(), line.objectiveId(), got);
            delivered.add(new DeliveryLine(line.questId(), line.objectiveId(), line.itemId(),
                    line.have(), line.need(), got));
            // The reported total is clamped to the requirement. For example, need 10, had 8 and
            // delivered 5 shows 10, not 13.
            notifyDeliveryProgress(player, obj, got, Math.min(line.need(), line.have() + got));
            QuestProgress after = data.getQuestProgress(line.questId());
            // A quest that is no longer present after the update, for example after an auto-claim,
            // counts as done.
            boolean nowDone = after == null || allObjectivesDone(quest, after);
            if (!wasReady && nowDone && !ready.contains(line.questId())) {
                ready.add(line.questId());
            }
        }
        data.markDirty();
        // If no line delivered anything, the result is REMOVAL_FAILED. A short or failed line next
        // to successful ones gives PARTIAL, and only a clean run is SUCCESS.
        DeliveryResult.Status status = delivered.isEmpty() ? DeliveryResult.Status.REMOVAL_FAILED
                : shortfall ? DeliveryResult.Status.PARTIAL : DeliveryResult.Status.SUCCESS;
        return new DeliveryResult(status, delivered, ready);
    }

    /** Last time a delivery screen was opened per player, to debounce repeated offers. */
    private final Map<UUID, Long> lastDeliveryOffer = new ConcurrentHashMap<>();
    private static final long DELIVERY_OFFER_DEBOUNCE_MS = 1000L;

    /**
     * Open the delivery screen when this NPC can take items now. Returns true when
     * something is deliverable (even if the screen was debounced).
     */
    public boolean offerDelivery(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                 Store<EntityStore> store, String npcId) {
        if (player == null || playerRef == null || ref == null || store == null) return false;
        List<DeliveryLine> lines = previewDelivery(playerRef.getUuid(), npcId);
        if (lines.stream().noneMatch(l -> l.takeNow() > 0)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = lastDeliveryOffer.get(playerRef.getUuid());
        // Inside the one-second window true is still returned, so the caller treats the
        // interaction as handled without opening the screen a second time.
        if (last != null && now - last < DELIVERY_OFFER_DEBOUNCE_MS) {
            return true;
        }
        lastDeliveryOffer.put(playerRef.getUuid(), now);
        QuestScreens.openDelivery(player, playerRef, ref, store, npcId, lines);
        return true;
    }

    /**
     * When nothing can be delivered to this NPC right now, tell the player what the
     * first pending delivery is still missing.
     */
    public void hintMissingDelivery(Player player, String npcId) {
        if (player == null) return;
        // A hint is shown only when nothing at all can be handed in now. The preview is then
        // computed again to find the first line to report.
        for (DeliveryLine line : previewDelivery(player.getUuid(), npcId)) {
            if (line.takeNow() > 0) return;
        }
        for (DeliveryLine line : previewDelivery(player.getUuid(), npcId)) {
            QuestDefinition quest = config.getQuestById(line.questId());
            Objective obj = quest != null ? quest.getObjective(line.objectiveId()) : null;
            if (obj != null) {
                notifyDeliveryMissing(player, obj, line.missing());
                return;
            }
        }
    }

    /**
     * Pick a concrete representative item id for a deliver objective.
     *
     * <ol>
     *   <li>the first target that is concrete (no {@code *}, no {@code @}, not {@code any})</li>
     *   <li>otherwise the id of the first held item (hotbar, storage, backpack) matching a target</li>
     *   <li>otherwise the first target, or the target display when there are none</li>
     * </ol>
     *
     * @param player    the holder to search ({@code null} skips the inventory scan)
     * @param obj       the deliver objective
     * @return a representative item id
     */
    private String representativeItemId(Player player, Objective obj) {
        List<String> targets = obj.getTargets();
        // 1) A concrete target already names a real id.
        for (String t : targets) {
            // A target with no wildcard, no @ property and not "any" is returned as it is, without
            // checking that the player holds it.
            if (t != null && !t.isEmpty()
                    && !t.contains("*") && !t.startsWith("@") && !"any".equals(t)) {
                return t;
            }
        }
        // 2) Wildcard/any: use a matching id the player actually carries.
        if (player != null) {
            try {
                PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
                // Scan order here is hotbar, storage, backpack. Removal runs storage, hotbar,
                // backpack, so the representative id can come from a stack that is not removed
                // first.
                ItemContainer[] containers = {
                        inv.getHotbar(), inv.getStorage(), inv.getBackpack()
                };
                for (ItemContainer c : containers) {
                    if (c == null) continue;
                    for (short i = 0; i < c.getCapacity(); i++) {
                        ItemStack stack = c.getItemStack(i);
                        if (stack == null || stack.isEmpty()) continue;
                        String itemId = stack.getItemId();
                        if (itemId == null) continue;
                        for (String t : targets) {
                            if (matchesItemTarget(stack, t)) return itemId;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.fine("representativeItemId scan failed: " + e.getMessage());
            }
        }
        // 3) Nothing concrete available — fall back to the first target.
        return targets.isEmpty() ? obj.getTargetDisplay() : targets.get(0);
    }

    /**
     * What this NPC offers the player right now. Active quests are "ready" when
     * claimable here ({@link QuestNPCProfileService#isPlainTurnIn}), otherwise
     * "accepted". Offered quests not completed for start are "available" or, when
     * locked and not hidden, "locked".
     */
    public NpcOffers npcOffers(UUID playerId, String npcId) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        PlayerQuestData data = getPlayerData(playerId);
        QuestNPCProfile profile = profiles != null ? profiles.getProfile(npcId) : null;
        if (data == null || profile == null || profile.quests == null) {
            return new NpcOffers(npcId, List.of(), List.of(), List.of(), List.of());
        }
        // Priority-first, dedup by questId, on a copy of the profile's list.
        List<QuestNPCProfile.QuestDialogEntry> sorted = new ArrayList<>(profile.quests);
        // Lower priority values come first, and for a duplicated quest id only the first entry
        // after sorting is used.
        sorted.sort(Comparator.comparingInt(e -> e.priority));

        List<String> ready = new ArrayList<>();
        List<String> available = new ArrayList<>();
        List<LockedOffer> locked = new ArrayList<>();
        List<String> accepted = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (QuestNPCProfile.QuestDialogEntry entry : sorted) {
            if (entry == null || entry.questId == null || !seen.add(entry.questId)) continue;
            QuestDefinition quest = config.getQuestById(entry.questId);
            if (quest == null) continue;
            if (data.hasActiveQuest(entry.questId)) {
                // Ready only when the quest is claimable and the entry is a plain turn-in; any
                // other active quest is listed as accepted.
                if (isReadyToClaim(data, entry.questId)
                        && QuestNPCProfileService.isPlainTurnIn(entry)) {
                    ready.add(entry.questId);
                } else {
                    accepted.add(entry.questId);
                }
                continue;
            }
            // Only entries with an offer become available or locked. Hidden quests that are locked
            // are left out entirely.
            if (entry.offer != null && !isCompletedForStart(data, quest)) {
                LockedOffer lock = lockReason(playerId, quest, entry.requires);
                if (lock == null) available.add(entry.questId);
                else if (quest.getOptions() == null || !quest.getOptions().isHidden())
                    locked.add(lock);
            }
        }
        return new NpcOffers(npcId, ready, available, locked, accepted);
    }

    /**
     * Accept a quest through the NPC dialog. Availability is re-evaluated from the
     * current state; returns the real start outcome.
     */
    public boolean acceptFromNpc(Player player, String npcId, String questId) {
        if (player == null || questId == null) return false;
        // Offers are worked out again from current state, so a stale dialog choice can't start a
        // quest this NPC no longer offers.
        if (!npcOffers(player.getUuid(), npcId).available().contains(questId)) {
            return false; // not offerable from this NPC
        }
        return startQuest(player, questId);
    }

    /** Complete a quest at the NPC it is turned in at. Returns true when the quest
     *  is no longer active afterwards. */
    public boolean claimAtNpc(Player player, String npcId, String questId) {
        if (player == null || questId == null) return false;
        if (!npcOffers(player.getUuid(), npcId).readyToClaim().contains(questId)) {
            return false; // not claimable at this NPC
        }
        completeQuest(player, questId);
        // Verify it actually completed.
        PlayerQuestData after = getPlayerData(player.getUuid());
        // No cached data afterwards also counts as success.
        return after == null || !after.hasActiveQuest(questId);
    }

    // ==========================================
    // Chronicle + streak
    // ==========================================

    /** The player's completion chronicle. */
    public List<ChronicleEntry> getChronicle(UUID playerId) {
        PlayerQuestData data = getPlayerData(playerId);
        return data != null ? data.getChronicle() : List.of();
    }

    /**
     * Cumulative completions + tokens earned, with the current streak evaluated
     * for today's period.
     */
    public QuestTotals getTotals(UUID playerId) {
        return getTotals(getPlayerData(playerId));
    }

    /** Same as {@link #getTotals(UUID)}, over an already-held snapshot. */
    public QuestTotals getTotals(PlayerQuestData data) {
        if (data == null) return new QuestTotals(0, 0, 0, 0, 0, 0L, 0, 0);
        QuestTotals t = data.getTotals();
        QuestConfig.StreakConfig sc = config.getStreakConfig();
        // The stored current streak is re-evaluated against today's period using the cumulative
        // and grace settings; nothing is written back.
        int current = StreakTracker.effectiveCurrent(
                data.getQuestStreakState(), dailyPeriodDate(), sc.cumulative, sc.gracePeriodDays);
        return new QuestTotals(t.daily(), t.weekly(), t.story(), t.side(), t.custom(),
                t.tokensEarned(), t.longestStreak(), current);
    }

    /** Lowest un-claimed streak-milestone day, or 0 when every milestone is claimed
     *  (or streak rewards are off). */
    public int nextStreakMilestone(UUID playerId) {
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null || !config.isStreakRewardsEnabled()) return 0;
        int best = 0;
        for (QuestConfig.StreakMilestone m : config.getStreakConfig().milestones) {
            if (m == null || data.hasClaimedStreakMilestone(m.days)) continue;
            // The smallest unclaimed day count wins.
            if (best == 0 || m.days < best) best = m.days;
        }
        return best;
    }

    /**
     * The daily period date a completion counts under for streaks.
     */
    private LocalDate dailyPeriodDate() {
        return ResetClock.dailyPeriodDate(Instant.now(), config.getTimezone(), config.getDailyResetTime());
    }

    /** Chronicle type for a completed quest: its type, or "custom" for other types. */
    private static String chronicleType(QuestDefinition quest) {
        String type = quest.getType();
        // Any type other than daily, weekly, story or side is recorded as "custom".
        if ("daily".equals(type) || "weekly".equals(type)
                || "story".equals(type) || "side".equals(type)) return type;
        return "custom";
    }

    /**
     * Roll the daily streak on a daily completion and pay any newly-reached milestone.
     */
    private void recordQuestStreak(Player player, PlayerQuestData data) {
        QuestConfig.StreakConfig sc = config.getStreakConfig();
        StreakTracker.State before = data.getQuestStreakState();
        StreakTracker.State after = StreakTracker.recordCompletion(
                before, dailyPeriodDate(), sc.cumulative, sc.gracePeriodDays);
        // An unchanged state means nothing is saved and no milestone is paid.
        if (after.equals(before)) return; // unchanged
        data.setQuestStreakState(after);
        if (config.isStreakRewardsEnabled()) payStreakMilestones(player, data, after.current());
    }

    /** Admin: set the current streak to {@code days} (negative counts as 0), lifting
     *  the longest streak if needed and anchoring it to today's period. */
    public void setQuestStreak(UUID playerId, int days) {
        PlayerQuestData data = getPlayerData(playerId);
        if (data == null) return;
        int v = Math.max(0, days);
        StreakTracker.State s = data.getQuestStreakState();
        data.setQuestStreakState(new StreakTracker.State(v,
                Math.max(s.longest(), v), v > 0 ? dailyPeriodDate() : null));
        data.setLegacyStreak(v); // legacy streak field kept in sync
    }

    /** Pay each configured milestone whose threshold the streak reached and which is
     *  not already claimed, then mark it claimed. */
    private void payStreakMilestones(Player player, PlayerQuestData data, int streak) {
        QuestConfig.StreakConfig sc = config.getStreakConfig();
        QuestConfig.QuestTokenEarnings earnings = config.getEconomyConfig().tokenEarnings;
        for (QuestConfig.StreakMilestone m : sc.milestones) {
            // Milestones with zero or negative days are never paid.
            if (m == null || m.days <= 0) continue;
            if (streak < m.days || data.hasClaimedStreakMilestone(m.days)) continue;
            // The milestone is marked claimed before anything is granted, so a failing lootbag or
            // token grant can't pay it twice.
            data.claimStreakMilestone(m.days);
            // Lootbag reward if configured.
            if (m.lootbagId != null && !m.lootbagId.isEmpty() && LootbagService.exists(m.lootbagId)) {
                grantLootbagKeepingRest(player, m.lootbagId);
            }
            // Token bonus by tier.
            int tokens = switch (m.tier != null ? m.tier.toLowerCase(Locale.ROOT) : "") {
                case "bronze" -> earnings.streakBronze;
                case "silver" -> earnings.streakSilver;
                case "gold" -> earnings.streakGold;
                case "platinum" -> earnings.streakPlatinum;
                default -> 0;
            };
            if (tokens > 0) grantTokensOrCurrency(player, tokens);
            if (notificationService != null) {
                notificationService.sendStreakMilestoneNotification(
                        player, m.days, m.tier != null ? m.tier : "");
            }
        }
    }

    /**
     * Pays the "complete all daily quests" bonus once per period when every quest
     * on the player's daily board is completed for the current period.
     */
    private void checkAllDailiesBonus(Player player, PlayerQuestData data) {
        QuestConfig.QuestTokenEarnings earnings = config.getEconomyConfig().tokenEarnings;
        if (!earnings.allDailiesBonusEnabled || earnings.allDailiesBonus <= 0) return;

        List<String> dailies = data.getCurrentDailyQuests();
        if (dailies.isEmpty()) return;

        // Already paid this period.
        String period = dailyPeriodDate().toString();
        // The paid period is stored as the daily period date string; a match means the bonus was
        // already paid.
        if (period.equals(data.getAllDailiesBonusDay())) return;

        // Every daily on today's board completed in the current period?
        long start = currentDailyStartMillis();
        for (String id : dailies) {
            // Every quest on the board must be completed since the period started; one miss ends
            // the check without paying.
            if (!data.isCompletedSince(id, start)) return;
        }

        data.setAllDailiesBonusDay(period);
        grantTokensOrCurrency(player, earnings.allDailiesBonus);
        sendColored(player, QuestI18n.getInstance().get("quest.bonus.all_dailies",
                earnings.allDailiesBonus), "#55FF55");
    }

    /**
     * After a daily/weekly reset: refresh the player's HUD and NPC markers and,
     * when reset announcements are enabled, send the reset notification.
     *
     * <p>{@code daily}: {@code true} = daily board, {@code false} = weekly.
     */
    public void onPeriodReset(Player player, boolean daily) {
        if (player == null) return;
        refreshQuestTrackerHud(player.getUuid());
        updateNpcMarkers(player);
        // The HUD and markers refresh even when notifications are off.
        if (notificationService == null) return;
        if (!config.getNotificationConfig().announceResets) return;
        if (daily) {
            notificationService.sendDailyResetNotification(player);
        } else {
            notificationService.sendWeeklyResetNotification(player);
        }
    }

    private void sendColored(Player player, String text, String color) {
        try {
            player.getPlayerRef().sendMessage(Message.raw(text).color(color));
        } catch (Exception e) {
            LOGGER.fine("Failed to send message: " + e.getMessage());
        }
    }

    // ==========================================
    // Getters
    // ==========================================

    public QuestPlugin getPlugin() {
        return plugin;
    }

    public QuestConfig getConfig() {
        return config;
    }

    // ==========================================
    // Debug Helpers (logged when TrackingService debug is on for the player)
    // ==========================================

    private void sendDebugMatch(Player player, String type, String target, int amount, String questId, String objId, int progress, int total) {
        TrackingService ts = TrackingService.getInstance();
        if (ts == null) return;
        UUID pid = player.getPlayerRef() != null ? player.getPlayerRef().getUuid() : null;
        if (pid != null && ts.isDebugEnabled(pid)) {
            LOGGER.info("[DEBUG " + player.getPlayerRef().getUsername() + "] QUEST MATCH "
                    + questId + "/" + objId + " (" + type + ": " + target + " x" + amount + ") "
                    + progress + "/" + total);
        }
    }

    private void sendDebugNoMatch(Player player, String type, String target, int amount) {
        TrackingService ts = TrackingService.getInstance();
        if (ts == null) return;
        UUID pid = player.getPlayerRef() != null ? player.getPlayerRef().getUuid() : null;
        if (pid != null && ts.isDebugEnabled(pid)) {
            LOGGER.info("[DEBUG " + player.getPlayerRef().getUsername() + "] QUEST no match ("
                    + type + ": " + target + " x" + amount + ")");
        }
    }

    private void sendDebugMsg(Player player, String msg) {
        TrackingService ts = TrackingService.getInstance();
        if (ts == null) return;
        UUID pid = player.getPlayerRef() != null ? player.getPlayerRef().getUuid() : null;
        if (pid != null && ts.isDebugEnabled(pid)) {
            LOGGER.info("[DEBUG " + player.getPlayerRef().getUsername() + "] " + msg);
        }
    }
}
