/* Stand-in for the game server API (not part of the plug-in): a player's connection; packets written to it are printed. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.entities.PlayAnimation;
import standin.Out;


public class PacketHandler {
    private final String username;

    public PacketHandler(String username) { this.username = username; }

    public String getUsername() { return username; }

    public void writeNoCache(Packet packet) {
        if (packet instanceof PlayAnimation anim) {
            Out.say(username, "animation: " + anim.animationId);
        } else {
            Out.say(username, "packet: " + packet.getClass().getSimpleName());
        }
    }
}
