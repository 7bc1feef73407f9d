package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.QuestConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pure model of the streak milestones: the live milestone list, the per-level streak-token lookup,
 * the day-field rules, and copy/compare helpers for rows.
 */
public final class MilestoneModel {

    /** A streak level: id, its token field and its display color. */
    public record Level(String id, SettingsFields.Num tokens, String color) {
        /** The label key — only this id segment varies. */
        public String labelKey() {
            return "qadmin.settings.level." + id;
        }
    }

    public static final List<Level> LEVELS = List.of(
        new Level("bronze", SettingsFields.Num.ST_BRONZE, "#c99a6bff"),
        new Level("silver", SettingsFields.Num.ST_SILVER, "#c9ced8ff"),
        new Level("gold", SettingsFields.Num.ST_GOLD, "#d4af6aff"),
        new Level("platinum", SettingsFields.Num.ST_PLATINUM, "#9fd8e0ff"));

    /**
     * The allowed milestone day range; its maximum also caps the starter day in add().
     */
    public static final SettingsRules.Rule DAYS = new SettingsRules.Rule(1, 365, true);

    /** The cap on the number of milestones. */
    public static final int MAX = 12;

    private MilestoneModel() {}

    /** The live milestone list: the store's own, made mutable once. */
    public static List<QuestConfig.StreakMilestone> list(QuestConfig.ConfigData data) {
        var streak = SettingsFields.streak(data);
        // Any non-ArrayList, immutable or not, is copied once and stored back. Later calls then
        // return the same instance, and edits land in the config.
        if (!(streak.milestones instanceof ArrayList)) streak.milestones = new ArrayList<>(streak.milestones);
        return streak.milestones;
    }

    /** The level for a row's tier; {@code null} for an unknown tier. */
    public static Level level(String tier) {
        for (var l : LEVELS) if (l.id().equals(tier)) return l;
        return null;
    }

    /** The streak tokens a level earns. Null or unknown tier = 0. */
    public static int tokens(QuestConfig.ConfigData data, String tier) {
        var e = SettingsFields.earn(data);
        // A null tier is mapped to "" because a switch on a null String throws.
        return switch (tier == null ? "" : tier) {
            case "bronze" -> e.streakBronze;
            case "silver" -> e.streakSilver;
            case "gold" -> e.streakGold;
            case "platinum" -> e.streakPlatinum;
            default -> 0;
        };
    }

    /** The day field's verdict: the shared range rule plus the unique-day check. */
    public static SeText dayError(List<QuestConfig.StreakMilestone> list, int index) {
        var days = list.get(index).days;
        // The range is checked first, so an out-of-range day reports the range error even if
        // another row repeats it.
        if (!DAYS.contains(days)) return SettingsRules.rangeError(DAYS);
        for (var i = 0; i < list.size(); i++) {
            // Both rows that share a day report the duplicate error, not just the later one.
            if (i != index && list.get(i).days == days) return SeText.of("qadmin.settings.err.ms_dup");
        }
        return null;
    }

    /** Appends a starter row (highest day + 7, capped at the day maximum, the platinum level). */
    public static QuestConfig.StreakMilestone add(List<QuestConfig.StreakMilestone> list) {
        var max = 0;
        for (var m : list) max = Math.max(max, m.days);
        // For example, a highest day of 30 gives 37 and 360 gives 365. An empty list starts at 7.
        // The new row has no bag and the platinum tier.
        var m = new QuestConfig.StreakMilestone(Math.min((int) DAYS.max(), max + 7), null, "platinum");
        list.add(m);
        return m;
    }

    /** Copy of every row field. */
    public static QuestConfig.StreakMilestone copy(QuestConfig.StreakMilestone m) {
        return new QuestConfig.StreakMilestone(m.days, m.lootbagId, m.tier);
    }

    /** Field equality treating blank bag ids as {@code null} (see {@link #blankToNull}). */
    public static boolean same(QuestConfig.StreakMilestone a, QuestConfig.StreakMilestone b) {
        // Two nulls are equal; exactly one null is not.
        if (a == null || b == null) return a == b;
        return a.days == b.days
            && Objects.equals(blankToNull(a.lootbagId), blankToNull(b.lootbagId))
            && Objects.equals(a.tier, b.tier);
    }

    /** Maps a null or blank string to {@code null}, anything else to itself. */
    public static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
