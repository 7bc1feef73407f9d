/*
 * Handles the use-entity event for every entity. When a Player uses an NPCEntity, it resolves an
 * id and hands it first to the objective tracker and then to the trigger manager of the running
 * QuestPlugin. Non-player users, invalid targets, non-NPC targets and NPCs without a type id or
 * role name produce no report.
 */
package com.draterel.quests.systems;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.tracking.QuestObjectiveTracker;
import com.draterel.quests.trigger.QuestTriggerManager;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports a player using (F key) a plain NPC entity to the objective tracker and the NPC
 * triggers, under the NPC's type id (else its role name), as the quest_npc_interaction
 * interaction does for NPCs that carry it.
 */
public class QuestNPCInteractionSystem extends EntityEventSystem<EntityStore, UseEntityEvent> {

    private static final Logger LOGGER = Logger.getLogger("QuestBook NPC Interaction");

    public QuestNPCInteractionSystem() {
        super(UseEntityEvent.class);
    }

    @Override
    public void handle(Ref<EntityStore> ref, Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer, UseEntityEvent event) {
        Ref<EntityStore> target = event.getTarget();
        if (ref == null || target == null || !target.isValid()) return;
        // Components are read from the command buffer handed to this event.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        NPCEntity npc = commandBuffer.getComponent(target, NPCEntity.getComponentType());
        String npcId = npc != null ? npcTypeId(npc) : null;
        // Entities that are no NPC, or an NPC without any id, are not quest matter.
        if (npcId == null) return;

        QuestPlugin plugin = QuestPlugin.getInstance();
        // Without a plugin instance there is nowhere to report to.
        if (plugin == null) return;
        // Both calls share one catch: if the tracker throws, the triggers are skipped for this use
        // and the error is logged.
        try {
            // Objectives first, then triggers, in the order QuestNPCInteraction uses.
            QuestObjectiveTracker tracker = plugin.getObjectiveTracker();
            if (tracker != null) tracker.onNpcInteract(player, npcId);
            QuestTriggerManager triggers = plugin.getTriggerManager();
            if (triggers != null) triggers.onNpcInteract(player, player.getUuid(), npcId);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "NPC use tracking failed", e);
        }
    }

    /** The NPC type id, else the role name; empty counts as absent. */
    private static String npcTypeId(NPCEntity npc) {
        String typeId = npc.getNPCTypeId();
        // Example: an empty type id with role "Merchant" reports "Merchant".
        if (typeId != null && !typeId.isEmpty()) return typeId;
        String role = npc.getRoleName();
        return role != null && !role.isEmpty() ? role : null;
    }
}
