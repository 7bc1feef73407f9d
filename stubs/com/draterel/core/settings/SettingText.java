/* Replacement of the core plug-in (not part of the plug-in): a text shown in the settings menu, per viewer. */
package com.draterel.core.settings;

import com.hypixel.hytale.server.core.universe.PlayerRef;

@FunctionalInterface
public interface SettingText {
    String text(PlayerRef viewer);

    static SettingText of(String s) { return viewer -> s; }
}
