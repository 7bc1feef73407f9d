/* Replacement of the core plug-in (not part of the plug-in): plain stand-in of core's citizen admin page. */
package com.draterel.core.citizen;

import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.admin.NpcTab;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

public class CitizenAdminPage extends CustomUIPage {
    private final PlayerRef viewer;
    private String citizenId;
    private NpcTab tab = NpcTab.GENERAL;

    public CitizenAdminPage(CorePlugin core, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction);
        this.viewer = playerRef;
    }

    /** Opens on the given citizen and tab; {@code extra} is unused here. */
    public CitizenAdminPage returnedTo(String citizenId, NpcTab tab, Object extra) {
        this.citizenId = citizenId;
        if (tab != null) this.tab = tab;
        return this;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store) {
        Out.say(viewer.getUuid(), "core citizen admin: " + (citizenId == null ? "list" : citizenId) + " [" + tab + "]");
    }
}
