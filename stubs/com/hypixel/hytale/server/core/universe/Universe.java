/* Stand-in for the game server API (not part of the plug-in): the worlds of the server. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private volatile World defaultWorld;

    public static Universe get() { return INSTANCE; }

    public World getDefaultWorld() { return defaultWorld; }

    /** Stand-in member for the server runtime: the default world, null once the server stopped. */
    public void setDefaultWorld(World world) { defaultWorld = world; }
}
