package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.TierConfig;
import com.draterel.quests.config.TierDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Pure tier logic for the tier settings page: colours, the difficulty mapping,
 * built-in defaults and field-wise comparison. Stateless apart from the cached
 * built-in defaults.
 */
public final class TierModel {

    /** The four difficulty names a tier can map to. */
    public static final List<String> DIFFICULTIES = List.of("easy", "medium", "hard", "legendary");

    /** A palette entry: a hex colour and the translation key of its name. */
    public record Swatch(String hex, String nameKey) {}

    /** The colour swatch palette. */
    public static final List<Swatch> PALETTE = List.of(
            new Swatch("#A0A0A0", "qadmin.settings.color.grey"),
            new Swatch("#C9CED8", "qadmin.settings.color.silver"),
            new Swatch("#4ED36A", "qadmin.settings.color.green"),
            new Swatch("#3A9BF0", "qadmin.settings.color.sky"),
            new Swatch("#4169E1", "qadmin.settings.color.royal"),
            new Swatch("#B57BF0", "qadmin.settings.color.amethyst"),
            new Swatch("#9932CC", "qadmin.settings.color.violet"),
            new Swatch("#E0A23C", "qadmin.settings.color.amber"),
            new Swatch("#FFD700", "qadmin.settings.color.gold"),
            new Swatch("#E0566B", "qadmin.settings.color.ruby"));

    /**
     * Only the full seven-character form passes: "#abc" shorthand and "#RRGGBBAA" are both
     * rejected.
     */
    private static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    /** Reward-factor bounds. */
    public static final SettingsRules.Rule FACTOR = new SettingsRules.Rule(0.1, 10.0, false);

    /** The plugin's built-in tier defaults, read once (immutable) and reused. */
    private static volatile List<TierDefinition> builtIn;

    private TierModel() {}

    /** True when {@code hex} is a {@code #RRGGBB} (case-insensitive). */
    public static boolean validHex(String hex) {
        return hex != null && HEX.matcher(hex).matches();
    }

    /** The swatch index for a hex, or {@code -1} when no swatch has it. */
    public static int swatchIndex(String hex) {
        if (hex == null) return -1;
        for (int i = 0; i < PALETTE.size(); i++)
            if (PALETTE.get(i).hex().equalsIgnoreCase(hex)) return i;
        return -1;
    }

    /** A tier colour as a lower-case alpha-hex ui code ({@code #rrggbbff}). A
     *  missing/invalid hex falls back to the neutral grey so a half-authored
     *  tier still renders. */
    public static String uiColor(String hex) {
        // "#4ED36A" becomes "#4ed36aff", and null becomes "#a0a0a0ff". The fallback is the same
        // grey as the first palette swatch.
        return (validHex(hex) ? hex : "#A0A0A0").toLowerCase(Locale.ROOT) + "ff";
    }

    /**
     * The tiers in effect: the configured tiers, or, with none configured, a
     * fresh copy of the built-in defaults.
     */
    public static List<TierDefinition> effective(QuestConfig.ConfigData d) {
        List<TierDefinition> own = SettingsFields.tiers(d).tiers;
        // The non-empty case returns the configured list itself, not a copy. The empty case
        // returns detached copies, so edits to those copies are not kept in the configured list.
        return own.isEmpty() ? defaults() : own;
    }

    /**
     * The configured tier list ready to edit: with none configured yet, it is
     * first seeded with copies of the built-in defaults, so editing starts from
     * the built-ins instead of an empty list.
     */
    public static List<TierDefinition> editable(QuestConfig.ConfigData d) {
        List<TierDefinition> own = SettingsFields.tiers(d).tiers;
        // This seeds the list held by SettingsFields.tiers(d) in place. Later calls therefore see
        // the seeded tiers and do not seed again.
        if (own.isEmpty()) own.addAll(defaults());
        return own;
    }

    /**
     * The built-in default tiers as a fresh, mutable list of copies. The
     * built-ins themselves are loaded once and cached.
     */
    public static List<TierDefinition> defaults() {
        // The volatile field is read once into a local. Concurrent first calls may each load the
        // defaults; the last write wins, and every caller still gets a complete list.
        List<TierDefinition> src = builtIn;
        if (src == null) {
            TierConfig tc = new TierConfig();
            tc.loadDefaults();
            // The frozen list is shared by every caller, so it is only ever handed out through
            // copy().
            src = List.copyOf(tc.getAllTiers());
            builtIn = src;
        }
        List<TierDefinition> out = new ArrayList<>();
        for (TierDefinition t : src) out.add(copy(t));
        return out;
    }

    /** A defensive copy of a tier (fresh definition + name map) so editing the
     *  seeded list never touches the cached built-ins. */
    public static TierDefinition copy(TierDefinition t) {
        TierDefinition c = new TierDefinition();
        c.setId(t.getId());
        c.setDifficulty(t.getDifficulty());
        c.setColor(t.getColor());
        c.setMultiplier(t.getMultiplier());
        c.setWeight(t.getWeight());
        // A null name map stays null rather than becoming an empty map.
        c.setName(t.getName() != null ? new HashMap<>(t.getName()) : null);
        c.setOrdinal(t.getOrdinal());
        return c;
    }

    /**
     * Assigns a difficulty to the tier at {@code index} by SWAP: any other tier
     * holding the incoming difficulty inherits the outgoing one. No-op when the
     * index is out of range, the difficulty is null, or the value is unchanged.
     */
    public static void setDifficulty(List<TierDefinition> tiers, int index, String difficulty) {
        if (index < 0 || index >= tiers.size() || difficulty == null) return;
        TierDefinition t = tiers.get(index);
        String old = t.getDifficulty();
        if (difficulty.equals(old)) return;
        // Swap example: A=easy, B=hard. Setting A to hard turns B into easy. If A had no
        // difficulty, B is set to null. A one-to-one mapping stays one-to-one.
        for (int i = 0; i < tiers.size(); i++)
            if (i != index && difficulty.equals(tiers.get(i).getDifficulty()))
                tiers.get(i).setDifficulty(old);
        t.setDifficulty(difficulty);
    }

    /** The difficulties no tier maps to, in {@link #DIFFICULTIES} order. */
    public static List<String> unmapped(List<TierDefinition> tiers) {
        List<String> out = new ArrayList<>();
        for (String d : DIFFICULTIES) {
            boolean found = false;
            for (TierDefinition t : tiers) found |= d.equals(t.getDifficulty());
            if (!found) out.add(d);
        }
        return out;
    }

    /** Counts quests per lower-cased difficulty; null entries are skipped. */
    public static Map<String, Integer> countByDifficulty(List<String> questDifficulties) {
        Map<String, Integer> out = new HashMap<>();
        for (String d : questDifficulties)
            if (d != null) out.merge(d.toLowerCase(Locale.ROOT), 1, Integer::sum);
        return out;
    }

    /** Field-wise tier equality over id, difficulty, colour, factor and the
     *  inline {@code name} map. Two nulls are equal. */
    public static boolean same(TierDefinition a, TierDefinition b) {
        if (a == null || b == null) return a == b;
        // Weight and ordinal are not compared. Double.compare treats NaN as equal to NaN and 0.0
        // as different from -0.0.
        return Objects.equals(a.getId(), b.getId())
                && Objects.equals(a.getDifficulty(), b.getDifficulty())
                && Objects.equals(a.getColor(), b.getColor())
                && Double.compare(a.getMultiplier(), b.getMultiplier()) == 0
                && Objects.equals(a.getName(), b.getName());
    }
}
