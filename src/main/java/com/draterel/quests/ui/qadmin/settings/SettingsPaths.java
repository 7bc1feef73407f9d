/*
 * Resolves a field path or section ID to the section anchor used for jumps from search and check
 * messages. A known section ID is returned unchanged. Otherwise the first matching prefix rule
 * wins. Only then are exact keys looked up in the number, toggle and choice field tables. Anything
 * left over gives null.
 */
package com.draterel.quests.ui.qadmin.settings;

/**
 * Feldpfad -> Settings-Abschnitt: dieselbe Zuordnung fuer Spruenge aus der
 * Suche und aus Pruefmeldungen.
 */
public final class SettingsPaths {
    private SettingsPaths() {}

    /** Feldpfad (oder Abschnitts-ID) -> Abschnitts-ID, {@code null} wenn unbekannt. */
    public static String section(String field) {
        if (field == null || field.isBlank()) return null;
        // A value that already names a section passes straight through, so opening or jumping with
        // a section ID resolves to itself.
        for (var e : SettingsSearch.ENTRIES) if (e.section().equals(field)) return field;
        String p = field;
        // The more specific prefixes must come first, because this path also starts with
        // "economy.tokenEarnings.allDailiesBonus" and "economy.tokenEarnings". Moving it down
        // would send the toggle to "bonus" or "tokens".
        if (p.startsWith("economy.tokenEarnings.allDailiesBonusEnabled")) return "f_bonus";
        if (p.startsWith("economy.tokenEarnings.allDailiesBonus")) return "bonus";
        if (p.startsWith("economy.tokenEarnings.streak")) return "serie";
        if (p.startsWith("economy.tokenEarnings")) return "tokens";
        if (p.startsWith("economy.rewardCurrency") || p.startsWith("economy.tokenExchangeRate")) return "f_cur";
        if (p.startsWith("economy.tokenShopUsesEconomy")) return "f_shop";
        // Both streak sub-paths are tested before the broad "streak" prefix for the same reason.
        if (p.startsWith("streak.questStreak")) return "f_show";
        if (p.startsWith("streak.rewardsEnabled")) return "f_rewards";
        if (p.startsWith("streak")) return "serie";
        if (p.startsWith("reroll.maxPaidRerollsPerWeek")) return "f_week";
        if (p.startsWith("reroll")) return "reroll";
        if (p.startsWith("tierSystem") || p.startsWith("tier.")) return "tiers";
        if (p.startsWith("notifications.announceResets")) return "f_announce";
        if (p.startsWith("notifications")) return "notif";
        if (p.startsWith("questItem")) return "item";
        if (p.startsWith("questTracker")) return "tracker";
        if (p.startsWith("proximityToast")) return "near";
        if (p.startsWith("timezone") || p.startsWith("dailyResetTime") || p.startsWith("weeklyResetDay")) return "reset";
        if (p.startsWith("dailyQuestCount") || p.startsWith("weeklyQuestCount")) return "dist";
        if (p.startsWith("saveIntervalSeconds")) return "save";
        if (p.startsWith("useCustomContent") || p.startsWith("loadDefault")) return "content";
        if (p.startsWith("language")) return "langs";
        if (p.startsWith("ms.")) return "serie";
        // Sonst: exakter Feldschluessel aus den Feld-Tabellen.
        for (var n : SettingsFields.Num.values()) if (n.key.equals(p)) return n.section;
        // These loops are reached only when no prefix matched. They need exact key equality, and
        // the first table entry that matches decides the section.
        for (var t : SettingsFields.Toggle.values()) if (t.key.equals(p)) return t.section;
        for (var c : SettingsFields.Choice.values()) if (c.key.equals(p)) return c.section;
        return null;
    }
}
