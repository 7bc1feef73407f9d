package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.TierDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The pre-save finding list of the Settings tab. Each finding names what looks off and where
 * (tab and section); it is an error only when the draft itself introduced the problem, otherwise
 * a warning.
 *
 * <h3>Examined</h3>
 * Value ranges, the daily reset time, the timezone and the weekly reset day, tier multipliers,
 * tiers without a base name and difficulties no tier maps to, milestone days, lootbags and
 * levels, quest counts above the pool sizes, and settings that have no effect because another
 * feature is off.
 *
 * <p>{@link #check} is the pure core; {@link #issues} adapts it to the shared
 * {@link com.draterel.quests.admin.Severity} model of the other admin editors.
 */
public final class SettingsCheck {

    /** The item id the config ships with; anything else means the admin customised it. */
    public static final String BOOK_ITEM = "QuestBook";

    /**
     * One finding. {@code error} marks problems the draft introduced; the rest are warnings
     * about values that were already like this in the saved config or only look suspicious.
     */
    public record Finding(boolean error, String tab, String section, SeText text) {}

    /** The state the checks read next to the drafts - everything not part of the config itself. */
    public record Env(boolean economyAvailable,
                      int dailyPoolSize,
                      int weeklyPoolSize,
                      Predicate<String> lootbagExists,
                      List<String> languages,
                      TierNames.Lookup translations) {}

    private SettingsCheck() {}

    /**
     * Runs the checks in a fixed order (numbers, reset, tiers, milestones, hints), so findings
     * always come out grouped that way. An empty list means nothing to report.
     */
    public static List<Finding> check(QuestConfig.ConfigData saved,
                                      QuestConfig.ConfigData draft,
                                      Env env) {
        List<Finding> out = new ArrayList<>();
        numbers(saved, draft, out);
        reset(saved, draft, out);
        tiers(saved, draft, env, out);
        milestones(draft, env, out);
        hints(draft, env, out);
        return out;
    }

    private static void numbers(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft,
                                 List<Finding> out) {
        // RR_MAX_WEEK is only checked while the own weekly limit is on. Without it the value has
        // no effect, so its range does not matter.
        boolean own = FeatureModel.ownWeeklyLimit(draft);
        boolean eco = "economy".equals(SettingsFields.eco(draft).rewardCurrency);
        for (SettingsFields.Num n : SettingsFields.Num.values()) {
            if (n == SettingsFields.Num.RR_MAX_WEEK && !own) continue;
            // The rate belongs to the economy: while it is off there is nothing it could do.
            if (n == SettingsFields.Num.RATE && !eco) continue;
            double v = n.get(draft);
            // A value is bad when it falls outside its range, or when the rule wants a whole
            // number and the value has a fraction. For example, 2.5 fails a whole-number rule even
            // if 2.5 is inside the range.
            boolean bad = !n.rule.contains(v) || (n.rule.whole() && v != Math.rint(v));
            if (bad) {
                // Double.compare is used rather than ==, so NaN counts as equal to NaN and -0.0
                // differs from 0.0. An unchanged bad value gives the "field_old" warning text
                // instead of an error.
                boolean changed = Double.compare(v, n.get(saved)) != 0;
                out.add(new Finding(changed, n.tab, n.section,
                    SeText.of(changed ? "qadmin.settings.chk.field" : "qadmin.settings.chk.field_old",
                        SeText.of(n.labelKey()), SettingsRules.rangeError(n.rule))));
            }
        }
    }

    private static void reset(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft,
                               List<Finding> out) {
        String t = draft.dailyResetTime;
        if (!SettingsRules.isTime(t)) {
            // Objects.equals also covers a null reset time on either side.
            boolean changed = !Objects.equals(t, saved.dailyResetTime);
            out.add(new Finding(changed, "general", "reset", SeText.of("qadmin.settings.chk.time")));
        }
        if (ResetPreview.zone(draft.timezone) == null) {
            boolean changed = !Objects.equals(draft.timezone, saved.timezone);
            out.add(new Finding(changed, "general", "reset",
                SeText.of("qadmin.settings.chk.zone", String.valueOf(draft.timezone))));
        }
        // The weekly reset day is always a warning, even when the draft changed it.
        if (ResetPreview.day(draft.weeklyResetDay) == null) {
            out.add(new Finding(false, "general", "reset",
                SeText.of("qadmin.settings.chk.day", String.valueOf(draft.weeklyResetDay))));
        }
    }

    private static void tiers(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft,
                               Env env, List<Finding> out) {
        // Tiers are matched to the saved ones by position, not by id. A tier beyond the saved
        // count counts as changed. Inserting a tier shifts every later tier onto a different saved
        // one.
        List<TierDefinition> tiers = TierModel.effective(draft);
        List<TierDefinition> before = TierModel.effective(saved);
        String tab = "economy";
        for (int i = 0; i < tiers.size(); i++) {
            TierDefinition t = tiers.get(i);
            // The display name is resolved for "en-US" against the draft's languages and
            // translations.
            SeText name = SeText.lit(TierNames.display(t, "en-US",
                env.languages(), env.translations()));
            if (!TierModel.FACTOR.contains(t.getMultiplier())) {
                // Only an error when the draft changed the value (or added the tier); an
                // unchanged bad value from the saved config is just a warning.
                boolean changed = i >= before.size()
                    || Double.compare(before.get(i).getMultiplier(), t.getMultiplier()) != 0;
                out.add(new Finding(changed, tab, "tiers",
                    SeText.of("qadmin.settings.chk.tier_mult", name,
                        SettingsRules.rangeError(TierModel.FACTOR))));
            }
            // A translated tier needs its own base-language name.
            if (TierNames.keyed(t, env.languages(), env.translations())
                && TierNames.own(t, "en-US", env.languages(), env.translations()) == null) {
                // A missing base-language name is always an error, whatever the saved config held.
                out.add(new Finding(true, tab, "tiers", SeText.of(
                    "qadmin.settings.chk.tier_base", SeText.lit(t.getId()))));
            }
        }
        // Difficulties that no tier maps to.
        for (String d : TierModel.unmapped(tiers)) {
            out.add(new Finding(false, tab, "tiers", SeText.of(
                "qadmin.settings.chk.tier_unmapped", SettingsDiff.difficultyText(d))));
        }
    }

    private static void milestones(QuestConfig.ConfigData draft, Env env, List<Finding> out) {
        List<QuestConfig.StreakMilestone> ms = MilestoneModel.list(draft);
        String tab = "economy";
        for (int i = 0; i < ms.size(); i++) {
            QuestConfig.StreakMilestone m = ms.get(i);
            // Day errors are always errors, since the rule depends on the whole list and its
            // order.
            SeText err = MilestoneModel.dayError(ms, i);
            if (err != null) {
                // The milestone is numbered from 1 in the text, while i is zero-based.
                out.add(new Finding(true, tab, "serie",
                    SeText.of("qadmin.settings.chk.ms", i + 1, err)));
            }
            String bag = MilestoneModel.blankToNull(m.lootbagId);
            // Only a non-blank lootbag id is looked up; blank means "no lootbag" and is never
            // reported.
            if (bag != null && !env.lootbagExists().test(bag)) {
                out.add(new Finding(false, tab, "serie",
                    SeText.of("qadmin.settings.chk.ms_bag", m.days, bag)));
            }
            if (MilestoneModel.level(m.tier) == null) {
                out.add(new Finding(false, tab, "serie",
                    SeText.of("qadmin.settings.chk.ms_level", m.days, String.valueOf(m.tier))));
            }
        }
    }

    private static void hints(QuestConfig.ConfigData d, Env env, List<Finding> out) {
        // Everything in hints is a warning; none of these blocks saving.
        if (d.dailyQuestCount > env.dailyPoolSize()) {
            out.add(new Finding(false, "general", "dist",
                SeText.of("qadmin.settings.chk.pool_daily",
                    d.dailyQuestCount, env.dailyPoolSize())));
        }
        if (d.weeklyQuestCount > env.weeklyPoolSize()) {
            out.add(new Finding(false, "general", "dist",
                SeText.of("qadmin.settings.chk.pool_weekly",
                    d.weeklyQuestCount, env.weeklyPoolSize())));
        }
        // Economy chosen as reward currency while no economy is available.
        boolean ecoChosen = "economy".equals(SettingsFields.eco(d).rewardCurrency);
        if (ecoChosen && !env.economyAvailable()) {
            out.add(new Finding(false, "features", "f_cur",
                SeText.of("qadmin.settings.chk.eco_none")));
        }
        QuestConfig.QuestTokenEarnings earn = SettingsFields.earn(d);
        // Only an exact 0 triggers this; any other value, negative included, passes here.
        if (earn.allDailiesBonusEnabled && earn.allDailiesBonus == 0) {
            // An enabled bonus of 0 pays nothing.
            out.add(new Finding(false, "economy", "bonus",
                SeText.of("qadmin.settings.chk.bonus_zero")));
        }
        QuestConfig.RerollConfig rr = SettingsFields.reroll(d);
        if (rr.enabled && rr.freeRerollsPerDay == 0 && rr.maxPaidRerollsPerDay == 0) {
            // Rerolls are enabled but neither free nor paid ones are allowed per day.
            out.add(new Finding(false, "economy", "reroll",
                SeText.of("qadmin.settings.chk.reroll_none")));
        }
        QuestConfig.StreakConfig st = SettingsFields.streak(d);
        // Streak rewards need both the quest streak and the streak itself on; either one off
        // triggers the hint.
        if (st.rewardsEnabled && (!st.questStreak || !st.enabled)) {
            out.add(new Finding(false, "features", "f_rewards",
                SeText.of("qadmin.settings.chk.rewards_rest")));
        }
        if (SettingsFields.eco(d).tokenShopUsesEconomy
            && !FeatureModel.economyActive(d, env.economyAvailable())) {
            out.add(new Finding(false, "features", "f_shop",
                SeText.of("qadmin.settings.chk.shop_rest")));
        }
        // This hint shows whenever custom content is off, whether or not the draft changed it.
        if (!d.useCustomContent) {
            out.add(new Finding(false, "general", "content",
                SeText.of("qadmin.settings.chk.custom_off")));
        }
        String item = SettingsFields.item(d).itemId;
        // String.valueOf keeps a null item id printable in the message.
        if (SettingsFields.item(d).enabled && !BOOK_ITEM.equals(item)) {
            out.add(new Finding(false, "hud", "item",
                SeText.of("qadmin.settings.chk.item", String.valueOf(item))));
        }
    }

    /** True if any finding is an error. */
    public static boolean hasErrors(List<Finding> fs) {
        // An empty list has no errors.
        for (Finding f : fs) if (f.error()) return true;
        return false;
    }

    /** Builds the {@link Env} from the already-loaded drafts. */
    public static Env envFor(AdminDraft d) {
        // Economy availability and the two pool sizes are read once, here. The lootbag check and
        // the translation lookup are evaluated on each call.
        TranslationDraft tr = d.translations();
        return new Env(EconomyTab.economyAvailable(), d.dailyPool().size(), d.weeklyPool().size(),
            LootbagData::exists, tr.languages(),
            (key, lang) -> tr.get(lang, key));
    }

    // ─── adapter onto the shared issue model ──────────────────────────────

    /** Finding keys that {@link #issues} leaves out. */
    static final Set<String> COVERED_BY_DRAFT = Set.of(
        "qadmin.settings.chk.time",
        "qadmin.settings.chk.zone",
        "qadmin.settings.chk.day",
        "qadmin.settings.chk.ms_bag",
        "qadmin.settings.chk.ms_level",
        "qadmin.settings.chk.custom_off",
        "qadmin.settings.chk.pool_daily",
        "qadmin.settings.chk.pool_weekly");

    /**
     * The findings as issues for the shared admin panel, without the keys in
     * {@link #COVERED_BY_DRAFT}. Errors become {@link Severity#ERROR}, the rest warnings.
     */
    public static List<Issue> issues(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft,
                                     Env env) {
        List<Issue> out = new ArrayList<>();
        for (Finding f : check(saved, draft, env)) {
            // Filtering goes by message key, so renaming a key in the checks above also needs the
            // same change in COVERED_BY_DRAFT.
            if (COVERED_BY_DRAFT.contains(f.text().key())) continue;
            out.add(new Issue(
                f.error() ? Severity.ERROR : Severity.WARNING,
                f.text().key(), f.text().args(),
                new JumpTarget(f.tab(), null, f.section()),
                f.error()));
        }
        return out;
    }
}
