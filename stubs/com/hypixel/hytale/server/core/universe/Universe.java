/* Stand-in for the game server API (not part of the plug-in): the worlds and the players online. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private volatile World defaultWorld;

    public static Universe get() { return INSTANCE; }

    public World getDefaultWorld() { return defaultWorld; }

    public World getWorld(String name) { return worlds.get(name); }

    public List<PlayerRef> getPlayers() { return new ArrayList<>(players.values()); }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    // Stand-in members for the server runtime.

    public void addWorld(World world, boolean isDefault) {
        worlds.put(world.getName(), world);
        if (isDefault || defaultWorld == null) defaultWorld = world;
    }

    public void addPlayer(PlayerRef playerRef) { players.put(playerRef.getUuid(), playerRef); }

    public void removePlayer(UUID uuid) { players.remove(uuid); }

    /** Forgets every world and player (server stop). */
    public void clear() {
        worlds.clear();
        players.clear();
        defaultWorld = null;
    }
}
