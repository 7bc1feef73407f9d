/* Stand-in for the game server API (not part of the plug-in): one value of a UI object property. */
package com.hypixel.hytale.server.core.ui;

public final class Value<T> {
    private final T value;

    private Value(T value) { this.value = value; }

    public static Value<Integer> of(int value) { return new Value<>(value); }

    public static Value<String> of(String value) { return new Value<>(value); }

    public T get() { return value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
