/*
 * Runs the economy tab of the admin page: it binds widget events to payloads, fills the widgets
 * from the admin service's working copy, and writes incoming edits back into that working copy.
 * The provider and currency text fields each send only their own value, which handleValueChanged
 * applies. Every slider sends one shared payload holding all nine slider values plus an
 * update_economy action, which handleAction routes to updateEconomySettings. Each applied edit
 * marks the shared page state dirty, and slider edits also ask the page context for a labels-only
 * refresh.
 */
package com.draterel.quests.ui.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.service.AdminConfigService;

import java.util.logging.Logger;

/**
 * Tab handler for the economy section; adminService, state and context are inherited from
 * AdminTabHandler and set through its constructor.
 */
public class EconomyTabHandler extends AdminTabHandler {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Economy");

    /**
     * Hands all collaborators to the base class and keeps no state of its own.
     */
    public EconomyTabHandler(QuestPlugin plugin, AdminConfigService adminService,
                             AdminPageState state, AdminTabHandler.AdminPageContext context) {
        super(plugin, adminService, state, context);
    }

    @Override
    public void bindEvents(UIEventBuilder events) {
        // The three text fields each report one key, so handleValueChanged can tell which field
        // changed by which key is non-null.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#EconomyProviderField", EventData.of("@EconomyProvider", "#EconomyProviderField.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#PrimaryCurrencyField", EventData.of("@PrimaryCurrency", "#PrimaryCurrencyField.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#AlternativeCurrencyField", EventData.of("@AlternativeCurrency", "#AlternativeCurrencyField.Value"), false);
        // All nine sliders share one payload, so moving any single slider sends the current value
        // of every slider, not just the one that moved.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#EconomyRerollTokensSlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#EconomyRerollGoldSlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnDailySlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnAllDailiesSlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnWeeklySlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnStreakBronzeSlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnStreakSilverSlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnStreakGoldSlider", createEconomyEventData(), false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TokenEarnStreakPlatinumSlider", createEconomyEventData(), false);
    }

    /**
     * Copies the working copy into the widgets; with no working copy or no economy section it logs
     * a warning and leaves the widgets untouched.
     */
    @Override
    public void buildTab(UICommandBuilder ui) {
        var data = adminService.getWorkingCopy();
        if (data == null || data.economy == null) {
            LOGGER.warning("Working copy or economy is null in buildEconomyTab");
            return;
        }

        // A null provider shows as "none" and a null currency shows as "gold"; these defaults only
        // appear in the field and are not written back until the field fires a change.
        ui.set("#EconomyProviderField.Value",
                data.economy.provider != null ? data.economy.provider : "none");
        ui.set("#PrimaryCurrencyField.Value",
                data.economy.primaryCurrency != null ? data.economy.primaryCurrency : "gold");
        ui.set("#AlternativeCurrencyField.Value",
                data.economy.alternativeCurrency != null ? data.economy.alternativeCurrency : "gold");

        // Each slider gets a matching label set to the same number, so the label shows the value
        // even before the slider is moved.
        ui.set("#EconomyRerollTokensSlider.Value", data.economy.rerollCostTokens);
        ui.set("#EconomyRerollTokensLabel.Text",
                String.valueOf(data.economy.rerollCostTokens));
        ui.set("#EconomyRerollGoldSlider.Value", data.economy.rerollCostGold);
        ui.set("#EconomyRerollGoldLabel.Text", String.valueOf(data.economy.rerollCostGold));

        // With no tokenEarnings object, the seven earning sliders and labels keep whatever the UI
        // already held.
        if (data.economy.tokenEarnings != null) {
            ui.set("#TokenEarnDailySlider.Value", data.economy.tokenEarnings.dailyQuestComplete);
            ui.set("#TokenEarnDailyLabel.Text", String.valueOf(data.economy.tokenEarnings.dailyQuestComplete));
            ui.set("#TokenEarnAllDailiesSlider.Value", data.economy.tokenEarnings.allDailiesBonus);
            ui.set("#TokenEarnAllDailiesLabel.Text", String.valueOf(data.economy.tokenEarnings.allDailiesBonus));
            ui.set("#TokenEarnWeeklySlider.Value", data.economy.tokenEarnings.weeklyQuestComplete);
            ui.set("#TokenEarnWeeklyLabel.Text", String.valueOf(data.economy.tokenEarnings.weeklyQuestComplete));
            ui.set("#TokenEarnStreakBronzeSlider.Value", data.economy.tokenEarnings.streakBronze);
            ui.set("#TokenEarnStreakBronzeLabel.Text", String.valueOf(data.economy.tokenEarnings.streakBronze));
            ui.set("#TokenEarnStreakSilverSlider.Value", data.economy.tokenEarnings.streakSilver);
            ui.set("#TokenEarnStreakSilverLabel.Text", String.valueOf(data.economy.tokenEarnings.streakSilver));
            ui.set("#TokenEarnStreakGoldSlider.Value", data.economy.tokenEarnings.streakGold);
            ui.set("#TokenEarnStreakGoldLabel.Text", String.valueOf(data.economy.tokenEarnings.streakGold));
            ui.set("#TokenEarnStreakPlatinumSlider.Value", data.economy.tokenEarnings.streakPlatinum);
            ui.set("#TokenEarnStreakPlatinumLabel.Text", String.valueOf(data.economy.tokenEarnings.streakPlatinum));
        }
    }

    /**
     * Returns true only for the update_economy action, which the shared slider payload always
     * carries; any other action is left for other handlers.
     */
    @Override
    public boolean handleAction(AdminPageEventData data) {
        if ("update_economy".equals(data.action)) {
            updateEconomySettings(data);
            return true;
        }
        return false;
    }

    /**
     * Checks the three text keys in a fixed order and handles only the first one that is present,
     * returning true even when the value is unchanged.
     */
    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        if (data.economyProvider != null) {
            var wc = adminService.getWorkingCopy();
            // The equality check keeps the page clean on no-op edits: typing "gold" when
            // primaryCurrency is already "gold" neither assigns nor marks dirty.
            if (wc.economy != null && !data.economyProvider.equals(wc.economy.provider)) {
                wc.economy.provider = data.economyProvider;
                state.markDirty();
            }
            return true;
        }

        if (data.primaryCurrency != null) {
            var wc = adminService.getWorkingCopy();
            if (wc.economy != null && !data.primaryCurrency.equals(wc.economy.primaryCurrency)) {
                wc.economy.primaryCurrency = data.primaryCurrency;
                state.markDirty();
            }
            return true;
        }

        if (data.alternativeCurrency != null) {
            var wc = adminService.getWorkingCopy();
            if (wc.economy != null && !data.alternativeCurrency.equals(wc.economy.alternativeCurrency)) {
                wc.economy.alternativeCurrency = data.alternativeCurrency;
                state.markDirty();
            }
            return true;
        }

        return false;
    }

    /**
     * Rewrites only label texts from the working copy and never the slider values, so sliders stay
     * where the client has them.
     */
    public void updateLabels(UICommandBuilder ui) {
        var data = adminService.getWorkingCopy();
        if (data == null || data.economy == null) return;

        ui.set("#EconomyRerollTokensLabel.Text", String.valueOf(data.economy.rerollCostTokens));
        ui.set("#EconomyRerollGoldLabel.Text", String.valueOf(data.economy.rerollCostGold));

        if (data.economy.tokenEarnings != null) {
            ui.set("#TokenEarnDailyLabel.Text", String.valueOf(data.economy.tokenEarnings.dailyQuestComplete));
            ui.set("#TokenEarnAllDailiesLabel.Text", String.valueOf(data.economy.tokenEarnings.allDailiesBonus));
            ui.set("#TokenEarnWeeklyLabel.Text", String.valueOf(data.economy.tokenEarnings.weeklyQuestComplete));
            ui.set("#TokenEarnStreakBronzeLabel.Text", String.valueOf(data.economy.tokenEarnings.streakBronze));
            ui.set("#TokenEarnStreakSilverLabel.Text", String.valueOf(data.economy.tokenEarnings.streakSilver));
            ui.set("#TokenEarnStreakGoldLabel.Text", String.valueOf(data.economy.tokenEarnings.streakGold));
            ui.set("#TokenEarnStreakPlatinumLabel.Text", String.valueOf(data.economy.tokenEarnings.streakPlatinum));
        }
    }

    /**
     * Applies the shared slider payload to the working copy; a null field in the payload leaves
     * that setting as it was.
     */
    private void updateEconomySettings(AdminPageEventData data) {
        var wc = adminService.getWorkingCopy();

        // Example: moving the reroll-token slider to 5 sets rerollCostTokens to 5, and the other
        // eight fields are reassigned from their sliders' current values, usually the same
        // numbers.
        if (data.rerollCostTokens != null) wc.economy.rerollCostTokens = data.rerollCostTokens;
        if (data.rerollCostGold != null) wc.economy.rerollCostGold = data.rerollCostGold;

        // If tokenEarnings is null, the seven earning values in the payload are dropped, while the
        // two reroll costs are still applied.
        if (wc.economy.tokenEarnings != null) {
            if (data.tokenEarnDaily != null) wc.economy.tokenEarnings.dailyQuestComplete = data.tokenEarnDaily;
            if (data.tokenEarnAllDailies != null) wc.economy.tokenEarnings.allDailiesBonus = data.tokenEarnAllDailies;
            if (data.tokenEarnWeekly != null) wc.economy.tokenEarnings.weeklyQuestComplete = data.tokenEarnWeekly;
            if (data.tokenEarnStreakBronze != null) wc.economy.tokenEarnings.streakBronze = data.tokenEarnStreakBronze;
            if (data.tokenEarnStreakSilver != null) wc.economy.tokenEarnings.streakSilver = data.tokenEarnStreakSilver;
            if (data.tokenEarnStreakGold != null) wc.economy.tokenEarnings.streakGold = data.tokenEarnStreakGold;
            if (data.tokenEarnStreakPlatinum != null) wc.economy.tokenEarnings.streakPlatinum = data.tokenEarnStreakPlatinum;
        }

        // Marks dirty on every slider event, even when every value equals the stored one, unlike
        // the text-field path.
        state.markDirty();
        // Asks for a labels-only refresh after the working copy is updated, so the labels read the
        // new numbers rather than the old ones.
        context.updateLabelsOnly();
    }

    /**
     * Builds a new payload on each call; the Action entry is what sends slider events to
     * handleAction, and each "@" key names the slider whose value fills that setting.
     */
    private EventData createEconomyEventData() {
        return new EventData()
                .append("Action", "update_economy")
                .append("@RerollCostTokens", "#EconomyRerollTokensSlider.Value")
                .append("@RerollCostGold", "#EconomyRerollGoldSlider.Value")
                .append("@TokenEarnDaily", "#TokenEarnDailySlider.Value")
                .append("@TokenEarnAllDailies", "#TokenEarnAllDailiesSlider.Value")
                .append("@TokenEarnWeekly", "#TokenEarnWeeklySlider.Value")
                .append("@TokenEarnStreakBronze", "#TokenEarnStreakBronzeSlider.Value")
                .append("@TokenEarnStreakSilver", "#TokenEarnStreakSilverSlider.Value")
                .append("@TokenEarnStreakGold", "#TokenEarnStreakGoldSlider.Value")
                .append("@TokenEarnStreakPlatinum", "#TokenEarnStreakPlatinumSlider.Value");
    }
}
