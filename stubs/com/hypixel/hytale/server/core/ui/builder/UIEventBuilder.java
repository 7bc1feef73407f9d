/* Stand-in for the game server API (not part of the plug-in): records event bindings (type, selector, data). */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UIEventBuilder {

    /** The data is copied when bound, so a later append to the same EventData does not change it. */
    record Binding(CustomUIEventBindingType type, String selector, Map<String, String> data, boolean locksInterface) {}

    final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder() {}

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data) {
        addEventBinding(type, selector, data, true);
    }

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data == null ? Map.of() : data.copy(), locksInterface));
    }

    @Override
    public String toString() { return "UIEventBuilder(" + bindings.size() + " bindings)"; }
}
