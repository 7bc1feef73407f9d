package com.draterel.quests.util;

/**
 * Wraps text in straight double quotes; null becomes an empty quoted string.
 */
public final class Quotes {

    private Quotes() {
    }

    public static String of(String text) {
        // Quotes inside the text are not escaped.
        return "\"" + (text == null ? "" : text) + "\"";
    }
}
