package com.draterel.quests.integration;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Pure helpers for the dialog fact layer: how a fact reference resolves to a fact
 * name, how fact values are looked up and rendered as text, and how a fact
 * expression is evaluated.
 *
 * <p>A {@link Function}-backed lookup keeps the fact database out of here.
 */
public final class DialogFacts {

    /** Names usable as quest facts: a letter or underscore, then letters, digits or underscores. */
    private static final Pattern QUEST_NAME = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    private DialogFacts() {
    }

    /**
     * The fact name a reference names, or {@code null} for an empty reference.
     * {@code "frank=gave_potion"} names {@code frank}; a plain name names itself.
     */
    public static String typedName(String reference) {
        // Example: " frank = gave_potion " gives "frank"; "=x" and "  " give null.
        if (reference == null) return null;
        String v = reference.trim();
        int eq = v.indexOf('=');
        String name = (eq < 0 ? v : v.substring(0, eq)).trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * The key to store a fact under: an existing key that equals {@code name}
     * case-insensitively, so the write lands on the key a lookup already resolves to,
     * otherwise {@code name} itself.
     */
    public static String storeName(String name, Collection<String> storedKeys) {
        if (name == null || storedKeys == null) return name;
        for (String key : storedKeys) {
            // When several keys differ only by case, the first one in iteration order wins.
            if (key != null && key.equalsIgnoreCase(name)) return key;
        }
        return name;
    }

    /** Whether a name has the shape of a quest fact name. */
    public static boolean questUsable(String name) {
        // Example: "gave_potion" and "_x1" qualify; "2nd" and "a-b" do not.
        return name != null && QUEST_NAME.matcher(name).matches();
    }

    /**
     * A fact's value as text: a whole number (below 1e15) is written without a
     * fraction ({@code 1.0} becomes {@code 1}), other numbers keep their own text.
     * {@code null} stays {@code null}.
     */
    static String text(Object value) {
        if (value == null) return null;
        if (value instanceof Number n) {
            double d = n.doubleValue();
            // The 1e15 bound keeps the long cast exact. Example: 3.0 gives "3", 2.5 gives "2.5",
            // 1e20 gives "1.0E20", NaN keeps its own text.
            if (Double.isFinite(d) && d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
            return n.toString();
        }
        return value.toString();
    }

    /**
     * Resolve a fact by name: exact key first, then case-insensitively.
     */
    public static String lookup(Map<String, Object> facts, String name) {
        if (facts == null || name == null) return null;
        // A key that maps to null also falls through to the case-insensitive scan.
        Object value = facts.get(name);
        if (value == null) {
            // The first case-insensitive match in the map's iteration order is used.
            for (Map.Entry<String, Object> e : facts.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    value = e.getValue();
                    break;
                }
            }
        }
        return text(value);
    }

    /**
     * Evaluate a fact expression against fact values.
     *
     * <ul>
     *   <li>{@code name} - present: set, not blank, not "false" and not "0".</li>
     *   <li>{@code name=value} / {@code name==value} - case-insensitive equality.</li>
     *   <li>{@code name!=value} - inequality.</li>
     * </ul>
     *
     * @param expr   the expression
     * @param values fact name (lowercase) → current value text, or {@code null} when unset
     */
    public static boolean matches(String expr, Function<String, String> values) {
        if (expr == null || expr.isBlank() || values == null) return false;
        String e = expr.trim();
        String name; String expected = null;
        boolean notEqual = false;
        // "!=" is tested first because "a!=b" also contains '='; there the name is "a" and the
        // expected value "b".
        int ne = e.indexOf("!=");
        int eq = e.indexOf('=');
        if (ne >= 0) {
            notEqual = true;
            name = e.substring(0, ne);
            expected = e.substring(ne + 2);
        } else if (eq >= 0) {
            name = e.substring(0, eq);
            // "a==b" expects "b", not "=b".
            expected = e.substring(e.startsWith("==", eq) ? eq + 2 : eq + 1);
        } else {
            name = e;
        }
        // The lookup function therefore always receives a lowercase name.
        name = name.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) return false;
        String actual = values.apply(name);
        if (expected == null) { // bare presence
            // A stored 0.0 renders as "0" through text, so it counts as absent.
            return actual != null && !actual.isBlank()
                    && !"false".equalsIgnoreCase(actual) && !"0".equals(actual);
        }
        // An unset fact never equals anything, so "x!=y" is true when x is unset.
        boolean same = actual != null && actual.trim().equalsIgnoreCase(expected.trim());
        // Equality returns same; inequality returns its opposite.
        return notEqual != same;
    }
}
