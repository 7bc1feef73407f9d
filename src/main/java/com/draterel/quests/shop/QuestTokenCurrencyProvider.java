/*
 * Lets core's shops charge and pay out quest tokens. Each balance, withdraw and deposit call first
 * asks useEconomy, which reads config and CurrencyHelper afresh, so a changed setting takes effect
 * on the next call. In economy mode amounts go to ExternalEconomyBridge by player id; otherwise
 * they go to QuestService's token counters.
 */
package com.draterel.quests.shop;

import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.config.CurrencyHelper;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestService;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Quest tokens as a currency of core's shops (the quest token shop). With
 * {@code economy.tokenShopUsesEconomy} set and the economy active, purchases go through the
 * external economy instead.
 */
public class QuestTokenCurrencyProvider implements CurrencyProvider {

    private final QuestPlugin plugin;

    public QuestTokenCurrencyProvider(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return RerollQuote.CURRENCY_TOKENS;
    }

    @Override
    public String getDisplayName(PlayerRef viewer) {
        if (useEconomy()) return CurrencyHelper.getInstance().getCurrencyName();
        String[] out = {null};
        // The one-element array carries the text out of the lambda; run makes the lookup use the
        // viewer's language.
        KsLang.run(viewer, () -> out[0] = QuestI18n.getInstance().get("questbook.tokens"));
        return out[0];
    }

    @Override
    public long getBalance(Player player) {
        // Economy balances are floored to whole units, so 12.9 reads as 12.
        if (useEconomy()) return (long) Math.floor(ExternalEconomyBridge.getInstance().getBalance(player.getUuid()));
        QuestService qs = plugin.getQuestService();
        // Without a QuestService the balance reads as zero.
        return qs != null ? qs.getPlayerQuestTokens(player) : 0;
    }

    @Override
    public boolean withdraw(Player player, long amount) {
        if (amount < 0) return false;
        // A zero amount succeeds without touching either store; negative amounts always fail.
        if (amount == 0) return true;
        if (useEconomy()) return ExternalEconomyBridge.getInstance().withdraw(player.getUuid(), amount);
        QuestService qs = plugin.getQuestService();
        // Token counts are ints, so an amount above Integer.MAX_VALUE fails here instead of being
        // cut down by the cast.
        return qs != null && amount <= Integer.MAX_VALUE && qs.spendPlayerQuestTokens(player, (int) amount);
    }

    @Override
    public boolean deposit(Player player, long amount) {
        if (amount < 0) return false;
        if (amount == 0) return true;
        if (useEconomy()) return ExternalEconomyBridge.getInstance().deposit(player.getUuid(), amount);
        QuestService qs = plugin.getQuestService();
        // addPlayerQuestTokens silently skips a player without loaded data; that is a failed deposit.
        if (qs == null || amount > Integer.MAX_VALUE || qs.getPlayerData(player.getUuid()) == null) return false;
        qs.addPlayerQuestTokens(player, (int) amount);
        return true;
    }

    /**
     * The shop uses the economy only when the switch is on and the economy is active; otherwise
     * the switch rests, as the admin settings check points out.
     */
    private boolean useEconomy() {
        QuestConfig config = plugin.getQuestConfig();
        CurrencyHelper ch = CurrencyHelper.getInstance();
        // A missing config or CurrencyHelper means tokens are used.
        return config != null && config.getEconomyConfig().tokenShopUsesEconomy
                && ch != null && ch.isEconomyMode();
    }
}
