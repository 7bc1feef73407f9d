/*
 * Turns config JSON path strings into translated labels. label() first looks for an exact match in
 * PATHS, which gives a field key under the same "qadmin.settings.f." prefix as the SettingsFields
 * enums. Other paths are matched against regular expressions for streak milestone rows and tier
 * rows, which produce composed labels carrying a 1-based row number or the tier's id. A null or
 * unrecognised path yields null.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.TierDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translated labels for config JSON paths. Fixed paths map to a field key;
 * milestone and tier rows get composed labels naming the row.
 */
public final class SettingsLabels {

    /**
     * Only static members, so the class is never instantiated.
     */
    private SettingsLabels() {}

    /** Exact config JSON path → the translated field key it maps to. */
    public static final Map<String, String> PATHS = paths();

    /**
     * The entries are collected in a LinkedHashMap, but Map.copyOf returns an unmodifiable map
     * whose iteration order is not guaranteed, so PATHS should not be relied on for display order.
     */
    private static Map<String, String> paths() {
        Map<String, String> m = new LinkedHashMap<>();
        // Economy
        m.put("economy.tokenEarnings.dailyQuestComplete", "tokDaily");
        m.put("economy.tokenEarnings.weeklyQuestComplete", "tokWeekly");
        m.put("economy.tokenEarnings.allDailiesBonus", "allBonus");
        m.put("reroll.freeRerollsPerDay", "rrFreeDay");
        m.put("reroll.freeRerollsPerWeek", "rrFreeWeek");
        m.put("reroll.maxPaidRerollsPerDay", "rrMaxDay");
        m.put("reroll.maxPaidRerollsPerWeek", "rrMaxWeek");
        m.put("reroll.paidRerollCost", "rrCost");
        m.put("streak.gracePeriodDays", "stGrace");
        m.put("economy.tokenEarnings.streakBronze", "stBronze");
        m.put("economy.tokenEarnings.streakSilver", "stSilver");
        m.put("economy.tokenEarnings.streakGold", "stGold");
        m.put("economy.tokenEarnings.streakPlatinum", "stPlatinum");
        m.put("economy.tokenExchangeRate", "rate");
        // HUD
        m.put("questItem.giveDelay", "qiDelay");
        m.put("questTracker.maxTrackedQuests", "trMax");
        m.put("notifications.progressThreshold", "nThr");
        m.put("proximityToast.toastRange", "pxRange");
        // General
        m.put("dailyQuestCount", "dCount");
        m.put("weeklyQuestCount", "wCount");
        m.put("saveIntervalSeconds", "saveInt");
        // Enables / toggles
        m.put("reroll.enabled", "rrOn");
        m.put("reroll.allowRerollStarted", "rrStarted");
        m.put("tierSystem.enabled", "tierOn");
        m.put("streak.enabled", "stOn");
        m.put("streak.cumulative", "stCum");
        m.put("streak.questStreak", "fShow");
        m.put("streak.rewardsEnabled", "fRewards");
        m.put("economy.tokenEarnings.allDailiesBonusEnabled", "fBonus");
        m.put("notifications.announceResets", "fAnnounce");
        m.put("economy.tokenShopUsesEconomy", "fShopEco");
        m.put("questItem.enabled", "qiOn");
        m.put("questItem.giveOnJoin", "qiJoin");
        m.put("questTracker.enabled", "trOn");
        m.put("questTracker.showOnJoin", "trJoin");
        m.put("questTracker.autoUntrackCompleted", "trAuto");
        m.put("questTracker.defaultShowEmptyState", "trEmpty");
        m.put("notifications.enabled", "nOn");
        m.put("notifications.showProgress", "nProg");
        m.put("notifications.broadcastCompletion", "nBroad");
        m.put("proximityToast.enabled", "pxOn");
        m.put("useCustomContent", "custom");
        m.put("loadDefaultQuests", "ldQuests");
        m.put("loadDefaultStoryQuests", "ldStory");
        m.put("loadDefaultChapters", "ldChapters");
        m.put("loadDefaultDailyPool", "ldDaily");
        m.put("loadDefaultWeeklyPool", "ldWeekly");
        // Selects
        m.put("economy.rewardCurrency", "cur");
        m.put("questItem.itemId", "qiItem");
        m.put("questItem.hotbarSlot", "qiSlot");
        m.put("timezone", "tz");
        m.put("dailyResetTime", "dTime");
        m.put("weeklyResetDay", "wDay");
        return Map.copyOf(m);
    }

    /**
     * The translated label for a config path; for dynamic paths (milestone/tier
     * rows) a composed label that names the row number or tier. Null when the
     * path is null or unknown.
     */
    public static SeText label(String path, QuestConfig.ConfigData draft) {
        // Fixed paths win. The regex checks run only when the exact lookup finds no key.
        if (path == null) return null;
        String key = PATHS.get(path);
        if (key != null) return SeText.of("qadmin.settings.f." + key);
        return dynamicLabel(path, draft);
    }

    /**
     * Group 1 is the row index and group 2 the field, for example "streak.milestones[2].tier"
     * gives index 2 and field tier.
     */
    private static final Pattern MS = Pattern.compile(
        "^streak\\.milestones\\[(\\d+)]\\.(days|tier|lootbagId)$");
    /**
     * Matches the whole milestone list or one whole row with no field after it.
     */
    private static final Pattern MS_ALL = Pattern.compile("^streak\\.milestones(\\[(\\d+)])?$");
    /**
     * name.* accepts any field beginning with "name", so all name variants of a tier share one
     * label.
     */
    private static final Pattern TIER = Pattern.compile(
        "^tierSystem\\.tiers\\[(\\d+)]\\.(color|multiplier|difficulty|name.*|weight|id)$");
    private static final Pattern TIER_ALL = Pattern.compile("^tierSystem\\.tiers(\\[(\\d+)])?$");

    /** Composed labels for the dynamic milestone/tier paths. */
    private static SeText dynamicLabel(String path, QuestConfig.ConfigData draft) {
        Matcher m = MS.matcher(path);
        if (m.matches()) {
            // Converts the 0-based index to a 1-based row number: "[2]" is shown as row 3. A digit
            // run beyond int range makes parseInt throw.
            int n = Integer.parseInt(m.group(1)) + 1;
            return switch (m.group(2)) {
                case "days" -> SeText.of("qadmin.settings.ch.ms_days", n);
                case "tier" -> SeText.of("qadmin.settings.ch.ms_level", n);
                // The pattern allows only three fields, so the default branch means lootbagId.
                default -> SeText.of("qadmin.settings.ch.ms_bag", n);
            };
        }
        if (MS_ALL.matcher(path).matches()) return SeText.of("qadmin.settings.ch.milestones");
        m = TIER.matcher(path);
        if (m.matches()) {
            SeText name = SeText.lit(tierId(draft, Integer.parseInt(m.group(1))));
            String f = m.group(2);
            if (f.startsWith("color")) return SeText.of("qadmin.settings.ch.tier_color", name);
            if (f.startsWith("multiplier")) return SeText.of("qadmin.settings.ch.tier_mult", name);
            if (f.startsWith("difficulty")) return SeText.of("qadmin.settings.ch.tier_diff", name);
            // weight, id and the name fields all fall through to the generic tier label.
            return SeText.of("qadmin.settings.ch.tier_other", name);
        }
        if (TIER_ALL.matcher(path).matches()) return SeText.of("qadmin.settings.ch.tiers");
        return null;
    }

    private static String tierId(QuestConfig.ConfigData d, int i) {
        // Without a draft, tiers are named by 1-based position, for example index 0 gives "#1".
        if (d == null) return "#" + (i + 1);
        List<TierDefinition> tiers = TierModel.effective(d);
        // An out-of-range index or a tier with a null id also falls back to "#n": index 4 with
        // three tiers gives "#5".
        return i >= 0 && i < tiers.size() && tiers.get(i).getId() != null ? tiers.get(i).getId() : "#" + (i + 1);
    }
}
