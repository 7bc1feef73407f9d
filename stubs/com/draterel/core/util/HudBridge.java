/* Replacement of the core plug-in (not part of the plug-in): mounts several custom HUDs per player by key. */
package com.draterel.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class HudBridge {
    private HudBridge() {}

    public static void setHud(Player player, PlayerRef playerRef, CustomUIHud hud, String key, int zOrder) {
        player.getHudManager().setCustomHud(key, hud);
    }

    public static void hideHud(Player player, PlayerRef playerRef, String key) {
        player.getHudManager().hideCustomHud(key);
    }
}
