/* Replacement of the core plug-in (not part of the plug-in): answers dialog conditions of the types it handles. */
package com.draterel.core.dialog;

import com.hypixel.hytale.server.core.entity.entities.Player;

public interface DialogConditionProvider {
    boolean handles(String conditionType);

    /** The result already includes the negation. */
    boolean evaluate(Player player, String type, String value, boolean negate);
}
