package com.draterel.quests.book;

import java.util.List;

/**
 * Everything an NPC panel shows: offers that can be acted on plus locked ones.
 *
 * @param npcId        the NPC this panel belongs to
 * @param readyToClaim quests ready to hand in
 * @param available    available offers
 * @param locked       offers that are not available yet
 * @param accepted     accepted quests
 */
public record NpcOffers(
        String npcId,
        List<String> readyToClaim,
        List<String> available,
        List<LockedOffer> locked,
        List<String> accepted
) {
    public NpcOffers {
        // Every list is defaulted and copied unmodifiable, so isEmpty can test all four with no
        // null checks.
        readyToClaim = readyToClaim == null ? List.of() : List.copyOf(readyToClaim);
        available = available == null ? List.of() : List.copyOf(available);
        locked = locked == null ? List.of() : List.copyOf(locked);
        accepted = accepted == null ? List.of() : List.copyOf(accepted);
    }

    /** Four-argument form without accepted quests. */
    public NpcOffers(String npcId, List<String> readyToClaim, List<String> available,
                     List<LockedOffer> locked) {
        // Passes an empty accepted list, so isEmpty then depends only on the other three lists.
        this(npcId, readyToClaim, available, locked, List.of());
    }

    /** True when the panel has nothing to show at all. */
    public boolean isEmpty() {
        return readyToClaim.isEmpty() && available.isEmpty()
                && locked.isEmpty() && accepted.isEmpty();
    }
}
