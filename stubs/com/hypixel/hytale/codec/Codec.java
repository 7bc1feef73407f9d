/* Stand-in for the game server API (not part of the plug-in): a codec turns the text a client sends for one
 * event-data key into a value. */
package com.hypixel.hytale.codec;

import java.math.BigDecimal;

@FunctionalInterface
public interface Codec<T> {

    /** Parses the client's text; throws IllegalArgumentException when it does not parse. */
    T decode(String text);

    Codec<String> STRING = text -> text;

    Codec<Integer> INTEGER = text -> {
        String t = text.trim();
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(t).intValueExact(); // a slider may send "3.0"
            } catch (ArithmeticException | NumberFormatException again) {
                throw new IllegalArgumentException("not an integer: '" + text + "'");
            }
        }
    };

    Codec<Boolean> BOOLEAN = text -> {
        String t = text.trim();
        if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
        throw new IllegalArgumentException("not a boolean: '" + text + "'");
    };
}
