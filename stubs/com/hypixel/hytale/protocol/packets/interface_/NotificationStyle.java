/* Stand-in for the game server API (not part of the plug-in): the look of a toast notification. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Default, Danger, Warning, Success
}
