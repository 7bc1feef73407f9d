package com.draterel.quests.ui.qadmin.settings;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Geteilte Feld-Regeln aller Settings-Tabs: Muster, ein CHECK (rohe Eingabe
 * -&gt; Wert ODER Fehler), die Bereichs-Fehlzeile und Zahlenformatierung.
 */
public final class SettingsRules {

    private SettingsRules() {}

    /**
     * Strict 24-hour HH:MM with two digits each, so "9:30" and "24:00" are rejected.
     */
    private static final Pattern TIME = Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$");
    private static final Pattern WHOLE = Pattern.compile("^-?\\d+$");
    /**
     * Allows a point or a comma as decimal mark, but no exponent, no plus sign and no leading dot.
     * "1,5" passes; "1e3", "+2" and ".5" fail.
     */
    private static final Pattern DECIMAL = Pattern.compile("^-?\\d+([.,]\\d+)?$");

    /** Ein Bereichs-Vertrag: Grenzen + Ganzzahligkeit. */
    public record Rule(double min, double max, boolean whole) {
        /** Liegt der Wert innerhalb der Grenzen? */
        public boolean contains(double v) { return v >= min && v <= max; }
    }

    /** Check-Ergebnis: bei {@code ok} traegt {@code value} den geparsten Wert,
     *  sonst {@code error} den zurueckzumeldenden Text. */
    public record Check(boolean ok, Double value, SeText error) {
        static Check ok(double v) { return new Check(true, v, null); }
        static Check fail(SeText e) { return new Check(false, null, e); }
    }

    /**
     * Parst {@code raw} gegen {@code rule}. Reihenfolge: leer, dann Format
     * (ganzzahlig oder Dezimal mit Punkt oder Komma), dann Bereich.
     */
    public static Check check(String raw, Rule rule) {
        String t = raw == null ? "" : raw.trim();
        if (t.isEmpty()) return Check.fail(SeText.of("qadmin.settings.err.empty"));
        // The format is tested before whole-ness, so any non-number on a whole rule reports the
        // whole-number error. "1.5" passes here and fails at the next check.
        if (!DECIMAL.matcher(t).matches()) {
            return Check.fail(SeText.of(rule.whole() ? "qadmin.settings.err.whole" : "qadmin.settings.err.number"));
        }
        if (rule.whole() && !WHOLE.matcher(t).matches()) {
            return Check.fail(SeText.of("qadmin.settings.err.whole"));
        }
        final double v;
        try {
            // Double.parseDouble only accepts '.', so the comma is swapped first to read "1,5".
            v = Double.parseDouble(t.replace(',', '.'));
        } catch (NumberFormatException e) { // nie erreicht -- DECIMAL hat es geprueft
            return Check.fail(SeText.of("qadmin.settings.err.number"));
        }
        // Both bounds are inclusive.
        if (!rule.contains(v)) return Check.fail(rangeError(rule));
        return Check.ok(v);
    }

    /** Die Bereichs-Fehlzeile einer Regel mit Unter- und Obergrenze. */
    public static SeText rangeError(Rule rule) {
        return SeText.of("qadmin.settings.err.range", number(rule.min()), number(rule.max()));
    }

    /** Liegt {@code raw} im Zeit-Format HH:MM? */
    public static boolean isTime(String raw) { return raw != null && TIME.matcher(raw.trim()).matches(); }

    /** Zahl ohne nervige {@code .0}-Endung -- 1000.0 wird {@code "1000"}. */
    public static String number(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        // Whole values below 1e15 print without a fraction, so 1000.0 becomes "1000". Larger
        // values go through the two-decimal path.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** Tausenderpunkte: 12450 → 12.450. */
    public static String grouped(long v) {
        String s = Long.toString(Math.abs(v));
        var b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A dot goes before each digit whose remaining count is a multiple of 3. Example:
            // 1234567 becomes 1.234.567. The sign is added after grouping.
            if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + b;
    }

    /** Faktor fest mit einer Dezimale: 1.5 -> "1.5", 3 -> "3.0". */
    public static String factor(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
