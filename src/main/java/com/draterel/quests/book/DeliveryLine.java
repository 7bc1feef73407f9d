package com.draterel.quests.book;

/**
 * One delivery line of a quest — what is still missing and how much would be
 * taken by delivering now.
 *
 * @param questId     owning quest
 * @param objectiveId objective key
 * @param itemId      item needed
 * @param have        current progress
 * @param need        required amount
 * @param takeNow     amount taken if delivered right now
 */
public record DeliveryLine(
        String questId,
        String objectiveId,
        String itemId,
        int have,
        int need,
        int takeNow
) {
    /** Amount still missing before this delivery. */
    public int missing() {
        // Clamped at zero, so a line whose progress already exceeds need reports nothing missing
        // rather than a negative count.
        return Math.max(0, need - have);
    }

    /** Progress after this delivery. */
    public int afterDelivery() {
        // Capped at need. For example, have 3, need 5 and takeNow 4 gives 5, not 7.
        return Math.min(need, have + takeNow);
    }
}
