/* Stand-in for the game server API (not part of the plug-in): toast notifications, printed for the player. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import standin.Out;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void sendNotification(PacketHandler handler, Message title, Message body, NotificationStyle style) {
        Out.say(handler.getUsername(), "notify[" + style + "]: " + title + " | " + body);
    }
}
