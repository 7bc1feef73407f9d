/* Replacement of the core plug-in (not part of the plug-in): who a dialog action runs for; any part may be null. */
package com.draterel.core.dialog.action;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

public record DialogActionContext(Player player, PlayerRef playerRef, UUID playerId, String language) {}
