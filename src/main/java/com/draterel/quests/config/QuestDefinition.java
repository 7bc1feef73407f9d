/*
 * Holds one quest's settings as read from JSON by Gson, together with the rules that read them.
 * The localized name and description first look up the lang keys "quest.<id>.name" and
 * "quest.<id>.description" in QuestI18n, then fall back to the inline per-language maps. List
 * getters return empty lists for null fields, so callers can iterate without checking. When
 * sequential mode is on, objective order matters: isObjectiveUnlocked checks each earlier
 * objective against QuestProgress. Sequential mode can be switched on by the top-level flag or by
 * the nested QuestOptions. HubUIConfig holds hub display settings.
 */
package com.draterel.quests.config;

import com.google.gson.annotations.SerializedName;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.trigger.QuestTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QuestDefinition - Represents a quest configuration loaded from JSON.
 *
 * MULTI-LANGUAGE SUPPORT:
 * name and description support both inline translations and lang file keys.
 * Priority: lang file > inline > default/id
 */
public class QuestDefinition {

    /**
     * Used to build the lang keys and as the last fallback for the name, so it must be set before
     * any localized lookup.
     */
    private String id;
    /**
     * Compared by exact, case-sensitive text in isDaily through isHub, so "Daily" matches none of
     * them.
     */
    private String type;           // daily, weekly, story, side, hub
    private String chapter;        // For story quests
    private String category;
    private String difficulty;     // easy, medium, hard, legendary
    private String tier;           // Quest tier: common, rare, epic, legendary

    /**
     * Inline translations keyed by language code such as "en-US"; read only when the lang file has
     * no key for this quest.
     */
    private Map<String, String> name = new HashMap<>();
    private Map<String, String> description = new HashMap<>();
    /**
     * Gson reads either "icon_item" or "icon" into this field and writes it back as "icon_item".
     */
    @SerializedName(value = "icon_item", alternate = {"icon"})
    private String icon;

    /**
     * Order is significant: in sequential mode isObjectiveUnlocked walks this list from front to
     * back.
     */
    private List<Objective> objectives = new ArrayList<>();
    private List<Reward> rewards = new ArrayList<>();
    private Prerequisites prerequisites;

    /**
     * Negative values also mean no limit, because hasTimeLimit tests for greater than zero.
     */
    private int timeLimit = 0;     // 0 = no limit
    private String nextQuest;      // For quest chains
    private String setsFact;       // Fact ID to set on completion
    private String setsFactValue = "true"; // Value of the fact being set
    @SerializedName("available_quests")
    private List<String> availableQuests; // Quests available after this one (Hub)
    @SerializedName("required_to_progress")
    private int requiredToProgress = 1;    // How many children must complete
    private HubUIConfig hubUI;
    private QuestOptions options;  // Quest options (trackable, rerollable, etc.)
    private QuestTrigger trigger;  // Auto-completion trigger configuration

    // Whether objectives must be completed in order
    private boolean sequential = false;

    // Source file (not serialized)
    private transient String sourceFile;

    // Getters and Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getChapter() { return chapter; }
    public void setChapter(String chapter) { this.chapter = chapter; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getDifficulty() { return difficulty; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }

    public String getTier() { return tier; }
    public void setTier(String tier) { this.tier = tier; }

    public Map<String, String> getName() { return name; }
    public void setName(Map<String, String> name) { this.name = name; }

    /**
     * The lang file wins whenever it has the key, even if inline names exist.
     */
    public String getName(String language) {
        QuestI18n i18n = QuestI18n.getInstance();
        String key = "quest." + id + ".name";
        if (i18n.has(key)) {
            return i18n.getForLanguage(key, language);
        }
        if (name == null || name.isEmpty()) return id;
        // Fallback chain is the requested language, then "en-US", then "en", then the id; e.g.
        // name {"en":"Wolf Hunt"} asked for "de-DE" gives "Wolf Hunt".
        return name.getOrDefault(language, name.getOrDefault("en-US", name.getOrDefault("en", id)));
    }


    public String getLocalizedName(String language) {
        return getName(language);
    }

    public Map<String, String> getDescription() { return description; }
    public void setDescription(Map<String, String> description) { this.description = description; }

    public String getDescription(String language) {
        QuestI18n i18n = QuestI18n.getInstance();
        String key = "quest." + id + ".description";
        if (i18n.has(key)) {
            return i18n.getForLanguage(key, language);
        }
        // Falls back to an empty string, whereas getName falls back to the id.
        if (description == null || description.isEmpty()) return "";
        return description.getOrDefault(language, description.getOrDefault("en-US", description.getOrDefault("en", "")));
    }


    public String getLocalizedDescription(String language) {
        return getDescription(language);
    }

    public String getIcon() { return icon; }
    /**
     * Alias of getIcon; both read the same field.
     */
    public String getIconItem() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }

    /**
     * A null field yields a fresh empty list, so items added to that returned list are not kept.
     */
    public List<Objective> getObjectives() { return objectives != null ? objectives : new ArrayList<>(); }
    public void setObjectives(List<Objective> objectives) { this.objectives = objectives; }

    public Objective getObjective(String objectiveId) {
        if (objectives == null) return null;
        // Returns the first objective whose id matches, or null when none matches.
        return objectives.stream()
                .filter(o -> objectiveId.equals(o.getId()))
                .findFirst()
                .orElse(null);
    }

    public List<Reward> getRewards() { return rewards != null ? rewards : new ArrayList<>(); }
    public void setRewards(List<Reward> rewards) { this.rewards = rewards; }

    public Prerequisites getPrerequisites() { return prerequisites; }
    public void setPrerequisites(Prerequisites prerequisites) { this.prerequisites = prerequisites; }

    public int getTimeLimit() { return timeLimit; }
    public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }
    public boolean hasTimeLimit() { return timeLimit > 0; }

    public String getNextQuest() { return nextQuest; }
    public void setNextQuest(String nextQuest) { this.nextQuest = nextQuest; }

    /**
     * True only for a non-null, non-empty fact id.
     */
    public boolean setsFact() { return setsFact != null && !setsFact.isEmpty(); }
    public String getSetsFact() { return setsFact; }
    public void setSetsFact(String setsFact) { this.setsFact = setsFact; }

    /**
     * Restores the "true" default if the field was set to null, e.g. through
     * setSetsFactValue(null).
     */
    public String getSetsFactValue() { return setsFactValue != null ? setsFactValue : "true"; }
    public void setSetsFactValue(String setsFactValue) { this.setsFactValue = setsFactValue; }

    public List<String> getAvailableQuests() { return availableQuests != null ? availableQuests : new ArrayList<>(); }
    public void setAvailableQuests(List<String> availableQuests) { this.availableQuests = availableQuests; }

    public int getRequiredToProgress() { return requiredToProgress; }
    public void setRequiredToProgress(int requiredToProgress) { this.requiredToProgress = requiredToProgress; }

    public HubUIConfig getHubUI() { return hubUI; }
    public void setHubUI(HubUIConfig hubUI) { this.hubUI = hubUI; }

    public QuestOptions getOptions() { return options; }
    public void setOptions(QuestOptions options) { this.options = options; }

    public QuestTrigger getTrigger() { return trigger; }
    public void setTrigger(QuestTrigger trigger) { this.trigger = trigger; }

    public boolean isSequential() {
        // Check both direct property and nested in options
        if (sequential) return true;
        // Either flag turns sequential mode on; neither can turn the other off.
        return options != null && options.isSequential();
    }
    public void setSequential(boolean sequential) { this.sequential = sequential; }

    /**
     * sourceFile is transient, so Gson neither reads nor writes it; it has to be set in code after
     * loading.
     */
    public String getSourceFile() { return sourceFile; }
    public void setSourceFile(String sourceFile) { this.sourceFile = sourceFile; }

    /**
     * Looks only at the inline maps, not at lang file keys.
     */
    public boolean hasInlineTranslations() {
        return (name != null && !name.isEmpty()) || (description != null && !description.isEmpty());
    }

    public void clearInlineTranslations() {
        // Empties the maps in place instead of replacing them, so a map taken earlier from
        // getName() or getDescription() is emptied too.
        if (name != null) name.clear();
        if (description != null) description.clear();
    }

    // Utility methods
    public boolean isDaily() { return "daily".equals(type); }
    public boolean isWeekly() { return "weekly".equals(type); }
    public boolean isStory() { return "story".equals(type); }
    public boolean isSide() { return "side".equals(type); }
    public boolean isHub() { return "hub".equals(type); }
    /**
     * Decided by type alone; QuestOptions.isRepeatable is not consulted here.
     */
    public boolean isRepeatable() { return isDaily() || isWeekly(); }

    /**
     * Checks if an objective is unlocked for progress.
     * In sequential mode, previous objectives must be completed first.
     *
     * @param objectiveId The objective to check
     * @param progress Current quest progress
     * @return true if the objective can receive progress
     */
    public boolean isObjectiveUnlocked(String objectiveId, QuestProgress progress) {
        // Without sequential mode every objective is open.
        if (!isSequential()) return true;
        if (objectives == null) return true;

        for (Objective obj : objectives) {
            // If we reach the target objective, it's unlocked
            if (obj.getId().equals(objectiveId)) {
                return true;
            }
            // Check if this prerequisite objective is completed
            int current = progress != null ? progress.getObjectiveProgress(obj.getId()) : 0;
            // Example: objectives A (count 5) then B (count 3). With A at 5, B is unlocked; with A
            // at 4, the loop stops at A and B stays locked. With null progress every count reads
            // as 0, so only the first objective is open.
            if (current < obj.getCount()) {
                return false; // Prerequisite not complete, target is locked
            }
        }
        // In sequential mode, an id that is not in the list counts as locked.
        return false;
    }

    public int getTotalObjectiveCount() {
        if (objectives == null) return 0;
        // Sums the target counts, not the number of objectives; e.g. counts 5 and 3 give 8.
        return objectives.stream().mapToInt(Objective::getCount).sum();
    }
    @Override
    public String toString() {
        return "QuestDefinition{id='" + id + "', type='" + type + "', category='" + category + "'}";
    }

    /**
     * Configuration for Hub-specific UI elements.
     */
    public static class HubUIConfig {
        private String title;
        private String subtitle;
        /**
         * Used when the JSON gives no layout.
         */
        private String layout = "grid";

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getSubtitle() { return subtitle; }
        public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
        public String getLayout() { return layout; }
        public void setLayout(String layout) { this.layout = layout; }
    }

    /**
     * Quest options that control quest behavior.
     */
    public static class QuestOptions {
        private boolean trackable = true;    // Can quest be tracked
        private boolean hidden = false;       // Hidden from quest list
        private boolean rerollable = true;    // Can be rerolled
        private int maxRerolls = 1;           // Max rerolls
        /**
         * The snake_case field names let Gson match JSON keys such as "auto_start" directly; the
         * accessors expose camelCase names.
         */
        private boolean auto_start = false;   // Auto-start this quest
        private boolean auto_claim = false;   // Auto-claim when ready
        private boolean sequential = false;   // Objectives must be completed in order
        private boolean repeatable = false;   // Quest can be completed multiple times
        private int repeat_cooldown_hours = 0; // Hours to wait before quest can be repeated (0 = immediate)

        public boolean isSequential() { return sequential; }
        public void setSequential(boolean sequential) { this.sequential = sequential; }

        public boolean isRepeatable() { return repeatable; }
        public void setRepeatable(boolean repeatable) { this.repeatable = repeatable; }

        public boolean isAutoClaim() { return auto_claim; }
        public void setAutoClaim(boolean autoClaim) { this.auto_claim = autoClaim; }

        public boolean isTrackable() { return trackable; }
        public void setTrackable(boolean trackable) { this.trackable = trackable; }

        public boolean isHidden() { return hidden; }
        public void setHidden(boolean hidden) { this.hidden = hidden; }

        public boolean isRerollable() { return rerollable; }
        public void setRerollable(boolean rerollable) { this.rerollable = rerollable; }

        public int getMaxRerolls() { return maxRerolls; }
        public void setMaxRerolls(int maxRerolls) { this.maxRerolls = maxRerolls; }

        public boolean isAutoStart() { return auto_start; }
        public void setAutoStart(boolean autoStart) { this.auto_start = autoStart; }

        /**
         * Clamped on read as well as on write, because Gson sets the field directly and bypasses
         * the setter; a JSON value of -5 reads back as 0.
         */
        public int getRepeatCooldownHours() { return Math.max(0, repeat_cooldown_hours); }
        public void setRepeatCooldownHours(int hours) { this.repeat_cooldown_hours = Math.max(0, hours); }
    }
}
