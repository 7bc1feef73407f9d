/* Stand-in for the game server API (not part of the plug-in): the packet watchers of the server. */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.Out;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PacketAdapters {
    private static final Logger LOGGER = Logger.getLogger("PacketAdapters");
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public static PacketFilter registerInbound(PlayerPacketWatcher watcher) {
        PacketFilter filter = new PacketFilter(watcher);
        INBOUND.add(filter);
        return filter;
    }

    public static void deregisterInbound(PacketFilter filter) { INBOUND.remove(filter); }

    /** Stand-in member for the server: a packet arrived from the player; every inbound watcher sees it. */
    public static void handleInbound(PlayerRef playerRef, Packet packet) {
        for (PacketFilter f : INBOUND) {
            try {
                f.watcher.accept(playerRef, packet);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Inbound packet watcher failed", e);
                Out.say("server", "error: inbound packet watcher failed: " + e);
            }
        }
    }

    /** Stand-in member for the server: forgets every watcher (server stop). */
    public static void clear() { INBOUND.clear(); }
}
