package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.service.RerollPricing;

import java.util.ArrayList;
import java.util.List;

/**
 * Rechenlogik der Settings-Vorschauen: Tier-Lohn, Reroll-Preise,
 * effektiver Reroll-Deckel (Maximum aus Tages- und Wochen-Limit), Mitteilungs-Schritte.
 * <p>Die Reroll-Preise kommen aus {@link RerollPricing}, damit die Vorschau
 * dieselben Zahlen zeigt wie die Reroll-Berechnung selbst.</p>
 */
public final class SettingsMath {

    private SettingsMath() {}

    /** Ein Tier und sein Lohn fuer denselben Basiswert. */
    public record TierPay(TierDefinition tier, long amount) {
    }

    /** Wie viele Staffelstufen der Reroll-Preise hoechstens angezeigt werden. */
    public static final int MAX_STEPS = 5;

    /**
     * Der Lohn fuer JEDES Tier: {@code Math.round(base * mult)}; bei
     * abgeschaltetem Tier-System gilt fuer alle Tiers der Faktor 1.
     */
    public static List<TierPay> tierPay(int base, List<TierDefinition> tiers, boolean tourTiersOn) {
        var out = new ArrayList<TierPay>();
        for (var t : tiers) {
            double mult = tourTiersOn ? t.getMultiplier() : 1.0;
            // Rounds half up through Math.round, and the product is formed in double so large
            // bases cannot overflow int. Example: base 15 at multiplier 1.5 gives 22.5, which
            // becomes 23.
            out.add(new TierPay(t, Math.round(base * mult)));
        }
        return out;
    }

    /**
     * Reroll-Preise als Staffel -- derselbe {@link RerollPricing#escalatingCost}
     * je Stufe, hoechstens {@link #MAX_STEPS} Stufen. Konfigurierte 0 Schritte
     * ergeben eine leere Reihe.
     */
    public static List<Long> rerollPrices(int cost, int maxPaid) {
        var out = new ArrayList<Long>();
        // A negative maxPaid shows nothing and anything above MAX_STEPS is cut. Example: maxPaid 8
        // gives five prices for steps 0 to 4.
        int shown = Math.min(Math.max(0, maxPaid), MAX_STEPS);
        for (int i = 0; i < shown; i++) out.add(RerollPricing.escalatingCost(cost, i));
        return out;
    }

    /** Effektiver Deckel bezahlter Rerolls: der HOEHERE aus Tages- und
     *  Wochen-Limit; negative Werte zaehlen als 0. */
    public static int maxPaid(int perDay, int perWeekOrMinus1) {
        // Any negative weekly value means no weekly limit and counts as 0. Example: day 3 and week
        // 10 give 10; day 3 and week -1 give 3.
        return Math.max(Math.max(0, perDay), perWeekOrMinus1 >= 0 ? perWeekOrMinus1 : 0);
    }

    /**
     * Prozent-Schritte einer "alle X%"-Mitteilung unterhalb von 100, hoechstens
     * 7 Stueck. Der Schritt wird auf 1..100 begrenzt.
     */
    public static List<Integer> notifySteps(int votersPerStep) {
        int step = Math.max(1, Math.min(100, votersPerStep));
        var out = new ArrayList<Integer>();
        // Example: step 30 gives 30, 60, 90; step 10 stops after 70 at seven entries; step 100
        // gives an empty list.
        for (int p = step; p < 100 && out.size() < 7; p += step) out.add(p);
        return out;
    }

    /** Sekunden als {min, sek} fuer die Min./Sek.-Felder; negative Werte zaehlen als 0. */
    public static int[] minutes(int seconds) {
        int s = Math.max(0, seconds);
        // Example: 125 seconds gives {2, 5}.
        return new int[]{s / 60, s % 60};
    }

    /** Gegenwert von Tokens in Coins zum Wechselkurs, gerundet. */
    public static long coins(long priceTokens, double exchangeRate) {
        // Example: 12 tokens at rate 2.5 give 30 coins.
        return Math.round(priceTokens * exchangeRate);
    }
}
