/* Replacement of the core plug-in (not part of the plug-in): one stored NPC ("citizen"), read from citizens.json. */
package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CitizenData {
    public String id;
    public String name;
    public String worldName;
    public String shopId;
    public String skinUsername;
    /** Dialog ids; the first one plays when the citizen is talked to. */
    public List<String> dialogs = new ArrayList<>();
    public boolean fKeyInteractionEnabled = true;
    public boolean bankingEnabled;
    public boolean spawnRelative;
    /** Whether the citizen stands in the world (replacement-only; false leaves spawnedEntityUUID null). */
    public boolean spawned = true;
    public UUID spawnedEntityUUID;
    public double posX, posY, posZ;
    public double resolvedPosX, resolvedPosZ;
    /** The citizen's entity, when the server spawned one. */
    public transient Ref<EntityStore> entityRef;

    public String getDisplayName() { return name != null && !name.isBlank() ? name : id; }
}
