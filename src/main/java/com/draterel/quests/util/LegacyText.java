package com.draterel.quests.util;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts legacy § color-code text into a styled Hytale {@link Message}.
 * <p>
 * A legacy string is split into color-uniform segments, each emitted as its
 * own Message and joined with Message.insert(). Segments with no preceding
 * code fall back to white.
 * <p>
 * Only the 16 chat colors (§0-§f) are mapped; §r resets to the default color,
 * other codes are stripped without changing style.
 */
public final class LegacyText {

    private static final char SECTION = '\u00A7';
    private static final String DEFAULT_COLOR = "#FFFFFF";

    private LegacyText() {
    }

    /** @param color hex color, see {@link #colorFor(char)}; null for the default color */
    public record Segment(String text, String color) {
    }

    /** Build a styled Message from legacy colored text. */
    public static Message of(String legacy) {
        List<Segment> segments = parse(legacy);
        if (segments.isEmpty()) {
            return Message.raw("");
        }
        Message root = toMessage(segments.get(0));
        for (int i = 1; i < segments.size(); i++) {
            // Each later segment is inserted under the first segment's Message.
            root = root.insert(toMessage(segments.get(i)));
        }
        return root;
    }

    /** Split into color-uniform segments. Pure, unit-testable without the server. */
    public static List<Segment> parse(String legacy) {
        List<Segment> out = new ArrayList<>();
        if (legacy == null || legacy.isEmpty()) {
            return out;
        }
        StringBuilder current = new StringBuilder();
        String color = null;
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            // A § as the last character has no code after it and stays in the text.
            if (c == SECTION && i + 1 < legacy.length()) {
                // Codes are case-insensitive, so §A is the same as §a.
                char code = Character.toLowerCase(legacy.charAt(i + 1));
                String next = colorFor(code);
                boolean isReset = code == 'r';
                if (next != null || isReset) {
                    // Empty segments are never emitted, so in "§a§cX" the §a yields nothing and X
                    // is red.
                    if (current.length() > 0) {
                        out.add(new Segment(current.toString(), color));
                        current.setLength(0);
                    }
                    // Example: "§aHi §rthere" gives ("Hi ", "#55FF55") and ("there", null).
                    color = isReset ? null : next;
                }
                // The code character is skipped even when it is not recognized. For example,
                // "§lHi" becomes "Hi" and keeps the current color.
                i++;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            out.add(new Segment(current.toString(), color));
        }
        return out;
    }

    /** All § codes removed, plain text. Pure, unit-testable without the server. */
    public static String strip(String legacy) {
        StringBuilder sb = new StringBuilder();
        for (Segment s : parse(legacy)) {
            sb.append(s.text());
        }
        return sb.toString();
    }

    private static Message toMessage(Segment segment) {
        return Message.raw(segment.text())
                .color(segment.color() != null ? segment.color() : DEFAULT_COLOR);
    }

    /** The 16 classic chat colors as hex, null for any other code. */
    static String colorFor(char code) {
        return switch (code) {
            case '0' -> "#000000";
            case '1' -> "#0000AA";
            case '2' -> "#00AA00";
            case '3' -> "#00AAAA";
            case '4' -> "#AA0000";
            case '5' -> "#AA00AA";
            case '6' -> "#FFAA00";
            case '7' -> "#AAAAAA";
            case '8' -> "#555555";
            case '9' -> "#5555FF";
            case 'a' -> "#55FF55";
            case 'b' -> "#55FFFF";
            case 'c' -> "#FF5555";
            case 'd' -> "#FF55FF";
            case 'e' -> "#FFFF55";
            case 'f' -> "#FFFFFF";
            default -> null;
        };
    }
}
