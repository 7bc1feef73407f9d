/*
 * Runs the quest-content admin tab: a paginated 12-row quest list filtered by view, type, chapter,
 * search and source, and an overlay editor for one quest with inline objective and reward lists.
 * Button events reach handleAction, and dropdown or text events reach handleValueChanged. Both
 * change the shared AdminPageState, then either request a full rebuild or send a small targeted
 * UICommandBuilder update. Opening the editor copies a quest into state, and saveQuestEdit
 * validates that copy, writes it onto the config, persists it and closes. A BrowsePanelHelper fed
 * by this class's loaders supplies pickers for objective targets and reward values.
 */
package com.draterel.quests.ui.admin;

import com.google.gson.Gson;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.data.GameDataProvider;
import com.draterel.core.lootbag.LootbagAdminService;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.ui.BrowsePanelHelper;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.AdminConfigService;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.ui.NpcProfileEditorPage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Content tab handler for the Admin Page.
 * Manages the quest browser with filtering, quest editor overlay with inline
 * objectives and rewards editing.
 */
public class ContentTabHandler extends AdminTabHandler {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Content");
    /**
     * Number of #ObjEntry rows that bindEvents binds and buildObjectivesEditor writes.
     * addObjective stops adding at this size, and rows beyond it are neither bound nor drawn.
     */
    private static final int MAX_OBJECTIVE_SLOTS = 10;
    /**
     * Number of #RewardEntry rows that bindEvents binds and buildRewardsEditor writes. addReward
     * stops adding at this size, and list positions past it have no row.
     */
    private static final int MAX_REWARD_SLOTS = 10;

    // Objective type keys and labels for the type dropdown
    // (filtered to exclude unsupported types)
    private static final Set<String> UNSUPPORTED_OBJ_TYPES = Set.of(
            "items_consumed", "chat_messages", "complete_hub_quests"
    );
    /**
     * Parallel to OBJ_TYPE_LABELS: index i of both arrays describes one objective type, and
     * createObjTypeDropdownEntries relies on that pairing when it builds the type dropdown.
     */
    private static final String[] OBJ_TYPE_KEYS;
    private static final String[] OBJ_TYPE_LABELS;
    static {
        // Filter supported types, map zones_discovered key → zone_discovered
        LinkedHashMap<String, String> types = new LinkedHashMap<>();
        // Provider entries named in UNSUPPORTED_OBJ_TYPES are dropped. The rest keep the order in
        // which the provider's map iterates, because a LinkedHashMap preserves insertion order.
        for (var entry : GameDataProvider.getObjectiveTypes().entrySet()) {
            if (UNSUPPORTED_OBJ_TYPES.contains(entry.getKey())) continue;
            // Renames one key but keeps its label: the provider key zones_discovered becomes the
            // dropdown value zone_discovered. buildObjModeDropdown maps it back before asking the
            // provider for target modes, and getContextFilterVisibility accepts both spellings.
            String key = "zones_discovered".equals(entry.getKey()) ? "zone_discovered" : entry.getKey();
            types.put(key, entry.getValue());
        }
        // The keySet and values of one LinkedHashMap iterate in the same insertion order, which
        // keeps OBJ_TYPE_KEYS[i] and OBJ_TYPE_LABELS[i] describing the same type.
        OBJ_TYPE_KEYS = types.keySet().toArray(new String[0]);
        OBJ_TYPE_LABELS = types.values().toArray(new String[0]);
    }
    // Mode keys — labels resolved at runtime via i18n (admin.obj.{key})
    private static final String[] MODE_KEYS = { "any", "block", "group", "item", "item_group", "npc", "npc_group", "zone", "interaction" };
    // Reward type keys — labels resolved at runtime via i18n (admin.rew.{key})
    private static final String[] REW_TYPE_KEYS = { "quest_tokens", "item", "mmo_xp", "rpg_xp", "endless_xp", "leveling_xp", "currency", "title", "achievement", "lootbag", "command" };

    /**
     * The helper receives loadBrowseItemsForHelper as its item loader, so its reloads call back
     * into this class and read the current objective mode or reward type at that moment.
     */
    private final BrowsePanelHelper browseHelper = new BrowsePanelHelper(this::loadBrowseItemsForHelper);

    public ContentTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                              AdminPageState state, AdminPageContext context) {
        super(plugin, adminService, state, context);
    }

    /** Exposes the shared browse panel helper. */
    public BrowsePanelHelper getBrowseHelper() {
        return browseHelper;
    }

    /**
     * Binds Content-tab-specific event handlers, including the browse panel events.
     */
    @Override
    public void bindEvents(UIEventBuilder events) {
        // Navigation
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestPrevButton", EventData.of("Action", "quest_prev"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestNextButton", EventData.of("Action", "quest_next"), false);

        // Open NPC Dialog Editor from Content tab
        events.addEventBinding(CustomUIEventBindingType.Activating, "#OpenNpcDialogsBtn",
            EventData.of("Action", "open_npc_dialogs"), false);

        // Quest actions
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NewQuestButton", EventData.of("Action", "new_quest"), false);
        // Edit, duplicate and delete are bound permanently. buildTab hides them while no quest is
        // selected, and the handlers still check selectedQuestId before acting.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#EditQuestButton", EventData.of("Action", "edit_quest"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#DuplicateQuestButton", EventData.of("Action", "duplicate_quest"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#DeleteQuestButton", EventData.of("Action", "delete_quest"), false);

        // Quest list entries
        for (int i = 0; i < 12; i++) {
            // Twelve rows matches the page size in buildTab and selectQuest. Each row sends
            // select_quest_<row>, which is a position on the current page rather than a quest id,
            // so selectQuest adds the page offset.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestList #QuestEntry" + i, EventData.of("Action", "select_quest_" + i), false);
        }

        // Quest type filter dropdown
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestTypeFilter",
            EventData.of("@QuestTypeFilter", "#QuestTypeFilter.Value"));

        // Content view selector dropdown (All Quests / Daily Pool / Weekly Pool / Storyline)
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ContentViewSelector",
            EventData.of("@ContentView", "#ContentViewSelector.Value"));

        // Chapter filter dropdown
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ChapterFilter",
            EventData.of("@ChapterFilterValue", "#ChapterFilter.Value"));

        // Quest search + source filter
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestSearchField",
            EventData.of("@QuestSearch", "#QuestSearchField.Value"), false);
        // The value is all, base or custom (createSourceFilterDropdownEntries).
        // getFilteredQuestIds turns any value other than all into a base test, so custom keeps
        // exactly the quests that isBaseQuest rejects.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestSourceFilter",
            EventData.of("@QuestSourceFilter", "#QuestSourceFilter.Value"));

        // Pool buttons
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddToPoolButton",
            EventData.of("Action", "add_to_pool"), false);
        // Remove acts on the pool the current view shows, while Add picks its pool from the quest
        // type filter; see addSelectedQuestToPool and removeSelectedQuestFromPool.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RemoveFromPoolButton",
            EventData.of("Action", "remove_from_pool"), false);

        // Export/Import
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ExportQuestsButton",
            EventData.of("Action", "export_quests"), false);
        // Import is followed by a reload of the admin working copy, and importQuests resets the
        // list to page 0 with no selection.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ImportQuestsButton",
            EventData.of("Action", "import_quests"), false);

        // Quest editor overlay buttons
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestEditorClose", EventData.of("Action", "quest_editor_close"), false);
        // Cancel shares the close action, so both hide the editor and leave the config exactly as
        // it was before the editor opened.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestEditCancel", EventData.of("Action", "quest_editor_close"), false);
        // The save button carries a snapshot of every editor field in one event, built by
        // createQuestEditEventData, so saveQuestEdit can read current values even if no per-field
        // change event arrived before the click.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestEditSave", createQuestEditEventData(), false);

        // Quest editor dropdowns
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditType",
            EventData.of("@QuestEditType", "#QuestEditType.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditCategory",
            EventData.of("@QuestEditCategory", "#QuestEditCategory.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditDifficulty",
            EventData.of("@QuestEditDifficulty", "#QuestEditDifficulty.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTier",
            EventData.of("@QuestEditTier", "#QuestEditTier.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditIcon",
            EventData.of("@QuestEditIcon", "#QuestEditIcon.Value"));

        // Quest editor ID field
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditId",
            EventData.of("@QuestEditId", "#QuestEditId.Value"), false);

        // Localization editor buttons for name/description
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestLocEditNameBtn",
            EventData.of("Action", "quest_loc_name"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#QuestLocEditDescBtn",
            EventData.of("Action", "quest_loc_desc"), false);

        // Story, trigger and prerequisite dropdowns/fields
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditChapter",
            EventData.of("@QuestEditChapter", "#QuestEditChapter.Value"));
        // A changed trigger type is answered with a targeted update of the trigger rows'
        // visibility, not a full rebuild; see handleValueChanged.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTriggerType",
            EventData.of("@QuestEditTriggerType", "#QuestEditTriggerType.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditPrevQuest",
            EventData.of("@QuestEditPrevQuest", "#QuestEditPrevQuest.Value"));
        // Text fields like this one push their value on change, so state holds the latest text
        // before Save is pressed.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditSetsFact",
            EventData.of("@QuestEditSetsFact", "#QuestEditSetsFact.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTriggerZone",
            EventData.of("@QuestEditTriggerZone", "#QuestEditTriggerZone.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTriggerNpc",
            EventData.of("@QuestEditTriggerNpc", "#QuestEditTriggerNpc.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTriggerItem",
            EventData.of("@QuestEditTriggerItem", "#QuestEditTriggerItem.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTriggerQuest",
            EventData.of("@QuestEditTriggerQuest", "#QuestEditTriggerQuest.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditTriggerCondition",
            EventData.of("@QuestEditTriggerCondition", "#QuestEditTriggerCondition.Value"), false);
        // Prerequisite fields hold free text. saveQuestEdit splits it on commas and trims each
        // part into a list.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditPrereqQuests",
            EventData.of("@QuestEditPrereqQuests", "#QuestEditPrereqQuests.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#QuestEditPrereqFacts",
            EventData.of("@QuestEditPrereqFacts", "#QuestEditPrereqFacts.Value"), false);

        // Edit NPC Profile (only visible when npc_interact trigger)
        events.addEventBinding(CustomUIEventBindingType.Activating, "#EditNpcProfileBtn",
            EventData.of("Action", "editNpcProfile"), false);

        // Edit NPC Dialog (open dialog editor from quest editor)
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NpcDialogEditBtn",
            EventData.of("Action", "editNpcDialog"), false);
        // Assign reads the text field's current value in the same event, so an NPC id typed just
        // before the click reaches handleAction as npcDialogNewId.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NpcDialogAssignBtn",
            new EventData().append("Action", "assignNpcDialog")
                           .append("@NpcDialogNewId", "#NpcDialogNewId.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#NpcDialogNewId",
            EventData.of("@NpcDialogNewId", "#NpcDialogNewId.Value"), false);

        // Objectives editor
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddObjectiveButton", EventData.of("Action", "add_objective"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#DeleteObjectiveButton", EventData.of("Action", "delete_objective"), false);

        // Objective list entries
        for (int i = 0; i < MAX_OBJECTIVE_SLOTS; i++) {
            // Row i sends select_objective_i, an index straight into state.editingObjectives,
            // because the objective list is not paged.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#ObjectiveList #ObjEntry" + i,
                EventData.of("Action", "select_objective_" + i), false);
        }

        // Objective editor dropdowns
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ObjTypeDropdown",
            EventData.of("@ObjTypeValue", "#ObjTypeDropdown.Value"));

        // Target mode dropdown
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ObjModeDropdown",
            EventData.of("@ObjModeValue", "#ObjModeDropdown.Value"));

        // Target value field (set "Any" or comma-separated values)
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ObjTargetValueField",
            new EventData().append("Action", "obj_target_value_submit")
                           .append("@ObjTargetValue", "#ObjTargetValueField.Value"), false);

        // Open browse panel in overlay (for searchable picker like Rewards)
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ObjBrowseBtn",
            EventData.of("Action", "open_browser_obj"), false);

        // Objective count slider
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ObjCountSlider",
            new EventData().append("Action", "objective_count_changed")
                           .append("@ObjCount", "#ObjCountSlider.Value"), false);

        // Rewards editor
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddRewardButton", EventData.of("Action", "add_reward"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#DeleteRewardButton", EventData.of("Action", "delete_reward"), false);

        // Reward list entries
        for (int i = 0; i < MAX_REWARD_SLOTS; i++) {
            // Row i sends select_reward_i, an index straight into state.editingRewards, because
            // the reward list is not paged.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#RewardList #RewardEntry" + i,
                EventData.of("Action", "select_reward_" + i), false);
        }

        // Reward editor dropdowns
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#RewTypeDropdown",
            EventData.of("@RewTypeValue", "#RewTypeDropdown.Value"));

        // Reward amount slider
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#RewardAmountSlider",
            new EventData().append("Action", "reward_amount_changed")
                           .append("@RewardAmount", "#RewardAmountSlider.Value"), false);
        // Submitted text goes through setRewardValue, which writes it to the field that matches
        // the reward's current type. Types without a value field ignore it.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#RewardValueField",
            new EventData().append("Action", "reward_value_submit")
                           .append("@RewardValue", "#RewardValueField.Value"), false);
        // Opens the shared browse panel aimed at rew_value, whose items come from
        // loadBrowseItemsForRewardContext for the selected reward's type.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RewBrowseBtn",
            EventData.of("Action", "open_browser_rew"), false);

        // Browse panel events
        browseHelper.bindEvents(events);
    }

    /**
     * Creates EventData for quest editor save (captures all editor field values).
     */
    private EventData createQuestEditEventData() {
        // Each @Key pairs an event field with the #Element.Value it captures. The keys mirror the
        // single-field bindings in bindEvents, so one event fills every editor field at once.
        EventData ed = new EventData()
            .append("Action", "quest_editor_save")
            .append("@QuestEditId", "#QuestEditId.Value")
            .append("@QuestEditType", "#QuestEditType.Value")
            .append("@QuestEditCategory", "#QuestEditCategory.Value")
            .append("@QuestEditDifficulty", "#QuestEditDifficulty.Value")
            .append("@QuestEditTier", "#QuestEditTier.Value")
            .append("@QuestEditIcon", "#QuestEditIcon.Value");
        // Story, trigger and prerequisite fields
        ed.append("@QuestEditChapter", "#QuestEditChapter.Value")
          .append("@QuestEditPrevQuest", "#QuestEditPrevQuest.Value")
          .append("@QuestEditSetsFact", "#QuestEditSetsFact.Value")
          .append("@QuestEditTriggerType", "#QuestEditTriggerType.Value")
          .append("@QuestEditTriggerZone", "#QuestEditTriggerZone.Value")
          .append("@QuestEditTriggerNpc", "#QuestEditTriggerNpc.Value")
          .append("@QuestEditTriggerItem", "#QuestEditTriggerItem.Value")
          .append("@QuestEditTriggerQuest", "#QuestEditTriggerQuest.Value")
          .append("@QuestEditTriggerCondition", "#QuestEditTriggerCondition.Value")
          .append("@QuestEditPrereqQuests", "#QuestEditPrereqQuests.Value")
          .append("@QuestEditPrereqFacts", "#QuestEditPrereqFacts.Value");
        return ed;
    }

    // ========================================
    // BUILD TAB
    // ========================================

    @Override
    public void buildTab(UICommandBuilder ui) {
        if (CoreAPI.isDebug()) LOGGER.info("buildContentTab: called");

        // Initialize dropdowns once per tab visit (not on every refresh)
        if (state.initializedDropdownTabs.add("content")) {
            // These entry lists are built from the chapter list as it stands at this moment, so
            // chapters added later do not appear in the filter while the content key stays in
            // initializedDropdownTabs.
            ui.set("#ContentViewSelector.Entries", createContentViewDropdownEntries());
            ui.set("#QuestTypeFilter.Entries", createQuestTypeDropdownEntries());
            ui.set("#ChapterFilter.Entries", createChapterFilterDropdownEntries());
        }
        // Initialize source filter dropdown once
        if (state.initializedDropdownTabs.contains("content") && !state.initializedDropdownTabs.contains("content_source")) {
            // A separate content_source key means these entries are sent on the first build in
            // which content is already marked, and not again while both keys remain.
            state.initializedDropdownTabs.add("content_source");
            ui.set("#QuestSourceFilter.Entries", createSourceFilterDropdownEntries());
        }
        ui.set("#ContentViewSelector.Value", state.contentView != null ? state.contentView : "all");

        // Update view label
        QuestI18n i18n = i18n();
        boolean isStorylineView = "storyline".equals(state.contentView);
        String viewLabel;
        // Any contentView other than the three named values, null included, gets the storyline
        // label.
        if ("all".equals(state.contentView)) viewLabel = i18n.get("admin.view.quests");
        else if ("daily_pool".equals(state.contentView)) viewLabel = i18n.get("admin.view.daily_pool");
        else if ("weekly_pool".equals(state.contentView)) viewLabel = i18n.get("admin.view.weekly_pool");
        else viewLabel = i18n.get("admin.view.storyline");
        ui.set("#ContentViewLabel.Text", viewLabel);

        // Show/hide filter dropdowns based on view
        ui.set("#QuestTypeFilter.Visible", "all".equals(state.contentView));
        // At most one filter dropdown is visible: the type filter in the all-quests view and the
        // chapter filter in storyline. Pool views show neither.
        ui.set("#ChapterFilter.Visible", isStorylineView);
        ui.set("#QuestTypeFilter.Value", state.questTypeFilter != null ? state.questTypeFilter : "all");
        ui.set("#QuestSourceFilter.Value", state.questSourceFilter != null ? state.questSourceFilter : "all");
        ui.set("#QuestSearchField.Value", state.questSearchFilter != null ? state.questSearchFilter : "");
        if (isStorylineView) {
            ui.set("#ChapterFilter.Value", state.chapterFilter != null ? state.chapterFilter : "all");
        }

        // Get filtered quest IDs
        List<String> questIds = getFilteredQuestIds();
        // With 25 matching quests, ceil(25 / 12.0) gives 3 pages. Math.max keeps an empty list at
        // one page, so the label reads page 1 of 1 rather than of 0.
        int totalPages = Math.max(1, (int) Math.ceil(questIds.size() / 12.0));
        int startIndex = state.questListPage * 12;

        // Build quest entries
        for (int i = 0; i < 12; i++) {
            String prefix = "#QuestList #QuestEntry" + i;
            // Page index 2 starts at 24. With 25 quests, row 0 shows list index 24 and rows 1 to
            // 11 fall past the end.
            int actualIndex = startIndex + i;

            // Rows whose index is past the list end are hidden, so a page beyond the last one
            // renders with no visible rows.
            if (actualIndex < questIds.size()) {
                String questId = questIds.get(actualIndex);
                QuestDefinition quest = config.getQuestById(questId);

                ui.set(prefix + ".Visible", true);
                ui.set(prefix + " #QuestId.Text", questId != null ? questId : "?");

                // Type column: In storyline mode show chapter number, otherwise show quest type
                String questType = (quest != null && quest.getType() != null) ? quest.getType() : "?";
                if (isStorylineView) {
                    // Find which chapter this quest belongs to
                    String chapterLabel = "\u2014"; // em dash
                    // Linear scan over all chapters for each visible row. The first chapter that
                    // lists the quest supplies its order number, and a quest in no chapter keeps
                    // the em dash.
                    for (Chapter ch : config.getChapters()) {
                        if (ch.getQuests().contains(questId)) {
                            chapterLabel = "Ch." + ch.getOrder();
                            break;
                        }
                    }
                    ui.set(prefix + " #QuestType.Text", chapterLabel);
                } else {
                    ui.set(prefix + " #QuestType.Text", questType);
                }

                // Rows show the en-US name and fall back to the id. Other languages are not
                // consulted for the list.
                String questName = (quest != null && quest.getName("en-US") != null) ? quest.getName("en-US") : questId;
                ui.set(prefix + " #QuestName.Text", questName != null ? questName : "Unknown");

                String sourceLabel = config.getQuestSourceLabel(questId);
                boolean isBase = config.isBaseQuest(questId);
                // A quest counts as additional only when it is not a base quest and has a source
                // file. Any other non-base quest takes the custom color.
                boolean isAdditional = !isBase && quest != null && quest.getSourceFile() != null;
                // Color-code: Blue (base), Orange (additional), Green (custom)
                String sourceColor = isBase ? "#5a7a9c" : isAdditional ? "#ffaa44" : "#44ff44";
                ui.set(prefix + " #QuestSource.Text", sourceLabel);
                // The background is the source color with 30 appended, making an eight-digit hex
                // string such as #ffaa4430 for an additional quest.
                ui.set(prefix + " #QuestSource.Background", sourceColor + "30");

                String diffDisplay = getDifficultyDisplay(quest);
                ui.set(prefix + " #QuestDifficulty.Text", diffDisplay);

                ui.set(prefix + " #QuestRewards.Text", getRewardSummary(quest));

                // The highlight is recomputed on each build, so a selectedQuestId that is not on
                // this page highlights no row.
                boolean isSelected = questId != null && questId.equals(state.selectedQuestId);
                ui.set(prefix + ".Background", isSelected ? "#2a4a6a" : "#1a253580");
            } else {
                ui.set(prefix + ".Visible", false);
            }
        }

        // Page info and navigation
        ui.set("#QuestPageInfo.Text", i18n().get("admin.page", state.questListPage + 1, totalPages));
        ui.set("#QuestPrevButton.Visible", state.questListPage > 0);
        // Next is hidden on the last page. That is the only upper bound on questListPage, because
        // quest_next just increments it.
        ui.set("#QuestNextButton.Visible", state.questListPage < totalPages - 1);

        // Edit/Duplicate/Delete buttons — only visible when quest selected
        ui.set("#EditQuestButton.Visible", state.selectedQuestId != null);
        ui.set("#DuplicateQuestButton.Visible", state.selectedQuestId != null);
        ui.set("#DeleteQuestButton.Visible", state.selectedQuestId != null);

        // Show pool buttons based on current view
        boolean isPoolView = "daily_pool".equals(state.contentView) || "weekly_pool".equals(state.contentView);
        // Add appears only in the all-quests view and Remove only in a pool view. Both also need a
        // selected quest.
        ui.set("#AddToPoolButton.Visible", state.selectedQuestId != null && "all".equals(state.contentView));
        ui.set("#RemoveFromPoolButton.Visible", state.selectedQuestId != null && isPoolView);

        if (CoreAPI.isDebug()) LOGGER.info("buildContentTab: completed, showing " + Math.min(12, questIds.size() - startIndex) + " quests");
    }

    // ========================================
    // HANDLE ACTION
    // ========================================

    @Override
    public boolean handleAction(AdminPageEventData data) {
        // Actions are tested in a fixed order, and the first match returns true. Row actions with
        // a numeric suffix are matched by prefix before the exact names below.
        String action = data.action;

        // Quest selection
        if (action.startsWith("select_quest_")) {
            // 13 is the length of select_quest_, so select_quest_7 parses to row 7. A non-numeric
            // suffix would make Integer.parseInt throw NumberFormatException.
            int index = Integer.parseInt(action.substring(13));
            selectQuest(index);
            return true;
        }

        // Page navigation
        if ("quest_prev".equals(action)) {
            // Clamped at zero, so Prev on the first page just rebuilds the same page.
            state.questListPage = Math.max(0, state.questListPage - 1);
            context.refreshUI();
            return true;
        }
        if ("quest_next".equals(action)) {
            // There is no upper clamp here. buildTab hides the Next button on the last page.
            state.questListPage++;
            context.refreshUI();
            return true;
        }

        // Quest actions
        if ("new_quest".equals(action)) {
            openQuestEditor(true, null);
            return true;
        }
        if ("edit_quest".equals(action)) {
            if (state.selectedQuestId != null) {
                openQuestEditor(false, state.selectedQuestId);
            } else {
                // With no selection, the click is answered with an empty update rather than a
                // rebuild.
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }
        if ("quest_editor_close".equals(action)) {
            closeQuestEditor();
            return true;
        }

        // Localization editor triggered from quest editor fields
        if ("quest_loc_name".equals(action)) {
            // These assignments only record that the localization editor targets this quest and
            // which text: index 0 is the name and 1 the description. The full rebuild is what
            // displays it.
            state.locEditorContext = "quest";
            state.locEditorFieldIndex = 0; // Name
            context.refreshUI();
            return true;
        }
        if ("quest_loc_desc".equals(action)) {
            state.locEditorContext = "quest";
            state.locEditorFieldIndex = 1; // Description
            context.refreshUI();
            return true;
        }

        if ("quest_editor_save".equals(action)) {
            // All editor fields travel with this event, so saveQuestEdit takes them from data
            // first and falls back to state for any that are null.
            saveQuestEdit(data);
            return true;
        }
        if ("duplicate_quest".equals(action)) {
            duplicateQuest();
            return true;
        }
        if ("delete_quest".equals(action)) {
            if (state.selectedQuestId != null) {
                // Delete only raises a confirmation. The removal happens in confirmDeleteQuest
                // when delete_confirm_yes arrives while deleteConfirmType is quest.
                state.showingDeleteConfirm = true;
                state.deleteConfirmType = "quest";
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }
        // The confirm actions are claimed only while deleteConfirmType is quest. With any other
        // type they fall through to the end and return false.
        if ("delete_confirm_yes".equals(action) && "quest".equals(state.deleteConfirmType)) {
            confirmDeleteQuest();
            return true;
        }
        if ("delete_confirm_no".equals(action) && "quest".equals(state.deleteConfirmType)) {
            cancelDelete();
            return true;
        }

        // Pool actions
        if ("add_to_pool".equals(action)) {
            addSelectedQuestToPool();
            return true;
        }
        if ("remove_from_pool".equals(action)) {
            removeSelectedQuestFromPool();
            return true;
        }

        // Export/Import
        if ("export_quests".equals(action)) {
            exportQuests();
            return true;
        }
        if ("import_quests".equals(action)) {
            importQuests();
            return true;
        }

        // Open NPC Dialog Editor from Content tab
        if ("open_npc_dialogs".equals(action)) {
            // Without a player there is no one to open the sub-page for, so the click gets an
            // empty update instead.
            if (context.getPlayer() != null) {
                NpcProfileEditorPage page = new NpcProfileEditorPage(
                        plugin, context.getPlayer(), context.getPlayerRef());
                context.openSubPage(page);
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Edit NPC Dialog (from quest editor)
        if ("editNpcDialog".equals(action)) {
            String npcId = state.editQuestDialogNpc;
            // Needs a dialog NPC recorded in state, which is set when the editor opens or by
            // assignNpcDialog, and a player to open the NPC profile editor page for.
            if (npcId != null && !npcId.isBlank() && context.getPlayer() != null) {
                NpcProfileEditorPage page = new NpcProfileEditorPage(
                        plugin, context.getPlayer(), context.getPlayerRef(), npcId);
                context.openSubPage(page);
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Assign Dialog NPC (from quest editor — set or override NPC)
        if ("assignNpcDialog".equals(action)) {
            String npcId = data.npcDialogNewId;
            // Needs a non-blank id from the text field and a quest id in the editor. A missing
            // profile is replaced by a stub, and a dialog entry for the quest is added only when
            // none exists, so repeating the action adds no duplicate.
            if (npcId != null && !npcId.isBlank() && state.editQuestId != null) {
                QuestNPCProfileService profileService = plugin.getProfileService();
                if (profileService != null) {
                    QuestNPCProfile profile = profileService.getProfile(npcId);
                    if (profile == null) {
                        profile = QuestNPCProfileService.createStub(npcId);
                    }
                    // Check if quest already has a dialog entry
                    boolean hasEntry = profile.quests != null &&
                            profile.quests.stream().anyMatch(e -> state.editQuestId.equals(e.questId));
                    if (!hasEntry) {
                        if (profile.quests == null) profile.quests = new ArrayList<>();
                        addDefaultQuestEntry(profile, state.editQuestId, npcId);
                    }
                    // The profile is saved even when it already had the entry. State then records
                    // the NPC so that the rebuilt editor shows it as assigned.
                    profileService.save(profile, context.getPlayerRef());
                    state.editQuestDialogNpc = npcId;
                    LOGGER.info("Assigned NPC dialog: " + npcId + " -> " + state.editQuestId);
                }
                // The rebuild runs even when there is no profile service, in which case nothing
                // was assigned.
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Open Edit NPC Profile sub-page
        if ("editNpcProfile".equals(action)) {
            String npcId = state.editQuestTriggerNpc;
            if (npcId != null && !npcId.isBlank() && context.getPlayer() != null) {
                NpcProfileEditorPage page = new NpcProfileEditorPage(
                        plugin, context.getPlayer(), context.getPlayerRef(), npcId);
                context.openSubPage(page);
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Objective actions
        if (action.startsWith("select_objective_")) {
            // 17 is the length of select_objective_, so select_objective_3 selects index 3 of
            // editingObjectives.
            int index = Integer.parseInt(action.substring(17));
            selectObjective(index);
            return true;
        }
        if ("add_objective".equals(action)) {
            addObjective();
            return true;
        }
        if ("delete_objective".equals(action)) {
            deleteObjective();
            return true;
        }
        // Submit target value as comma-separated list
        if ("obj_target_value_submit".equals(action)) {
            // Typed text replaces the whole target list: "oak, birch" becomes [oak, birch], and
            // blank text gives an empty list. Only an empty update is sent, so the list row's
            // target text changes on the next rebuild.
            if (data.objTargetValue != null && state.selectedObjectiveIndex >= 0
                    && state.selectedObjectiveIndex < state.editingObjectives.size()) {
                List<String> newTargets = parseTargetInput(data.objTargetValue);
                state.editingObjectives.get(state.selectedObjectiveIndex).setTargets(newTargets);
            }
            context.sendUpdate(new UICommandBuilder());
            return true;
        }
        // Open browse panel for objective target
        if ("open_browser_obj".equals(action)) {
            // Points the shared browse panel at obj_value, then reloads its items for the selected
            // objective's target mode.
            browseHelper.openForTarget("obj_value");
            updateBrowseContext();
            return true;
        }
        if ("objective_count_changed".equals(action)) {
            // The slider value is stored only when an objective is selected, but the label below
            // is updated either way.
            if (state.selectedObjectiveIndex >= 0 && state.selectedObjectiveIndex < state.editingObjectives.size() && data.objCount != null) {
                state.editingObjectives.get(state.selectedObjectiveIndex).setCount(data.objCount);
            }
            UICommandBuilder ui = new UICommandBuilder();
            // Only the label changes. The slider itself is not set again, so the value being
            // dragged is not overwritten mid-drag.
            ui.set("#ObjCountLabel.Text", data.objCount != null ? String.valueOf(data.objCount) : "");
            context.sendUpdate(ui);
            return true;
        }

        // Reward actions
        if (action.startsWith("select_reward_")) {
            // 14 is the length of select_reward_, so select_reward_2 selects index 2 of
            // editingRewards.
            int index = Integer.parseInt(action.substring(14));
            selectReward(index);
            return true;
        }
        if ("add_reward".equals(action)) {
            addReward();
            return true;
        }
        if ("delete_reward".equals(action)) {
            deleteReward();
            return true;
        }
        if ("reward_amount_changed".equals(action)) {
            if (data.rewardAmount != null && state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
                Reward rew = state.editingRewards.get(state.selectedRewardIndex);
                String type = rew.getType();
                // The slider writes the field that getRewardAmount reads for the same type. Tokens
                // and items use amount, the four XP types use xpAmount, currency uses
                // currencyAmount, and other types fall back to amount.
                if ("quest_tokens".equals(type) || "item".equals(type)) rew.setAmount(data.rewardAmount);
                else if ("mmo_xp".equals(type) || "rpg_xp".equals(type) || "endless_xp".equals(type) || "leveling_xp".equals(type)) rew.setXpAmount(data.rewardAmount);
                else if ("currency".equals(type)) rew.setCurrencyAmount(data.rewardAmount);
                else rew.setAmount(data.rewardAmount);
            }
            UICommandBuilder ui = new UICommandBuilder();
            if (state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
                Reward rew = state.editingRewards.get(state.selectedRewardIndex);
                // The label and the selected row's detail text are refreshed, but the slider's
                // Value is not set, so dragging is not interrupted.
                ui.set("#RewardAmountLabel.Text", String.valueOf(getRewardAmount(rew)));
                String prefix = "#RewardList #RewardEntry" + state.selectedRewardIndex;
                ui.set(prefix + " #RewDetail.Text", getRewardEditorDetail(rew));
            }
            context.sendUpdate(ui);
            return true;
        }
        if ("reward_value_submit".equals(action)) {
            if (data.rewardValue != null && state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
                // setRewardValue routes the text into the field that matches the reward's type. An
                // empty update follows, so the row text changes on the next rebuild.
                setRewardValue(state.editingRewards.get(state.selectedRewardIndex), data.rewardValue);
            }
            context.sendUpdate(new UICommandBuilder());
            return true;
        }
        // Open browse panel for reward value
        if ("open_browser_rew".equals(action)) {
            browseHelper.openForTarget("rew_value");
            updateBrowseContext();
            return true;
        }
        // false reports that this tab did not handle the action.
        return false;
    }

    // ========================================
    // HANDLE VALUE CHANGED
    // ========================================

    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        // The first non-null field decides the branch. An event carrying several fields is handled
        // by whichever branch comes first: objective type, target mode, reward type, list filters,
        // then the editor captures.
        if (data.objTypeValue != null) {
            // An unchanged value gets only an empty update, so re-selecting the current type does
            // not reset the objective's targets.
            if (!data.objTypeValue.equals(state.currentObjectiveType)) {
                if (CoreAPI.isDebug()) LOGGER.info("obj_type_changed: " + data.objTypeValue);
                state.currentObjectiveType = data.objTypeValue;
                // updateObjectiveTargetModes writes the new type onto the selected objective and
                // resets its targets to [any] before redrawing both editors.
                updateObjectiveTargetModes();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }
        if (data.objModeValue != null) {
            if (!data.objModeValue.equals(state.currentTargetMode)) {
                if (CoreAPI.isDebug()) LOGGER.info("obj_mode_changed: " + data.objModeValue);
                state.currentTargetMode = data.objModeValue;
                // A new mode resets the objective's targets through updateObjectiveTargetValues:
                // any sets [any], and any other mode starts an empty list for manual input.
                updateObjectiveTargetValues();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }
        if (data.rewTypeValue != null) {
            // Without a valid reward selection, the type value is stored nowhere and an empty
            // update answers the event.
            if (state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
                Reward rew = state.editingRewards.get(state.selectedRewardIndex);
                if (!data.rewTypeValue.equals(rew.getType())) {
                    if (CoreAPI.isDebug()) LOGGER.info("rew_type_changed: " + data.rewTypeValue + " (was " + rew.getType() + ")");
                    // Fields set for the old type stay on the Reward object. Only getters for the
                    // new type are read from here on.
                    rew.setType(data.rewTypeValue);
                    // Set default values for types that need them
                    if ("item".equals(data.rewTypeValue) && rew.getItemId() == null) {
                        // A reward switched to item gets Item_Coin_Gold when it has no item id
                        // yet. An existing item id is kept.
                        rew.setItemId("Item_Coin_Gold");
                    }
                    // Rebuild editors to update value field visibility/selection
                    UICommandBuilder typeUi = new UICommandBuilder();
                    buildObjectivesEditor(typeUi, false);
                    // Rewards pass true so the amount slider is re-sent, because getRewardAmount
                    // reads a different field per type. Objectives pass false to keep their slider
                    // where it was.
                    buildRewardsEditor(typeUi, true); // amount slider resets on type change
                    context.sendUpdate(typeUi);
                } else {
                    context.sendUpdate(new UICommandBuilder());
                }
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }
        // Quest search + source filter
        if (data.questSearch != null) {
            // Search has no equality check: each change of the field resets the page and the
            // selection.
            state.questSearchFilter = data.questSearch;
            state.questListPage = 0;
            state.selectedQuestId = null;
            context.refreshUI();
            return true;
        }
        if (data.questSourceFilter != null) {
            if (!data.questSourceFilter.equals(state.questSourceFilter)) {
                state.questSourceFilter = data.questSourceFilter;
                state.questListPage = 0;
                state.selectedQuestId = null;
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // --- Quest Editor ValueChanged Events ---
        // Captures editor state when text inputs/dropdowns change so Save reads current values
        // Uses if/if (NOT else-if) so every field present in one event is captured
        // boolean flag tracks whether at least one field was captured
        if (state.showingQuestEditor) {
            // This block runs only while the editor is open. If the event carries none of its
            // fields, control falls through to the list filters below.
            boolean textCaptured = false;
            boolean dropdownCaptured = false;

            // Text input captures
            if (data.questEditId != null)                state.editQuestId = data.questEditId;
            if (data.questEditSetsFact != null)           state.editQuestSetsFact = data.questEditSetsFact;
            if (data.questEditTriggerZone != null)        state.editQuestTriggerZone = data.questEditTriggerZone;
            if (data.questEditTriggerNpc != null)         state.editQuestTriggerNpc = data.questEditTriggerNpc;
            if (data.questEditTriggerItem != null)         state.editQuestTriggerItem = data.questEditTriggerItem;
            if (data.questEditTriggerCondition != null)   state.editQuestTriggerCondition = data.questEditTriggerCondition;
            if (data.questEditPrereqQuests != null)       state.editQuestPrereqQuests = data.questEditPrereqQuests;
            if (data.questEditPrereqFacts != null)        state.editQuestPrereqFacts = data.questEditPrereqFacts;
            // textCaptured only records whether any text field above was non-null, so a text-only
            // event receives the empty acknowledgement at the end.
            if (data.questEditId != null || data.questEditSetsFact != null
                    || data.questEditTriggerZone != null || data.questEditTriggerNpc != null
                    || data.questEditTriggerItem != null
                    || data.questEditTriggerCondition != null || data.questEditPrereqQuests != null
                    || data.questEditPrereqFacts != null) {
                textCaptured = true;
            }

            // Dropdown captures
            if (data.questEditType != null) {
                // A changed type rebuilds the whole page and returns at once. Dropdown fields
                // later in this block from the same event are then not stored.
                if (!data.questEditType.equals(state.editQuestType)) {
                    state.editQuestType = data.questEditType;
                    context.refreshUI(); // show/hide story section
                    return true;
                }
                dropdownCaptured = true;
            }
            if (data.questEditCategory != null)   { state.editQuestCategory = data.questEditCategory;     dropdownCaptured = true; }
            if (data.questEditDifficulty != null)  { state.editQuestDifficulty = data.questEditDifficulty;  dropdownCaptured = true; }
            if (data.questEditTier != null)        { state.editQuestTier = data.questEditTier;             dropdownCaptured = true; }
            if (data.questEditIcon != null)        { state.editQuestIcon = data.questEditIcon;             dropdownCaptured = true; }
            if (data.questEditChapter != null) {
                if (!data.questEditChapter.equals(state.editQuestChapter)) {
                    state.editQuestChapter = data.questEditChapter;
                    // PrevQuest choices come from the chapter's quest list, so a new chapter
                    // clears it. The entries are rebuilt and the value is blanked in one targeted
                    // update.
                    state.editQuestPrevQuest = ""; // reset PrevQuest
                    UICommandBuilder chapterUi = new UICommandBuilder();
                    chapterUi.set("#QuestEditPrevQuest.Entries", createPrevQuestDropdownEntries());
                    chapterUi.set("#QuestEditPrevQuest.Value", "");
                    context.sendUpdate(chapterUi);
                    return true;
                }
                dropdownCaptured = true;
            }
            if (data.questEditPrevQuest != null)   { state.editQuestPrevQuest = data.questEditPrevQuest;      dropdownCaptured = true; }
            if (data.questEditTriggerType != null) {
                // A changed trigger type redraws only the trigger rows. Zone, NPC and item text
                // already in state is kept and reappears if that type is chosen again.
                if (!data.questEditTriggerType.equals(state.editQuestTriggerType)) {
                    state.editQuestTriggerType = data.questEditTriggerType;
                    UICommandBuilder trigUi = new UICommandBuilder();
                    updateTriggerFieldVisibility(trigUi);
                    context.sendUpdate(trigUi);
                    return true;
                }
                dropdownCaptured = true;
            }
            if (data.questEditTriggerQuest != null) { state.editQuestTriggerQuest = data.questEditTriggerQuest; dropdownCaptured = true; }

            // Reached when at least one editor field was stored without triggering one of the
            // early returns above.
            if (dropdownCaptured || textCaptured) {
                // Acknowledge without rebuilding the UI
                context.sendUpdate(new UICommandBuilder());
                return true;
            }
        }

        // Quest type filter dropdown
        if (data.questTypeFilterValue != null) {
            // A changed type filter returns to page 0 and clears the selection, because the
            // selected quest may no longer be in the list.
            if (!data.questTypeFilterValue.equals(state.questTypeFilter)) {
                if (CoreAPI.isDebug()) LOGGER.info("filter_quests: " + data.questTypeFilterValue);
                state.questTypeFilter = data.questTypeFilterValue;
                state.questListPage = 0;
                state.selectedQuestId = null;
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Chapter filter dropdown (storyline view)
        if (data.chapterFilterValue != null) {
            if (!data.chapterFilterValue.equals(state.chapterFilter)) {
                if (CoreAPI.isDebug()) LOGGER.info("chapter_filter: " + data.chapterFilterValue);
                state.chapterFilter = data.chapterFilterValue;
                state.questListPage = 0;
                state.selectedQuestId = null;
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Content view selector dropdown
        if (data.contentViewValue != null) {
            if (!data.contentViewValue.equals(state.contentView)) {
                if (CoreAPI.isDebug()) LOGGER.info("change_content_view: " + data.contentViewValue);
                state.contentView = data.contentViewValue;
                state.questListPage = 0;
                state.selectedQuestId = null;
                // Reset chapter filter when switching to storyline view
                if ("storyline".equals(state.contentView)) {
                    // Entering storyline starts on all chapters. Other views leave chapterFilter
                    // as it was.
                    state.chapterFilter = "all";
                }
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }

        // Browse panel events — search, filter, selection
        if (data.browseSearch != null) {
            // Search rebuilds only the item grid in a targeted update, whereas a filter change
            // below triggers a full refresh.
            browseHelper.setSearchQuery(data.browseSearch);
            UICommandBuilder browseUi = new UICommandBuilder();
            browseHelper.buildGrid(browseUi);
            context.sendUpdate(browseUi);
            return true;
        }
        if (data.browseFilterValue != null) {
            // A changed filter needs a full refresh because both the dropdown and the items
            // change. The same value gets only an empty update.
            if (!data.browseFilterValue.equals(browseHelper.getFilter())) {
                browseHelper.setFilter(data.browseFilterValue);
                // Full refresh to update dropdown + items
                context.refreshUI();
            } else {
                context.sendUpdate(new UICommandBuilder());
            }
            return true;
        }
        if (data.browseSelect != null) {
            // selectBrowseItem applies the choice according to the helper's active target.
            selectBrowseItem(data.browseSelect);
            return true;
        }

        return false;
    }

    // ========================================
    // QUEST ACTIONS (private helpers)
    // ========================================

    private void selectQuest(int listIndex) {
        // listIndex is a row on the current page, so row 3 on page index 1 selects filtered index
        // 15. A click on a row past the list end is ignored and causes no refresh.
        int actualIndex = state.questListPage * 12 + listIndex;
        List<String> questIds = getFilteredQuestIds();
        if (actualIndex < questIds.size()) {
            state.selectedQuestId = questIds.get(actualIndex);
            context.refreshUI();
        }
    }

    /**
     * The pool views return copies of the pool lists, and the storyline view returns early. The
     * search and source filters at the end therefore apply only to the all-quests view.
     */
    private List<String> getFilteredQuestIds() {
        List<String> ids = new ArrayList<>();

        // Daily Pool view: only quests in daily rotation
        if ("daily_pool".equals(state.contentView)) {
            List<String> pool = config.getDailyQuestPool();
            // A copy is returned, so changing the result leaves the config pool unchanged.
            return pool != null ? new ArrayList<>(pool) : new ArrayList<>();
        }

        // Weekly Pool view: only quests in weekly rotation
        if ("weekly_pool".equals(state.contentView)) {
            List<String> pool = config.getWeeklyQuestPool();
            return pool != null ? new ArrayList<>(pool) : new ArrayList<>();
        }

        // Storyline view: show quests ordered by chapter, then story quests not in any chapter
        if ("storyline".equals(state.contentView)) {
            List<Chapter> chapters = config.getChapters();
            if (chapters != null) {
                // Sort chapters by order
                List<Chapter> sorted = new ArrayList<>(chapters);
                // A copy is sorted by chapter order, which leaves config.getChapters() in its
                // stored order.
                sorted.sort(Comparator.comparingInt(Chapter::getOrder));

                // addedIds drops repeats, so a quest listed in two chapters appears once, under
                // the chapter with the lowest order.
                Set<String> addedIds = new HashSet<>();

                // A single chapter lists its quests in the chapter's own order. Unassigned story
                // quests are added only in the all-chapters case below.
                if (!"all".equals(state.chapterFilter) && state.chapterFilter != null) {
                    // Single chapter selected
                    Chapter chapter = config.getChapterById(state.chapterFilter);
                    if (chapter != null) {
                        for (String questId : chapter.getQuests()) {
                            if (addedIds.add(questId)) ids.add(questId);
                        }
                    }
                } else {
                    // All chapters in order
                    for (Chapter chapter : sorted) {
                        for (String questId : chapter.getQuests()) {
                            if (addedIds.add(questId)) ids.add(questId);
                        }
                    }
                }

                // Also include story quests not assigned to any chapter
                if ("all".equals(state.chapterFilter) || state.chapterFilter == null) {
                    // Story quests in no chapter come after the chaptered ones, in the order of
                    // getQuestDefinitions.
                    for (QuestDefinition quest : config.getQuestDefinitions()) {
                        if (quest != null && "story".equals(quest.getType()) && !addedIds.contains(quest.getId())) {
                            ids.add(quest.getId());
                        }
                    }
                }
            }
            return ids;
        }

        // All quests view: filtered by quest type
        List<QuestDefinition> definitions = config.getQuestDefinitions();
        if (definitions != null) {
            for (QuestDefinition quest : definitions) {
                if (quest == null) continue;
                // The type filter compares case-insensitively. A null filter or all keeps every
                // type, and a quest with a null type fails any other filter.
                if (!"all".equals(state.questTypeFilter) && state.questTypeFilter != null &&
                    !state.questTypeFilter.equalsIgnoreCase(quest.getType())) continue;
                String questId = quest.getId();
                if (questId != null) ids.add(questId);
            }
        }

        // Apply search + source filters
        if (state.questSearchFilter != null && !state.questSearchFilter.isEmpty()) {
            // Case-insensitive match on the id first, then on the en-US name. For example, iron
            // matches an id daily_iron_01 or a name Iron Rush.
            String search = state.questSearchFilter.toLowerCase();
            ids = ids.stream().filter(id -> {
                if (id.toLowerCase().contains(search)) return true;
                QuestDefinition q = config.getQuestById(id);
                if (q != null && q.getName("en-US") != null) return q.getName("en-US").toLowerCase().contains(search);
                return false;
            }).collect(Collectors.toList());
        }
        if (!"all".equals(state.questSourceFilter)) {
            // Any value other than all reduces to a base test: base keeps quests that isBaseQuest
            // accepts, and any other value keeps the rest.
            boolean wantBase = "base".equals(state.questSourceFilter);
            ids = ids.stream().filter(id -> config.isBaseQuest(id) == wantBase).collect(Collectors.toList());
        }
        return ids;
    }

    /**
     * Removes the quest's custom translations, its definition and its entries in both pools, then
     * marks state dirty. The confirm flags are cleared and the page is rebuilt whether or not a
     * quest was selected.
     */
    private void confirmDeleteQuest() {
        if (state.selectedQuestId != null) {
            // The trailing dot in the prefix keeps quest.mine_1. from matching translations of
            // mine_10.
            QuestI18n.getInstance().removeCustomTranslations("quest." + state.selectedQuestId + ".");
            config.getQuestDefinitions().removeIf(q -> state.selectedQuestId.equals(q.getId()));
            config.getDailyQuestPool().remove(state.selectedQuestId);
            config.getWeeklyQuestPool().remove(state.selectedQuestId);
            if (CoreAPI.isDebug()) LOGGER.info("Deleted quest: " + state.selectedQuestId);
            state.selectedQuestId = null;
            state.markDirty();
        }
        state.showingDeleteConfirm = false;
        state.deleteConfirmType = null;
        context.refreshUI();
    }

    /**
     * Creates a duplicate of the currently selected quest with a new ID (original_id + "_copy").
     * The duplicate is added to the working copy and selected in the list.
     */
    private void duplicateQuest() {
        // With no selection, or an id no longer in config, the method returns without even a
        // refresh.
        if (state.selectedQuestId == null) return;
        QuestDefinition original = config.getQuestById(state.selectedQuestId);
        if (original == null) return;

        // Deep copy via Gson
        Gson gson = new Gson();
        // The JSON round trip builds a new object graph, so edits to the copy's lists do not reach
        // the original. It carries only fields that Gson serializes.
        QuestDefinition copy = gson.fromJson(gson.toJson(original), QuestDefinition.class);
        if (copy == null) return;

        // Generate unique ID
        String newId = state.selectedQuestId + "_copy";
        int suffix = 1;
        while (config.getQuestById(newId) != null) {
            newId = state.selectedQuestId + "_copy" + (suffix++);
        }
        copy.setId(newId);

        // Add to working copy
        config.getQuestDefinitions().add(copy);

        // Select the new duplicate
        state.selectedQuestId = newId;
        // The copy is added only to the in-memory config. markDirty records that there is an
        // unsaved change.
        state.markDirty();

        if (CoreAPI.isDebug()) LOGGER.info("Duplicated quest: " + original.getId() + " -> " + newId);
        context.refreshUI();
    }

    private void cancelDelete() {
        state.showingDeleteConfirm = false;
        state.deleteConfirmType = null;
        context.refreshUI();
    }

    private void addSelectedQuestToPool() {
        if (state.selectedQuestId == null) return;
        // The pool comes from the list's type filter: daily when the filter is daily, and weekly
        // for any other value, including all.
        String targetPool = "daily".equals(state.questTypeFilter) ? "daily" : "weekly";
        List<String> pool = targetPool.equals("daily") ? config.getDailyQuestPool() : config.getWeeklyQuestPool();
        // The contains check keeps a quest from appearing twice in one pool. A refresh follows
        // either way.
        if (!pool.contains(state.selectedQuestId)) {
            pool.add(state.selectedQuestId);
            state.markDirty();
            if (CoreAPI.isDebug()) LOGGER.info("Added quest " + state.selectedQuestId + " to " + targetPool + " pool");
        }
        context.refreshUI();
    }

    private void removeSelectedQuestFromPool() {
        if (state.selectedQuestId == null) return;
        // The pool is chosen by the current view. In the all-quests view nothing is removed, but
        // the selection is still cleared.
        if ("daily_pool".equals(state.contentView)) {
            config.getDailyQuestPool().remove(state.selectedQuestId);
            state.markDirty();
            if (CoreAPI.isDebug()) LOGGER.info("Removed quest " + state.selectedQuestId + " from daily pool");
        } else if ("weekly_pool".equals(state.contentView)) {
            config.getWeeklyQuestPool().remove(state.selectedQuestId);
            state.markDirty();
            if (CoreAPI.isDebug()) LOGGER.info("Removed quest " + state.selectedQuestId + " from weekly pool");
        }
        state.selectedQuestId = null;
        context.refreshUI();
    }

    /**
     * Resets all editor state, then fills it from the quest when editing. Objectives and rewards
     * are deep-copied, so the config is untouched until saveQuestEdit writes state back.
     */
    private void openQuestEditor(boolean createNew, String questId) {
        state.showingQuestEditor = true;
        // Clearing the flag makes buildQuestEditorContent send the dropdown entry lists again on
        // the next build, so tier, icon and chapter options reflect the current config.
        state.questEditorDropdownsInitialized = false; // re-init dropdowns on next build
        state.creatingNewQuest = createNew;
        state.editingQuestId = questId;
        state.editingObjectives.clear();
        state.selectedObjectiveIndex = -1;
        state.currentObjectiveType = null;
        state.currentTargetMode = null;
        state.editingRewards.clear();
        state.selectedRewardIndex = -1;

        if (createNew) {
            // The modulo keeps the last four digits of the millisecond clock: a reading ending in
            // 1234567 gives new_quest_4567. The id field stays editable before saving.
            state.editQuestId = "new_quest_" + (System.currentTimeMillis() % 10000);
            state.editQuestType = "daily";
            state.editQuestCategory = "mining";
            state.editQuestDifficulty = "normal";
            state.editQuestTier = "";
            state.editQuestIcon = "";
            // Clears every language slot so text from a previously edited quest does not carry
            // over into the new one.
            Arrays.fill(state.editQuestNames, "");
            Arrays.fill(state.editQuestDescs, "");
        } else if (questId != null) {
            QuestDefinition quest = config.getQuestById(questId);
            if (quest != null) {
                state.editQuestId = quest.getId();
                state.editQuestType = quest.getType() != null ? quest.getType() : "daily";
                state.editQuestCategory = quest.getCategory() != null ? quest.getCategory() : "mining";
                state.editQuestDifficulty = quest.getDifficulty() != null ? quest.getDifficulty() : "normal";
                state.editQuestTier = quest.getTier() != null ? quest.getTier() : "";
                state.editQuestIcon = quest.getIcon() != null ? quest.getIcon() : "";
                // Load translations for ALL languages
                QuestI18n i18n = QuestI18n.getInstance();
                String nameKeyBase = "quest." + quest.getId() + ".name";
                String descKeyBase = "quest." + quest.getId() + ".description";
                Arrays.fill(state.editQuestNames, "");
                Arrays.fill(state.editQuestDescs, "");
                // has is checked on the base key, but getForLanguage can still return null for one
                // language. The two checks below turn such nulls into empty strings.
                for (int idx = 0; idx < AdminPageState.LANGUAGES.length; idx++) {
                    String lang = AdminPageState.LANGUAGES[idx];
                    state.editQuestNames[idx] = i18n.has(nameKeyBase) ? i18n.getForLanguage(nameKeyBase, lang) : "";
                    state.editQuestDescs[idx] = i18n.has(descKeyBase) ? i18n.getForLanguage(descKeyBase, lang) : "";
                    if (state.editQuestNames[idx] == null) state.editQuestNames[idx] = "";
                    if (state.editQuestDescs[idx] == null) state.editQuestDescs[idx] = "";
                }
            }
        }

        // Load NPC dialog assignment (separate from trigger)
        state.editQuestDialogNpc = "";
        // The dialog NPC is looked up from NPC profiles by findDialogCitizenId rather than from
        // the quest definition, and it is independent of the trigger NPC below.
        if (!createNew && questId != null) {
            QuestNPCProfileService profileService = plugin.getProfileService();
            if (profileService != null) {
                String npc = profileService.findDialogCitizenId(questId);
                if (npc != null) {
                    state.editQuestDialogNpc = npc;
                }
            }
        }

        // Reset story, trigger and prerequisite fields
        state.editQuestChapter = "";
        state.editQuestPrevQuest = "";
        state.editQuestSetsFact = "";
        // These defaults give a new quest, or one without trigger or prerequisites, non-null
        // strings. saveQuestEdit later calls isBlank on them directly.
        state.editQuestTriggerType = "none";
        state.editQuestTriggerZone = "";
        state.editQuestTriggerNpc = "";
        state.editQuestTriggerItem = "";
        state.editQuestTriggerQuest = "";
        state.editQuestTriggerCondition = "";
        state.editQuestPrereqQuests = "";
        state.editQuestPrereqFacts = "";

        if (!createNew && questId != null) {
            QuestDefinition quest = config.getQuestById(questId);
            if (quest != null) {
                // Deep copy objectives so cancel doesn't corrupt the working copy
                if (quest.getObjectives() != null) {
                    Gson objGson = new Gson();
                    for (Objective obj : quest.getObjectives()) {
                        // Each objective is copied through JSON so edits and Cancel leave the
                        // config's objectives untouched. A null result is skipped.
                        Objective copy = objGson.fromJson(objGson.toJson(obj), Objective.class);
                        if (copy == null) continue;
                        // The targets are replaced with a fresh ArrayList built from the source
                        // list, which keeps the copy's list separate and mutable. This step
                        // expects getTargets() on the source to be non-null.
                        copy.setTargets(new ArrayList<>(obj.getTargets()));
                        state.editingObjectives.add(copy);
                    }
                }
                // Deep copy rewards so cancel doesn't corrupt the working copy
                if (quest.getRewards() != null) {
                    Gson gson = new Gson();
                    for (Reward rew : quest.getRewards()) {
                        // Rewards get the same JSON round trip, and a null result is skipped.
                        Reward copy = gson.fromJson(gson.toJson(rew), Reward.class);
                        if (copy != null) state.editingRewards.add(copy);
                    }
                }
                // Find which chapter contains this quest
                state.editQuestChapter = "";
                // The first chapter whose list contains the quest becomes the editor's chapter.
                for (Chapter ch : config.getChapters()) {
                    if (ch.getQuests().contains(questId)) {
                        state.editQuestChapter = ch.getId();
                        break;
                    }
                }
                // Find PrevQuest by scanning for a quest whose NextQuest = this quest
                state.editQuestPrevQuest = "";
                // PrevQuest is not stored on this quest. It is found as the first story quest
                // whose NextQuest names this id, which is the link saveQuestEdit maintains.
                for (QuestDefinition sq : config.getStoryQuests()) {
                    if (questId.equals(sq.getNextQuest())) {
                        state.editQuestPrevQuest = sq.getId();
                        break;
                    }
                }
                state.editQuestSetsFact = quest.getSetsFact() != null ? quest.getSetsFact() : "";
                if (quest.getTrigger() != null) {
                    QuestTrigger t = quest.getTrigger();
                    // Each trigger field falls back to none or an empty string, so the isBlank
                    // calls in saveQuestEdit get non-null text.
                    state.editQuestTriggerType = t.getType() != null ? t.getType() : "none";
                    state.editQuestTriggerZone = t.getZoneId() != null ? t.getZoneId() : "";
                    state.editQuestTriggerNpc = t.getNpcId() != null ? t.getNpcId() : "";
                    state.editQuestTriggerItem = t.getItemId() != null ? t.getItemId() : "";
                    state.editQuestTriggerQuest = t.getQuestId() != null ? t.getQuestId() : "";
                    state.editQuestTriggerCondition = t.getCondition() != null ? t.getCondition() : "";
                }
                // Load prerequisites
                if (quest.getPrerequisites() != null) {
                    Prerequisites p = quest.getPrerequisites();
                    // Lists are joined with ", " for the text fields. For example, [q1, q2]
                    // becomes "q1, q2", and saveQuestEdit splits it back on commas.
                    state.editQuestPrereqQuests = (p.getQuests() != null && !p.getQuests().isEmpty()) ? String.join(", ", p.getQuests()) : "";
                    state.editQuestPrereqFacts = (p.getFacts() != null && !p.getFacts().isEmpty()) ? String.join(", ", p.getFacts()) : "";
                }
            }
        }

        if (CoreAPI.isDebug()) LOGGER.info("Opening quest editor: " + (createNew ? "new quest" : "editing " + questId) +
            " with " + state.editingObjectives.size() + " objectives");
        context.refreshUI();
    }

    /**
     * The editing lists and edit fields stay in state. openQuestEditor clears or overwrites them
     * on the next open.
     */
    private void closeQuestEditor() {
        state.showingQuestEditor = false;
        state.creatingNewQuest = false;
        state.editingQuestId = null;
        context.refreshUI();
    }

    /**
     * Merges the save event's field snapshot into state and validates it. Then it writes state
     * onto a QuestDefinition: a new object when creating, or else the config's object found by
     * editingQuestId. Story quests also get their chapter, fact and prev/next links updated, and
     * triggers and prerequisites are rebuilt from text. Definitions are saved to disk, with story
     * files and chapters for story quests. A new daily or weekly quest joins its pool, and a
     * trigger NPC gets a profile entry before the editor closes.
     */
    private void saveQuestEdit(AdminPageEventData data) {
        // Use event data if available, otherwise use state
        if (data.questEditId != null && !data.questEditId.isEmpty()) {
            // An empty id from the event is ignored and the state value is kept. The other fields
            // accept any non-null value, empty strings included.
            state.editQuestId = data.questEditId;
        }
        if (data.questEditType != null) {
            state.editQuestType = data.questEditType;
        }
        if (data.questEditCategory != null) {
            state.editQuestCategory = data.questEditCategory;
        }
        if (data.questEditDifficulty != null) {
            state.editQuestDifficulty = data.questEditDifficulty;
        }
        if (data.questEditTier != null) {
            state.editQuestTier = data.questEditTier;
        }
        if (data.questEditIcon != null) {
            state.editQuestIcon = data.questEditIcon;
        }

        // Capture story, trigger and prerequisite fields from event data
        if (data.questEditChapter != null)          state.editQuestChapter = data.questEditChapter;
        if (data.questEditPrevQuest != null)        state.editQuestPrevQuest = data.questEditPrevQuest;
        if (data.questEditSetsFact != null)         state.editQuestSetsFact = data.questEditSetsFact;
        if (data.questEditTriggerType != null)      state.editQuestTriggerType = data.questEditTriggerType;
        if (data.questEditTriggerZone != null)      state.editQuestTriggerZone = data.questEditTriggerZone;
        if (data.questEditTriggerNpc != null)       state.editQuestTriggerNpc = data.questEditTriggerNpc;
        if (data.questEditTriggerItem != null)      state.editQuestTriggerItem = data.questEditTriggerItem;
        if (data.questEditTriggerQuest != null)     state.editQuestTriggerQuest = data.questEditTriggerQuest;
        if (data.questEditTriggerCondition != null) state.editQuestTriggerCondition = data.questEditTriggerCondition;
        if (data.questEditPrereqQuests != null)     state.editQuestPrereqQuests = data.questEditPrereqQuests;
        if (data.questEditPrereqFacts != null)      state.editQuestPrereqFacts = data.questEditPrereqFacts;

        // Validate quest before saving (errors block the save)
        QuestEditorState editorState = new QuestEditorState();
        // Validation sees the live objective list. Errors are logged, and nothing is saved while
        // the editor stays open.
        editorState.id = state.editQuestId;
        // Only non-empty names are passed to validation, keyed by language code from
        // AdminPageState.LANGUAGES.
        for (int i = 0; i < AdminPageState.LANGUAGES.length; i++) {
            if (state.editQuestNames[i] != null && !state.editQuestNames[i].isEmpty()) {
                editorState.names.put(AdminPageState.LANGUAGES[i], state.editQuestNames[i]);
            }
        }
        editorState.type = state.editQuestType;
        // The validator gets the live editingObjectives list, not a copy.
        editorState.objectives = state.editingObjectives;
        editorState.prevQuest = state.editQuestPrevQuest;
        editorState.prereqQuests = state.editQuestPrereqQuests;
        editorState.creatingNew = state.creatingNewQuest;

        QuestValidator validator = new QuestValidator(config);
        List<String> validationErrors = validator.validate(editorState);
        // On errors the method returns with the editor still open, and the messages appear only in
        // the log. No UI update is sent on this path.
        if (validator.hasErrors(validationErrors)) {
            LOGGER.warning("Quest validation failed: " + String.join(", ", validationErrors));
            return;
        }

        if (state.editQuestId != null && !state.editQuestId.isEmpty()) {
            // For an existing quest, the edited values are written onto the config's own object
            // found by the id the editor opened with. Changing editQuestId renames that object in
            // place.
            QuestDefinition quest = state.creatingNewQuest ? new QuestDefinition() : config.getQuestById(state.editingQuestId);
            if (quest == null && !state.creatingNewQuest) {
                LOGGER.warning("Quest not found: " + state.editingQuestId);
                closeQuestEditor();
                return;
            }
            if (state.creatingNewQuest) quest = new QuestDefinition();

            quest.setId(state.editQuestId);
            quest.setType(state.editQuestType);
            quest.setCategory(state.editQuestCategory);
            quest.setDifficulty(state.editQuestDifficulty);

            // An empty tier or icon leaves the quest's existing value as it was.
            if (state.editQuestTier != null && !state.editQuestTier.isEmpty()) {
                quest.setTier(state.editQuestTier);
            }
            if (state.editQuestIcon != null && !state.editQuestIcon.isEmpty()) {
                quest.setIcon(state.editQuestIcon);
            }

            // Save translations for ALL languages
            QuestI18n i18n = QuestI18n.getInstance();
            String questId = state.editQuestId;
            // Translations are stored under the id being saved. Empty language slots are skipped,
            // so an empty slot leaves any stored translation for that language unchanged.
            for (int i = 0; i < AdminPageState.LANGUAGES.length; i++) {
                if (state.editQuestNames[i] != null && !state.editQuestNames[i].isEmpty()) {
                    i18n.setCustomTranslation(AdminPageState.LANGUAGES[i], "quest." + questId + ".name", state.editQuestNames[i]);
                }
                if (state.editQuestDescs[i] != null && !state.editQuestDescs[i].isEmpty()) {
                    i18n.setCustomTranslation(AdminPageState.LANGUAGES[i], "quest." + questId + ".description", state.editQuestDescs[i]);
                }
            }

            // Save objectives and rewards
            quest.setObjectives(new ArrayList<>(state.editingObjectives));
            // New lists are stored, so later edits to the state lists do not change the quest's
            // lists. The Objective and Reward objects inside are shared.
            quest.setRewards(new ArrayList<>(state.editingRewards));

            // Save story-specific fields for story type
            if ("story".equals(state.editQuestType)) {
                // Blank chapter or fact becomes null. For non-story types this whole block is
                // skipped, and those fields are left as they were.
                quest.setChapter(!state.editQuestChapter.isBlank() ? state.editQuestChapter : null);
                quest.setSetsFact(!state.editQuestSetsFact.isBlank() ? state.editQuestSetsFact : null);

                // Handle PrevQuest → NextQuest bidirectional link
                String oldPrevQuestId = null;
                // The old link is read from config before anything changes. It is the first story
                // quest whose NextQuest is this id.
                for (QuestDefinition sq : config.getStoryQuests()) {
                    if (questId.equals(sq.getNextQuest())) {
                        oldPrevQuestId = sq.getId();
                        break;
                    }
                }
                // Clear old PrevQuest's NextQuest if changed or cleared
                if (oldPrevQuestId != null && !oldPrevQuestId.equals(state.editQuestPrevQuest)) {
                    // If B was linked from A and PrevQuest is now C, A's NextQuest is cleared here
                    // and C's is set to B below. If PrevQuest is still A, the link is left in
                    // place.
                    QuestDefinition oldPrev = config.getQuestById(oldPrevQuestId);
                    if (oldPrev != null) oldPrev.setNextQuest(null);
                }
                // Set new PrevQuest's NextQuest
                if (state.editQuestPrevQuest != null && !state.editQuestPrevQuest.isBlank()) {
                    QuestDefinition newPrev = config.getQuestById(state.editQuestPrevQuest);
                    if (newPrev != null) newPrev.setNextQuest(questId);
                }

                // Update chapter assignment
                updateChapterAssignment(quest);
            }

            // Save trigger from editor state
            if (!"none".equals(state.editQuestTriggerType) && state.editQuestTriggerType != null && !state.editQuestTriggerType.isBlank()) {
                // Blank text fields become null in the trigger. The type string is passed through
                // as it was chosen in the dropdown.
                QuestTrigger trigger = QuestTrigger.builder()
                        .typeString(state.editQuestTriggerType)
                        .zoneId(!state.editQuestTriggerZone.isBlank() ? state.editQuestTriggerZone : null)
                        .npcId(!state.editQuestTriggerNpc.isBlank() ? state.editQuestTriggerNpc : null)
                        .itemId(!state.editQuestTriggerItem.isBlank() ? state.editQuestTriggerItem : null)
                        .questId(!state.editQuestTriggerQuest.isBlank() ? state.editQuestTriggerQuest : null)
                        .condition(!state.editQuestTriggerCondition.isBlank() ? state.editQuestTriggerCondition : null)
                        .build();
                quest.setTrigger(trigger);
            } else {
                // A type of none, null or blank removes the trigger from the quest.
                quest.setTrigger(null);
            }

            // Save prerequisites from editor state
            Prerequisites prereqs = quest.getPrerequisites();
            // The existing Prerequisites object is reused when present, and both lists are
            // replaced below.
            if (prereqs == null) prereqs = new Prerequisites();
            if (!state.editQuestPrereqQuests.isBlank()) {
                // For example, " a, ,b " splits into [a, b]. Blank text stores an empty list
                // rather than null.
                prereqs.setQuests(Arrays.stream(state.editQuestPrereqQuests.split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
            } else {
                prereqs.setQuests(new ArrayList<>());
            }
            if (!state.editQuestPrereqFacts.isBlank()) {
                prereqs.setFacts(Arrays.stream(state.editQuestPrereqFacts.split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
            } else {
                prereqs.setFacts(new ArrayList<>());
            }
            quest.setPrerequisites(prereqs);

            if (state.creatingNewQuest) {
                config.getQuestDefinitions().add(quest);
                if (CoreAPI.isDebug()) LOGGER.info("Created new quest: " + quest.getId());
            } else {
                if (CoreAPI.isDebug()) LOGGER.info("Updated quest: " + quest.getId());
            }

            // Mark the quest modified and persist definitions
            config.markQuestModified(quest.getId());
            config.saveQuestDefinitions();
            config.buildIndex(); // Rebuild index
            if ("story".equals(state.editQuestType)) {
                config.saveStoryQuestDefinitions();
                config.saveChapters();
                if (CoreAPI.isDebug()) LOGGER.info("Story quest definitions and chapters auto-saved to disk");
            }
            if (CoreAPI.isDebug()) LOGGER.info("Quest definitions auto-saved to disk");

            // Auto-add new quest to matching pool (daily/weekly)
            if (state.creatingNewQuest) {
                // Only newly created daily or weekly quests are added to a pool, each with its own
                // save. Other types and edited quests are left out.
                String qid = quest.getId();
                if ("daily".equals(state.editQuestType) && !config.getDailyQuestPool().contains(qid)) {
                    config.getDailyQuestPool().add(qid);
                    config.saveDailyPool();
                    if (CoreAPI.isDebug()) LOGGER.info("Auto-added quest " + qid + " to daily pool");
                } else if ("weekly".equals(state.editQuestType) && !config.getWeeklyQuestPool().contains(qid)) {
                    config.getWeeklyQuestPool().add(qid);
                    config.saveWeeklyPool();
                    if (CoreAPI.isDebug()) LOGGER.info("Auto-added quest " + qid + " to weekly pool");
                }
            }

            // Auto-create NPC profile if a trigger NPC is set
            autoCreateNpcProfile(quest);

            // markDirty runs after the disk writes, and closeQuestEditor then rebuilds the page.
            state.markDirty();
            closeQuestEditor();
        } else {
            // With no id, nothing is written and the editor stays open.
            LOGGER.warning("Quest ID is required");
        }
    }

    /**
     * Auto-creates a stub NPC profile when a trigger NPC is set.
     * If profile already exists, adds the quest dialog entry if missing.
     */
    private void autoCreateNpcProfile(QuestDefinition quest) {
        // Exceptions are caught and logged. This runs after the quest has been written, so a
        // profile problem does not undo or block the save.
        try {
            String npcId = state.editQuestTriggerNpc;
            if (npcId == null || npcId.isBlank()) return;

            QuestNPCProfileService profileService = plugin.getProfileService();
            if (profileService == null) return;

            QuestNPCProfile profile = profileService.getProfile(npcId);
            String questId = quest.getId();

            // A missing profile is created as a stub that holds a default dialog entry. An
            // existing profile is saved only when an entry had to be added.
            if (profile == null) {
                // Create stub profile with dialog entry for this quest
                profile = QuestNPCProfileService.createStub(npcId);
                addDefaultQuestEntry(profile, questId, npcId);
                profileService.save(profile, context.getPlayerRef());
                LOGGER.info("Auto-created NPC profile for: " + npcId);
            } else {
                // Check if quest entry already exists
                boolean hasEntry = profile.quests != null &&
                        profile.quests.stream().anyMatch(e -> questId.equals(e.questId));
                if (!hasEntry) {
                    if (profile.quests == null) profile.quests = new ArrayList<>();
                    addDefaultQuestEntry(profile, questId, npcId);
                    profileService.save(profile, context.getPlayerRef());
                    LOGGER.info("Auto-added quest entry to NPC profile: " + npcId + " -> " + questId);
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Auto-create NPC profile failed: " + e.getMessage());
        }
    }

    /**
     * Appends a default offer and complete dialog with placeholder lines and priority 10, with the
     * NPC as speaker. The profile's quests list must already exist and be mutable.
     */
    private void addDefaultQuestEntry(QuestNPCProfile profile, String questId, String npcId) {
        QuestNPCProfile.QuestDialogEntry entry = new QuestNPCProfile.QuestDialogEntry();
        entry.questId = questId;
        entry.priority = 10;
        entry.offer = new QuestNPCProfile.DialogDef();
        entry.offer.speaker = npcId;
        entry.offer.lines = List.of("...");
        entry.offer.acceptButton = "Accept";
        entry.complete = new QuestNPCProfile.DialogDef();
        entry.complete.speaker = npcId;
        entry.complete.lines = List.of("...");
        entry.complete.action = "complete_quest";
        profile.quests.add(entry);
    }

    /**
     * Updates the chapter quest list when a quest's chapter assignment changes.
     */
    private void updateChapterAssignment(QuestDefinition quest) {
        // Keeps chapter lists in line with quest.getChapter(): the quest is removed from every
        // other chapter and added to the target chapter once. Each touched chapter is marked
        // modified.
        String questId = quest.getId();
        String newChapterId = quest.getChapter();
        List<Chapter> chapters = config.getChapters();
        if (chapters == null) return;

        // Remove from all other chapters (handles reassignment)
        for (Chapter chapter : chapters) {
            // A null newChapterId matches no chapter id, so clearing the chapter removes the quest
            // from every chapter that lists it.
            if (chapter.getQuests().contains(questId) && !chapter.getId().equals(newChapterId)) {
                chapter.getQuests().remove(questId);
                config.markChapterModified(chapter.getId());
            }
        }

        // Add to new chapter if specified
        if (newChapterId != null && !newChapterId.isBlank()) {
            Chapter targetChapter = config.getChapterById(newChapterId);
            // An unknown chapter id adds nothing. A quest already listed is not added twice.
            if (targetChapter != null && !targetChapter.getQuests().contains(questId)) {
                targetChapter.getQuests().add(questId);
                config.markChapterModified(newChapterId);
            }
        }
    }

    // ========================================
    // OBJECTIVE EDITOR ACTIONS
    // ========================================

    private void selectObjective(int index) {
        // Out-of-range indexes are ignored without a refresh. A valid one loads the type and
        // derives a target mode from the first target.
        if (index >= 0 && index < state.editingObjectives.size()) {
            state.selectedObjectiveIndex = index;
            Objective obj = state.editingObjectives.get(index);
            state.currentObjectiveType = obj.getType();
            state.currentTargetMode = determineTargetMode(obj);
            context.refreshUI();
        }
    }

    /**
     * Only three modes come out: any for no targets or an any first target, group when the first
     * target is a known block group, and block for everything else.
     */
    private String determineTargetMode(Objective obj) {
        if (!obj.hasTargets()) return "any";
        String firstTarget = obj.getTargets().get(0);
        if ("any".equals(firstTarget)) return "any";
        if (GameDataProvider.getAllBlockGroups().contains(firstTarget)) return "group";
        return "block";
    }

    private void addObjective() {
        // Adding stops at MAX_OBJECTIVE_SLOTS without any feedback.
        if (state.editingObjectives.size() >= MAX_OBJECTIVE_SLOTS) return;

        Objective newObj = new Objective();
        // The id is based on the list size, so with two objectives the new id is obj_3.
        newObj.setId("obj_" + (state.editingObjectives.size() + 1));
        newObj.setType("blocks_mined");
        newObj.setTargets(List.of("any"));
        newObj.setCount(10);

        state.editingObjectives.add(newObj);
        state.selectedObjectiveIndex = state.editingObjectives.size() - 1;
        state.currentObjectiveType = "blocks_mined";
        state.currentTargetMode = "any";

        if (CoreAPI.isDebug()) LOGGER.info("Added objective: " + newObj.getId());
        context.refreshUI();
    }

    /**
     * Invalid selections are ignored without a refresh.
     */
    private void deleteObjective() {
        if (state.selectedObjectiveIndex >= 0 && state.selectedObjectiveIndex < state.editingObjectives.size()) {
            String objId = state.editingObjectives.get(state.selectedObjectiveIndex).getId();
            state.editingObjectives.remove(state.selectedObjectiveIndex);
            // Deleting index 2 of 3 leaves 2 objectives, and min(2, 1) moves the selection to
            // index 1. An emptied list yields -1, and the type and mode are cleared below.
            state.selectedObjectiveIndex = Math.min(state.selectedObjectiveIndex, state.editingObjectives.size() - 1);
            if (state.editingObjectives.isEmpty()) {
                state.selectedObjectiveIndex = -1;
                state.currentObjectiveType = null;
                state.currentTargetMode = null;
            }
            if (CoreAPI.isDebug()) LOGGER.info("Deleted objective: " + objId);
            context.refreshUI();
        }
    }

    /**
     * Sends partial builds, so neither slider is reset while the type changes.
     */
    private void updateObjectiveTargetModes() {
        if (state.selectedObjectiveIndex >= 0 && state.selectedObjectiveIndex < state.editingObjectives.size()) {
            state.editingObjectives.get(state.selectedObjectiveIndex).setType(state.currentObjectiveType);
            state.currentTargetMode = "any";
            state.editingObjectives.get(state.selectedObjectiveIndex).setTargets(List.of("any"));
        }
        UICommandBuilder ui = new UICommandBuilder();
        buildObjectivesEditor(ui, false);
        buildRewardsEditor(ui, false);
        context.sendUpdate(ui);
    }

    /**
     * Manual modes start from an empty target list, which the value field or browse panel then
     * fills.
     */
    private void updateObjectiveTargetValues() {
        if (state.selectedObjectiveIndex >= 0 && state.selectedObjectiveIndex < state.editingObjectives.size()) {
            if ("any".equals(state.currentTargetMode)) {
                state.editingObjectives.get(state.selectedObjectiveIndex).setTargets(List.of("any"));
            } else {
                // Clear targets for new manual input
                state.editingObjectives.get(state.selectedObjectiveIndex).setTargets(new ArrayList<>());
            }
        }
        UICommandBuilder ui = new UICommandBuilder();
        buildObjectivesEditor(ui, false);
        buildRewardsEditor(ui, false);
        context.sendUpdate(ui);
    }

    // ========================================
    // REWARD EDITOR ACTIONS
    // ========================================

    private void selectReward(int index) {
        // Out-of-range indexes are ignored without a refresh.
        if (index >= 0 && index < state.editingRewards.size()) {
            state.selectedRewardIndex = index;
            context.refreshUI();
        }
    }

    /**
     * A new reward is one quest token, is selected at once, and is refused beyond
     * MAX_REWARD_SLOTS.
     */
    private void addReward() {
        if (state.editingRewards.size() >= MAX_REWARD_SLOTS) return;

        Reward newReward = new Reward();
        newReward.setType("quest_tokens");
        newReward.setAmount(1);

        state.editingRewards.add(newReward);
        state.selectedRewardIndex = state.editingRewards.size() - 1;

        if (CoreAPI.isDebug()) LOGGER.info("Added reward, total: " + state.editingRewards.size());
        context.refreshUI();
    }

    private void deleteReward() {
        if (state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
            state.editingRewards.remove(state.selectedRewardIndex);
            // The selection moves to the previous last index when the last entry was removed, and
            // becomes -1 when the list empties.
            state.selectedRewardIndex = Math.min(state.selectedRewardIndex, state.editingRewards.size() - 1);
            if (state.editingRewards.isEmpty()) {
                state.selectedRewardIndex = -1;
            }
            if (CoreAPI.isDebug()) LOGGER.info("Deleted reward, remaining: " + state.editingRewards.size());
            context.refreshUI();
        }
    }

    // ========================================
    // BUILD EDITOR PANELS (public for full refresh from parent)
    // ========================================

    /** Full build (called from full refresh — includes slider values) */
    public void buildObjectivesEditor(UICommandBuilder ui) {
        // The one-argument form is the full build, so the count slider is set from state.
        buildObjectivesEditor(ui, true);
    }

    /**
     * Objectives Editor — shows objectives list with inline-editable detail panel.
     * Uses inline DropdownBoxes for type/mode.
     * @param fullRefresh true = full rebuild (refreshUI), false = partial update (sendUpdate)
     */
    public void buildObjectivesEditor(UICommandBuilder ui, boolean fullRefresh) {
        // Objectives list (left panel) — always rebuild text
        for (int i = 0; i < MAX_OBJECTIVE_SLOTS; i++) {
            // All ten slots are written, so rows left over from a longer list are hidden.
            String prefix = "#ObjectiveList #ObjEntry" + i;
            if (i < state.editingObjectives.size()) {
                Objective obj = state.editingObjectives.get(i);
                ui.set(prefix + ".Visible", true);
                ui.set(prefix + " #ObjId.Text", obj.getId() != null ? obj.getId() : "obj_" + (i + 1));
                ui.set(prefix + " #ObjType.Text", getObjectiveTypeLabel(obj.getType()));
                ui.set(prefix + " #ObjTarget.Text", obj.getTargetDisplay());
                ui.set(prefix + " #ObjCount.Text", String.valueOf(obj.getCount()));
                ui.set(prefix + ".Background", (i == state.selectedObjectiveIndex) ? "#2a4a6a" : "#1a253580");
            } else {
                ui.set(prefix + ".Visible", false);
            }
        }

        // Objective editor panel (right side)
        boolean hasSelection = state.selectedObjectiveIndex >= 0 && state.selectedObjectiveIndex < state.editingObjectives.size();
        // The editor panel and delete button are shown only for a selection that is in range.
        ui.set("#ObjectiveEditorPanel.Visible", hasSelection);
        ui.set("#DeleteObjectiveButton.Visible", hasSelection);

        if (hasSelection) {
            Objective selectedObj = state.editingObjectives.get(state.selectedObjectiveIndex);

            // Type dropdown — always rebuild entries (idempotent) + set value
            ui.set("#ObjTypeDropdown.Entries", createObjTypeDropdownEntries());
            // A null type shows as blocks_mined in the dropdown but is not written back to the
            // objective.
            ui.set("#ObjTypeDropdown.Value", selectedObj.getType() != null ? selectedObj.getType() : "blocks_mined");

            // Mode dropdown — always rebuild entries (modes depend on type)
            buildObjModeDropdown(ui);

            // Target value row visibility (hidden when Any mode)
            boolean showValue = state.currentTargetMode != null && !"any".equals(state.currentTargetMode);
            // The value row is hidden in any mode, including before a mode is known.
            ui.set("#ObjValueRow.Visible", showValue);
            if (showValue) {
                // Always sync text field (handles both type and objective switching)
                String targetDisplay = selectedObj.getTargetDisplay();
                // An any target is shown as an empty field, so the user types real values instead
                // of editing the word any.
                if ("any".equals(targetDisplay)) targetDisplay = "";
                ui.set("#ObjTargetValueField.Value", targetDisplay);
            }

            // Count slider — only on full refresh
            if (fullRefresh) {
                // The slider is set only on full builds, so partial updates do not move it while
                // it is being dragged.
                ui.set("#ObjCountSlider.Value", selectedObj.getCount());
            }
            ui.set("#ObjCountLabel.Text", String.valueOf(selectedObj.getCount()));
        }

        // Count
        ui.set("#ObjectivesCountLabel.Text", i18n().get("admin.objectives.count", state.editingObjectives.size()));
    }

    /** Full build (called from full refresh — includes slider values) */
    public void buildRewardsEditor(UICommandBuilder ui) {
        // The one-argument form is the full build, so the amount slider is set from state.
        buildRewardsEditor(ui, true);
    }

    /**
     * Rewards Editor — shows reward entries, detail panel with type dropdown and value inputs.
     * @param fullRefresh true = full rebuild (refreshUI), false = partial update (sendUpdate)
     */
    public void buildRewardsEditor(UICommandBuilder ui, boolean fullRefresh) {
        // Reward entries list — always rebuild text
        for (int i = 0; i < MAX_REWARD_SLOTS; i++) {
            String prefix = "#RewardList #RewardEntry" + i;
            if (i < state.editingRewards.size()) {
                Reward rew = state.editingRewards.get(i);
                ui.set(prefix + ".Visible", true);
                // Underscores become spaces before capitalize. A reward with a null type shows ?.
                ui.set(prefix + " #RewType.Text", rew.getType() != null ? capitalize(rew.getType().replace("_", " ")) : "?");
                ui.set(prefix + " #RewDetail.Text", getRewardEditorDetail(rew));
                ui.set(prefix + ".Background", (i == state.selectedRewardIndex) ? "#2a4a6a" : "#1a253580");
            } else {
                ui.set(prefix + ".Visible", false);
            }
        }

        // Reward editor panel (right side)
        boolean hasSelection = state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size();
        ui.set("#RewardEditorPanel.Visible", hasSelection);
        ui.set("#DeleteRewardButton.Visible", hasSelection);

        if (hasSelection) {
            Reward selectedRew = state.editingRewards.get(state.selectedRewardIndex);
            // A null type is treated as quest_tokens for the dropdown and the visibility checks.
            String type = selectedRew.getType() != null ? selectedRew.getType() : "quest_tokens";

            // Type dropdown — always rebuild entries (idempotent) + set value
            ui.set("#RewTypeDropdown.Entries", createRewTypeDropdownEntries());
            ui.set("#RewTypeDropdown.Value", type);

            // Amount slider — only on full refresh
            if (fullRefresh) {
                // The slider shows getRewardAmount, which is at least 1 even when the stored
                // amount is 0.
                ui.set("#RewardAmountSlider.Value", getRewardAmount(selectedRew));
            }

            // Value field group — shown only for types that take a value
            boolean showValue = "item".equals(type) || "mmo_xp".equals(type) || "currency".equals(type)
                    || "lootbag".equals(type) || "achievement".equals(type) || "title".equals(type)
                    || "command".equals(type);
            // Quest tokens and the XP types other than mmo_xp have no value field, only the amount
            // slider.
            ui.set("#RewardValueGroup.Visible", showValue);
            if (showValue) {
                ui.set("#RewardValueLabel.Text", getRewardValueLabel(type));
                ui.set("#RewardValueField.Value", getRewardValueSelection(selectedRew));
            }

            // Slider value label (shows current value) — always update
            ui.set("#RewardAmountLabel.Text", String.valueOf(getRewardAmount(selectedRew)));
        }

        // Count
        ui.set("#RewardsCountLabel.Text", state.editingRewards.size() + " Reward(s)");
    }

    // ========================================
    // BUILD OVERLAYS
    // ========================================

    public void buildOverlays(UICommandBuilder ui) {
        // The message names the selected quest id. Making the dialog visible is left to whichever
        // code builds the shared confirm overlay.
        if (state.showingDeleteConfirm && "quest".equals(state.deleteConfirmType)) {
            QuestI18n i18n = i18n();
            String msg = i18n.get("admin.delete.confirm.quest", state.selectedQuestId);
            ui.set("#DeleteConfirmMessage.Text", msg);
        }

        // Quest Editor overlay — visibility + full content when open
        ui.set("#QuestEditorBackdrop.Visible", state.showingQuestEditor);
        // The editor content is built only while it is open. Closing only hides the backdrop.
        if (state.showingQuestEditor) {
            buildQuestEditorContent(ui);
        }
    }

    /**
     * Builds the complete Quest Editor overlay content.
     * Called from full refresh (refreshUI) when the editor is open.
     */
    public void buildQuestEditorContent(UICommandBuilder ui) {
        // Dropdown entries — only on initial open
        if (!state.questEditorDropdownsInitialized) {
            // Entry lists are sent once per editor open. openQuestEditor resets the flag, and
            // later builds only set values.
            state.questEditorDropdownsInitialized = true;
            ui.set("#QuestEditType.Entries", createQuestTypeEditorDropdownEntries());
            ui.set("#QuestEditCategory.Entries", createCategoryDropdownEntries());
            ui.set("#QuestEditDifficulty.Entries", createDifficultyDropdownEntries());
            ui.set("#QuestEditTier.Entries", createTierDropdownEntries());
            ui.set("#QuestEditIcon.Entries", createIconDropdownEntries());
            // Story section dropdowns (hidden by default)
            ui.set("#QuestEditChapter.Entries", createChapterEditorDropdownEntries());
            ui.set("#QuestEditTriggerType.Entries", createTriggerTypeDropdownEntries());
        }

        // Always set quest ID
        ui.set("#QuestEditId.Value", state.editQuestId != null ? state.editQuestId : "");

        // Always update selected values (cheap — no entry rebuild)
        ui.set("#QuestEditType.Value", state.editQuestType != null ? state.editQuestType : "daily");
        ui.set("#QuestEditCategory.Value", state.editQuestCategory != null ? state.editQuestCategory : "mining");
        ui.set("#QuestEditDifficulty.Value", state.editQuestDifficulty != null ? state.editQuestDifficulty : "normal");
        ui.set("#QuestEditTier.Value", state.editQuestTier != null ? state.editQuestTier : "");
        ui.set("#QuestEditIcon.Value", state.editQuestIcon != null ? state.editQuestIcon : "");

        // Show name/desc in preview Labels
        String namePreview = (state.editQuestNames[0] != null && !state.editQuestNames[0].isEmpty())
            ? state.editQuestNames[0] : "(not set)";
        String descPreview = (state.editQuestDescs[0] != null && !state.editQuestDescs[0].isEmpty())
            ? state.editQuestDescs[0] : "(not set)";
        // Slot 0 of the language arrays feeds the previews. Other languages are edited in the
        // localization editor.
        ui.set("#QuestLocNamePreview.Text", namePreview);
        ui.set("#QuestLocDescPreview.Text", descPreview);

        // NPC Dialog section — show assigned NPC or unassigned state
        QuestI18n i18n = i18n();
        // Exactly one of the assigned and unassigned blocks is visible, decided by whether a
        // dialog NPC id is set.
        boolean hasDialogNpc = state.editQuestDialogNpc != null && !state.editQuestDialogNpc.isBlank();
        ui.set("#NpcDialogAssigned.Visible", hasDialogNpc);
        ui.set("#NpcDialogUnassigned.Visible", !hasDialogNpc);
        if (hasDialogNpc) {
            ui.set("#NpcDialogAssignedId.Text", state.editQuestDialogNpc);
        }
        // Hints
        ui.set("#HintNpcDialog.Text", i18n.get("admin.hint.npc.dialog"));

        // Story section — visible only for story quests
        boolean isStory = "story".equals(state.editQuestType);
        // The story section is shown only for the story type. Its PrevQuest entries are rebuilt on
        // each build, because they depend on the selected chapter.
        ui.set("#StorySection.Visible", isStory);
        if (isStory) {
            QuestI18n i18n2 = i18n();
            ui.set("#HintStorySection.Text", i18n2.get("admin.hint.story.section"));
            ui.set("#HintSetsFact.Text", i18n2.get("admin.hint.sets.fact"));
            ui.set("#QuestEditChapter.Value", state.editQuestChapter != null ? state.editQuestChapter : "");
            // PrevQuest dropdown: populated based on selected chapter
            ui.set("#QuestEditPrevQuest.Entries", createPrevQuestDropdownEntries());
            // The value is set after the entries, so it matches an option in the list just sent.
            ui.set("#QuestEditPrevQuest.Value", state.editQuestPrevQuest != null ? state.editQuestPrevQuest : "");
            ui.set("#QuestEditSetsFact.Value", state.editQuestSetsFact != null ? state.editQuestSetsFact : "");
        }

        // Trigger section — visible for ALL quest types
        ui.set("#TriggerSection.Visible", true);
        QuestI18n i18n3 = i18n();
        ui.set("#HintTriggerSection.Text", i18n3.get("admin.hint.trigger.section"));
        ui.set("#HintCondition.Text", i18n3.get("admin.hint.condition"));
        ui.set("#HintPrereqSection.Text", i18n3.get("admin.hint.prereq.section"));
        ui.set("#HintReqQuests.Text", i18n3.get("admin.hint.req.quests"));
        ui.set("#HintReqFacts.Text", i18n3.get("admin.hint.req.facts"));
        ui.set("#QuestEditTriggerType.Value", state.editQuestTriggerType != null ? state.editQuestTriggerType : "none");
        ui.set("#QuestEditTriggerZone.Value", state.editQuestTriggerZone != null ? state.editQuestTriggerZone : "");
        ui.set("#QuestEditTriggerNpc.Value", state.editQuestTriggerNpc != null ? state.editQuestTriggerNpc : "");
        ui.set("#QuestEditTriggerItem.Value", state.editQuestTriggerItem != null ? state.editQuestTriggerItem : "");
        // Trigger quest entries are rebuilt on each full build and list every quest in config.
        ui.set("#QuestEditTriggerQuest.Entries", createAllQuestDropdownEntries());
        ui.set("#QuestEditTriggerQuest.Value", state.editQuestTriggerQuest != null ? state.editQuestTriggerQuest : "");
        ui.set("#QuestEditTriggerCondition.Value", state.editQuestTriggerCondition != null ? state.editQuestTriggerCondition : "");
        ui.set("#QuestEditPrereqQuests.Value", state.editQuestPrereqQuests != null ? state.editQuestPrereqQuests : "");
        ui.set("#QuestEditPrereqFacts.Value", state.editQuestPrereqFacts != null ? state.editQuestPrereqFacts : "");
        // Context-sensitive trigger field visibility
        updateTriggerFieldVisibility(ui);

        // These are the full-build overloads, so both sliders are set from state whenever the
        // editor is rebuilt.
        buildObjectivesEditor(ui);
        buildRewardsEditor(ui);
    }

    /**
     * Shows/hides trigger field rows based on current trigger type.
     */
    private void updateTriggerFieldVisibility(UICommandBuilder ui) {
        // Types first_join and none match none of these flags, so every trigger row is hidden for
        // them.
        boolean isZone = "zone_enter".equals(state.editQuestTriggerType) || "zone_exit".equals(state.editQuestTriggerType);
        boolean isNpc = "npc_interact".equals(state.editQuestTriggerType);
        boolean isItem = "item_obtain".equals(state.editQuestTriggerType) || "item_use".equals(state.editQuestTriggerType);
        boolean isQuest = "quest_complete".equals(state.editQuestTriggerType);
        ui.set("#TriggerZoneRow.Visible", isZone);
        ui.set("#TriggerNpcRow.Visible", isNpc);
        // The profile button also needs an NPC id, since NpcProfileEditorPage is opened with that
        // id.
        ui.set("#EditNpcProfileBtn.Visible", isNpc && state.editQuestTriggerNpc != null && !state.editQuestTriggerNpc.isBlank());
        ui.set("#TriggerItemRow.Visible", isItem);
        ui.set("#TriggerQuestRow.Visible", isQuest);
    }

    // ========================================
    // BROWSE PANEL (uses shared BrowsePanelHelper)
    // ========================================

    /** Refreshes browse panel with updated context (type/mode/reward) */
    public void updateBrowseContext() {
        // Reloads items for the new target, clears the search text, redraws the panel and
        // highlights the button of the active target in one update.
        browseHelper.reloadItems();
        UICommandBuilder ui = new UICommandBuilder();
        ui.set("#BrowseSearchField.Value", "");
        buildBrowsePanel(ui);
        // Update browse button highlights
        ui.set("#ObjBrowseBtn.Background", "obj_value".equals(browseHelper.getActiveTarget()) ? "#2a5a8a" : "#1a2a3a");
        // Only the button matching the active target gets the highlight color. The other goes back
        // to the base color.
        ui.set("#RewBrowseBtn.Background", "rew_value".equals(browseHelper.getActiveTarget()) ? "#2a5a8a" : "#1a2a3a");
        context.sendUpdate(ui);
    }

    /** Builds the browse panel content (called within full refresh or updateBrowseContext) */
    public void buildBrowsePanel(UICommandBuilder ui) {
        // Load items if not loaded yet
        if (browseHelper.getFilteredItems().isEmpty() && browseHelper.getActiveTarget() == null) {
            // Lazy first load, used only when nothing is loaded and no target is set yet.
            browseHelper.reloadItems();
        }

        // Rebuild filter dropdown when context changes (obj type change)
        String browseContext = browseHelper.getActiveTarget() + "|" + state.currentObjectiveType;
        // The context combines target and objective type, for example obj_value|blocks_mined, so a
        // change of either one makes the helper rebuild the filter list.
        browseHelper.buildFilterDropdown(ui, browseContext, createBrowseFilterEntries());

        // Build the item grid
        browseHelper.buildGrid(ui);

        // Selected field
        String selectedInfo = browseHelper.getActiveTarget() != null
            ? browseHelper.getActiveTarget().replace("_", " ") : "";
        // Shows the target with underscores replaced, for example obj value, or empty when there
        // is no target.
        ui.set("#BrowseSelectedField.Value", selectedInfo);
    }

    public void selectBrowseItem(String value) {
        // A null result from handleSelection means there is nothing to apply. Otherwise the
        // resolved id replaces the clicked value.
        String actualId = browseHelper.handleSelection(value);
        if (actualId == null) return; // nothing to apply
        value = actualId; // use resolved ID
        if ("obj_value".equals(browseHelper.getActiveTarget())) {
            if (state.selectedObjectiveIndex >= 0 && state.selectedObjectiveIndex < state.editingObjectives.size()) {
                Objective obj = state.editingObjectives.get(state.selectedObjectiveIndex);
                // Clicking a target toggles it: a present value is removed, and an absent one is
                // added.
                if (obj.getTargets().contains(value)) {
                    obj.removeTarget(value);
                    if (CoreAPI.isDebug()) LOGGER.info("Removed target: " + value + " -> " + obj.getTargets());
                } else {
                    obj.addTarget(value);
                    if (CoreAPI.isDebug()) LOGGER.info("Added target: " + value + " -> " + obj.getTargets());
                }
            }
            // Use lightweight refresh
            context.refreshQuestEditorNoSliders();
        } else if ("rew_value".equals(browseHelper.getActiveTarget())) {
            if (state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
                setRewardValue(state.editingRewards.get(state.selectedRewardIndex), value);
            }
            // Use lightweight refresh
            context.refreshQuestEditorNoSliders();
        } else {
            // With no active target, the chosen value is only echoed into the selected field.
            UICommandBuilder ui = new UICommandBuilder();
            ui.set("#BrowseSelectedField.Value", value);
            context.sendUpdate(ui);
        }
    }

    // ========================================
    // Browse Items Loader (contextual — type/mode-aware)
    // ========================================

    /**
     * Browse items loader — delegates to context-specific loaders.
     * Matches the callback signature of BrowsePanelHelper.
     */
    private void loadBrowseItemsForHelper(List<String[]> items, String target, String filter) {
        // Dispatches on the helper's target. Any target other than obj_value or rew_value uses the
        // helper's generic filter loading.
        if ("obj_value".equals(target)) {
            loadBrowseItemsForContext(items);
        } else if ("rew_value".equals(target)) {
            loadBrowseItemsForRewardContext(items);
        } else {
            BrowsePanelHelper.loadByFilter(items, filter);
        }
    }

    /** Contextual browse items for objective target values — uses BrowsePanelHelper statics. */
    private void loadBrowseItemsForContext(List<String[]> items) {
        // A null mode counts as any and uses the generic filter loading in the default case.
        String mode = state.currentTargetMode != null ? state.currentTargetMode : "any";
        switch (mode) {
            case "block" -> BrowsePanelHelper.addBlockEntries(items);
            case "group" -> BrowsePanelHelper.addGroupEntries(items);
            // Item and item-group modes both browse individual items.
            case "item", "item_group" -> BrowsePanelHelper.addItemEntries(items);
            case "npc" -> {
                // Rows have four elements: the raw id, a display label, a category string and an
                // empty last field.
                for (String npc : GameDataProvider.getAllNPCRoleNames()) {
                    items.add(new String[]{npc, BrowsePanelHelper.formatShortId(npc), "npcs", ""});
                }
            }
            case "npc_group" -> {
                for (String grp : GameDataProvider.getAllNPCGroups()) {
                    items.add(new String[]{grp, grp, "npcs", ""});
                }
            }
            case "zone" -> BrowsePanelHelper.addZoneEntries(items);
            // any and any unknown mode fall back to the helper's current filter.
            default -> BrowsePanelHelper.loadByFilter(items, browseHelper.getFilter());
        }
    }

    /** Contextual browse items for reward values based on reward type. */
    private void loadBrowseItemsForRewardContext(List<String[]> items) {
        // Without a valid reward selection, the generic filter list is used.
        if (state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
            String type = state.editingRewards.get(state.selectedRewardIndex).getType();
            switch (type != null ? type : "") {
                case "item" -> BrowsePanelHelper.addItemEntries(items);
                case "mmo_xp" -> {
                    // MMO skills come from this fixed list, and the stored value is the lower-case
                    // key.
                    for (String skill : new String[]{"mining", "combat", "crafting", "farming", "exploration", "fishing", "woodcutting"}) {
                        items.add(new String[]{skill, capitalize(skill), "items", ""});
                    }
                }
                case "currency" -> {
                    items.add(new String[]{"quest_tokens", "Quest Tokens", "items", ""});
                    items.add(new String[]{"gold", "Gold", "items", ""});
                    items.add(new String[]{"silver", "Silver", "items", ""});
                }
                case "lootbag" -> {
                    LootbagAdminService lootbagService = LootbagAdminService.getInstance();
                    // A missing lootbag service adds no entries, and a bag without a name is shown
                    // by its id.
                    if (lootbagService != null) {
                        for (Map.Entry<String, LootbagDefinition> lbEntry : lootbagService.getAll().entrySet()) {
                            String lbId = lbEntry.getKey();
                            String lbName = lbEntry.getValue().getName() != null ? lbEntry.getValue().getName() : lbId;
                            items.add(new String[]{lbId, lbName, "items", ""});
                        }
                    }
                }
                case "achievement" -> {
                    items.add(new String[]{"first_steps", "First Steps", "items", ""});
                    items.add(new String[]{"explorer", "Explorer", "items", ""});
                    items.add(new String[]{"master_miner", "Master Miner", "items", ""});
                    items.add(new String[]{"warrior", "Warrior", "items", ""});
                }
                case "title" -> {
                    items.add(new String[]{"adventurer", "Adventurer", "items", ""});
                    items.add(new String[]{"hero", "Hero", "items", ""});
                    items.add(new String[]{"legend", "Legend", "items", ""});
                }
                // Command rewards are typed as free text, so the browse list stays empty.
                case "command" -> { /* free text, no browse */ }
                default -> BrowsePanelHelper.loadByFilter(items, browseHelper.getFilter());
            }
        } else {
            BrowsePanelHelper.loadByFilter(items, browseHelper.getFilter());
        }
    }

    /**
     * Returns which browse filters to show, based on current browse context (target + type).
     * Flags are indexed like BrowsePanelHelper.FILTER_KEYS.
     */
    private boolean[] getContextFilterVisibility() {
        // Six flags, one per entry of BrowsePanelHelper.FILTER_KEYS, and createBrowseFilterEntries
        // reads them by the same index.
        boolean[] vis = {true, true, true, true, true, true}; // All filters visible by default

        if ("obj_value".equals(browseHelper.getActiveTarget())) {
            String type = state.currentObjectiveType;
            if (type != null) {
                switch (type) {
                    // Block objectives show the first three filters, and other known types enable
                    // a different subset. Unknown or null types keep all six visible.
                    case "blocks_mined", "blocks_chopped", "blocks_dug", "blocks_placed" ->
                        vis = new boolean[]{true, true, true, false, false, false};
                    case "kills" ->
                        vis = new boolean[]{true, false, false, false, true, false};
                    case "zones_discovered", "zone_discovered" ->
                        vis = new boolean[]{true, false, false, false, false, true};
                    case "items_crafted", "items_collected", "items_consumed", "deliver" ->
                        vis = new boolean[]{true, false, false, true, false, false};
                    case "interact_npc" ->
                        vis = new boolean[]{true, false, false, false, true, false};
                    default -> { } // All shown for unknown types
                }
            }
        } else if ("rew_value".equals(browseHelper.getActiveTarget())) {
            // Rewards: contextual filters based on reward type
            if (state.selectedRewardIndex >= 0 && state.selectedRewardIndex < state.editingRewards.size()) {
                String rewType = state.editingRewards.get(state.selectedRewardIndex).getType();
                if ("item".equals(rewType)) {
                    // Item rewards add the second filter. Every other reward type shows the first
                    // and fourth only.
                    vis = new boolean[]{true, true, false, true, false, false};
                } else {
                    vis = new boolean[]{true, false, false, true, false, false};
                }
            }
        }
        return vis;
    }

    /** Browse filter dropdown entries for BrowsePanelHelper */
    private List<DropdownEntryInfo> createBrowseFilterEntries() {
        QuestI18n i18n = i18n();
        // Filters are skipped where their flag is false, so the dropdown lists only those enabled
        // for the current context.
        boolean[] filterVisible = getContextFilterVisibility();
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (int i = 0; i < BrowsePanelHelper.FILTER_KEYS.length; i++) {
            // The loop runs to FILTER_KEYS.length and indexes the six-flag array, so FILTER_KEYS
            // must not have more than six entries.
            if (filterVisible[i]) {
                entries.add(new DropdownEntryInfo(
                    LocalizableString.fromString(i18n.get("admin.browse." + BrowsePanelHelper.FILTER_KEYS[i])),
                    BrowsePanelHelper.FILTER_KEYS[i]
                ));
            }
        }
        return entries;
    }

    // ========================================
    // DROPDOWN ENTRY CREATORS (quest dropdowns)
    // ========================================

    private List<DropdownEntryInfo> createObjTypeDropdownEntries() {
        // Labels come straight from the provider's map, not from QuestI18n.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (int i = 0; i < OBJ_TYPE_KEYS.length; i++) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(OBJ_TYPE_LABELS[i]), OBJ_TYPE_KEYS[i]));
        }
        return entries;
    }

    /**
     * Builds the mode dropdown entries based on current objective type.
     * Labels come from QuestI18n, values are the raw mode keys.
     */
    private void buildObjModeDropdown(UICommandBuilder ui) {
        // Map display values back to actual type names for GameDataProvider
        String modeType = "zone_discovered".equals(state.currentObjectiveType) ? "zones_discovered" : state.currentObjectiveType;
        // zone_discovered is mapped back to the provider's zones_discovered key so that the modes
        // lookup finds it.
        List<String> modes = GameDataProvider.getTargetModesForType(modeType);
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (String mode : modes) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(getModeBtnLabel(mode)), mode));
        }
        ui.set("#ObjModeDropdown.Entries", entries);

        // Set current value
        String currentMode = state.currentTargetMode != null ? state.currentTargetMode : "any";
        // A null mode shows as any, matching how the value row and the browse loader treat null.
        ui.set("#ObjModeDropdown.Value", currentMode);
    }

    private List<DropdownEntryInfo> createRewTypeDropdownEntries() {
        QuestI18n i18n = i18n();
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // Labels come from admin.rew.<key>, and the values are the type keys that setRewardValue
        // and getRewardAmount test.
        for (String key : REW_TYPE_KEYS) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.rew." + key)), key));
        }
        return entries;
    }

    private List<DropdownEntryInfo> createQuestTypeDropdownEntries() {
        QuestI18n i18n = i18n();
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // all is the sentinel value that getFilteredQuestIds reads as no type filter.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.dropdown.all_types")), "all"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.daily")), "daily"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.weekly")), "weekly"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.story")), "story"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.hub")), "hub"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.side")), "side"));
        return entries;
    }

    private List<DropdownEntryInfo> createContentViewDropdownEntries() {
        QuestI18n i18n = i18n();
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // These values are the contentView strings that buildTab and getFilteredQuestIds compare
        // against.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.dropdown.all_quests")), "all"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.dropdown.daily_pool")), "daily_pool"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.dropdown.weekly_pool")), "weekly_pool"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.view.storyline")), "storyline"));
        return entries;
    }

    private List<DropdownEntryInfo> createChapterFilterDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // all is the sentinel that getFilteredQuestIds reads as every chapter. Chapters follow in
        // order, labeled by their en-US name or id.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("All Chapters"), "all"));
        List<Chapter> chapters = config.getChapters();
        if (chapters != null) {
            List<Chapter> sorted = new ArrayList<>(chapters);
            sorted.sort(Comparator.comparingInt(Chapter::getOrder));
            for (Chapter chapter : sorted) {
                String name = chapter.getName("en-US");
                if (name == null) name = chapter.getId();
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(name), chapter.getId()));
            }
        }
        return entries;
    }

    /** Chapter dropdown for the quest editor — includes a (No Chapter) option. */
    private List<DropdownEntryInfo> createChapterEditorDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // The empty value is stored as no chapter, and saveQuestEdit turns a blank chapter into
        // null.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("(No Chapter)"), ""));
        List<Chapter> chapters = config.getChapters();
        if (chapters != null) {
            List<Chapter> sorted = new ArrayList<>(chapters);
            sorted.sort(Comparator.comparingInt(Chapter::getOrder));
            for (Chapter chapter : sorted) {
                String name = chapter.getName("en-US");
                if (name == null) name = chapter.getId();
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(name), chapter.getId()));
            }
        }
        return entries;
    }

    /** PrevQuest dropdown — populated based on selected chapter, excludes current quest. */
    private List<DropdownEntryInfo> createPrevQuestDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // The empty value means no previous quest, which saveQuestEdit treats as clearing the
        // link.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("(None)"), ""));
        // Populate with quests from the selected chapter
        if (state.editQuestChapter != null && !state.editQuestChapter.isBlank()) {
            Chapter chapter = config.getChapterById(state.editQuestChapter);
            if (chapter != null) {
                // Choices follow the chapter's own order and skip the quest being edited, so it
                // cannot be linked to itself.
                for (String qId : chapter.getQuests()) {
                    // Don't show current quest as its own prev
                    if (qId.equals(state.editQuestId)) continue;
                    QuestDefinition q = config.getQuestById(qId);
                    String name = (q != null && q.getName("en-US") != null) ? q.getName("en-US") : qId;
                    entries.add(new DropdownEntryInfo(LocalizableString.fromString(name), qId));
                }
            }
        }
        return entries;
    }

    /** All quests for trigger quest dropdown */
    private List<DropdownEntryInfo> createAllQuestDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("(None)"), ""));
        List<QuestDefinition> allQuests = config.getQuestDefinitions();
        if (allQuests != null) {
            for (QuestDefinition quest : allQuests) {
                // Labels read id - name using the en-US name, and the value is the plain id.
                String label = quest.getId() + " - " + quest.getName("en-US");
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(label), quest.getId()));
            }
        }
        return entries;
    }

    private List<DropdownEntryInfo> createTriggerTypeDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // These values match the strings updateTriggerFieldVisibility tests, and none is the value
        // saveQuestEdit treats as no trigger.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("(No Trigger)"), "none"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("First Join"), "first_join"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Zone Enter"), "zone_enter"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Zone Exit"), "zone_exit"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("NPC Interact"), "npc_interact"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Item Obtain"), "item_obtain"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Item Use"), "item_use"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Quest Complete"), "quest_complete"));
        return entries;
    }

    /**
     * Same type keys as the list filter without the all sentinel, so an edited quest gets a
     * concrete type.
     */
    private List<DropdownEntryInfo> createQuestTypeEditorDropdownEntries() {
        QuestI18n i18n = i18n();
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.daily")), "daily"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.weekly")), "weekly"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.story")), "story"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.hub")), "hub"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.type.side")), "side"));
        return entries;
    }

    private List<DropdownEntryInfo> createCategoryDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // The LinkedHashSet keeps the built-in categories first and in this order, and drops
        // duplicates from quest categories.
        Set<String> categories = new LinkedHashSet<>();
        categories.add("mining");
        categories.add("combat");
        categories.add("crafting");
        categories.add("exploration");
        categories.add("gathering");
        categories.add("farming");
        categories.add("building");
        categories.add("trading");
        categories.add("social");
        categories.add("misc");
        // Categories already used by quests are appended, so an existing value stays selectable in
        // the dropdown.
        for (QuestDefinition quest : config.getQuestDefinitions()) {
            if (quest.getCategory() != null && !quest.getCategory().isEmpty()) {
                categories.add(quest.getCategory());
            }
        }
        for (String cat : categories) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(capitalize(cat)), cat));
        }
        return entries;
    }

    private List<DropdownEntryInfo> createDifficultyDropdownEntries() {
        QuestI18n i18n = i18n();
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.diff.easy")), "easy"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.diff.normal")), "normal"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.diff.medium")), "medium"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.diff.hard")), "hard"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n.get("admin.diff.legendary")), "legendary"));
        return entries;
    }

    private List<DropdownEntryInfo> createTierDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.dropdown.none")), ""));
        // Tiers come from the admin working copy. Each label shows the id with its difficulty, and
        // the value is the id.
        List<TierDefinition> tiers = adminService.getWorkingCopy().tierSystem.tiers;
        if (tiers != null) {
            for (TierDefinition tier : tiers) {
                String label = tier.getId() + " (" + tier.getDifficulty() + ")";
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(label), tier.getId()));
            }
        }
        return entries;
    }

    private List<DropdownEntryInfo> createIconDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.dropdown.none")), ""));
        // Standard icons come first. Icons already used by quests that are not in this list are
        // appended afterwards.
        String[] icons = {
            "Tool_Pickaxe_Iron", "Tool_Pickaxe_Diamond", "Tool_Axe_Iron", "Tool_Axe_Diamond",
            "Tool_Sword_Iron", "Tool_Sword_Diamond", "Tool_Shovel_Iron", "Tool_Hoe_Iron",
            "Ore_Iron", "Ore_Gold", "Ore_Diamond", "Ore_Coal",
            "Resource_Wood", "Resource_Stone", "Resource_Cobblestone",
            "Mob_Zombie", "Mob_Skeleton", "Mob_Spider",
            "Item_Compass", "Item_Map", "Item_Book", "Item_Chest", "Item_Coin_Gold", "Item_Star"
        };
        for (String icon : icons) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(icon), icon));
        }
        // A HashSet has no fixed order, so the extra icons may appear in any order.
        Set<String> usedIcons = new HashSet<>();
        for (QuestDefinition quest : config.getQuestDefinitions()) {
            if (quest.getIcon() != null && !quest.getIcon().isEmpty()) {
                usedIcons.add(quest.getIcon());
            }
        }
        for (String icon : usedIcons) {
            boolean alreadyInList = false;
            for (String std : icons) {
                if (std.equals(icon)) { alreadyInList = true; break; }
            }
            if (!alreadyInList) {
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(icon), icon));
            }
        }
        return entries;
    }

    // ========================================
    // UTILITY METHODS
    // ========================================

    String formatShortId(String id) {
        // Only the first matching prefix is stripped, then underscores become spaces.
        // Tool_Pickaxe_Iron becomes "Pickaxe Iron", and an id with no listed prefix only has its
        // underscores replaced.
        if (id == null) return "?";
        String[] prefixes = { "Tool_", "Ore_", "Weapon_", "Armor_", "Item_", "Food_", "Deco_", "Block_" };
        for (String prefix : prefixes) {
            if (id.startsWith(prefix)) {
                return id.substring(prefix.length()).replace("_", " ");
            }
        }
        return id.replace("_", " ");
    }

    /**
     * Returns an empty string for no quest and - for no rewards. Each other reward type adds a
     * short phrase, and rewards with a null type are skipped.
     */
    String getRewardSummary(QuestDefinition quest) {
        if (quest == null) return "";
        List<Reward> rewards = quest.getRewards();
        if (rewards == null || rewards.isEmpty()) return "-";
        QuestI18n i18n = i18n();
        List<String> parts = new ArrayList<>();
        for (Reward r : rewards) {
            if (r.getType() == null) continue;
            switch (r.getType()) {
                case "quest_tokens" -> parts.add(r.getAmount() + " Tokens");
                case "item" -> parts.add(r.getAmount() + "x " + (r.getItemId() != null ? formatShortId(r.getItemId()) : i18n.get("admin.rew.item")));
                case "mmo_xp" -> parts.add(r.getXpAmount() + " " + (r.getSkill() != null ? capitalize(r.getSkill()) : "") + " XP");
                case "rpg_xp" -> parts.add(r.getXpAmount() + " XP");
                // Currency uses currencyAmount when it is positive, otherwise amount. With no
                // currency set, the label defaults to Gold.
                case "currency" -> { int amt = r.getCurrencyAmount() > 0 ? r.getCurrencyAmount() : r.getAmount(); parts.add(amt + " " + (r.getCurrency() != null ? capitalize(r.getCurrency().replace("_", " ")) : "Gold")); }
                case "title" -> parts.add(i18n.get("admin.rew.title"));
                case "achievement" -> parts.add(i18n.get("admin.rew.achievement"));
                case "lootbag" -> parts.add(i18n.get("admin.rew.lootbag"));
                case "command" -> parts.add(i18n.get("admin.rew.command"));
                default -> parts.add(r.getType());
            }
        }
        String result = String.join(", ", parts);
        // Over 40 characters, the text is cut to 37 and gets ..., so the result is at most 40
        // characters long.
        if (result.length() > 40) result = result.substring(0, 37) + "...";
        return result;
    }

    String getDifficultyDisplay(QuestDefinition quest) {
        // Difficulty takes precedence over tier. A quest with only a tier shows T: followed by the
        // tier id.
        if (quest == null) return "-";
        if (quest.getDifficulty() != null) return capitalize(quest.getDifficulty());
        if (quest.getTier() != null) return "T:" + quest.getTier();
        return "-";
    }

    String getDifficultyColor(String difficulty) {
        // The argument must be non-null, because a switch on a null String throws
        // NullPointerException. Unknown values get white.
        return switch (difficulty) {
            case "easy" -> "#90EE90";
            case "normal" -> "#FFFFFF";
            case "medium" -> "#FFD700";
            case "hard" -> "#FF6B6B";
            case "legendary" -> "#9932CC";
            default -> "#FFFFFF";
        };
    }

    /** Resolves objective type label from GameDataProvider */
    String getObjectiveTypeLabel(String type) {
        if (type == null) return "Unknown";
        // Uses the provider's label when the type is a key in its map. Otherwise underscores
        // become spaces and the result is capitalized.
        Map<String, String> types = GameDataProvider.getObjectiveTypes();
        return types.getOrDefault(type, capitalize(type.replace("_", " ")));
    }

    /** Compact detail text for reward entries in the editor list */
    String getRewardEditorDetail(Reward rew) {
        // The detail text shows the amount field that matches the type, or the id or command for
        // value-based types. ? marks a missing value.
        if (rew.getType() == null) return "";
        return switch (rew.getType()) {
            case "quest_tokens" -> "x" + rew.getAmount();
            case "item" -> "x" + rew.getAmount() + " " + (rew.getItemId() != null ? rew.getItemId() : "?");
            case "mmo_xp" -> rew.getXpAmount() + " " + (rew.getSkill() != null ? rew.getSkill() : "?") + " XP";
            case "rpg_xp" -> rew.getXpAmount() + " XP";
            case "currency" -> rew.getCurrencyAmount() + " " + (rew.getCurrency() != null ? rew.getCurrency() : "?");
            case "lootbag" -> rew.getLootbagId() != null ? rew.getLootbagId() : "?";
            case "achievement" -> rew.getAchievementId() != null ? rew.getAchievementId() : "?";
            case "title" -> rew.getTitleId() != null ? rew.getTitleId() : "?";
            case "command" -> rew.getCommand() != null ? rew.getCommand() : "?";
            default -> "";
        };
    }

    /** Returns the relevant amount for a reward type */
    int getRewardAmount(Reward rew) {
        // Values below 1 are shown as 1, so a reward whose stored amount is 0 still reads 1 on the
        // label and slider.
        return switch (rew.getType() != null ? rew.getType() : "") {
            case "mmo_xp", "rpg_xp", "endless_xp", "leveling_xp" -> Math.max(1, rew.getXpAmount());
            case "currency" -> Math.max(1, rew.getCurrencyAmount());
            default -> Math.max(1, rew.getAmount());
        };
    }

    /** Returns the label for the reward value row based on type (contextual) */
    String getRewardValueLabel(String type) {
        QuestI18n i18n = i18n();
        // The argument must be non-null for this switch. buildRewardsEditor passes a type that
        // already defaults to quest_tokens.
        return switch (type) {
            case "item" -> i18n.get("admin.rew.label.item");
            case "mmo_xp" -> i18n.get("admin.rew.label.skill");
            case "currency" -> i18n.get("admin.rew.label.currency");
            case "lootbag" -> i18n.get("admin.rew.label.bag");
            case "achievement" -> i18n.get("admin.rew.label.achiev");
            case "title" -> i18n.get("admin.rew.label.title");
            case "command" -> i18n.get("admin.rew.label.cmd");
            default -> i18n.get("admin.rew.label.value");
        };
    }

    /** Returns the current value shown in the reward value field */
    String getRewardValueSelection(Reward rew) {
        // Each type shows the field that setRewardValue writes for it. Types without such a field
        // show an empty string.
        return switch (rew.getType() != null ? rew.getType() : "") {
            case "item" -> rew.getItemId() != null ? rew.getItemId() : "";
            case "mmo_xp" -> rew.getSkill() != null ? rew.getSkill() : "";
            case "currency" -> rew.getCurrency() != null ? rew.getCurrency() : "";
            case "lootbag" -> rew.getLootbagId() != null ? rew.getLootbagId() : "";
            case "achievement" -> rew.getAchievementId() != null ? rew.getAchievementId() : "";
            case "title" -> rew.getTitleId() != null ? rew.getTitleId() : "";
            case "command" -> rew.getCommand() != null ? rew.getCommand() : "";
            default -> "";
        };
    }

    /** Compact label for reward type card */
    String getRewardTypeLabel(String type) {
        if (type == null) return capitalize("Unknown");
        QuestI18n i18n = i18n();
        String key = "admin.rew." + type;
        // A translation equal to its own key is treated as missing, and the type is then humanized
        // instead.
        String result = i18n.get(key);
        return result.equals(key) ? capitalize(type.replace("_", " ")) : result;
    }

    /** Sets the reward value from browse/field input */
    void setRewardValue(Reward rew, String value) {
        // The mirror of getRewardValueSelection: the value goes to the field for the current type,
        // and types without one ignore it.
        String type = rew.getType();
        if ("item".equals(type)) {
            rew.setItemId(value);
        } else if ("mmo_xp".equals(type)) {
            rew.setSkill(value);
        } else if ("currency".equals(type)) {
            rew.setCurrency(value);
        } else if ("lootbag".equals(type)) {
            rew.setLootbagId(value);
        } else if ("achievement".equals(type)) {
            rew.setAchievementId(value);
        } else if ("title".equals(type)) {
            rew.setTitleId(value);
        } else if ("command".equals(type)) {
            rew.setCommand(value);
        }
    }

    /** Mode button label from QuestI18n */
    String getModeBtnLabel(String mode) {
        QuestI18n i18n = i18n();
        String key = "admin.obj." + mode;
        // A result equal to the key is taken as a missing translation, and the raw mode is
        // capitalized instead.
        String result = i18n.get(key);
        return result.equals(key) ? capitalize(mode) : result;
    }

    /** Parse comma-separated target input into a list */
    List<String> parseTargetInput(String input) {
        // For example, "a, b,,c " gives [a, b, c]. Blank or null input gives an empty list.
        List<String> result = new ArrayList<>();
        if (input == null || input.isBlank()) return result;
        for (String part : input.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    // ========================================
    // IMPORT / EXPORT
    // ========================================

    private List<DropdownEntryInfo> createSourceFilterDropdownEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // The values all, base and custom are what getFilteredQuestIds reads for the source
        // filter.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.filter.all")), "all"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.filter.base")), "base"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.filter.custom")), "custom"));
        return entries;
    }

    /**
     * Exports exactly the ids the current view and filters produce, so narrowing the list narrows
     * the export.
     */
    private void exportQuests() {
        List<String> questIds = getFilteredQuestIds();
        if (questIds.isEmpty()) {
            if (CoreAPI.isDebug()) LOGGER.info("No quests to export");
            context.sendUpdate(new UICommandBuilder());
            return;
        }
        // The outcome is shown in the page info label, which the next full build overwrites.
        String json = adminService.exportQuests(questIds);
        Path file = adminService.exportToFile(json, "export_quests");
        UICommandBuilder ui = new UICommandBuilder();
        if (file != null) {
            String fileName = file.getFileName().toString();
            ui.set("#QuestPageInfo.Text", i18n().get("admin.export.success", fileName));
            if (CoreAPI.isDebug()) LOGGER.info("Exported " + questIds.size() + " quests to " + fileName);
        } else {
            ui.set("#QuestPageInfo.Text", "Export failed!");
        }
        context.sendUpdate(ui);
    }

    private void importQuests() {
        // After the import the working copy is reloaded, and the list goes back to page 0 with no
        // selection.
        int imported = adminService.importAndReload();
        adminService.loadWorkingCopy();
        state.questListPage = 0;
        state.selectedQuestId = null;
        if (CoreAPI.isDebug()) LOGGER.info("Import complete: " + imported + " new entries");
        context.refreshUI();
    }
}
