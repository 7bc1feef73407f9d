/*
 * Receives game events from listeners and systems and turns each into a QuestService call with an
 * objective type string, a target and an amount. Block events go through processTriggerBlock with
 * id and group, zone entries go through processTriggerUnique, and the rest go through
 * processTrigger, each wrapped by safely so a failure is only logged. Placed blocks are remembered
 * per player in a bounded, time-limited queue, so breaking them again is subtracted from the break
 * counts. A scheduled task polls each online player's zone on their world thread every two seconds
 * and prunes expired placements.
 */
package com.draterel.quests.tracking;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.trigger.QuestTriggerManager;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Turns game events into objective progress: each event becomes one objective type of
 * {@code ObjectiveTypes.RUNTIME} and goes to QuestService, which finds the matching objectives.
 * Block events match by block id or group, zones count once per target, the rest by amount.
 * Also polls the zone each online player stands in.
 */
public class QuestObjectiveTracker {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Tracking");

    /** Zone poll period; zones are large, so a change is seen soon enough. */
    private static final long ZONE_POLL_SECONDS = 2;

    /** Most placed blocks remembered per player; the oldest are forgotten first. */
    private static final int MAX_PLACED = 512;

    private final QuestService questService;

    /** The zone each player was last seen in; absent while outside any zone. */
    private final Map<UUID, String> lastZone = new ConcurrentHashMap<>();

    /** Blocks each player placed, oldest first, so breaking them again does not count. */
    private final Map<UUID, Deque<Placed>> placed = new ConcurrentHashMap<>();

    /**
     * Guarded by this object's lock through the synchronized start and stop methods.
     */
    private ScheduledFuture<?> zoneTask;

    /**
     * One placed block and the wall-clock time in milliseconds when it was placed.
     */
    private record Placed(String blockId, long at) {}

    public QuestObjectiveTracker(QuestService questService) {
        this.questService = questService;
    }

    /** Checks a player's zone as soon as they are ready instead of on the next poll. */
    public void registerEvents(EventRegistry registry) {
        registry.registerGlobal(PlayerReadyEvent.class, event -> {
            Player p = event.getPlayer();
            // pollZone runs on the player's world thread, as the scheduled polls do.
            if (p != null) plugin().runOnPlayerThread(p.getUuid(), this::pollZone);
        });
    }

    // ---------------------------------------------------------------- zones

    public synchronized void startZonePolling() {
        // Does nothing while the task is already running; the first poll comes one period after
        // start, then one every two seconds.
        if (zoneTask != null) return;
        zoneTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::zoneTick, ZONE_POLL_SECONDS, ZONE_POLL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stopZonePolling() {
        if (zoneTask != null) {
            zoneTask.cancel(false);
            zoneTask = null;
        }
        // With the cache cleared, a later restart treats every player's current zone as newly
        // entered, so the zone calls and triggers run again.
        lastZone.clear();
    }

    public void clearPlayerZoneCache(UUID playerId) {
        // The player's next poll then treats their current zone as a fresh entry.
        if (playerId != null) lastZone.remove(playerId);
    }

    private void zoneTick() {
        // An exception escaping a scheduled task would stop every later run.
        try {
            QuestPlugin plugin = plugin();
            // Zone and components are read on each player's world thread.
            for (UUID id : plugin.getOnlinePlayers().keySet()) {
                plugin.runOnPlayerThread(id, this::pollZone);
            }
            // Expired placements are pruned on the same two-second schedule.
            forgetExpiredPlacements();
        } catch (RuntimeException e) {
            LOGGER.fine("Zone poll failed: " + e.getMessage());
        }
    }

    /** On the player's world thread: a zone other than the last one seen is entered. */
    private void pollZone(Player player) {
        WorldMapTracker map = player.getWorldMapTracker();
        String zone = map != null ? map.getCurrentZoneName() : null;
        UUID id = player.getUuid();
        if (zone == null || zone.isBlank()) {
            // Outside every zone: coming back to the last one is a new entry.
            lastZone.remove(id);
            return;
        }
        // put returns the previous zone, so one map call both records and compares. Example: polls
        // that see A, A, outside, A report an entry on the first and the fourth poll only.
        if (zone.equals(lastZone.put(id, zone))) return;
        onZoneDiscovered(player, zone);
        // Like the tracking listener and /qadmin testzone, the enter also fires zone triggers.
        QuestTriggerManager triggers = plugin().getTriggerManager();
        if (triggers != null) {
            safely("zone trigger", () -> triggers.onZoneEnter(player, id, zone));
        }
    }

    /**
     * Zone objectives; each zone counts once per objective, since core's tracking and the poll
     * may both report the same entry. Zone triggers are the caller's.
     */
    public void onZoneDiscovered(Player player, String zone) {
        if (player == null || zone == null || zone.isBlank()) return;
        // processTriggerUnique with amount 1 is how the once-per-target rule is applied.
        safely("zone_discovered", () -> questService.processTriggerUnique(player, "zone_discovered", zone, 1));
    }

    // ---------------------------------------------------------------- NPCs, commands

    /** Every talk counts, so "talk to Finn 3 times" works; each way of talking reports it once. */
    public void onNpcInteract(Player player, String npcId) {
        if (player == null || npcId == null || npcId.isBlank()) return;
        // Counted by amount each time, unlike zone entries.
        counted(player, "interact_npc", npcId, 1);
    }

    public void onCommandExecuted(Player player, String command) {
        if (player == null || command == null || command.isBlank()) return;
        counted(player, "command_executed", command, 1);
    }

    // ---------------------------------------------------------------- blocks

    public void onBlockMined(Player player, String blockId, String blockGroup, int n) {
        blockBroken(player, "blocks_mined", blockId, blockGroup, n);
    }

    public void onBlockChopped(Player player, String blockId, String blockGroup, int n) {
        blockBroken(player, "blocks_chopped", blockId, blockGroup, n);
    }

    public void onBlockDug(Player player, String blockId, String blockGroup, int n) {
        blockBroken(player, "blocks_dug", blockId, blockGroup, n);
    }

    public void onBlockPlaced(Player player, String blockId, String blockGroup, int n) {
        if (player == null || n <= 0) return;
        // With the tracker off or without a block id nothing is remembered, so breaking the block
        // later counts in full.
        if (placedTrackerOn() && blockId != null) {
            Deque<Placed> mine = placed.computeIfAbsent(player.getUuid(), k -> new ArrayDeque<>());
            long now = System.currentTimeMillis();
            // ArrayDeque is not thread-safe, and placing, breaking and the poll task may run on
            // different threads, so every reader and writer locks the deque.
            synchronized (mine) {
                for (int i = 0; i < n; i++) {
                    // At the cap the oldest entry is dropped for each new one: with 512
                    // remembered, placing 3 more forgets the 3 oldest.
                    if (mine.size() >= MAX_PLACED) mine.pollFirst();
                    mine.addLast(new Placed(blockId, now));
                }
            }
        }
        // The placement itself is counted whether or not it is remembered.
        block(player, "blocks_placed", blockId, blockGroup, n);
    }

    public void onBlockHarvested(Player player, String blockId, String blockGroup, int n) {
        block(player, "blocks_harvested", blockId, blockGroup, n);
    }

    public void onFlowerPicked(Player player, String blockId, String blockGroup, int n) {
        block(player, "flowers_picked", blockId, blockGroup, n);
    }

    /** Breaking a block the same player placed within the expiry does not count. */
    private void blockBroken(Player player, String type, String blockId, String blockGroup, int n) {
        if (player == null || n <= 0) return;
        // Example: breaking 3 stone while 2 unexpired stone placements are remembered counts 1.
        // When all of them are remembered, n becomes 0 and block reports nothing.
        block(player, type, blockId, blockGroup, n - takePlaced(player.getUuid(), blockId, n));
    }

    private void block(Player player, String type, String blockId, String blockGroup, int n) {
        if (player == null || n <= 0) return;
        // Block id and group go together, so QuestService can match on either.
        safely(type, () -> questService.processTriggerBlock(player, type, blockId, blockGroup, n));
    }

    /** Removes up to {@code n} remembered placements of the block; returns how many. */
    private int takePlaced(UUID playerId, String blockId, int n) {
        if (!placedTrackerOn() || blockId == null) return 0;
        Deque<Placed> mine = placed.get(playerId);
        if (mine == null) return 0;
        long oldest = System.currentTimeMillis() - expiryMillis();
        int taken = 0;
        // Entries are appended with the current time, so expired ones sit at the front and are
        // dropped before matching.
        synchronized (mine) {
            while (!mine.isEmpty() && mine.peekFirst().at() < oldest) mine.pollFirst();
            // Matches are taken oldest first and stop after n; entries for other block ids stay in
            // place.
            for (Iterator<Placed> it = mine.iterator(); it.hasNext() && taken < n; ) {
                if (it.next().blockId().equals(blockId)) {
                    it.remove();
                    taken++;
                }
            }
        }
        return taken;
    }

    private void forgetExpiredPlacements() {
        long oldest = System.currentTimeMillis() - expiryMillis();
        // A deque that becomes empty is removed, so players who stopped placing keep no map entry.
        placed.values().removeIf(mine -> {
            synchronized (mine) {
                while (!mine.isEmpty() && mine.peekFirst().at() < oldest) mine.pollFirst();
                return mine.isEmpty();
            }
        });
    }

    private boolean placedTrackerOn() {
        QuestConfig config = questService.getConfig();
        // A non-positive expiry turns the tracker off entirely.
        return config != null && config.isPlacedBlockTrackerEnabled() && config.getPlacedBlockTrackerExpiryMinutes() > 0;
    }

    private long expiryMillis() {
        QuestConfig config = questService.getConfig();
        // Example: an expiry of 30 minutes gives 1,800,000 ms; negative values are clamped to 0.
        return config != null ? TimeUnit.MINUTES.toMillis(Math.max(0, config.getPlacedBlockTrackerExpiryMinutes())) : 0;
    }

    // ---------------------------------------------------------------- combat

    public void onMobKilled(Player player, String victimType, int n) {
        counted(player, "kills", victimType, n);
    }

    public void onPlayerKilled(Player player, int n) {
        // Player kills use the fixed target "player".
        counted(player, "player_kills", "player", n);
    }

    public void onDamageDealt(Player player, int damage, String victimType) {
        counted(player, "damage_dealt", victimType, damage);
    }

    /**
     * Matched against the damage cause; only a damage without a cause is matched as
     * {@code source:<sourceType>}, since one event must not count twice on an "any" objective.
     */
    public void onDamageTaken(Player player, int damage, String causeType, String sourceType) {
        // Example: cause "fall" gives "fall"; no cause with source "zombie" gives "source:zombie";
        // neither gives a null target, which is still passed on.
        String target = causeType != null && !causeType.isBlank() ? causeType
                : sourceType != null && !sourceType.isBlank() ? "source:" + sourceType : null;
        counted(player, "damage_taken", target, damage);
    }

    // ---------------------------------------------------------------- other tallies

    public void onDistanceTraveled(Player player, String mode, int blocks) {
        counted(player, "distance_traveled", mode, blocks);
    }

    public void onPlaytimeUpdated(Player player, int minutes) {
        // Playtime uses the fixed target "total"; the minutes are the amount added.
        counted(player, "playtime_minutes", "total", minutes);
    }

    public void onItemCrafted(Player player, String itemId, int amount) {
        counted(player, "items_crafted", itemId, amount);
    }

    private void counted(Player player, String type, String target, int amount) {
        // Zero or negative amounts, such as zero damage, add no progress and make no service call.
        if (player == null || amount <= 0) return;
        safely(type, () -> questService.processTrigger(player, type, target, amount));
    }

    // ---------------------------------------------------------------- helpers

    private QuestPlugin plugin() {
        // The plugin is reached through QuestService, so the tracker holds no reference of its
        // own.
        return questService.getPlugin();
    }

    /** A failing update is logged; it must not break the game event that reported it. */
    private static void safely(String what, Runnable update) {
        try {
            update.run();
        } catch (RuntimeException e) {
            // The objective type is logged with the error, so the failing kind of update can be
            // seen.
            LOGGER.warning("Objective update (" + what + ") failed: " + e);
        }
    }
}
