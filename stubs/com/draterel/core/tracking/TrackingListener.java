/* Replacement of the core plug-in (not part of the plug-in): gameplay events core's tracking reports. */
package com.draterel.core.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;

public interface TrackingListener {
    /** category is "mined", "chopped" or "dug". */
    default void onBlockBroken(Player player, String blockId, String blockGroup, String category) {}

    default void onBlockPlaced(Player player, String blockId, String blockGroup) {}

    default void onKill(Player player, String victimType, boolean isPlayerKill) {}

    default void onDamageDealt(Player player, int damage, String victimType) {}

    default void onDamageTaken(Player player, int damage, String causeType, String sourceType) {}

    default void onDistanceTraveled(Player player, int blocks) {}

    default void onPlaytimeMinute(Player player) {}

    default void onBlockHarvested(Player player, String blockId, String blockGroup) {}

    default void onFlowerPicked(Player player, String blockId, String blockGroup) {}

    default void onItemCrafted(Player player, String itemId, int amount) {}

    default void onZoneDiscovered(Player player, String zoneName) {}
}
