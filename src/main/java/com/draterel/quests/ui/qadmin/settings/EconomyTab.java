/*
 * Builds and edits the economy page of the quest admin settings: token payouts, the all-done
 * bonus, re-roll limits and cost, reward tiers with per-language names, the streak and its
 * milestones. act() receives action strings that this tab's own bindings carry after the tab id,
 * changes the draft config from draft(c) or the draft translations, and reports whether it handled
 * them. render() then redraws every section from that draft and compares it with saved(c) to mark
 * changed rows. The fields tierOpen, tierLang, shownTiers, shownMs and the lootbag modal carry
 * state between actions and renders; mount() and leave() reset the parts that must not outlive the
 * page.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.config.QuestConfig.ConfigData;
import com.draterel.quests.config.QuestConfig.RerollConfig;
import com.draterel.quests.config.QuestConfig.StreakMilestone;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.settings.LootbagPick.Bag;
import com.draterel.quests.ui.qadmin.settings.MilestoneModel.Level;
import com.draterel.quests.ui.qadmin.settings.SettingsFields.Num;
import com.draterel.quests.ui.qadmin.settings.SettingsFields.Toggle;
import com.draterel.quests.ui.qadmin.settings.SettingsRules.Check;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Economy settings tab: token payouts, the all-done bonus, re-roll limits and
 * cost, reward tiers, the streak and its milestones.
 */
public final class EconomyTab extends SettingsTabBase {

    /**
     * DOC is the page returned by document(); TIER_ROW and MS_ROW are row templates appended into
     * the tier and milestone lists, one per entry.
     */
    static final String DOC = "Pages/QuestAdmin/QaSettingsEconomy.ui";
    static final String TIER_ROW = "Pages/QuestAdmin/QaSettingsTierRow.ui";
    static final String MS_ROW = "Pages/QuestAdmin/QaSettingsMsRow.ui";
    /** Language chips in the tier editor row. */
    private static final int MAX_LANG_CHIPS = 12;

    /** The expanded tier row; {@code -1} = collapsed. */
    private int tierOpen = -1;
    /** The language the tier editor is writing; kept across tab switches. */
    private String tierLang;
    /** Tier rows in the page; rebuild on change, patch otherwise. */
    private int shownTiers = -1;
    /** Milestone rows in the page; rebuild on change, patch otherwise. */
    private int shownMs = -1;
    /**
     * Picker modal for a milestone's lootbag; its milestone field holds the index being edited, or
     * -1 when no pick is open, and selected holds the chosen bag id.
     */
    private final LootbagModal lootbag = new LootbagModal("economy");

    @Override
    public String id() {
        return "economy";
    }

    @Override
    protected String prefix() {
        return "Ec";
    }

    @Override
    protected String document() {
        return DOC;
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        super.mount(ui, c);
        shownTiers = -1;
        shownMs = -1;
    }

    @Override
    public void leave(AdminCtx c) {
        super.leave(c);
        tierOpen = -1;
        lootbag.milestone = -1;
    }

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        if (action == null) {
            return false;
        }
        ConfigData d = draft(c);
        // The offset is the prefix length: "in:tname:" has 9 characters, so "in:tname:3" yields
        // tier index 3.
        if (action.startsWith("in:tname:")) {
            return setTierName(index(action, 9), value, c);
        }
        if (action.startsWith("in:tmult:")) {
            return setTierFactor(index(action, 9), value, c, d);
        }
        if (action.startsWith("in:msdays:")) {
            return setMilestoneDays(index(action, 10), value, c, d);
        }
        if (action.equals("in:lbq") || action.startsWith("lb:")) {
            return lootbagAction(action, value, c, d);
        }
        if (action.startsWith("tier:")) {
            int i = index(action, 5);
            // Clicking the open tier's header collapses it; clicking another tier switches the
            // single open editor to that one.
            tierOpen = tierOpen == i ? -1 : i;
            return true;
        }
        if (action.startsWith("tlang:")) {
            // A language is only remembered if the draft translations list it; an unknown code is
            // ignored but still counts as handled.
            String l = action.substring(6);
            if (c.draft().translations().languages().contains(l)) {
                tierLang = l;
            }
            return true;
        }
        if (action.startsWith("tclear:")) {
            return setTierName(index(action, 7), "", c);
        }
        if (action.startsWith("tdiff:")) {
            // The argument is "<tier index>:<difficulty>"; tierDifficulty splits it at the first
            // colon.
            return tierDifficulty(action.substring(6), d);
        }
        if (action.startsWith("tcolor:")) {
            return tierColor(action.substring(7), d);
        }
        if (action.startsWith("ms")) {
            return milestoneAction(action, c, d);
        }
        return handleCommon(action, value, c);
    }

    /**
     * Parses the digits from the given offset up to the next colon, or to the end.
     * index("mslevel:4:x", 8) reads "4:x", keeps "4" and returns 4. Any failure, such as an offset
     * past the end or non-numeric text, returns -1, which every caller treats as out of range.
     */
    private static int index(String action, int from) {
        try {
            String s = action.substring(from);
            int colon = s.indexOf(':');
            return Integer.parseInt(colon >= 0 ? s.substring(0, colon) : s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A tier name is per language: it writes one translation entry. */
    private boolean setTierName(int i, String value, AdminCtx c) {
        // An index that no longer fits the editable tier list is ignored, so a stale input event
        // after a list change writes nothing.
        List<TierDefinition> tiers = TierModel.editable(draft(c));
        if (i < 0 || i >= tiers.size()) {
            return true;
        }
        TierDefinition t = tiers.get(i);
        TranslationDraft tr = c.draft().translations();
        // Write the tier's names out for every language before overriding the current one.
        TierNames.materialize(t, tr.languages(), (k, l) -> tr.get(l, k), (k, l, v) -> tr.set(l, k, v));
        // The name goes to lang(c), the language picked in the tier editor, which may differ from
        // the admin's own language.
        tr.set(lang(c), TierNames.key(t), value);
        return true;
    }

    /** The factor lands live, so the payout preview beside the field updates as you type. */
    private boolean setTierFactor(int i, String value, AdminCtx c, ConfigData d) {
        List<TierDefinition> tiers = TierModel.editable(d);
        if (i < 0 || i >= tiers.size()) {
            return true;
        }
        // This accepts a much wider range than TierModel.FACTOR, so an out-of-range factor is
        // still stored; tierEditorValues then flags it against FACTOR once the raw text is
        // cleared.
        Check ch = SettingsRules.check(value, new SettingsRules.Rule(-1E09, 1E09, false));
        if (ch.ok()) {
            tiers.get(i).setMultiplier(ch.value());
            // On success the raw text under "tmult.<i>" is dropped so the field shows the stored
            // number; on failure setRaw keeps the typed text under that key with the "tiers"
            // section and the message, and the stored multiplier stays unchanged.
            clearRaw(c, "tmult." + i);
        } else {
            // Name the tier in the error message.
            TranslationDraft tr = c.draft().translations();
            // The error names the tier by its "en-US" display name, whatever language the admin
            // uses.
            SeText name = SeText.lit(TierNames.display(tiers.get(i), "en-US",
                    tr.languages(), (k, l) -> tr.get(l, k)));
            setRaw(c, "tmult." + i, value, "tiers",
                    SeText.of("qadmin.settings.chk.tier_mult", name, ch.error()));
        }
        return true;
    }

    private boolean tierDifficulty(String arg, ConfigData d) {
        String[] p = arg.split(":", 2);
        // Only a difficulty listed in TierModel.DIFFICULTIES is applied; the tier index comes from
        // the part before the colon and is passed on as parsed, including -1.
        if (p.length == 2 && TierModel.DIFFICULTIES.contains(p[1])) {
            TierModel.setDifficulty(TierModel.editable(d), index(p[0], 0), p[1]);
        }
        return true;
    }

    private boolean tierColor(String arg, ConfigData d) {
        String[] p = arg.split(":", 2);
        // The argument is "<tier index>:<palette index>"; a missing palette part yields -1, and
        // both indexes are bounds-checked before anything is written.
        int k = p.length == 2 ? index(p[1], 0) : -1;
        int i = index(p[0], 0);
        List<TierDefinition> tiers = TierModel.editable(d);
        if (i < 0 || i >= tiers.size() || k < 0 || k >= TierModel.PALETTE.size()) {
            return true;
        }
        // The tier stores the palette entry's hex value, so swatchIndex can find it again when the
        // editor is drawn.
        tiers.get(i).setColor(TierModel.PALETTE.get(k).hex());
        return true;
    }

    private boolean setMilestoneDays(int i, String value, AdminCtx c, ConfigData d) {
        List<StreakMilestone> ms = MilestoneModel.list(d);
        if (i < 0 || i >= ms.size()) {
            return true;
        }
        Check ch = SettingsRules.check(value, new SettingsRules.Rule(-1E09, 1E09, true));
        if (ch.ok()) {
            // A value that passes the check is rounded to the nearest whole day, so 7.6 becomes 8.
            ms.get(i).days = (int) Math.round(ch.value());
            clearRaw(c, "ms." + i);
        } else {
            // The error is keyed to the "serie" section and numbers the milestone from 1, so index
            // 0 reads as milestone 1.
            setRaw(c, "ms." + i, value, "serie", SeText.of("qadmin.settings.chk.ms", i + 1, ch.error()));
        }
        return true;
    }

    private boolean milestoneAction(String action, AdminCtx c, ConfigData d) {
        List<StreakMilestone> ms = MilestoneModel.list(d);
        // "msadd" has no index; a new milestone is added only while the list is below
        // MilestoneModel.MAX, otherwise the click does nothing.
        if (action.equals("msadd")) {
            if (ms.size() < MilestoneModel.MAX) {
                MilestoneModel.add(ms);
            }
            return true;
        }
        // The index follows the first colon: "msdel:2" gives 2. Without a colon, or with one at
        // position 0, the index is -1 and the action is ignored.
        int i = action.indexOf(':') > 0 ? index(action, action.indexOf(':') + 1) : -1;
        if (i < 0 || i >= ms.size()) {
            return true;
        }
        if (action.startsWith("mslevel:")) {
            // The level id is the text after the last colon, so "mslevel:2:x" gives "x"; an id
            // MilestoneModel.level does not know leaves the tier unchanged.
            String lvl = action.substring(action.lastIndexOf(':') + 1);
            if (MilestoneModel.level(lvl) != null) {
                ms.get(i).tier = lvl; // the token grant follows the level on its own
            }
        } else if (action.startsWith("msdel:")) {
            // Deleting shifts every later milestone down one place, so all raw "ms." texts are
            // dropped; kept, they would attach to the wrong rows.
            ms.remove(i);
            clearRawPrefix(c, "ms.");
        } else if (action.startsWith("mspick:")) {
            // The modal starts from this milestone's index and its current lootbag id, then the
            // lootbag page opens over the settings page.
            lootbag.open(i, ms.get(i).lootbagId);
            c.openModal("Pages/QuestAdmin/QaSettingsLootbag.ui");
        }
        return true;
    }

    private boolean lootbagAction(String action, String value, AdminCtx c, ConfigData d) {
        // APPLY writes the modal's selected bag only if its milestone index still fits the list,
        // which a deletion could have changed. It then points focus at the streak section and
        // closes the modal. TYPED and NONE return false, unlike every other outcome.
        switch (lootbag.handle(action, value)) {
            case APPLY -> {
                List<StreakMilestone> ms = MilestoneModel.list(d);
                if (lootbag.milestone >= 0 && lootbag.milestone < ms.size()) {
                    ms.get(lootbag.milestone).lootbagId = lootbag.selected;
                }
                focus = "serie";
                c.closeModal();
            }
            case CLOSE -> c.closeModal();
            case TYPED, NONE -> { return false; }
            default -> { }
        }
        return true;
    }

    private String lang(AdminCtx c) {
        // The chosen language lasts only while the translations still list it. Otherwise it falls
        // back to the admin's language if listed, else "en-US", and that choice is cached in
        // tierLang.
        List<String> langs = c.draft().translations().languages();
        if (tierLang == null || !langs.contains(tierLang)) {
            tierLang = langs.contains(c.language()) ? c.language() : "en-US";
        }
        return tierLang;
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // eco says whether payouts are shown as external currency; tokens and reroll use it to add
        // the exchange rate to their preview lines.
        ConfigData d = draft(c);
        boolean eco = FeatureModel.economyActive(d, economyAvailable());
        head(ui, ev, c);
        tokens(ui, ev, c, d, push, eco);
        reroll(ui, ev, c, d, push, eco);
        tiers(ui, ev, c, d, push);
        streak(ui, ev, c, d, push);
        milestones(ui, ev, c, d, push);
        // The lootbag modal is drawn only while that document is open and a milestone is being
        // picked. If the index no longer fits, for example after the milestone was deleted, the
        // modal is closed instead.
        if ("Pages/QuestAdmin/QaSettingsLootbag.ui".equals(c.modalDocument()) && lootbag.milestone >= 0) {
            List<StreakMilestone> ms = MilestoneModel.list(d);
            if (lootbag.milestone < ms.size()) {
                StreakMilestone m = ms.get(lootbag.milestone);
                Level lv = MilestoneModel.level(m.tier);
                // A tier string that MilestoneModel does not know as a level is shown as it stands
                // instead of a translated label.
                lootbag.render(ui, ev, c, m.days, lv != null ? c.t(lv.labelKey()) : String.valueOf(m.tier),
                        MilestoneModel.tokens(d, m.tier));
            } else {
                c.closeModal();
            }
        }
    }

    /**
     * Whether an external currency is wired. A missing or broken bridge reads
     * as "not available".
     */
    static boolean economyAvailable() {
        // LinkageError is caught too, so a bridge class that is absent or incompatible at run time
        // reads as unavailable instead of failing the render.
        try {
            return ExternalEconomyBridge.getInstance().isAvailable();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // --- daily / weekly pay, external currency, all-done bonus --------------

    private void tokens(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d,
                        boolean push, boolean eco) {
        section(ui, c, "Tokens", "tokens", false);
        String tok = c.t("qadmin.settings.unit.tokens");
        num(ui, ev, c, "#EcTokDaily", Num.TOK_DAILY, push, Num.TOK_DAILY.labelKey(), tok);
        num(ui, ev, c, "#EcTokWeekly", Num.TOK_WEEKLY, push, Num.TOK_WEEKLY.labelKey(), tok);
        // Each preview line scales the current daily or weekly base by the tiers; the base is cast
        // to int before scaling.
        ui.set("#EcWTokDaily.Text", tierPayLine(c, d, (int) Num.TOK_DAILY.get(d), eco));
        ui.set("#EcWTokWeekly.Text", tierPayLine(c, d, (int) Num.TOK_WEEKLY.get(d), eco));

        double rate = SettingsFields.eco(d).tokenExchangeRate;
        // The currency is switched under Features; the line links there.
        String goCur = c.t("qadmin.settings.eco.change_cur");
        String paid = c.t("qadmin.settings.eco.paid_as",
                eco ? c.t("qadmin.settings.eco.coins_rate", fmtDec(c, rate))
                    : c.t("qadmin.settings.v.cur_tokens"));
        // When the line wraps, the row grows so the link sits beside its end.
        boolean wraps = textBeforeLink(ui, "#EcCurText", paid, goCur, COLUMN, 8, 20, 34);
        QaUi.height(ui, "#EcCurRow", wraps ? 34 : 20);
        link(ui, ev, "#EcGoCur", goCur, id() + ":go:features:f_cur");

        // All-done bonus; its master toggle lives under Features.
        boolean bonusOn = SettingsFields.Toggle.F_BONUS.get(d);
        section(ui, c, "Bonus", "bonus", false);
        // Green text on a dark green fill when the bonus is on, grey on slate when it is off.
        chip(ui, "#EcBonusChip",
                c.t(bonusOn ? "qadmin.settings.chip.feature_on" : "qadmin.settings.chip.feature_off"),
                bonusOn ? "#43c98bff" : "#938f86ff",
                bonusOn ? "#1f4a37ff" : "#2a3240ff");
        num(ui, ev, c, "#EcAllBonus", Num.ALL_BONUS, push, Num.ALL_BONUS.labelKey(),
                c.t("qadmin.settings.unit.tokens_day"));
        // With the bonus on, the line quotes the daily quest count and the bonus amount.
        ui.set("#EcWAllBonus.Text", bonusOn
                ? c.t("qadmin.settings.w.bonus_on", d.dailyQuestCount, fmt(c, (long) Num.ALL_BONUS.get(d)))
                : c.t("qadmin.settings.w.bonus_off"));
        // The link to turn the bonus on is shown and bound only while the bonus is off.
        ui.set("#EcGoBonusRow.Visible", !bonusOn);
        if (!bonusOn) {
            link(ui, ev, "#EcGoBonus", c.t("qadmin.settings.eco.bonus_on"), id() + ":go:features:f_bonus");
        }
    }

    /**
     * Base amount scaled by each tier multiplier, so the payout per tier is
     * visible before it is given.
     */
    private String tierPayLine(AdminCtx c, ConfigData d, int base, boolean eco) {
        // Each tier pay entry becomes "<tier name> <amount>", entries are joined by a middle dot,
        // and with the economy active the sentence also quotes the token exchange rate. Tier names
        // use the admin's language, falling back through the lookup.
        List<TierDefinition> tiers = TierModel.effective(d);
        List<String> langs = c.draft().translations().languages();
        TranslationDraft tr = c.draft().translations();
        StringBuilder b = new StringBuilder();
        for (SettingsMath.TierPay p : SettingsMath.tierPay(base, tiers, SettingsFields.Toggle.TIER_ON.get(d))) {
            if (b.length() > 0) {
                b.append(" \u00b7 ");
            }
            b.append(TierNames.display(p.tier(), c.language(), langs, (k, l) -> tr.get(l, k)))
                    .append(' ').append(fmt(c, p.amount()));
        }
        return eco
                ? c.t("qadmin.settings.w.tok_eco", b.toString(), fmtDec(c, SettingsFields.eco(d).tokenExchangeRate))
                : c.t("qadmin.settings.w.tok", b.toString());
    }

    // --- re-roll cost ------------------------------------------------------

    /**
     * The re-roll block: free and paid limits per day and week, the cost, and
     * the re-roll toggles, flipped in place.
     */
    private void reroll(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d,
                        boolean push, boolean eco) {
        section(ui, c, "Reroll", "reroll", false);

        boolean on = SettingsFields.Toggle.RR_ON.get(d);
        toggle(ui, ev, c, "#EcRrOn", Toggle.RR_ON,
                c.t(on ? "qadmin.settings.w.rr_on" : "qadmin.settings.w.rr_off"));

        // Column and row headers of the limits grid.
        ui.set("#EcRrThDay.Text", c.t("qadmin.settings.eco.daily"));
        ui.set("#EcRrThWeek.Text", c.t("qadmin.settings.eco.weekly"));
        ui.set("#EcRrFreeLab.Text", c.t("qadmin.settings.eco.free"));
        ui.set("#EcRrMaxLab.Text", c.t("qadmin.settings.eco.paid_max"));
        String perDay = c.t("qadmin.settings.unit.per_day");
        String perWeek = c.t("qadmin.settings.unit.per_week");
        ui.set("#EcRrFreeDayUnit.Text", perDay);
        ui.set("#EcRrFreeWeekUnit.Text", perWeek);
        ui.set("#EcRrMaxDayUnit.Text", perDay);
        ui.set("#EcRrMaxWeekUnit.Text", perWeek);

        // "New" badge on the weekly free pool.
        ui.set("#EcRrFreeWeekNew.Visible", true);
        ui.set("#EcRrFreeWeekNewLabel.Text", c.t("qadmin.settings.new"));

        // Grid fields add their errors here instead of beside each cell, and the list is shown as
        // one block below the grid.
        List<String> errs = new ArrayList<>();
        gridField(ui, ev, c, "#EcRrFreeDay", Num.RR_FREE_DAY, push, "qadmin.settings.f.rrFreeDay", errs);
        gridField(ui, ev, c, "#EcRrFreeWeek", Num.RR_FREE_WEEK, push, "qadmin.settings.f.rrFreeWeek", errs);
        gridField(ui, ev, c, "#EcRrMaxDay", Num.RR_MAX_DAY, push, "qadmin.settings.f.rrMaxDay", errs);

        // With its own weekly limit the weekly paid ceiling is editable here;
        // otherwise the daily value is quoted with a link to Features.
        boolean own = FeatureModel.ownWeeklyLimit(d);
        ui.set("#EcRrWeekOwn.Visible", own);
        ui.set("#EcRrWeekShared.Visible", !own);
        if (own) {
            gridField(ui, ev, c, "#EcRrMaxWeek", Num.RR_MAX_WEEK, push, "qadmin.settings.f.rrMaxWeek", errs);
        } else {
            String change = c.t("qadmin.settings.eco.change");
            textBeforeLink(ui, "#EcRrWeekSharedText",
                    c.t("qadmin.settings.eco.week_shared", (int) Num.RR_MAX_DAY.get(d)),
                    change, 162, 6, 30, 30);
            link(ui, ev, "#EcGoWeek", change, id() + ":go:features:f_week");
        }

        // Errors of all grid fields, gathered in one place.
        ui.set("#EcRrErrs.Visible", !errs.isEmpty());
        if (!errs.isEmpty()) {
            ui.set("#EcRrErrs.Text", String.join("\n", errs));
        }

        // The free re-roll line is two translated parts joined by a space; the second depends on
        // whether the week has its own limit.
        ui.set("#EcWRrFree.Text", c.t("qadmin.settings.w.rr_free") + " "
                + c.t(own ? "qadmin.settings.w.rr_week_own" : "qadmin.settings.w.rr_week_shared"));

        num(ui, ev, c, "#EcRrCost", Num.RR_COST, push, Num.RR_COST.labelKey(),
                c.t("qadmin.settings.unit.tokens"));
        ui.set("#EcWRrCost.Text", rerollCostLine(c, d, eco));

        boolean started = SettingsFields.Toggle.RR_STARTED.get(d);
        toggle(ui, ev, c, "#EcRrStarted", Toggle.RR_STARTED,
                c.t(started ? "qadmin.settings.w.rr_started_on" : "qadmin.settings.w.rr_started_off"));
    }

    /** A grid cell whose error message is gathered by the caller instead of shown per field. */
    private void gridField(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String id,
                           Num n, boolean push, String labelKey, List<String> errs) {
        // field() returns the cell's error or null; a non-null error is added to errs as "<label>:
        // <message>".
        SeText e = field(ui, ev, c, id, n, push, false);
        numCd(ui, c, id, n);
        if (e != null) {
            errs.add(c.t(labelKey) + ": " + tr(c, e));
        }
    }

    /**
     * What the paid re-rolls cost, step by step, with the exchange rate when
     * the economy is active.
     */
    private String rerollCostLine(AdminCtx c, ConfigData d, boolean eco) {
        RerollConfig rr = SettingsFields.reroll(d);
        // The paid limit is checked before the cost, so a zero limit reads as "off" even when a
        // cost is set, and a cost of 0 or less reads as "free". Otherwise each price from
        // rerollPrices is formatted and joined with "›", with an ellipsis added when more than 5
        // paid re-rolls are allowed.
        int max = SettingsMath.maxPaid(rr.maxPaidRerollsPerDay, rr.maxPaidRerollsPerWeek);
        if (max == 0) {
            return c.t("qadmin.settings.w.rr_cost_off");
        }
        if (rr.paidRerollCost <= 0) {
            return c.t("qadmin.settings.w.rr_cost_free");
        }
        List<String> steps = new ArrayList<>();
        for (long p : SettingsMath.rerollPrices(rr.paidRerollCost, max)) {
            steps.add(fmt(c, p));
        }
        String seq = String.join(" \u203a ", steps) + (max > 5 ? " \u203a \u2026" : "");
        return eco
                ? c.t("qadmin.settings.w.rr_cost_eco", seq,
                        fmtDec(c, SettingsFields.eco(d).tokenExchangeRate))
                : c.t("qadmin.settings.w.rr_cost", seq);
    }

    // --- tier multipliers --------------------------------------------------

    /**
     * Tier rows that scale the base reward by quest difficulty. The list is
     * rebuilt only when the row count changes and patched in place otherwise,
     * so the factor field keeps its focus while you type into it.
     */
    private void tiers(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d, boolean push) {
        section(ui, c, "Tiers", "tiers", false);

        boolean on = SettingsFields.Toggle.TIER_ON.get(d);
        toggle(ui, ev, c, "#EcTierOn", Toggle.TIER_ON,
                c.t(on ? "qadmin.settings.w.tier_on" : "qadmin.settings.w.tier_off"));
        ui.set("#EcTierNote.Text", c.t("qadmin.settings.eco.tier_note"));

        // Rows are cleared and re-appended only when the count differs from what the page holds.
        // Appended rows are then filled with push forced on so their inputs get values; otherwise
        // rows are patched without rewriting inputs.
        List<TierDefinition> tiers = TierModel.effective(d);
        // The saved tiers are matched by position; a tier with no saved counterpart at its index
        // gets null, which TierModel.same compares for the changed marker.
        List<TierDefinition> before = TierModel.effective(saved(c));
        boolean rebuilt = tiers.size() != shownTiers;
        if (rebuilt) {
            ui.clear("#EcTierList");
            for (int i = 0; i < tiers.size(); i++) {
                ui.append("#EcTierList", TIER_ROW);
            }
            shownTiers = tiers.size();
        }
        // Counts the draft quests per difficulty for each row's subtitle; a difficulty with no
        // quests shows 0.
        Map<String, Integer> counts = TierModel.countByDifficulty(questDifficulties(c));
        for (int i = 0; i < tiers.size(); i++) {
            tierRow(ui, ev, c, d, i, tiers.get(i),
                    i < before.size() ? before.get(i) : null, counts, push || rebuilt, on);
        }
    }

    private static List<String> questDifficulties(AdminCtx c) {
        List<String> out = new ArrayList<>();
        for (QuestDefinition q : c.draft().quests()) {
            out.add(q.getDifficulty());
        }
        return out;
    }

    /**
     * One collapsed tier: the swatch, its name, the difficulty it keys on, and
     * the live factor.
     */
    private void tierRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d, int i,
                         TierDefinition t, TierDefinition was, Map<String, Integer> counts,
                         boolean push, boolean tierOn) {
        // The trailing space makes the prefix select descendants inside row i of the tier list.
        String r = "#EcTierList[" + i + "] ";
        TranslationDraft tr = c.draft().translations();
        List<String> langs = tr.languages();
        TierNames.Lookup look = (k, l) -> tr.get(l, k);
        String name = TierNames.display(t, c.language(), langs, look);
        boolean open = tierOpen == i;
        String diff = t.getDifficulty();

        QaUi.color(ui, r + "#TrSq", TierModel.uiColor(t.getColor()));
        ui.set(r + "#TrName.Text", name);
        // Changed marker: the tier differs from the saved one or one of its names was edited.
        boolean namesEdited = tr.hasEditsWithPrefix(TierNames.key(t));
        ui.set(r + "#TrCd.Visible", !TierModel.same(t, was) || namesEdited);

        ui.set(r + "#TrSub.Text", c.t("qadmin.settings.tier.sub", difficultyName(c, diff),
                counts.getOrDefault(diff, 0)));

        // The language chip shows named languages over all languages; it is green when every
        // language has a name and amber otherwise.
        int n = TierNames.translatedCount(t, langs, look);
        boolean full = n == langs.size();
        chip(ui, r + "#TrLangChip", c.t("qadmin.settings.tier.langs", n, langs.size()),
                full ? "#43c98bff" : "#e0a23cff", chipBorder(full));
        // The factor is shown after a multiplication sign, formatted by SettingsRules.factor.
        ui.set(r + "#TrMult.Text", "\u00d7" + SettingsRules.factor(t.getMultiplier()));

        ui.set(r + "#TrChevOpen.Visible", open);
        ui.set(r + "#TrChevShut.Visible", !open);
        ui.set(r + "#TrHeadOn.Visible", open);
        ui.set(r + "#TrEd.Visible", open);
        // The header click sends "tier:<i>", which act() uses to open or collapse this row.
        Bind.click(ev, r + "#TrHead", id() + ":tier:" + i);

        if (open) {
            tierEditor(ui, ev, c, i, t, was, langs, look, push, tierOn);
        }
    }

    /**
     * The open tier's editor: the name for the chosen language, then the
     * tier's values.
     */
    private void tierEditor(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, int i,
                            TierDefinition t, TierDefinition was, List<String> langs,
                            TierNames.Lookup look, boolean push, boolean tierOn) {
        String r = "#EcTierList[" + i + "] ";
        String lang = lang(c);

        ui.set(r + "#TrNameLab.Text", c.t("qadmin.settings.tier.name"));
        // The row has a fixed set of 12 language chips; unused slots are hidden, and languages
        // past the twelfth get no chip.
        for (int j = 0; j < MAX_LANG_CHIPS; j++) {
            boolean has = j < langs.size();
            ui.set(r + "#TrL" + j + ".Visible", has);
            if (!has) {
                continue;
            }
            String l = langs.get(j);
            boolean own = TierNames.own(t, l, langs, look) != null;
            // Faded label: the language has no name of its own.
            ui.set(r + "#TrL" + j + "Label.Text", l.substring(0, Math.min(2, l.length()))
                    .toUpperCase(Locale.ROOT));
            // A language with a name of its own gets a light label; one without gets a dim label.
            ui.set(r + "#TrL" + j + "Label.Style.TextColor", own ? "#c9c4baff" : "#5f6470ff");
            ui.set(r + "#TrL" + j + "On.Visible", l.equals(lang));
            // Marks a language that has its own name.
            ui.set(r + "#TrL" + j + "Has.Visible", own);
            Bind.click(ev, r + "#TrL" + j, id() + ":tlang:" + l);
        }

        // The shown field reads and writes the shown language - never the base
        // - so the name a player in that language sees is the one being edited.
        String own = TierNames.own(t, lang, langs, look);
        String base = TierNames.own(t, "en-US", langs, look);
        boolean isBase = "en-US".equals(lang);
        // The input value is written only on push, so a re-render while the admin types does not
        // overwrite the text in the field.
        if (push) {
            ui.set(r + "#TrNameIn.Value", own != null ? own : "");
        }
        // A language with no name of its own borrows the base one; the
        // placeholder shows that without filling in a value.
        ui.set(r + "#TrNameIn.PlaceholderText", isBase
                ? c.t("qadmin.settings.tier.base_ph") : base != null ? base : t.getDisplayName());
        Bind.input(ev, r + "#TrNameIn", id() + ":in:tname:" + i);

        // What the name will fall back to, so a blank field reads as "fine"
        // instead of looking like something was lost.
        String langName = LanguageNames.of(lang);
        String msg;
        String msgColor;
        if (isBase) {
            msg = c.t(base != null ? "qadmin.settings.tier.base_ok" : "qadmin.settings.tier.base_missing");
            msgColor = base != null ? "#5f6470ff" : "#f18da0ff";
        } else if (own != null) {
            msg = c.t("qadmin.settings.tier.lang_ok", langName);
            msgColor = "#5f6470ff";
        } else {
            msg = c.t("qadmin.settings.tier.lang_missing", langName,
                    base != null ? base : t.getDisplayName());
            msgColor = "#e0a23cff";
        }
        ui.set(r + "#TrNameMsg.Text", msg);
        ui.set(r + "#TrNameMsg.Style.TextColor", msgColor);

        // Only an empty base-language name is an error; a blank name in another
        // language falls back to the base one.
        QaUi.color(ui, r + "#TrNameInBox", isBase && base == null && TierNames.keyed(t, langs, look)
                ? "#9a3346ff" : "#00000000");

        // Clearing only applies to a non-base language that has a name of its own.
        boolean canClear = !isBase && own != null && TierNames.keyed(t, langs, look);
        ui.set(r + "#TrClear.Visible", canClear);
        QaUi.pill(ui, r + "#TrClear", c.t("qadmin.settings.tier.clear"), false);
        if (canClear) {
            Bind.click(ev, r + "#TrClear", id() + ":tclear:" + i);
        }

        tierEditorValues(ui, ev, c, i, t, was, push, tierOn);
    }

    /** Difficulty pills, the factor, and the swatch - the tier's values. */
    private void tierEditorValues(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, int i,
                                  TierDefinition t, TierDefinition was, boolean push, boolean tierOn) {
        String r = "#EcTierList[" + i + "] ";
        ui.set(r + "#TrDiffLab.Text", c.t("qadmin.settings.tier.difficulty"));
        for (int k = 0; k < TierModel.DIFFICULTIES.size(); k++) {
            String dk = TierModel.DIFFICULTIES.get(k);
            QaUi.pill(ui, r + "#TrD" + k, difficultyName(c, dk), dk.equals(t.getDifficulty()));
            Bind.click(ev, r + "#TrD" + k, id() + ":tdiff:" + i + ":" + dk);
        }
        ui.set(r + "#TrDiffMsg.Text", c.t("qadmin.settings.tier.diff_msg"));

        ui.set(r + "#TrMultLab.Text", c.t("qadmin.settings.tier.factor"));
        // Raw text typed in the factor field wins over the stored multiplier. The error comes from
        // checking that text against TierModel.FACTOR, or, with no raw text, from the stored value
        // falling outside FACTOR.
        String typed = raw.get("tmult." + i);
        if (push) {
            ui.set(r + "#TrMultIn.Value", typed != null ? typed : SettingsRules.number(t.getMultiplier()));
        }
        SeText err = typed != null ? SettingsRules.check(typed, TierModel.FACTOR).error()
                : TierModel.FACTOR.contains(t.getMultiplier()) ? null : SettingsRules.rangeError(TierModel.FACTOR);
        ui.set(r + "#TrMultErr.Visible", err != null);
        if (err != null) {
            ui.set(r + "#TrMultErr.Text", tr(c, err));
        }
        QaUi.color(ui, r + "#TrMultInBox", err != null ? "#9a3346ff" : "#00000000");
        Bind.input(ev, r + "#TrMultIn", id() + ":in:tmult:" + i);

        ui.set(r + "#TrColorLab.Text", c.t("qadmin.settings.tier.color"));
        // swatchIndex returns a negative index for a colour off the palette, so no swatch is
        // marked as selected.
        int sel = TierModel.swatchIndex(t.getColor());
        for (int k = 0; k < TierModel.PALETTE.size(); k++) {
            TierModel.Swatch s = TierModel.PALETTE.get(k);
            QaUi.color(ui, r + "#TrS" + k + "Fill", TierModel.uiColor(s.hex()));
            ui.set(r + "#TrS" + k + "On.Visible", k == sel);
            Bind.click(ev, r + "#TrS" + k, id() + ":tcolor:" + i + ":" + k);
        }
        // A colour off the palette is named by what it is rather than called
        // wrong - it stays usable and pickable from the swatches.
        String colorName = sel >= 0 ? c.t(TierModel.PALETTE.get(sel).nameKey())
                : c.t("qadmin.settings.color.own", t.getColor());
        String savedPart = "";
        // The saved colour is added only when it differs from the draft colour; it is named by its
        // palette entry, or by its raw value if off the palette.
        if (was != null && !Objects.equals(was.getColor(), t.getColor())) {
            int ws = TierModel.swatchIndex(was.getColor());
            savedPart = " " + c.t("qadmin.settings.tier.color_saved",
                    ws >= 0 ? c.t(TierModel.PALETTE.get(ws).nameKey()) : was.getColor());
        }
        ui.set(r + "#TrColorMsg.Text", colorName + savedPart + " \u00b7 "
                + c.t("qadmin.settings.tier.color_msg"));

        String col = TierModel.uiColor(t.getColor());
        TranslationDraft tr = c.draft().translations();
        // The preview chip shows the tier name with the tier's colour passed for both colour
        // arguments.
        chip(ui, r + "#TrPrev", TierNames.display(t, c.language(), tr.languages(), (k2, l) -> tr.get(l, k2)), col, col);
        ui.set(r + "#TrWhat.Text", tierOn
                ? c.t("qadmin.settings.tier.what", difficultyName(c, t.getDifficulty()),
                        SettingsRules.factor(t.getMultiplier()))
                : c.t("qadmin.settings.w.tier_off"));
    }

    /**
     * The localized word for a quest difficulty. An unknown value is shown
     * verbatim.
     */
    static String difficultyName(AdminCtx c, String d) {
        // A difficulty outside TierModel.DIFFICULTIES, including null, is shown as it stands; null
        // is printed as "null".
        return d != null && TierModel.DIFFICULTIES.contains(d)
                ? c.t("questbook.difficulty." + d) : String.valueOf(d);
    }

    // --- streak ------------------------------------------------------------

    /**
     * The streak block. It says whether the streak actually pays, which needs
     * the streak, visibility and rewards switches all on.
     */
    private void streak(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d, boolean push) {
        section(ui, c, "Serie", "serie", false);

        boolean stOn = SettingsFields.Toggle.ST_ON.get(d);
        boolean show = SettingsFields.Toggle.F_SHOW.get(d);
        boolean rewards = SettingsFields.Toggle.F_REWARDS.get(d);
        // The streak pays only when the streak, the visibility switch and the rewards switch are
        // all on; any one off turns the chip amber.
        boolean pays = stOn && show && rewards;

        chip(ui, "#EcSerieChip",
                c.t(pays ? "qadmin.settings.chip.pays" : "qadmin.settings.chip.pays_not"),
                pays ? "#43c98bff" : "#e0a23cff",
                chipBorder(pays));

        toggle(ui, ev, c, "#EcStOn", Toggle.ST_ON,
                c.t(stOn ? "qadmin.settings.w.st_on" : "qadmin.settings.w.st_off"));

        boolean cum = SettingsFields.Toggle.ST_CUM.get(d);
        toggle(ui, ev, c, "#EcStCum", Toggle.ST_CUM,
                cum ? c.t("qadmin.settings.w.st_cum_on", (int) Num.ST_GRACE.get(d))
                        : c.t("qadmin.settings.w.st_cum_off"));
        ui.set("#EcStGraceWrap.Visible", cum);
        // The grace days field exists only while the cumulative mode is on; its wrapper is hidden
        // otherwise.
        if (cum) {
            num(ui, ev, c, "#EcStGrace", Num.ST_GRACE, push, Num.ST_GRACE.labelKey(),
                    c.t("qadmin.settings.unit.days_row"));
        }

        ui.set("#EcRewOff.Visible", !pays);
        ui.set("#EcRewOn.Visible", pays);
        if (pays) {
            ui.set("#EcRewOnText.Text", c.t("qadmin.settings.eco.rew_on"));
        } else {
            // The message names the first blocking switch in order: streak off, then visibility
            // off, else rewards off.
            ui.set("#EcRewOffText.Text", c.t(
                    !stOn ? "qadmin.settings.eco.rew_off_streak"
                    : !show ? "qadmin.settings.eco.rew_off_both"
                    : "qadmin.settings.eco.rew_off_rewards"));
            QaUi.pill(ui, "#EcGoRewards", c.t("qadmin.settings.eco.to_features"), false);
            // Links to the visibility switch while it is off, else to the rewards switch.
            Bind.click(ev, "#EcGoRewards", id() + ":go:features:" + (show ? "f_rewards" : "f_show"));
        }

        ui.set("#EcStTokLab.Text", c.t("qadmin.settings.eco.tok_level"));
        List<String> errs = new ArrayList<>();
        // The ids are matched to MilestoneModel.LEVELS by position, so the array needs at least as
        // many entries as LEVELS has levels.
        String[] ids = {"#EcStBronze", "#EcStSilver", "#EcStGold", "#EcStPlatinum"};
        for (int i = 0; i < MilestoneModel.LEVELS.size(); i++) {
            Level lv = MilestoneModel.LEVELS.get(i);
            ui.set(ids[i] + "Lab.Text", c.t(lv.labelKey()));
            ui.set(ids[i] + "Lab.Style.TextColor", lv.color());
            // Each level's token amount is an ordinary settings field; its error joins errs
            // instead of being shown beside the field.
            SeText e = field(ui, ev, c, ids[i], lv.tokens(), push, false);
            numCd(ui, c, ids[i], lv.tokens());
            if (e != null) {
                errs.add(c.t(lv.labelKey()) + ": " + tr(c, e));
            }
        }
        ui.set("#EcStTokErrs.Visible", !errs.isEmpty());
        if (!errs.isEmpty()) {
            ui.set("#EcStTokErrs.Text", String.join("\n", errs));
        }
    }

    // --- milestones --------------------------------------------------------

    /**
     * Up to 12 milestones, each with its own day threshold, level, token grant
     * and lootbag. The rows are rebuilt when their count changes and patched
     * in place otherwise, which keeps each row's field focused while you type
     * into it.
     */
    private void milestones(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d, boolean push) {
        ui.set("#EcMsThDays.Text", c.t("qadmin.settings.ms.th_days"));
        ui.set("#EcMsThLevel.Text", c.t("qadmin.settings.ms.th_level"));
        ui.set("#EcMsThTok.Text", c.t("qadmin.settings.ms.th_tokens"));
        ui.set("#EcMsThBag.Text", c.t("qadmin.settings.ms.th_bag"));

        List<StreakMilestone> ms = MilestoneModel.list(d);
        List<StreakMilestone> before = MilestoneModel.list(saved(c));
        boolean rebuilt = ms.size() != shownMs;
        if (rebuilt) {
            ui.clear("#EcMsList");
            for (int i = 0; i < ms.size(); i++) {
                ui.append("#EcMsList", MS_ROW);
            }
            shownMs = ms.size();
        }
        // Lootbag data is loaded only when there is at least one milestone.
        List<Bag> bags = ms.isEmpty() ? List.of() : LootbagData.all();
        for (int i = 0; i < ms.size(); i++) {
            // Saved milestones are compared only when the saved and draft lists have the same
            // length. Otherwise each row gets null, and msRow marks it changed, because an add or
            // delete shifts positions.
            msRow(ui, ev, c, d, ms, i, i < before.size() && before.size() == ms.size()
                    ? before.get(i) : null, bags, push || rebuilt);
        }

        QaUi.button(ui, "#EcMsAdd", c.t("qadmin.settings.ms.add"), ms.size() < MilestoneModel.MAX);
        if (ms.size() < MilestoneModel.MAX) {
            Bind.click(ev, "#EcMsAdd", id() + ":msadd");
        }
        ui.set("#EcMsHint.Text", c.t("qadmin.settings.ms.hint"));
    }

    private void msRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, ConfigData d,
                       List<StreakMilestone> ms, int i, StreakMilestone was, List<Bag> bags,
                       boolean push) {
        String r = "#EcMsList[" + i + "] ";
        StreakMilestone m = ms.get(i);
        // A blank lootbag id counts as none. missing means an id is set but not found among the
        // loaded bags, such as a bag that no longer exists.
        String bagId = MilestoneModel.blankToNull(m.lootbagId);
        Bag bag = LootbagPick.find(bags, bagId);
        boolean missing = bagId != null && bag == null;
        boolean changed = was == null || !MilestoneModel.same(was, m);

        // The box colour gives changed priority over missing: a changed row with a missing bag
        // still shows the changed colour.
        QaUi.color(ui, r + "#MrBox", changed ? "#8a7444ff"
                : missing ? "#4a3a1aff" : "#1a212dff");

        String typed = raw.get("ms." + i);
        if (push) {
            ui.set(r + "#MrDays.Value", typed != null ? typed : Integer.toString(m.days));
        }
        // Raw typed text is checked against MilestoneModel.DAYS. Otherwise dayError checks the
        // stored days against the whole list, so it can see the other milestones.
        SeText err = typed != null ? SettingsRules.check(typed, MilestoneModel.DAYS).error()
                : MilestoneModel.dayError(ms, i);
        QaUi.color(ui, r + "#MrDaysBox", err != null ? "#9a3346ff" : "#00000000");
        ui.set(r + "#MrErr.Visible", err != null);
        if (err != null) {
            ui.set(r + "#MrErrText.Text", c.t("qadmin.settings.ms.err", i + 1, tr(c, err)));
        }
        Bind.input(ev, r + "#MrDays", id() + ":in:msdays:" + i);
        ui.set(r + "#MrDaysUnit.Text", c.t("qadmin.settings.unit.days"));

        for (int k = 0; k < MilestoneModel.LEVELS.size(); k++) {
            Level lv = MilestoneModel.LEVELS.get(k);
            QaUi.pill(ui, r + "#MrL" + k, c.t(lv.labelKey()), lv.id().equals(m.tier));
            // The level sets the milestone's token grant.
            Bind.click(ev, r + "#MrL" + k, id() + ":mslevel:" + i + ":" + lv.id());
        }
        // The token amount is not edited here; it comes from the milestone's level via
        // MilestoneModel.tokens.
        ui.set(r + "#MrTok.Text", fmt(c, MilestoneModel.tokens(d, m.tier)));
        ui.set(r + "#MrTokUnit.Text", c.t("qadmin.settings.unit.tokens"));

        ui.set(r + "#MrIcon.Visible", bag != null);
        // The first letter of the rarity key picks which of the five rarity marks is shown; with
        // no bag the key is empty and all five stay hidden.
        String rk = bag != null ? LootbagPick.rarityKey(bag.rarity()) : "";
        for (String k : new String[]{"c", "u", "r", "e", "l"}) {
            ui.set(r + "#MrR" + k + ".Visible", bag != null && rk.startsWith(k));
        }
        if (bag != null) {
            ui.set(r + "#MrIcon.ItemId", bag.icon());
        }
        ui.set(r + "#MrBang.Visible", missing);
        ui.set(r + "#MrNone.Visible", bagId == null);
        // The bag name is cut to 28 characters before the rarity label; a missing bag shows its
        // raw id, and no bag shows the translated "no bag" text.
        ui.set(r + "#MrBag.Text", bag != null
                ? QaUi.ellipsis(bag.name(), 28) + " \u00b7 " + c.t("qadmin.settings.rar." + rk)
                : missing ? bagId : c.t("qadmin.settings.v.nobag"));
        ui.set(r + "#MrBag.Style.TextColor", missing ? "#e9d3a0ff" : "#eef0f4ff");
        ui.set(r + "#MrBagSub.Text", bag != null ? LootbagModal.summary(c, bag)
                : c.t(missing ? "qadmin.settings.ms.bag_missing" : "qadmin.settings.ms.bag_none"));
        ui.set(r + "#MrBagSub.Style.TextColor", missing ? "#e0a23cff" : "#5f6470ff");

        ui.set(r + "#MrCd.Visible", changed);
        ui.set(r + "#MrPick.Text", c.t("qadmin.settings.pick"));
        // Pick and delete send "mspick:<i>" and "msdel:<i>", which milestoneAction reads.
        Bind.click(ev, r + "#MrPick", id() + ":mspick:" + i);
        Bind.click(ev, r + "#MrDel", id() + ":msdel:" + i);
    }

}
