package com.draterel.quests.ui.qadmin.chapters;

import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.editor.model.RewardMath;
import com.draterel.quests.ui.qadmin.editor.model.RewardTypes;

import java.util.Locale;

/**
 * Reines regel-/Transformationsmodell fuer Chapter-Boss-Belohnungen.
 * <p>
 * Spiegelt das Editor-Format, ohne auf UI/Hytale zu bauen. Mengen werden
 * ueber {@link RewardMath} gelesen und geschrieben.
 * <p>
 * Kern-Regeln: alte Menge behalten bei Typwechsel, kein Wertverlust,
 * Command-Console wird erkannt (→ Warn-Pflicht).
 */
public final class ChapterRewardModel {

    private ChapterRewardModel() {
    }

    /** Eine neue, leere Belohnung des gewaehlten Typs (Default-Menge gesetzt). */
    public static Reward create(String type) {
        Reward r = new Reward();
        r.setType(type);
        RewardTypes.Type t = RewardTypes.of(type);
        // Unknown types return null from RewardTypes.of, so the reward gets no amount.
        if (t != null && t.amount()) {
            RewardMath.write(r, t.defAmount());
        }
        return r;
    }

    /**
     * Typwechsel, wobei die alte MENGE uebernommen wird (kein Wertverlust).
     * Wertfakten werden verworfen, ausser bei einem Wechsel zwischen
     * title und achievement: dort wird die ID uebernommen.
     */
    public static Reward changeType(Reward old, String type) {
        Reward r = create(type);
        RewardTypes.Type from = old != null ? RewardTypes.of(old.getType()) : null;
        RewardTypes.Type to = RewardTypes.of(type);
        // The old amount is carried over only when both types have an amount; otherwise the new
        // type's default from create stays.
        if (from != null && to != null && from.amount() && to.amount()) {
            RewardMath.write(r, RewardMath.base(old));
        }
        // Title/Achievement: die vergebene ID in den neuen Typ uebernehmen,
        // wenn alter und neuer Typ jeweils title oder achievement sind.
        if (old != null && ("title".equals(type) || "achievement".equals(type))) {
            // An ID is taken only from a title or achievement reward; any other old type leaves
            // the new reward without an ID.
            String id = "title".equals(old.getType()) ? old.getTitleId()
                    : "achievement".equals(old.getType()) ? old.getAchievementId() : null;
            if (id != null) {
                setValue(r, id);
            }
        }
        return r;
    }

    /** true, wenn diese Reward-Zeile ein Command auf Konsole ist (→ Warnpflicht). */
    public static boolean consoleCommand(Reward r) {
        // A null or any non-"player" executor counts as console.
        return r != null && "command".equals(r.getType()) && !"player".equalsIgnoreCase(r.getExecutor());
    }

    /** true, wenn der Typ ein einzelnes Wert-Label (Schluessel/ID) braucht. */
    public static boolean hasValue(String type) {
        // A null type is mapped to "" because switching on a null String throws.
        return switch (type == null ? "" : type) {
            case "currency", "lootbag", "mmo_xp",
                 "title", "achievement", "command" -> true;
            default -> false;
        };
    }

    /** Roher Wert (Schluessel/ID) einer Belohnung, '' wenn nicht gesetzt. */
    public static String value(Reward r) {
        if (r == null || r.getType() == null) {
            return "";
        }
        String v = switch (r.getType()) {
            case "item" -> r.getItemId();
            case "currency" -> r.getCurrency();
            case "lootbag" -> r.getLootbagId();
            case "mmo_xp" -> r.getSkill();
            case "title" -> r.getTitleId();
            case "achievement" -> r.getAchievementId();
            case "command" -> r.getCommand();
            default -> null;
        };
        return v == null ? "" : v;
    }

    /**
     * Schreibt den Wert in das zum Typ gehoerige Feld (alles andere bleibt).
     * Ein leerer Wert loescht die Zuordnung. Currency wird lowercase
     * normalisiert, Command/ID bleiben exakt.
     */
    public static void setValue(Reward r, String typed) {
        if (r == null || r.getType() == null) {
            return;
        }
        // Blank input becomes null and clears the field.
        String v = typed == null || typed.isBlank() ? null : typed.trim();
        switch (r.getType()) {
            case "item" -> r.setItemId(v);
            case "currency" -> r.setCurrency(v == null ? null : v.toLowerCase(Locale.ROOT));
            case "lootbag" -> r.setLootbagId(v);
            case "mmo_xp" -> r.setSkill(v);
            case "title" -> r.setTitleId(v);
            case "achievement" -> r.setAchievementId(v);
            // Command text is stored untrimmed, unlike the other values, so its spacing is kept
            // exactly.
            case "command" -> r.setCommand(typed == null || typed.isBlank() ? null : typed);
            default -> {
            }
        }
    }

    /**
     * Liest eine Mengen-Eingabe robust ein: ueberzaehlige Zeichen werden
     * entfernt (Ziffern bleiben), mehr als 7 Stellen werden auf 9999999
     * gekappt. Kein Abbruch auf zu vielen Zeichen, leeres Feld ist erlaubt (= 0).
     */
    public static int parseAmount(String typed) {
        if (typed == null) {
            return 0;
        }
        // Drops every non-digit, so "-5" becomes 5 and "1.5" becomes 15; signs and decimals are
        // never kept.
        String digits = typed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        // Eight or more digits are capped before parsing, which also keeps Integer.parseInt from
        // overflowing (its limit has 10 digits).
        if (digits.length() > 7) {
            return 9999999; // Obergrenze bei mehr als 7 Stellen
        }
        return Integer.parseInt(digits);
    }

    /**
     * Raw→Tokens-Fallback fuers Chapter. Gibt eine neue quest_tokens-Belohnung
     * mit {@link RewardTypes#fallbackTokens} als Menge zurueck.
     */
    public static Reward tokensInstead(Reward r) {
        Reward t = create("quest_tokens");
        RewardMath.write(t, RewardTypes.fallbackTokens(r != null ? r.getType() : null));
        return t;
    }

    /** true, wenn die Reward-Zeile Tokens als Currency traegt (Warn-Hinweis). */
    public static boolean tokensAsCurrency(Reward r) {
        // Compared case-insensitively because the currency may not have been set through setValue,
        // which lowercases it.
        return r != null && "currency".equals(r.getType())
                && "quest_tokens".equalsIgnoreCase(r.getCurrency());
    }
}
