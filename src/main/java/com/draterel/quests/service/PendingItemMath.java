package com.draterel.quests.service;

/**
 * How much of a staged pending item survives one grant attempt. The confirmed
 * part is subtracted exactly (it can only shrink the amount to zero); a failed
 * attempt (negative {@code added}) leaves the amount unchanged.
 */
public final class PendingItemMath {

    private PendingItemMath() {}

    public static int leftAfterGrant(int amount, int added) {
        // A negative added means the attempt failed and the staged amount is kept. Examples:
        // amount 5, added 2 leaves 3; added 7 leaves 0.
        if (added < 0) {
            return Math.max(0, amount);
        }
        return Math.max(0, amount - added);
    }
}
