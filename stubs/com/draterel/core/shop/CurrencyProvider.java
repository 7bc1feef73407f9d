/* Replacement of the core plug-in (not part of the plug-in): a currency a mod offers to core's shops. */
package com.draterel.core.shop;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public interface CurrencyProvider {
    /** E.g. "quest_tokens". */
    String getId();

    String getDisplayName(PlayerRef viewer);

    long getBalance(Player player);

    boolean withdraw(Player player, long amount);

    boolean deposit(Player player, long amount);
}
