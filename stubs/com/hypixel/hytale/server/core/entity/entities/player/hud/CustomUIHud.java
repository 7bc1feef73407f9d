/* Stand-in for the game server API (not part of the plug-in): a custom HUD of one player. Shown through the
 * HudManager, which builds it; update applies further commands while it is shown. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UiState;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.Out;

public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String key;
    private final int zOrder;
    final UiState state;

    // Set by the HudManager while the HUD is shown.
    volatile HudManager manager;
    volatile String shownKey;

    protected CustomUIHud(PlayerRef playerRef) {
        this(playerRef, null, 0);
    }

    protected CustomUIHud(PlayerRef playerRef, String key, int zOrder) {
        this.playerRef = playerRef;
        this.key = key;
        this.zOrder = zOrder;
        String n = getClass().getSimpleName();
        this.state = new UiState(n.isEmpty() ? getClass().getName() : n);
    }

    /** Fills the builder with the whole HUD; called when it is shown. */
    protected abstract void build(UICommandBuilder ui);

    /** Applies the commands while the HUD is shown; prints "hud updated: key" when the client's view changed. */
    protected void update(boolean clear, UICommandBuilder ui) {
        HudManager m = manager;
        if (m != null && state.apply(ui, null, clear)) Out.say(m.who(), "hud updated: " + shownKey);
    }

    public PlayerRef getPlayerRef() { return playerRef; }
}
