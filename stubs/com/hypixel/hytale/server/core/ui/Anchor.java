/* Stand-in for the game server API (not part of the plug-in): size and position of a UI element. */
package com.hypixel.hytale.server.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public class Anchor {
    private final Map<String, Value<Integer>> parts = new LinkedHashMap<>();

    public void setWidth(Value<Integer> v) { parts.put("width", v); }

    public void setHeight(Value<Integer> v) { parts.put("height", v); }

    public void setLeft(Value<Integer> v) { parts.put("left", v); }

    public void setTop(Value<Integer> v) { parts.put("top", v); }

    public void setRight(Value<Integer> v) { parts.put("right", v); }

    public void setBottom(Value<Integer> v) { parts.put("bottom", v); }

    @Override
    public String toString() { return "Anchor" + parts; }
}
