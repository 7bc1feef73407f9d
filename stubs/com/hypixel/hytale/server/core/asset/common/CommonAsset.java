/* Stand-in for the game server API (not part of the plug-in): a file (texture, model...) sent to clients. */
package com.hypixel.hytale.server.core.asset.common;

import java.util.concurrent.CompletableFuture;

public abstract class CommonAsset {
    private final String name;

    protected CommonAsset(String name, byte[] bytes) {
        this.name = name;
    }

    public String getName() { return name; }

    protected abstract CompletableFuture<byte[]> getBlob0();
}
