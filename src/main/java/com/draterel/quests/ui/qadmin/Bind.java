package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * Event-binding helpers for the quest console.
 *
 * <p>Every interactive control on the Quest Admin surface carries a single
 * {@code Action} string naming the tab and the verb —
 * {@code tabId + ":" + verb}. The {@link #input} and {@link #enter} bindings
 * also carry {@code @Val}, the field's live value.
 */
public final class Bind {

    private Bind() {}

    /** {@code tabId + ":" + verb} — the {@code Action} value routed to a tab. */
    public static String action(String tabId, String verb) {
        // For example, action("quests", "back") gives "quests:back".
        return tabId + ":" + verb;
    }

    /** Bind a {@code Button} click to {@code action}. */
    public static void click(UIEventBuilder ev,
                             String selector,
                             String action) {
        ev.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action), false);
    }

    /** Bind a component to {@code action} fired on every change of {@code selector.Value}.
     *  {@code @Val} is the field's live value. */
    public static void input(UIEventBuilder ev,
                             String selector,
                             String action) {
        // "@Val" names the field's own value path, for example "#Name.Value", so selector must
        // point at the input itself.
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                EventData.of("Action", action)
                        .append("@Val", selector + ".Value"), false);
    }

    /** Bind a {@code TextField} to {@code action} fired on Enter ({@code Validating}). */
    public static void enter(UIEventBuilder ev,
                             String selector,
                             String action) {
        // Validating fires only on Enter, unlike input(), which fires on every change.
        ev.addEventBinding(CustomUIEventBindingType.Validating, selector,
                EventData.of("Action", action)
                        .append("@Val", selector + ".Value"), false);
    }
}
