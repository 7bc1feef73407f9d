/*
 * Edits the tier, reroll and streak settings of the admin page's working copy, which comes from
 * AdminConfigService rather than the live config. bindEvents ties each control to an action
 * string. handleAction sends those actions to private helpers that change the working copy or the
 * shared AdminPageState, mark it dirty and then ask the context to redraw. buildTab and the two
 * overlay builders read the working copy and the state back into widget values, so each change
 * shows on the next refresh. Deleting takes two steps: the delete action only raises a
 * confirmation flag, and confirmDeleteTier or confirmDeleteMilestone then removes the entry. Tier
 * display names are staged per language in tierEditNames, which editTier fills, the localization
 * editor reads and writes through getLocEditorSource and applyLocEditorValues, and saveTierEdit
 * writes out.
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
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.AdminConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handler for the Systems tab in AdminPage.
 *
 * Handles: Tier System, Reroll System, and Streak System settings.
 */
public class SystemsTabHandler extends AdminTabHandler {

    /**
     * Named logger whose only use is the warning buildTab logs when there is no working copy.
     */
    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Systems");

    // Tier edit name fields (one per language)
    private String[] tierEditNames = new String[AdminPageState.MAX_LANG_SLOTS];

    /**
     * Hands every collaborator to the base handler; adminService, state and context are then used
     * below as inherited fields.
     */
    public SystemsTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                             AdminPageState state, AdminPageContext context) {
        super(plugin, adminService, state, context);
    }

    /**
     * Every checkbox and slider of the three systems uses the same createSystemsEventData payload,
     * so any single change sends all ten current values. Buttons send only an action name and rely
     * on the selection held in AdminPageState.
     */
    @Override
    public void bindEvents(UIEventBuilder events) {
        // Tier settings
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#TierEnabledCheckbox", createSystemsEventData(), false);

        // Tier list buttons
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#AddTierButton", EventData.of("Action", "add_tier"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#EditTierButton", EventData.of("Action", "edit_tier"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#DeleteTierButton", EventData.of("Action", "delete_tier"), false);

        // Tier entry buttons (up to 10)
        for (int i = 0; i < 10; i++) {
            // Ten row slots are bound whether or not that many tiers exist, and buildTab hides the
            // unused ones. The row index travels in the action suffix, for example select_tier_3,
            // and handleAction parses it back out.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                "#TierList #TierEntry" + i, EventData.of("Action", "select_tier_" + i), false);
        }

        // Tier edit overlay
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#TierEditSave", createTierEditEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#TierEditCancel", EventData.of("Action", "tier_edit_cancel"), false);

        // Tier localization editor
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#TierLocEditNameBtn", EventData.of("Action", "tier_loc_name"), false);

        // Slider live labels
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#TierEditWeight",
            new EventData().append("Action", "tier_edit_weight_change")
                .append("@TierEditWeight", "#TierEditWeight.Value")
                .append("@TierEditMultiplier", "#TierEditMultiplier.Value"), false);
        // Each slider sends both slider values, so the handler can redraw both labels from one
        // event instead of falling back to the stored tier value for the other one.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#TierEditMultiplier",
            new EventData().append("Action", "tier_edit_multiplier_change")
                .append("@TierEditWeight", "#TierEditWeight.Value")
                .append("@TierEditMultiplier", "#TierEditMultiplier.Value"), false);

        // Reroll settings
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#RerollEnabledCheckbox", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#FreeRerollsSlider", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#RerollCostSlider", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#MaxRerollsSlider", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#AllowRerollStartedCheckbox", createSystemsEventData(), false);

        // Streak settings
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#StreakEnabledCheckbox", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#StreakCumulativeCheckbox", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#StreakGracePeriodSlider", createSystemsEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#StreakGraceWindowSlider", createSystemsEventData(), false);

        // Milestone entry buttons (up to 10)
        for (int i = 0; i < 10; i++) {
            // Milestone rows follow the same ten-slot scheme as tier rows, with the index carried
            // in the select_milestone_ suffix.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                "#MilestoneEntry" + i, EventData.of("Action", "select_milestone_" + i), false);
        }
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#AddMilestoneButton", EventData.of("Action", "add_milestone"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#EditMilestoneButton", EventData.of("Action", "edit_milestone"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#DeleteMilestoneButton", EventData.of("Action", "delete_milestone"), false);
        // Only the fields that arrive non-null overwrite the selected milestone in
        // saveMilestoneEdit.
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#MilestoneEditSave",
            new EventData().append("Action", "milestone_edit_save")
                .append("@MilestoneEditDays", "#MilestoneEditDays.Value")
                .append("@MilestoneEditLootbag", "#MilestoneEditLootbag.Value")
                .append("@MilestoneEditTier", "#MilestoneEditTier.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#MilestoneEditCancel", EventData.of("Action", "milestone_edit_cancel"), false);
    }

    /**
     * Copies the working copy into widget values. A section whose config block is null is skipped,
     * so its widgets keep whatever they showed before.
     */
    @Override
    public void buildTab(UICommandBuilder ui) {
        QuestConfig.ConfigData data = adminService.getWorkingCopy();
        // Returning here, before any set call, leaves the whole tab unchanged.
        if (data == null) {
            LOGGER.warning("Working copy is null in buildSystemsTab");
            return;
        }

        // Tier System
        if (data.tierSystem != null) {
            ui.set("#TierEnabledCheckbox.Value", data.tierSystem.enabled);

            List<TierDefinition> tiers = data.tierSystem.tiers;
            if (tiers != null) {
                // There are exactly ten rows. A list longer than ten shows only its first ten
                // tiers, and rows past the end of the list are hidden so that a removed tier
                // leaves no visible row behind.
                for (int i = 0; i < 10; i++) {
                    String prefix = "#TierList #TierEntry" + i;
                    if (i < tiers.size()) {
                        TierDefinition tier = tiers.get(i);
                        ui.set(prefix + ".Visible", true);
                        // The tier_ + index fallback only affects the display and is never written
                        // back to the tier.
                        ui.set(prefix + " #TierId.Text", tier.getId() != null ? tier.getId() : "tier_" + i);
                        ui.set(prefix + " #TierDifficulty.Text", tier.getDifficulty() != null ? tier.getDifficulty() : "N/A");
                        // A weight of 25 is shown as W:25, and a multiplier of 1.5 as 1.5x.
                        ui.set(prefix + " #TierWeight.Text", "W:" + tier.getWeight());
                        ui.set(prefix + " #TierMultiplier.Text", tier.getMultiplier() + "x");
                        boolean isSelected = (i == state.selectedTierIndex);
                        // The selected row gets the brighter background; a selectedTierIndex of -1
                        // matches no row.
                        ui.set(prefix + ".Background", isSelected ? "#2a4a6a" : "#1a253580");
                    } else {
                        ui.set(prefix + ".Visible", false);
                    }
                }
            }

            // Edit and Delete show only while a tier is selected, and this runs even when the tier
            // list is null.
            ui.set("#EditTierButton.Visible", state.selectedTierIndex >= 0);
            ui.set("#DeleteTierButton.Visible", state.selectedTierIndex >= 0);
        }

        // Reroll System
        if (data.reroll != null) {
            ui.set("#RerollEnabledCheckbox.Value", data.reroll.enabled);
            ui.set("#FreeRerollsSlider.Value", data.reroll.freeRerollsPerDay);
            ui.set("#RerollCostSlider.Value", data.reroll.paidRerollCost);
            ui.set("#MaxRerollsSlider.Value", data.reroll.maxPaidRerollsPerDay);
            ui.set("#AllowRerollStartedCheckbox.Value", data.reroll.allowRerollStarted);
        }

        // Streak System
        if (data.streak != null) {
            ui.set("#StreakEnabledCheckbox.Value", data.streak.enabled);
            ui.set("#StreakCumulativeCheckbox.Value", data.streak.cumulative);
            // Grace period and grace window are written as raw slider values.
            ui.set("#StreakGracePeriodSlider.Value", data.streak.gracePeriodDays);
            ui.set("#StreakGraceWindowSlider.Value", data.streak.gracePeriodWindow);

            // Milestone list
            if (data.streak.milestones != null) {
                List<QuestConfig.StreakMilestone> milestones = data.streak.milestones;
                // Same ten-row rule as the tier list: extra milestones are not shown and unused
                // rows are hidden.
                for (int i = 0; i < 10; i++) {
                    String prefix = "#MilestoneEntry" + i;
                    if (i < milestones.size()) {
                        QuestConfig.StreakMilestone ms = milestones.get(i);
                        ui.set(prefix + ".Visible", true);
                        ui.set(prefix + " #MsDays.Text", String.valueOf(ms.days));
                        ui.set(prefix + " #MsLootbag.Text", ms.lootbagId != null ? ms.lootbagId : "-");
                        ui.set(prefix + " #MsTier.Text", ms.tier != null ? ms.tier : "-");
                        boolean isSelected = (i == state.selectedMilestoneIndex);
                        ui.set(prefix + ".Background", isSelected ? "#2a4a6a" : "#1a253580");
                    } else {
                        ui.set(prefix + ".Visible", false);
                    }
                }
                // Unlike the tier buttons, these two visibilities are refreshed only when the
                // milestone list exists.
                ui.set("#EditMilestoneButton.Visible", state.selectedMilestoneIndex >= 0);
                ui.set("#DeleteMilestoneButton.Visible", state.selectedMilestoneIndex >= 0);
            }
        }
    }

    /**
     * Compares the action against each known name in turn. It returns true when this tab used the
     * action, and false for a null or unknown action so the caller can route it elsewhere.
     */
    @Override
    public boolean handleAction(AdminPageEventData data) {
        String action = data.action;
        if (action == null) return false;

        // Systems settings (checkboxes, sliders)
        if ("update_systems".equals(action)) {
            updateSystemsSettings(data);
            return true;
        }

        // Tier selection
        if (action.startsWith("select_tier_")) {
            // For select_tier_7 the suffix gives index 7. A suffix that is not a number makes
            // parseInt throw NumberFormatException.
            int index = Integer.parseInt(action.substring("select_tier_".length()));
            selectTier(index);
            return true;
        }

        // Tier actions
        if ("add_tier".equals(action)) {
            addTier();
            return true;
        }

        if ("edit_tier".equals(action)) {
            editTier();
            return true;
        }

        if ("delete_tier".equals(action)) {
            deleteTier();
            return true;
        }

        // Tier edit modal
        if ("tier_edit_cancel".equals(action)) {
            // Cancel only closes the overlay. The staged names in tierEditNames remain, but
            // editTier clears and refills them the next time the overlay opens.
            state.editingTier = false;
            context.refreshUI();
            return true;
        }

        if ("tier_loc_name".equals(action)) {
            // Only records which localization editor to open (the tier name, field 0); no tier
            // data changes here.
            state.locEditorContext = "tier";
            state.locEditorFieldIndex = 0;
            context.refreshUI();
            return true;
        }

        if ("tier_edit_save".equals(action)) {
            saveTierEdit(data);
            return true;
        }

        if ("tier_edit_weight_change".equals(action) ||
            "tier_edit_multiplier_change".equals(action)) {
            // Slider moves only update the two labels; the selected tier in the working copy
            // changes on save, so cancelling the overlay leaves it untouched.
            List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
            if (state.selectedTierIndex >= 0 && tiers != null && state.selectedTierIndex < tiers.size()) {
                TierDefinition tier = tiers.get(state.selectedTierIndex);
                // A missing slider value falls back to the stored tier value, so a label always
                // has something to show.
                int weight = data.tierEditWeight != null ? data.tierEditWeight : tier.getWeight();
                // The multiplier slider works in tenths, so a slider value of 15 is shown as 1.5.
                // intValue() drops any fraction the client sends before the division.
                double multiplier = data.tierEditMultiplier != null
                        ? data.tierEditMultiplier.intValue() / 10.0 : tier.getMultiplier();
                // A fresh builder goes out through sendUpdate rather than refreshUI, so only these
                // two label texts are pushed to the client.
                UICommandBuilder ui = new UICommandBuilder();
                ui.set("#TierEditWeightLabel.Text", String.valueOf(weight));
                ui.set("#TierEditMultiplierLabel.Text", String.format("%.1fx", multiplier));
                context.sendUpdate(ui);
            }
            return true;
        }

        // Milestone actions
        if (action.startsWith("select_milestone_")) {
            // The index is stored as parsed; buildTab highlights the matching row, and
            // buildMilestoneEditorOverlay checks it against the list size before reading from it.
            int index = Integer.parseInt(action.substring("select_milestone_".length()));
            state.selectedMilestoneIndex = index;
            context.refreshUI();
            return true;
        }

        if ("add_milestone".equals(action)) {
            addMilestone();
            return true;
        }

        if ("edit_milestone".equals(action)) {
            if (state.selectedMilestoneIndex >= 0) {
                state.editingMilestone = true;
                context.refreshUI();
            } else {
                // With nothing selected, an empty update is sent instead of a full refresh.
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        if ("delete_milestone".equals(action)) {
            // The confirmation opens only when a milestone is selected, but the page refreshes
            // either way.
            if (state.selectedMilestoneIndex >= 0) {
                state.showingDeleteConfirm = true;
                state.deleteConfirmType = "milestone";
            }
            context.refreshUI();
            return true;
        }

        if ("milestone_edit_save".equals(action)) {
            saveMilestoneEdit(data);
            return true;
        }

        if ("milestone_edit_cancel".equals(action)) {
            state.editingMilestone = false;
            context.refreshUI();
            return true;
        }

        return false;
    }

    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        // Systems events are handled via "update_systems" action
        return false;
    }

    /**
     * An index outside the current list is ignored, with no state change and no refresh.
     */
    private void selectTier(int index) {
        List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
        if (index >= 0 && index < tiers.size()) {
            state.selectedTierIndex = index;
            context.refreshUI();
        }
    }

    /**
     * Appends a tier with fixed defaults and selects it, so Edit and Delete appear at once. Every
     * added tier starts with the id new_tier, so repeated adds share that id until one is edited.
     */
    private void addTier() {
        TierDefinition newTier = new TierDefinition();
        newTier.setId("new_tier");
        newTier.setDifficulty("normal");
        newTier.setColor("#FFFFFF");
        newTier.setMultiplier(1.0);
        newTier.setWeight(10);

        adminService.getWorkingCopy().tierSystem.tiers.add(newTier);
        // With three existing tiers, the new tier sits at index 3, which is size minus 1.
        state.selectedTierIndex = adminService.getWorkingCopy().tierSystem.tiers.size() - 1;
        state.markDirty();
        context.refreshUI();
    }

    /**
     * Loads the selected tier's names into tierEditNames before opening the overlay, so the
     * overlay's preview and the localization editor both start from the current names.
     */
    private void editTier() {
        if (state.selectedTierIndex >= 0) {
            // Initialize edit fields for current tier
            Arrays.fill(tierEditNames, "");
            List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
            if (tiers != null && state.selectedTierIndex < tiers.size()) {
                TierDefinition tier = tiers.get(state.selectedTierIndex);
                QuestI18n i18n = QuestI18n.getInstance();
                String tierNameKey = "tier." + tier.getId() + ".name";
                for (int idx = 0; idx < AdminPageState.LANGUAGES.length; idx++) {
                    String lang = AdminPageState.LANGUAGES[idx];
                    // A registry entry for the tier's name key takes precedence for every
                    // language. Otherwise the config name map is looked up by the first two
                    // characters of the language code, and a slot with neither stays empty.
                    if (i18n.has(tierNameKey)) {
                        String val = i18n.getForLanguage(tierNameKey, lang);
                        tierEditNames[idx] = val != null ? val : "";
                    } else if (tier.getName() != null) {
                        String shortLang = lang.substring(0, 2);
                        tierEditNames[idx] = tier.getName().getOrDefault(shortLang, "");
                    }
                }
            }
            // The overlay opens even when the index is past the end of the list; the overlay
            // builder then shows only its visibility.
            state.editingTier = true;
            context.refreshUI();
        }
    }

    /**
     * Applies the overlay values and the staged names to the selected tier. When the index is out
     * of range, nothing is applied, yet the overlay still closes and the page is marked dirty.
     */
    private void saveTierEdit(AdminPageEventData data) {
        List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
        if (state.selectedTierIndex >= 0 && state.selectedTierIndex < tiers.size()) {
            TierDefinition tier = tiers.get(state.selectedTierIndex);

            // Apply profile fields
            if (data.tierEditId != null && !data.tierEditId.isEmpty()) {
                // The id changes before the names are written, so translations land under the new
                // id's key; entries stored under the old key are not moved.
                tier.setId(data.tierEditId);
            }

            // Apply translated name to CustomTranslations (all languages)
            QuestI18n i18n = QuestI18n.getInstance();
            for (int i = 0; i < AdminPageState.LANGUAGES.length; i++) {
                // Empty slots are skipped, so leaving a language blank keeps any existing
                // translation for it.
                if (tierEditNames[i] != null && !tierEditNames[i].isEmpty()) {
                    i18n.setCustomTranslation(AdminPageState.LANGUAGES[i], "tier." + tier.getId() + ".name", tierEditNames[i]);
                }
            }

            // Also set English name in TierDefinition
            if (tierEditNames[0] != null && !tierEditNames[0].isEmpty()) {
                // Slot 0 replaces the whole config name map with a single en entry, dropping any
                // other languages the map held.
                Map<String, String> nameMap = new HashMap<>();
                nameMap.put("en", tierEditNames[0]);
                tier.setName(nameMap);
            }

            if (data.tierEditColor != null) {
                tier.setColor(data.tierEditColor);
            }
            if (data.tierEditDifficulty != null) {
                tier.setDifficulty(data.tierEditDifficulty);
            }
            if (data.tierEditWeight != null) {
                tier.setWeight(data.tierEditWeight);
            }
            if (data.tierEditMultiplier != null) {
                // The slider works in tenths: a value of 15 is stored as a multiplier of 1.5.
                tier.setMultiplier(data.tierEditMultiplier.intValue() / 10.0);
            }
        }
        state.editingTier = false;
        state.markDirty();
        context.refreshUI();
    }

    /**
     * Only raises the confirmation; confirmDeleteTier does the removal.
     */
    private void deleteTier() {
        if (state.selectedTierIndex >= 0) {
            state.showingDeleteConfirm = true;
            state.deleteConfirmType = "tier";
            context.refreshUI();
        }
    }

    /**
     * Confirm tier deletion.
     */
    public void confirmDeleteTier() {
        // Removes the selected tier and clears the selection, so the index cannot point at
        // whichever tier shifted into that slot. When the index is out of range nothing happens,
        // and the confirmation flag stays set.
        List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
        if (state.selectedTierIndex >= 0 && state.selectedTierIndex < tiers.size()) {
            tiers.remove(state.selectedTierIndex);
            state.selectedTierIndex = -1;
            state.editingTier = false;
            state.showingDeleteConfirm = false;
            state.deleteConfirmType = null;
            state.markDirty();
            context.refreshUI();
        }
    }

    /**
     * Build the tier edit overlay.
     */
    public void buildTierEditorOverlay(UICommandBuilder ui) {
        // Visibility is set on every call, so the overlay hides again once editingTier is false.
        ui.set("#TierEditorOverlay.Visible", state.editingTier);

        if (state.editingTier && state.selectedTierIndex >= 0) {
            List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
            if (tiers != null && state.selectedTierIndex < tiers.size()) {
                TierDefinition tier = tiers.get(state.selectedTierIndex);

                // Profile fields
                ui.set("#TierEditId.Value", tier.getId() != null ? tier.getId() : "");
                // The preview uses the staged name in slot 0, not the tier's stored name, so edits
                // made in the localization editor show before saving.
                String namePreview = (tierEditNames[0] != null && !tierEditNames[0].isEmpty())
                        ? tierEditNames[0] : "(not set)";
                ui.set("#TierLocNamePreview.Text", namePreview);
                ui.set("#TierEditColor.Value", tier.getColor() != null ? tier.getColor() : "#FFFFFF");
                // The same color string fills the text field and paints the preview swatch,
                // falling back to white.
                ui.set("#TierEditColorPreview.Background", tier.getColor() != null ? tier.getColor() : "#FFFFFF");

                // Difficulty dropdown
                ui.set("#TierEditDifficulty.Entries", createDifficultyDropdownEntries());
                ui.set("#TierEditDifficulty.Value", tier.getDifficulty() != null ? tier.getDifficulty() : "normal");

                // Weight slider
                ui.set("#TierEditWeight.Value", tier.getWeight());
                ui.set("#TierEditWeightLabel.Text", String.valueOf(tier.getWeight()));

                // Multiplier slider (stored as tenths, displayed as decimal)
                int multiplierInt = (int) (tier.getMultiplier() * 10);
                ui.set("#TierEditMultiplier.Value", multiplierInt);
                ui.set("#TierEditMultiplierLabel.Text", String.format("%.1fx", tier.getMultiplier()));
            }
        }
    }

    /**
     * Maps the five difficulty ids to fixed hex colors; null or any other id gives white.
     */
    public String getDifficultyColor(String difficulty) {
        if (difficulty == null) return "#FFFFFF";
        switch (difficulty) {
            case "easy": return "#4CAF50";
            case "normal": return "#8BC34A";
            case "medium": return "#FFC107";
            case "hard": return "#FF5722";
            case "legendary": return "#9C27B0";
            default: return "#FFFFFF";
        }
    }

    /**
     * Copies the list into a new ArrayList before adding, so the working copy gets a new list
     * object instead of having the old one changed. Without a streak block, the method returns
     * with nothing changed.
     */
    private void addMilestone() {
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();
        if (wc.streak == null) return;
        if (wc.streak.milestones == null) {
            wc.streak.milestones = new ArrayList<>();
        } else {
            wc.streak.milestones = new ArrayList<>(wc.streak.milestones);
        }
        QuestConfig.StreakMilestone newMs = new QuestConfig.StreakMilestone(1, "streak_reward_new", "bronze");
        wc.streak.milestones.add(newMs);
        // The new milestone is selected, so its Edit and Delete buttons show on refresh.
        state.selectedMilestoneIndex = wc.streak.milestones.size() - 1;
        state.markDirty();
        context.refreshUI();
    }

    /**
     * Delete the currently selected milestone.
     */
    private void deleteMilestone() {
        // Clears the confirmation first, so the dialog closes even when nothing gets removed.
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();
        state.showingDeleteConfirm = false;
        state.deleteConfirmType = null;
        if (wc.streak == null || wc.streak.milestones == null) {
            context.refreshUI();
            return;
        }
        if (state.selectedMilestoneIndex >= 0 && state.selectedMilestoneIndex < wc.streak.milestones.size()) {
            // As in addMilestone, the list is copied before remove(int) takes out the entry at the
            // selected index.
            wc.streak.milestones = new ArrayList<>(wc.streak.milestones);
            wc.streak.milestones.remove(state.selectedMilestoneIndex);
            state.selectedMilestoneIndex = -1;
            state.editingMilestone = false;
            state.markDirty();
        }
        context.refreshUI();
    }

    /**
     * When there is no valid selection, the overlay just closes, though the page is still marked
     * dirty.
     */
    private void saveMilestoneEdit(AdminPageEventData data) {
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();
        if (wc.streak == null || wc.streak.milestones == null ||
            state.selectedMilestoneIndex < 0 || state.selectedMilestoneIndex >= wc.streak.milestones.size()) {
            state.editingMilestone = false;
            state.markDirty();
            context.refreshUI();
            return;
        }
        QuestConfig.StreakMilestone ms = wc.streak.milestones.get(state.selectedMilestoneIndex);
        // A null field from the client leaves the milestone's old value in place.
        if (data.milestoneEditDays != null) ms.days = data.milestoneEditDays;
        if (data.milestoneEditLootbag != null) ms.lootbagId = data.milestoneEditLootbag;
        if (data.milestoneEditTier != null) ms.tier = data.milestoneEditTier;
        state.editingMilestone = false;
        state.markDirty();
        context.refreshUI();
    }

    /**
     * Build the milestone edit overlay.
     */
    public void buildMilestoneEditorOverlay(UICommandBuilder ui) {
        // Mirrors buildTierEditorOverlay: visibility is always set, and the fields are filled only
        // for a valid selection.
        ui.set("#MilestoneEditorOverlay.Visible", state.editingMilestone);
        if (state.editingMilestone && state.selectedMilestoneIndex >= 0) {
            QuestConfig.ConfigData wc = adminService.getWorkingCopy();
            if (wc.streak != null && wc.streak.milestones != null &&
                state.selectedMilestoneIndex < wc.streak.milestones.size()) {
                QuestConfig.StreakMilestone ms = wc.streak.milestones.get(state.selectedMilestoneIndex);
                ui.set("#MilestoneEditDays.Value", ms.days);
                ui.set("#MilestoneEditLootbag.Value", ms.lootbagId != null ? ms.lootbagId : "");
                // Tier dropdown with registered tiers
                ui.set("#MilestoneEditTier.Entries", createTierDropdownEntries());
                ui.set("#MilestoneEditTier.Value", ms.tier != null ? ms.tier : "");
            }
        }
    }

    /**
     * Confirm milestone deletion.
     */
    public void confirmDeleteMilestone() {
        // Delegates to deleteMilestone, which both removes the entry and closes the confirmation.
        deleteMilestone();
    }

    /**
     * Create dropdown entries for tier selection in milestone editor.
     */
    private List<DropdownEntryInfo> createTierDropdownEntries() {
        // Each entry's value is the tier id, so a milestone stores the id. The label comes from
        // the registry entry if one exists, otherwise from any one value of the config name map,
        // and otherwise from the id itself.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();
        if (wc.tierSystem != null && wc.tierSystem.tiers != null) {
            for (TierDefinition tier : wc.tierSystem.tiers) {
                String id = tier.getId() != null ? tier.getId() : "unknown";
                // Try i18n registry first, then config, then id as last resort
                String displayName = id;
                QuestI18n tierI18n = QuestI18n.getInstance();
                String tierNameKey = "tier." + id + ".name";
                if (tierI18n.has(tierNameKey)) {
                    displayName = tierI18n.get(tierNameKey);
                } else if (tier.getName() != null && !tier.getName().isEmpty()) {
                    // Use first available value
                    displayName = tier.getName().values().iterator().next();
                }
                // A tier with a null id is offered under the value unknown.
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(displayName), id));
            }
        }
        return entries;
    }

    // ========================================================================
    // Private Methods
    // ========================================================================

    private void updateSystemsSettings(AdminPageEventData data) {
        // Applies only the fields present in the payload. Unlike buildTab, it reads tierSystem,
        // reroll and streak without null checks, so all three blocks must exist in the working
        // copy.
        QuestConfig.ConfigData wc = adminService.getWorkingCopy();
        if (data.tierEnabled != null) wc.tierSystem.enabled = data.tierEnabled;
        if (data.rerollEnabled != null) wc.reroll.enabled = data.rerollEnabled;
        if (data.freeRerolls != null) wc.reroll.freeRerollsPerDay = data.freeRerolls;
        if (data.rerollCost != null) wc.reroll.paidRerollCost = data.rerollCost;
        if (data.maxRerolls != null) wc.reroll.maxPaidRerollsPerDay = data.maxRerolls;
        if (data.allowRerollStarted != null) wc.reroll.allowRerollStarted = data.allowRerollStarted;
        if (data.streakEnabled != null) wc.streak.enabled = data.streakEnabled;
        if (data.streakCumulative != null) wc.streak.cumulative = data.streakCumulative;
        if (data.streakGracePeriod != null) wc.streak.gracePeriodDays = data.streakGracePeriod;
        if (data.streakGraceWindow != null) wc.streak.gracePeriodWindow = data.streakGraceWindow;

        // The page is marked dirty even if every field came back null. updateLabelsOnly is used
        // instead of a full refreshUI.
        state.markDirty();
        context.updateLabelsOnly();
    }

    /**
     * Keys starting with @ name payload fields, and each value is the widget property whose
     * current value fills that field. The same payload shape is bound to all ten system controls.
     */
    private EventData createSystemsEventData() {
        return new EventData()
            .append("Action", "update_systems")
            .append("@TierEnabled", "#TierEnabledCheckbox.Value")
            .append("@RerollEnabled", "#RerollEnabledCheckbox.Value")
            .append("@FreeRerolls", "#FreeRerollsSlider.Value")
            .append("@RerollCost", "#RerollCostSlider.Value")
            .append("@MaxRerolls", "#MaxRerollsSlider.Value")
            .append("@AllowRerollStarted", "#AllowRerollStartedCheckbox.Value")
            .append("@StreakEnabled", "#StreakEnabledCheckbox.Value")
            .append("@StreakCumulative", "#StreakCumulativeCheckbox.Value")
            .append("@StreakGracePeriod", "#StreakGracePeriodSlider.Value")
            .append("@StreakGraceWindow", "#StreakGraceWindowSlider.Value");
    }

    /**
     * Labels are localized, but the values are the fixed ids that getDifficultyColor and addTier's
     * normal default rely on.
     */
    private List<DropdownEntryInfo> createDifficultyDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.diff.easy")), "easy"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.diff.normal")), "normal"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.diff.medium")), "medium"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.diff.hard")), "hard"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.diff.legendary")), "legendary"));
        return entries;
    }

    /**
     * Returns the field's own array rather than a copy, so whatever the caller writes goes
     * straight into the staged names.
     */
    public String[] getLocEditorSource() {
        return tierEditNames;
    }

    /**
     * Copies up to the shorter of the two lengths; null entries keep the current slot value, and
     * extra input values are ignored.
     */
    public void applyLocEditorValues(String[] values) {
        for (int i = 0; i < Math.min(values.length, tierEditNames.length); i++) {
            if (values[i] != null) tierEditNames[i] = values[i];
        }
    }

    /**
     * The save payload carries the profile fields only; the names come from tierEditNames, not
     * from the client.
     */
    private EventData createTierEditEventData() {
        return new EventData()
            .append("Action", "tier_edit_save")
            .append("@TierEditId", "#TierEditId.Value")
            .append("@TierEditColor", "#TierEditColor.Value")
            .append("@TierEditDifficulty", "#TierEditDifficulty.Value")
            .append("@TierEditWeight", "#TierEditWeight.Value")
            .append("@TierEditMultiplier", "#TierEditMultiplier.Value");
    }
}
