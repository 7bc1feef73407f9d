package com.draterel.quests.data;

/**
 * Represents a pending reward that was not claimed immediately.
 */
public class PendingReward {

    // Reward type: "item", "lootbag", "command"
    private String type;

    // Quest that generated this reward
    private String sourceQuestId;

    // Timestamp when the reward was added
    private long timestamp;

    // Item reward fields
    private String itemId;
    /**
     * Only set by the item factory; it stays 0 for other types.
     */
    private int amount;

    // Lootbag reward fields
    private String lootbagId;

    // Command reward fields
    private String command;
    /**
     * Stored as given and only set for command rewards.
     */
    private String executor;

    public PendingReward() {
        // Every factory goes through this constructor, so timestamp is the creation time in epoch
        // millis.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Creates an item reward.
     */
    public static PendingReward item(String itemId, int amount) {
        // Item reward with no source quest (null).
        return item(itemId, amount, null);
    }

    /**
     * Creates an item reward with source quest.
     */
    public static PendingReward item(String itemId, int amount, String sourceQuestId) {
        // Only the fields of the chosen type are filled; the fields of the other types stay null
        // or 0.
        PendingReward reward = new PendingReward();
        reward.type = "item";
        reward.itemId = itemId;
        reward.amount = amount;
        reward.sourceQuestId = sourceQuestId;
        return reward;
    }

    /**
     * Creates a lootbag reward.
     */
    public static PendingReward lootbag(String lootbagId, String sourceQuestId) {
        PendingReward reward = new PendingReward();
        reward.type = "lootbag";
        reward.lootbagId = lootbagId;
        reward.sourceQuestId = sourceQuestId;
        return reward;
    }

    /**
     * Creates a command reward.
     */
    public static PendingReward command(String command, String executor, String sourceQuestId) {
        PendingReward reward = new PendingReward();
        reward.type = "command";
        reward.command = command;
        reward.executor = executor;
        reward.sourceQuestId = sourceQuestId;
        return reward;
    }

    // Getters
    public String getType() {
        return type;
    }

    public String getSourceQuestId() {
        return sourceQuestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getItemId() {
        return itemId;
    }

    public int getAmount() {
        return amount;
    }

    public String getLootbagId() {
        return lootbagId;
    }

    public String getCommand() {
        return command;
    }

    public String getExecutor() {
        return executor;
    }

    /**
     * Returns true if this is an item reward.
     */
    public boolean isItem() {
        // equals is called on the literal, so a null type gives false instead of throwing. A
        // reward with an unknown type is none of the three.
        return "item".equals(type);
    }

    /**
     * Returns true if this is a lootbag reward.
     */
    public boolean isLootbag() {
        return "lootbag".equals(type);
    }

    /**
     * Returns true if this is a command reward.
     */
    public boolean isCommand() {
        return "command".equals(type);
    }
}
