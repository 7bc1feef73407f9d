package com.draterel.quests.ui.qadmin.settings;

import com.google.gson.Gson;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.TierDefinition;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The values a settings block takes when it is reset to default.
 *
 * <p>"Default" means the config as it ships, i.e. the bundled {@code config.json}. The file is
 * read once and cached; consumers only copy values out of it.
 */
public final class SettingsDefaults {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Settings");
    private static final Gson GSON = new Gson();

    private static volatile QuestConfig.ConfigData shipped;

    private SettingsDefaults() {}

    /**
     * Never null: if the bundled file is missing or unreadable, falls back to a fresh config with
     * its code defaults.
     */
    public static QuestConfig.ConfigData shipped() {
        // Read into a local so the volatile field is read once per call. Concurrent first callers
        // may each load the file; the last write stays in the field.
        QuestConfig.ConfigData d = shipped;
        if (d == null) {
            d = load();
            shipped = d;
        }
        return d;
    }

    private static QuestConfig.ConfigData load() {
        try (InputStream is = SettingsDefaults.class.getClassLoader()
                .getResourceAsStream("config.json")) {
            if (is != null) {
                // Gson returns null for an empty file; that case falls through to the code
                // defaults without a log line.
                QuestConfig.ConfigData d = GSON.fromJson(
                    new InputStreamReader(is, StandardCharsets.UTF_8),
                    QuestConfig.ConfigData.class);
                if (d != null) {
                    // The loaded config goes through the same ensure pass as the fallback below,
                    // so both paths return the same shape.
                    SettingsFields.ensure(d);
                    return d;
                }
            }
        } catch (Exception e) {
            // Any failure while opening or parsing lands here; a missing resource does not, and
            // falls back silently.
            LOGGER.log(Level.WARNING, "Shipped config.json could not be read, using code defaults", e);
        }
        QuestConfig.ConfigData d = new QuestConfig.ConfigData();
        SettingsFields.ensure(d);
        return d;
    }

    /**
     * Resets every field of one settings tab in {@code draft} to its value in {@code defaults}.
     * {@code defaults} is only read; tiers and milestones are copied.
     */
    public static void resetTab(QuestConfig.ConfigData draft, QuestConfig.ConfigData defaults, String tab) {
        // The numbers, toggles and choices whose tab matches are copied from defaults. An unknown
        // tab name changes nothing.
        for (SettingsFields.Num n : SettingsFields.Num.values()) {
            // The weekly reroll limit is reset together with the features tab below.
            if (n.tab.equals(tab) && n != SettingsFields.Num.RR_MAX_WEEK) n.set(draft, n.get(defaults));
        }
        for (SettingsFields.Toggle t : SettingsFields.Toggle.values()) {
            if (t.tab.equals(tab)) t.set(draft, t.get(defaults));
        }
        for (SettingsFields.Choice c : SettingsFields.Choice.values()) {
            if (c.tab.equals(tab)) c.set(draft, c.get(defaults));
        }
        if ("features".equals(tab)) {
            // This write happens only for "features", whatever tab RR_MAX_WEEK itself is listed
            // under.
            SettingsFields.reroll(draft).maxPaidRerollsPerWeek = SettingsFields.reroll(defaults).maxPaidRerollsPerWeek;
        }
        // Tiers and milestones are refilled in place rather than replaced, so the lists keep
        // their identity.
        if ("economy".equals(tab)) {
            List<TierDefinition> tiers = SettingsFields.tiers(draft).tiers;
            tiers.clear();
            // Copies are required because defaults is usually the cached shipped() config. Sharing
            // its objects would let later draft edits change the defaults. Tiers come from the
            // effective list, not the raw one.
            for (TierDefinition t : TierModel.effective(defaults)) tiers.add(TierModel.copy(t));
            List<QuestConfig.StreakMilestone> ms = MilestoneModel.list(draft);
            ms.clear();
            for (QuestConfig.StreakMilestone m : MilestoneModel.list(defaults)) ms.add(MilestoneModel.copy(m));
        }
    }
}
