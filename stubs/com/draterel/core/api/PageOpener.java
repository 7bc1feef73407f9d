/* Replacement of the core plug-in (not part of the plug-in): a callback that opens a page for a player. */
package com.draterel.core.api;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

@FunctionalInterface
public interface PageOpener {
    void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
}
