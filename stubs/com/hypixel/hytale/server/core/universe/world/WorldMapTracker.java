/* Stand-in for the game server API (not part of the plug-in): what the world map knows of a player, here the zone they stand in. */
package com.hypixel.hytale.server.core.universe.world;

import javax.annotation.Nullable;

public class WorldMapTracker {
    private volatile String currentZoneName;

    @Nullable
    public String getCurrentZoneName() { return currentZoneName; }

    public void setCurrentZoneName(@Nullable String zone) { this.currentZoneName = zone; }
}
