/* Stand-in for the game server API (not part of the plug-in): base type of network packets. */
package com.hypixel.hytale.protocol;

public interface Packet {
}
