/*
 * One quest reward, whose type string decides which of the other fields apply. Gson fills it from
 * JSON, or a static factory builds it with the type and its matching fields. getDisplayText turns
 * it into player-facing text using QuestI18n keys, ItemUtils item-name formatting and, in economy
 * mode, CurrencyHelper. The amount fields overlap. XP types read xpAmount and fall back to amount.
 * Currency display reads currencyAmount and also falls back to amount.
 */
package com.draterel.quests.config;

import com.google.gson.annotations.SerializedName;
import com.draterel.core.util.ItemUtils;
import com.draterel.quests.localization.QuestI18n;

/**
 * Reward - Represents a quest reward.
 *
 * Supported types:
 * - item: Gives item(s) to player
 * - mmo_xp: Gives MMO skill EXP
 * - rpg_xp: Gives RPG level EXP
 * - endless_xp: Gives endless XP
 * - currency: Gives currency (shown as coins when no currency is set)
 * - quest_tokens: Gives quest tokens
 * - title: Unlocks a title
 * - achievement: Grants an achievement
 * - lootbag: Gives a lootbag
 * - leveling_xp: Gives MMORPG leveling XP
 * - command: Runs a command
 */
public class Reward {

    /**
     * A null type displays as the "reward.unknown" text.
     */
    private String type;           // REQUIRED: item, mmo_xp, rpg_xp, currency, etc.

    // For item rewards (supports both item_id and itemId from JSON)
    @SerializedName(value = "item_id", alternate = {"itemId"})
    private String itemId;
    /**
     * Stays 1 when the JSON omits it; it is also the fallback for XP and currency display amounts.
     */
    private int amount = 1;

    // For XP rewards
    private String skill;          // For mmo_xp
    /**
     * Zero or below means the value comes from amount instead; see getXpAmount.
     */
    private int xpAmount;

    // For currency rewards
    private String currency;       // quest_tokens, coins, gold, etc.
    /**
     * The display text falls back to amount when this is zero or below, but getCurrencyAmount
     * returns the raw field.
     */
    private int currencyAmount;

    // For title rewards (supports both title_id and titleId from JSON)
    @SerializedName(value = "title_id", alternate = {"titleId"})
    private String titleId;

    // For achievement rewards (supports both achievement_id and achievementId)
    @SerializedName(value = "achievement_id", alternate = {"achievementId"})
    private String achievementId;

    // For lootbag rewards (supports both lootbag_id and lootbagId)
    @SerializedName(value = "lootbag_id", alternate = {"lootbagId"})
    private String lootbagId;

    // For command rewards
    private String command;        // Command to execute
    /**
     * This default applies to JSON loads; the command factory overwrites it with whatever it is
     * given, including null.
     */
    private String executor = "console"; // "player" or "console" (who executes the command)

    // Getters and Setters
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public String getSkill() { return skill; }
    public void setSkill(String skill) { this.skill = skill; }

    /**
     * Example: JSON {"type":"rpg_xp","amount":50} leaves xpAmount at 0, so this returns 50.
     */
    public int getXpAmount() { return xpAmount > 0 ? xpAmount : amount; }
    public void setXpAmount(int xpAmount) { this.xpAmount = xpAmount; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public int getCurrencyAmount() { return currencyAmount; }
    public void setCurrencyAmount(int currencyAmount) { this.currencyAmount = currencyAmount; }

    public String getTitleId() { return titleId; }
    public void setTitleId(String titleId) { this.titleId = titleId; }

    public String getAchievementId() { return achievementId; }
    public void setAchievementId(String achievementId) { this.achievementId = achievementId; }

    public String getLootbagId() { return lootbagId; }
    public void setLootbagId(String lootbagId) { this.lootbagId = lootbagId; }

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }

    public String getExecutor() { return executor; }
    public void setExecutor(String executor) { this.executor = executor; }

    // Utility methods
    public boolean isItem() { return "item".equals(type); }
    public boolean isMmoXp() { return "mmo_xp".equals(type); }
    public boolean isRpgXp() { return "rpg_xp".equals(type); }
    public boolean isEndlessXp() { return "endless_xp".equals(type); }
    public boolean isCurrency() { return "currency".equals(type); }
    public boolean isTitle() { return "title".equals(type); }
    public boolean isAchievement() { return "achievement".equals(type); }
    public boolean isLootbag() { return "lootbag".equals(type); }
    public boolean isLevelingXp() { return "leveling_xp".equals(type); }
    /**
     * None of these checks matches type "quest_tokens", which getDisplayText still handles.
     */
    public boolean isCommand() { return "command".equals(type); }

    /**
     * Gets a display-friendly description of this reward.
     * Uses CurrencyHelper for currency/token rewards to display configured currency name.
     */
    public String getDisplayText() {
        QuestI18n i18n = QuestI18n.getInstance();
        if (type == null) return i18n.get("reward.unknown");
        switch (type) {
            case "item":
                // Example: amount 3 gives "3x " followed by the name that ItemUtils formats from
                // itemId.
                return amount + "x " + ItemUtils.formatItemName(itemId);
            case "mmo_xp":
                int mmoXp = xpAmount > 0 ? xpAmount : amount;
                // capitalize turns a null skill into an empty string.
                return i18n.get("reward.xp.skill", mmoXp, capitalize(skill));
            case "rpg_xp":
                int rpgXp = xpAmount > 0 ? xpAmount : amount;
                return i18n.get("reward.xp", rpgXp);
            case "endless_xp":
                int endlessXp = xpAmount > 0 ? xpAmount : amount;
                return i18n.get("reward.endless_xp", endlessXp);
            case "quest_tokens":
                CurrencyHelper ch = CurrencyHelper.getInstance();
                // Type "quest_tokens" reads amount; in economy mode CurrencyHelper converts it and
                // supplies the currency name, otherwise the "reward.tokens" text is used.
                if (ch != null && ch.isEconomyMode()) {
                    return ch.convertAmount(amount) + " " + ch.getCurrencyName();
                }
                return i18n.get("reward.tokens", amount);
            case "currency":
                // Example: currencyAmount 0 with amount 25 and currency "gold" gives "25 Gold".
                int displayAmount = currencyAmount > 0 ? currencyAmount : amount;
                // For quest_tokens specifically, use configured currency name
                if ("quest_tokens".equals(currency)) {
                    CurrencyHelper chCurr = CurrencyHelper.getInstance();
                    if (chCurr != null && chCurr.isEconomyMode()) {
                        return chCurr.convertAmount(displayAmount) + " " + chCurr.getCurrencyName();
                    }
                }
                return displayAmount + " " + formatCurrencyName(currency);
            case "title":
                return i18n.get("reward.title", formatTitleName(titleId));
            case "achievement":
                // Achievement and lootbag texts don't include their ids.
                return i18n.get("reward.achievement");
            case "lootbag":
                return i18n.get("reward.lootbag");
            case "leveling_xp":
                int levelXp = xpAmount > 0 ? xpAmount : amount;
                return i18n.get("reward.leveling_xp", levelXp);
            case "command":
                return i18n.get("reward.special");
            default:
                // Unknown types display as the raw type string.
                return type;
        }
    }

    private String formatCurrencyName(String currency) {
        // Example: null gives "Coins", "QUEST_TOKENS" gives "Tokens", "dragon_scales" gives
        // "Dragon scales"; matching ignores case, but the fallback keeps the original case after
        // the first letter.
        if (currency == null || currency.isEmpty()) return "Coins";
        switch (currency.toLowerCase()) {
            case "quest_tokens": return "Tokens";
            case "gold": return "Gold";
            default: return capitalize(currency.replace("_", " "));
        }
    }

    private String formatTitleName(String titleId) {
        // Example: "sky_walker" gives "Sky walker".
        if (titleId == null || titleId.isEmpty()) return "Unknown";
        return capitalize(titleId.replace("_", " "));
    }

    private String capitalize(String text) {
        if (text == null || text.isEmpty()) return "";
        // Only the first character is upper-cased; the rest keeps its case.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    @Override
    public String toString() {
        // Builds its text through getDisplayText, so it also reads QuestI18n.
        return "Reward{type='" + type + "', " + getDisplayText() + "}";
    }

    // Builder-style factory methods
    public static Reward item(String itemId, int amount) {
        Reward r = new Reward();
        r.type = "item";
        r.itemId = itemId;
        // Only item rewards take their count from amount through the factory.
        r.amount = amount;
        return r;
    }

    public static Reward mmoXp(String skill, int amount) {
        Reward r = new Reward();
        r.type = "mmo_xp";
        r.skill = skill;
        // XP factories fill xpAmount and leave amount at its default of 1.
        r.xpAmount = amount;
        return r;
    }

    public static Reward rpgXp(int amount) {
        Reward r = new Reward();
        r.type = "rpg_xp";
        r.xpAmount = amount;
        return r;
    }

    public static Reward endlessXp(int amount) {
        Reward r = new Reward();
        r.type = "endless_xp";
        r.xpAmount = amount;
        return r;
    }

    public static Reward currency(String currency, int amount) {
        Reward r = new Reward();
        r.type = "currency";
        r.currency = currency;
        r.currencyAmount = amount;
        return r;
    }

    /**
     * Creates a quest_tokens reward.
     */
    public static Reward questTokens(int amount) {
        // Builds a "currency" reward with currency "quest_tokens", not a reward of type
        // "quest_tokens"; both are shown through CurrencyHelper in economy mode.
        return currency("quest_tokens", amount);
    }

    public static Reward title(String titleId) {
        Reward r = new Reward();
        r.type = "title";
        r.titleId = titleId;
        return r;
    }

    public static Reward achievement(String achievementId) {
        Reward r = new Reward();
        r.type = "achievement";
        r.achievementId = achievementId;
        return r;
    }

    public static Reward lootbag(String lootbagId) {
        Reward r = new Reward();
        r.type = "lootbag";
        r.lootbagId = lootbagId;
        return r;
    }

    public static Reward levelingXp(int amount) {
        Reward r = new Reward();
        r.type = "leveling_xp";
        r.xpAmount = amount;
        return r;
    }

    public static Reward command(String command, String executor) {
        Reward r = new Reward();
        r.type = "command";
        r.command = command;
        r.executor = executor;
        return r;
    }
}
