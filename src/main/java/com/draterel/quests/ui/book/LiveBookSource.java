/*
 * Supplies the quest book with a player's live state by forwarding each query to the plugin's
 * quest service, or to a chapter manager the caller passes in, always keyed by the player UUID
 * resolved once at construction. The player may be null; then the UUID comes from the stored data,
 * a null UUID makes completion checks answer false, startability is always false, and the balance
 * falls back to the stored token count.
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

import java.util.List;
import java.util.UUID;

/** BookSource aus Live-Daten (online Spieler): dünne Adapter über QuestService/ChapterManager. */
final class LiveBookSource implements BookSource {
    private final QuestPlugin plugin;
    private final Player player;
    private final PlayerQuestData data;
    private final UUID playerId;

    LiveBookSource(QuestPlugin plugin, Player player, PlayerQuestData data) {
        this.plugin = plugin;
        this.player = player;
        this.data = data;
        // The UUID is fixed here so every later query uses the same key; without a live player it
        // is parsed from the saved data's UUID string, and the null check in completed covers a
        // result of null.
        this.playerId = player != null ? player.getUuid() : SavedBookSource.parseUuid(data.getUuid());
    }

    @Override public UUID playerId() { return playerId; }
    @Override public PlayerQuestData data() { return data; }
    @Override public Player player() { return player; }

    @Override
    public boolean completed(QuestDefinition def) {
        return playerId != null && plugin.getQuestService().isQuestCompletedForPlayer(playerId, def.getId());
    }

    @Override
    public boolean startable(QuestDefinition def) {
        // Starting a quest needs the live Player object, so a source built without one never
        // reports a quest as startable.
        return player != null && plugin.getQuestService().canStartQuest(player, def.getId());
    }

    @Override
    public long balance() {
        CurrencyHelper ch = CurrencyHelper.getInstance();
        // With both a currency helper and a live player the balance comes from the helper, which
        // also receives the stored quest tokens, and its result is cast to long; otherwise the
        // stored token count is returned unchanged.
        return ch != null && player != null ? (long) ch.getPlayerBalance(player, data.getQuestTokens()) : data.getQuestTokens();
    }

    @Override
    public QuestTotals totals() {
        return plugin.getQuestService().getTotals(playerId);
    }

    @Override
    public List<ChronicleEntry> chronicle() {
        return plugin.getQuestService().getChronicle(playerId);
    }

    @Override
    public RerollQuote rerollQuote(String questId) {
        return plugin.getQuestService().rerollQuote(playerId, questId);
    }

    @Override
    public List<ItemAmount> deliveredItems(String questId) {
        return plugin.getQuestService().deliveredItems(playerId, questId);
    }

    /**
     * Chapter queries use the manager handed in by the caller rather than one taken from the
     * plugin.
     */
    @Override public Chapter currentChapter(ChapterManager cm) { return cm.getCurrentChapter(playerId); }
    @Override public boolean chapterUnlocked(ChapterManager cm, String chapterId) { return cm.isChapterUnlocked(playerId, chapterId); }
    @Override public boolean chapterCompleted(ChapterManager cm, String chapterId) { return cm.isChapterCompleted(playerId, chapterId); }
    @Override public int[] chapterProgress(ChapterManager cm, String chapterId) { return cm.getChapterProgress(playerId, chapterId); }
}
