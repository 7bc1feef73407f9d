package com.draterel.quests.ui.npc;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.DeliveryLine;
import com.draterel.quests.book.DeliveryResult;
import com.draterel.quests.book.NpcOffers;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.BookText;
import com.draterel.quests.ui.book.Ui;

import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The delivery window of a quest giver: shows what the NPC is asking for,
 * what of it the player brought, and takes it with one button.
 *
 * <p>On success the still-ready quests hand to the offer/claim window -- same
 * conversation, next stage -- so handing over the items and claiming the
 * reward for that quest are one flow.
 */
public class DeliveryPage extends InteractiveCustomUIPage<DeliveryPage.PageEventData> {

    /**
     * Both pages log under this same logger name.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Quests");

    private final QuestPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String npcId;

    /**
     * Starts as the lines passed in and is replaced after each give that does not hand on.
     */
    private List<DeliveryLine> lines;
    private String status;
    private boolean statusOk;
    private boolean done;

    /** The quest giver stands still until the window closes. */
    private boolean npcResumed;
    /** Handing on to the claim window resumes the NPC through that page instead. */
    private boolean handedOn;

    public DeliveryPage(QuestPlugin plugin, Player player, PlayerRef playerRef,
                        String npcId, List<DeliveryLine> lines) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.npcId = npcId;
        // A null list becomes empty; copying keeps later changes to the caller's list out of this
        // window.
        this.lines = lines != null ? List.copyOf(lines) : List.of();
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            ui.append("Pages/Quests/QuestDelivery.ui");
            render(ui);
            bindEvents(events);
        });
    }

    private void render(UICommandBuilder ui) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerRef.getUuid());
        if (data == null) {
            return;
        }
        new NpcView(plugin, player, playerRef, data, NpcInfo.of(plugin, npcId))
                .renderDelivery(ui, lines, status, statusOk, done);
    }

    private void bindEvents(UIEventBuilder events) {
        Ui.bind(events, "#DlCloseBtn", "close");
        Ui.bind(events, "#DlKeepBtn", "close");
        Ui.bind(events, "#DlGiveBtn", "give");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData event) {
        KsLang.run(playerRef, () -> {
            try {
                // The base handler runs first for every event, including close.
                super.handleDataEvent(ref, store, event);
                if ("close".equals(event.action)) {
                    // Resumed before closing; resumeNpc ignores repeat calls, so a later dismiss
                    // does not resume the NPC again.
                    resumeNpc();
                    close();
                    return;
                }
                // Once done is set, another give click only re-renders the closing state.
                if ("give".equals(event.action) && !done && give(ref, store)) {
                    // handed on: the claim window's dismiss resumes the NPC
                    return;
                }
                UICommandBuilder ui = new UICommandBuilder();
                UIEventBuilder events = new UIEventBuilder();
                render(ui);
                bindEvents(events);
                sendUpdate(ui, events, false);
            } catch (Exception e) {
                LOGGER.severe("Delivery window event failed: " + e.getMessage());
                e.printStackTrace();
                // After a failure the client still gets an empty update.
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /**
     * Takes what the player brought, returns whether the window handed on to
     * the claim window (in which case this window is simply discarded).
     */
    private boolean give(Ref<EntityStore> ref, Store<EntityStore> store) {
        DeliveryResult result = plugin.getQuestService()
                .confirmDelivery(player, playerRef, npcId);
        QuestI18n i18n = QuestI18n.getInstance();
        // Success includes PARTIAL, which shows its own message with the total taken; a failure
        // shows the text for its status key.
        statusOk = result.isSuccess();
        status = result.isSuccess()
                ? BookText.t(result.status() == DeliveryResult.Status.PARTIAL
                        ? "deliver.result_partial" : "deliver.result_ok", result.totalTaken())
                : i18n.get(result.status().getI18nKey());

        // Hands on only when the service reports ready quests and a fresh read of the giver still
        // lists something to claim. Otherwise the window stays open.
        if (result.isSuccess() && !result.readyQuests().isEmpty()) {
            NpcOffers offers = plugin.getQuestService().npcOffers(playerRef.getUuid(), npcId);
            if (offers != null && !offers.readyToClaim().isEmpty()) {
                // the delivery completed a quest: hand on to its reward
                NpcOfferPage page = new NpcOfferPage(plugin, player, playerRef, offers);
                // Set before the claim window opens, so a dismiss of this window during the switch
                // leaves the NPC standing for that page to resume.
                handedOn = true;
                player.getPageManager().openCustomPage(ref, store, page);
                return true;
            }
        }

        List<DeliveryLine> next = plugin.getQuestService().previewDelivery(playerRef.getUuid(), npcId);
        // Done when nothing more can be taken now. An empty preview also counts as done.
        done = next.stream().noneMatch(l -> l.takeNow() > 0);
        // a closed window shows what was handed over, not an empty list
        lines = done && !result.delivered().isEmpty() ? result.delivered() : next;
        return false;
    }

    /** Makes the quest giver walk again -- the meeting is over. */
    private void resumeNpc() {
        if (npcResumed) {
            return;
        }
        npcResumed = true;
        try {
            CitizenService citizens = CitizenService.getInstance();
            if (citizens != null) {
                citizens.resumeMovement(npcId);
            }
        } catch (RuntimeException e) {
            LOGGER.fine("Quest giver resume failed for " + npcId + ": " + e.getMessage());
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // After a hand-on the claim window owns the NPC's resume.
        if (!handedOn) {
            resumeNpc();
        }
        super.onDismiss(ref, store);
    }

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC =
                BuilderCodec.builder(PageEventData.class, PageEventData::new)
                        .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                        .build();

        /**
         * May be null. Both action checks compare from the literal, so a null action only
         * re-renders.
         */
        private String action;
    }
}
