/* Stand-in for the game server API (not part of the plug-in): the input that starts an interaction. */
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary, Secondary, Use, Pickup
}
