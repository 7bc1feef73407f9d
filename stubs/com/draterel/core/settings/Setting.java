/* Replacement of the core plug-in (not part of the plug-in): one row of a settings group (common supertype of the row kinds). */
package com.draterel.core.settings;

import java.util.UUID;

public sealed interface Setting permits ToggleSetting, ChoiceSetting {
    String id();

    SettingText name();

    /** The player's current value as text ("true"/"false" or an option id). */
    String current(UUID player);

    /** Sets the player's value from text, as the menu would. */
    void change(UUID player, String value);
}
