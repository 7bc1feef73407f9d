/*
 * Listens for inventory changes and asks QuestService to recount item-collection objectives for
 * the player whose container changed. The event's contents are never read; every change leads to a
 * full update from the player's current inventory.
 */
package com.draterel.quests.tracking;

import com.draterel.quests.service.QuestService;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.logging.Logger;

/**
 * Keeps "items_collected" objectives in step with a player's inventory: after any change of
 * one of the player's item containers, the objectives are set to the current item counts.
 */
public class InventoryChangeTrackerSystem extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Tracking");

    private final QuestService questService;

    public InventoryChangeTrackerSystem(QuestService questService) {
        super(InventoryChangeEvent.class);
        this.questService = questService;
    }

    @Override
    public void handle(Ref<EntityStore> ref, Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer, InventoryChangeEvent event) {
        // A stale or missing entity reference is ignored.
        if (ref == null || !ref.isValid()) return;
        // Only player entities carry quest progress; other entities' containers are ignored.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        // A player already removed from the world is skipped, so no objectives are updated for a
        // departing entity.
        if (player == null || player.wasRemoved()) return;
        try {
            questService.updateItemCollectedObjectives(player);
        } catch (RuntimeException e) {
            // A failing rescan must not break the inventory change itself.
            LOGGER.warning("Item objective update failed for " + player.getUuid() + ": " + e);
        }
    }
}
