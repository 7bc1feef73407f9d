/*
 * Turns tracking callbacks into quest-objective progress calls on the tracker, and also hands zone
 * discoveries to the trigger manager. Each block, kill, harvest, flower and playtime event counts
 * as exactly 1. Damage, distance and crafting forward the amount they are given. For a zone
 * discovery, objective progress is recorded first and zone triggers fire after it.
 */
package com.draterel.quests.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.tracking.TrackingListener;
import com.draterel.quests.trigger.QuestTriggerManager;

import java.util.UUID;

/**
 * Stats tracking listener for the Quest plugin.
 * Forwards tracking events to the QuestObjectiveTracker for progress updates.
 */
public class QuestTrackingListener implements TrackingListener {

    private final QuestObjectiveTracker tracker;
    /**
     * May be null, in which case zone discoveries only update objective progress and fire no
     * triggers.
     */
    private final QuestTriggerManager triggerManager;

    public QuestTrackingListener(QuestObjectiveTracker tracker, QuestTriggerManager triggerManager) {
        this.tracker = tracker;
        this.triggerManager = triggerManager;
    }

    @Override
    public void onBlockBroken(Player player, String blockId, String blockGroup, String category) {
        // A String switch throws NullPointerException on a null category, and categories other
        // than these three produce no progress.
        switch (category) {
            case "mined" -> tracker.onBlockMined(player, blockId, blockGroup, 1);
            case "chopped" -> tracker.onBlockChopped(player, blockId, blockGroup, 1);
            case "dug" -> tracker.onBlockDug(player, blockId, blockGroup, 1);
        }
    }

    @Override
    public void onBlockPlaced(Player player, String blockId, String blockGroup) {
        tracker.onBlockPlaced(player, blockId, blockGroup, 1);
    }

    @Override
    public void onKill(Player player, String victimType, boolean isPlayerKill) {
        if (isPlayerKill) {
            // Player kills are counted without the victim type, which is only passed along for mob
            // kills.
            tracker.onPlayerKilled(player, 1);
        } else {
            tracker.onMobKilled(player, victimType, 1);
        }
    }

    @Override
    public void onDamageDealt(Player player, int damage, String victimType) {
        tracker.onDamageDealt(player, damage, victimType);
    }

    @Override
    public void onDamageTaken(Player player, int damage, String causeType, String sourceType) {
        tracker.onDamageTaken(player, damage, causeType, sourceType);
    }

    @Override
    public void onDistanceTraveled(Player player, int blocks) {
        // Distance is not split by movement kind, so every distance event is reported under the
        // single key "any".
        tracker.onDistanceTraveled(player, "any", blocks);
    }

    @Override
    public void onPlaytimeMinute(Player player) {
        // Each callback adds one unit, so a player online for 30 callbacks accumulates 30.
        tracker.onPlaytimeUpdated(player, 1);
    }

    @Override
    public void onBlockHarvested(Player player, String blockId, String blockGroup) {
        tracker.onBlockHarvested(player, blockId, blockGroup, 1);
    }

    @Override
    public void onFlowerPicked(Player player, String blockId, String blockGroup) {
        tracker.onFlowerPicked(player, blockId, blockGroup, 1);
    }

    @Override
    public void onItemCrafted(Player player, String itemId, int amount) {
        tracker.onItemCrafted(player, itemId, amount);
    }

    @Override
    public void onZoneDiscovered(Player player, String zoneName) {
        tracker.onZoneDiscovered(player, zoneName);

        // Also fire zone triggers
        if (triggerManager != null) {
            // Any exception from trigger dispatch is dropped here, so a failing trigger never
            // undoes or interrupts the progress update made just above.
            try {
                UUID playerId = player.getUuid();
                triggerManager.onZoneEnter(player, playerId, zoneName);
            } catch (Exception ignored) {}
        }
    }
}
