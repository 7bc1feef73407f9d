/*
 * Replacement of the core plug-in (not part of the plug-in): broadcasts gameplay events to the
 * tracking listeners (fed by CoreRuntime.track), with a debug switch per player.
 */
package com.draterel.core.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import standin.Out;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class TrackingService {
    private static volatile TrackingService instance;

    private final List<TrackingListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<UUID> debug = ConcurrentHashMap.newKeySet();

    private TrackingService() {}

    public static TrackingService getInstance() { return instance; }

    public static void start() { instance = new TrackingService(); }

    public static void stop() { instance = null; }

    public void addListener(TrackingListener l) { if (l != null) listeners.add(l); }

    public void removeListener(TrackingListener l) { listeners.remove(l); }

    /** Returns the new state. */
    public boolean toggleDebug(UUID player) {
        if (debug.remove(player)) return false;
        debug.add(player);
        return true;
    }

    public boolean isDebugEnabled(UUID player) { return player != null && debug.contains(player); }

    private void fire(Player p, String what, Consumer<TrackingListener> call) {
        if (isDebugEnabled(p.getUuid())) Out.say("core", "[debug " + p.getPlayerRef().getUsername() + "] " + what);
        for (TrackingListener l : listeners) call.accept(l);
    }

    public void blockBroken(Player p, String block, String group, String category) {
        fire(p, category + " " + block + " (" + group + ")", l -> l.onBlockBroken(p, block, group, category));
    }

    public void blockPlaced(Player p, String block, String group) {
        fire(p, "placed " + block + " (" + group + ")", l -> l.onBlockPlaced(p, block, group));
    }

    public void blockHarvested(Player p, String block, String group) {
        fire(p, "harvested " + block + " (" + group + ")", l -> l.onBlockHarvested(p, block, group));
    }

    public void flowerPicked(Player p, String block, String group) {
        fire(p, "picked " + block + " (" + group + ")", l -> l.onFlowerPicked(p, block, group));
    }

    public void kill(Player p, String victim, boolean playerKill) {
        fire(p, "killed " + victim, l -> l.onKill(p, victim, playerKill));
    }

    public void damageDealt(Player p, int damage, String victim) {
        fire(p, "dealt " + damage + " to " + victim, l -> l.onDamageDealt(p, damage, victim));
    }

    public void damageTaken(Player p, int damage, String cause, String source) {
        fire(p, "took " + damage + " from " + cause + "/" + source, l -> l.onDamageTaken(p, damage, cause, source));
    }

    public void distanceTraveled(Player p, int blocks) {
        fire(p, "walked " + blocks, l -> l.onDistanceTraveled(p, blocks));
    }

    public void playtimeMinute(Player p) { fire(p, "played a minute", l -> l.onPlaytimeMinute(p)); }

    public void itemCrafted(Player p, String item, int amount) {
        fire(p, "crafted " + amount + " " + item, l -> l.onItemCrafted(p, item, amount));
    }

    public void zoneDiscovered(Player p, String zone) { fire(p, "discovered " + zone, l -> l.onZoneDiscovered(p, zone)); }
}
