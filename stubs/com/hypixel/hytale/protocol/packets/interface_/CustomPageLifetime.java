/* Stand-in for the game server API (not part of the plug-in): how a custom page may be closed. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismissOrCloseThroughInteraction
}
