/*
 * Replacement of the core plug-in (not part of the plug-in): core's static facade -- debug and
 * showcase flags, the optional MySQL storage hook, and the listener, opener and hook registries.
 */
package com.draterel.core.api;

import com.draterel.core.storage.PlayerDataStorage;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class CoreAPI {
    /** Called when a player's language changes. */
    @FunctionalInterface
    public interface LanguageChangeListener {
        void onLanguageChange(PlayerRef playerRef, UUID playerId);
    }

    private static volatile boolean debug;
    private static volatile boolean showcaseMode;
    private static final List<LanguageChangeListener> LANGUAGE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, PageOpener> NPC_PAGE_OPENERS = new ConcurrentHashMap<>();
    private static final Map<String, BiConsumer<Player, PlayerRef>> SHOWCASE_RESET_HOOKS = new ConcurrentHashMap<>();

    private CoreAPI() {}

    public static boolean isDebug() { return debug; }

    /** For the console and tests. */
    public static void setDebug(boolean on) { debug = on; }

    public static boolean isShowcaseMode() { return showcaseMode; }

    /** For the console and tests. */
    public static void setShowcaseMode(boolean on) { showcaseMode = on; }

    /** In showcase mode, players without the bypass permission see no other players' data. */
    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        return showcaseMode && playerRef != null && !playerRef.hasPermission("core.showcase.bypass", false);
    }

    /** True (and a chat line) when showcase mode blocks a write by this player. */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isShowcaseBlocked(playerRef)) return false;
        playerRef.sendMessage(Message.raw("Showcase mode: changes are disabled."));
        return true;
    }

    /** Core's dialog editor is not part of this replacement. */
    public static boolean isDialogEditorAvailable() { return false; }

    public static boolean openDialogEditor(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                           Store<EntityStore> store, String citizenId, List<String> lines,
                                           Runnable back) {
        return false;
    }

    /** The server's MySQL storage; null means file storage. */
    public static PlayerDataStorage getMySQLStorage() { return null; }

    public static void addLanguageChangeListener(LanguageChangeListener listener) {
        if (listener != null) LANGUAGE_LISTENERS.add(listener);
    }

    public static void removeLanguageChangeListener(LanguageChangeListener listener) { LANGUAGE_LISTENERS.remove(listener); }

    /** Tells every language listener that this player's language changed. */
    public static void fireLanguageChange(PlayerRef playerRef, UUID playerId) {
        for (LanguageChangeListener l : LANGUAGE_LISTENERS) l.onLanguageChange(playerRef, playerId);
    }

    public static void registerNpcPageOpener(String id, PageOpener opener) { NPC_PAGE_OPENERS.put(id, opener); }

    /** Opens an NPC page registered under id; false when none is. */
    public static boolean openNpcPage(String id, Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                      Store<EntityStore> store) {
        PageOpener opener = NPC_PAGE_OPENERS.get(id);
        if (opener == null) return false;
        opener.open(player, playerRef, ref, store);
        return true;
    }

    public static void registerShowcaseResetHook(String name, BiConsumer<Player, PlayerRef> hook) {
        SHOWCASE_RESET_HOOKS.put(name, hook);
    }

    /** Runs every showcase reset hook for the player. */
    public static void resetShowcasePlayer(Player player, PlayerRef playerRef) {
        for (BiConsumer<Player, PlayerRef> hook : SHOWCASE_RESET_HOOKS.values()) hook.accept(player, playerRef);
    }
}
