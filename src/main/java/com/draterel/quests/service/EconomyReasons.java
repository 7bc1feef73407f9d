package com.draterel.quests.service;

import com.draterel.core.economy.ExternalEconomyBridge;

import java.util.UUID;

/**
 * The economy source-tag and reason strings for questbook's reroll charges,
 * named in one place.
 */
final class EconomyReasons {

    static final String SOURCE = "questbook";

    /** Wire value of the daily-reroll charge. */
    static final String REROLL_DAILY = "questbook.reroll_daily";
    /** Wire value of the weekly-reroll charge. */
    static final String REROLL_WEEKLY = "questbook.reroll_weekly";

    private EconomyReasons() {}

    /** The reroll reason for the given cycle. */
    static String reroll(boolean daily) {
        // Any non-daily call gets the weekly reason.
        return daily ? REROLL_DAILY : REROLL_WEEKLY;
    }

    /**
     * Withdraw via the tagged call where the linked Core has it, falling back
     * to the plain call on a Core that predates the {@code source}/{@code reason}
     * tag.
     */
    static boolean withdraw(ExternalEconomyBridge bridge, UUID player, double amount, String reason) {
        try {
            return bridge.withdraw(player, amount, SOURCE, reason);
        } catch (NoSuchMethodError older) {
            return bridge.withdraw(player, amount);
        }
    }
}
