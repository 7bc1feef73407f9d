package com.draterel.quests.book;

import java.util.List;

/**
 * Outcome of one delivery attempt.
 *
 * @param status      outcome bucket; its i18n key drives the chat line
 * @param delivered   per-objective lines that actually gave items (empty on failure)
 * @param readyQuests quests reported as ready after the delivery
 */
public record DeliveryResult(
        DeliveryResult.Status status,
        List<DeliveryLine> delivered,
        List<String> readyQuests
) {
    public enum Status {
        SUCCESS("quest.deliver.result.success"),
        PARTIAL("quest.deliver.result.partial"),
        NOTHING_TO_DELIVER("quest.deliver.result.nothing"),
        REMOVAL_FAILED("quest.deliver.result.failed"),
        /**
         * Shares its key with REMOVAL_FAILED, so both show the same chat line. Tell them apart by
         * status, not by key.
         */
        UNAVAILABLE("quest.deliver.result.failed");

        private final String i18nKey;

        Status(String i18nKey) {
            this.i18nKey = i18nKey;
        }

        public String getI18nKey() {
            return i18nKey;
        }
    }

    public DeliveryResult {
        // Null lists become empty and the others are copied unmodifiable, so totalTaken can
        // iterate without a null check.
        delivered = delivered == null ? List.of() : List.copyOf(delivered);
        readyQuests = readyQuests == null ? List.of() : List.copyOf(readyQuests);
    }

    /** Result without lines. */
    public static DeliveryResult of(Status status) {
        return new DeliveryResult(status, List.of(), List.of());
    }

    public boolean isSuccess() {
        // PARTIAL counts as success too, so callers testing this treat both buckets alike.
        return status == Status.SUCCESS || status == Status.PARTIAL;
    }

    /** Total items taken across all lines. */
    public int totalTaken() {
        int sum = 0;
        // Sums takeNow only. A result built by of() has no lines and sums to 0.
        for (DeliveryLine l : delivered) sum += l.takeNow();
        return sum;
    }
}
