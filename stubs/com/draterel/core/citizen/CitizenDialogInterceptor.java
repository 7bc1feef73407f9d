/* Replacement of the core plug-in (not part of the plug-in): lets a plug-in take over a citizen's dialog. */
package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

public interface CitizenDialogInterceptor {
    /** True when the interceptor handled the dialog. */
    boolean interceptDialog(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                            String citizenId);

    default Set<String> getProfileCitizenIds() { return Set.of(); }
}
