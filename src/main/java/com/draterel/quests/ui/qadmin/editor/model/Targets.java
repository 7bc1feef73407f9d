package com.draterel.quests.ui.qadmin.editor.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Hilfsfunktionen fuer Target-Listen von Objectives: Gruppen, Muster,
 * Wildcards, Chip-Auswahl. Reine Funktionen ohne UI-Abhaengigkeit.
 */
public final class Targets {

    /** Praefix fuer Gruppen-Targets: "group:elite". */
    public static final String GROUP_PREFIX = "group:";

    /** Sammel-Wert fuer beliebige Targets. */
    public static final String ANY = "any";

    private Targets() {}

    /** Gruppen-Target: "elite" -> "group:elite", "" bleibt "". */
    public static String group(String name) {
        if (name == null || name.isBlank()) return "";
        // This call is idempotent, so "group:elite" stays as it is and does not get a second
        // prefix.
        return name.startsWith(GROUP_PREFIX) ? name : GROUP_PREFIX + name;
    }

    /** Gruppen-Target? */
    public static boolean isGroup(String target) {
        return target != null && target.startsWith(GROUP_PREFIX);
    }

    /** Gruppenname ohne Praefix; null fuer keine Gruppe. */
    public static String groupName(String target) {
        // A bare "group:" gives an empty name, not null.
        return isGroup(target) ? target.substring(GROUP_PREFIX.length()) : null;
    }

    /** Glob-/Tag-Muster: "*"-Wildcard oder "@tag". */
    public static boolean isPattern(String target) {
        return target != null && (target.contains("*") || target.startsWith("@"));
    }

    /** Wildcards (any/any_mob/any_player/total, case-frei). */
    public static boolean isWildcard(String target) {
        return target != null && ("any".equalsIgnoreCase(target)
                || "any_mob".equalsIgnoreCase(target)
                || "any_player".equalsIgnoreCase(target)
                || "total".equalsIgnoreCase(target));
    }

    /**
     * Zusammenfuehren der Auswahl: Duplikate (case-frei) fliegen raus. Ist
     * neben anderen Eintraegen ein Wildcard dabei, bleibt nur der zuletzt
     * gewaehlte Wildcard, falls er am Ende steht; sonst fallen alle
     * Wildcards weg.
     */
    public static List<String> merge(List<String> picks) {
        List<String> out = new ArrayList<>();
        if (picks == null) return out;
        Set<String> seen = new LinkedHashSet<>();
        for (String p : picks) {
            if (p == null || p.isBlank()) continue;
            String t = p.trim();
            // Duplicates are compared case-insensitively, and the first spelling wins, trimmed.
            // For example, ["Zombie", " zombie"] gives ["Zombie"].
            if (seen.add(t.toLowerCase(Locale.ROOT))) out.add(t);
        }
        String wildcard = null;
        for (String t : out) {
            if (isWildcard(t)) wildcard = t;
        }
        // A lone wildcard is kept as the whole selection.
        if (wildcard == null || out.size() == 1) return out;
        String last = out.get(out.size() - 1);
        // ["zombie", "any"] gives ["any"], because the wildcard was picked last. ["any", "zombie"]
        // gives ["zombie"].
        if (isWildcard(last)) return List.of(last);
        out.removeIf(Targets::isWildcard);
        return out;
    }

    /** Toggle-Semantik fuer Chip-Klicks: enthalten -> raus, sonst -> rein. */
    public static List<String> toggle(List<String> selection, String id) {
        List<String> out = new ArrayList<>(selection == null ? List.of() : selection);
        if (id == null || id.isBlank()) return out;
        // Removal is case-insensitive and returns without calling merge, so the remaining order is
        // preserved.
        if (out.removeIf(t -> t.equalsIgnoreCase(id))) return out;
        out.add(id);
        // Adding goes through merge. A wildcard added last replaces everything, and a normal
        // target added after a wildcard drops that wildcard.
        return merge(out);
    }

    /**
     * Kommando-Liste aus Komma-/Space-getrenntem Text, ohne fuehrendes "/",
     * kleingeschrieben und dedupliziert, in Eingabe-Reihenfolge.
     */
    public static List<String> commands(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // A separator at the start of the text yields an empty first token, which the isEmpty
        // check skips. For example, " /Give, /give tp" gives ["give", "tp"].
        for (String part : text.split("[,\\s]+")) {
            String t = part.trim();
            while (t.startsWith("/")) t = t.substring(1);
            t = t.toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Level aus dem Textfeld: nur Ziffern, fuehrende Nullen weg, max. 6
     * Stellen. Leer bleibt leer.
     */
    public static String level(String text) {
        if (text == null) return "";
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return "";
        // The lookahead keeps the final digit, so "000" gives "0" and "007" gives "7". The cut to
        // 6 digits keeps the leading digits, so "1234567" gives "123456".
        String trimmed = digits.replaceFirst("^0+(?=\\d)", "");
        return trimmed.length() > 6 ? trimmed.substring(0, 6) : trimmed;
    }

    /**
     * Nackte Gruppennamen (ohne Praefix, keine Block-Id) in Gruppen-Targets
     * umschreiben; null, wenn sich nichts aendert.
     */
    public static List<String> fixBareGroups(List<String> targets, Set<String> groups,
                                             Set<String> blockIds) {
        if (targets == null || targets.isEmpty() || groups == null || groups.isEmpty()) {
            return null;
        }
        boolean changed = false;
        List<String> out = new ArrayList<>();
        for (String t : targets) {
            // Existing groups, patterns and wildcards are left alone. A name that is also a block
            // id stays a block target.
            if (t != null && !isGroup(t) && !isPattern(t) && !isWildcard(t)
                    && containsIgnoreCase(groups, t)
                    && (blockIds == null || !containsIgnoreCase(blockIds, t))) {
                // The spelling is taken from the group set. For example, "ELITE" with the group
                // "elite" becomes "group:elite".
                out.add(group(canonical(groups, t)));
                changed = true;
            } else {
                out.add(t);
            }
        }
        // Null means nothing changed, so a caller can skip writing the list back.
        return changed ? out : null;
    }

    private static boolean containsIgnoreCase(Set<String> set, String value) {
        // The exact lookup runs first, and the linear case-insensitive scan runs only on a miss.
        if (set.contains(value)) return true;
        for (String s : set) {
            if (s.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static String canonical(Set<String> set, String value) {
        for (String s : set) {
            if (s.equalsIgnoreCase(value)) return s;
        }
        return value;
    }
}
