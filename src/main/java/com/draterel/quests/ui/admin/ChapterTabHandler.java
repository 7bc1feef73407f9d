/*
 * Runs the Chapters tab of an admin UI. It binds client widgets to action strings, draws a paged,
 * search-filtered chapter list and an editor overlay, and turns incoming actions into edits of the
 * configuration's chapter list. Events come back through handleAction or handleValueChanged. These
 * update the handler's selection, page and editor fields, then either call context.refreshUI() for
 * a full redraw or send a small UICommandBuilder update. The selected index counts into the
 * filtered list from getDisplayChapters, while list slots are page-relative. Editor values stay in
 * fields until saveEditor builds a Chapter, writes custom translations under "chapter.<id>." keys,
 * rebuilds the config index and saves the chapters.
 */
package com.draterel.quests.ui.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.AdminConfigService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Handles the Chapters tab in the Admin UI.
 * Manages chapter list display, selection, CRUD operations,
 * and the chapter editor overlay with quest assignment.
 */
public class ChapterTabHandler extends AdminTabHandler {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Chapters");

    /** Maximum chapter entries visible per page. */
    private static final int MAX_CHAPTER_ENTRIES = 10;

    /** Maximum quest entries visible in chapter editor at once. */
    private static final int MAX_QUEST_ENTRIES = 15;

    /** Category options for chapter dropdown */
    private static final String[] CATEGORY_OPTIONS = {"main", "side", "event"};

    // --- Chapter list state ---
    /** Currently selected chapter index in the overview list (absolute, not page-relative) */
    private int selectedChapterIndex = -1;
    /** Whether the chapter editor overlay is open */
    private boolean showingEditor = false;
    /** Current page in chapter list (0-based) */
    private int chapterListPage = 0;

    // --- Editor overlay state ---
    private String editChapterId = "";
    /**
     * The per-language arrays are indexed by position in AdminPageState.LANGUAGES.
     * openEditorForExistingChapter and saveEditor loop over LANGUAGES.length, so these arrays must
     * be at least that long.
     */
    private static final int MAX_LANG_SLOTS = AdminPageState.MAX_LANG_SLOTS;
    /**
     * Slot 0 is the one previewed in the overlay. The arrays start out holding nulls, which the
     * preview and save code both check for.
     */
    private String[] editChapterNames = new String[MAX_LANG_SLOTS];
    private String[] editChapterDescs = new String[MAX_LANG_SLOTS];
    /**
     * Holds a lowercase dropdown value from CATEGORY_OPTIONS, matching the values that
     * createCategoryDropdownEntries produces.
     */
    private String editChapterCategory = "main";
    private int editChapterOrder = 0;
    private boolean editChapterHidden = false;
    private String editChapterUnlockCondition = "";
    /**
     * Kept as the raw comma-separated text of the field. It is split into a list only when
     * saveEditor runs.
     */
    private String editChapterRequiredChapters = "";
    private String editChapterSetsFact = "";
    /** Working list of quest IDs in the chapter editor */
    private List<String> editChapterQuests = new ArrayList<>();

    // --- True when editing a new chapter (not an existing one) ---
    private boolean creatingNewChapter = false;

    /**
     * Create a new ChapterTabHandler.
     */
    public ChapterTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                             AdminPageState state, AdminPageContext context) {
        super(plugin, adminService, state, context);
    }

    // =========================================================================
    // Event Bindings
    // =========================================================================

    @Override
    public void bindEvents(UIEventBuilder events) {
        // Chapter list entries (select)
        for (int i = 0; i < MAX_CHAPTER_ENTRIES; i++) {
            // Ten fixed slots, each sending its page-relative position. For example, slot 3 sends
            // "select_chapter_3", which selectChapter turns into absolute index 23 when
            // chapterListPage is 2.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#ChapterEntry" + i,
                    EventData.of("Action", "select_chapter_" + i),
                    false);
        }

        // Toolbar buttons
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#AddChapterButton", EventData.of("Action", "add_chapter"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#EditChapterButton", EventData.of("Action", "edit_chapter"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#DeleteChapterButton", EventData.of("Action", "delete_chapter"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#MoveChapterUpButton", EventData.of("Action", "move_chapter_up"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#MoveChapterDownButton", EventData.of("Action", "move_chapter_down"), false);
        // Export covers every chapter in the config, not just the ones the search filter shows.
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ExportChaptersButton", EventData.of("Action", "export_chapters"), false);

        // Pagination
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChapterPrevButton", EventData.of("Action", "chapter_prev"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChapterNextButton", EventData.of("Action", "chapter_next"), false);

        // Search
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChapterSearchField",
                EventData.of("@ChapterSearch", "#ChapterSearchField.Value"), false);

        // --- Editor overlay bindings ---
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditId",
                new EventData().append("Action", "ch_editor_field")
                        .append("@ChEditId", "#ChEditId.Value"), false);
        // The two localization buttons only set shared state fields. Field index 0 (name) and 1
        // (description) are the same values that getLocEditorSource and applyLocEditorValues use
        // to pick an array.
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChLocEditNameBtn", EventData.of("Action", "chapter_loc_name"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChLocEditDescBtn", EventData.of("Action", "chapter_loc_desc"), false);
        // The id, unlock condition, required chapters, sets fact and hidden widgets all share the
        // action "ch_editor_field" and each adds its own key. handleEditorFieldChange copies only
        // the keys that are non-null, so one action serves every field.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditUnlockCondition",
                new EventData().append("Action", "ch_editor_field")
                        .append("@ChEditUnlockCondition", "#ChEditUnlockCondition.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditRequiredChapters",
                new EventData().append("Action", "ch_editor_field")
                        .append("@ChEditRequiredChapters", "#ChEditRequiredChapters.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditSetsFact",
                new EventData().append("Action", "ch_editor_field")
                        .append("@ChEditSetsFact", "#ChEditSetsFact.Value"), false);

        // Category dropdown
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditCategory",
                EventData.of("@ChEditCategory", "#ChEditCategory.Value"));

        // Order change — explicitly read the current slider value from the binding path
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditOrder",
                new EventData().append("Action", "ch_editor_order_change")
                        .append("@ChEditOrder", "#ChEditOrder.Value"), false);

        // Hidden checkbox
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChEditHidden",
                new EventData().append("Action", "ch_editor_field")
                        .append("@ChEditHidden", "#ChEditHidden.Value"), false);

        // Quest move/remove bindings per entry
        for (int i = 0; i < MAX_QUEST_ENTRIES; i++) {
            // Each quest row has three buttons whose suffix is the quest's position in
            // editChapterQuests. The editor list has no paging, so quests past position 14 get no
            // row.
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#ChQuestMoveUp" + i,
                    EventData.of("Action", "ch_quest_move_up_" + i), false);
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#ChQuestMoveDown" + i,
                    EventData.of("Action", "ch_quest_move_down_" + i), false);
            events.addEventBinding(CustomUIEventBindingType.Activating,
                    "#ChQuestRemove" + i,
                    EventData.of("Action", "ch_quest_remove_" + i), false);
        }

        // Quest dropdown selection
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#ChAddQuestDropdown",
                EventData.of("@ChAddQuestId", "#ChAddQuestDropdown.Value"));

        // Add quest button — explicitly read the current dropdown value from the binding path
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChAddQuestButton",
                new EventData().append("Action", "ch_add_quest")
                        .append("@ChAddQuestId", "#ChAddQuestDropdown.Value"), false);

        // Editor save/cancel
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChEditorSaveButton", createEditorSaveEventData(), false);
        // Cancel carries no field values, and the handler only hides the overlay. Both open
        // methods reset every edit field, so stale values never show again.
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#ChEditorCancelButton", EventData.of("Action", "ch_editor_cancel"), false);
    }

    // =========================================================================
    // Build Tab Content
    // =========================================================================

    @Override
    public void buildTab(UICommandBuilder ui) {
        // Copy filter state to the visible field
        ui.set("#ChapterSearchField.Value", state.chapterSearchFilter != null ? state.chapterSearchFilter : "");

        // The same filtered list decides which rows appear and whether a selection exists. This is
        // why selectedChapterIndex counts into the filtered list.
        List<Chapter> displayChapters = getDisplayChapters();

        // Pagination
        int totalPages = Math.max(1, (int) Math.ceil((double) displayChapters.size() / MAX_CHAPTER_ENTRIES));
        // Clamps the page, because chapter_next increments it without a bound. For example, 23
        // chapters give ceil(2.3) = 3 pages, so page 5 becomes 2. An empty list still gives one
        // page, page 0.
        if (chapterListPage >= totalPages) chapterListPage = totalPages - 1;
        if (chapterListPage < 0) chapterListPage = 0;
        int startIndex = chapterListPage * MAX_CHAPTER_ENTRIES;

        // Populate chapter list entries using page-relative indices
        for (int i = 0; i < MAX_CHAPTER_ENTRIES; i++) {
            // Row widgets are addressed inside #ChapterList, while the bound event selectors use
            // the bare "#ChapterEntry" ids.
            String prefix = "#ChapterList #ChapterEntry" + i;
            int chapterIdx = startIndex + i;

            // Slots past the end of the filtered list are hidden, so a partial last page shows
            // only its remaining rows.
            if (chapterIdx < displayChapters.size()) {
                Chapter chapter = displayChapters.get(chapterIdx);
                ui.set(prefix + ".Visible", true);

                // Collapsed view: order, name, quest count, category
                ui.set(prefix + " #ChOrder.Text", String.valueOf(chapter.getOrder()));
                // Only the en-US name is shown, and that is also the name the search filter
                // matches against.
                ui.set(prefix + " #ChName.Text", chapter.getName("en-US"));
                ui.set(prefix + " #ChQuestCount.Text", String.valueOf(chapter.getQuestCount()));
                ui.set(prefix + " #ChCategory.Text", capitalize(chapter.getCategory()));

                // Source label
                String sourceLabel = config.getChapterSourceLabel(chapter);
                ui.set(prefix + " #ChSource.Text", sourceLabel);

                // Highlight selected entry
                boolean isSelected = (chapterIdx == selectedChapterIndex);
                // The highlight compares absolute indices, so a selection on another page
                // highlights no row on this one.
                ui.set(prefix + ".Background", isSelected ? "#2a4a6a" : "#1a253580");
            } else {
                ui.set(prefix + ".Visible", false);
            }
        }

        // Page info
        ui.set("#ChapterPageInfo.Text", (chapterListPage + 1) + " / " + totalPages);
        // Prev is hidden on the first page and Next on the last. With one page, both are hidden.
        ui.set("#ChapterPrevButton.Visible", chapterListPage > 0);
        ui.set("#ChapterNextButton.Visible", chapterListPage < totalPages - 1);

        // Toolbar button visibility
        boolean hasSelection = selectedChapterIndex >= 0 && selectedChapterIndex < displayChapters.size();
        // Edit and Delete need a selection that falls inside the filtered list.
        ui.set("#EditChapterButton.Visible", hasSelection);
        ui.set("#DeleteChapterButton.Visible", hasSelection);
        // Move up is hidden for the first filtered entry and Move down for the last, matching the
        // bounds that moveChapter checks.
        ui.set("#MoveChapterUpButton.Visible", hasSelection && selectedChapterIndex > 0);
        ui.set("#MoveChapterDownButton.Visible", hasSelection && selectedChapterIndex < displayChapters.size() - 1);
    }

    /**
     * Build the chapter editor overlay.
     */
    public void buildChapterEditorOverlay(UICommandBuilder ui) {
        // Toggle overlay visibility
        ui.set("#ChapterEditorOverlay.Visible", showingEditor);
        // When the overlay is closed, only its visibility is sent and no field values are written.
        if (!showingEditor) return;

        // Text fields
        ui.set("#ChEditId.Value", editChapterId);

        // Show name/description preview (first language)
        String namePreview = (editChapterNames[0] != null && !editChapterNames[0].isEmpty()) ? editChapterNames[0] : "(not set)";
        // Only the first language slot is previewed. A null or empty value shows "(not set)"; the
        // full set is edited through the localization editor.
        String descPreview = (editChapterDescs[0] != null && !editChapterDescs[0].isEmpty()) ? editChapterDescs[0] : "(not set)";
        ui.set("#ChLocNamePreview.Text", namePreview);
        ui.set("#ChLocDescPreview.Text", descPreview);

        // Category dropdown entries and value
        ui.set("#ChEditCategory.Entries", createCategoryDropdownEntries());
        // Entries are rebuilt on every redraw, and the value is the lowercase option string stored
        // in editChapterCategory.
        ui.set("#ChEditCategory.Value", editChapterCategory);

        // Order slider
        ui.set("#ChEditOrder.Value", editChapterOrder);
        // The label mirrors the slider. The ch_editor_order_change action also updates it on its
        // own, without a full redraw.
        ui.set("#ChEditOrderLabel.Text", String.valueOf(editChapterOrder));

        // Hidden checkbox
        ui.set("#ChEditHidden.Value", editChapterHidden);

        // Conditions
        ui.set("#ChEditUnlockCondition.Value", editChapterUnlockCondition);
        ui.set("#ChEditRequiredChapters.Value", editChapterRequiredChapters);
        ui.set("#ChEditSetsFact.Value", editChapterSetsFact);

        // Quest dropdown — unassigned quests (value=questId, label="questId - questName")
        ui.set("#ChAddQuestDropdown.Entries", createUnassignedQuestDropdownEntries());

        // Quest list entries
        buildQuestList(ui);
    }

    /**
     * Build the quest assignment list in the chapter editor.
     */
    private void buildQuestList(UICommandBuilder ui) {
        // Used both by the full overlay build and by the partial update in addQuestToEditor. It
        // rewrites all fifteen rows either way.
        for (int i = 0; i < MAX_QUEST_ENTRIES; i++) {
            String prefix = "#ChQuestList #ChQuestEntry" + i;
            if (i < editChapterQuests.size()) {
                String questId = editChapterQuests.get(i);
                ui.set(prefix + ".Visible", true);
                // The bare id is written first and then replaced with "id - name" when the config
                // knows the quest. An id the config doesn't know keeps just the id.
                ui.set(prefix + " #ChQuestId.Text", questId);

                // Show quest name if available
                QuestDefinition quest = config.getQuestById(questId);
                if (quest != null) {
                    String questName = quest.getName("en-US");
                    ui.set(prefix + " #ChQuestId.Text", questId + " - " + questName);
                }

                // Show/hide move buttons
                ui.set("#ChQuestMoveUp" + i + ".Visible", i > 0);
                // For example, with 3 quests, row 0 hides its up button, row 2 hides its down
                // button, and rows 3 to 14 are hidden.
                ui.set("#ChQuestMoveDown" + i + ".Visible", i < editChapterQuests.size() - 1);
                ui.set("#ChQuestRemove" + i + ".Visible", true);
            } else {
                // The buttons are addressed by their bare ids rather than inside the row, so each
                // one is hidden separately as well as the row.
                ui.set(prefix + ".Visible", false);
                ui.set("#ChQuestMoveUp" + i + ".Visible", false);
                ui.set("#ChQuestMoveDown" + i + ".Visible", false);
                ui.set("#ChQuestRemove" + i + ".Visible", false);
            }
        }
    }

    // =========================================================================
    // Event Handling
    // =========================================================================

    @Override
    public boolean handleAction(AdminPageEventData data) {
        // Events without an Action, such as search text or dropdown changes, return false here.
        String action = data.action;
        if (action == null) return false;

        // Chapter list selection
        if (action.startsWith("select_chapter_")) {
            // The suffix is the page-relative slot. A suffix that isn't a number throws
            // NumberFormatException.
            int index = Integer.parseInt(action.substring("select_chapter_".length()));
            selectChapter(index);
            return true;
        }

        // Toolbar actions
        if ("add_chapter".equals(action)) {
            openEditorForNewChapter();
            return true;
        }
        if ("edit_chapter".equals(action)) {
            openEditorForExistingChapter();
            return true;
        }
        if ("delete_chapter".equals(action)) {
            deleteChapter();
            return true;
        }
        if ("move_chapter_up".equals(action)) {
            moveChapter(-1);
            return true;
        }
        if ("move_chapter_down".equals(action)) {
            moveChapter(1);
            return true;
        }
        if ("export_chapters".equals(action)) {
            exportChapters();
            return true;
        }

        // Pagination
        if ("chapter_prev".equals(action)) {
            // Moving back is bounded here; moving forward is bounded later by buildTab. Changing
            // page clears the selection.
            if (chapterListPage > 0) {
                chapterListPage--;
                selectedChapterIndex = -1;
            }
            context.refreshUI();
            return true;
        }
        if ("chapter_next".equals(action)) {
            // The selection is cleared even if buildTab then clamps the page back to where it was.
            chapterListPage++;
            selectedChapterIndex = -1;
            context.refreshUI();
            return true;
        }

        // Localization editor
        if ("chapter_loc_name".equals(action)) {
            // The handler only records which context and field to edit. The localization editor
            // reads and writes the arrays through getLocEditorSource and applyLocEditorValues.
            state.locEditorContext = "chapter";
            state.locEditorFieldIndex = 0;
            context.refreshUI();
            return true;
        }
        if ("chapter_loc_desc".equals(action)) {
            state.locEditorContext = "chapter";
            state.locEditorFieldIndex = 1;
            context.refreshUI();
            return true;
        }

        // --- Editor overlay actions ---
        if ("ch_editor_field".equals(action)) {
            // An empty update answers the event without redrawing the overlay. A full build would
            // set every field's value again from the stored fields.
            handleEditorFieldChange(data);
            context.sendUpdate(new UICommandBuilder());
            return true;
        }

        // Order slider change — apply value directly from event data
        if ("ch_editor_order_change".equals(action)) {
            // An order event without a value is still reported as handled, and nothing changes.
            if (data.chEditOrder != null) {
                editChapterOrder = data.chEditOrder;
                UICommandBuilder ui = new UICommandBuilder();
                // Only the number label is sent back; the slider itself is not reset.
                ui.set("#ChEditOrderLabel.Text", String.valueOf(editChapterOrder));
                context.sendUpdate(ui);
            }
            return true;
        }

        // Quest move/remove actions in editor
        if (action.startsWith("ch_quest_move_up_")) {
            // The suffix is the position in editChapterQuests, so no page offset applies.
            int questIdx = Integer.parseInt(action.substring("ch_quest_move_up_".length()));
            moveQuestInEditor(questIdx, -1);
            return true;
        }
        if (action.startsWith("ch_quest_move_down_")) {
            int questIdx = Integer.parseInt(action.substring("ch_quest_move_down_".length()));
            moveQuestInEditor(questIdx, 1);
            return true;
        }
        if (action.startsWith("ch_quest_remove_")) {
            int questIdx = Integer.parseInt(action.substring("ch_quest_remove_".length()));
            removeQuestFromEditor(questIdx);
            return true;
        }

        // Add quest to chapter — uses explicit @ChAddQuestId from Activating event
        if ("ch_add_quest".equals(action)) {
            addQuestToEditor(data);
            return true;
        }

        // Save editor
        if ("ch_editor_save".equals(action)) {
            saveEditor(data);
            return true;
        }

        // Cancel editor
        if ("ch_editor_cancel".equals(action)) {
            // Cancelling discards nothing explicitly and writes nothing to the config or
            // translations.
            showingEditor = false;
            context.refreshUI();
            return true;
        }

        // Confirm delete chapter
        if ("delete_confirm_yes".equals(action) && "chapter".equals(state.deleteConfirmType)) {
            // Delete confirmations carry a type. Only the type "chapter", set by deleteChapter, is
            // handled here; other types fall through and return false.
            confirmDeleteChapter();
            return true;
        }

        return false;
    }

    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        // A new search changes which chapter each index points to, so the page and selection are
        // reset.
        if (data.chapterSearch != null) {
            state.chapterSearchFilter = data.chapterSearch;
            chapterListPage = 0;
            selectedChapterIndex = -1;
            context.refreshUI();
            return true;
        }

        // Category dropdown change
        if (data.chEditCategory != null) {
            // The category is stored without a redraw. saveEditor also reads it again from its own
            // event data.
            editChapterCategory = data.chEditCategory;
            context.sendUpdate(new UICommandBuilder());
            return true;
        }

        // Add quest dropdown change — acknowledge with an empty update
        if (data.chAddQuestId != null && data.action == null) {
            // A plain dropdown change, with no action, is only acknowledged. The add button's
            // event carries both the action and @ChAddQuestId, so it reaches handleAction instead.
            context.sendUpdate(new UICommandBuilder());
            return true;
        }

        return false;
    }

    // =========================================================================
    // Chapter Selection
    // =========================================================================

    private void selectChapter(int relativeIndex) {
        // Converts the slot to an absolute index, for example page 1 and slot 4 give 14. The
        // bounds check uses config.getChapters(), and an out-of-range result keeps the previous
        // selection.
        int absoluteIndex = chapterListPage * MAX_CHAPTER_ENTRIES + relativeIndex;
        List<Chapter> chapters = config.getChapters();
        if (absoluteIndex >= 0 && absoluteIndex < chapters.size()) {
            selectedChapterIndex = absoluteIndex;
        }
        context.refreshUI();
    }

    // =========================================================================
    // CRUD Operations
    // =========================================================================

    private void openEditorForNewChapter() {
        // This flag makes saveEditor append the chapter and skip looking up a selected chapter to
        // replace.
        creatingNewChapter = true;
        editChapterId = "new_chapter";
        Arrays.fill(editChapterNames, "");
        Arrays.fill(editChapterDescs, "");
        // Slots 0 and 1 get default names and every other slot stays empty. saveEditor writes
        // translations only for non-empty slots.
        editChapterNames[0] = "New Chapter";
        editChapterNames[1] = "Neues Kapitel";
        editChapterCategory = "main";
        // Defaults the order to the current chapter count. For example, with four chapters ordered
        // 0 to 3, the new one gets 4.
        editChapterOrder = config.getChapters().size();
        editChapterHidden = false;
        editChapterUnlockCondition = "";
        editChapterRequiredChapters = "";
        editChapterSetsFact = "";
        editChapterQuests = new ArrayList<>();
        showingEditor = true;
        context.refreshUI();
    }

    private void openEditorForExistingChapter() {
        // The chapter is taken from the filtered list at selectedChapterIndex. Without a
        // selection, the editor stays closed.
        Chapter chapter = selectedChapter();
        if (chapter == null) {
            context.refreshUI();
            return;
        }

        creatingNewChapter = false;

        editChapterId = chapter.getId() != null ? chapter.getId() : "";

        // Load name/description — prefer i18n translations, fall back to chapter data
        QuestI18n i18n = QuestI18n.getInstance();
        // Same key scheme that saveEditor writes and confirmDeleteChapter removes by prefix.
        String chNameKey = "chapter." + chapter.getId() + ".name";
        String chDescKey = "chapter." + chapter.getId() + ".description";
        Arrays.fill(editChapterNames, "");
        Arrays.fill(editChapterDescs, "");

        // has() is checked per key, not per language. Once a translation exists for a key, every
        // language reads through getForLanguage, and otherwise from the chapter's own maps. Nulls
        // become "" so the editor never holds null.
        for (int idx = 0; idx < AdminPageState.LANGUAGES.length; idx++) {
            String lang = AdminPageState.LANGUAGES[idx];
            // Translations first
            editChapterNames[idx] = i18n.has(chNameKey)
                    ? i18n.getForLanguage(chNameKey, lang) : chapter.getName(lang);
            editChapterDescs[idx] = i18n.has(chDescKey)
                    ? i18n.getForLanguage(chDescKey, lang) : chapter.getDescription(lang);
            if (editChapterNames[idx] == null) editChapterNames[idx] = "";
            if (editChapterDescs[idx] == null) editChapterDescs[idx] = "";
        }

        editChapterCategory = chapter.getCategory();
        editChapterOrder = chapter.getOrder();
        editChapterHidden = chapter.isHidden();
        editChapterUnlockCondition = chapter.getUnlockCondition() != null ? chapter.getUnlockCondition() : "";
        // Joined with ", ", and saveEditor splits on commas and trims. So ["a","b"] becomes "a, b"
        // and comes back as ["a","b"].
        editChapterRequiredChapters = chapter.getRequiredChapters() != null
                ? String.join(", ", chapter.getRequiredChapters()) : "";
        editChapterSetsFact = chapter.getSetsFact() != null ? chapter.getSetsFact() : "";
        // Copied so that quest edits don't touch the stored chapter's list until save builds a new
        // Chapter.
        editChapterQuests = new ArrayList<>(chapter.getQuests());

        showingEditor = true;
        context.refreshUI();
    }

    private void deleteChapter() {
        List<Chapter> chapters = config.getChapters();
        // Without a selection inside the config list, no confirmation is shown.
        if (selectedChapterIndex < 0 || selectedChapterIndex >= chapters.size()) {
            context.refreshUI();
            return;
        }

        // Set confirmation state — actual delete happens in confirmDeleteChapter()
        state.showingDeleteConfirm = true;
        // This type routes the later "delete_confirm_yes" action back to confirmDeleteChapter.
        state.deleteConfirmType = "chapter";
        context.refreshUI();
    }

    /**
     * Delete the selected chapter after the user confirmed the deletion.
     */
    public void confirmDeleteChapter() {
        List<Chapter> chapters = config.getChapters();
        // The chapter is looked up in the filtered list but removed from the config list with
        // List.remove(Object).
        Chapter chapterToDelete = selectedChapter();
        if (chapterToDelete != null) {
            // Removes every custom translation whose key starts with "chapter.<id>.", which covers
            // both the name and description keys.
            QuestI18n.getInstance().removeCustomTranslations("chapter." + chapterToDelete.getId() + ".");

            chapters.remove(chapterToDelete);
            selectedChapterIndex = -1;
            state.showingDeleteConfirm = false;
            state.deleteConfirmType = null;
            state.markDirty();
            // The index is rebuilt before saving, so it no longer lists the removed chapter.
            config.buildIndex();
            config.saveChapters();
        }
        // When no chapter is selected, nothing is removed and showingDeleteConfirm and
        // deleteConfirmType keep their values.
        context.refreshUI();
    }

    private void moveChapter(int direction) {
        List<Chapter> chapters = config.getChapters();
        List<Chapter> displayChapters = getDisplayChapters();
        int newIndex = selectedChapterIndex + direction;

        if (selectedChapterIndex < 0 || selectedChapterIndex >= displayChapters.size()) { context.refreshUI(); return; }
        if (newIndex < 0 || newIndex >= displayChapters.size()) { context.refreshUI(); return; }

        // Filtered positions are mapped to positions in the config list with indexOf. For example,
        // if the filter shows config entries 1 and 4 as rows 0 and 1, moving row 0 down swaps
        // config positions 1 and 4.
        Collections.swap(chapters, chapters.indexOf(displayChapters.get(selectedChapterIndex)),
                chapters.indexOf(displayChapters.get(newIndex)));
        // The selection follows the moved chapter to its new filtered position.
        selectedChapterIndex = newIndex;
        state.markDirty();

        // Reindex orders
        for (int i = 0; i < chapters.size(); i++) {
            // Every chapter is rebuilt with its order set to its list position, so orders always
            // run 0 to size-1 after a move. Rewards, quests and conditions are carried over from
            // the old object.
            Chapter old = chapters.get(i);
            Chapter updated = Chapter.builder()
                    .id(old.getId())
                    .order(i)
                    .category(old.getCategory())
                    .hidden(old.isHidden())
                    .quests(old.getQuests())
                    .unlockCondition(old.getUnlockCondition())
                    .requiredChapters(old.getRequiredChapters())
                    .rewards(old.getRewards())
                    .setsFact(old.getSetsFact())
                    .build();
            // No names or descriptions are set through the builder. Entries are put into the maps
            // returned by the new chapter's getName() and getDescription().
            for (Map.Entry<String, String> entry : old.getName().entrySet()) {
                updated.getName().put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : old.getDescription().entrySet()) {
                updated.getDescription().put(entry.getKey(), entry.getValue());
            }
            chapters.set(i, updated);
        }

        // Rebuilt because every list element was replaced with a new Chapter object.
        config.buildIndex();
        context.refreshUI();
    }

    // =========================================================================
    // Editor Overlay Logic
    // =========================================================================

    private void handleEditorFieldChange(AdminPageEventData data) {
        // Each field event carries only its own key, so null keys leave the other stored values
        // alone.
        if (data.chEditId != null) editChapterId = data.chEditId;
        if (data.chEditUnlockCondition != null) editChapterUnlockCondition = data.chEditUnlockCondition;
        if (data.chEditRequiredChapters != null) editChapterRequiredChapters = data.chEditRequiredChapters;
        if (data.chEditSetsFact != null) editChapterSetsFact = data.chEditSetsFact;
        if (data.chEditHidden != null) editChapterHidden = data.chEditHidden;
    }

    private void saveEditor(AdminPageEventData data) {
        // An empty id from the save event is ignored and the stored id kept. The other text fields
        // accept empty strings.
        if (data.chEditId != null && !data.chEditId.isEmpty()) {
            editChapterId = data.chEditId;
        }
        if (data.chEditCategory != null) editChapterCategory = data.chEditCategory;
        if (data.chEditOrder != null) editChapterOrder = data.chEditOrder;
        if (data.chEditHidden != null) editChapterHidden = data.chEditHidden;
        if (data.chEditUnlockCondition != null) editChapterUnlockCondition = data.chEditUnlockCondition;
        if (data.chEditRequiredChapters != null) editChapterRequiredChapters = data.chEditRequiredChapters;
        if (data.chEditSetsFact != null) editChapterSetsFact = data.chEditSetsFact;

        // Parse required chapters
        List<String> requiredChaptersList = new ArrayList<>();
        // Splits on commas, trims and drops blanks. For example, "a, ,b" gives ["a","b"], and an
        // empty field gives an empty list.
        if (!editChapterRequiredChapters.isEmpty()) {
            requiredChaptersList = Arrays.stream(editChapterRequiredChapters.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }

        // Build chapter
        Chapter.Builder builder = Chapter.builder()
                .id(editChapterId)
                .order(editChapterOrder)
                .category(editChapterCategory)
                .hidden(editChapterHidden)
                .quests(editChapterQuests)
                .requiredChapters(requiredChaptersList);

        // An empty unlock condition or sets-fact value is not passed to the builder at all.
        if (!editChapterUnlockCondition.isEmpty()) builder.unlockCondition(editChapterUnlockCondition);
        if (!editChapterSetsFact.isEmpty()) builder.setsFact(editChapterSetsFact);
        // The editor has no rewards field, so an existing chapter keeps its rewards from the
        // chapter it replaces. A new chapter gets none.
        Chapter selected = creatingNewChapter ? null : selectedChapter();
        if (selected != null) builder.rewards(selected.getRewards());

        Chapter chapter = builder.build();

        // Save translations per language
        QuestI18n i18nSave = QuestI18n.getInstance();
        // Translations are written under the current editChapterId and empty slots are skipped, so
        // an empty slot leaves any earlier translation for that language as it was. After an id
        // change, keys under the previous id are left as they are.
        for (int i = 0; i < AdminPageState.LANGUAGES.length; i++) {
            if (editChapterNames[i] != null && !editChapterNames[i].isEmpty()) {
                i18nSave.setCustomTranslation(AdminPageState.LANGUAGES[i],
                        "chapter." + editChapterId + ".name", editChapterNames[i]);
            }
            if (editChapterDescs[i] != null && !editChapterDescs[i].isEmpty()) {
                i18nSave.setCustomTranslation(AdminPageState.LANGUAGES[i],
                        "chapter." + editChapterId + ".description", editChapterDescs[i]);
            }
        }

        // Add or replace in config
        List<Chapter> chapters = config.getChapters();
        // A new chapter is appended. An existing one replaces the selected chapter in the list and
        // is reported as modified under the possibly edited id. If neither case applies, nothing
        // is stored, but the index is still rebuilt and chapters are still saved.
        if (creatingNewChapter) {
            chapters.add(chapter);
            LOGGER.info("Created new chapter: " + editChapterId);
        } else if (selected != null) {
            // The selected chapter's position in the config list is found with indexOf, so the
            // replacement keeps its list position.
            chapters.set(chapters.indexOf(selected), chapter);
            config.markChapterModified(editChapterId);
            LOGGER.info("Updated chapter: " + editChapterId);
        }

        config.buildIndex();
        config.saveChapters();
        state.markDirty();

        // The overlay closes only after the config and translations are written.
        showingEditor = false;
        context.refreshUI();
    }

    // --- Quest list operations in editor ---

    private void moveQuestInEditor(int questIndex, int direction) {
        // For example, moving index 0 up gives -1, and moving the last index down gives size; both
        // are rejected with a plain redraw.
        int newIndex = questIndex + direction;
        if (questIndex < 0 || questIndex >= editChapterQuests.size()) { context.refreshUI(); return; }
        if (newIndex < 0 || newIndex >= editChapterQuests.size()) { context.refreshUI(); return; }

        Collections.swap(editChapterQuests, questIndex, newIndex);
        context.refreshUI();
    }

    private void removeQuestFromEditor(int questIndex) {
        // An index outside the list is ignored, and the UI is still refreshed.
        if (questIndex >= 0 && questIndex < editChapterQuests.size()) {
            String removedId = editChapterQuests.remove(questIndex);
            LOGGER.info("Removed quest from chapter editor: " + removedId);
        }
        context.refreshUI();
    }

    private void addQuestToEditor(AdminPageEventData data) {
        // Dropdown value is the quest ID
        String questId = data.chAddQuestId;
        // A null or blank dropdown value, when nothing is chosen, is answered with an empty
        // update.
        if (questId == null || questId.isBlank()) {
            context.sendUpdate(new UICommandBuilder());
            return;
        }
        questId = questId.trim();

        // Duplicates are rejected, so a quest id appears at most once in the editor list.
        if (editChapterQuests.contains(questId)) {
            LOGGER.info("Quest already in chapter: " + questId);
            context.sendUpdate(new UICommandBuilder());
            return;
        }

        editChapterQuests.add(questId);
        LOGGER.info("Added quest to chapter editor: " + questId);

        // Rebuild dropdown (removes the added quest) + quest list
        UICommandBuilder ui = new UICommandBuilder();
        // Partial update: only the dropdown and quest rows are rebuilt, and the other editor
        // fields keep what the client shows.
        ui.set("#ChAddQuestDropdown.Entries", createUnassignedQuestDropdownEntries());
        buildQuestList(ui);
        context.sendUpdate(ui);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Chapters as shown in the list, with the search filter applied.
     */
    private List<Chapter> getDisplayChapters() {
        // A null chapter list is treated as empty.
        List<Chapter> chapters = config.getChapters();
        if (chapters == null) chapters = new ArrayList<>();
        // Without a filter, the config list itself is returned, so display indices equal config
        // indices. With a filter, a new list is returned.
        if (state.chapterSearchFilter == null || state.chapterSearchFilter.isEmpty()) return chapters;
        // Case-insensitive substring match on the id or the en-US name. For example, "intro"
        // matches the id "Intro_1".
        String search = state.chapterSearchFilter.toLowerCase();
        return chapters.stream()
                .filter(ch -> (ch.getId() != null && ch.getId().toLowerCase().contains(search))
                        || (ch.getName("en-US") != null && ch.getName("en-US").toLowerCase().contains(search)))
                .collect(Collectors.toList());
    }

    /** The selected chapter of the shown list, or null when the selection is outside it. */
    private Chapter selectedChapter() {
        List<Chapter> displayChapters = getDisplayChapters();
        return selectedChapterIndex >= 0 && selectedChapterIndex < displayChapters.size()
                ? displayChapters.get(selectedChapterIndex) : null;
    }

    /**
     * Reset chapter list selection, page and editor visibility.
     */
    public void resetState() {
        selectedChapterIndex = -1;
        chapterListPage = 0;
        showingEditor = false;
    }

    /**
     * Create dropdown entries for story quests NOT assigned to any chapter.
     * Entries: label="questId - questName", value=questId. Quests already in the editor are excluded too.
     */
    private List<DropdownEntryInfo> createUnassignedQuestDropdownEntries() {
        // Build set of all quest IDs in all chapters
        Set<String> assignedQuestIds = new HashSet<>();
        // Collects quests from every stored chapter, including the stored version of the one being
        // edited. A quest removed in the editor therefore stays out of the dropdown until the
        // chapter is saved.
        List<Chapter> chapters = config.getChapters();
        if (chapters != null) {
            for (Chapter ch : chapters) {
                if (ch.getQuests() != null) {
                    assignedQuestIds.addAll(ch.getQuests());
                }
            }
        }
        // Also include quests currently in editor (already-added ones)
        assignedQuestIds.addAll(editChapterQuests);

        List<DropdownEntryInfo> entries = new ArrayList<>();
        // Only story quests are offered, in the order getStoryQuests returns them, each with its
        // id as the value.
        List<QuestDefinition> storyQuests = config.getStoryQuests();
        if (storyQuests != null) {
            for (QuestDefinition quest : storyQuests) {
                if (!assignedQuestIds.contains(quest.getId())) {
                    String label = quest.getId() + " - " + quest.getName("en-US");
                    entries.add(new DropdownEntryInfo(LocalizableString.fromString(label), quest.getId()));
                }
            }
        }
        return entries;
    }

    /**
     * Create dropdown entries for category selection.
     */
    private List<DropdownEntryInfo> createCategoryDropdownEntries() {
        // Labels are capitalized for display, and the values stay lowercase to match
        // editChapterCategory.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (String cat : CATEGORY_OPTIONS) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(capitalize(cat)), cat));
        }
        return entries;
    }

    private void exportChapters() {
        List<Chapter> allChapters = config.getChapters();
        // An empty list only logs a message and sends an empty update; no file is written.
        if (allChapters.isEmpty()) {
            LOGGER.info("No chapters to export");
            context.sendUpdate(new UICommandBuilder());
            return;
        }
        // Chapters with a null id are left out of the export.
        List<String> chapterIds = allChapters.stream()
                .map(Chapter::getId)
                .filter(id -> id != null)
                .collect(Collectors.toList());
        String json = adminService.exportChapters(chapterIds);
        Path file = adminService.exportToFile(json, "export_chapters");
        UICommandBuilder ui = new UICommandBuilder();
        // The result is shown in the page-info label until the next full build of the tab replaces
        // it.
        if (file != null) {
            String fileName = file.getFileName().toString();
            ui.set("#ChapterPageInfo.Text", i18n().get("admin.export.success", fileName));
            LOGGER.info("Exported " + chapterIds.size() + " chapters to " + fileName);
        } else {
            ui.set("#ChapterPageInfo.Text", "Export failed!");
        }
        context.sendUpdate(ui);
    }

    /**
     * Build EventData for the editor save action, reading all editor field values.
     */
    private EventData createEditorSaveEventData() {
        // The save event reads every editor widget, so saveEditor gets current values, not only
        // those stored by earlier change events. Names and descriptions are not included; they
        // come from the arrays.
        EventData eventData = new EventData().append("Action", "ch_editor_save")
                .append("@ChEditId", "#ChEditId.Value");
        eventData.append("@ChEditCategory", "#ChEditCategory.Value")
                .append("@ChEditOrder", "#ChEditOrder.Value")
                .append("@ChEditHidden", "#ChEditHidden.Value")
                .append("@ChEditUnlockCondition", "#ChEditUnlockCondition.Value")
                .append("@ChEditRequiredChapters", "#ChEditRequiredChapters.Value")
                .append("@ChEditSetsFact", "#ChEditSetsFact.Value");
        return eventData;
    }

    /**
     * Get the name/desc array for localized editing.
     */
    public String[] getLocEditorSource(int fieldIndex) {
        // Returns the editor's own array, so writes into it change the editor state. Any index
        // other than 0 selects the descriptions.
        return fieldIndex == 0 ? editChapterNames : editChapterDescs;
    }

    /**
     * Apply edited localization values back; null values are skipped.
     */
    public void applyLocEditorValues(int fieldIndex, String[] values) {
        String[] target = fieldIndex == 0 ? editChapterNames : editChapterDescs;
        // Copies up to the shorter of the two lengths and skips null entries, so a null keeps the
        // existing value for that language.
        for (int i = 0; i < Math.min(values.length, target.length); i++) {
            if (values[i] != null) target[i] = values[i];
        }
    }

}
