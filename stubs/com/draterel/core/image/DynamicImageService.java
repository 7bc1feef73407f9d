/* Replacement of the core plug-in (not part of the plug-in): NPC avatar rendering, which this replacement does not offer. */
package com.draterel.core.image;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

public final class DynamicImageService {
    private DynamicImageService() {}

    /** Always null: no avatar images here. */
    public static DynamicImageService getInstance() { return null; }

    public void preloadNpcAvatarAsync(PlayerRef viewer, String skinUsername, Consumer<String> onReady) {}

    public void loadNpcAvatarAsync(PlayerRef viewer, String skinUsername, Consumer<String> onReady) {}

    public void triggerRebuild(PlayerRef viewer) {}
}
