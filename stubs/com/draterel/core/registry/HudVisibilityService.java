/* Replacement of the core plug-in (not part of the plug-in): whether each player has the map open. */
package com.draterel.core.registry;

import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HudVisibilityService {
    @FunctionalInterface
    public interface HudVisibilityListener {
        void onMapVisibility(Player player, UUID playerId, boolean mapOpen);
    }

    private static final List<HudVisibilityListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Set<UUID> MAP_OPEN = ConcurrentHashMap.newKeySet();

    private HudVisibilityService() {}

    public static void addListener(HudVisibilityListener l) { if (l != null) LISTENERS.add(l); }

    public static void removeListener(HudVisibilityListener l) { LISTENERS.remove(l); }

    public static boolean isMapOpen(UUID playerId) { return MAP_OPEN.contains(playerId); }

    /** For the console and tests: the player opened or closed the map. */
    public static void setMapOpen(Player player, UUID playerId, boolean open) {
        if (open ? !MAP_OPEN.add(playerId) : !MAP_OPEN.remove(playerId)) return;
        for (HudVisibilityListener l : LISTENERS) l.onMapVisibility(player, playerId, open);
    }
}
