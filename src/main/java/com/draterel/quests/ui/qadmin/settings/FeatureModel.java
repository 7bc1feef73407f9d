/*
 * Turns a settings draft plus a snapshot of the economy and lootbag state into seven feature rows,
 * one per Id. Each row carries its state, dependency and jump target. rows() reads the toggles and
 * config sections through SettingsFields and MilestoneModel and decides blocked, resting and
 * dependency text per row. It returns a new list on every call. flip() rebuilds those rows to
 * learn a row's current state before it writes the opposite value back into the draft, so it
 * should get the same Env that the display used. No state is kept between calls; every member is
 * static.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.QuestConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Das Feature-Raster der Einstellungen: ein Blatt je Feature, jedes mit
 * seinem Zustand, seiner Abhaengigkeit und einem Sprungziel. Reine Logik auf
 * dem Entwurf; rows() wird bei jedem Aufruf neu berechnet.
 */
public final class FeatureModel {

    private FeatureModel() {}

    /**
     * Declared in the same order in which rows() emits the rows; flip() and the tab's changed()
     * each switch over every constant.
     */
    public enum Id { SHOW, REWARDS, BONUS, ANNOUNCE, CUR, SHOP, WEEK }

    /** Sprungziel: Tab, Sektion und Beschriftung des Links. */
    public record Go(String tab, String section, String labelKey) {}

    /**
     * on is the current draft value; blocked means a prerequisite is missing; resting means on
     * while blocked; dep is the dependency text or null; lock, ok and soft pick the dependency
     * icon in the tab; go is the jump target or null.
     */
    public record Row(Id id, String section, String nameKey, SeText what,
               boolean on, boolean blocked, boolean resting,
               SeText dep, boolean lock, boolean ok, boolean soft, Go go) {}

    /**
     * economyName may be null; lootbagExists is asked once per milestone that has a lootbag id.
     */
    public record Env(boolean economyAvailable, String economyName,
               java.util.function.Predicate<String> lootbagExists) {}

    /** Moegliche Werte von rewardCurrency. */
    public static final String CUR_TOKENS = "quest_tokens";
    /**
     * rows() and economyActive() only test equality with CUR_ECONOMY, so any other rewardCurrency
     * value counts as tokens.
     */
    public static final String CUR_ECONOMY = "economy";

    /** -1 bedeutet: kein eigenes Wochenlimit. */
    public static boolean ownWeeklyLimit(QuestConfig.ConfigData cfg) {
        // Any value of zero or more counts as an own limit, including 0; every negative value
        // counts as none.
        return SettingsFields.reroll(cfg).maxPaidRerollsPerWeek >= 0;
    }

    /** Economy ist als Waehrung gewaehlt UND tatsaechlich verfuegbar. */
    public static boolean economyActive(QuestConfig.ConfigData cfg, boolean economyAvailable) {
        // Both conditions are required: with economy chosen but no economy present this is false,
        // and SHOP stays blocked.
        return CUR_ECONOMY.equals(SettingsFields.eco(cfg).rewardCurrency) && economyAvailable;
    }

    /** Zaehlt Meilensteine, deren eingetragener Lootbag nicht existiert. */
    public static int missingBags(QuestConfig.ConfigData cfg, java.util.function.Predicate<String> exists) {
        // Blank lootbag ids are skipped, so only entered but unknown bags count: three milestones,
        // one without a bag and one with an unknown bag, give 1.
        int n = 0;
        for (QuestConfig.StreakMilestone m : MilestoneModel.list(cfg)) {
            String id = MilestoneModel.blankToNull(m.lootbagId);
            if (id != null && !exists.test(id)) n++;
        }
        return n;
    }

    public static List<Row> rows(QuestConfig.ConfigData cfg, Env env) {
        boolean stOn = SettingsFields.Toggle.ST_ON.get(cfg);
        boolean show = SettingsFields.Toggle.F_SHOW.get(cfg);
        boolean rewards = SettingsFields.Toggle.F_REWARDS.get(cfg);
        boolean bonus = SettingsFields.Toggle.F_BONUS.get(cfg);
        boolean announce = SettingsFields.Toggle.F_ANNOUNCE.get(cfg);

        // ecoChosen drives the CUR row's on state, while ecoActive gates SHOP, so a chosen but
        // unavailable economy shows CUR on and SHOP blocked.
        boolean ecoChosen = CUR_ECONOMY.equals(SettingsFields.eco(cfg).rewardCurrency);
        boolean ecoActive = economyActive(cfg, env.economyAvailable());
        boolean shop = SettingsFields.Toggle.F_SHOP_ECO.get(cfg);
        boolean week = ownWeeklyLimit(cfg);

        // Both counts feed the REWARDS warning text, e.g. 1 missing of 4 milestones.
        int msCount = MilestoneModel.list(cfg).size();
        int missing = missingBags(cfg, env.lootbagExists());
        String days = milestoneDays(cfg);
        QuestConfig.QuestTokenEarnings earn = SettingsFields.earn(cfg);
        QuestConfig.RerollConfig reroll = SettingsFields.reroll(cfg);

        List<Row> out = new ArrayList<>();

        // === SERIE ===
        out.add(new Row(Id.SHOW, "f_show", "qadmin.settings.fx.show",
                SeText.of("qadmin.settings.fx.show.what"), show,
                !stOn, show && !stOn,
                !stOn ? SeText.of("qadmin.settings.fx.show.dep") : null, !stOn, false, false,
                new Go("economy", "serie", "qadmin.settings.go.serie")));

        // REWARDS needs SHOW and the streak switch. The blocked text takes precedence over the
        // missing-bag warning, and soft is set only for the warning case.
        boolean rwBlocked = !show || !stOn;
        SeText rwDep = rwBlocked
                ? SeText.of("qadmin.settings.fx.rewards.dep")
                : missing > 0
                ? SeText.of("qadmin.settings.fx.rewards.missing", missing, msCount)
                : null;
        out.add(new Row(Id.REWARDS, "f_rewards", "qadmin.settings.fx.rewards",
                SeText.of("qadmin.settings.fx.rewards.what", days), rewards,
                rwBlocked, rewards && rwBlocked,
                rwDep, rwBlocked, false, !rwBlocked && missing > 0,
                new Go("economy", "serie", "qadmin.settings.go.milestones")));

        // === VERDIENST ===
        out.add(new Row(Id.BONUS, "f_bonus", "qadmin.settings.fx.bonus",
                SeText.of("qadmin.settings.fx.bonus.what", cfg.dailyQuestCount,
                        earn.allDailiesBonus), bonus,
                false, false, null, false, false, false,
                new Go("economy", "bonus", "qadmin.settings.go.bonus")));

        // Haengt von nichts ab und hat kein Sprungziel.
        out.add(new Row(Id.ANNOUNCE, "f_announce", "qadmin.settings.fx.announce",
                SeText.of("qadmin.settings.fx.announce.what"), announce,
                false, false, null, false, false, false, null));

        // CUR is blocked whenever no economy is offered; its dep is never null, so CUR always
        // shows a dependency line, marked ok when an economy exists and "?" standing in for an
        // unknown provider name.
        boolean curEconomy = ecoActive;
        boolean curOffer = env.economyAvailable();
        SeText curWhat = SeText.of(curEconomy ? "qadmin.settings.fx.cur.what_eco"
                : "qadmin.settings.fx.cur.what_tokens");
        SeText curDep = curOffer
                ? SeText.of("qadmin.settings.fx.cur.found",
                env.economyName() != null ? env.economyName() : "?")
                : SeText.of("qadmin.settings.fx.cur.none");
        out.add(new Row(Id.CUR, "f_cur", "qadmin.settings.fx.cur", curWhat,
                ecoChosen, !curOffer, ecoChosen && !curOffer, curDep,
                !curOffer, curOffer, false, null));

        // === BEZAHLPFAD ===
        double rate = SettingsFields.eco(cfg).tokenExchangeRate;
        // The second value is the coin amount for 10 tokens, rounded half up: rate 2.5 gives 25,
        // rate 0.25 gives 2.5 and then 3.
        SeText shopWhat = SeText.of("qadmin.settings.fx.shop.what",
                SettingsRules.number(rate), SettingsRules.grouped(Math.round(10.0 * rate)));
        // SHOP's jump target is the CUR row on the features tab itself, since the active economy
        // is what unblocks it.
        out.add(new Row(Id.SHOP, "f_shop", "qadmin.settings.fx.shop", shopWhat,
                shop, !ecoActive, shop && !ecoActive,
                !ecoActive ? SeText.of("qadmin.settings.fx.shop.dep") : null,
                !ecoActive, false, false,
                new Go("features", "f_cur", "qadmin.settings.go.cur")));

        // When off, the text quotes the daily limit, which becomes the weekly limit once WEEK is
        // flipped on.
        out.add(new Row(Id.WEEK, "f_week", "qadmin.settings.fx.week",
                week ? SeText.of("qadmin.settings.fx.week.what_on")
                        : SeText.of("qadmin.settings.fx.week.what_off",
                        reroll.maxPaidRerollsPerDay), week,
                false, false, null, false, false, false,
                new Go("economy", "reroll", "qadmin.settings.go.reroll")));

        return out;
    }

    /** Schaltet ein Blatt um; ein ausgeschaltetes, gesperrtes Blatt bleibt aus. */
    public static boolean flip(QuestConfig.ConfigData cfg, Id id, Env env) {
        Row row = null;
        // The rows are rebuilt so the decision uses the live draft; each Id occurs once, so at
        // most one row matches.
        for (Row r : rows(cfg, env)) if (r.id() == id) row = r;
        if (row == null) return false;
        // Only turning on is refused; a resting row (on but blocked) can still be switched off.
        if (row.on() == false && row.blocked()) return false;
        boolean on = !row.on();
        switch (id) {
            case SHOW -> SettingsFields.Toggle.F_SHOW.set(cfg, on);
            case REWARDS -> SettingsFields.Toggle.F_REWARDS.set(cfg, on);
            case BONUS -> SettingsFields.Toggle.F_BONUS.set(cfg, on);
            case ANNOUNCE -> SettingsFields.Toggle.F_ANNOUNCE.set(cfg, on);
            // CUR is blocked without an economy, so this can set CUR_ECONOMY only while one is
            // offered; switching off always falls back to tokens.
            case CUR -> SettingsFields.eco(cfg).rewardCurrency = on ? CUR_ECONOMY : CUR_TOKENS;
            case SHOP -> SettingsFields.Toggle.F_SHOP_ECO.set(cfg, on);
            // an = Wochenlimit gleich dem Tageslimit; aus = -1.
            case WEEK -> {
                QuestConfig.RerollConfig r = SettingsFields.reroll(cfg);
                // Turning on copies the daily limit, e.g. 3 per day gives 3 per week; turning off
                // stores -1, which ownWeeklyLimit() reads as no own limit.
                r.maxPaidRerollsPerWeek = on ? r.maxPaidRerollsPerDay : -1;
            }
        }
        // true means the draft was changed.
        return true;
    }

    public static int onCount(List<Row> rows) {
        int n = 0;
        // Resting rows count as on, and so does CUR whenever economy is chosen.
        for (Row r : rows) if (r.on()) n++;
        return n;
    }

    /** Meilenstein-Tage kommagetrennt, z. B. {@code 3, 7, 14, 30}. */
    public static String milestoneDays(QuestConfig.ConfigData cfg) {
        // The separator goes before every entry but the first; with no milestones nothing is
        // appended.
        StringBuilder b = new StringBuilder();
        for (QuestConfig.StreakMilestone m : MilestoneModel.list(cfg)) {
            if (b.length() > 0) b.append(", ");
            b.append(m.days);
        }
        return b.toString();
    }
}
