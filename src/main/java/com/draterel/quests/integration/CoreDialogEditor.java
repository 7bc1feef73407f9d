package com.draterel.quests.integration;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.api.CoreAPI;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links Quests to Core's shared dialog editor (Core 2.9.2
 * {@code CoreAPI.openDialogEditor}). Same {@link LinkageError} guard as
 * {@link CoreDialogHooks}: an older Core lacks the method, and a hard link
 * would fail with a linkage error; here the calls simply report
 * {@code false} and the failure is logged once.
 */
public final class CoreDialogEditor {

    private static final Logger LOGGER = Logger.getLogger("DrateRel QuestBook");
    /**
     * Shared by available and open, so an old Core is logged once in total.
     */
    private static final AtomicBoolean OLD_CORE_LOGGED = new AtomicBoolean();

    private CoreDialogEditor() {
    }

    /** Whether Core provides the 2.9.2 API and its shared editor is available. */
    public static boolean available() {
        try {
            // On a Core without the 2.9.2 methods, the call inside Core292 throws a LinkageError,
            // which is caught here.
            return Core292.available();
        } catch (LinkageError e) {
            oldCore(e);
            return false;
        }
    }

    /**
     * Open the shared editor for one NPC, with {@code back} as the return action.
     *
     * @return {@code true} when the editor opened
     */
    public static boolean open(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                               Store<EntityStore> store, String citizenId, Runnable back) {
        try {
            return Core292.open(player, playerRef, ref, store, citizenId, back);
        } catch (LinkageError e) {
            oldCore(e);
            return false;
        }
    }

    /**
     * compareAndSet lets only the first failure log, even with concurrent callers.
     */
    private static void oldCore(LinkageError e) {
        if (OLD_CORE_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("NPC profile window: no link to Core's dialog editor, Core lacks its 2.9.2 API (" + e + ")");
            LOGGER.log(Level.FINE, "Core dialog editor link failed", e);
        }
    }

    /** Core 2.9.2 links, resolved only when first called. */
    private static final class Core292 {
        static boolean available() {
            return CoreAPI.isDialogEditorAvailable();
        }

        static boolean open(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                            Store<EntityStore> store, String citizenId, Runnable back) {
            // No preset lines are passed; the editor gets only the NPC and the back action.
            return CoreAPI.openDialogEditor(player, playerRef, ref, store, citizenId,
                    /* lines = */ null, back);
        }
    }
}
