package com.draterel.quests.ui.qadmin.players;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Plausibility checks of the modal inputs, so that an absurd count does not reach the
 * state layer. Pure logic.
 */
public final class ModalInputs {

    /** Tokens: the largest amount accepted in one change. */
    public static final int MAX_TOKENS = 100_000;
    /** Streak: one year of days. */
    public static final int MAX_STREAK = 3650;

    /** A fact name: identifier-safe, no dot-path. */
    private static final Pattern FACT_NAME = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
    /** Value of a numeric fact: optional sign, digits, optional comma/point decimal. */
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+([.,]\\d+)?$");

    private ModalInputs() {}

    public enum ProgressError { NONE, NOT_WHOLE, TOO_HIGH }

    public enum TokenError { NONE, EMPTY, NOT_WHOLE, TOO_MANY, BELOW_ZERO }

    // ---- numeric input ----

    /** The non-negative whole number of the trimmed input, otherwise null (decimal, sign, letters). */
    public static Integer whole(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        // at most 9 digits, so the parse cannot overflow
        if (t.isEmpty() || t.length() > 9) return null;
        for (int i = 0; i < t.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, and Integer.parseInt accepts them
            // too. A sign or decimal point fails here.
            if (!Character.isDigit(t.charAt(i))) return null;
        }
        return Integer.parseInt(t);
    }

    public static ProgressError progress(String raw, int max) {
        Integer n = whole(raw);
        if (n == null) return ProgressError.NOT_WHOLE;
        // max is inclusive.
        return n > max ? ProgressError.TOO_HIGH : ProgressError.NONE;
    }

    /** Streak value; an invalid or absurd count (> one year) → null. */
    public static Integer streak(String raw) {
        Integer n = whole(raw);
        return (n == null || n > MAX_STREAK) ? null : n;
    }

    // ---- Tokens: amount input + the resulting balance ----

    public static TokenError tokens(String raw, boolean take, int current) {
        if (raw == null || raw.trim().isEmpty()) return TokenError.EMPTY;
        Integer n = whole(raw);
        // Zero is reported as NOT_WHOLE, not as its own error.
        if (n == null || n < 1) return TokenError.NOT_WHOLE;
        if (n > MAX_TOKENS) return TokenError.TOO_MANY;
        // Taking exactly the current balance is allowed and leaves 0.
        if (take && n > current) return TokenError.BELOW_ZERO;
        return TokenError.NONE;
    }

    /** The preview figure: never below zero. */
    public static int tokensAfter(int current, int amount, boolean take) {
        // Only a take is clamped; an add is not capped.
        return take ? Math.max(0, current - amount) : current + amount;
    }

    // ---- Fact: name, typed value ----

    public static boolean factNameOk(String name) {
        return name != null && FACT_NAME.matcher(name).matches();
    }

    public enum FactType { BOOL, NUMBER, TEXT }

    public enum FactError { NONE, NUMBER, EMPTY }

    public record FactValue(String text, FactError error) {
        public boolean ok() { return error == FactError.NONE; }
    }

    /** Derives the type from the existing value (null = unknown fact → text input). */
    public static FactType typeOf(Object value) {
        if (value instanceof Boolean) return FactType.BOOL;
        if (value instanceof Number) return FactType.NUMBER;
        if (value instanceof String s) {
            String t = s.trim();
            // Case-insensitive, so "TRUE" is BOOL. "1,5" is NUMBER.
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) return FactType.BOOL;
            if (NUMBER.matcher(t).matches()) return FactType.NUMBER;
        }
        return FactType.TEXT;
    }

    /**
     * Validates the value for its type and canonicalizes it: bool → "false" for
     * "false" (any case), otherwise "true"; number → comma decimal normalized to a
     * dot decimal without trailing zeros; text → trimmed and non-empty.
     */
    public static FactValue factValue(FactType type, String raw) {
        String t = raw == null ? "" : raw.trim();
        return switch (type) {
            // Anything other than "false", including "" or "no", becomes "true".
            case BOOL -> new FactValue("false".equalsIgnoreCase(t) ? "false" : "true", FactError.NONE);
            case NUMBER -> NUMBER.matcher(t).matches()
                    ? new FactValue(new BigDecimal(t.replace(',', '.')).stripTrailingZeros().toPlainString(), FactError.NONE)
                    : new FactValue("", FactError.NUMBER);
            case TEXT -> t.isEmpty() ? new FactValue("", FactError.EMPTY) : new FactValue(t, FactError.NONE);
        };
    }

    /**
     * Canonical form of a set fact value: numeric values (e.g. {@code "0003"}) get
     * their normalized display form, bool a canonical lowercase, text its string.
     */
    public static String canonical(Object value) {
        if (value == null) return "";
        if (value instanceof Boolean b) return b ? "true" : "false";
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) return s.toLowerCase(Locale.ROOT);
        // A Number whose string fails the pattern, such as Double 1.0E10, is still parsed here,
        // giving "10000000000". "NaN" throws and is returned as is.
        if (value instanceof Number || NUMBER.matcher(s).matches()) {
            try { return new BigDecimal(s.replace(',', '.')).stripTrailingZeros().toPlainString(); }
            catch (NumberFormatException e) { return s; }
        }
        // Text is returned untrimmed, unlike the checks above.
        return value.toString();
    }
}
