/*
 * Opens the quest book screen for the entity performing this interaction. The interaction
 * framework calls firstRun, which reads the Player component from the command buffer and the
 * PlayerRef component from the entity store, then hands both to QuestScreens.openBook. If anything
 * is missing or fails, the interaction state is set to Failed instead of opening the screen. That
 * covers a null buffer, no Player component, no world or store, no plugin instance, no PlayerRef,
 * or an exception thrown while opening.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.ui.QuestScreens;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Custom interaction that opens the QuestBook.
 * This is attached to quest items so using them opens the quest UI.
 */
public class OpenQuestBookInteraction extends SimpleInstantInteraction {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Interaction");

    /**
     * Serialization codec for this interaction. It declares no fields of its own, so everything
     * comes from SimpleInstantInteraction.CODEC and instances are made through the no-argument
     * constructor.
     */
    public static final BuilderCodec<OpenQuestBookInteraction> CODEC = BuilderCodec.builder(
            OpenQuestBookInteraction.class, OpenQuestBookInteraction::new,
            SimpleInstantInteraction.CODEC
        )
        .build();

    /**
     * The state is only written on failure paths, so a successful open leaves the interaction
     * state untouched.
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
            return;
        }

        Ref<EntityStore> ref = interactionContext.getEntity();
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        // World and store both come from the buffer's external data. If either is null, the plugin
        // lookup and screen opening are skipped and the else branch marks the interaction Failed.
        World world = commandBuffer.getExternalData().getWorld();
        Store<EntityStore> store = commandBuffer.getExternalData().getStore();

        if (world != null && store != null) {
            try {
                QuestPlugin plugin = QuestPlugin.getInstance();
                if (plugin == null) {
                    LOGGER.warning("QuestPlugin instance not available");
                    interactionContext.getState().state = InteractionState.Failed;
                    return;
                }

                // Get PlayerRef from the entity store
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

                // Unlike the Player component, PlayerRef is read from the store rather than the
                // command buffer. openBook needs both together with the entity reference.
                if (playerRef == null) {
                    LOGGER.warning("Could not get PlayerRef for player");
                    interactionContext.getState().state = InteractionState.Failed;
                    return;
                }

                // The trailing null is passed to openBook unchanged, and its meaning is defined by
                // that method.
                QuestScreens.openBook(player, playerRef, ref, store, null);
                LOGGER.fine("Opened QuestBook via item for " + player.getPlayerRef().getUsername());

            } catch (Exception e) {
                // Catching Exception keeps an error in the screen code from escaping the
                // interaction. Only the message is logged, not the stack trace, and the
                // interaction is then marked Failed.
                LOGGER.warning("Error opening QuestBook: " + e.getMessage());
                interactionContext.getState().state = InteractionState.Failed;
            }
        } else {
            interactionContext.getState().state = InteractionState.Failed;
        }
    }
}
