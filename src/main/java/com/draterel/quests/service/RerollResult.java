package com.draterel.quests.service;

/**
 * Each constant carries the key of its player-facing message. isSuccess is true only for SUCCESS.
 */
public enum RerollResult {
    SUCCESS("reroll.success"),
    QUEST_ALREADY_STARTED("reroll.error.already_started"),
    NOT_DAILY_QUEST("reroll.error.not_daily"),
    NO_REROLLS_LEFT("reroll.error.no_rerolls"),
    MAX_PAID_REROLLS("reroll.error.max_paid"),
    NOT_ENOUGH_TOKENS("reroll.error.not_enough_tokens"),
    QUEST_NOT_FOUND("reroll.error.not_found"),
    NO_ALTERNATIVE_AVAILABLE("reroll.error.no_alternative"),
    REROLL_DISABLED("reroll.error.disabled"),
    /** Paying with 'economy' and the wallet is too short - shown in coin terms, not as "tokens". */
    NOT_ENOUGH_GOLD("reroll.error.not_enough_gold"),
    /** Paying with 'economy' but no economy is available. */
    ECONOMY_UNAVAILABLE("reroll.error.economy_unavailable"),
    /** The payment was rejected. */
    PAYMENT_FAILED("reroll.error.payment_failed");

    private final String i18nKey;

    RerollResult(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String getI18nKey() { return i18nKey; }
    public boolean isSuccess() { return this == SUCCESS; }
}
