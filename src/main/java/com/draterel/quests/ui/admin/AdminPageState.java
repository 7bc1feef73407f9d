package com.draterel.quests.ui.admin;

/**
 * Holds all shared state for the Admin UI page.
 * Tab handlers read/write these fields directly.
 */
public class AdminPageState {

    // ========== NAVIGATION ==========
    public String currentTab = "general";
    /**
     * Set by markDirty; nothing in this class clears it.
     */
    public boolean hasUnsavedChanges = false;
    public boolean showingDeleteConfirm = false;
    public String deleteConfirmType = null;   // Which item type is pending deletion
    /**
     * A set, so marking a tab twice has no further effect.
     */
    public final java.util.Set<String> initializedDropdownTabs = new java.util.HashSet<>();

    // ========== TIERS TAB ==========
    public int selectedTierIndex = -1;
    public boolean editingTier = false;

    // ========== QUESTS TAB ==========
    public String selectedQuestId = null;
    public int questListPage = 0;
    public String questTypeFilter = "all";
    /** Content type filter, "all" by default. */
    public String contentView = "all";
    /** Chapter ID filter. "all" or specific chapter ID. */
    public String chapterFilter = "all";
    /** Page size for quest list UI. */
    public static final int QUESTS_PER_PAGE = 12;

    // ========== QUEST EDITOR STATE ==========
    public boolean showingQuestEditor = false;
    /**
     * Quest editor fields are not reset by resetTabState and survive tab switches.
     */
    public boolean questEditorDropdownsInitialized = false;
    public boolean creatingNewQuest = false;
    public String editingQuestId = null;
    public String editQuestId = null;
    public String editQuestType = "daily";
    public String editQuestCategory = "mining";
    public String editQuestDifficulty = "normal";
    public String editQuestTier = "";
    public String editQuestIcon = "";
    /** All 9 supported languages for multi-language input fields. */
    public static final String[] LANGUAGES = {"en-US", "de-DE", "fr-FR", "es-ES", "pt-BR", "ru-RU", "pl-PL", "tr-TR", "it-IT"};
    /** Maximum number of language slots. */
    public static final int MAX_LANG_SLOTS = LANGUAGES.length;
    /** Multi-language name values indexed by LANGUAGES order. */
    public String[] editQuestNames = new String[MAX_LANG_SLOTS];
    /** Multi-language description values indexed by LANGUAGES order. */
    public String[] editQuestDescs = new String[MAX_LANG_SLOTS];
    /** Active Localization Editor field index (0-based), or -1 if closed. */
    public int locEditorFieldIndex = -1;
    /** Context for the active Localization Editor. */
    public String locEditorContext = null;
    /** Scratch buffer for Localization Editor field values. */
    public String[] locEdFieldValues = new String[MAX_LANG_SLOTS];
    public String editQuestChapter = "";
    public String editQuestPrevQuest = "";
    public String editQuestSetsFact = "";

    public String editQuestDialogNpc = "";

    public String editQuestTriggerType = "none";
    public String editQuestTriggerZone = "";
    public String editQuestTriggerNpc = "";
    public String editQuestTriggerItem = "";
    public String editQuestTriggerQuest = "";
    public String editQuestTriggerCondition = "";
    public String editQuestPrereqQuests = "";
    public String editQuestPrereqFacts = "";

    // Quest editor objective/reward sub-editing
    public java.util.List<com.draterel.quests.config.Objective> editingObjectives = new java.util.ArrayList<>();
    public int selectedObjectiveIndex = -1;
    public boolean editingObjective = false;
    public String currentObjectiveType = null;
    public String currentTargetMode = null;
    public java.util.List<com.draterel.quests.config.Reward> editingRewards = new java.util.ArrayList<>();
    public int selectedRewardIndex = -1;

    // Quest list search/filter
    /** Search text filter for the quest list. Empty = no filter. */
    public String questSearchFilter = "";
    /** Source filter, "all" by default. */
    public String questSourceFilter = "all";
    /** Search text filter for chapters. Empty = no filter. */
    public String chapterSearchFilter = "";

    // ========== MILESTONE TAB ==========
    public int selectedMilestoneIndex = -1;
    public boolean editingMilestone = false;

    // ========== CHAPTERS TAB ==========
    public String selectedChapterId = null;
    public int chapterListPage = 0;
    public static final int CHAPTERS_PER_PAGE = 12;

    // ========== HELPERS ==========

    /**
     * Mark state as having unsaved changes.
     */
    public void markDirty() {
        hasUnsavedChanges = true;
    }

    /**
     * Reset all sub-tab selection state.
     */
    public void resetTabState() {
        // Clears list selection, paging and search on both tabs; currentTab and hasUnsavedChanges
        // are left as they are.
        selectedTierIndex = -1;
        selectedQuestId = null;
        questListPage = 0;
        questSearchFilter = "";
        questSourceFilter = "all";
        selectedChapterId = null;
        chapterListPage = 0;
        chapterSearchFilter = "";
        selectedMilestoneIndex = -1;
        editingMilestone = false;
    }
}
