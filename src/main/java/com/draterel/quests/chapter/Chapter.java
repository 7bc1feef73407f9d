package com.draterel.quests.chapter;

import com.draterel.quests.config.Reward;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chapter data class - represents a chapter containing multiple quests.
 *
 * <p>Chapters organize quests into groups and can have unlock conditions
 * based on chapter completion.</p>
 *
 * <p><b>Localization:</b></p>
 * <p>Chapter names and descriptions can be specified in two ways:</p>
 * <ol>
 *   <li><b>Language keys:</b> {@code chapter.CHAPTER_ID.name} and {@code chapter.CHAPTER_ID.description}</li>
 *   <li><b>Inline maps:</b> used when no language key exists</li>
 * </ol>
 *
 * <p><b>Example YAML:</b></p>
 * <pre>
 * chapters:
 *   - id: CHAPTER_1
 *     icon: Ingredient_Ruby
 *     order: 1
 *     quests:
 *       - QUEST_1
 *       - QUEST_2
 * </pre>
 *
 * @see com.draterel.quests.localization.QuestI18n
 */
public class Chapter {

    /**
     * Goes into the i18n keys chapter.<id>.name and chapter.<id>.description, and is the
     * last-resort name.
     */
    private String id;
    /**
     * Mutable map that getName() hands out directly, so callers and clearInlineTranslations change
     * this chapter's own map.
     */
    private Map<String, String> name = new HashMap<>();
    private Map<String, String> description = new HashMap<>();
    private String icon;
    /**
     * Registration sorts each batch by this value. Chapters left at 0 keep their input order,
     * because List.sort is stable.
     */
    private int order = 0;
    private List<String> quests = new ArrayList<>();
    private String unlockCondition;
    /**
     * Unlike the other lists, this may stay null. The getter then returns a fresh empty list, so
     * adding to that list has no effect.
     */
    private List<String> requiredChapters;
    private List<Reward> rewards = new ArrayList<>();

    /** Fact to set when this chapter is completed */
    private String setsFact;

    /** Value for the setsFact (default: true) */
    private Object setsFactValue = true;

    /** Chapter category: "main" for story, "side" for optional */
    private String category;

    /** Whether this chapter is hidden until unlocked */
    private boolean hidden = false;

    /** If true, quests within this chapter auto-chain automatically */
    private boolean autoChain = false;

    /** Source file name where this chapter was loaded from */
    private transient String sourceFile;

    // ==================== Getters ====================

    public String getId() {
        return id;
    }

    /**
     * Returns the inline name map.
     * @return name map with language codes as keys
     */
    public Map<String, String> getName() {
        return name;
    }

    /**
     * Returns the localized name for the specified locale.
     *
     * <p>Lookup order:</p>
     * <ol>
     *   <li>Language key: {@code chapter.CHAPTER_ID.name}</li>
     *   <li>Inline map for requested locale</li>
     *   <li>Inline map for en-US, then de-DE</li>
     *   <li>Chapter ID as last resort</li>
     * </ol>
     *
     * @param locale the locale code (e.g., "de-DE", "en-US")
     * @return localized name or fallback
     */
    public String getName(String locale) {
        QuestI18n i18n = QuestI18n.getInstance();
        String key = "chapter." + id + ".name";
        // A language key wins over any inline map, even one that has an entry for the requested
        // locale.
        if (i18n.has(key)) {
            return i18n.get(key, locale);
        }

        // Fallback to inline map
        String localized = name.get(locale);
        if (localized != null) {
            return localized;
        }
        // Try en-US as fallback
        localized = name.get("en-US");
        if (localized != null) {
            return localized;
        }
        // Try de-DE
        localized = name.get("de-DE");
        if (localized != null) {
            return localized;
        }
        // Last resort: return ID
        return id;
    }

    /**
     * Returns the inline description map.
     * @return description map with language codes as keys
     */
    public Map<String, String> getDescription() {
        return description;
    }

    /**
     * Returns the localized description for the specified locale.
     *
     * <p>Lookup order:</p>
     * <ol>
     *   <li>Language key: {@code chapter.CHAPTER_ID.description}</li>
     *   <li>Inline map for requested locale</li>
     *   <li>Inline map for en-US, then de-DE</li>
     *   <li>Empty string as last resort</li>
     * </ol>
     *
     * @param locale the locale code (e.g., "de-DE", "en-US")
     * @return localized description or empty string
     */
    public String getDescription(String locale) {
        QuestI18n i18n = QuestI18n.getInstance();
        String key = "chapter." + id + ".description";
        // Same precedence as getName: the language key beats the inline maps.
        if (i18n.has(key)) {
            return i18n.get(key, locale);
        }

        // Fallback to inline map
        String localized = description.get(locale);
        if (localized != null) {
            return localized;
        }
        // Try en-US as fallback
        localized = description.get("en-US");
        if (localized != null) {
            return localized;
        }
        // Try de-DE
        localized = description.get("de-DE");
        if (localized != null) {
            return localized;
        }
        // Last resort: empty string
        return "";
    }

    public String getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public List<String> getQuests() {
        // A null field yields a new, unstored list, so edits to it are lost.
        return quests != null ? quests : new ArrayList<>();
    }

    public String getUnlockCondition() {
        return unlockCondition;
    }

    public List<String> getRequiredChapters() {
        return requiredChapters != null ? requiredChapters : new ArrayList<>();
    }

    public List<Reward> getRewards() {
        return rewards != null ? rewards : new ArrayList<>();
    }

    /**
     * Returns the fact name that is set when this chapter is completed.
     * @return the fact name, or null if no fact is set
     */
    public String getSetsFact() {
        return setsFact;
    }

    /**
     * Returns the value set for the setsFact.
     * @return the fact value (default: true)
     */
    public Object getSetsFactValue() {
        return setsFactValue;
    }

    /**
     * Returns the chapter category.
     * @return "main" for story chapters, "side" for optional content
     */
    public String getCategory() {
        // Null reads as "main" here only. The utility checks below test the raw field.
        return category != null ? category : "main";
    }

    /**
     * Returns whether this chapter is hidden until unlocked.
     * @return true if hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns whether quests in this chapter auto-chain automatically.
     * @return true if auto-chaining is enabled
     */
    public boolean isAutoChain() {
        return autoChain;
    }

    /**
     * Sets whether quests in this chapter auto-chain automatically.
     * @param autoChain true to enable auto-chaining
     */
    public void setAutoChain(boolean autoChain) {
        this.autoChain = autoChain;
    }

    /**
     * Returns the source file name.
     * @return source file name or null
     */
    public String getSourceFile() {
        return sourceFile;
    }

    /**
     * Sets the source file name.
     * @param sourceFile source file name
     */
    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    // ==================== Setters ====================

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the inline name map.
     * @param name map with language codes as keys
     */
    public void setName(Map<String, String> name) {
        // Keeps the caller's map itself rather than a copy, unlike setQuests and setRewards.
        this.name = name != null ? name : new HashMap<>();
    }

    /**
     * Sets the inline description map.
     * @param description map with language codes as keys
     */
    public void setDescription(Map<String, String> description) {
        this.description = description != null ? description : new HashMap<>();
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setQuests(List<String> quests) {
        // Copied, so later edits to the caller's list don't affect this chapter.
        this.quests = quests != null ? new ArrayList<>(quests) : new ArrayList<>();
    }

    public void setUnlockCondition(String unlockCondition) {
        this.unlockCondition = unlockCondition;
    }

    public void setRequiredChapters(List<String> requiredChapters) {
        // Null stays null rather than becoming empty; getRequiredChapters covers that case.
        this.requiredChapters = requiredChapters != null ? new ArrayList<>(requiredChapters) : null;
    }

    public void setRewards(List<Reward> rewards) {
        this.rewards = rewards != null ? new ArrayList<>(rewards) : new ArrayList<>();
    }

    /**
     * Sets the fact to be set when this chapter is completed.
     * @param setsFact the fact name
     */
    public void setSetsFact(String setsFact) {
        this.setsFact = setsFact;
    }

    /**
     * Sets the value for the setsFact.
     * @param setsFactValue the fact value
     */
    public void setSetsFactValue(Object setsFactValue) {
        this.setsFactValue = setsFactValue;
    }

    /**
     * Sets the chapter category.
     * @param category "main" or "side"
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Sets whether this chapter is hidden.
     * @param hidden true to hide until unlocked
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    // ==================== Utility Methods ====================

    /**
     * Checks if this is a main storyline chapter.
     */
    public boolean isMainStory() {
        // Tests the raw field, so a chapter with no category is not main story and is left out of
        // getMainStoryChapters.
        return "main".equalsIgnoreCase(category);
    }

    /**
     * Checks if this is a side content chapter.
     */
    public boolean isSideContent() {
        return "side".equalsIgnoreCase(category);
    }

    /**
     * Returns the number of quests in this chapter.
     */
    public int getQuestCount() {
        // Duplicates count once per occurrence.
        return quests != null ? quests.size() : 0;
    }

    /**
     * Checks if this chapter contains a specific quest.
     */
    public boolean containsQuest(String questId) {
        return quests != null && quests.contains(questId);
    }

    /**
     * Returns the index of a quest in this chapter.
     * @return the index (0-based) or -1 if not found
     */
    public int getQuestIndex(String questId) {
        if (quests == null) return -1;
        // If a quest appears twice, the first position is returned.
        return quests.indexOf(questId);
    }

    /**
     * Checks if this chapter has inline translations.
     *
     * @return true if inline name or description maps are populated
     */
    public boolean hasInlineTranslations() {
        // Maps that exist but are empty count as having no translations.
        return (name != null && !name.isEmpty()) ||
               (description != null && !description.isEmpty());
    }

    /**
     * Clears the inline name and description maps.
     */
    public void clearInlineTranslations() {
        if (name != null) {
            name.clear();
        }
        if (description != null) {
            description.clear();
        }
    }

    @Override
    public String toString() {
        return "Chapter{id='" + id + "', quests=" + (quests != null ? quests.size() : 0) + ", order=" + order + "}";
    }

    // ==================== Builder ====================

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for Chapter instances.
     */
    public static class Builder {
        /**
         * One instance per builder. build() returns this same object each time, so builder calls
         * made after build() still change it.
         */
        private final Chapter chapter = new Chapter();

        public Builder id(String id) {
            chapter.id = id;
            return this;
        }

        /**
         * Sets an inline localized name.
         *
         * @param locale locale code
         * @param name   localized name
         * @return this builder
         */
        public Builder name(String locale, String name) {
            // Writes into the map the chapter was created with, or into the copy made by from().
            chapter.name.put(locale, name);
            return this;
        }

        /**
         * Sets an inline localized description.
         *
         * @param locale locale code
         * @param desc   localized description
         * @return this builder
         */
        public Builder description(String locale, String desc) {
            chapter.description.put(locale, desc);
            return this;
        }

        public Builder icon(String icon) {
            chapter.icon = icon;
            return this;
        }

        public Builder order(int order) {
            chapter.order = order;
            return this;
        }

        public Builder quests(List<String> quests) {
            // Needs a non-null list, because ArrayList's copy constructor throws on null.
            chapter.quests = new ArrayList<>(quests);
            return this;
        }

        public Builder addQuest(String questId) {
            if (chapter.quests == null) {
                chapter.quests = new ArrayList<>();
            }
            chapter.quests.add(questId);
            return this;
        }

        public Builder unlockCondition(String condition) {
            chapter.unlockCondition = condition;
            return this;
        }

        public Builder requiredChapters(List<String> chapters) {
            // Needs a non-null list. Unlike setRequiredChapters, there is no null handling here.
            chapter.requiredChapters = new ArrayList<>(chapters);
            return this;
        }

        public Builder rewards(List<Reward> rewards) {
            chapter.rewards = new ArrayList<>(rewards);
            return this;
        }

        /**
         * Sets the fact to set when this chapter is completed.
         *
         * @param factKey the fact key
         * @return this builder
         */
        public Builder setsFact(String factKey) {
            chapter.setsFact = factKey;
            return this;
        }

        /**
         * Sets the fact to set when this chapter is completed with a custom value.
         *
         * @param factKey the fact key
         * @param value   the value to set
         * @return this builder
         */
        public Builder setsFact(String factKey, Object value) {
            chapter.setsFact = factKey;
            chapter.setsFactValue = value;
            return this;
        }

        /**
         * Sets the chapter category.
         *
         * @param category "main" or "side"
         * @return this builder
         */
        public Builder category(String category) {
            chapter.category = category;
            return this;
        }

        /**
         * Sets whether this chapter is hidden.
         *
         * @param hidden true to hide until unlocked
         * @return this builder
         */
        public Builder hidden(boolean hidden) {
            chapter.hidden = hidden;
            return this;
        }

        /**
         * Sets whether quests in this chapter auto-chain automatically.
         *
         * @param autoChain true to enable auto-chaining
         * @return this builder
         */
        public Builder autoChain(boolean autoChain) {
            chapter.autoChain = autoChain;
            return this;
        }

        /**
         * Copies all fields from an existing chapter.
         *
         * @param source the chapter to copy from
         * @return this builder
         */
        public Builder from(Chapter source) {
            // A null source leaves the builder unchanged.
            if (source == null) return this;
            chapter.id = source.id;
            // Maps and lists are copied so the source and the built chapter don't share them. The
            // Reward objects themselves are shared.
            chapter.name = source.name != null ? new HashMap<>(source.name) : new HashMap<>();
            chapter.description = source.description != null ? new HashMap<>(source.description) : new HashMap<>();
            chapter.icon = source.icon;
            chapter.order = source.order;
            chapter.quests = source.quests != null ? new ArrayList<>(source.quests) : new ArrayList<>();
            chapter.unlockCondition = source.unlockCondition;
            // Null is kept as null, matching setRequiredChapters.
            chapter.requiredChapters = source.requiredChapters != null ? new ArrayList<>(source.requiredChapters) : null;
            chapter.rewards = source.rewards != null ? new ArrayList<>(source.rewards) : new ArrayList<>();
            chapter.setsFact = source.setsFact;
            chapter.setsFactValue = source.setsFactValue;
            chapter.category = source.category;
            chapter.hidden = source.hidden;
            chapter.autoChain = source.autoChain;
            chapter.sourceFile = source.sourceFile;
            return this;
        }

        public Chapter build() {
            return chapter;
        }
    }
}
