/* Replacement of the core plug-in (not part of the plug-in): callbacks for citizen interactions and dialogs. */
package com.draterel.core.citizen;

import com.hypixel.hytale.server.core.entity.entities.Player;

public interface CitizenListener {
    default void onCitizenInteract(Player player, String citizenId) {}

    default void onDialogChoice(Player player, String dialogId, int choiceIndex, String choiceText) {}

    default void onDialogComplete(Player player, String dialogId) {}

    default void onDialogInput(Player player, String dialogId, String input) {}
}
