/*
 * Handles a player interacting with a quest NPC. firstRun checks the command buffer, the Player
 * component and the entity store, then resolveNpcTypeId works out which NPC was used. That ID goes
 * in turn to the plugin's objective tracker, trigger manager and quest service, each only if the
 * plugin returns one. The quest service either offers a delivery at that NPC or, if it offers
 * none, shows a hint about the missing delivery. A missing buffer, player, store or NPC ID marks
 * the interaction Failed, while problems after that point are only logged.
 */
package com.draterel.quests.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.trigger.QuestTriggerManager;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Custom interaction that handles quest-related NPC interactions.
 *
 * When a player interacts with a quest NPC, this interaction:
 * 1. Tracks the interaction for quest objectives
 * 2. Fires NPC interaction triggers
 * 3. Offers a delivery at this NPC or shows a hint about the missing delivery
 */
public class QuestNPCInteraction extends SimpleInstantInteraction {

    private static final Logger LOGGER = Logger.getLogger("QuestBook NPC Interaction");

    /**
     * Serialization codec with no fields of its own. It inherits the SimpleInstantInteraction
     * codec and constructs instances through the no-argument constructor.
     */
    public static final BuilderCodec<QuestNPCInteraction> CODEC = BuilderCodec.builder(
            QuestNPCInteraction.class, QuestNPCInteraction::new,
            SimpleInstantInteraction.CODEC
        )
        .build();

    /**
     * The consumers run in a fixed order: the objective tracker sees the interaction first, then
     * triggers fire, and the delivery offer or hint comes last.
     */
    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext interactionContext,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
        if (commandBuffer == null) {
            interactionContext.getState().state = InteractionState.Failed;
            LOGGER.fine("QuestNPCInteraction: CommandBuffer is null");
            return;
        }

        // Despite its name, this is the entity reference of the acting player, not the PlayerRef
        // component. That component is fetched separately into playerRefComponent.
        Ref<EntityStore> playerRef = interactionContext.getEntity();
        Player player = commandBuffer.getComponent(playerRef, Player.getComponentType());
        if (player == null) {
            interactionContext.getState().state = InteractionState.Failed;
            LOGGER.fine("QuestNPCInteraction: Player is null");
            return;
        }

        Store<EntityStore> store = commandBuffer.getExternalData().getStore();
        if (store == null) {
            interactionContext.getState().state = InteractionState.Failed;
            LOGGER.fine("QuestNPCInteraction: Store is null");
            return;
        }

        // Get NPC type ID from interaction vars or context
        String resolvedNpcTypeId = resolveNpcTypeId(interactionContext, commandBuffer);

        // resolveNpcTypeId only ever returns null or a non-empty string, so in practice this is a
        // null test.
        if (resolvedNpcTypeId == null || resolvedNpcTypeId.isEmpty()) {
            LOGGER.warning("QuestNPCInteraction: Could not determine NPC type ID");
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        LOGGER.fine("[QuestNPCInteraction] Player " + player.getPlayerRef().getUsername()
            + " interacted with NPC: " + resolvedNpcTypeId);

        try {
            QuestPlugin plugin = QuestPlugin.getInstance();
            if (plugin == null) {
                LOGGER.warning("QuestPlugin instance not available");
                return;
            }

            // The PlayerRef component is needed only by offerDelivery further down. Without it the
            // method returns before any tracking or triggers run.
            PlayerRef playerRefComponent = store.getComponent(playerRef, PlayerRef.getComponentType());
            if (playerRefComponent == null) {
                LOGGER.warning("Could not get PlayerRef for player");
                return;
            }

            // playerId is obtained by passing the Player's UUID through the plugin's own player
            // lookup. It is used only by the trigger manager call.
            UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();

            // Track NPC interaction for quest objectives
            if (plugin.getObjectiveTracker() != null) {
                plugin.getObjectiveTracker().onNpcInteract(player, resolvedNpcTypeId);
            }

            // Fire NPC interaction triggers
            QuestTriggerManager triggerManager = plugin.getTriggerManager();
            if (triggerManager != null) {
                triggerManager.onNpcInteract(player, playerId, resolvedNpcTypeId);
            }

            // Offer a delivery at this NPC; if none was offered, hint at the missing delivery
            QuestService questService = plugin.getQuestService();
            // A false result from offerDelivery means nothing was offered at this NPC, and only
            // then is the hint shown. A true result skips the hint.
            if (questService != null
                    && !questService.offerDelivery(player, playerRefComponent, playerRef, store, resolvedNpcTypeId)) {
                questService.hintMissingDelivery(player, resolvedNpcTypeId);
            }

            LOGGER.fine("QuestNPCInteraction: Successfully tracked NPC interaction for "
                + player.getPlayerRef().getUsername());

        } catch (Exception e) {
            // The full stack trace is logged at SEVERE, and the interaction state is left as it
            // was.
            LOGGER.log(Level.SEVERE, "QuestNPCInteraction error", e);
        }
    }

    /**
     * Resolves the NPC type ID from various sources in the interaction context.
     * Prefers the NPC type ID over the role name.
     */
    private String resolveNpcTypeId(InteractionContext ctx, CommandBuffer<EntityStore> commandBuffer) {
        // Try to get NPC from OwningEntity
        Ref<EntityStore> owningRef = ctx.getOwningEntity();
        // Sources are tried in this order: owning entity, then target entity, then interaction
        // vars. Within an NPC entity the type ID wins over the role name, and empty strings count
        // as missing. For example, an owning NPC whose type ID and role name are both empty falls
        // through to the target entity, whose type ID is then used if set.
        if (owningRef != null) {
            NPCEntity npcEntity = commandBuffer.getComponent(owningRef, NPCEntity.getComponentType());
            if (npcEntity != null) {
                // Prefer NpcTypeId
                String typeId = npcEntity.getNPCTypeId();
                if (typeId != null && !typeId.isEmpty()) {
                    LOGGER.fine("Using OwningEntity NpcTypeId: " + typeId);
                    return typeId;
                }
                // Fallback to RoleName
                String roleName = npcEntity.getRoleName();
                if (roleName != null && !roleName.isEmpty()) {
                    LOGGER.fine("Using OwningEntity RoleName: " + roleName);
                    return roleName;
                }
            }
        }

        // Try to get NPC from TargetEntity as fallback
        Ref<EntityStore> targetRef = ctx.getTargetEntity();
        // This is reached when the owning entity is null, is not an NPC, or has neither a usable
        // type ID nor a role name.
        if (targetRef != null) {
            NPCEntity npcEntity = commandBuffer.getComponent(targetRef, NPCEntity.getComponentType());
            if (npcEntity != null) {
                String typeId = npcEntity.getNPCTypeId();
                if (typeId != null && !typeId.isEmpty()) {
                    LOGGER.fine("Using TargetEntity NpcTypeId: " + typeId);
                    return typeId;
                }
                String roleName = npcEntity.getRoleName();
                if (roleName != null && !roleName.isEmpty()) {
                    LOGGER.fine("Using TargetEntity RoleName: " + roleName);
                    return roleName;
                }
            }
        }

        // Try to get NPC type ID from interaction vars
        Map<String, String> vars = ctx.getInteractionVars();
        if (vars != null) {
            // The lookup uses the literal key NpcTypeId, and an empty value is skipped just like
            // an absent one.
            String varNpcId = vars.get("NpcTypeId");
            if (varNpcId != null && !varNpcId.isEmpty()) {
                LOGGER.fine("Using InteractionVar NpcTypeId: " + varNpcId);
                return varNpcId;
            }
        }

        // A null return makes firstRun log a warning and mark the interaction Failed.
        LOGGER.warning("Could not resolve NPC type ID from any source");
        return null;
    }

}
