/* Replacement of the core plug-in (not part of the plug-in): NPC avatar images, one asset path per skin (no real rendering). */
package com.draterel.core.image;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

public final class DynamicImageService {
    private static final DynamicImageService INSTANCE = new DynamicImageService();

    private DynamicImageService() {}

    public static DynamicImageService getInstance() { return INSTANCE; }

    public void preloadNpcAvatarAsync(PlayerRef viewer, String skinUsername, Consumer<String> onReady) {
        loadNpcAvatarAsync(viewer, skinUsername, onReady);
    }

    /** Hands back the asset path of the skin's avatar. */
    public void loadNpcAvatarAsync(PlayerRef viewer, String skinUsername, Consumer<String> onReady) {
        if (skinUsername != null && !skinUsername.isBlank()) onReady.accept("UI/Custom/Avatars/" + skinUsername + ".png");
    }

    public void triggerRebuild(PlayerRef viewer) {}
}
