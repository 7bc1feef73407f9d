/* Stand-in for the game server API (not part of the plug-in): a registered packet watcher (the handle to deregister it). */
package com.hypixel.hytale.server.core.io.adapter;

public final class PacketFilter {
    final PlayerPacketWatcher watcher;

    PacketFilter(PlayerPacketWatcher watcher) { this.watcher = watcher; }
}
