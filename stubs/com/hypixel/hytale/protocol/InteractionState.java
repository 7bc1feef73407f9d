/* Stand-in for the game server API (not part of the plug-in): the outcome of an interaction step. */
package com.hypixel.hytale.protocol;

public enum InteractionState {
    Finished, NotFinished, Failed
}
