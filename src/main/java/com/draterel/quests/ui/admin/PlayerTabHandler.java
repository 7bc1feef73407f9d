/*
 * Backs the Player tab of the admin panel, which edits the quest item, the quest tracker HUD,
 * notifications, the position preset and the placed block tracker inside the admin service's
 * working copy of the config. bindEvents ties the tab's controls to events, buildTab fills them
 * from the working copy, and updateLabels rewrites only the text labels beside the sliders. Most
 * controls send a full snapshot of the form tagged "update_player", which handleAction passes to
 * updatePlayerSettings. The item ID field and the two dropdowns send only their own value, which
 * handleValueChanged applies. Each accepted edit is recorded through state.markDirty().
 */
package com.draterel.quests.ui.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.service.AdminConfigService;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler for the Player tab.
 * Manages all player-related settings: quest item, HUD, notifications, block tracker
 */
public class PlayerTabHandler extends AdminTabHandler {

    public PlayerTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                            AdminPageState state, AdminPageContext context) {
        super(plugin, adminService, state, context);
    }

    /**
     * Every checkbox and slider is bound with createPlayerEventData, so a change to any one of
     * them sends the values of all form controls at once; this lets updatePlayerSettings rebuild
     * the whole section from a single event.
     */
    @Override
    public void bindEvents(UIEventBuilder events) {
        // Quest item configuration
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#QuestItemEnabledCheckbox",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#QuestItemSlotSlider",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#GiveOnJoinCheckbox",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#GiveDelaySlider",
            createPlayerEventData(),
            false
        );

        // Quest item ID field
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#QuestItemIdField",
            EventData.of("@QuestItemId", "#QuestItemIdField.Value"),
            false
        );

        // HUD configuration
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudEnabledCheckbox",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#ShowOnJoinCheckbox",
            createPlayerEventData(),
            false
        );

        // Unlike the snapshot bindings, this dropdown sends only "@HudPosition" with no Action, so
        // it reaches handleValueChanged rather than handleAction.
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudPositionDropdown",
            EventData.of("@HudPosition", "#HudPositionDropdown.Value")
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#MaxTrackedSlider",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#MaxDisplayedQuestsSlider",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#MaxDisplayedObjectivesSlider",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#AutoUntrackCheckbox",
            createPlayerEventData(),
            false
        );

        // This selector has no "Checkbox" suffix; the same string appears in createPlayerEventData
        // and buildTab, and all three must stay in step.
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#DefaultShowEmptyState",
            createPlayerEventData(),
            false
        );

        // Notification configuration
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#NotifEnabledCheckbox",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#NotifShowProgressCheckbox",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#NotifProgressThresholdSlider",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#NotifBroadcastCheckbox",
            createPlayerEventData(),
            false
        );

        // Position preset
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#PositionPresetDropdown",
            EventData.of("@PositionPreset", "#PositionPresetDropdown.Value")
        );

        // Block tracker
        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#BlockTrackerEnabledCheckbox",
            createPlayerEventData(),
            false
        );

        events.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#BlockTrackerExpirySlider",
            createPlayerEventData(),
            false
        );
    }

    /**
     * Copies the working copy into the controls, one section per config block; a section whose
     * block is null is skipped and its controls keep whatever they showed before.
     */
    @Override
    public void buildTab(UICommandBuilder ui) {
        // Reads from the admin service's working copy, not the saved config, so unsaved edits
        // appear when the tab is rebuilt; with no working copy nothing is written.
        QuestConfig.ConfigData data = adminService.getWorkingCopy();
        if (data == null) return;

        // Quest item configuration
        if (data.questItem != null) {
            ui.set("#QuestItemEnabledCheckbox.Value", data.questItem.enabled);
            // A null item ID is shown as "QuestBook" in the field; the config itself is not
            // changed by this.
            ui.set("#QuestItemIdField.Value", data.questItem.itemId != null ? data.questItem.itemId : "QuestBook");
            ui.set("#QuestItemSlotSlider.Value", data.questItem.hotbarSlot);
            ui.set("#QuestItemSlotLabel.Text", String.valueOf(data.questItem.hotbarSlot));
            ui.set("#GiveOnJoinCheckbox.Value", data.questItem.giveOnJoin);
            ui.set("#GiveDelaySlider.Value", data.questItem.giveDelay);
            // Labels mirror the slider values with a unit, e.g. a giveDelay of 500 is shown as
            // "500ms".
            ui.set("#GiveDelayLabel.Text", data.questItem.giveDelay + "ms");
        }

        // HUD configuration
        if (data.questTracker != null) {
            ui.set("#HudEnabledCheckbox.Value", data.questTracker.enabled);
            ui.set("#ShowOnJoinCheckbox.Value", data.questTracker.showOnJoin);

            // Initialize dropdowns once
            if (!state.initializedDropdownTabs.contains("player_hud")) {
                // The entry list is sent only on the first build for this page state; the
                // "player_hud" key in state.initializedDropdownTabs marks that, so later rebuilds
                // send only the selected value.
                ui.set("#HudPositionDropdown.Entries", createHudPositionDropdownEntries());
                state.initializedDropdownTabs.add("player_hud");
            }
            // A null position is shown as "right", which is one of the two entry values from
            // createHudPositionDropdownEntries.
            ui.set("#HudPositionDropdown.Value", data.questTracker.position != null ? data.questTracker.position : "right");

            ui.set("#MaxTrackedSlider.Value", data.questTracker.maxTrackedQuests);
            ui.set("#MaxTrackedLabel.Text", String.valueOf(data.questTracker.maxTrackedQuests));
            ui.set("#MaxDisplayedQuestsSlider.Value", data.questTracker.maxDisplayedQuests);
            ui.set("#MaxDisplayedQuestsLabel.Text", String.valueOf(data.questTracker.maxDisplayedQuests));
            ui.set("#MaxDisplayedObjectivesSlider.Value", data.questTracker.maxDisplayedObjectives);
            ui.set("#MaxDisplayedObjectivesLabel.Text", String.valueOf(data.questTracker.maxDisplayedObjectives));
            ui.set("#AutoUntrackCheckbox.Value", data.questTracker.autoUntrackCompleted);
            ui.set("#DefaultShowEmptyState.Value", data.questTracker.defaultShowEmptyState);
        }

        // Notification configuration
        if (data.notifications != null) {
            ui.set("#NotifEnabledCheckbox.Value", data.notifications.enabled);
            ui.set("#NotifShowProgressCheckbox.Value", data.notifications.showProgress);
            ui.set("#NotifProgressThresholdSlider.Value", data.notifications.progressThreshold);
            // A progressThreshold of 75 is shown as "75%".
            ui.set("#NotifProgressThresholdLabel.Text", data.notifications.progressThreshold + "%");
            ui.set("#NotifBroadcastCheckbox.Value", data.notifications.broadcastCompletion);
        }

        // Position preset
        if (data.questTracker != null) {
            // Uses its own key, separate from "player_hud", so each dropdown's entries are sent
            // once, independently of the other.
            if (!state.initializedDropdownTabs.contains("player_position_preset")) {
                ui.set("#PositionPresetDropdown.Entries", createPositionPresetDropdownEntries());
                state.initializedDropdownTabs.add("player_position_preset");
            }
            // A null preset is shown as "top_right", one of the values from
            // createPositionPresetDropdownEntries.
            ui.set("#PositionPresetDropdown.Value", data.questTracker.defaultPositionPreset != null ? data.questTracker.defaultPositionPreset : "top_right");
        }

        // Block tracker
        if (data.placedBlockTracker != null) {
            ui.set("#BlockTrackerEnabledCheckbox.Value", data.placedBlockTracker.enabled);
            ui.set("#BlockTrackerExpirySlider.Value", data.placedBlockTracker.expiryMinutes);
            // An expiryMinutes of 30 is shown as "30 min".
            ui.set("#BlockTrackerExpiryLabel.Text", data.placedBlockTracker.expiryMinutes + " min");
        }
    }

    /**
     * Claims only the "update_player" action sent by the snapshot bindings and returns false for
     * anything else, so the caller can try other handlers.
     */
    @Override
    public boolean handleAction(AdminPageEventData data) {
        if ("update_player".equals(data.action)) {
            updatePlayerSettings(data);
            return true;
        }
        return false;
    }

    /**
     * Handles the three single-value events; the first non-null field among hudPosition,
     * questItemId and positionPreset decides the branch, and true is returned for that field even
     * when the config block is null and nothing is stored.
     */
    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        // HUD position changed
        if (data.hudPosition != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            // The working copy is written and marked dirty only when the value actually differs,
            // so re-selecting the current entry does not count as an edit.
            if (wc.questTracker != null && !data.hudPosition.equals(wc.questTracker.position)) {
                wc.questTracker.position = data.hudPosition;
                state.markDirty();
            }
            // The label refresh runs whether or not the value changed.
            context.updateLabelsOnly();
            return true;
        }

        // Quest item ID changed
        if (data.questItemId != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (wc.questItem != null && !data.questItemId.equals(wc.questItem.itemId)) {
                wc.questItem.itemId = data.questItemId;
                state.markDirty();
            }
            // No label refresh follows here, since updateLabels has no label for the item ID.
            return true;
        }

        // Position preset changed
        if (data.positionPreset != null) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (wc.questTracker != null && !data.positionPreset.equals(wc.questTracker.defaultPositionPreset)) {
                wc.questTracker.defaultPositionPreset = data.positionPreset;
                state.markDirty();
            }
            context.updateLabelsOnly();
            return true;
        }

        return false;
    }

    /**
     * Rewrites only the text labels beside the sliders, using the same formats as buildTab, and
     * leaves control values and dropdown entries alone; the Value fields already hold what the
     * user set.
     */
    public void updateLabels(UICommandBuilder ui) {
        QuestConfig.ConfigData data = adminService.getWorkingCopy();
        if (data == null) return;

        // Quest item
        if (data.questItem != null) {
            ui.set("#QuestItemSlotLabel.Text", String.valueOf(data.questItem.hotbarSlot));
            ui.set("#GiveDelayLabel.Text", data.questItem.giveDelay + "ms");
        }

        // HUD
        if (data.questTracker != null) {
            ui.set("#MaxTrackedLabel.Text", String.valueOf(data.questTracker.maxTrackedQuests));
            ui.set("#MaxDisplayedQuestsLabel.Text", String.valueOf(data.questTracker.maxDisplayedQuests));
            ui.set("#MaxDisplayedObjectivesLabel.Text", String.valueOf(data.questTracker.maxDisplayedObjectives));
        }

        // Notifications
        if (data.notifications != null) {
            ui.set("#NotifProgressThresholdLabel.Text", data.notifications.progressThreshold + "%");
        }

        // Block tracker
        if (data.placedBlockTracker != null) {
            ui.set("#BlockTrackerExpiryLabel.Text", data.placedBlockTracker.expiryMinutes + " min");
        }
    }

    // ==================== PRIVATE HELPERS ====================

    private void updatePlayerSettings(AdminPageEventData data) {
        // Copies each non-null field of the snapshot into the working copy; a null field leaves
        // the stored value as it was.
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();

        // Quest Item
        if (data.questItemEnabled != null) wc.questItem.enabled = data.questItemEnabled;
        // An empty item ID is ignored, so clearing the field keeps the previous ID rather than
        // storing "".
        if (data.questItemId != null && !data.questItemId.isEmpty()) wc.questItem.itemId = data.questItemId;
        if (data.questItemSlot != null) wc.questItem.hotbarSlot = data.questItemSlot;
        if (data.giveOnJoin != null) wc.questItem.giveOnJoin = data.giveOnJoin;
        if (data.giveDelay != null) wc.questItem.giveDelay = data.giveDelay;

        // HUD
        if (data.hudEnabled != null) wc.questTracker.enabled = data.hudEnabled;
        if (data.showOnJoin != null) wc.questTracker.showOnJoin = data.showOnJoin;
        if (data.hudPosition != null) wc.questTracker.position = data.hudPosition;
        if (data.maxTracked != null) wc.questTracker.maxTrackedQuests = data.maxTracked;
        if (data.maxDisplayedQuests != null) wc.questTracker.maxDisplayedQuests = data.maxDisplayedQuests;
        if (data.maxDisplayedObjectives != null) wc.questTracker.maxDisplayedObjectives = data.maxDisplayedObjectives;
        if (data.autoUntrack != null) wc.questTracker.autoUntrackCompleted = data.autoUntrack;
        if (data.defaultShowEmptyState != null) wc.questTracker.defaultShowEmptyState = data.defaultShowEmptyState;

        // Notifications
        if (data.notifEnabled != null) wc.notifications.enabled = data.notifEnabled;
        if (data.notifShowProgress != null) wc.notifications.showProgress = data.notifShowProgress;
        // The threshold is clamped to 1..100 before storing, e.g. 150 becomes 100 and 0 becomes 1.
        if (data.notifProgressThreshold != null) wc.notifications.progressThreshold = Math.max(1, Math.min(100, data.notifProgressThreshold.intValue()));
        if (data.notifBroadcast != null) wc.notifications.broadcastCompletion = data.notifBroadcast;

        // Block Tracker
        if (data.blockTrackerEnabled != null && wc.placedBlockTracker != null) {
            // The block tracker and the position preset are only written when their config blocks
            // exist.
            wc.placedBlockTracker.enabled = data.blockTrackerEnabled;
        }
        if (data.blockTrackerExpiry != null && wc.placedBlockTracker != null) {
            wc.placedBlockTracker.expiryMinutes = data.blockTrackerExpiry;
        }

        // Position preset
        if (data.positionPreset != null && wc.questTracker != null) {
            wc.questTracker.defaultPositionPreset = data.positionPreset;
        }

        // The state is marked dirty on every snapshot, even one that matches what is stored, and
        // the labels are refreshed to show the new values.
        state.markDirty();
        context.updateLabelsOnly();
    }

    /**
     * Maps each "@" key to a control selector's Value; these keys are what fill the fields of
     * AdminPageEventData read in updatePlayerSettings, and "Action" routes the event to
     * handleAction.
     */
    private EventData createPlayerEventData() {
        return new EventData()
            .append("Action", "update_player")
            .append("@QuestItemEnabled", "#QuestItemEnabledCheckbox.Value")
            .append("@QuestItemId", "#QuestItemIdField.Value")
            .append("@QuestItemSlot", "#QuestItemSlotSlider.Value")
            .append("@GiveOnJoin", "#GiveOnJoinCheckbox.Value")
            .append("@GiveDelay", "#GiveDelaySlider.Value")
            .append("@HudEnabled", "#HudEnabledCheckbox.Value")
            .append("@ShowOnJoin", "#ShowOnJoinCheckbox.Value")
            .append("@HudPosition", "#HudPositionDropdown.Value")
            .append("@MaxTracked", "#MaxTrackedSlider.Value")
            .append("@MaxDisplayedQuests", "#MaxDisplayedQuestsSlider.Value")
            .append("@MaxDisplayedObjectives", "#MaxDisplayedObjectivesSlider.Value")
            .append("@AutoUntrack", "#AutoUntrackCheckbox.Value")
            .append("@DefaultShowEmptyState", "#DefaultShowEmptyState.Value")
            .append("@NotifEnabled", "#NotifEnabledCheckbox.Value")
            .append("@NotifShowProgress", "#NotifShowProgressCheckbox.Value")
            .append("@NotifProgressThreshold", "#NotifProgressThresholdSlider.Value")
            .append("@NotifBroadcast", "#NotifBroadcastCheckbox.Value")
            .append("@PositionPreset", "#PositionPresetDropdown.Value")
            .append("@BlockTrackerEnabled", "#BlockTrackerEnabledCheckbox.Value")
            .append("@BlockTrackerExpiry", "#BlockTrackerExpirySlider.Value");
    }

    /**
     * Labels come from i18n keys, while the values "left" and "right" are what gets stored in
     * questTracker.position.
     */
    private List<DropdownEntryInfo> createHudPositionDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.dropdown.left")), "left"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.dropdown.right")), "right"));
        return entries;
    }

    /**
     * Labels here are fixed English text; the snake_case values are what gets stored in
     * defaultPositionPreset.
     */
    private List<DropdownEntryInfo> createPositionPresetDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Top Left"), "top_left"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Top Right"), "top_right"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Bottom Left"), "bottom_left"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Bottom Right"), "bottom_right"));
        return entries;
    }
}
