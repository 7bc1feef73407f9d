/*
 * Defines the read-only view of one player's quest state that the book pages query, so a page does
 * not care whether the data is live or saved. live() wraps the running plugin together with the
 * player's data; every other method answers one question: completion, startability, balance,
 * totals, chronicle, reroll price, delivered items or chapter status. The chapter queries take
 * their ChapterManager from the caller instead of holding one.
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
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;

import java.util.List;
import java.util.UUID;

/**
 * Where the quest book reads one player's quest state from: live data of an online player
 * ({@link #live}) or a saved copy ({@link SavedBookSource}).
 */
public interface BookSource {

    /** A source over live data; {@code player} may be null when the player is not online. */
    static BookSource live(QuestPlugin plugin, Player player, PlayerQuestData data) {
        // The player, which may be null, is passed on unchanged, so player() on this source can
        // return null.
        return new LiveBookSource(plugin, player, data);
    }

    /** The player's id, or null when it cannot be resolved. */
    UUID playerId();

    PlayerQuestData data();

    /** The online player, or null. */
    Player player();

    boolean completed(QuestDefinition def);

    boolean startable(QuestDefinition def);

    /** The balance in the active currency; negative when it is not known. */
    long balance();

    QuestTotals totals();

    List<ChronicleEntry> chronicle();

    RerollQuote rerollQuote(String questId);

    List<ItemAmount> deliveredItems(String questId);

    Chapter currentChapter(ChapterManager cm);

    boolean chapterUnlocked(ChapterManager cm, String chapterId);

    boolean chapterCompleted(ChapterManager cm, String chapterId);

    /** {done, total} quests of the chapter. */
    int[] chapterProgress(ChapterManager cm, String chapterId);
}
