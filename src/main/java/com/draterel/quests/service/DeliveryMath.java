package com.draterel.quests.service;

/**
 * The single take formula behind quest item delivery.
 */
public final class DeliveryMath {

    private DeliveryMath() {}

    /** Items a delivery takes from stock: the shortfall {@code have} leaves below {@code need}, capped at {@code available}. */
    public static int takeNow(int have, int need, int available) {
        // A negative have counts as zero. Example: have 3, need 10, available 4 gives missing 7,
        // capped to take 4.
        int missing = Math.max(0, need - Math.max(0, have));
        return Math.max(0, Math.min(missing, available));
    }
}
