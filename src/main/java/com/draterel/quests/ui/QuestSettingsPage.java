/*
 * Runs a settings page where a player edits their quest-tracker HUD layout, visibility options and
 * language, and sees a live preview before saving. The constructor copies the player's stored HUD
 * settings into a private working copy. build() loads the layout, fills every control from that
 * copy and binds the client events. Client events come back as PageEventData through CODEC, and
 * handleDataEvent dispatches on the Button value: "preview" and "reset" change only the working
 * copy and resend the page, while "apply" stores the settings, saves them, rebuilds the tracker
 * HUD and closes the page. Both entry points run their work inside KsLang.run with the page's
 * playerRef.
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
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.i18n.LanguageSettingsHelper;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.hud.QuestTrackerManager;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Page state lives in workingSettings and pendingLanguageValue, and each preview or reset redraws
 * the whole page from them.
 */
public class QuestSettingsPage extends InteractiveCustomUIPage<QuestSettingsPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Settings");

    private final QuestPlugin plugin;
    private final QuestService service;
    private final Player player;
    private final PlayerRef playerRef;
    /**
     * Editable copy that holds every change made on the page. The player's stored settings are
     * only replaced in applySettings, so closing without applying discards these edits.
     */
    private PlayerQuestData.HudSettings workingSettings;
    /**
     * This is the language picked on this page but not yet applied, or null.
     */
    private String pendingLanguageValue;

    // Position preset values
    private static final String[] PRESET_VALUES = {"top_left", "top_right", "middle_left", "middle_right", "bottom_left", "bottom_right", "custom"};

    /**
     * Copies the stored settings rather than holding the stored object, so previews never change
     * saved data. When the player has no quest data the page starts from defaults, and a later
     * apply saves nothing because applySettings returns early.
     */
    public QuestSettingsPage(QuestPlugin plugin, Player player, PlayerRef playerRef) {
        // PageEventData.CODEC is what turns each client event into the PageEventData that
        // handleDataEvent receives.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);

        this.plugin = plugin;
        this.service = plugin.getQuestService();
        this.player = player;
        this.playerRef = playerRef;

        PlayerQuestData playerData = service.getPlayerData(playerRef.getUuid());
        if (playerData != null) {
            this.workingSettings = playerData.getHudSettings().copy();
        } else {
            this.workingSettings = new PlayerQuestData.HudSettings();
        }
    }

    /**
     * The layout is appended before any values are set, because every selector used in
     * updateUIFromSettings refers to an element defined in that layout file.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            LOGGER.info("QuestSettingsPage.build() called");

            ui.append("Pages/Quests/QuestSettings.ui");

            // Set initial values
            LOGGER.info("Setting initial values from workingSettings");
            updateUIFromSettings(ui);

            LOGGER.info("Binding events");
            bindEvents(events);
            LOGGER.info("QuestSettingsPage.build() completed");
        });
    }

    /**
     * Build EventData for the apply button — reads all current UI values.
     */
    private EventData applyEventData() {
        // Each "@" key is paired with a "#Element.Value" reference to one control and has a
        // matching field in PageEventData.CODEC, so an apply event carries the state of all nine
        // inputs at the time of the click, including the language dropdown.
        return new EventData()
            .append("Button", "apply")
            .append("@PresetValue", "#PositionPresetDropdown.Value")
            .append("@XPosition", "#XPositionSlider.Value")
            .append("@YPosition", "#YPositionSlider.Value")
            .append("@HudEnabled", "#HudEnabledCheckBox.Value")
            .append("@ShowProgress", "#ShowProgressCheckBox.Value")
            .append("@ShowEmptyState", "#ShowEmptyStateCheckBox.Value")
            .append("@MaxQuests", "#MaxQuestsSlider.Value")
            .append("@MaxObjectives", "#MaxObjectivesSlider.Value")
            .append("@LanguageValue", "#LanguageDropdown.Value");
    }

    /**
     * Build EventData for live preview updates — triggered on any setting change.
     */
    private EventData livePreviewEventData() {
        // Identical to applyEventData except for the Button value "preview", which makes
        // handleDataEvent update the working copy and redraw without saving anything.
        return new EventData()
            .append("Button", "preview")
            .append("@PresetValue", "#PositionPresetDropdown.Value")
            .append("@XPosition", "#XPositionSlider.Value")
            .append("@YPosition", "#YPositionSlider.Value")
            .append("@HudEnabled", "#HudEnabledCheckBox.Value")
            .append("@ShowProgress", "#ShowProgressCheckBox.Value")
            .append("@ShowEmptyState", "#ShowEmptyStateCheckBox.Value")
            .append("@MaxQuests", "#MaxQuestsSlider.Value")
            .append("@MaxObjectives", "#MaxObjectivesSlider.Value")
            .append("@LanguageValue", "#LanguageDropdown.Value");
    }

    /**
     * The background overlay and the X button send the same "close" event. One live-preview
     * EventData object serves all eight ValueChanged bindings. The language dropdown has no
     * ValueChanged binding, so a new language is only picked up when another control fires a
     * preview or when Apply is clicked.
     */
    private void bindEvents(UIEventBuilder events) {
        EventData livePreview = livePreviewEventData();

        // Background overlay - close on click
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackgroundOverlay",
            EventData.of("Button", "close"), false);

        // Close button (X in header)
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
            EventData.of("Button", "close"), false);

        // Apply button
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ApplyButton",
            applyEventData(), false);

        // Reset button
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton",
            EventData.of("Button", "reset"), false);

        // ValueChanged triggers for live preview on each setting
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#PositionPresetDropdown",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#XPositionSlider",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#YPositionSlider",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudEnabledCheckBox",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ShowProgressCheckBox",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ShowEmptyStateCheckBox",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#MaxQuestsSlider",
            livePreview, false);

        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#MaxObjectivesSlider",
            livePreview, false);
    }

    /**
     * Exceptions are logged and swallowed, so a failing event leaves the page open with its
     * current state. A missing Button value returns early, and an unknown value matches no case
     * and does nothing.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, data);
                LOGGER.info("handleDataEvent - Button: " + data.button);

                if (data.button == null) {
                    return;
                }

                switch (data.button) {
                    case "preview":
                        // Live preview update — only update the preview, don't apply settings
                        updateSettingsFromEventData(data);
                        // A preview whose event has no language value keeps the language picked
                        // earlier, so the dropdown does not jump back to the saved language on
                        // redraw.
                        if (data.languageValue != null) {
                            pendingLanguageValue = data.languageValue;
                        }
                        refreshUI();
                        break;

                    case "close":
                        close();
                        break;

                    // Apply uses the language sent with this event rather than
                    // pendingLanguageValue. The language is applied even when applySettings later
                    // returns early for a player with no quest data, and close() runs last, after
                    // the save and the HUD rebuild.
                    case "apply":
                        LOGGER.info("Apply - hudEnabled=" + data.hudEnabled + ", preset=" + data.presetValue);
                        updateSettingsFromEventData(data);
                        // Apply language selection if one was sent
                        if (data.languageValue != null) {
                            LanguageSettingsHelper.applyLanguageSelection(
                                    playerRef.getUuid(), player.getPlayerRef().getUsername(), data.languageValue);
                        }
                        applySettings();
                        close();
                        break;

                    // Reset restores defaults only in the working copy. pendingLanguageValue is
                    // not cleared, so the dropdown keeps a language picked on this page.
                    case "reset":
                        resetSettings();
                        refreshUI();
                        break;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in handleDataEvent", e);
            }
        });
    }

    /**
     * Null fields mean "leave unchanged", so events that carry only some values update only those
     * settings. The preset is applied first so that X and Y from the same event then overwrite its
     * coordinates.
     */
    private void updateSettingsFromEventData(PageEventData data) {
        // Apply preset first if changed
        if (data.presetValue != null && !data.presetValue.isEmpty()) {
            workingSettings.applyPreset(data.presetValue);
        }

        // Then apply individual values (overrides preset if custom)
        if (data.xPosition != null) {
            workingSettings.setPositionX(data.xPosition);
            // The preset becomes "custom" only when the event has no preset value. If the event
            // carries "top_left" and X=500, X is stored as 500 but the preset stays "top_left",
            // and the preview is placed by that preset rather than by X.
            if (data.presetValue == null || data.presetValue.isEmpty()) {
                workingSettings.setPositionPreset("custom");
            }
        }
        if (data.yPosition != null) {
            workingSettings.setPositionY(data.yPosition);
            if (data.presetValue == null || data.presetValue.isEmpty()) {
                workingSettings.setPositionPreset("custom");
            }
        }
        if (data.hudEnabled != null) {
            workingSettings.setHudEnabled(data.hudEnabled);
        }
        if (data.showProgress != null) {
            workingSettings.setShowProgress(data.showProgress);
        }
        if (data.showEmptyState != null) {
            workingSettings.setShowEmptyState(data.showEmptyState);
        }
        if (data.maxQuests != null) {
            workingSettings.setMaxDisplayedQuests(data.maxQuests);
        }
        if (data.maxObjectives != null) {
            workingSettings.setMaxDisplayedObjectives(data.maxObjectives);
        }
    }

    /**
     * Builds fresh builders, redraws every control and rebinds every event, then pushes them with
     * sendUpdate. A preview therefore also resets each control to the value held in
     * workingSettings.
     */
    private void refreshUI() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        updateUIFromSettings(ui);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    /**
     * Entries are set before the value on each dropdown, and the auto-detect name from the player
     * is passed in to build the language list.
     */
    private void updateUIFromSettings(UICommandBuilder ui) {
        // Language Dropdown
        List<DropdownEntryInfo> langEntries =
                LanguageSettingsHelper.createLanguageDropdownEntries(
                        LanguageSettingsHelper.getAutoLanguageName(playerRef));
        ui.set("#LanguageDropdown.Entries", langEntries);
        // The value is the language picked on this page if any, otherwise the saved language.
        ui.set("#LanguageDropdown.Value", pendingLanguageValue != null ? pendingLanguageValue
                : LanguageSettingsHelper.getCurrentDropdownValue(playerRef.getUuid()));

        // Position Preset Dropdown — entries built programmatically (7 presets)
        var i18n = QuestI18n.getInstance();
        // Each entry shows the label for key "settings.pos." plus the preset, for example
        // "settings.pos.top_left", but stores the raw preset string, which is what
        // updatePreviewPosition switches on. Adding a preset means extending PRESET_VALUES, that
        // switch and the translations.
        List<DropdownEntryInfo> presetEntries = new ArrayList<>();
        for (String presetValue : PRESET_VALUES) {
            presetEntries.add(new DropdownEntryInfo(
                LocalizableString.fromString(i18n.get("settings.pos." + presetValue)),
                presetValue
            ));
        }
        ui.set("#PositionPresetDropdown.Entries", presetEntries);
        ui.set("#PositionPresetDropdown.Value", workingSettings.getPositionPreset());

        // Position Sliders
        ui.set("#XPositionSlider.Value", workingSettings.getPositionX());
        ui.set("#YPositionSlider.Value", workingSettings.getPositionY());

        // Checkboxes
        ui.set("#HudEnabledCheckBox.Value", workingSettings.isHudEnabled());
        ui.set("#ShowProgressCheckBox.Value", workingSettings.isShowProgress());
        ui.set("#ShowEmptyStateCheckBox.Value", workingSettings.isShowEmptyState());

        // Sliders
        ui.set("#MaxQuestsSlider.Value", workingSettings.getMaxDisplayedQuests());
        ui.set("#MaxObjectivesSlider.Value", workingSettings.getMaxDisplayedObjectives());

        // Update Live Preview
        updateLivePreview(ui);

        // Labels (i18n)
        ui.set("#QSetTitle.Text", i18n.get("quests.settings.title"));
        ui.set("#QSetLangSection.Text", i18n.get("quests.settings.language_section"));
        ui.set("#QSetLangLabel.Text", i18n.get("quests.settings.language_label"));
        ui.set("#QSetLangHint.Text", i18n.get("quests.settings.language_hint"));
        ui.set("#QSetPosSection.Text", i18n.get("quests.settings.position_section"));
        ui.set("#QSetPresetLabel.Text", i18n.get("quests.settings.preset_label"));
        ui.set("#QSetXPosLabel.Text", i18n.get("quests.settings.x_position"));
        ui.set("#QSetYPosLabel.Text", i18n.get("quests.settings.y_position"));
        ui.set("#QSetVisSection.Text", i18n.get("quests.settings.visibility_section"));
        ui.set("#QSetTrackerLabel.Text", i18n.get("quests.settings.show_tracker"));
        ui.set("#QSetProgressLabel.Text", i18n.get("quests.settings.show_progress"));
        ui.set("#QSetEmptyLabel.Text", i18n.get("quests.settings.show_empty"));
        ui.set("#QSetDispSection.Text", i18n.get("quests.settings.display_section"));
        ui.set("#QSetMaxQuestsLabel.Text", i18n.get("quests.settings.max_quests"));
        ui.set("#QSetMaxObjLabel.Text", i18n.get("quests.settings.max_objectives"));
        ui.set("#QSetApplyLbl.Text", i18n.get("quests.settings.apply"));
        ui.set("#QSetResetLbl.Text", i18n.get("quests.settings.reset"));
    }

    /**
     * Only preview elements change here, and their state comes entirely from workingSettings, so
     * the preview shows unsaved edits.
     */
    private void updateLivePreview(UICommandBuilder ui) {
        boolean hudEnabled = workingSettings.isHudEnabled();

        // Main HUD visibility
        ui.set("#PreviewHud.Visible", hudEnabled);

        // Update preview position based on preset
        updatePreviewPosition(ui);

        // Progress numbers (show/hide based on settings)
        if (workingSettings.isShowProgress()) {
            ui.set("#PreviewProgress1.Text", "5/10");
            ui.set("#PreviewProgress2.Text", "3/5");
        } else {
            ui.set("#PreviewProgress1.Text", "");
            ui.set("#PreviewProgress2.Text", "");
        }

        // Quest count indicator
        int maxQuests = workingSettings.getMaxDisplayedQuests();
        // The preview shows two sample quests. A maximum of 5 shows "2/5", a maximum of 1 shows
        // "1/1" and hides the second quest, and 0 shows "0/0" and hides both.
        int showing = Math.min(2, maxQuests); // preview has 2 quests
        ui.set("#PreviewQuestCount.Text", showing + "/" + maxQuests);

        // Quest slots — hide based on maxDisplayedQuests
        ui.set("#PreviewQuest1.Visible", maxQuests >= 1);
        ui.set("#PreviewQuest2.Visible", maxQuests >= 2);

        // Objective slots — hide based on maxDisplayedObjectives
        int maxObj = workingSettings.getMaxDisplayedObjectives();
        ui.set("#PreviewObjectives1.Visible", maxObj >= 1);
        // Both sample objective groups use the same test, so any maximum of 1 or more shows both
        // and 0 hides both.
        ui.set("#PreviewObjectives2.Visible", maxObj >= 1);

        // Empty state
        ui.set("#PreviewEmptyState.Visible", !hudEnabled && workingSettings.isShowEmptyState());

        // Normal content
        ui.set("#PreviewContent.Visible", hudEnabled);
    }

    /**
     * Updates the preview HUD anchor position based on the selected preset.
     * HUD is 280x220 on a 1920x1080 screen. Margin is 16px.
     */
    private void updatePreviewPosition(UICommandBuilder ui) {
        // Fixed presets are placed in 1920x1080 pixel space as left and top offsets. A null or
        // unknown preset falls back to the top-right position.
        String preset = workingSettings.getPositionPreset();

        // Constants: real screen 1920x1080, HUD 280x220, margin 16
        final int HUD_WIDTH = 280;
        final int MARGIN = 16;
        final int SCREEN_WIDTH = 1920;
        final int SCREEN_HEIGHT = 1080;
        final int HUD_HEIGHT = 220;

        // Positions in real screen pixels; Y is the top edge
        final int TOP_Y = 16;
        // 430 equals (1080 - 220) / 2, so a 220-pixel HUD is centred vertically, and 844 below
        // equals 1080 - 220 - 16, which leaves a 16-pixel bottom margin.
        final int MIDDLE_Y = 430;
        final int BOTTOM_Y = 844;

        // X in real screen space (pixels from left edge)
        final int LEFT_X = MARGIN;
        // 1920 - 280 - 16 = 1624, so the right edge of the HUD sits 16 pixels from the screen
        // edge.
        final int RIGHT_X = SCREEN_WIDTH - HUD_WIDTH - MARGIN;

        int pixelX;
        int pixelY;

        switch (preset != null ? preset : "top_right") {
            case "top_left":       pixelX = LEFT_X;  pixelY = TOP_Y; break;
            case "top_right":      pixelX = RIGHT_X; pixelY = TOP_Y; break;
            case "middle_left":    pixelX = LEFT_X;  pixelY = MIDDLE_Y; break;
            case "middle_right":   pixelX = RIGHT_X; pixelY = MIDDLE_Y; break;
            case "bottom_left":    pixelX = LEFT_X;  pixelY = BOTTOM_Y; break;
            case "bottom_right":   pixelX = RIGHT_X; pixelY = BOTTOM_Y; break;
            // Custom uses the slider values unchanged as left and top offsets and returns early,
            // so it skips the shared anchor code below.
            case "custom":
                int x = workingSettings.getPositionX();
                int y = workingSettings.getPositionY();
                // For custom, use the raw slider values directly
                Anchor customAnchor = new Anchor();
                customAnchor.setWidth(Value.of(HUD_WIDTH));
                customAnchor.setLeft(Value.of(x));
                customAnchor.setTop(Value.of(y));
                ui.setObject("#PreviewHudAnchor.Anchor", customAnchor);
                return;
            default: pixelX = RIGHT_X; pixelY = TOP_Y; break;
        }

        // Use Left + Top
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(HUD_WIDTH));
        anchor.setLeft(Value.of(pixelX));
        anchor.setTop(Value.of(pixelY));

        ui.setObject("#PreviewHudAnchor.Anchor", anchor);
    }

    /**
     * Stores a further copy so that the page's working object is never shared with player data.
     * The settings are saved before the tracker is rebuilt, and nothing happens when the player
     * has no quest data.
     */
    private void applySettings() {
        PlayerQuestData playerData = service.getPlayerData(playerRef.getUuid());
        if (playerData == null) return;

        playerData.setHudSettings(workingSettings.copy());
        service.savePlayerData(playerRef.getUuid());

        // Rebuild the tracker HUD with the new settings
        QuestTrackerManager trackerManager = plugin.getQuestTrackerManager();
        if (trackerManager != null) {
            // The tracker manager can be null, in which case the settings are still saved but no
            // running HUD is rebuilt.
            trackerManager.recreateHud(playerRef.getUuid());
        }

        LOGGER.info("Applied HUD settings for " + player.getPlayerRef().getUsername() +
            " - Preset: " + workingSettings.getPositionPreset());
    }

    /**
     * Replaces the working copy with defaults. Nothing is saved until Apply.
     */
    private void resetSettings() {
        workingSettings = new PlayerQuestData.HudSettings();
    }

    /**
     * Event data class for UI interactions
     */
    public static class PageEventData {
        /**
         * The keys must match those built in applyEventData and livePreviewEventData exactly.
         * "close" and "reset" events carry only "Button", so every other field stays null for
         * them.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Button", Codec.STRING),
                (d, s) -> d.button = s, (d) -> d.button)
            .addField(new KeyedCodec<>("@PresetValue", Codec.STRING),
                (d, s) -> d.presetValue = s, (d) -> d.presetValue)
            .addField(new KeyedCodec<>("@XPosition", Codec.INTEGER),
                (d, i) -> d.xPosition = i, (d) -> d.xPosition)
            .addField(new KeyedCodec<>("@YPosition", Codec.INTEGER),
                (d, i) -> d.yPosition = i, (d) -> d.yPosition)
            .addField(new KeyedCodec<>("@HudEnabled", Codec.BOOLEAN),
                (d, b) -> d.hudEnabled = b, (d) -> d.hudEnabled)
            .addField(new KeyedCodec<>("@ShowProgress", Codec.BOOLEAN),
                (d, b) -> d.showProgress = b, (d) -> d.showProgress)
            .addField(new KeyedCodec<>("@ShowEmptyState", Codec.BOOLEAN),
                (d, b) -> d.showEmptyState = b, (d) -> d.showEmptyState)
            .addField(new KeyedCodec<>("@MaxQuests", Codec.INTEGER),
                (d, i) -> d.maxQuests = i, (d) -> d.maxQuests)
            .addField(new KeyedCodec<>("@MaxObjectives", Codec.INTEGER),
                (d, i) -> d.maxObjectives = i, (d) -> d.maxObjectives)
            .addField(new KeyedCodec<>("@LanguageValue", Codec.STRING),
                (d, s) -> d.languageValue = s, (d) -> d.languageValue)
            .build();

        private String button;
        private String presetValue;
        /**
         * Fields use boxed types so that a value absent from an event stays null, which
         * updateSettingsFromEventData reads as "leave unchanged".
         */
        private Integer xPosition;
        private Integer yPosition;
        private Boolean hudEnabled;
        private Boolean showProgress;
        private Boolean showEmptyState;
        private Integer maxQuests;
        private Integer maxObjectives;
        private String languageValue;
    }
}
