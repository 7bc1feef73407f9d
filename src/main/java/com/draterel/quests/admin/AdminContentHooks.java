package com.draterel.quests.admin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Content-side extension points for the admin console: listeners react to
 * saves that renamed or deleted content, and a provider supplies per-id
 * player counts. Separate from {@link AdminChecks} (which feeds findings
 * <em>into</em> validation).
 */
public final class AdminContentHooks {

    /** Notified after a save that renamed or deleted content. */
    @FunctionalInterface
    public interface SaveListener {
        /**
         * @param renamed renames applied (old id -> new id)
         * @param deleted ids deleted in this save
         * @param adminName name of the admin who saved
         */
        void saved(Map<String, String> renamed, List<String> deleted, String adminName);
    }

    /** Supplies the player counts for an object id. */
    @FunctionalInterface
    public interface PlayerCountProvider {
        /** Returns the counts for an object id. */
        References.PlayerCounts count(String id);
    }

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");
    /**
     * Copy-on-write lets listeners be added or removed while fireSaved iterates; a running fire
     * sees the list as it was when it started. The same listener added twice is called twice.
     */
    private static final List<SaveListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a provider set on one thread is seen by others. Null clears it.
     */
    private static volatile PlayerCountProvider playerCounts;

    private AdminContentHooks() {
    }

    /** Registers a save listener. */
    public static void addSaveListener(SaveListener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    /** Removes a previously registered save listener (no-op if absent). */
    public static void removeSaveListener(SaveListener listener) {
        LISTENERS.remove(listener);
    }

    /** Sets the provider for per-id player counts. */
    public static void setPlayerCountProvider(PlayerCountProvider provider) {
        playerCounts = provider;
    }

    /** The registered provider for per-id player counts, or null. */
    static PlayerCountProvider playerCountProvider() {
        return playerCounts;
    }

    /** Fires every save listener unless nothing was renamed or deleted, isolating failures. */
    static void fireSaved(Map<String, String> renamed, List<String> deleted, String adminName) {
        // Both arguments must be non-null. A save that neither renamed nor deleted anything
        // notifies no one.
        if (renamed.isEmpty() && deleted.isEmpty()) return;
        for (SaveListener l : LISTENERS) {
            try {
                // Each listener gets its own immutable copies, so a listener cannot change what
                // later listeners receive. A null key, value or element makes copyOf throw, and
                // that is logged like a listener failure.
                l.saved(Map.copyOf(renamed), List.copyOf(deleted), adminName);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Admin save listener failed", e);
            }
        }
    }
}
