/* Stand-in for the game server API (not part of the plug-in): the animation layer an animation plays on. */
package com.hypixel.hytale.protocol;

public enum AnimationSlot {
    Movement, Status, Action, Face, Emote
}
