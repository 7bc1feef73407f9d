/* Stand-in for the game server API (not part of the plug-in): the key/value data an event binding sends.
 * A key starting with '@' holds a selector (e.g. "#Search.Value") whose client value is sent instead. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public EventData() {}

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    Map<String, String> copy() { return Collections.unmodifiableMap(new LinkedHashMap<>(entries)); }

    @Override
    public String toString() { return entries.toString(); }
}
