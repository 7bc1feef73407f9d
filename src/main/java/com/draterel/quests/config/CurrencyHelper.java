package com.draterel.quests.config;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.economy.ExternalEconomyBridge;

/**
 * Resolves the currency for quest rewards — either quest tokens (default)
 * or economy module gold (when configured and available).
 */
public class CurrencyHelper {

    private static CurrencyHelper instance;

    private final QuestConfig config;

    private CurrencyHelper(QuestConfig config) {
        this.config = config;
    }

    public static void init(QuestConfig config) {
        // Each call replaces the shared instance; getInstance returns null until this has run at
        // least once.
        instance = new CurrencyHelper(config);
    }

    public static CurrencyHelper getInstance() {
        return instance;
    }

    /**
     * Check if economy mode is active (rewardCurrency=economy and bridge available).
     */
    public boolean isEconomyMode() {
        QuestConfig.EconomyConfig eco = config.getEconomyConfig();
        // Both checks run on every call, so a configured "economy" currency falls back to tokens
        // for as long as the bridge reports itself unavailable.
        return "economy".equals(eco.rewardCurrency) && ExternalEconomyBridge.getInstance().isAvailable();
    }

    /**
     * Get currency name for display (e.g., "Tokens", "Gold", "Coins").
     */
    public String getCurrencyName() {
        if (isEconomyMode()) {
            // Use economy module's configured currency name
            String name = ExternalEconomyBridge.getInstance().getCurrencyName();
            return name != null ? name : "Gold";
        }
        return "Tokens";
    }

    /**
     * Get full currency name (e.g., "Quest Tokens", "Gold").
     */
    public String getFullCurrencyName() {
        if (isEconomyMode()) {
            return getCurrencyName();
        }
        return "Quest Tokens";
    }

    /**
     * Convert a quest token amount to the display amount.
     * In economy mode, applies the token exchange rate.
     * In token mode, returns the amount unchanged.
     */
    public int convertAmount(int tokenAmount) {
        if (isEconomyMode()) {
            double rate = config.getEconomyConfig().tokenExchangeRate;
            // Rounded to the nearest whole unit, e.g. 15 tokens at rate 1.5 gives 22.5, shown as
            // 23.
            return (int) Math.round(tokenAmount * rate);
        }
        return tokenAmount;
    }

    /**
     * Get player's balance in the active currency.
     * Returns the given quest tokens in token mode,
     * or economy balance in economy mode.
     */
    public int getPlayerBalance(Player player, int questTokens) {
        if (isEconomyMode()) {
            // The int cast narrows whatever the bridge returns; questTokens is ignored in this
            // mode.
            return (int) ExternalEconomyBridge.getInstance().getBalance(player.getPlayerRef().getUuid());
        }
        return questTokens;
    }
}
