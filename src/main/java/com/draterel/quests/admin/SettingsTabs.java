package com.draterel.quests.admin;

/** Maps settings to the in-page tabs of the General page. */
public final class SettingsTabs {

    private SettingsTabs() {}

    /** The in-page tab strip: general, economy, features and hud. */
    public static boolean isSettingsTab(String tab) {
        return "economy".equals(tab) || "features".equals(tab)
                || "hud".equals(tab) || "general".equals(tab);
    }

    /** The settings tab a JSON field path belongs to (falls back to general). */
    public static String tabOf(String path) {
        // Null or empty paths fall back to general.
        if (path == null || path.isEmpty()) return "general";
        String p = path;
        // These exceptions must be tested before the broad prefixes below. Otherwise
        // "economy.rewardCurrency" would land on economy and "notifications.announceResets" on
        // hud.
        if (    p.startsWith("streak.questStreak")
                || p.startsWith("streak.rewardsEnabled")
                || p.startsWith("economy.tokenEarnings.allDailiesBonusEnabled")
                || p.startsWith("notifications.announceResets")
                || p.startsWith("economy.rewardCurrency")
                || p.startsWith("economy.tokenExchangeRate")
                || p.startsWith("economy.tokenShopUsesEconomy")
                || p.startsWith("reroll.maxPaidRerollsPerWeek")
        ) return "features";
        // Plain string prefixes without a dot, so "rerollCost" also maps to economy.
        if (p.startsWith("economy") || p.startsWith("reroll")
                || p.startsWith("tierSystem") || p.startsWith("streak")) return "economy";
        if (p.startsWith("questItem") || p.startsWith("questTracker")
                || p.startsWith("notifications") || p.startsWith("proximityToast")) return "hud";
        return "general";
    }
}
