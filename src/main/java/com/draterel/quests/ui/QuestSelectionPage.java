/*
 * Shows a player a list of up to four quests offered by one NPC and routes the player's choice.
 * build fills the layout's title, intro and decline text, shows one button per quest, and binds
 * each button to an event carrying a "quest_N" or "decline" value. handleDataEvent receives that
 * value through the PageEventData codec. On decline it closes the page, on a valid index it asks
 * the profile service to open that quest's dialog, and otherwise it sends an empty update. Both
 * methods run inside the player's language context, so localized lookups resolve for that player.
 */
package com.draterel.quests.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;

import java.util.List;
import java.util.logging.Logger;

/**
 * Quest selection page that allows a player to choose which quest to start.
 *
 * When multiple quests are available, the NPC presents a list of quest
 * options. The player picks a quest, then the quest dialog for it is opened.
 */
public class QuestSelectionPage extends InteractiveCustomUIPage<QuestSelectionPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Selection");
    /**
     * Quests past this many are never shown or bound, so with six available quests only the first
     * four can be picked here.
     */
    private static final int MAX_QUEST_BUTTONS = 4;

    private final QuestNPCProfileService profileService;
    private final Player player;
    private final PlayerRef playerRef;
    private final QuestNPCProfile profile;
    private final List<QuestNPCProfile.QuestDialogEntry> availableQuests;
    private final String citizenId;
    /**
     * Captured on every build call together with savedStore.
     */
    private Ref<EntityStore> savedRef;
    private Store<EntityStore> savedStore;

    public QuestSelectionPage(
            QuestNPCProfileService profileService,
            Player player,
            PlayerRef playerRef,
            QuestNPCProfile profile,
            List<QuestNPCProfile.QuestDialogEntry> availableQuests,
            String citizenId) {
        // The lifetime lets the player dismiss the page. The codec turns each incoming event
        // payload into a PageEventData.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.profileService = profileService;
        this.player = player;
        this.playerRef = playerRef;
        this.profile = profile;
        this.availableQuests = availableQuests;
        this.citizenId = citizenId;
    }

    /**
     * Build the UI. Wrapped in KsLang.run() for the player's language context.
     */
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
        this.savedRef = ref;
        this.savedStore = store;
        // Load selection page layout
        ui.append("Pages/QuestSelection/QuestSelectionPage.ui");

        // Speaker name in title
        String speaker = findSpeaker();
        // Falls back to an empty title when no available quest names a speaker.
        ui.set("#SpeakerTitle.Text", speaker != null ? speaker : "");

        // Intro text (use profile's selectionIntro or default)
        QuestI18n i18n = QuestI18n.getInstance();
        // A selectionIntro set on the profile takes priority over the localized default text.
        String intro = profile.selectionIntro != null ? profile.selectionIntro :
                i18n.get("quest.selection.intro");
        ui.set("#IntroText.Text", intro);

        // Decline button
        ui.set("#DeclineBtn.Text", i18n.get("quest.selection.decline"));

        // Quest buttons (show only the quests that are available)
        int count = Math.min(availableQuests.size(), MAX_QUEST_BUTTONS);
        // Only slots 0 to count-1 are made visible. With two quests, slots 0 and 1 are shown and
        // any later slots keep whatever visibility the layout gives them.
        for (int i = 0; i < count; i++) {
            QuestNPCProfile.QuestDialogEntry entry = availableQuests.get(i);
            String questName = profileService.getQuestDisplayName(entry.questId);

            ui.set("#QuestBtnWrap" + i + ".Visible", true);
            ui.set("#QuestBtn" + i + ".Text", questName);
            ui.set("#QuestSpacer" + i + ".Visible", true);
        }

        // Event bindings
        for (int i = 0; i < count; i++) {
            // The suffix i matches the quest's position in availableQuests, which handleDataEvent
            // parses back to find the entry.
            events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#QuestBtn" + i,
                    EventData.of("Button", "quest_" + i),
                    false);
        }
        events.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#DeclineBtn",
                EventData.of("Button", "decline"),
                false);
        });
    }

    /**
     * Handle button click events.
     */
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageEventData data) {
        KsLang.run(playerRef, () -> {
        // The base handler runs first, before any button logic.
        super.handleDataEvent(ref, store, data);

        if (data.button != null) {
            if (data.button.equals("decline")) {
                close();
                return;
            }

            if (data.button.startsWith("quest_")) {
                try {
                    // The offset 6 is the length of "quest_", so "quest_2" yields 2. A non-numeric
                    // suffix such as "quest_x" throws NumberFormatException, which is logged
                    // below.
                    int index = Integer.parseInt(data.button.substring(6));
                    // Checked against the full list size rather than the button cap, so any index
                    // inside the list is accepted.
                    if (index >= 0 && index < availableQuests.size()) {
                        QuestNPCProfile.QuestDialogEntry entry = availableQuests.get(index);
                        // Open the dialog for the chosen quest
                        profileService.openQuestDialog(player, playerRef, ref, store, entry, citizenId);
                        // Returning here skips the empty update sent for unrecognized buttons.
                        return;
                    }
                } catch (NumberFormatException e) {
                    // After logging, control falls through to the empty update.
                    LOGGER.warning("Invalid quest button index: " + data.button);
                }
            }
        }

        // Unknown button - send an empty update
        sendUpdate(new UICommandBuilder(), false);
        });
    }

    /**
     * Returns the speaker of the first entry, in list order, whose offer names one, or null if
     * none does.
     */
    private String findSpeaker() {
        for (QuestNPCProfile.QuestDialogEntry entry : availableQuests) {
            if (entry.offer != null && entry.offer.speaker != null) {
                return entry.offer.speaker;
            }
        }
        return null;
    }

    /**
     * Event data for button clicks.
     */
    public static class PageEventData {
        /**
         * Binds the "Button" key, the same key that build passes to EventData.of, to the button
         * field. An event without that key leaves button null, which handleDataEvent treats as an
         * unknown button.
         */
        public static final BuilderCodec<PageEventData> CODEC =
                BuilderCodec.<PageEventData>builder(PageEventData.class, PageEventData::new)
                        .addField(new KeyedCodec("Button", Codec.STRING),
                                (d, v) -> d.button = v,
                                d -> d.button)
                        .build();

        public String button;
    }
}
