package com.draterel.quests.chapter;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.Reward;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.service.QuestService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manages chapters for organizing quests into groups.
 *
 * <p>Features:
 * <ul>
 *   <li>Registering chapters</li>
 *   <li>Tracking chapter progress per player</li>
 *   <li>Chapter unlock conditions (based on prior chapters or facts)</li>
 *   <li>Chapter completion rewards</li>
 * </ul></p>
 *
 * <p><b>Thread Safety:</b> Mutations ({@link #registerChapter}, {@link #registerChapters},
 *    {@link #replaceChapters}, {@link #clearChapters}) build a fresh immutable index
 *    while synchronized on this manager and publish it through the volatile
 *    {@link #index} field. Readers never lock and always see one consistent snapshot.</p>
 */
public class ChapterManager {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Chapters");

    private final QuestPlugin plugin;
    private final FactsDatabase factsDatabase;

    /**
     * Immutable snapshot. chapters keeps insertion order, and byId and byQuest are lookups over
     * the same chapters.
     */
    private record Index(List<Chapter> chapters, Map<String, Chapter> byId,
                         Map<String, Chapter> byQuest) {
        static final Index EMPTY = new Index(List.of(), Map.of(), Map.of());

        /** New index: existing entries + the added chapters; this index stays untouched. */
        Index with(List<Chapter> added) {
            List<Chapter> all = new ArrayList<>(chapters);
            Map<String, Chapter> ids = new HashMap<>(byId);
            Map<String, Chapter> quests = new HashMap<>(byQuest);
            for (Chapter chapter : added) {
                all.add(chapter);
                // A duplicate id replaces the earlier chapter in byId, but both stay in chapters,
                // so getAllChapters can list both.
                ids.put(chapter.getId(), chapter);
                if (chapter.getQuests() == null) continue;
                for (String questId : chapter.getQuests()) {
                    // A quest listed in several chapters maps to the one added last.
                    if (questId != null) quests.put(questId, chapter);
                }
            }
            // Map.copyOf throws on null keys. Callers filter out chapters without an id before
            // calling this.
            return new Index(List.copyOf(all), Map.copyOf(ids), Map.copyOf(quests));
        }
    }

    /**
     * Volatile, so readers on other threads see each newly assigned index without locking.
     */
    private volatile Index index = Index.EMPTY;

    public ChapterManager(QuestPlugin plugin, FactsDatabase factsDatabase) {
        this.plugin = plugin;
        this.factsDatabase = factsDatabase;
    }

    // ==================== Chapter Registration ====================

    /**
     * Registers a chapter.
     *
     * @param chapter The chapter to register
     */
    public void registerChapter(Chapter chapter) {
        if (chapter == null || chapter.getId() == null) {
            LOGGER.warning("Cannot register null chapter or chapter without ID");
            return;
        }

        // Read-modify-write of index. The lock keeps concurrent registrations from dropping each
        // other's chapters.
        synchronized (this) {
            // Appended at the end, not slotted into position by order.
            index = index.with(List.of(chapter));
        }
        LOGGER.fine("Registered chapter: " + chapter.getId() + " with " + chapter.getQuestCount() + " quests");
    }

    /**
     * Registers multiple chapters.
     *
     * @param chapterList List of chapters to register
     */
    public void registerChapters(List<Chapter> chapterList) {
        if (chapterList == null) return;

        List<Chapter> valid = new ArrayList<>();
        for (Chapter chapter : chapterList) {
            if (chapter == null || chapter.getId() == null) {
                LOGGER.warning("Cannot register null chapter or chapter without ID");
                continue;
            }
            valid.add(chapter);
        }
        // Sort by order before adding so getAllChapters() iterates in order
        valid.sort(Comparator.comparingInt(Chapter::getOrder));
        synchronized (this) {
            // The batch goes after the chapters already registered. Order holds only within this
            // batch, not across calls.
            index = index.with(valid);
        }
        LOGGER.info("Registered " + valid.size() + " chapters");
    }

    /** Atomically swaps in an empty index — readers see all chapters or none. */
    public void clearChapters() {
        synchronized (this) {
            index = Index.EMPTY;
        }
    }

    /**
     * Atomically replaces all chapters: readers see all-old or all-new, never both.
     *
     * @param chapterList Chapters to register (null/empty removes all)
     */
    public void replaceChapters(List<Chapter> chapterList) {
        // Invalid chapters are dropped silently here, unlike registerChapters, which logs a
        // warning for each.
        List<Chapter> sorted = new ArrayList<>();
        if (chapterList != null) {
            for (Chapter chapter : chapterList) {
                if (chapter != null && chapter.getId() != null) {
                    sorted.add(chapter);
                }
            }
        }
        // Sort by order before adding so getAllChapters() iterates in order
        sorted.sort(Comparator.comparingInt(Chapter::getOrder));
        synchronized (this) {
            // Built from EMPTY, so earlier chapters vanish. A single assignment makes the swap
            // atomic for readers.
            index = Index.EMPTY.with(sorted);
        }
        LOGGER.info("Registered " + sorted.size() + " chapters");
    }

    // ==================== Chapter Queries ====================

    /**
     * Gets a chapter by ID.
     */
    public Chapter getChapter(String chapterId) {
        // Null is handled before the lookup, because the immutable maps reject null keys.
        return chapterId == null ? null : index.byId().get(chapterId);
    }

    /**
     * Gets the chapter containing a specific quest.
     */
    public Chapter getChapterForQuest(String questId) {
        return questId == null ? null : index.byQuest().get(questId);
    }

    /**
     * Gets all chapters in registration order.
     */
    public List<Chapter> getAllChapters() {
        // Returns a mutable copy so callers can sort or edit it without touching the snapshot.
        return new ArrayList<>(index.chapters());
    }

    /**
     * Gets all main storyline chapters.
     */
    public List<Chapter> getMainStoryChapters() {
        return index.chapters().stream()
                .filter(Chapter::isMainStory)
                .collect(Collectors.toList());
    }

    /**
     * Gets all side content chapters.
     */
    public List<Chapter> getSideContentChapters() {
        return index.chapters().stream()
                .filter(Chapter::isSideContent)
                .collect(Collectors.toList());
    }

    // ==================== Player Progress ====================

    /**
     * Gets the completed quest count for a player in a chapter.
     *
     * @param playerId  The player's UUID
     * @param chapterId The chapter ID
     * @return Array of [completed, total]
     */
    public int[] getChapterProgress(UUID playerId, String chapterId) {
        Chapter chapter = getChapter(chapterId);
        // An unknown chapter returns {0, 0} without loading player data.
        if (chapter == null) return new int[]{0, 0};
        return getChapterProgress(
                plugin.getQuestService().getPlayerData(playerId), chapterId);
    }

    /**
     * Gets the completed quest count for a player in a chapter from the given data.
     *
     * @param data      Player quest data (may be null → nothing completed yet)
     * @param chapterId The chapter ID
     * @return Array of [completed, total]
     */
    public int[] getChapterProgress(PlayerQuestData data, String chapterId) {
        Chapter chapter = getChapter(chapterId);
        if (chapter == null) return new int[]{0, 0};

        if (data == null) {
            // No data means nothing is completed, but the total is still reported.
            return new int[]{0, chapter.getQuestCount()};
        }

        int completed = 0;
        for (String questId : chapter.getQuests()) {
            // A quest listed twice is counted twice here and in the total.
            if (data.hasCompletedQuest(questId)) completed++;
        }

        return new int[]{completed, chapter.getQuestCount()};
    }

    /**
     * Checks if a chapter is completed by the player.
     *
     * @param playerId  The player's UUID
     * @param chapterId The chapter ID
     * @return true if all quests in the chapter are completed
     */
    public boolean isChapterCompleted(UUID playerId, String chapterId) {
        int[] progress = getChapterProgress(playerId, chapterId);
        // The total must be above zero, so a chapter with no quests (or an unknown id, {0, 0})
        // never counts as completed.
        return progress[0] >= progress[1] && progress[1] > 0;
    }

    /**
     * Checks if a chapter is completed according to the given data.
     *
     * @param data      Player quest data (may be null → not completed)
     * @param chapterId The chapter ID
     * @return true if all quests in the chapter are completed
     */
    public boolean isChapterCompleted(PlayerQuestData data, String chapterId) {
        int[] progress = getChapterProgress(data, chapterId);
        return progress[0] >= progress[1] && progress[1] > 0;
    }

    // ==================== Chapter Unlock ====================

    /**
     * Checks if a chapter is unlocked for a player.
     *
     * @param playerId  The player's UUID
     * @param chapterId The chapter ID
     * @return true if the chapter is unlocked
     */
    public boolean isChapterUnlocked(UUID playerId, String chapterId) {
        // Both checks go through unlocked() with player-bound predicates. Required chapters are
        // resolved against the current index.
        return unlocked(chapterId,
                condition -> factsDatabase.checkCondition(playerId, condition),
                required -> isChapterCompleted(playerId, required));
    }

    /**
     * Checks if a chapter is unlocked according to the given data.
     * The fact condition is evaluated via the caller-supplied predicate.
     *
     * @param data          Player quest data (required-chapter checks)
     * @param factCondition Predicate evaluating a fact condition
     * @param chapterId     The chapter ID
     * @return true if the chapter is unlocked
     */
    public boolean isChapterUnlocked(PlayerQuestData data,
                                      java.util.function.Predicate<String> factCondition,
                                      String chapterId) {
        return unlocked(chapterId, factCondition, required -> isChapterCompleted(data, required));
    }

    private boolean unlocked(String chapterId,
                              java.util.function.Predicate<String> factCondition,
                              java.util.function.Predicate<String> chapterDone) {
        Chapter chapter = getChapter(chapterId);
        if (chapter == null) return false;

        // Check if chapter has any unlock conditions
        if (chapter.getUnlockCondition() == null && chapter.getRequiredChapters().isEmpty()) {
            return true; // No conditions = always unlocked
        }

        // Check fact-based unlock condition
        if (chapter.getUnlockCondition() != null && !chapter.getUnlockCondition().isEmpty()) {
            // The fact condition is checked first. A failure here skips the required-chapter
            // checks.
            if (!factCondition.test(chapter.getUnlockCondition())) {
                return false;
            }
        }

        // Check required chapter completion conditions
        for (String requiredChapterId : chapter.getRequiredChapters()) {
            // An unregistered required chapter gives {0, 0}, is never completed, and so keeps this
            // chapter locked.
            if (!chapterDone.test(requiredChapterId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the current active chapter for a player (first incomplete).
     *
     * @param playerId The player's UUID
     * @return The current chapter, or null if all completed
     */
    public Chapter getCurrentChapter(UUID playerId) {
        // Walks main-story chapters in index order. Locked incomplete chapters are skipped, so a
        // later chapter can be returned.
        for (Chapter chapter : getMainStoryChapters()) {
            if (!isChapterCompleted(playerId, chapter.getId()) &&
                    isChapterUnlocked(playerId, chapter.getId())) {
                return chapter;
            }
        }
        return null;
    }

    /**
     * Gets the current active chapter according to the given data.
     *
     * @param data          Player quest data
     * @param factCondition Predicate evaluating a fact condition
     * @return The current chapter, or null if all completed
     */
    public Chapter getCurrentChapter(PlayerQuestData data,
                                      java.util.function.Predicate<String> factCondition) {
        for (Chapter chapter : getMainStoryChapters()) {
            if (!isChapterCompleted(data, chapter.getId()) &&
                    isChapterUnlocked(data, factCondition, chapter.getId())) {
                return chapter;
            }
        }
        return null;
    }

    /**
     * Gets all unlocked chapters for a player.
     */
    public List<Chapter> getUnlockedChapters(UUID playerId) {
        // Hidden chapters are listed here once unlocked, the same as visible ones.
        return index.chapters().stream()
                .filter(chapter -> isChapterUnlocked(playerId, chapter.getId()))
                .filter(chapter -> !chapter.isHidden() || isChapterUnlocked(playerId, chapter.getId()))
                .collect(Collectors.toList());
    }

    // ==================== Chapter Completion ====================

    /**
     * Called when a quest in a chapter is completed.
     * Checks auto-chaining and chapter completion, grants chapter rewards if chapter is now complete.
     *
     * @param player   The player who completed the quest
     * @param playerId The player's UUID
     * @param questId  The completed quest ID
     */
    public void onQuestCompleted(Player player, UUID playerId, String questId) {
        Chapter chapter = getChapterForQuest(questId);
        if (chapter == null) return;

        // Auto-chain: start the next quest in the chapter if enabled
        if (chapter.isAutoChain()) {
            // Auto-chain runs before the completion check, and picks the next quest by list
            // position within this chapter.
            String nextQuestId = getNextQuestInChapter(questId);
            if (nextQuestId != null) {
                try {
                    // Caught so a failed start still lets the chapter completion check run.
                    boolean started = plugin.getQuestService().startQuest(player, nextQuestId);
                    if (started) {
                        LOGGER.info("[Chapter " + chapter.getId() + "] Auto-chained " +
                                questId + " -> " + nextQuestId + " for " + player.getPlayerRef().getUsername());
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to auto-chain " + nextQuestId + ": " + e.getMessage());
                }
            }
        }

        // Check if this completes the chapter
        if (isChapterCompleted(playerId, chapter.getId())) {
            // Only grant chapter rewards once
            String factKey = "chapter_" + chapter.getId() + "_completed";
            // This fact keeps rewards from being granted twice. completeChapter sets it before
            // granting anything.
            if (!factsDatabase.getPlayerFactBoolean(playerId, factKey)) {
                completeChapter(player, playerId, chapter);
            }
        }
    }

    /**
     * Completes a chapter and grants rewards.
     */
    private void completeChapter(Player player, UUID playerId, Chapter chapter) {
        LOGGER.info("Chapter completed: " + chapter.getId() + " for " +
                player.getPlayerRef().getUsername());

        // Set completion fact
        String factKey = "chapter_" + chapter.getId() + "_completed";
        // Set before rewards are granted, so rewards that throw below are not retried on later
        // completions.
        factsDatabase.setPlayerFact(playerId, factKey, true);

        // Set the fact defined by setsFact property
        if (chapter.getSetsFact() != null) {
            factsDatabase.setPlayerFact(playerId, chapter.getSetsFact(), chapter.getSetsFactValue());
        }

        // Grant chapter rewards
        QuestService questService = plugin.getQuestService();

        for (Reward reward : chapter.getRewards()) {
            try {
                // Each reward is granted in its own try, so one failure doesn't stop the rest.
                questService.grantReward(player, reward);
            } catch (Exception e) {
                LOGGER.warning("Failed to grant chapter reward: " + e.getMessage());
            }
        }

        // Update stats
        PlayerQuestData data = questService.getPlayerData(playerId);
        // With no loaded data, stats and the chapter record are skipped, though the facts are
        // already set.
        if (data != null) {
            data.getStats().incrementChaptersCompleted();
            // Record chapter completion and mark the data for saving
            data.completeChapter(chapter.getId());
            data.markDirty();
        }

        // Send notification
        plugin.getNotificationService().sendChapterCompleteNotification(player, chapter);

        LOGGER.info("Chapter " + chapter.getId() + " rewards granted to " + player.getPlayerRef().getUsername());
    }

    // ==================== Utility Methods ====================

    /**
     * Gets the total number of chapters.
     */
    public int getChapterCount() {
        return index.chapters().size();
    }

    /**
     * Checks if a quest belongs to any chapter.
     */
    public boolean isQuestInChapter(String questId) {
        return questId != null && index.byQuest().containsKey(questId);
    }

    /**
     * Gets the next quest in a chapter.
     *
     * @return The next quest ID, or null if this is the last quest
     */
    public String getNextQuestInChapter(String questId) {
        Chapter chapter = getChapterForQuest(questId);
        if (chapter == null) return null;

        // Local variable that shadows the index field.
        int index = chapter.getQuestIndex(questId);
        // The last quest and a quest not found both give null. For example, 3 quests at index 2
        // gives null.
        if (index >= 0 && index < chapter.getQuestCount() - 1) {
            return chapter.getQuests().get(index + 1);
        }

        return null;
    }
}
