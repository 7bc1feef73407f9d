/* Stand-in for the game server API (not part of the plug-in): who runs an interaction, on what, and its state. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nullable;

public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> owningEntity;
    private final Ref<EntityStore> targetEntity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Map<String, String> interactionVars;
    private final InteractionSyncData state = new InteractionSyncData();

    public InteractionContext(Ref<EntityStore> entity, @Nullable Ref<EntityStore> owningEntity,
                              @Nullable Ref<EntityStore> targetEntity, @Nullable CommandBuffer<EntityStore> commandBuffer,
                              Map<String, String> interactionVars) {
        this.entity = entity;
        this.owningEntity = owningEntity;
        this.targetEntity = targetEntity;
        this.commandBuffer = commandBuffer;
        this.interactionVars = interactionVars;
    }

    @Nullable
    public CommandBuffer<EntityStore> getCommandBuffer() { return commandBuffer; }

    public Ref<EntityStore> getEntity() { return entity; }

    @Nullable
    public Ref<EntityStore> getOwningEntity() { return owningEntity; }

    @Nullable
    public Ref<EntityStore> getTargetEntity() { return targetEntity; }

    public Map<String, String> getInteractionVars() { return interactionVars; }

    public InteractionSyncData getState() { return state; }
}
