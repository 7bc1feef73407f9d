/* Stand-in for the game server API (not part of the plug-in): a custom page shown to one player. The page's
 * client state (documents, values, bindings) is kept in a UiState; the PageManager opens and closes it. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.ui.builder.UiState;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.UiReport;

import java.util.Map;

public abstract class CustomUIPage {
    private final PlayerRef viewer;
    private final CustomPageLifetime lifetime;
    final UiState state = new UiState(name(this));

    // Set by the PageManager while this page is the open one (manager is null otherwise).
    volatile PageManager manager;
    Ref<EntityStore> ref;
    Store<EntityStore> store;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.viewer = playerRef;
        this.lifetime = lifetime;
    }

    /** Fills the builders with the whole page; called when the page is opened or rebuilt. */
    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    /** Called once when the page stops being shown (closed, dismissed or replaced). */
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {}

    /** Applies the commands to the open page (ignored once the page is no longer shown). */
    protected void sendUpdate(UICommandBuilder ui, boolean clear) {
        sendUpdate(ui, null, clear);
    }

    protected void sendUpdate(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        if (manager != null) state.apply(ui, events, clear);
    }

    /** Builds the whole page again from scratch. */
    protected void rebuild() {
        PageManager m = manager;
        if (m != null) m.show(this);
    }

    /** Closes the page if it is the one shown: prints "page closed", then onDismiss runs. */
    protected void close() {
        PageManager m = manager;
        if (m != null) m.closed(this, "closed");
    }

    /** Runs an event of this page with its decoded data; a page that is not interactive takes none. */
    void dispatch(Map<String, String> data) {
        UiReport.problem(name(this) + ": page takes no events, got " + data);
    }

    static String name(Object o) {
        String n = o.getClass().getSimpleName();
        return n.isEmpty() ? o.getClass().getName() : n;
    }

    @Override
    public String toString() {
        return name(this) + "(" + (viewer == null ? "?" : viewer.getUsername()) + ")";
    }
}
