/*
 * Answers the quest book's queries for one player from a saved quest-data snapshot instead of a
 * live player. Most queries hand that snapshot to the plugin's quest service or to a passed-in
 * chapter manager. The constructor settles the player id once and wraps the saved facts in a
 * predicate that the chapter lookups reuse. The quest service is fetched from the plugin on each
 * call rather than held in a field.
 */
package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.ChronicleEntry;
import com.draterel.quests.book.ItemAmount;
import com.draterel.quests.book.QuestTotals;
import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.config.CurrencyHelper;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.service.QuestService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * {@link BookSource} over a saved {@link PlayerQuestData}, for a player who is
 * not online.
 *
 * Start decisions go through
 * {@link com.draterel.quests.service.QuestService#canStartFromSavedData}, and
 * fact conditions are checked against the saved facts. {@link #player()} is
 * always {@code null}.
 */
public final class SavedBookSource implements BookSource {

    private final QuestPlugin plugin;
    private final PlayerQuestData copy;
    private final UUID playerId;
    /**
     * Evaluates a fact condition against the map that getFacts returned at construction; the
     * lambda keeps that map and checks it on each call.
     */
    private final Predicate<String> facts;

    public SavedBookSource(QuestPlugin plugin, UUID playerId, PlayerQuestData copy) {
        this.plugin = plugin;
        this.copy = copy;
        // An explicit id wins; otherwise the stored uuid string is parsed, so the id can end up
        // null. The copy must be non-null because getFacts is called on it unconditionally.
        this.playerId = playerId != null ? playerId : parseUuid(copy.getUuid());
        Map<String, Object> saved = copy.getFacts();
        this.facts = condition -> FactsDatabase.checkCondition(saved, condition);
    }

    /**
     * Turns null or unparsable input into null instead of throwing; for example "abc" yields null.
     */
    static UUID parseUuid(String id) {
        try {
            return id != null ? UUID.fromString(id) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private QuestService service() {
        return plugin.getQuestService();
    }

    @Override
    public UUID playerId() {
        return playerId;
    }

    @Override
    public PlayerQuestData data() {
        return copy;
    }

    @Override
    public Player player() {
        return null;
    }

    @Override
    public boolean completed(QuestDefinition def) {
        return service().isCompletedForStart(copy, def);
    }

    @Override
    public boolean startable(QuestDefinition def) {
        // Passes the resolved player id, which may be null when neither the argument nor the
        // stored uuid supplied one.
        return service().canStartFromSavedData(playerId, copy, def.getId());
    }

    @Override
    public long balance() {
        CurrencyHelper ch = CurrencyHelper.getInstance();
        // Returns -1 in economy mode; otherwise, including when no helper instance exists, it
        // returns the stored quest-token count.
        return ch != null && ch.isEconomyMode() ? -1L : copy.getQuestTokens();
    }

    @Override
    public QuestTotals totals() {
        return service().getTotals(copy);
    }

    @Override
    public List<ChronicleEntry> chronicle() {
        return copy.getChronicle();
    }

    @Override
    public RerollQuote rerollQuote(String questId) {
        return service().rerollQuoteSaved(copy, questId);
    }

    @Override
    public List<ItemAmount> deliveredItems(String questId) {
        return service().deliveredItems(copy, questId);
    }

    @Override
    public Chapter currentChapter(ChapterManager cm) {
        // Current-chapter and unlock checks take the saved-facts predicate, while completion and
        // progress checks pass only the data.
        return cm.getCurrentChapter(copy, facts);
    }

    @Override
    public boolean chapterUnlocked(ChapterManager cm, String chapterId) {
        return cm.isChapterUnlocked(copy, facts, chapterId);
    }

    @Override
    public boolean chapterCompleted(ChapterManager cm, String chapterId) {
        return cm.isChapterCompleted(copy, chapterId);
    }

    @Override
    public int[] chapterProgress(ChapterManager cm, String chapterId) {
        return cm.getChapterProgress(copy, chapterId);
    }
}
