/* Stand-in for the game server API (not part of the plug-in): the chat line a client sends (commands start with '/'). */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public class ChatMessage implements Packet {
    public String message;

    public ChatMessage() {
    }

    public ChatMessage(String message) { this.message = message; }
}
