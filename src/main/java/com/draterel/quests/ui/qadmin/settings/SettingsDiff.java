/*
 * Compares a saved config with its draft and describes each difference as a Delta with readable
 * before and after values, then lets a single Delta's path copy the saved value back into the
 * draft. diff walks the numeric, toggle and choice field enums first, then the own weekly reroll
 * limit, then tiers and milestones, so lines come out in that order. Paths are either a field enum
 * key, a fixed name such as WEEK_OWN, "tiers" or MILESTONES, or an indexed form like "tier.2.mult"
 * or "ms.0.bag", and revert parses them back. Only the draft is ever written, and saved is only
 * read.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.TierDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * What distinguishes the draft from the saved config, built fresh from both sides on every pass.
 *
 * <p>Each line is a named change with readable old and new values, and carries a path that
 * {@link #revert} can put back to the saved side.
 */
public final class SettingsDiff {

    /** Path of the own weekly reroll limit switch. */
    public static final String WEEK_OWN = "rrWeekOwn";

    /** Path of the milestone list as a whole. */
    public static final String MILESTONES = "ms";

    /**
     * One changed value. {@code path} identifies it for {@link #revert}; {@code tab} and
     * {@code section} say where it sits on the settings page.
     */
    public record Delta(String path, String tab, String section, SeText label, SeText from, SeText to) {}

    private SettingsDiff() {}

    /**
     * Builds a new list on every call and mutates neither config, so callers can rerun it after
     * each edit.
     */
    public static List<Delta> diff(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft) {
        List<Delta> out = new ArrayList<>();
        boolean ownS = FeatureModel.ownWeeklyLimit(saved);
        boolean ownD = FeatureModel.ownWeeklyLimit(draft);

        for (SettingsFields.Num n : SettingsFields.Num.values()) {
            // RR_MAX_WEEK is only listed while the own weekly limit is on in both saved and
            // draft; a switch of the limit itself is its own line.
            if (n == SettingsFields.Num.RR_MAX_WEEK) continue;
            double a = n.get(saved);
            double b = n.get(draft);
            // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==,
            // so a NaN field never yields a false change line.
            if (Double.compare(a, b) != 0) {
                out.add(new Delta(n.key, n.tab, n.section, SeText.of(n.labelKey()),
                    SeText.lit(SettingsRules.number(a)), SeText.lit(SettingsRules.number(b))));
            }
        }
        // A switch of the limit from off to on gives only this line, even if the weekly value
        // changed as well, because the check below needs the limit on in both configs.
        if (ownS != ownD) {
            out.add(new Delta(WEEK_OWN, "features", "f_week", SeText.of("qadmin.settings.fx.week"),
                onOff(ownS), onOff(ownD)));
        }
        // The raw fields are compared here, while the shown values come from n.get, so the text
        // matches what the numeric field reports.
        if (ownD && ownS && SettingsFields.reroll(saved).maxPaidRerollsPerWeek
                != SettingsFields.reroll(draft).maxPaidRerollsPerWeek) {
            SettingsFields.Num n = SettingsFields.Num.RR_MAX_WEEK;
            out.add(new Delta(n.key, n.tab, n.section, SeText.of(n.labelKey()),
                SeText.lit(SettingsRules.number(n.get(saved))),
                SeText.lit(SettingsRules.number(n.get(draft)))));
        }

        for (SettingsFields.Toggle t : SettingsFields.Toggle.values()) {
            boolean a = t.get(saved);
            boolean b = t.get(draft);
            if (a != b) {
                out.add(new Delta(t.key, t.tab, t.section, SeText.of(t.labelKey()), onOff(a), onOff(b)));
            }
        }
        for (SettingsFields.Choice c : SettingsFields.Choice.values()) {
            String a = c.get(saved);
            String b = c.get(draft);
            if (!Objects.equals(a, b)) {
                out.add(new Delta(c.key, c.tab, c.section, SeText.of(c.labelKey()),
                    choiceText(c, a), choiceText(c, b)));
            }
        }

        // Tiers and milestones are appended after all field lines and add at most one count line
        // each.
        tiers(saved, draft, out);
        milestones(saved, draft, out);
        return out;
    }

    private static void tiers(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft,
                              List<Delta> out) {
        List<TierDefinition> a = TierModel.effective(saved);
        List<TierDefinition> b = TierModel.effective(draft);
        String tab = "economy";
        // A changed tier count is ONE line instead of a line per tier.
        if (a.size() != b.size()) {
            // Returns right after the count line, so no per-tier lines appear, and reverting this
            // line goes through the "tiers" path, which refills the whole list.
            out.add(new Delta("tiers", tab, "tiers", SeText.of("qadmin.settings.ch.tiers"),
                SeText.lit(Integer.toString(a.size())), SeText.lit(Integer.toString(b.size()))));
            return;
        }
        for (int i = 0; i < a.size(); i++) {
            TierDefinition s = a.get(i);
            TierDefinition t = b.get(i);
            // Tiers are matched by position, not by id, so the label names the draft tier at that
            // index.
            SeText name = SeText.lit(t.getId());
            if (!Objects.equals(s.getColor(), t.getColor())) {
                // The index in the path is 0-based, so the first tier's colour gives
                // "tier.0.color", which revertTier splits back into three parts.
                out.add(new Delta("tier." + i + ".color", tab, "tiers",
                    SeText.of("qadmin.settings.ch.tier_color", name),
                    colorText(s.getColor()), colorText(t.getColor())));
            }
            if (Double.compare(s.getMultiplier(), t.getMultiplier()) != 0) {
                out.add(new Delta("tier." + i + ".mult", tab, "tiers",
                    SeText.of("qadmin.settings.ch.tier_mult", name),
                    SeText.lit("×" + SettingsRules.factor(s.getMultiplier())),
                    SeText.lit("×" + SettingsRules.factor(t.getMultiplier()))));
            }
            if (!Objects.equals(s.getDifficulty(), t.getDifficulty())) {
                out.add(new Delta("tier." + i + ".diff", tab, "tiers",
                    SeText.of("qadmin.settings.ch.tier_diff", name),
                    difficultyText(s.getDifficulty()), difficultyText(t.getDifficulty())));
            }
        }
    }

    private static void milestones(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft,
                                   List<Delta> out) {
        List<QuestConfig.StreakMilestone> a = MilestoneModel.list(saved);
        List<QuestConfig.StreakMilestone> b = MilestoneModel.list(draft);
        String tab = "economy";
        // As with tiers, a changed milestone count yields this single line, and reverting it
        // through MILESTONES replaces the whole list.
        if (a.size() != b.size()) {
            out.add(new Delta(MILESTONES, tab, "serie", SeText.of("qadmin.settings.ch.milestones"),
                SeText.of("qadmin.settings.v.ms_count", a.size()),
                SeText.of("qadmin.settings.v.ms_count", b.size())));
            return;
        }
        for (int i = 0; i < a.size(); i++) {
            QuestConfig.StreakMilestone s = a.get(i);
            QuestConfig.StreakMilestone m = b.get(i);
            // The label number is 1-based while the path keeps the 0-based index, so the second
            // milestone shows as 2 but reverts via "ms.1.days".
            int n = i + 1;
            if (s.days != m.days) {
                out.add(new Delta("ms." + i + ".days", tab, "serie",
                    SeText.of("qadmin.settings.ch.ms_days", n),
                    SeText.lit(Integer.toString(s.days)), SeText.lit(Integer.toString(m.days))));
            }
            if (!Objects.equals(s.tier, m.tier)) {
                out.add(new Delta("ms." + i + ".tier", tab, "serie",
                    SeText.of("qadmin.settings.ch.ms_level", n),
                    levelText(s.tier), levelText(m.tier)));
            }
            // Blank lootbag ids count as no lootbag.
            String sb = MilestoneModel.blankToNull(s.lootbagId);
            String mb = MilestoneModel.blankToNull(m.lootbagId);
            // A null id and an empty or blank one therefore produce no line, while the shown value
            // uses the normalised id.
            if (!Objects.equals(sb, mb)) {
                out.add(new Delta("ms." + i + ".bag", tab, "serie",
                    SeText.of("qadmin.settings.ch.ms_bag", n), bagText(sb), bagText(mb)));
            }
        }
    }

    // ─── revert ───────────────────────────────────────────────────────────

    /**
     * Puts exactly one path back to the saved side. Returns false when the path is unknown.
     */
    public static boolean revert(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft, String path) {
        // Lookups run in a fixed order: numeric keys, then toggles, then choices, then the fixed
        // and indexed paths. The first match wins, so a field key equal to a fixed path would
        // shadow it.
        if (path == null) return false;
        // RR_MAX_WEEK lines carry the numeric key, so reverting them lands here and not in the
        // WEEK_OWN branch.
        SettingsFields.Num n = SettingsFields.Num.byKey(path);
        if (n != null) { n.set(draft, n.get(saved)); return true; }
        SettingsFields.Toggle t = SettingsFields.Toggle.byKey(path);
        if (t != null) { t.set(draft, t.get(saved)); return true; }
        for (SettingsFields.Choice c : SettingsFields.Choice.values()) {
            if (c.key.equals(path)) { c.set(draft, c.get(saved)); return true; }
        }
        // Reverting the own-limit switch copies only the saved weekly paid reroll value into the
        // draft and touches no other field.
        if (WEEK_OWN.equals(path)) {
            SettingsFields.reroll(draft).maxPaidRerollsPerWeek = SettingsFields.reroll(saved).maxPaidRerollsPerWeek;
            return true;
        }
        // The list is cleared and refilled in place with copies, so code that holds the draft list
        // keeps seeing it, and later draft edits never reach the saved tiers.
        if ("tiers".equals(path)) {
            // The draft list is refilled with copies of the saved tiers.
            List<TierDefinition> list = SettingsFields.tiers(draft).tiers;
            list.clear();
            for (TierDefinition x : SettingsFields.tiers(saved).tiers) list.add(TierModel.copy(x));
            return true;
        }
        // Only paths with the "tier." prefix reach revertTier, and the exact "tiers" path was
        // handled just above.
        if (path.startsWith("tier.")) return revertTier(saved, draft, path);
        if (MILESTONES.equals(path)) {
            List<QuestConfig.StreakMilestone> list = MilestoneModel.list(draft);
            list.clear();
            for (QuestConfig.StreakMilestone x : MilestoneModel.list(saved)) list.add(MilestoneModel.copy(x));
            return true;
        }
        if (path.startsWith("ms.")) return revertMilestone(saved, draft, path);
        return false;
    }

    private static boolean revertTier(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft, String path) {
        // For example "tier.2.mult" splits into tier, 2 and mult. "tier.2" has two parts and
        // "tier.x.mult" fails to parse, so both return false and leave the draft as it was.
        String[] p = path.split("\\.");
        if (p.length != 3) return false;
        int i;
        try { i = Integer.parseInt(p[1]); } catch (NumberFormatException e) { return false; }
        List<TierDefinition> a = TierModel.effective(saved);
        List<TierDefinition> b = TierModel.editable(draft);
        // The index must exist on both sides. With three saved tiers, "tier.5.color" returns false
        // even if the draft has six tiers.
        if (i < 0 || i >= a.size() || i >= b.size()) return false;
        switch (p[2]) {
            case "color" -> b.get(i).setColor(a.get(i).getColor());
            case "mult"  -> b.get(i).setMultiplier(a.get(i).getMultiplier());
            case "diff"  -> b.get(i).setDifficulty(a.get(i).getDifficulty());
            default -> { return false; }
        }
        return true;
    }

    private static boolean revertMilestone(QuestConfig.ConfigData saved, QuestConfig.ConfigData draft, String path) {
        String[] p = path.split("\\.");
        if (p.length != 3) return false;
        int i;
        try { i = Integer.parseInt(p[1]); } catch (NumberFormatException e) { return false; }
        List<QuestConfig.StreakMilestone> a = MilestoneModel.list(saved);
        List<QuestConfig.StreakMilestone> b = MilestoneModel.list(draft);
        // Same bounds rule as for tiers, so a path left over from a longer list reports false
        // instead of throwing.
        if (i < 0 || i >= a.size() || i >= b.size()) return false;
        switch (p[2]) {
            case "days" -> b.get(i).days = a.get(i).days;
            case "tier" -> b.get(i).tier = a.get(i).tier;
            case "bag"  -> b.get(i).lootbagId = a.get(i).lootbagId;
            default -> { return false; }
        }
        return true;
    }

    // ─── Value → readable text ────────────────────────────────────────────

    static SeText onOff(boolean on) {
        return SeText.of(on ? "qadmin.settings.v.on" : "qadmin.settings.v.off");
    }

    static SeText choiceText(SettingsFields.Choice c, String v) {
        // A missing choice value is shown as a dash on either side of the line.
        if (v == null) return SeText.lit("–");
        return switch (c) {
            // A recognised day becomes a translation key built from the lowercased value, and an
            // unrecognised value is shown exactly as stored.
            case W_DAY ->
                ResetPreview.day(v) != null ? SeText.of("day." + v.toLowerCase(Locale.ROOT)) : SeText.lit(v);
            case QI_SLOT -> SeText.of("qadmin.settings.v.slot", slotNumber(v));
            // Every currency value other than "economy" is labelled as tokens.
            case CUR -> SeText.of(
                "economy".equals(v) ? "qadmin.settings.v.cur_eco" : "qadmin.settings.v.cur_tokens");
            default -> SeText.lit(v);
        };
    }

    private static int slotNumber(String v) {
        // Stored slots are 0-based and shown 1-based, so "0" reads as slot 1, while a non-numeric
        // value shows as slot 0.
        try { return Integer.parseInt(v) + 1; } catch (NumberFormatException e) { return 0; }
    }

    static SeText colorText(String hex) {
        int i = TierModel.swatchIndex(hex);
        // A colour that matches a palette swatch shows its translated name, and any other colour
        // string is shown as written.
        return i >= 0 ? SeText.of(TierModel.PALETTE.get(i).nameKey()) : SeText.lit(hex);
    }

    static SeText difficultyText(String d) {
        // Known difficulties get a translation key, and anything else is shown literally, with
        // null shown as "null".
        return d != null && TierModel.DIFFICULTIES.contains(d)
            ? SeText.of("questbook.difficulty." + d) : SeText.lit(String.valueOf(d));
    }

    static SeText levelText(String id) {
        MilestoneModel.Level l = MilestoneModel.level(id);
        // A milestone level that MilestoneModel does not know is shown as its raw id.
        return l != null ? SeText.of(l.labelKey()) : SeText.lit(String.valueOf(id));
    }

    static SeText bagText(String id) {
        // Callers pass ids already run through blankToNull, so null here means no lootbag.
        return id == null ? SeText.of("qadmin.settings.v.nobag") : SeText.lit(id);
    }
}
