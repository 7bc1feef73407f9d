/*
 * Builds a Quests section for the shared settings menu in which each row reads and writes one
 * field of the viewing player's HUD settings, keyed by that player's UUID. The toggle and count
 * factories wrap a getter and setter pair into row closures; the getters go through read, which
 * gives null when the player has no data resident, and the setters go through write. A write
 * changes the settings, marks the player data dirty and then refreshes that player's tracker HUD.
 * Labels are closures resolved per viewer through text, so one registered section serves players
 * in different languages.
 */
package com.draterel.quests.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.settings.ChoiceOption;
import com.draterel.core.settings.ChoiceSetting;
import com.draterel.core.settings.KsSettings;
import com.draterel.core.settings.SettingText;
import com.draterel.core.settings.SettingsGroup;
import com.draterel.core.settings.SettingsSection;
import com.draterel.core.settings.ToggleSetting;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.hud.QuestTrackerManager;
import com.draterel.quests.hud.TrackerModel;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.ui.book.BookText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Registers the Quests section into the shared settings menu. Settings live
 * per player in {@code PlayerQuestData}, so every control is a player-scoped
 * closure rather than a server-wide config option.
 */
public final class QuestKsSettings {

    /**
     * Key that register files the section under and unregister withdraws it by, so both must keep
     * using this same value.
     */
    public static final String SECTION_ID = "quests";
    /** Page id of the Language section inside the Quests settings menu. */
    public static final String LANGUAGE_PAGE = "language";

    private static final int ORDER = 10;

    /** Default count shown when a player has never picked one. */
    private static final String DEFAULT_COUNT = "3";

    /**
     * Only static members, so no instance is ever made.
     */
    private QuestKsSettings() {}

    /** Register the Quests section into the settings menu. */
    public static void register(QuestPlugin plugin) {
        // The single Display group holds four toggles and two count choices, each bound by method
        // references to a getter and setter on HudSettings.
        KsSettings.register(new SettingsSection(
                SECTION_ID,
                ORDER,
                text("kssettings.title"),
                text("kssettings.desc"),
                List.of(
                        // ── Display — the quest tracker / objective HUD ──────
                        new SettingsGroup(
                                text("set.display"),
                                List.of(
                                        toggle(plugin, "tracker", "set.show_tracker",
                                                PlayerQuestData.HudSettings::isHudEnabled,
                                                PlayerQuestData.HudSettings::setHudEnabled),
                                        toggle(plugin, "objectives", "set.show_objectives",
                                                PlayerQuestData.HudSettings::isShowObjectives,
                                                PlayerQuestData.HudSettings::setShowObjectives),
                                        toggle(plugin, "toasts", "set.toasts",
                                                PlayerQuestData.HudSettings::isShowToasts,
                                                PlayerQuestData.HudSettings::setShowToasts),
                                        toggle(plugin, "auto_untrack", "set.auto_untrack",
                                                PlayerQuestData.HudSettings::isAutoUntrack,
                                                PlayerQuestData.HudSettings::setAutoUntrack),
                                        count(plugin, "max_quests", "set.quests",
                                                PlayerQuestData.HudSettings::getMaxDisplayedQuests,
                                                PlayerQuestData.HudSettings::setMaxDisplayedQuests),
                                        count(plugin, "max_objectives", "set.objectives",
                                                PlayerQuestData.HudSettings::getMaxDisplayedObjectives,
                                                PlayerQuestData.HudSettings::setMaxDisplayedObjectives))))));
    }

    /** Withdraw the section. */
    public static void unregister() {
        KsSettings.unregister(SECTION_ID);
    }

    /** Open the settings menu on {@code page}. */
    public static void open(Player player, PlayerRef playerRef,
                            Ref<EntityStore> ref, Store<EntityStore> store, String page) {
        KsSettings.open(player, playerRef, ref, store, page);
    }

    // ── Row factories ────────────────────────────────────────────────────────

    private static ToggleSetting toggle(QuestPlugin plugin,
                                        String id,
                                        String nameKey,
                                        Function<PlayerQuestData.HudSettings, Boolean> get,
                                        BiConsumer<PlayerQuestData.HudSettings, Boolean> set) {
        // Both closures receive the player's UUID; when no data is resident the getter yields null
        // and the setter does nothing.
        return new ToggleSetting(
                id,
                text(nameKey),
                null,
                true,
                player -> read(plugin, player, get),
                (player, on) -> write(plugin, player, s -> set.accept(s, on)));
    }

    /** A choice row offering the counts 1 to 5. */
    private static ChoiceSetting count(QuestPlugin plugin,
                                       String id,
                                       String nameKey,
                                       Function<PlayerQuestData.HudSettings, Integer> get,
                                       BiConsumer<PlayerQuestData.HudSettings, Integer> set) {
        // Choice ids are the digits themselves, so the id that comes back on selection can be
        // parsed straight into the count.
        List<ChoiceOption> options = new ArrayList<>();
        // Fixed range of 1 to 5; DEFAULT_COUNT must be one of these ids to match an option.
        for (int n = 1; n <= 5; n++) {
            options.add(new ChoiceOption(String.valueOf(n), SettingText.of(String.valueOf(n))));
        }
        return new ChoiceSetting(
                id,
                text(nameKey),
                null,
                options,
                DEFAULT_COUNT,
                player -> {
                    // Null from read means no resident data and is passed on as null rather than
                    // turned into the text "null".
                    Integer value = read(plugin, player, get);
                    return value != null ? String.valueOf(value) : null;
                },
                (player, option) -> {
                    // For example, picking option "4" parses to 4 and stores 4.
                    int n = TrackerModel.parseCount(option);
                    // A parsed value of zero or less leaves the stored setting untouched.
                    if (n > 0) write(plugin, player, s -> set.accept(s, n));
                });
    }

    /** Read a player's HUD setting, or null when no data is resident. */
    private static <T> T read(QuestPlugin plugin,
                              UUID player,
                              Function<PlayerQuestData.HudSettings, T> get) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(player);
        // The getter is applied only when data is loaded, so a missing player never reaches
        // HudSettings.
        return data != null ? get.apply(data.getHudSettings()) : null;
    }

    /** Apply a change, mark the data dirty, and refresh the tracker HUD. */
    private static void write(QuestPlugin plugin,
                              UUID player,
                              Consumer<PlayerQuestData.HudSettings> change) {
        PlayerQuestData data = plugin.getQuestService().getPlayerData(player);
        // With no resident data the change is dropped: nothing is marked dirty and the HUD is not
        // refreshed.
        if (data == null) return;
        change.accept(data.getHudSettings());
        // Marking dirty comes after the change and the refresh comes last, so the redraw sees the
        // new value.
        data.markDirty();

        QuestTrackerManager tracker = plugin.getQuestTrackerManager();
        // Without a tracker manager the setting is still stored; only the immediate redraw is
        // skipped.
        if (tracker != null) tracker.refreshHud(player);
    }

    /** A text label resolved against the viewer's language. */
    private static SettingText text(String key) {
        // The label is computed each time it is asked for, with the viewer passed in, so one
        // section shows each player their own language.
        return viewer -> {
            // A one-element array lets the Runnable given to KsLang.run hand its result out, since
            // a lambda cannot assign a local variable; it keeps the empty string otherwise.
            String[] out = {""};
            // The lookup runs inside KsLang.run for this viewer, so BookText.t resolves the key in
            // that viewer's language.
            KsLang.run(viewer, () -> out[0] = BookText.t(key));
            return out[0];
        };
    }
}
