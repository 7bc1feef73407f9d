package com.draterel.quests.hud;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * ProximityToast placeholder when there are no nearby quests.
 * Empty container for CustomUIHud system.
 */
public class EmptyProximityToastHud extends CustomUIHud {

    public EmptyProximityToastHud(final PlayerRef playerRef) {
        super(playerRef);
        // No commands sent - empty container
    }

    /**
     * Appends only the empty layout file and sets no values, so showing this HUD fills the toast
     * slot without any content.
     */
    @Override
    protected void build(@Nonnull final UICommandBuilder ui) {
        // Load empty ProximityToast container - no items added
        ui.append("Hud/Quests/EmptyProximityToast.ui");
    }
}
