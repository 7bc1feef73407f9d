/* Replacement of the core plug-in (not part of the plug-in): tells whether a keyed HUD has gone missing. */
package com.draterel.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;

public final class HudRemountGuard {
    private HudRemountGuard() {}

    public static boolean isMissing(Player player, String key) { return player.getHudManager().getCustomHud(key) == null; }
}
