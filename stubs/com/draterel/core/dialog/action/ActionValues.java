/* Replacement of the core plug-in (not part of the plug-in): parses the value of a fact action, "name=value" or a bare "name" (= true). */
package com.draterel.core.dialog.action;

import java.util.Locale;

public final class ActionValues {
    /** A parsed fact: lower-cased name and a typed value (Boolean, Long, Double or String). */
    public record Fact(String name, Object value) {}

    private ActionValues() {}

    public static Fact fact(String value) {
        if (value == null) return null;
        String v = value.trim();
        int eq = v.indexOf('=');
        String name = (eq < 0 ? v : v.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) return null;
        if (eq < 0) return new Fact(name, Boolean.TRUE);
        String raw = v.substring(eq + 1).trim();
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) return new Fact(name, raw.substring(1, raw.length() - 1));
        if (raw.isEmpty()) return null;
        if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) return new Fact(name, Boolean.valueOf(raw.toLowerCase(Locale.ROOT)));
        if (raw.matches("-?\\d{1,18}")) return new Fact(name, Long.parseLong(raw));
        if (raw.matches("-?\\d+\\.\\d+")) return new Fact(name, Double.parseDouble(raw));
        return new Fact(name, raw);
    }
}
