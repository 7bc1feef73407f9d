/*
 * Shows a quest giver's waiting rewards and offers, and keeps the player's selection, page and
 * last status message between events. Each button sends an action string such as "sel:<id>",
 * "page:next", "accept:<id>" or "claim:<id>". handleDataEvent splits that string into a verb and
 * an argument and updates the matching state, and an accept or claim also re-reads the giver's
 * offers. The window is then re-rendered with fresh event bindings. Closing or dismissing the
 * window lets the NPC walk again, exactly once.
 */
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
import com.draterel.quests.book.NpcOffers;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.ui.book.BookText;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;

import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The offer/claim window a quest giver opens: master/detail over everything
 * this giver has quests for, split into waiting rewards and fresh offers,
 * accepting and claiming in place.
 *
 * <p>Every action is run through {@link NpcActions}, and only for quests the
 * giver currently lists as offered or ready.
 */
public class NpcOfferPage extends InteractiveCustomUIPage<NpcOfferPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Quests");

    private final QuestPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final String npcId;

    /**
     * The lists that accept and claim check ids against; only reload replaces them, and only with
     * a non-null result.
     */
    private NpcOffers offers;

    // session view state
    private String selectedId;
    /**
     * Page events move this by one with no bounds check here; render then overwrites it with the
     * page the view reports.
     */
    private int page;
    private String status;
    private boolean statusOk;
    /**
     * Stays null until a render gets player data; while null, bindEvents binds only the close and
     * paging buttons.
     */
    private NpcView.Rendered rendered;

    /** The quest giver stands still while the window is open. */
    private boolean npcResumed;

    /**
     * The NPC id comes from the offers, so offers must not be null, or the constructor throws a
     * NullPointerException.
     */
    public NpcOfferPage(QuestPlugin plugin, Player player, PlayerRef playerRef, NpcOffers offers) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.npcId = offers.npcId();
        this.offers = offers;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            ui.append("Pages/Quests/QuestOffer.ui");
            render(ui);
            bindEvents(events);
        });
    }

    /**
     * render runs before bindEvents because the bindings read the rendered result that render has
     * just stored.
     */
    private void refresh() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    private void render(UICommandBuilder ui) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerRef.getUuid());
        if (data == null) {
            return;
        }
        NpcView view = new NpcView(plugin, player, playerRef, data,
                NpcInfo.of(plugin, npcId));
        // The view's selection and page are written back, so the next event builds on what the
        // player actually sees.
        rendered = view.renderOffers(ui, offers, selectedId, page, status, statusOk);
        selectedId = rendered.selectedId();
        page = rendered.page();
    }

    private void bindEvents(UIEventBuilder events) {
        Ui.bind(events, "#OCloseBtn", "close");
        Ui.bind(events, "#OLaterBtn", "close");
        Ui.bind(events, "#OPrevBtn", "page:prev");
        Ui.bind(events, "#ONextBtn", "page:next");
        // If render returned early for missing player data, this still holds the previous render,
        // or null on the first one.
        if (rendered == null) {
            return;
        }
        List<NpcView.Card> cards = rendered.cards();
        for (int i = 0; i < cards.size(); i++) {
            // Card i's button carries its quest id, so a click on the third card sends "sel:" plus
            // cards.get(2).questId().
            Ui.bind(events, "#OCards[" + i + "] #OcBtn", "sel:" + cards.get(i).questId());
        }
        if (rendered.readyId() != null) {
            Ui.bind(events, "#ORClaimBtn", "claim:" + rendered.readyId());
        }
        if (rendered.acceptId() != null) {
            Ui.bind(events, "#OAcceptBtn", "accept:" + rendered.acceptId());
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData event) {
        KsLang.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, event);
                String action = event.action;
                // A null action still gets an empty update, so the client is answered.
                if (action == null) {
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                if ("close".equals(action)) {
                    resumeNpc();
                    close();
                    return;
                }

                // The split is at the first colon: "claim:q_wood" gives verb "claim" and arg
                // "q_wood", "sel:a:b" gives arg "a:b", and "page" alone gives arg "".
                int colon = action.indexOf(':');
                String verb = colon < 0 ? action : action.substring(0, colon);
                String arg = colon < 0 ? "" : action.substring(colon + 1);

                switch (verb) {
                    case "sel" -> {
                        selectedId = arg;
                        // Picking another quest clears the last accept or claim message.
                        status = null;
                    }
                    case "page" -> {
                        // Only "next" moves forward; any other argument, including "prev" or "",
                        // moves back one page.
                        page += "next".equals(arg) ? 1 : -1;
                        selectedId = null;
                    }
                    case "accept" -> accept(arg);
                    case "claim" -> claim(arg);
                    default -> LOGGER.fine("Quest giver window: unknown action " + action);
                }
                // Every verb that does not return early ends in a full re-render, unknown ones
                // included.
                refresh();
            } catch (Exception e) {
                LOGGER.severe("Quest giver window event failed: " + e.getMessage());
                e.printStackTrace();
                // After a failure the client still gets an empty update, so the window is not left
                // waiting.
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    /** Accepts a genuinely offered quest; the detail stays on it. */
    private void accept(String questId) {
        // An id this giver does not list as available is dropped silently: no status is set, and
        // the refresh shows the window unchanged.
        if (!offers.available().contains(questId)) {
            return;
        }
        QuestDefinition def =
                plugin.getQuestConfig().getQuestDefinition(questId);
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerRef.getUuid());
        if (def == null || data == null) {
            return;
        }
        QuestFacts facts = new QuestFacts(plugin, player, data);
        String name = facts.name(def);

        boolean ok = NpcActions.accept(plugin, player, npcId, questId);
        // isTracked is read after the accept, so the message can say whether the new quest went
        // straight into tracking.
        status = BookText.t(ok ? (data.isTracked(questId)
                ? "status.started_tracked" : "status.started") : "status.start_failed", name);
        statusOk = ok;
        // Reload so that the accepted quest moves out of the fresh offers.
        reload();
    }

    /** Claims a genuinely ready reward; the window stays for the next one. */
    private void claim(String questId) {
        if (!offers.readyToClaim().contains(questId)) {
            return;
        }
        QuestDefinition def =
                plugin.getQuestConfig().getQuestDefinition(questId);
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerRef.getUuid());
        if (def == null || data == null) {
            return;
        }
        QuestFacts facts = new QuestFacts(plugin, player, data);
        String name = facts.name(def);

        // The tokens are read before and after the claim: 5 before and 8 after gives gained 3 and
        // the tokens message. A drop in tokens is clamped to 0, which gives the plain claimed
        // message.
        int before = data.getQuestTokens();
        boolean ok = NpcActions.claim(plugin, player, npcId, questId);
        int gained = Math.max(0, data.getQuestTokens() - before);
        status = !ok ? BookText.t("status.claim_failed", name)
                : gained > 0 ? BookText.t("status.claimed_tokens", name, gained, BookText.t("tokens"))
                : BookText.t("status.claimed", name);
        statusOk = ok;
        reload();
    }

    /** After claims/accepts, the giver's station is freshly read. */
    private void reload() {
        // If the read returns null, the old offers stay, so the next render still has data.
        NpcOffers fresh = plugin.getQuestService().npcOffers(playerRef.getUuid(), npcId);
        if (fresh != null) {
            offers = fresh;
        }
    }

    /** Makes the quest giver walk again -- the meeting is over. */
    private void resumeNpc() {
        // The flag makes a second call do nothing, so a close followed by a dismiss resumes the
        // NPC only once.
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
            // A failed resume is only logged at fine level, so closing the window still goes
            // ahead.
            LOGGER.fine("Quest giver resume failed for " + npcId + ": " + e.getMessage());
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Dismissing without the close button still resumes the NPC.
        resumeNpc();
        super.onDismiss(ref, store);
    }

    public static class PageEventData {
        /**
         * Reads the client's "Action" key into action; a missing key leaves action null, which
         * handleDataEvent checks for.
         */
        public static final BuilderCodec<PageEventData> CODEC =
                BuilderCodec.builder(PageEventData.class, PageEventData::new)
                        .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                        .build();

        private String action;
    }
}
