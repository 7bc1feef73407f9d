/* Stand-in for the game server API (not part of the plug-in): the types a plug-in added to one codec family, by id. */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class CodecRegistry<T> {
    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public <S extends T> void register(String id, Class<S> type, BuilderCodec<S> codec) {
        codecs.put(id, codec);
    }

    public Set<String> getIds() { return Set.copyOf(codecs.keySet()); }

    @Nullable
    public BuilderCodec<? extends T> getCodec(String id) { return codecs.get(id); }
}
