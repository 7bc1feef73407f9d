/* Stand-in for the game server API (not part of the plug-in): a file (texture, model...) sent to clients. */
package com.hypixel.hytale.server.core.asset.common;

import java.util.concurrent.CompletableFuture;

public abstract class CommonAsset {
    private final String name;
    private final int size;

    protected CommonAsset(String name, byte[] bytes) {
        this.name = name;
        this.size = bytes == null ? 0 : bytes.length;
    }

    public String getName() { return name; }

    public int getSize() { return size; }

    /** The content as clients would download it. */
    public CompletableFuture<byte[]> getBlob() { return getBlob0(); }

    protected abstract CompletableFuture<byte[]> getBlob0();
}
