package com.draterel.quests.service;

import com.draterel.quests.book.RerollQuote;

/**
 * Pure costing for the reroll button: free swaps per period first, then paid swaps,
 * which can be priced by doubling a single base cost. The cap only bounds the paid
 * swaps; a quest whose reroll is switched off can never be swapped at all, and a
 * started quest only when rerolling started quests is allowed.
 */
public final class RerollPricing {

    private RerollPricing() {}

    public record Input(
            boolean rerollEnabled, boolean isCurrentQuest,
            boolean started, boolean allowRerollStarted,
            boolean rerollable, int freePerPeriod, int freeUsed, int paidUsed, int maxPaid,
            long paidCost, String currencyKey, long balance, boolean hasAlternative) { }

    /** Cost of the next PAID reroll - doubles per paid swap already used. */
    public static long escalatingCost(int base, int paidUsed) {
        if (base <= 0) return 0L;
        // Negative paidUsed counts as 0. Worked example: base 50 with paidUsed 3 gives 50 << 3 =
        // 400. A shift of at most 30 on an int base stays below 2^61, well inside a long.
        int shift = Math.max(0, Math.min(paidUsed, 30)); // clamp to avoid long overflow
        long cost = ((long) base) << shift;
        return cost < 0 ? Long.MAX_VALUE : cost;
    }

    public static int freeLeft(int freePerPeriod, int freeUsed) {
        // A negative freeUsed counts as 0, and overuse floors at 0. For example, 3 per period with
        // 5 used gives 0.
        return Math.max(0, freePerPeriod - Math.max(0, freeUsed));
    }

    /** Button state: allowed + icon driver. A quest can be rerollable AND still un-rollable
     * right now (a paid swap with a broke balance) - that's what the icon cue is for, so the
     * click gives feedback instead of the button just never appearing. */
    public static RerollQuote quote(Input in) {
        int freeLeft = freeLeft(in.freePerPeriod(), in.freeUsed());
        boolean paidLeft = in.paidUsed() < in.maxPaid();
        boolean allowed = in.rerollEnabled() && in.isCurrentQuest() && in.rerollable()
                && (!in.started() || in.allowRerollStarted())
                && (freeLeft > 0 || paidLeft);
        // The cost is 0 while any free swap remains, and a negative paidCost counts as free.
        long cost = freeLeft > 0 ? 0L : Math.max(0L, in.paidCost());
        boolean canAfford = freeLeft > 0 || in.balance() >= cost;
        return new RerollQuote(allowed, freeLeft, cost, in.currencyKey(), canAfford, in.hasAlternative());
    }

    /** The reason a reroll is refused, or {@code null} when it goes through. The checks
     * run in refusal priority order. */
    public static RerollResult precheck(Input in) {
        // Success is signalled by null rather than SUCCESS. ECONOMY_UNAVAILABLE and PAYMENT_FAILED
        // are never returned here.
        if (!in.rerollEnabled()) return RerollResult.REROLL_DISABLED;
        if (!in.isCurrentQuest()) return RerollResult.NOT_DAILY_QUEST;
        if (!in.rerollable()) return RerollResult.NO_REROLLS_LEFT;
        if (in.started() && !in.allowRerollStarted()) return RerollResult.QUEST_ALREADY_STARTED;
        int freeLeft = freeLeft(in.freePerPeriod(), in.freeUsed());
        // The paid cap applies only once the free swaps are used up.
        if (freeLeft <= 0 && in.paidUsed() >= in.maxPaid()) return RerollResult.MAX_PAID_REROLLS;
        if (!in.hasAlternative()) return RerollResult.NO_ALTERNATIVE_AVAILABLE;
        // Only the key "economy" yields the gold message; any other currency key reports tokens.
        if (freeLeft <= 0 && in.balance() < Math.max(0L, in.paidCost()))
            return "economy".equals(in.currencyKey()) ? RerollResult.NOT_ENOUGH_GOLD : RerollResult.NOT_ENOUGH_TOKENS;
        return null;
    }
}
