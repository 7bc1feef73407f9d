/* Stand-in for the game server API (not part of the plug-in): a spawned non-player character. */
package com.hypixel.hytale.server.core.universe.world.npc;

public interface INonPlayerCharacter {
    String getNPCTypeId();
}
