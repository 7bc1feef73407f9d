package com.draterel.quests.api;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.facts.FactsDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Public API for other Hytale mods to interact with the Quest Book system.
 *
 * <p>This API provides access to:
 * <ul>
 *   <li>Player quest data (active quests, completed quests)</li>
 *   <li>Quest progress (objectives, completion)</li>
 *   <li>Quest events (start, complete, abandon)</li>
 *   <li>Fact-based quest conditions</li>
 *   <li>Daily/weekly quest system</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * QuestAPI api = QuestAPI.getInstance();
 * if (api != null) {
 *     Map&lt;String, QuestProgress&gt; activeQuests = api.getActiveQuests(playerId);
 * }
 * </pre>
 */
public class QuestAPI {

    private static final Logger LOGGER = Logger.getLogger("QuestBook API");
    private static QuestAPI instance;
    /**
     * Static and assigned by the constructor, so every init replaces the plugin used by all
     * instance methods.
     */
    private static QuestPlugin plugin;

    // Event listeners
    private final List<BiConsumer<Player, String>> questStartListeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists: the notify loops iterate a snapshot, so listeners can be added or
     * removed during a callback without ConcurrentModificationException.
     */
    private final List<BiConsumer<Player, String>> questCompleteListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<Player, String>> questAbandonListeners = new CopyOnWriteArrayList<>();

    private QuestAPI(QuestPlugin questPlugin) {
        plugin = questPlugin;
    }

    // ================================================================
    // INITIALIZATION
    // ================================================================

    /**
     * Initializes the QuestAPI. Called internally by the plugin.
     */
    public static void init(QuestPlugin questPlugin) {
        // A repeated init creates a new instance with empty listener lists. Listeners registered
        // on the old instance are no longer notified through getInstance().
        instance = new QuestAPI(questPlugin);
        LOGGER.info("QuestAPI initialized");
    }

    /**
     * Checks if QuestAPI is available.
     */
    public static boolean isAvailable() {
        // Both must be set. getInstance returns null until init runs.
        return instance != null && plugin != null;
    }

    /**
     * Gets the QuestAPI instance.
     */
    public static QuestAPI getInstance() {
        return instance;
    }

    // ================================================================
    // PLAYER QUEST DATA
    // ================================================================

    /**
     * Gets all active quests for a player.
     *
     * @param playerId player UUID
     * @return map of quest ID to progress
     */
    public Map<String, QuestProgress> getActiveQuests(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        // Missing player data gives empty results here and in the lookups below, the same as a
        // player with no quests.
        if (data == null) return Collections.emptyMap();
        return data.getActiveQuests();
    }

    /**
     * Gets all completed quests for a player.
     */
    public Set<String> getCompletedQuests(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        if (data == null) return Collections.emptySet();
        return data.getCompletedQuests();
    }

    /**
     * Checks if a player has an active quest.
     */
    public boolean hasActiveQuest(UUID playerId, String questId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        return data != null && data.hasActiveQuest(questId);
    }

    /**
     * Checks if a player has completed a quest.
     */
    public boolean hasCompletedQuest(UUID playerId, String questId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        return data != null && data.hasCompletedQuest(questId);
    }

    /**
     * Gets quest progress for a specific quest.
     *
     * @return QuestProgress or null if no player data
     */
    public QuestProgress getQuestProgress(UUID playerId, String questId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        if (data == null) return null;
        // Null here only when there is no player data. Otherwise the result is whatever
        // getQuestProgress returns.
        return data.getQuestProgress(questId);
    }

    // ================================================================
    // QUEST DEFINITIONS
    // ================================================================

    /**
     * Gets a quest definition by ID.
     */
    public QuestDefinition getQuestDefinition(String questId) {
        return plugin.getQuestConfig().getQuestById(questId);
    }

    /**
     * Gets current daily quest IDs for a player.
     */
    public List<String> getCurrentDailyQuests(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        if (data == null) return Collections.emptyList();
        return data.getCurrentDailyQuests();
    }

    /**
     * Gets current weekly quest IDs for a player.
     */
    public List<String> getCurrentWeeklyQuests(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        if (data == null) return Collections.emptyList();
        return data.getCurrentWeeklyQuests();
    }

    /**
     * Gets time until daily quest reset.
     */
    public Duration getTimeUntilDailyReset() {
        return Duration.ofMillis(Math.max(0, plugin.getQuestService().nextDailyResetMillis() - System.currentTimeMillis()));
    }

    /**
     * Gets time until weekly quest reset.
     */
    public Duration getTimeUntilWeeklyReset() {
        return Duration.ofMillis(Math.max(0, plugin.getQuestService().nextWeeklyResetMillis() - System.currentTimeMillis()));
    }

    /**
     * Gets current streak for a player.
     */
    public int getCurrentStreak(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        return data != null ? data.getCurrentStreak() : 0;
    }

    /**
     * Gets longest streak for a player.
     */
    public int getLongestStreak(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        return data != null ? data.getLongestStreak() : 0;
    }

    // ================================================================
    // QUEST ACTIONS
    // ================================================================

    /**
     * Starts a quest for a player.
     *
     * @param player Hytale player
     * @param questId quest ID
     * @return true if started successfully
     */
    public boolean startQuest(Player player, String questId) {
        return plugin.getQuestService().startQuest(player, questId);
    }

    /**
     * Abandons a quest for a player.
     */
    public void abandonQuest(Player player, String questId) {
        plugin.getQuestService().abandonQuest(player, questId);
    }

    /**
     * Manually updates quest progress.
     *
     * @param player player
     * @param questId quest ID
     * @param objectiveId objective ID to update
     * @param amount amount to increment
     */
    public void updateProgress(Player player, String questId, String objectiveId, int amount) {
        plugin.getQuestService().updateObjectiveProgress(player, questId, objectiveId, amount);
    }

    /**
     * Triggers a quest event for all matching objectives.
     *
     * @param player player
     * @param triggerType trigger type
     * @param target target ID
     * @param amount amount to increment
     */
    public void processTrigger(Player player, String triggerType, String target, int amount) {
        plugin.getQuestService().processTrigger(player, triggerType, target, amount);
    }

    // ================================================================
    // OPTIONAL COMPAT MODULES
    // ================================================================

    private static final Set<String> OBJECTIVE_SOURCES = ConcurrentHashMap.newKeySet();

    /**
     * Registers a compat source module as present.
     *
     * @param mod source id; case/whitespace-insensitive, blank ids are ignored
     */
    public void registerObjectiveSource(String mod) {
        // Stored trimmed and lowercased with Locale.ROOT, so " MyMod " and "mymod" are the same id
        // regardless of the server's default locale. The set is static and survives re-init.
        if (mod != null && !mod.isBlank()) OBJECTIVE_SOURCES.add(mod.trim().toLowerCase(Locale.ROOT));
    }

    /** Removes a registered compat source module. */
    public void unregisterObjectiveSource(String mod) {
        // Null is ignored. Any id is normalized the same way as on registration before removal.
        if (mod != null) OBJECTIVE_SOURCES.remove(mod.trim().toLowerCase(Locale.ROOT));
    }

    /** Whether a compat source module has been registered. */
    public static boolean objectiveSourcePresent(String mod) {
        // Static, so it can be checked without an instance, even before init.
        return mod != null && OBJECTIVE_SOURCES.contains(mod.trim().toLowerCase(Locale.ROOT));
    }

    // ================================================================
    // QUEST TOKENS
    // ================================================================

    /**
     * Gets a player's quest token balance.
     */
    public int getQuestTokens(UUID playerId) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        return data != null ? data.getQuestTokens() : 0;
    }

    /**
     * Adds quest tokens to a player's balance.
     */
    public void addQuestTokens(UUID playerId, int amount) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        if (data != null) {
            // With no player data the tokens are not added, and the caller gets no signal.
            data.addQuestTokens(amount);
        }
    }

    /**
     * Spends quest tokens from a player's balance.
     *
     * @return true if the tokens were spent
     */
    public boolean spendQuestTokens(UUID playerId, int amount) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        // False both when there is no player data and when spendQuestTokens refuses.
        return data != null && data.spendQuestTokens(amount);
    }

    // ================================================================
    // EVENT LISTENERS
    // ================================================================

    /**
     * Registers a listener for quest start events.
     */
    public void onQuestStarted(BiConsumer<Player, String> listener) {
        // Duplicates are allowed: a listener added twice is called twice, and each remove call
        // drops one occurrence.
        questStartListeners.add(listener);
    }

    /**
     * Registers a listener for quest completion events.
     */
    public void onQuestCompleted(BiConsumer<Player, String> listener) {
        questCompleteListeners.add(listener);
    }

    /**
     * Registers a listener for quest abandon events.
     */
    public void onQuestAbandoned(BiConsumer<Player, String> listener) {
        questAbandonListeners.add(listener);
    }

    /**
     * Removes a quest start listener.
     */
    public void removeStartListener(BiConsumer<Player, String> listener) {
        questStartListeners.remove(listener);
    }

    /**
     * Removes a quest complete listener.
     */
    public void removeCompleteListener(BiConsumer<Player, String> listener) {
        questCompleteListeners.remove(listener);
    }

    /**
     * Removes a quest abandon listener.
     */
    public void removeAbandonListener(BiConsumer<Player, String> listener) {
        questAbandonListeners.remove(listener);
    }

    /**
     * Notifies quest start listeners.
     */
    public void notifyQuestStarted(Player player, String questId) {
        for (BiConsumer<Player, String> listener : questStartListeners) {
            try {
                // Each listener runs in its own try, so one throwing Exception does not stop the
                // rest. Errors are not caught.
                listener.accept(player, questId);
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                LOGGER.warning("Error in quest start listener: " + e.getMessage());
            }
        }
    }

    /**
     * Notifies quest completion listeners.
     */
    public void notifyQuestCompleted(Player player, String questId) {
        for (BiConsumer<Player, String> listener : questCompleteListeners) {
            try {
                listener.accept(player, questId);
            } catch (Exception e) {
                LOGGER.warning("Error in quest complete listener: " + e.getMessage());
            }
        }
    }

    /**
     * Notifies quest abandon listeners.
     */
    public void notifyQuestAbandoned(Player player, String questId) {
        for (BiConsumer<Player, String> listener : questAbandonListeners) {
            try {
                listener.accept(player, questId);
            } catch (Exception e) {
                LOGGER.warning("Error in quest abandon listener: " + e.getMessage());
            }
        }
    }

    // ================================================================
    // UTILITY METHODS
    // ================================================================

    /**
     * Gets all registered quest IDs.
     */
    public List<String> getAllQuestIds() {
        List<String> ids = new ArrayList<>();
        // IDs follow the order getQuestDefinitions returns.
        for (QuestDefinition def : plugin.getQuestConfig().getQuestDefinitions()) {
            ids.add(def.getId());
        }
        return ids;
    }

    /**
     * Gets all quests of a specific type.
     */
    public List<QuestDefinition> getQuestsByType(String type) {
        return plugin.getQuestConfig().getQuestsByType(type);
    }

    /**
     * Gets a player fact value.
     */
    public Object getPlayerFact(UUID playerId, String key) {
        // With no facts database, reads return null, writes are dropped, and condition checks
        // return false.
        FactsDatabase facts = plugin.getFactsDatabase();
        return facts != null ? facts.getPlayerFact(playerId, key) : null;
    }

    /**
     * Sets a player fact value.
     */
    public void setPlayerFact(UUID playerId, String key, Object value) {
        FactsDatabase facts = plugin.getFactsDatabase();
        if (facts != null) {
            facts.setPlayerFact(playerId, key, value);
        }
    }

    /**
     * Checks if a player meets fact conditions.
     */
    public boolean checkFactConditions(UUID playerId, List<String> conditions) {
        FactsDatabase facts = plugin.getFactsDatabase();
        return facts != null && facts.checkConditions(playerId, conditions);
    }
}
