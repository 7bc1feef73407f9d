/*
 * Replacement of the core plug-in (not part of the plug-in): vertical toast slots per player,
 * shared by plug-ins, so that toasts of different owners stack instead of overlapping.
 */
package com.draterel.core.api;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ToastLane {
    private static final ToastLane SHARED = new ToastLane();

    private record Claim(int top, int height, long until) {}

    private final Map<UUID, Map<String, Claim>> lanes = new ConcurrentHashMap<>();

    public static ToastLane shared() { return SHARED; }

    /** Claims a slot of the given height until now + durationMs; returns its top offset below the active claims. */
    public synchronized int claim(UUID player, String owner, int height, long durationMs, long nowMs) {
        Map<String, Claim> lane = lanes.computeIfAbsent(player, k -> new LinkedHashMap<>());
        lane.remove(owner);
        lane.values().removeIf(c -> c.until() <= nowMs);
        int top = 0;
        for (Claim c : lane.values()) top = Math.max(top, c.top() + c.height());
        lane.put(owner, new Claim(top, height, nowMs + durationMs));
        return top;
    }

    public synchronized void release(UUID player, String owner) {
        Map<String, Claim> lane = lanes.get(player);
        if (lane != null) lane.remove(owner);
    }

    /** Anchor for a toast row at the given top offset. */
    public static Anchor rowAnchor(int top, int height) {
        Anchor a = new Anchor();
        a.setTop(Value.of(top));
        a.setHeight(Value.of(height));
        return a;
    }
}
