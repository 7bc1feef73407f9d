/* Stand-in for the game server API (not part of the plug-in): the state of a running interaction. */
package com.hypixel.hytale.protocol;

public class InteractionSyncData {
    public InteractionState state = InteractionState.Finished;
}
