/* Stand-in for the game server API (not part of the plug-in): watches the packets a player sends. */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.BiConsumer;

@FunctionalInterface
public interface PlayerPacketWatcher extends BiConsumer<PlayerRef, Packet> {
}
