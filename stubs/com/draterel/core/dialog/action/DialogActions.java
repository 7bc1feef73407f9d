/* Replacement of the core plug-in (not part of the plug-in): registry of dialog action types and of
 * windows that a dialog can open (the built-in action type "window" opens one by id).
 */
package com.draterel.core.dialog.action;

import com.draterel.core.api.PageOpener;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class DialogActions {
    /** A window a dialog can open. */
    public record Window(String id, String owner, Function<String, String> label, PageOpener opener) {}

    private static final Map<String, DialogActionType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Window> WINDOWS = new ConcurrentHashMap<>();

    static {
        register(new DialogActionType() {
            @Override public String id() { return "window"; }
            @Override public String owner() { return "core"; }
            @Override public Kind kind() { return Kind.WINDOW; }
            @Override public String label(String lang) { return "Open window"; }
            @Override public String validate(String value, String lang) {
                return WINDOWS.containsKey(value) ? null : "Unknown window: " + value;
            }
            @Override public boolean run(DialogActionContext ctx, String value) {
                if (ctx.playerRef() == null) return false;
                Ref<EntityStore> ref = ctx.playerRef().getReference();
                return openWindow(value, ctx.player(), ctx.playerRef(), ref, ref != null ? ref.getStore() : null);
            }
        });
    }

    private DialogActions() {}

    public static void register(DialogActionType type) { TYPES.put(type.id(), type); }

    public static DialogActionType get(String id) { return id == null ? null : TYPES.get(id); }

    public static Collection<DialogActionType> all() { return Collections.unmodifiableCollection(TYPES.values()); }

    public static void registerWindow(String windowId, String owner, Function<String, String> label, PageOpener opener) {
        WINDOWS.put(windowId, new Window(windowId, owner, label, opener));
    }

    public static Collection<Window> windows() { return Collections.unmodifiableCollection(WINDOWS.values()); }

    /** Opens a registered window; false when there is none by that id. */
    public static boolean openWindow(String windowId, Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                     Store<EntityStore> store) {
        Window w = windowId == null ? null : WINDOWS.get(windowId);
        if (w == null) return false;
        w.opener().open(player, playerRef, ref, store);
        return true;
    }

    /** Removes every action type and window of an owner. */
    public static void unregisterOwner(String owner) {
        TYPES.values().removeIf(t -> owner.equals(t.owner()));
        WINDOWS.values().removeIf(w -> owner.equals(w.owner()));
    }
}
