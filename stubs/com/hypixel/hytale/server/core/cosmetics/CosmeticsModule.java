/* Stand-in for the game server API (not part of the plug-in): the cosmetics registry (a few emotes). */
package com.hypixel.hytale.server.core.cosmetics;

import java.util.LinkedHashMap;
import java.util.Map;

public class CosmeticsModule {
    private static final CosmeticsModule INSTANCE = new CosmeticsModule();
    private final Registry registry = new Registry();

    public static CosmeticsModule get() { return INSTANCE; }

    public Registry getRegistry() { return registry; }

    public static class Registry {
        private final Map<String, Emote> emotes = new LinkedHashMap<>();

        Registry() {
            for (String id : new String[]{"Wave", "Laugh", "Cheer", "Point"}) {
                emotes.put(id, new Emote(id, "server.emotes." + id + ".name", "Characters/Animations/Emotes/" + id + ".blockyanim"));
            }
        }

        public Map<String, Emote> getEmotes() { return Map.copyOf(emotes); }
    }
}
