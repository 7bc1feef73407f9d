/*
 * Shows FeatureModel's rows in a settings page and turns clicks into draft changes. act() handles
 * the fx:<Id>, cur:tokens and cur:eco actions and passes all others to handleCommon. render()
 * appends one row template per row into #FeList, then fills every row from the model. Both methods
 * call env() anew, so economy availability follows the bridge at that moment. shownRows remembers
 * how many templates are appended, so the list is only rebuilt when the count differs; mount()
 * resets it so the first render after mounting rebuilds. push is passed on to the field helpers
 * and forced true after a rebuild.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.List;
import java.util.Objects;

/**
 * Einstellungs-Tab mit dem Feature-Raster aus FeatureModel: je Blatt eine
 * Zeile mit Schalter, Abhaengigkeit und Sprunglink, dazu die Waehrungswahl.
 */
public final class FeaturesTab extends SettingsTabBase {

    static final String DOC = "Pages/QuestAdmin/QaSettingsFeatures.ui";
    /**
     * Appended once per row into #FeList, so row i is addressed as #FeList[i].
     */
    static final String ROW = "Pages/QuestAdmin/QaSettingsFeatureRow.ui";
    /**
     * Number of text entries #FeDead0 to #FeDead7 that dead() fills, with keys
     * qadmin.settings.dead.0 to qadmin.settings.dead.7.
     */
    static final int DEAD = 8;

    /**
     * -1 never equals a real row count, so the first render always builds the list.
     */
    private int shownRows = -1;

    @Override public String id() { return "features"; }

    @Override protected String prefix() { return "Fe"; }

    @Override protected String document() { return "Pages/QuestAdmin/QaSettingsFeatures.ui"; }

    @Override protected boolean isNew() { return true; }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx ctx) {
        super.mount(ui, ctx);
        // Reset after mounting so the next render appends rows again instead of relying on earlier
        // ones.
        shownRows = -1;
    }

    /** Liest den Economy-Zustand bei jedem Aufruf neu. */
    static FeatureModel.Env env() {
        // The provider name is only asked for when an economy is available; a RuntimeException or
        // LinkageError leaves it null, which rows() shows as "?".
        boolean eco = EconomyTab.economyAvailable();
        String name = null;
        if (eco) {
            try {
                name = ExternalEconomyBridge.getInstance().getProviderName();
            } catch (RuntimeException | LinkageError ignored) {
                // Der Providername ist optional; ohne ihn bleibt er null.
            }
        }
        return new FeatureModel.Env(eco, name, LootbagData::exists);
    }

    @Override
    protected boolean act(String action, String value, AdminCtx ctx) {
        // A null action is not handled here.
        if (action == null) return false;
        QuestConfig.ConfigData cfg = draft(ctx);

        if (action.startsWith("fx:")) {
            FeatureModel.Id which;
            try {
                // "fx:SHOP" yields "SHOP" and Id.SHOP; an unknown name is not handled.
                which = FeatureModel.Id.valueOf(action.substring(3));
            } catch (IllegalArgumentException e) {
                return false;
            }
            FeatureModel.Env env = env();
            // A refused flip changes nothing. Only blocked rows can refuse, and each of those has
            // a dep text, so the reason is always found.
            if (!FeatureModel.flip(cfg, which, env)) {
                // Gesperrt: den Grund zusaetzlich als Statusmeldung zeigen.
                for (FeatureModel.Row r : FeatureModel.rows(cfg, env)) {
                    if (r.id() == which && r.dep() != null)
                        ctx.status(ctx.t(r.nameKey()) + ": " + tr(ctx, r.dep()), Tone.WARN);
                }
            }
            // Reported as handled even when refused, since the action was recognized.
            return true;
        }

        if ("cur:tokens".equals(action)) {
            // Tokens need no economy and can always be chosen.
            SettingsFields.eco(cfg).rewardCurrency = FeatureModel.CUR_TOKENS;
            return true;
        }
        if ("cur:eco".equals(action)) {
            // Nur waehlbar, wenn eine Economy verfuegbar ist.
            if (env().economyAvailable())
                SettingsFields.eco(cfg).rewardCurrency = FeatureModel.CUR_ECONOMY;
            // Handled even when ignored, because availability can change between render and click.
            return true;
        }

        // Everything else, including the go links built in row(), goes through handleCommon.
        return handleCommon(action, value, ctx);
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, boolean push) {
        QuestConfig.ConfigData cfg = draft(ctx);
        QuestConfig.ConfigData saved = saved(ctx);
        FeatureModel.Env env = env();
        head(ui, ev, ctx);

        // The rows are computed once per render; e.g. 3 of 7 on gives the sum text with 3 and 7,
        // and none on gives the sum_none text with 7.
        List<FeatureModel.Row> rows = FeatureModel.rows(cfg, env);
        int on = FeatureModel.onCount(rows);
        ui.set("#FeSum.Visible", true);
        ui.set("#FeSumText.Text",
                (on == 0 ? ctx.t("qadmin.settings.fx.sum_none", rows.size())
                        : ctx.t("qadmin.settings.fx.sum", on, rows.size()))
                        + " " + ctx.t("qadmin.settings.fx.sum_before"));

        // Zeilen nur neu anlegen, wenn sich ihre Anzahl aendert; dann alles neu schreiben.
        if (shownRows != rows.size()) {
            // Clearing before appending keeps the template count equal to rows.size(); push
            // becomes true so the new rows get their full setup.
            ui.clear("#FeList");
            for (int i = 0; i < rows.size(); i++) ui.append("#FeList", ROW);
            shownRows = rows.size();
            push = true;
        }

        // Every row is rewritten on every render, even when the list was not rebuilt.
        for (int i = 0; i < rows.size(); i++)
            row(ui, ev, ctx, cfg, saved, i, rows.get(i), env, push);

        dead(ui, ctx);
    }

    private void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx,
                     QuestConfig.ConfigData cfg, QuestConfig.ConfigData saved,
                     int i, FeatureModel.Row f, FeatureModel.Env env, boolean push) {
        // The trailing space makes the next id a descendant selector, e.g. "#FeList[2]
        // #FrName.Text".
        String root = "#FeList[" + i + "] ";
        ui.set(root + "#FrName.Text", ctx.t(f.nameKey()));
        ui.set(root + "#FrName.Style.TextColor", f.on() ? "#eef0f4ff" : "#c9c4baff");

        boolean cur = f.id() == FeatureModel.Id.CUR;

        // The default chip reads def_cur for the currency row and def_off for every other row.
        chip(ui, root + "#FrDef", ctx.t(cur ? "qadmin.settings.fx.def_cur" : "qadmin.settings.fx.def_off"),
                "#938f86ff", "#2a3240ff");

        // Markierung je Zeile fuer ungespeicherte Aenderungen.
        boolean changed = changed(f.id(), cfg, saved);
        // Visibility is always set, so a chip hidden after a save stays hidden.
        ui.set(root + "#FrCh.Visible", changed);
        if (changed)
            chip(ui, root + "#FrCh", ctx.t("qadmin.settings.fx.changed"), "#e9d3a0ff", "#8a7444ff");

        // what comes from the model as a key plus arguments and is translated here.
        ui.set(root + "#FrWhat.Text", tr(ctx, f.what()));

        // === WAEHRUNG === das Blatt, das selbst waehlt
        ui.set(root + "#FrCur.Visible", cur);
        if (cur) currency(ui, ev, ctx, cfg, root, env, push);

        // === WOCHENLIMIT === Eingabefeld nur, wenn das Limit aktiv ist.
        boolean week = f.id() == FeatureModel.Id.WEEK && f.on();
        // The input field is shown only when WEEK is on, because off stores -1.
        ui.set(root + "#FrWeekWrap.Visible", week);
        if (week) {
            ui.set(root + "#FrWeekA.Text", ctx.t("qadmin.settings.eco.paid_max"));
            ui.set(root + "#FrWeekB.Text", ctx.t("qadmin.settings.unit.per_week"));
            // Bound to the same weekly limit that flip() writes, so edits here count as a WEEK
            // change in changed().
            field(ui, ev, ctx, root + "#FrWeek", SettingsFields.Num.RR_MAX_WEEK, push, true);
            numCd(ui, ctx, root + "#FrWeek", SettingsFields.Num.RR_MAX_WEEK);
        }

        dependency(ui, ctx, root, f);

        // The link action is, e.g., "features:go:economy:serie" for SHOW.
        ui.set(root + "#FrGoRow.Visible", f.go() != null);
        if (f.go() != null)
            link(ui, ev, root + "#FrGo", ctx.t(f.go().labelKey()),
                    id() + ":go:" + f.go().tab() + ":" + f.go().section());

        // Schalter fuer alle Blaetter ausser der Waehrung.
        ui.set(root + "#FrTg.Visible", !cur);
        if (!cur) {
            ui.set(root + "#FrTgOn.Visible", f.on());
            ui.set(root + "#FrTgOff.Visible", !f.on());
            // Resting wins over on and off: SHOW on while the streak is off shows the amber rest
            // state.
            String state = f.resting() ? "qadmin.settings.fx.state_rest"
                    : f.on() ? "qadmin.settings.fx.state_on" : "qadmin.settings.fx.state_off";
            ui.set(root + "#FrTgState.Text", ctx.t(state));
            ui.set(root + "#FrTgState.Style.TextColor",
                    f.resting() ? "#e0a23cff" : f.on() ? "#43c98bff" : "#5f6470ff");
            // The action ends in fx:<Id name>, which act() turns back into an Id with valueOf.
            Bind.click(ev, root + "#FrTg", id() + ":fx:" + f.id().name());
        }

        // The row whose section key equals focus gets a gold line.
        QaUi.color(ui, root + "#FrLine",
                f.section().equals(focus) ? "#c9a45cff" : "#18202cff");
    }

    /** Waehrungswahl mit Umrechnungskurs und Beispielrechnung. */
    private void currency(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx,
                          QuestConfig.ConfigData cfg, String root,
                          FeatureModel.Env env, boolean push) {
        // Read from the draft alone, so economy can appear chosen even when none is available.
        boolean ecoChosen = FeatureModel.CUR_ECONOMY.equals(SettingsFields.eco(cfg).rewardCurrency);
        QaUi.pill(ui, root + "#FrCurTok", ctx.t("qadmin.settings.v.cur_tokens"), !ecoChosen);
        QaUi.pill(ui, root + "#FrCurEco", ctx.t("qadmin.settings.v.cur_eco"), ecoChosen);

        // Economy-Pill abdunkeln, wenn keine Economy verfuegbar und sie nicht gewaehlt ist.
        if (!env.economyAvailable() && !ecoChosen) {
            ui.set(root + "#FrCurEcoLabel.Style.TextColor", "#3a4456ff");
        }

        Bind.click(ev, root + "#FrCurTok", id() + ":cur:tokens");
        // The economy pill gets no click binding without an economy; act() checks again on click.
        if (env.economyAvailable()) Bind.click(ev, root + "#FrCurEco", id() + ":cur:eco");

        // Den Kurs nur zeigen, wenn Economy gewaehlt ist.
        ui.set(root + "#FrRateRow.Visible", ecoChosen);
        // The rate field follows the choice, but the example only shows when economy is also
        // available.
        boolean active = FeatureModel.economyActive(cfg, env.economyAvailable());
        ui.set(root + "#FrCurEx.Visible", active);
        if (ecoChosen) {
            ui.set(root + "#FrRateA.Text", ctx.t("qadmin.settings.fx.rate_a"));
            ui.set(root + "#FrRateB.Text", ctx.t("qadmin.settings.fx.rate_b"));
            // Entered here, the rate is compared in changed() under CUR.
            field(ui, ev, ctx, root + "#FrRate", SettingsFields.Num.RATE, push, true);
            numCd(ui, ctx, root + "#FrRate", SettingsFields.Num.RATE);
        } else {
            // Fehleranzeige des ausgeblendeten Kursfelds zuruecksetzen.
            ui.set(root + "#FrRateErr.Visible", false);
        }

        // The example is recomputed on every render from the current rate and tiers.
        if (active) ui.set(root + "#FrCurEx.Text", example(ctx, cfg));
    }

    /**
     * Beispielrechnung: Tokens und Muenzen fuer eine Tagesquest der zweiten
     * Stufe (sonst der ersten) und fuer einen bezahlten Reroll.
     */
    private String example(AdminCtx ctx, QuestConfig.ConfigData cfg) {
        // The second effective tier is used if there are two or more, otherwise the first,
        // otherwise none; e.g. base 10 with multiplier 1.5 and tiers switched on gives 15 tokens,
        // and 10 with tiers off.
        double rate = SettingsFields.eco(cfg).tokenExchangeRate;
        List<TierDefinition> tiers = TierModel.effective(cfg);
        TierDefinition t = tiers.size() > 1 ? tiers.get(1)
                : tiers.isEmpty() ? null : tiers.get(0);
        int base = SettingsFields.earn(cfg).dailyQuestComplete;
        // Multiplikator nur, wenn die Stufen eingeschaltet sind.
        long tok = t == null ? base
                : Math.round(base * (SettingsFields.Toggle.TIER_ON.get(cfg) ? t.getMultiplier() : 1.0));

        // The lookup lambda swaps the argument order into tr.get(language, key); without a tier
        // the name stays empty.
        TranslationDraft tr = ctx.draft().translations();
        String name = t == null ? "" : TierNames.display(t, ctx.language(), tr.languages(),
                (k, l) -> tr.get(l, k));
        // The reroll cost is converted with the same rate as the quest tokens via
        // SettingsMath.coins.
        int cost = SettingsFields.reroll(cfg).paidRerollCost;

        return ctx.t("qadmin.settings.fx.cur_example",
                name, fmt(ctx, tok), fmt(ctx, SettingsMath.coins(tok, rate)),
                fmt(ctx, cost), fmt(ctx, SettingsMath.coins(cost, rate)));
    }

    /** Abhaengigkeitszeile: Schloss, Haken, Warnung oder Punkt mit Text. */
    private void dependency(UICommandBuilder ui, AdminCtx ctx, String root, FeatureModel.Row f) {
        // Exactly one icon shows: lock if lock or blocked, else the check if ok, else the warning
        // if soft, else the dot. Green text is chosen before amber, so CUR with an economy shows a
        // green check, while REWARDS with missing bags shows an amber warning.
        boolean has = f.dep() != null;
        ui.set(root + "#FrDep.Visible", has);
        if (!has) return;

        boolean lock = f.lock() || f.blocked();
        ui.set(root + "#FrDepLock.Visible", lock);
        ui.set(root + "#FrDepOk.Visible", !lock && f.ok());
        ui.set(root + "#FrDepWarn.Visible", !lock && !f.ok() && f.soft());
        ui.set(root + "#FrDepDot.Visible", !lock && !f.ok() && !f.soft());

        ui.set(root + "#FrDepText.Text", tr(ctx, f.dep()));
        ui.set(root + "#FrDepText.Style.TextColor",
                f.ok() ? "#43c98bff" : lock || f.soft() ? "#e0a23cff" : "#938f86ff");
    }

    /** Vergleicht je Blatt den Entwurf mit dem gespeicherten Stand. */
    private static boolean changed(FeatureModel.Id id, QuestConfig.ConfigData cfg,
                                   QuestConfig.ConfigData saved) {
        // CUR also counts a changed exchange rate, because the rate field lives in that row;
        // Double.compare also tells NaN and -0.0 apart. WEEK compares the raw weekly value, so
        // editing it while on marks the row as changed.
        return switch (id) {
            case SHOW -> SettingsFields.Toggle.F_SHOW.get(cfg) != SettingsFields.Toggle.F_SHOW.get(saved);
            case REWARDS -> SettingsFields.Toggle.F_REWARDS.get(cfg) != SettingsFields.Toggle.F_REWARDS.get(saved);
            case BONUS -> SettingsFields.Toggle.F_BONUS.get(cfg) != SettingsFields.Toggle.F_BONUS.get(saved);
            case ANNOUNCE -> SettingsFields.Toggle.F_ANNOUNCE.get(cfg) != SettingsFields.Toggle.F_ANNOUNCE.get(saved);
            case SHOP -> SettingsFields.Toggle.F_SHOP_ECO.get(cfg) != SettingsFields.Toggle.F_SHOP_ECO.get(saved);
            case CUR -> !java.util.Objects.equals(SettingsFields.eco(cfg).rewardCurrency,
                    SettingsFields.eco(saved).rewardCurrency)
                    || Double.compare(SettingsFields.eco(cfg).tokenExchangeRate,
                    SettingsFields.eco(saved).tokenExchangeRate) != 0;
            case WEEK -> SettingsFields.reroll(cfg).maxPaidRerollsPerWeek
                    != SettingsFields.reroll(saved).maxPaidRerollsPerWeek;
        };
    }

    /** Textblock am Ende des Tabs: Titel, Begruendung, DEAD Eintraege und Fusszeile. */
    private void dead(UICommandBuilder ui, AdminCtx ctx) {
        // Fills the closing text block; DEAD must match the number of #FeDead entries in the
        // document.
        ui.set("#FeSecDead.Text", ctx.t("qadmin.settings.dead.title"));
        ui.set("#FeDeadWhy.Text", ctx.t("qadmin.settings.dead.why"));
        for (int i = 0; i < DEAD; i++)
            ui.set("#FeDead" + i + ".Text", ctx.t("qadmin.settings.dead." + i));
        ui.set("#FeDeadFoot.Text", ctx.t("qadmin.settings.dead.foot"));
    }
}
