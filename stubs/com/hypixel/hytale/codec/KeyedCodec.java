/* Stand-in for the game server API (not part of the plug-in): a codec bound to one event-data key. */
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }

    public Codec<T> getCodec() { return codec; }

    @Override
    public String toString() { return "KeyedCodec(" + key + ")"; }
}
