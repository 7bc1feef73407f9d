/* Stand-in for the game server API (not part of the plug-in): records UI commands (append a document, clear,
 * set a value) in order; a page or HUD applies them to its client state (see UiState). */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {

    enum Kind { APPEND, CLEAR, SET }

    /** selector is null for a document appended at the root; text is the path or the rendered value. */
    record Command(Kind kind, String selector, String text) {}

    final List<Command> commands = new ArrayList<>();

    public UICommandBuilder() {}

    /** Appends a document at the root; a document missing from the class path is reported and throws. */
    public void append(String uiPath) {
        commands.add(new Command(Kind.APPEND, null, UiState.requireDocument(uiPath)));
    }

    /** Appends a document as children of the element the selector names. */
    public void append(String selector, String uiPath) {
        commands.add(new Command(Kind.APPEND, selector, UiState.requireDocument(uiPath)));
    }

    /** Removes the children of the element the selector names. */
    public void clear(String selector) {
        commands.add(new Command(Kind.CLEAR, selector, null));
    }

    public void set(String selector, String value) { put(selector, value); }

    public void set(String selector, boolean value) { put(selector, String.valueOf(value)); }

    public void set(String selector, int value) { put(selector, String.valueOf(value)); }

    public void set(String selector, Message value) { put(selector, String.valueOf(value)); }

    public void set(String selector, List<DropdownEntryInfo> entries) { put(selector, String.valueOf(entries)); }

    /** Sets an object property (an Anchor or PatchStyle); kept as its short text. */
    public void setObject(String selector, Object value) { put(selector, String.valueOf(value)); }

    private void put(String selector, String value) {
        commands.add(new Command(Kind.SET, selector, value));
    }

    @Override
    public String toString() { return "UICommandBuilder(" + commands.size() + " commands)"; }
}
