/* Stand-in for the game server API (not part of the plug-in): a custom page whose event bindings send data,
 * decoded with the page's codec and handed to handleDataEvent on the world thread. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventDataCodec;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    /** Handles one event; the base does nothing. */
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {}

    @Override
    void dispatch(Map<String, String> data) {
        handleDataEvent(ref, store, eventDataCodec.decode(data));
    }
}
