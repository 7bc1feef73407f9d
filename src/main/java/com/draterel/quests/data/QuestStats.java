/*
 * Keeps per-player quest counters in memory: plain int tallies per quest category, chapters,
 * abandons and rerolls, plus a long token total. Each typed increment method bumps its own counter
 * and then the overall total through incrementQuestsCompleted. incrementTypeCompleted instead
 * picks the counter from a type string and leaves the total alone. Every counter starts at zero
 * and only ever moves up by one, except the token total, which adds whatever amount it is given.
 */
package com.draterel.quests.data;

/**
 * Statistics about quest completion for a player.
 */
public class QuestStats {

    private int totalQuestsCompleted = 0;
    private int dailyQuestsCompleted = 0;
    private int weeklyQuestsCompleted = 0;
    private int storyQuestsCompleted = 0;
    private int sideQuestsCompleted = 0;
    private int customQuestsCompleted = 0;
    private int chaptersCompleted = 0;
    private int questsAbandoned = 0;
    private int totalRerollsUsed = 0;
    /**
     * Held as a long while every other counter is an int, so the int amounts passed to
     * addQuestTokensEarned are widened before each addition.
     */
    private long totalQuestTokensEarned = 0;

    public QuestStats() {}

    // === Increment Methods ===

    public void incrementQuestsCompleted() {
        this.totalQuestsCompleted++;
    }

    public void incrementDailyQuestsCompleted() {
        this.dailyQuestsCompleted++;
        // The total is bumped here as well, so a single call moves both counters: after one daily
        // and one story completion, daily is 1, story is 1 and total is 2.
        incrementQuestsCompleted();
    }

    public void incrementWeeklyQuestsCompleted() {
        this.weeklyQuestsCompleted++;
        incrementQuestsCompleted();
    }

    public void incrementStoryQuestsCompleted() {
        this.storyQuestsCompleted++;
        incrementQuestsCompleted();
    }

    public void incrementSideQuestsCompleted() {
        this.sideQuestsCompleted++;
        incrementQuestsCompleted();
    }

    /**
     * Unlike the typed increment methods, this changes only the per-type counter and never
     * totalQuestsCompleted, so a caller wanting the total updated must also call
     * incrementQuestsCompleted.
     */
    public void incrementTypeCompleted(String questType) {
        if (questType == null) {
            this.customQuestsCompleted++;
            return;
        }
        // Matching is case-sensitive, so "Daily" or any unlisted type falls to the default branch
        // and counts as custom, the same as a null type.
        switch (questType) {
            case "daily" -> dailyQuestsCompleted++;
            case "weekly" -> weeklyQuestsCompleted++;
            case "story" -> storyQuestsCompleted++;
            case "side" -> sideQuestsCompleted++;
            default -> customQuestsCompleted++;
        }
    }

    public void incrementChaptersCompleted() {
        this.chaptersCompleted++;
    }

    public void incrementQuestsAbandoned() {
        this.questsAbandoned++;
    }

    public void incrementRerollsUsed() {
        this.totalRerollsUsed++;
    }

    /**
     * The amount is not checked, so a negative amount lowers the total.
     */
    public void addQuestTokensEarned(int amount) {
        this.totalQuestTokensEarned += amount;
    }

    // === Getters ===

    public int getTotalQuestsCompleted() {
        return totalQuestsCompleted;
    }

    public int getDailyQuestsCompleted() {
        return dailyQuestsCompleted;
    }

    public int getWeeklyQuestsCompleted() {
        return weeklyQuestsCompleted;
    }

    public int getStoryQuestsCompleted() {
        return storyQuestsCompleted;
    }

    public int getSideQuestsCompleted() {
        return sideQuestsCompleted;
    }

    public int getCustomQuestsCompleted() {
        return customQuestsCompleted;
    }

    public int getChaptersCompleted() {
        return chaptersCompleted;
    }

    public int getQuestsAbandoned() {
        return questsAbandoned;
    }

    public int getTotalRerollsUsed() {
        return totalRerollsUsed;
    }

    public long getTotalQuestTokensEarned() {
        return totalQuestTokensEarned;
    }
}
