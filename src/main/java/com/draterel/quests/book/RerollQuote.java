package com.draterel.quests.book;

/**
 * Reroll quote: whether a reroll is possible and what it would cost.
 *
 * @param allowed        whether rerolling is allowed
 * @param freeLeft       remaining free rerolls (0 = next one costs)
 * @param cost           cost of the next paid reroll
 * @param currencyKey    currency of the cost: {@link #CURRENCY_TOKENS} or {@link #CURRENCY_ECONOMY}
 * @param canAfford      the player can pay {@code cost} right now
 * @param hasAlternative whether an alternative to rerolling exists
 */
public record RerollQuote(
        boolean allowed,
        int freeLeft,
        long cost,
        String currencyKey,
        boolean canAfford,
        boolean hasAlternative
) {
    /**
     * The two values currencyKey is meant to hold. denied() uses the tokens key.
     */
    public static final String CURRENCY_TOKENS = "quest_tokens";
    public static final String CURRENCY_ECONOMY = "economy";

    /** Denied quote. */
    public static RerollQuote denied() {
        // Zero cost with canAfford false. The currency is filled in so currencyKey is never null.
        return new RerollQuote(false, 0, 0L, CURRENCY_TOKENS, false, false);
    }

    /** The next reroll is free. */
    public boolean isFree() {
        // Any free reroll left makes the next one free, whatever cost holds.
        return freeLeft > 0;
    }
}
