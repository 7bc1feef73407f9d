/* Stand-in for the game server API (not part of the plug-in): an emote of the cosmetics registry. */
package com.hypixel.hytale.server.core.cosmetics;

public class Emote {
    private final String id;
    private final String name;
    private final String animation;

    public Emote(String id, String name, String animation) {
        this.id = id;
        this.name = name;
        this.animation = animation;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getAnimation() { return animation; }
}
