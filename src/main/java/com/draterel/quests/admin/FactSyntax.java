package com.draterel.quests.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates fact conditions: {@code name <op> value} parts joined either all
 * by {@code &&} or all by {@code ||}. Mixing both is rejected, and ordering
 * operators need a numeric value.
 */
public final class FactSyntax {

    /**
     * Two-character operators come first so ">=5" reads as ">=" and not as ">" with value "=5".
     * The lazy value lets trailing spaces fall outside it.
     */
    private static final Pattern PART = Pattern.compile(
            "^\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*(==|!=|>=|<=|>|<)\\s*(.+?)\\s*$");

    private FactSyntax() {}

    /**
     * Returns the offending part, or null when the condition parses.
     * Blank conditions are valid (no condition).
     */
    public static String problem(String condition) {
        if (condition == null || condition.isBlank()) return null;
        // Mixed AND/OR conditions are not supported.
        boolean and = condition.contains("&&");
        boolean or = condition.contains("||");
        // Mixing && and || rejects the whole condition, which is returned trimmed.
        if (and && or) return condition.trim();
        String[] parts = and ? condition.split("&&")
                : or ? condition.split("\\|\\|")
                : new String[]{condition};
        for (String part : parts) {
            Matcher m = PART.matcher(part);
            if (!m.matches()) return part.trim();
            String op = m.group(2);
            String value = m.group(3).trim();
            // == and != accept any value text. Ordering operators need Double.parseDouble to
            // succeed, so "5", "-1.5" and "1e3" pass.
            boolean ordering = op.startsWith(">") || op.startsWith("<");
            if (ordering && !isNumber(value)) return part.trim();
        }
        return null;
    }

    /**
     * Fact names referenced by a condition (unique, in order). Caller should
     * check {@link #problem} first — garbage yields garbage names.
     */
    public static List<String> names(String condition) {
        List<String> out = new ArrayList<>();
        if (condition == null || condition.isBlank()) return out;
        // Splits on both joiners and skips unparsable parts, so mixed conditions still yield
        // names.
        for (String part : condition.split("&&|\\|\\|")) {
            Matcher m = PART.matcher(part);
            if (m.matches() && !out.contains(m.group(1))) out.add(m.group(1));
        }
        return out;
    }

    /** Is this a valid fact name (identifier shape)? */
    public static boolean isValidName(String name) {
        return name != null && DraftRefactor.FACT_NAME.matcher(name).matches();
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
