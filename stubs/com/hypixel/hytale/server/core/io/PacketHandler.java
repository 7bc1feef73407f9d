/* Stand-in for the game server API (not part of the plug-in): a player's connection; packets written to it are printed. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.entities.PlayAnimation;
import standin.Out;

import java.util.UUID;

public class PacketHandler {
    private final UUID uuid;
    private final String username;

    public PacketHandler(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID getPlayerUuid() { return uuid; }

    public String getUsername() { return username; }

    public void write(Packet packet) { writeNoCache(packet); }

    public void writeNoCache(Packet packet) {
        if (packet instanceof PlayAnimation anim) {
            Out.say(username, "animation: " + anim.animationId);
        } else {
            Out.say(username, "packet: " + packet.getClass().getSimpleName());
        }
    }
}
