/* Stand-in for the game server API (not part of the plug-in): the custom HUDs a player sees, by key. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.Out;

import java.util.LinkedHashMap;
import java.util.Map;

public class HudManager {
    private final Player player;
    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>(); // guarded by this

    public HudManager(Player player) {
        this.player = player;
    }

    /** Shows the HUD under the key (replacing the one there) and builds it; null hides the key. */
    public void setCustomHud(String key, CustomUIHud hud) {
        if (hud == null) {
            hideCustomHud(key);
            return;
        }
        CustomUIHud old;
        synchronized (this) {
            old = huds.put(key, hud);
        }
        if (old != null && old != hud) old.manager = null;
        hud.shownKey = key;
        hud.manager = this;
        hud.state.reset();
        UICommandBuilder ui = new UICommandBuilder();
        try {
            hud.build(ui);
        } catch (RuntimeException e) {
            synchronized (this) {
                huds.remove(key, hud);
            }
            hud.manager = null;
            throw e;
        }
        hud.state.apply(ui, null, false);
        Out.say(who(), "hud shown: " + key + " (" + name(hud) + ")");
    }

    public void hideCustomHud(String key) {
        CustomUIHud hud;
        synchronized (this) {
            hud = huds.remove(key);
        }
        if (hud == null) return;
        hud.manager = null;
        Out.say(who(), "hud hidden: " + key);
    }

    public synchronized CustomUIHud getCustomHud(String key) {
        return huds.get(key);
    }

    /** Stand-in member: every shown HUD with its documents, values and bindings. */
    public String describe() {
        Map<String, CustomUIHud> shown;
        synchronized (this) {
            shown = new LinkedHashMap<>(huds);
        }
        if (shown.isEmpty()) return "no hud shown\n";
        StringBuilder sb = new StringBuilder();
        shown.forEach((key, hud) -> sb.append("hud ").append(key).append(" (").append(name(hud)).append(")\n")
                .append(hud.state.describe()));
        return sb.toString();
    }

    String who() {
        PlayerRef ref = player.getPlayerRef();
        return ref == null ? "?" : ref.getUsername();
    }

    private static String name(CustomUIHud hud) {
        String n = hud.getClass().getSimpleName();
        return n.isEmpty() ? hud.getClass().getName() : n;
    }
}
