/* Stand-in for the game server API (not part of the plug-in): spawns non-player characters. Any type id made of
   letters, digits, '_' and '-' is a role here. */
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;
import standin.Out;

import javax.annotation.Nullable;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    /** The spawned entity and its NPC component. */
    public record Spawned(Ref<EntityStore> first, INonPlayerCharacter second) {
    }

    public static NPCPlugin get() { return INSTANCE; }

    /** Spawns an NPC of that type; null when the type id is not a role. */
    @Nullable
    public Spawned spawnNPC(Store<EntityStore> store, String npcType, @Nullable String groupType, Vector3d position,
                            Rotation3f rotation) {
        if (npcType == null || !npcType.matches("[A-Za-z0-9_-]+")) return null;
        NPCEntity npc = new NPCEntity(npcType, npcType);
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(NPCEntity.getComponentType(), npc);
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(position));
        holder.putComponent(NetworkId.getComponentType(), new NetworkId(store.getExternalData().takeNextNetworkId()));
        Ref<EntityStore> ref = store.addEntity(holder);
        Out.say("world", "spawned NPC " + npcType + " at " + (int) position.x + ", " + (int) position.y + ", " + (int) position.z);
        return new Spawned(ref, npc);
    }
}
