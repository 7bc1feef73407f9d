/*
 * Holds the quest editor's form as plain fields: identity, localized names and descriptions,
 * trigger, prerequisites, objectives and rewards. loadFrom fills it from a QuestDefinition, with
 * the chapter and previous quest looked up through the plugin; applyTo writes the fields back onto
 * a QuestDefinition, and reset restores the same defaults the field initializers give. Trigger
 * parts and prerequisite lists are kept as strings: empty means unset, and applyTo turns blanks
 * into nulls. Objectives and rewards are deep-copied on load, so edits only reach a definition
 * through applyTo.
 */
package com.draterel.quests.ui.admin;

import com.google.gson.Gson;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State container for the quest editor in the admin panel.
 * Encapsulates all quest-related fields: identity, trigger, prerequisites, objectives, rewards.
 */
public class QuestEditorState {

    // Editor visibility
    public boolean showingEditor = false;
    /**
     * Cleared by reset, so dropdown entries are sent again the next time the editor opens.
     */
    public boolean dropdownsInitialized = false;

    // Quest identity
    public boolean creatingNew = false;
    /**
     * Neither flag is set by loadFrom; the caller sets them.
     */
    public String editingQuestId = null;
    public String id = null;
    public String type = "daily";
    public String category = "mining";
    public String difficulty = "normal";
    public String tier = "";
    public String icon = "";
    /**
     * Keyed by language code; loadFrom only fills languages QuestI18n reports as available.
     */
    public Map<String, String> names = new HashMap<>();
    public Map<String, String> descriptions = new HashMap<>();
    public String chapter = "";
    /**
     * Found by loadFrom from the story quests; applyTo does not write chapter or prevQuest back.
     */
    public String prevQuest = "";
    public String setsFact = "";

    // Trigger
    public String triggerType = "none";
    /**
     * The trigger sub-fields stay non-null through the initializers, loadFrom and reset, which
     * applyTo relies on when calling isBlank on them.
     */
    public String triggerZone = "";
    public String triggerNpc = "";
    public String triggerItem = "";
    public String triggerQuest = "";
    public String triggerCondition = "";

    // Prerequisites
    public String prereqQuests = "";
    /**
     * Comma-separated text as shown in the editor; applyTo splits it with parseList.
     */
    public String prereqFacts = "";

    // Objectives
    public List<Objective> objectives = new ArrayList<>();
    /**
     * -1 means no objective is selected; loadFrom and reset both return it to -1.
     */
    public int selectedObjectiveIndex = -1;
    public boolean editingObjective = false;
    public String currentObjectiveType = null;
    public String currentTargetMode = null;

    // Rewards
    public List<Reward> rewards = new ArrayList<>();
    /**
     * -1 means no reward is selected.
     */
    public int selectedRewardIndex = -1;

    /**
     * Load quest data from a QuestDefinition (deep copy via Gson).
     * Also loads chapter and prevQuest from config/chapterManager.
     */
    public void loadFrom(QuestDefinition quest, QuestPlugin plugin) {
        // A null quest leaves every field as it was.
        if (quest == null) return;

        QuestConfig config = plugin.getQuestConfig();

        // Basic properties
        this.id = quest.getId();
        this.type = quest.getType() != null ? quest.getType() : "daily";
        this.category = quest.getCategory() != null ? quest.getCategory() : "mining";
        this.difficulty = quest.getDifficulty() != null ? quest.getDifficulty() : "normal";
        this.tier = quest.getTier() != null ? quest.getTier() : "";
        this.icon = quest.getIcon() != null ? quest.getIcon() : "";

        // Localized names and descriptions
        this.names = new HashMap<>();
        this.descriptions = new HashMap<>();
        // Languages without a name or description get no map entry, rather than an empty string.
        for (String lang : QuestI18n.getInstance().getAvailableLanguages()) {
            String name = quest.getName(lang);
            if (name != null) names.put(lang, name);
            String desc = quest.getDescription(lang);
            if (desc != null) descriptions.put(lang, desc);
        }

        // Chapter (find which chapter contains this quest)
        this.chapter = "";
        ChapterManager chapterMgr = plugin.getChapterManager();
        if (chapterMgr != null) {
            // The chapter is the one the chapter manager maps this quest ID to; with no manager or
            // no match it stays "".
            Chapter ch = chapterMgr.getChapterForQuest(id);
            if (ch != null) {
                this.chapter = ch.getId();
            }
        }

        // Previous quest (find which quest has this one as nextQuest)
        this.prevQuest = "";
        // The first story quest whose nextQuest equals this ID becomes the previous quest; later
        // matches are ignored.
        for (QuestDefinition sq : config.getStoryQuests()) {
            if (id.equals(sq.getNextQuest())) {
                this.prevQuest = sq.getId();
                break;
            }
        }

        // WorldFact
        this.setsFact = quest.getSetsFact() != null ? quest.getSetsFact() : "";

        // Trigger
        QuestTrigger trigger = quest.getTrigger();
        if (trigger != null) {
            this.triggerType = trigger.getType() != null ? trigger.getType() : "none";
            this.triggerZone = trigger.getZoneId() != null ? trigger.getZoneId() : "";
            this.triggerNpc = trigger.getNpcId() != null ? trigger.getNpcId() : "";
            this.triggerItem = trigger.getItemId() != null ? trigger.getItemId() : "";
            this.triggerQuest = trigger.getQuestId() != null ? trigger.getQuestId() : "";
            this.triggerCondition = trigger.getCondition() != null ? trigger.getCondition() : "";
        } else {
            this.triggerType = "none";
            this.triggerZone = "";
            this.triggerNpc = "";
            this.triggerItem = "";
            this.triggerQuest = "";
            this.triggerCondition = "";
        }

        // Prerequisites
        Prerequisites prereqs = quest.getPrerequisites();
        if (prereqs != null) {
            // Lists are joined with ", ", e.g. ["a", "b"] becomes "a, b", which parseList splits
            // back into the same list.
            this.prereqQuests = prereqs.getQuests() != null && !prereqs.getQuests().isEmpty()
                ? String.join(", ", prereqs.getQuests()) : "";
            this.prereqFacts = prereqs.getFacts() != null && !prereqs.getFacts().isEmpty()
                ? String.join(", ", prereqs.getFacts()) : "";
        } else {
            this.prereqQuests = "";
            this.prereqFacts = "";
        }

        // Deep copy objectives via Gson
        this.objectives = new ArrayList<>();
        if (quest.getObjectives() != null) {
            Gson gson = new Gson();
            for (Objective obj : quest.getObjectives()) {
                // Serializing to JSON and back builds fresh Objective objects, so editing them
                // does not touch the definition's list.
                this.objectives.add(gson.fromJson(gson.toJson(obj), Objective.class));
            }
        }

        // Reset selection states
        this.selectedObjectiveIndex = -1;
        // Selection and sub-editor state is cleared because any old index pointed into the
        // previous objective list.
        this.editingObjective = false;
        this.currentObjectiveType = null;
        this.currentTargetMode = null;

        // Deep copy rewards via Gson
        this.rewards = new ArrayList<>();
        if (quest.getRewards() != null) {
            Gson gson = new Gson();
            for (Reward rew : quest.getRewards()) {
                this.rewards.add(gson.fromJson(gson.toJson(rew), Reward.class));
            }
        }

        // Reset selection states
        this.selectedRewardIndex = -1;
    }

    /**
     * Apply current editor state to a QuestDefinition.
     */
    public void applyTo(QuestDefinition quest, QuestConfig config) {
        // A null quest is left untouched.
        if (quest == null) return;

        // Basic properties
        quest.setId(id);
        quest.setType(type);
        quest.setCategory(category);
        quest.setDifficulty(difficulty);
        // Blank tier and icon are stored as null, not as "".
        quest.setTier(tier != null && !tier.isBlank() ? tier : null);
        quest.setIcon(icon != null && !icon.isBlank() ? icon : null);

        // Localized names - filter to only non-empty values
        Map<String, String> nameMap = new HashMap<>();
        // Entries whose value is null or blank are dropped, so an emptied language field removes
        // that translation.
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                nameMap.put(entry.getKey(), entry.getValue());
            }
        }
        quest.setName(nameMap);

        // Localized descriptions - filter to only non-empty values
        Map<String, String> descMap = new HashMap<>();
        for (Map.Entry<String, String> entry : descriptions.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                descMap.put(entry.getKey(), entry.getValue());
            }
        }
        quest.setDescription(descMap);

        // WorldFact
        quest.setSetsFact(setsFact != null && !setsFact.isBlank() ? setsFact : null);

        // Trigger
        if (!"none".equals(triggerType) && triggerType != null && !triggerType.isBlank()) {
            // A trigger is built only when a type other than "none" is set; its ID is derived from
            // the quest ID, e.g. "q1" gives "q1_trigger", and it starts this same quest.
            QuestTrigger trigger = QuestTrigger.builder()
                .id(id + "_trigger")
                .typeString(triggerType)
                .zoneId(triggerZone.isBlank() ? null : triggerZone)
                .npcId(triggerNpc.isBlank() ? null : triggerNpc)
                .itemId(triggerItem.isBlank() ? null : triggerItem)
                .questId(triggerQuest.isBlank() ? null : triggerQuest)
                .condition(triggerCondition.isBlank() ? null : triggerCondition)
                .startsQuest(id)
                .build();
            // Blank trigger parts are passed as null so only the filled ones are set.
            quest.setTrigger(trigger);
        } else {
            quest.setTrigger(null);
        }

        // Prerequisites
        List<String> reqQuests = parseList(prereqQuests);
        // Prerequisites are removed entirely when both lists are empty; otherwise an empty list is
        // stored as null.
        List<String> reqFacts = parseList(prereqFacts);
        if (reqQuests.isEmpty() && reqFacts.isEmpty()) {
            quest.setPrerequisites(null);
        } else {
            Prerequisites prereqs = new Prerequisites();
            prereqs.setQuests(reqQuests.isEmpty() ? null : reqQuests);
            prereqs.setFacts(reqFacts.isEmpty() ? null : reqFacts);
            quest.setPrerequisites(prereqs);
        }

        // Objectives - copy from editing list
        quest.setObjectives(new ArrayList<>(objectives));

        // Rewards - copy from editing list
        quest.setRewards(new ArrayList<>(rewards));
    }

    /**
     * Reset all fields to default values.
     */
    public void reset() {
        // Gives the same values as the field initializers, with new collections so no earlier list
        // or map is shared.
        showingEditor = false;
        dropdownsInitialized = false;
        creatingNew = false;
        editingQuestId = null;
        id = null;
        type = "daily";
        category = "mining";
        difficulty = "normal";
        tier = "";
        icon = "";
        names = new HashMap<>();
        descriptions = new HashMap<>();
        chapter = "";
        prevQuest = "";
        setsFact = "";
        triggerType = "none";
        triggerZone = "";
        triggerNpc = "";
        triggerItem = "";
        triggerQuest = "";
        triggerCondition = "";
        prereqQuests = "";
        prereqFacts = "";
        objectives = new ArrayList<>();
        selectedObjectiveIndex = -1;
        editingObjective = false;
        currentObjectiveType = null;
        currentTargetMode = null;
        rewards = new ArrayList<>();
        selectedRewardIndex = -1;
    }

    /**
     * Parse a comma/semicolon separated string into a list.
     */
    private List<String> parseList(String input) {
        // Blank or null input gives an empty list.
        List<String> result = new ArrayList<>();
        if (input == null || input.isBlank()) return result;

        // Splits on commas or semicolons, trims, and drops empty pieces, e.g. "a; b,,c " gives [a,
        // b, c].
        for (String part : input.split("[,;]")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
