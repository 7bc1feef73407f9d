/* Replacement of the core plug-in (not part of the plug-in): texts shown in place of data hidden by showcase mode. */
package com.draterel.core.showcase;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class ShowcaseTexts {
    private ShowcaseTexts() {}

    public static String hiddenTitle(PlayerRef viewer) { return "Player data is hidden"; }

    public static String hiddenText(PlayerRef viewer) { return "(hidden)"; }
}
