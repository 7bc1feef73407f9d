/* Stand-in for the game server API (not part of the plug-in): whoever runs a command (a player or the console). */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {
    void sendMessage(Message message);

    boolean hasPermission(String node);

    boolean hasPermission(String node, boolean defaultValue);

    String getDisplayName();

    UUID getUuid();
}
