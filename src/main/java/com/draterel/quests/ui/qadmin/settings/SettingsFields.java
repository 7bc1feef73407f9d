/*
 * Describes every admin-editable quest setting as an enum constant that binds a label key, a tab
 * id and a section id to a getter and setter lambda over a QuestConfig.ConfigData draft. Numeric,
 * on/off and dropdown settings are kept in three separate enums, so a UI can list each kind and
 * pick the right widget. Every lambda reaches its nested section through the package-level
 * accessors at the bottom, which attach a fresh section when one is null, so reads and writes work
 * on a partly filled draft but may add sections to it. ensure() does the same for all sections at
 * once, including the streak milestone list that no accessor creates.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.QuestConfig;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

/**
 * All admin-editable quest settings as typed field definitions, grouped by
 * category. Each field reads/writes one {@link QuestConfig.ConfigData} value
 * with the right widget type and range rule. Labels are lang keys.
 */
public final class SettingsFields {

    /**
     * Only static members and nested enums, so the class is never instantiated.
     */
    private SettingsFields() {}

    // Category ids.
    public static final String TAB_ECONOMY = "economy";
    /**
     * Every enum constant's tab field holds one of these four ids, which is how fields are grouped
     * per tab.
     */
    public static final String TAB_FEATURES = "features";
    public static final String TAB_HUD = "hud";
    public static final String TAB_GENERAL = "general";

    /** Ensure nested sections exist so toggle/nested getters never NPE. */
    public static void ensure(QuestConfig.ConfigData d) {
        // Only null sections are replaced, so existing values survive. Parents are created before
        // their children (economy before tokenEarnings, tierSystem before tiers, streak before
        // milestones), which is why the child checks below cannot dereference null.
        if (d.streak == null) d.streak = new QuestConfig.StreakConfig();
        if (d.questItem == null) d.questItem = new QuestConfig.QuestItemConfig();
        if (d.questTracker == null) d.questTracker = new QuestConfig.QuestTrackerConfig();
        if (d.notifications == null) d.notifications = new QuestConfig.NotificationConfig();
        if (d.economy == null) d.economy = new QuestConfig.EconomyConfig();
        if (d.economy.tokenEarnings == null) d.economy.tokenEarnings = new QuestConfig.QuestTokenEarnings();
        if (d.tierSystem == null) d.tierSystem = new QuestConfig.TierSystemConfig();
        // The tier list starts empty rather than null, matching what tiers() does.
        if (d.tierSystem.tiers == null) d.tierSystem.tiers = new ArrayList<>();
        if (d.reroll == null) d.reroll = new QuestConfig.RerollConfig();
        if (d.proximityToast == null) d.proximityToast = new QuestConfig.ProximityToastConfig();
        // No accessor creates the milestone list, so this is the only place here that fills it; it
        // relies on streak being set above.
        if (d.streak.milestones == null) d.streak.milestones = new ArrayList<>();
    }

    // ── Numeric field ───────────────────────────────────────────────────────

    public enum Num {
        // Economy and features
        TOK_DAILY("tokDaily", TAB_ECONOMY, "tokens", new SettingsRules.Rule(0.0, 1000.0, true),
                d -> earn(d).dailyQuestComplete, (d, v) -> earn(d).dailyQuestComplete = (int) v),
        /**
         * Each constant gives key, tab, section, a Rule whose first two numbers are the lower and
         * upper bounds and whose flag marks whole-number fields, then a getter and a setter.
         * Whole-number setters cast with (int), which is exact because set() rounds first: 2.6
         * becomes 3.0, then 3.
         */
        TOK_WEEKLY("tokWeekly", TAB_ECONOMY, "tokens", new SettingsRules.Rule(0.0, 1000.0, true),
                d -> earn(d).weeklyQuestComplete, (d, v) -> earn(d).weeklyQuestComplete = (int) v),
        ALL_BONUS("allBonus", TAB_ECONOMY, "bonus", new SettingsRules.Rule(0.0, 1000.0, true),
                d -> earn(d).allDailiesBonus, (d, v) -> earn(d).allDailiesBonus = (int) v),
        RR_FREE_DAY("rrFreeDay", TAB_ECONOMY, "reroll", new SettingsRules.Rule(0.0, 10.0, true),
                d -> reroll(d).freeRerollsPerDay, (d, v) -> reroll(d).freeRerollsPerDay = (int) v),
        RR_FREE_WEEK("rrFreeWeek", TAB_ECONOMY, "reroll", new SettingsRules.Rule(0.0, 10.0, true),
                d -> reroll(d).freeRerollsPerWeek, (d, v) -> reroll(d).freeRerollsPerWeek = (int) v),
        RR_MAX_DAY("rrMaxDay", TAB_ECONOMY, "reroll", new SettingsRules.Rule(0.0, 20.0, true),
                d -> reroll(d).maxPaidRerollsPerDay, (d, v) -> reroll(d).maxPaidRerollsPerDay = (int) v),
        /**
         * This reroll cap sits on the features tab in section f_week, not with the other reroll
         * fields on the economy tab.
         */
        RR_MAX_WEEK("rrMaxWeek", TAB_FEATURES, "f_week", new SettingsRules.Rule(0.0, 20.0, true),
                d -> reroll(d).maxPaidRerollsPerWeek, (d, v) -> reroll(d).maxPaidRerollsPerWeek = (int) v),
        RR_COST("rrCost", TAB_ECONOMY, "reroll", new SettingsRules.Rule(0.0, 10000.0, true),
                d -> reroll(d).paidRerollCost, (d, v) -> reroll(d).paidRerollCost = (int) v),
        ST_GRACE("stGrace", TAB_ECONOMY, "serie", new SettingsRules.Rule(0.0, 30.0, true),
                d -> streak(d).gracePeriodDays, (d, v) -> streak(d).gracePeriodDays = (int) v),
        ST_BRONZE("stBronze", TAB_ECONOMY, "serie", new SettingsRules.Rule(0.0, 10000.0, true),
                d -> earn(d).streakBronze, (d, v) -> earn(d).streakBronze = (int) v),
        ST_SILVER("stSilver", TAB_ECONOMY, "serie", new SettingsRules.Rule(0.0, 10000.0, true),
                d -> earn(d).streakSilver, (d, v) -> earn(d).streakSilver = (int) v),
        ST_GOLD("stGold", TAB_ECONOMY, "serie", new SettingsRules.Rule(0.0, 10000.0, true),
                d -> earn(d).streakGold, (d, v) -> earn(d).streakGold = (int) v),
        ST_PLATINUM("stPlatinum", TAB_ECONOMY, "serie", new SettingsRules.Rule(0.0, 10000.0, true),
                d -> earn(d).streakPlatinum, (d, v) -> earn(d).streakPlatinum = (int) v),
        /**
         * The only non-whole field: the rate keeps fractions and its setter stores v with no cast,
         * with a lower bound of 0.01 instead of 0.
         */
        RATE("rate", TAB_FEATURES, "f_cur", new SettingsRules.Rule(0.01, 100000.0, false),
                d -> eco(d).tokenExchangeRate, (d, v) -> eco(d).tokenExchangeRate = v),
        // HUD
        QI_DELAY("qiDelay", TAB_HUD, "item", new SettingsRules.Rule(0.0, 10000.0, true),
                d -> item(d).giveDelay, (d, v) -> item(d).giveDelay = (int) v),
        TR_MAX("trMax", TAB_HUD, "tracker", new SettingsRules.Rule(1.0, 10.0, true),
                d -> tracker(d).maxTrackedQuests, (d, v) -> tracker(d).maxTrackedQuests = (int) v),
        N_THR("nThr", TAB_HUD, "notif", new SettingsRules.Rule(1.0, 100.0, true),
                d -> notif(d).progressThreshold, (d, v) -> notif(d).progressThreshold = (int) v),
        /**
         * The setter assigns v without a cast, so toastRange must be a double field. Because the
         * rule is whole, it still receives a rounded value, for example 12.4 is stored as 12.0.
         */
        PX_RANGE("pxRange", TAB_HUD, "near", new SettingsRules.Rule(1.0, 64.0, true),
                d -> toast(d).toastRange, (d, v) -> toast(d).toastRange = v),
        // General (root)
        D_COUNT("dCount", TAB_GENERAL, "dist", new SettingsRules.Rule(1.0, 10.0, true),
                d -> d.dailyQuestCount, (d, v) -> d.dailyQuestCount = (int) v),
        W_COUNT("wCount", TAB_GENERAL, "dist", new SettingsRules.Rule(1.0, 10.0, true),
                d -> d.weeklyQuestCount, (d, v) -> d.weeklyQuestCount = (int) v),
        /**
         * The save interval is bounded between 10 and 3600.
         */
        SAVE_INT("saveInt", TAB_GENERAL, "save", new SettingsRules.Rule(10.0, 3600.0, true),
                d -> d.saveIntervalSeconds, (d, v) -> d.saveIntervalSeconds = (int) v);

        /**
         * Suffix of the lang key built by labelKey() and the value searched by byKey(). It is the
         * same key that SettingsLabels.PATHS maps config paths to.
         */
        public final String key;
        public final String tab;
        public final String section;
        /**
         * set() uses only whole() from this rule. Nothing in this enum clamps a value to the
         * bounds.
         */
        public final SettingsRules.Rule rule;
        /**
         * Integer fields are widened to double on read, so every numeric field shares one get()
         * signature.
         */
        private final ToDoubleFunction<QuestConfig.ConfigData> getter;
        private final ObjDoubleConsumer<QuestConfig.ConfigData> setter;

        Num(String key, String tab, String section, SettingsRules.Rule rule,
            ToDoubleFunction<QuestConfig.ConfigData> getter,
            ObjDoubleConsumer<QuestConfig.ConfigData> setter) {
            this.key = key; this.tab = tab; this.section = section; this.rule = rule;
            this.getter = getter; this.setter = setter;
        }

        /**
         * The getter goes through an accessor, so reading a missing section attaches an empty one
         * to d.
         */
        public double get(QuestConfig.ConfigData d) { return getter.applyAsDouble(d); }

        /** Write the value; whole fields are rounded. */
        public void set(QuestConfig.ConfigData d, double v) {
            // Math.round gives a long that is widened back to double before the setter sees it:
            // 7.5 becomes 8.0, and -0.5 becomes 0.0. Non-whole fields pass v through untouched.
            setter.accept(d, rule.whole() ? Math.round(v) : v);
        }

        /**
         * For example TOK_DAILY gives "qadmin.settings.f.tokDaily", the same prefix
         * SettingsLabels.label uses for fixed paths.
         */
        public String labelKey() { return "qadmin.settings.f." + key; }

        /**
         * Linear scan over a fresh values() array. A null or unknown key matches nothing, because
         * equals(null) is false, so the result is null.
         */
        public static Num byKey(String key) {
            for (Num n : values()) if (n.key.equals(key)) return n;
            return null;
        }
    }

    // ── Toggle field ────────────────────────────────────────────────────────

    public enum Toggle {
        /**
         * Each constant gives key, tab, section, a getter returning a boxed Boolean and a setter
         * taking one.
         */
        RR_ON("rrOn", TAB_ECONOMY, "reroll", d -> reroll(d).enabled, (d, v) -> reroll(d).enabled = v),
        RR_STARTED("rrStarted", TAB_ECONOMY, "reroll", d -> reroll(d).allowRerollStarted,
                (d, v) -> reroll(d).allowRerollStarted = v),
        TIER_ON("tierOn", TAB_ECONOMY, "tiers", d -> tiers(d).enabled, (d, v) -> tiers(d).enabled = v),
        ST_ON("stOn", TAB_ECONOMY, "serie", d -> streak(d).enabled, (d, v) -> streak(d).enabled = v),
        ST_CUM("stCum", TAB_ECONOMY, "serie", d -> streak(d).cumulative, (d, v) -> streak(d).cumulative = v),
        F_SHOW("fShow", TAB_FEATURES, "f_show", d -> streak(d).questStreak, (d, v) -> streak(d).questStreak = v),
        F_REWARDS("fRewards", TAB_FEATURES, "f_rewards", d -> streak(d).rewardsEnabled,
                (d, v) -> streak(d).rewardsEnabled = v),
        F_BONUS("fBonus", TAB_FEATURES, "f_bonus", d -> earn(d).allDailiesBonusEnabled,
                (d, v) -> earn(d).allDailiesBonusEnabled = v),
        F_ANNOUNCE("fAnnounce", TAB_FEATURES, "f_announce", d -> notif(d).announceResets,
                (d, v) -> notif(d).announceResets = v),
        F_SHOP_ECO("fShopEco", TAB_FEATURES, "f_shop", d -> eco(d).tokenShopUsesEconomy,
                (d, v) -> eco(d).tokenShopUsesEconomy = v),
        QI_ON("qiOn", TAB_HUD, "item", d -> item(d).enabled, (d, v) -> item(d).enabled = v),
        QI_JOIN("qiJoin", TAB_HUD, "item", d -> item(d).giveOnJoin, (d, v) -> item(d).giveOnJoin = v),
        TR_ON("trOn", TAB_HUD, "tracker", d -> tracker(d).enabled, (d, v) -> tracker(d).enabled = v),
        TR_JOIN("trJoin", TAB_HUD, "tracker", d -> tracker(d).showOnJoin, (d, v) -> tracker(d).showOnJoin = v),
        TR_AUTO("trAuto", TAB_HUD, "tracker", d -> tracker(d).autoUntrackCompleted,
                (d, v) -> tracker(d).autoUntrackCompleted = v),
        TR_EMPTY("trEmpty", TAB_HUD, "tracker", d -> tracker(d).defaultShowEmptyState,
                (d, v) -> tracker(d).defaultShowEmptyState = v),
        N_ON("nOn", TAB_HUD, "notif", d -> notif(d).enabled, (d, v) -> notif(d).enabled = v),
        N_PROG("nProg", TAB_HUD, "notif", d -> notif(d).showProgress, (d, v) -> notif(d).showProgress = v),
        N_BROAD("nBroad", TAB_HUD, "notif", d -> notif(d).broadcastCompletion,
                (d, v) -> notif(d).broadcastCompletion = v),
        PX_ON("pxOn", TAB_HUD, "near", d -> toast(d).enabled, (d, v) -> toast(d).enabled = v),
        CUSTOM("custom", TAB_GENERAL, "content", d -> d.useCustomContent, (d, v) -> d.useCustomContent = v),
        LD_QUESTS("ldQuests", TAB_GENERAL, "content", d -> d.loadDefaultQuests, (d, v) -> d.loadDefaultQuests = v),
        LD_STORY("ldStory", TAB_GENERAL, "content", d -> d.loadDefaultStoryQuests, (d, v) -> d.loadDefaultStoryQuests = v),
        LD_CHAPTERS("ldChapters", TAB_GENERAL, "content", d -> d.loadDefaultChapters, (d, v) -> d.loadDefaultChapters = v),
        LD_DAILY("ldDaily", TAB_GENERAL, "content", d -> d.loadDefaultDailyPool, (d, v) -> d.loadDefaultDailyPool = v),
        LD_WEEKLY("ldWeekly", TAB_GENERAL, "content", d -> d.loadDefaultWeeklyPool, (d, v) -> d.loadDefaultWeeklyPool = v);

        public final String key;
        public final String tab;
        public final String section;
        /**
         * Boxed so a getter may return null. get() maps that case to false.
         */
        private final Function<QuestConfig.ConfigData, Boolean> getter;
        private final BiConsumer<QuestConfig.ConfigData, Boolean> setter;

        Toggle(String key, String tab, String section, Function<QuestConfig.ConfigData, Boolean> getter,
               BiConsumer<QuestConfig.ConfigData, Boolean> setter) {
            this.key = key; this.tab = tab; this.section = section; this.getter = getter; this.setter = setter;
        }

        /**
         * Boolean.TRUE.equals turns a null from the getter into false instead of throwing on
         * unboxing.
         */
        public boolean get(QuestConfig.ConfigData d) { return Boolean.TRUE.equals(getter.apply(d)); }
        public void set(QuestConfig.ConfigData d, boolean v) { setter.accept(d, v); }
        public String labelKey() { return "qadmin.settings.f." + key; }

        /**
         * Same lookup as Num.byKey: returns null for a null or unknown key.
         */
        public static Toggle byKey(String key) {
            for (Toggle t : values()) if (t.key.equals(key)) return t;
            return null;
        }
    }

    // ── Choice field (dropdown) ─────────────────────────────────────────────

    public enum Choice {
        /**
         * Dropdown values travel as strings. The strings passed to set() are stored as-is, with no
         * list of allowed options checked here.
         */
        CUR("cur", TAB_FEATURES, "f_cur", d -> eco(d).rewardCurrency, (d, v) -> eco(d).rewardCurrency = v),
        QI_ITEM("qiItem", TAB_HUD, "item", d -> item(d).itemId, (d, v) -> item(d).itemId = v),
        /**
         * The int slot is shown as its decimal string and parsed back on write. A non-numeric
         * value makes Integer.parseInt throw NumberFormatException before the assignment, leaving
         * the slot unchanged.
         */
        QI_SLOT("qiSlot", TAB_HUD, "item", d -> Integer.toString(item(d).hotbarSlot),
                (d, v) -> item(d).hotbarSlot = Integer.parseInt(v)),
        TZ("tz", TAB_GENERAL, "reset", d -> d.timezone, (d, v) -> d.timezone = v),
        D_TIME("dTime", TAB_GENERAL, "reset", d -> d.dailyResetTime, (d, v) -> d.dailyResetTime = v),
        W_DAY("wDay", TAB_GENERAL, "reset", d -> d.weeklyResetDay, (d, v) -> d.weeklyResetDay = v);

        public final String key;
        public final String tab;
        public final String section;
        private final Function<QuestConfig.ConfigData, String> getter;
        private final BiConsumer<QuestConfig.ConfigData, String> setter;

        Choice(String key, String tab, String section, Function<QuestConfig.ConfigData, String> getter,
               BiConsumer<QuestConfig.ConfigData, String> setter) {
            this.key = key; this.tab = tab; this.section = section; this.getter = getter; this.setter = setter;
        }

        /**
         * Returns whatever string the field holds, which may be null. Unlike the other two enums
         * there is no byKey lookup.
         */
        public String get(QuestConfig.ConfigData d) { return getter.apply(d); }
        public void set(QuestConfig.ConfigData d, String v) { setter.accept(d, v); }
        public String labelKey() { return "qadmin.settings.f." + key; }
    }

    // ── nested-section accessors (created when missing) ─────────────────────

    static QuestConfig.EconomyConfig eco(QuestConfig.ConfigData d) {
        // This and the following accessors share one pattern: attach a new section when it is
        // null, then return the live section so lambdas can assign into it.
        if (d.economy == null) d.economy = new QuestConfig.EconomyConfig();
        return d.economy;
    }

    static QuestConfig.QuestTokenEarnings earn(QuestConfig.ConfigData d) {
        // Goes through eco() first, so a draft missing both economy and tokenEarnings gets both
        // levels.
        QuestConfig.EconomyConfig e = eco(d);
        if (e.tokenEarnings == null) e.tokenEarnings = new QuestConfig.QuestTokenEarnings();
        return e.tokenEarnings;
    }

    static QuestConfig.RerollConfig reroll(QuestConfig.ConfigData d) {
        if (d.reroll == null) d.reroll = new QuestConfig.RerollConfig();
        return d.reroll;
    }

    static QuestConfig.StreakConfig streak(QuestConfig.ConfigData d) {
        if (d.streak == null) d.streak = new QuestConfig.StreakConfig();
        return d.streak;
    }

    static QuestConfig.TierSystemConfig tiers(QuestConfig.ConfigData d) {
        if (d.tierSystem == null) d.tierSystem = new QuestConfig.TierSystemConfig();
        // Also guarantees the tier list, so tier reads by index never hit a null list.
        if (d.tierSystem.tiers == null) d.tierSystem.tiers = new ArrayList<>();
        return d.tierSystem;
    }

    static QuestConfig.QuestItemConfig item(QuestConfig.ConfigData d) {
        if (d.questItem == null) d.questItem = new QuestConfig.QuestItemConfig();
        return d.questItem;
    }

    static QuestConfig.QuestTrackerConfig tracker(QuestConfig.ConfigData d) {
        if (d.questTracker == null) d.questTracker = new QuestConfig.QuestTrackerConfig();
        return d.questTracker;
    }

    static QuestConfig.NotificationConfig notif(QuestConfig.ConfigData d) {
        if (d.notifications == null) d.notifications = new QuestConfig.NotificationConfig();
        return d.notifications;
    }

    static QuestConfig.ProximityToastConfig toast(QuestConfig.ConfigData d) {
        if (d.proximityToast == null) d.proximityToast = new QuestConfig.ProximityToastConfig();
        return d.proximityToast;
    }
}
