/*
 * Keeps one quest tracker HUD per player mounted and up to date, and shows short toasts when an
 * active quest newly has all its objectives met. Callers only add players to the dirty set or
 * queue toasts. A single ticker thread decides each second which players need an update and hands
 * that work to the player's world thread. There the HUD is re-mounted if it was dropped, ready
 * quests are compared with the last pass, the toast queue advances, and the HUD is pushed. The
 * maps are concurrent because they are touched from the ticker, the world threads and the callers.
 */
package com.draterel.quests.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.draterel.core.api.ToastLane;
import com.draterel.core.registry.HudVisibilityService;
import com.draterel.core.util.HudBridge;
import com.draterel.core.util.HudRemountGuard;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.QuestFacts;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Shows the quest tracker HUD and keeps it updated around objective changes.
 * A one-second ticker decides which trackers need an update; the HUD update itself
 * runs inside the player's world-thread task. Cards also refresh every 30 seconds
 * and, while distance is visible, every two seconds.
 */
public class QuestTrackerManager {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Quests");
    private static final long TICK_MS = 1000;
    /**
     * Each toast stays for this long, and the same length is passed to the ToastLane claim.
     */
    private static final long TOAST_MS = 4000;
    private static final String TOAST_OWNER = "quests";
    /**
     * Once this many toasts are waiting, each new toast drops the oldest one.
     */
    private static final int MAX_QUEUED_TOASTS = 5;
    /** Periodic full refresh interval. */
    private static final long PERIODIC_MS = 30_000;
    /** Refresh interval while the tracker shows a distance. */
    private static final long DISTANCE_MS = 2_000;

    private final QuestPlugin plugin;
    /**
     * A player counts as tracked only while they have an entry here; refreshHud and the ticker
     * skip anyone else.
     */
    private final Map<UUID, QuestTrackerHud> huds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> playerRefs = new ConcurrentHashMap<>();
    /**
     * Players whose tracker should be pushed on the next tick; tick consumes each flag with
     * remove.
     */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /** Per-player ready-set of the previous pass, for the one-shot ready toast. */
    private final Map<UUID, Set<String>> knownReady = new ConcurrentHashMap<>();
    /**
     * Pending toasts per player; each deque is locked on itself because the ticker reads it while
     * world threads change it.
     */
    private final Map<UUID, Deque<QuestTrackerHud.Toast>> queues = new ConcurrentHashMap<>();
    /**
     * Time at which the toast now on screen expires; no entry means no toast is showing.
     */
    private final Map<UUID, Long> toastUntil = new ConcurrentHashMap<>();
    /** Per-player timestamp of the last real HUD refresh, for the periodic heartbeat. */
    private final Map<UUID, Long> lastRefresh = new ConcurrentHashMap<>();

    /**
     * Runs on a single daemon thread, so tick passes never overlap and the thread does not keep
     * the JVM alive.
     */
    private final ScheduledExecutorService ticker;
    /** Listener reference kept for removal at shutdown. */
    private HudVisibilityService.HudVisibilityListener mapListener;

    public QuestTrackerManager(QuestPlugin plugin) {
        this.plugin = plugin;

        // Opening or closing the map updates the tracker's map-open state.
        try {
            // The listener ignores players without a tracker and marks the rest dirty so the next
            // tick pushes the new map state.
            HudVisibilityService.HudVisibilityListener listener = (player, playerId, mapOpen) -> {
                QuestTrackerHud hud = huds.get(playerId);
                if (hud == null) return;
                hud.setMapOpen(mapOpen);
                dirty.add(playerId);
            };
            HudVisibilityService.addListener(listener);
            mapListener = listener;
        } catch (NoClassDefFoundError e) {
            LOGGER.fine("HudVisibilityService not available - the tracker stays visible with the map open");
        }
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "KS-Quests-Tracker");
            t.setDaemon(true);
            return t;
        });
        ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Shows (builds) the tracker HUD for a player; a repeated call just marks it dirty. */
    public void showHud(Player player, PlayerRef playerRef) {
        UUID id = playerRef.getUuid();
        playerRefs.put(id, playerRef);

        // A player who already has a tracker is not rebuilt; the next tick just pushes a fresh
        // snapshot.
        if (huds.containsKey(id)) {
            dirty.add(id);
            return;
        }

        World world = player.getWorld();
        if (world == null) return;
        world.execute(() -> {
            try {
                // Checked again on the world thread because two showHud calls can both pass the
                // earlier check before either task runs; the second task then finds the HUD and
                // returns.
                if (player.wasRemoved() || huds.containsKey(id)) return;
                QuestTrackerHud hud = new QuestTrackerHud(playerRef, plugin);
                hud.setMapOpen(isMapOpen(id));
                HudBridge.setHud(player, playerRef, hud, "ks.quests.tracker", 50);
                // The HUD is registered only after setHud succeeds, so a failed mount leaves the
                // player untracked.
                huds.put(id, hud);
                // Sets the baseline of quests that are already ready, so they do not toast the
                // first time detectReady runs.
                knownReady.put(id, readySet(player, id));
            } catch (RuntimeException e) {
                LOGGER.warning("Failed to show the quest tracker for " + playerRef.getUsername() + ": " + e.getMessage());
            }
        });
    }

    public void hideHud(UUID playerId) {
        // All state is cleared before the early return, so even a half-shown player leaves nothing
        // behind; a tick task that is already queued sees the HUD gone and does nothing.
        QuestTrackerHud hud = huds.remove(playerId);
        PlayerRef ref = playerRefs.remove(playerId);
        dirty.remove(playerId);
        knownReady.remove(playerId);
        queues.remove(playerId);
        toastUntil.remove(playerId);
        lastRefresh.remove(playerId);
        if (hud == null || ref == null) return;
        Player player = plugin.getPlayer(playerId);
        World world = player != null ? player.getWorld() : null;
        if (world == null) return;
        // The outer catch covers scheduling on the world failing; the inner one covers the removal
        // itself failing.
        try {
            world.execute(() -> {
                try {
                    HudBridge.hideHud(player, ref, "ks.quests.tracker");
                } catch (RuntimeException e) {
                    LOGGER.fine("Quest tracker removal failed: " + e.getMessage());
                }
            });
        } catch (RuntimeException e) {
            LOGGER.fine("Quest tracker removal not scheduled: " + e.getMessage());
        }
    }

    /** Reconcile and repaint the tracker after relevant quest state changes. */
    public void refreshHud(UUID playerId) {
        if (huds.containsKey(playerId)) dirty.add(playerId);
    }

    public void refreshHud(Player player) {
        refreshHud(player.getUuid());
    }

    /** Same as {@link #refreshHud(UUID)}; the HUD is not rebuilt. */
    public void recreateHud(UUID playerId) {
        refreshHud(playerId);
    }

    public boolean hasHud(UUID playerId) {
        return huds.containsKey(playerId);
    }

    public QuestTrackerHud getHud(UUID playerId) {
        return huds.get(playerId);
    }

    public void shutdown() {
        ticker.shutdownNow();
        if (mapListener != null) {
            try {
                HudVisibilityService.removeListener(mapListener);
            } catch (NoClassDefFoundError e) {
                LOGGER.fine("HudVisibilityService gone before the quest tracker shut down");
            }
            mapListener = null;
        }
        huds.clear();
        playerRefs.clear();
        dirty.clear();
        knownReady.clear();
        queues.clear();
        toastUntil.clear();
        lastRefresh.clear();
        LOGGER.info("Quest Tracker Manager shutdown complete");
    }

    /** Periodic re-sync: expires toasts and pushes changed or due tracker snapshots. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, QuestTrackerHud> entry : huds.entrySet()) {
            UUID id = entry.getKey();
            QuestTrackerHud hud = entry.getValue();
            try {
                Player player = plugin.getPlayer(id);
                World world = player != null ? player.getWorld() : null;
                if (world == null || player.wasRemoved()) continue;

                boolean changed = dirty.remove(id);
                Long until = toastUntil.get(id);
                // A toast is due when the one on screen has expired, or when nothing is showing
                // and a toast is waiting.
                boolean toastDue = (until != null && now >= until)
                        || (until == null && hasQueued(id));
                long period = hud.showsDistance() ? DISTANCE_MS : PERIODIC_MS;
                // The missing-entry default of 0 makes the first tick always push. Worked example:
                // a distance is visible and the last push was at 10,000 ms. At 11,500 ms the gap
                // of 1,500 is under 2,000, so the player is skipped; at 12,000 ms the push
                // happens.
                if (!changed && !toastDue && now - lastRefresh.getOrDefault(id, 0L) < period) continue;
                // The time is recorded before the world task runs, so a slow world thread does not
                // get the same push scheduled again each second.
                lastRefresh.put(id, now);
                world.execute(() -> {
                    // Compared by identity, so a task queued before the HUD was hidden or replaced
                    // does nothing.
                    if (huds.get(id) != hud || player.wasRemoved()) return;
                    try {
                        // Restore the tracker if the host dropped it before pushing the update.
                        ensureMounted(player, hud);
                        detectReady(player, id);
                        advanceToast(id, hud, System.currentTimeMillis());
                        // If push reports failure, the player is marked dirty again and the push
                        // is retried on the next tick.
                        if (!hud.push()) dirty.add(id);
                    } catch (RuntimeException e) {
                        LOGGER.fine("Quest tracker refresh failed for " + id + ": " + e.getMessage());
                    }
                });
            } catch (RuntimeException e) {
                LOGGER.fine("Quest tracker tick failed for " + id + ": " + e.getMessage());
            }
        }
    }

    /** Re-mounts the tracker surface if the host dropped it. */
    private void ensureMounted(Player player, QuestTrackerHud hud) {
        try {
            if (!HudRemountGuard.isMissing(player, "ks.quests.tracker")) return;
            hud.setMapOpen(isMapOpen(player.getPlayerRef().getUuid()));
            HudBridge.setHud(player, player.getPlayerRef(), hud, "ks.quests.tracker", 50);
            LOGGER.fine("Quest tracker re-mounted for " + player.getPlayerRef().getUsername());
        } catch (NoClassDefFoundError | RuntimeException e) {
            LOGGER.fine("Quest tracker re-mount check failed: " + e.getMessage());
        }
    }

    /**
     * LinkageError includes NoClassDefFoundError; without the visibility service the map is
     * treated as closed.
     */
    private static boolean isMapOpen(UUID playerId) {
        try {
            return HudVisibilityService.isMapOpen(playerId);
        } catch (LinkageError e) {
            return false;
        }
    }

    // ========== Objective-complete toasts ==========

    /** Fires one complete-toast per quest that newly entered the ready state; runs on the world thread. */
    private void detectReady(Player player, UUID id) {
        Set<String> now = readySet(player, id);
        Set<String> before = knownReady.put(id, now);
        if (before == null) return; // first sight: establish the baseline, no toasts
        PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
        // The baseline has already been updated, so turning toasts on later does not replay quests
        // that became ready while they were off.
        if (data == null || !data.getHudSettings().isShowToasts()) return;
        PlayerRef ref = playerRefs.get(id);
        for (String questId : now) {
            if (before.contains(questId)) continue;
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(questId);
            // Quests with no definition, or players with no stored ref, get no toast.
            if (def != null && ref != null) KsLang.run(ref, () -> enqueue(id, toastFor(player, data, def)));
        }
    }

    /** Runtime ids of the player's active quests whose objectives are fully met. */
    private Set<String> readySet(Player player, UUID id) {
        Set<String> ready = new HashSet<>();
        PlayerQuestData data = plugin.getQuestService().getPlayerData(id);
        if (data == null) return ready;
        QuestFacts facts = new QuestFacts(plugin, player, data);
        // The loop works on a copy of the active-quest ids, taken before QuestFacts is queried for
        // each quest.
        for (String questId : new HashSet<>(data.getActiveQuests().keySet())) {
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(questId);
            if (def != null && facts.entry(def).state() == BookModel.State.READY) ready.add(questId);
        }
        return ready;
    }

    private QuestTrackerHud.Toast toastFor(Player player, PlayerQuestData data, QuestDefinition def) {
        QuestI18n i18n = QuestI18n.getInstance();
        QuestFacts facts = new QuestFacts(plugin, player, data);
        QuestFacts.Entry e = facts.entry(def);
        String detail;
        if (e.objectives().size() == 1) {
            QuestFacts.ObjectiveLine line = e.objectives().get(0);
            // A ready quest has its single objective fully met, so both sides show the target; for
            // example, a target of 10 gives "text 10 / 10".
            detail = line.text() + " " + line.need() + " / " + line.need();
        } else {
            // With several objectives, the text from the localization key is filled with the
            // objective count instead of per-row progress.
            detail = i18n.get("questhud.toast_all", e.objectives().size());
        }
        return new QuestTrackerHud.Toast(i18n.get("questhud.toast_title"),
                facts.name(def) + " \u00b7 " + detail);
    }

    private void enqueue(UUID id, QuestTrackerHud.Toast toast) {
        Deque<QuestTrackerHud.Toast> queue =
                queues.computeIfAbsent(id, k -> new ArrayDeque<>());
        synchronized (queue) {
            // With five toasts waiting, a sixth removes the oldest, so the queue never holds more
            // than MAX_QUEUED_TOASTS.
            if (queue.size() >= MAX_QUEUED_TOASTS) queue.pollFirst(); // drop oldest
            queue.addLast(toast);
        }
        // Marks the player dirty so the next tick shows the toast without waiting for the periodic
        // refresh.
        dirty.add(id);
    }

    private boolean hasQueued(UUID id) {
        Deque<QuestTrackerHud.Toast> queue = queues.get(id);
        if (queue == null) return false;
        synchronized (queue) {
            return !queue.isEmpty();
        }
    }

    private void advanceToast(UUID id, QuestTrackerHud hud, long now) {
        Long until = toastUntil.get(id);
        // An expired toast is cleared and its ToastLane slot released before the next one is
        // taken.
        if (until != null && now >= until) {
            toastUntil.remove(id);
            hud.setToast(null, 68);
            ToastLane.shared().release(id, TOAST_OWNER);
        }
        // A toast that has not expired blocks the queue, so toasts appear one at a time in the
        // order they were queued.
        if (toastUntil.containsKey(id)) return; // still showing
        Deque<QuestTrackerHud.Toast> queue = queues.get(id);
        if (queue == null) return;
        QuestTrackerHud.Toast next;
        synchronized (queue) {
            next = queue.pollFirst();
        }
        if (next == null) return;
        // The value returned by the claim is passed straight to setToast.
        int top = ToastLane.shared().claim(id, TOAST_OWNER, 64, TOAST_MS, now);
        hud.setToast(next, top);
        // The expiry is set from the same now that was passed to the claim, so the toast lasts
        // exactly TOAST_MS from this pass.
        toastUntil.put(id, now + TOAST_MS);
    }

}
