/*
 * Replacement of the core plug-in (not part of the plug-in): core's mod menu / admin hub registry --
 * menu entries, language listeners, config providers, reload handlers and the NPC profile editor
 * callback. Core's own admin hub screen is a stand-in that prints one line.
 */
package com.draterel.core.registry;

import com.draterel.core.api.PageOpener;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Out;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ModMenuRegistry {
    /** One entry of the mod menu; open shows the mod's admin page. */
    public record ModMenuEntry(String id, String name, String description, String version, String icon, PageOpener open) {}

    @FunctionalInterface
    public interface NpcProfileEditorCallback {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, String npcId);
    }

    @FunctionalInterface
    public interface NpcProfileEditorBackCallback {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, String npcId,
                  Runnable back);
    }

    private record Owned<T>(String owner, String name, T value) {}

    private static final Map<String, ModMenuEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final List<Owned<Consumer<String>>> LANGUAGE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ConfigProvider> CONFIG_PROVIDERS = new CopyOnWriteArrayList<>();
    private static final List<Owned<Supplier<String>>> RELOAD_HANDLERS = new CopyOnWriteArrayList<>();
    private static volatile NpcProfileEditorBackCallback npcProfileEditor;

    private ModMenuRegistry() {}

    public static void register(ModMenuEntry entry) { ENTRIES.put(entry.id(), entry); }

    public static List<ModMenuEntry> getEntries() { return new ArrayList<>(ENTRIES.values()); }

    public static void addLanguageChangeListener(String menuId, Consumer<String> listener) {
        LANGUAGE_LISTENERS.add(new Owned<>(menuId, menuId, listener));
    }

    /** The server language changed: every language listener is told. */
    public static void notifyLanguageChange(String lang) {
        for (Owned<Consumer<String>> l : LANGUAGE_LISTENERS) l.value().accept(lang);
    }

    public static void addConfigProvider(ConfigProvider provider) { if (provider != null) CONFIG_PROVIDERS.add(provider); }

    public static List<ConfigProvider> getConfigProviders() { return new ArrayList<>(CONFIG_PROVIDERS); }

    /** The handler returns a short result text (or null). */
    public static void addReloadHandler(String id, String name, Supplier<String> handler) {
        RELOAD_HANDLERS.add(new Owned<>(id, name, handler));
    }

    /** Runs the reload handlers of a mod (all mods when id is null); returns their result texts. */
    public static List<String> reload(String id) {
        List<String> out = new ArrayList<>();
        for (Owned<Supplier<String>> h : RELOAD_HANDLERS) {
            if (id == null || id.equals(h.owner())) out.add(h.name() + ": " + h.value().get());
        }
        return out;
    }

    /** Removes everything registered under a mod or menu id. */
    public static void unregisterAll(String id) {
        ENTRIES.remove(id);
        LANGUAGE_LISTENERS.removeIf(l -> id.equals(l.owner()));
        CONFIG_PROVIDERS.removeIf(p -> id.equals(p.id()));
        RELOAD_HANDLERS.removeIf(h -> id.equals(h.owner()));
    }

    public static void setNpcProfileEditorCallback(NpcProfileEditorCallback callback) {
        npcProfileEditor = callback == null ? null
                : (player, playerRef, ref, store, npcId, back) -> callback.open(player, playerRef, ref, store, npcId);
    }

    public static void setNpcProfileEditorCallback(NpcProfileEditorBackCallback callback) { npcProfileEditor = callback; }

    /** Opens the NPC profile editor a mod installed; false when none is. */
    public static boolean openNpcProfileEditor(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                               Store<EntityStore> store, String npcId, Runnable back) {
        NpcProfileEditorBackCallback cb = npcProfileEditor;
        if (cb == null) return false;
        cb.open(player, playerRef, ref, store, npcId, back);
        return true;
    }

    /** Core's admin hub (a stand-in): prints the menu entries. */
    public static void openCoreAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        Out.say(playerRef.getUuid(), "core admin menu: " + ENTRIES.keySet());
    }

    /** Opens a mod's admin page from the menu, as a click on its entry would. */
    public static boolean openEntry(String id, Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                    Store<EntityStore> store) {
        ModMenuEntry e = ENTRIES.get(id);
        if (e == null) return false;
        e.open().open(player, playerRef, ref, store);
        return true;
    }
}
