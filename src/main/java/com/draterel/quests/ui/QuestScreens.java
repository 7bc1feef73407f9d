package com.draterel.quests.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.DeliveryLine;
import com.draterel.quests.book.NpcOffers;
import com.draterel.quests.ui.npc.DeliveryPage;
import com.draterel.quests.ui.npc.NpcOfferPage;

import java.util.List;
import java.util.logging.Logger;

/**
 * Entry points for opening the quest screens: the Questbook, the quest-giver window and the
 * delivery window.
 */
public final class QuestScreens {

    /**
     * Uses the same logger name as QuestBookPage, so both log to one logger.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Quests");

    private QuestScreens() { }

    /**
     * Opens the quest book at the tab named by {@code tab} (see {@link QuestBookPage#withTab}).
     * Does nothing when the plugin, player or player ref is missing; failures are logged.
     */
    public static void openBook(Player player, PlayerRef playerRef,
                             Ref<EntityStore> ref, Store<EntityStore> store,
                             String tab) {
        QuestPlugin plugin = QuestPlugin.getInstance();
        // Missing inputs return silently; nothing is logged.
        if (plugin == null || player == null || playerRef == null) return;
        try {
            // withTab is applied before the page opens, so the first build already shows the
            // requested tab or settings modal.
            QuestBookPage page = new QuestBookPage(plugin, player, playerRef).withTab(tab);
            player.getPageManager().openCustomPage(ref, store, page);
        } catch (RuntimeException e) {
            LOGGER.warning("Failed to open the Questbook for "
                    + playerRef.getUsername() + ": " + e.getMessage());
        }
    }

    /**
     * Opens the quest-giver window ({@link NpcOfferPage}) for the given offers. Does nothing when
     * the plugin, player, player ref or offers are missing; failures are logged.
     */
    public static void openNpcOffers(Player player, PlayerRef playerRef,
                                     Ref<EntityStore> ref, Store<EntityStore> store,
                                     NpcOffers offers) {
        QuestPlugin plugin = QuestPlugin.getInstance();
        // A null offers object returns before any page is built.
        if (plugin == null || player == null || playerRef == null || offers == null) return;
        try {
            player.getPageManager().openCustomPage(ref, store,
                    new NpcOfferPage(plugin, player, playerRef, offers));
        } catch (RuntimeException e) {
            LOGGER.warning("Failed to open the quest giver window for "
                    + playerRef.getUsername() + ": " + e.getMessage());
        }
    }

    /**
     * Opens the delivery window ({@link DeliveryPage}) for this NPC's delivery lines. Does nothing
     * when the plugin, player, player ref or NPC id is missing; failures are logged.
     */
    public static void openDelivery(Player player, PlayerRef playerRef,
                                    Ref<EntityStore> ref, Store<EntityStore> store,
                                    String npcId, List<DeliveryLine> lines) {
        QuestPlugin plugin = QuestPlugin.getInstance();
        // Only npcId is checked here; lines is passed to DeliveryPage as given, even when null.
        if (plugin == null || player == null || playerRef == null || npcId == null) return;
        try {
            player.getPageManager().openCustomPage(ref, store,
                    new DeliveryPage(plugin, player, playerRef, npcId, lines));
        } catch (RuntimeException e) {
            LOGGER.warning("Failed to open the delivery window for "
                    + playerRef.getUsername() + ": " + e.getMessage());
        }
    }
}
