/* Stand-in for the game server API (not part of the plug-in): a text shown by the client (here always plain). */
package com.hypixel.hytale.server.core.ui;

public final class LocalizableString {
    private final String text;

    private LocalizableString(String text) { this.text = text; }

    public static LocalizableString fromString(String text) { return new LocalizableString(text); }

    @Override
    public String toString() { return String.valueOf(text); }
}
