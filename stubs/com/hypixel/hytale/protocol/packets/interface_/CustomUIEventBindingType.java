/* Stand-in for the game server API (not part of the plug-in): what a UI event binding reacts to. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    /** A click on a button. */
    Activating,
    /** A changed input value (text field, checkbox, slider, dropdown). */
    ValueChanged,
    /** Enter in a text field. */
    Validating
}
