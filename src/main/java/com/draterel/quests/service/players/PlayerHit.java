package com.draterel.quests.service.players;

import java.util.UUID;

/**
 * One player-search hit.
 */
public record PlayerHit(
        UUID uuid,
        String name,
        boolean online,
        long lastSeenMillis,
        int queuedOps,
        int activeCount,
        String world
) {}
