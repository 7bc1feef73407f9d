package com.draterel.quests.ui.qadmin.editor.model;

import com.draterel.quests.config.Reward;

/**
 * Wert-Mathe fuer Rewards: rohe Eingabe-Menge plus Spieler-Faktor ergibt
 * die finale Menge. Reine, kleine Funktionen — Rundung und Grenzen sitzen
 * nur hier.
 */
public final class RewardMath {

    private RewardMath() {}

    /** Roh eingetragene Menge des Rewards, typ-korrekt aus dem Flat-Feld. */
    public static int base(Reward r) {
        if (r == null || r.getType() == null) return 0;
        return switch (r.getType()) {
            case "quest_tokens", "item" -> r.getAmount();
            // Currency reads currencyAmount only when it is above 0, and otherwise falls back to
            // amount. write() keeps both fields equal, so either field gives the same value back.
            case "currency" -> r.getCurrencyAmount() > 0 ? r.getCurrencyAmount() : r.getAmount();
            case "mmo_xp", "rpg_xp", "endless_xp", "leveling_xp" -> r.getXpAmount();
            default -> 0;
        };
    }

    /** Menge zurueck ins Flat-Feld des Typs schreiben (nie negativ). */
    public static void write(Reward r, int value) {
        if (r == null || r.getType() == null) return;
        int v = Math.max(0, value);
        switch (r.getType()) {
            case "quest_tokens", "item" -> r.setAmount(v);
            case "currency" -> {
                r.setCurrencyAmount(v);
                // Currency and XP types also mirror the value into amount, so amount always holds
                // the last written value for every type with a quantity.
                r.setAmount(v);
            }
            case "mmo_xp", "rpg_xp", "endless_xp", "leveling_xp" -> {
                r.setXpAmount(v);
                r.setAmount(v);
            }
            default -> { }
        }
    }

    /** Spieler-Faktor anwenden; Typen ohne Faktor bleiben unveraendert. */
    public static int scaled(int base, double factor, boolean applies) {
        if (!applies) return base;
        // Math.round rounds halves up. For example, base 7 with factor 1.5 gives 10.5, which
        // becomes 11.
        return (int) Math.round(base * factor);
    }

    /** Roh-Reward + Faktor; 0 fuer unbekannte Typen oder Typen ohne Menge. */
    public static int finalAmount(Reward r, double factor) {
        RewardTypes.Type t = r == null ? null : RewardTypes.of(r.getType());
        // Types marked without an amount (lootbag, title, achievement, command) give 0 even if a
        // flat field holds a number.
        if (t == null || !t.amount()) return 0;
        return scaled(base(r), factor, t.factor());
    }

    /** Token-Fallback fuer ein XP-Reward: finalXp/10, min 1. */
    public static int xpFallbackTokens(int finalXp) {
        // Integer division with a floor of 1. For example, 95 XP gives 9 tokens, and 5 XP or even
        // 0 XP still gives 1.
        return Math.max(1, finalXp / 10);
    }

    /** Faktor sauber als Text (2.0 -> "2", 1.5 bleibt 1.5). */
    public static String factorText(double factor) {
        // Whole factors print without ".0", so 2.0 gives "2". Other factors are rounded to two
        // places, so 1.456 gives "1.46".
        if (factor == Math.rint(factor)) return String.valueOf((long) factor);
        return String.valueOf(Math.round(factor * 100.0) / 100.0);
    }
}
