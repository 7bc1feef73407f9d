/* Replacement of the core plug-in (not part of the plug-in): the shared per-player settings menu;
 * sections are kept in order, and the menu itself is a stand-in that prints one line.
 */
package com.draterel.core.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KsSettings {
    private static final Map<String, SettingsSection> SECTIONS = new ConcurrentHashMap<>();

    private KsSettings() {}

    public static void register(SettingsSection section) { SECTIONS.put(section.id(), section); }

    public static void unregister(String sectionId) { SECTIONS.remove(sectionId); }

    /** The registered sections by order (for core's menu and tests). */
    public static List<SettingsSection> getSections() {
        List<SettingsSection> out = new ArrayList<>(SECTIONS.values());
        out.sort(Comparator.comparingInt(SettingsSection::order));
        return out;
    }

    public static void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, String page) {
        Out.say(playerRef.getUuid(), "settings menu opened: " + page);
    }
}
