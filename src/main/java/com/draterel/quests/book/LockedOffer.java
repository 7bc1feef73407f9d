package com.draterel.quests.book;

import java.util.Map;

/**
 * Offer that exists but is not available yet.
 *
 * @param questId    quest id
 * @param reasonKey  i18n key describing why
 * @param reasonArgs i18n placeholders
 */
public record LockedOffer(
        String questId,
        String reasonKey,
        Map<String, String> reasonArgs
) {
    public LockedOffer {
        // Null becomes an empty map. Map.copyOf rejects null keys and values.
        reasonArgs = reasonArgs == null ? Map.of() : Map.copyOf(reasonArgs);
    }
}
