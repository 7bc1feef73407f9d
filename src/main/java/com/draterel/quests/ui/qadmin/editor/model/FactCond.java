package com.draterel.quests.ui.qadmin.editor.model;

import java.util.List;

/**
 * Eine Fakt-Bedingung wie {@code talked_to_smith==true}: Name, Vergleichs-Operator und Wert.
 *
 * <p>Op-Liste: {@code ==}, {@code !=}, {@code >=}, {@code <=}, {@code >}, {@code <}. Der Wert
 * bleibt frei tippbar.
 */
public record FactCond(String name, String op, String value) {

    /** Die Vergleichs-Operatoren im Editor. */
    public static final List<String> OPS = List.of("==", "!=", ">=", "<=", ">", "<");

    /** Rendert zurück zum Conditions-String. Wert default {@code true}, Op default {@code ==}. */
    public String text() {
        // Operators outside OPS, null included, are written as "==", so the rendered text always
        // carries one of the listed operators.
        String o = OPS.contains(op) ? op : "==";
        // A missing or blank value renders as "true", the same value parse() fills in for a bare
        // name.
        String v = value == null || value.isBlank() ? "true" : value.trim();
        return name + " " + o + " " + v;
    }

    /** {@code true} wenn der Op eine Größen-Beziehung ist. */
    public boolean numeric() {
        return op != null && (op.startsWith(">") || op.startsWith("<"));
    }

    /**
     * Parst einen gespeicherten Conditions-String ({@code name}, {@code name==wert},
     * {@code name!=wert}, {@code name>=wert}, ...). {@code null} bei leerem Text oder einem
     * ungültigen Namen.
     */
    public static FactCond parse(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Two-character operators are tried before ">" and "<", so "lvl>=5" splits into lvl, >=, 5
        // and not into lvl, >, =5.
        for (String o : List.of("==", "!=", ">=", "<=", ">", "<")) {
            int i = t.indexOf(o);
            // i > 0 requires a name before the operator; an operator at position 0 is skipped and
            // the next one is tried.
            if (i > 0) {
                String n = t.substring(0, i).trim();
                String v = t.substring(i + o.length()).trim();
                return validName(n) ? new FactCond(n, o, v.isEmpty() ? "true" : v) : null;
            }
        }
        return validName(t) ? new FactCond(t, "==", "true") : null;
    }

    /** Konservative Fakt-Name-Regel (Buchstabe/_ zuerst, danach Wort-Zeichen). */
    public static boolean validName(String n) {
        return n != null && n.matches("[a-zA-Z_][a-zA-Z0-9_]*");
    }
}
