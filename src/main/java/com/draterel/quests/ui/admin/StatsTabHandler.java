/*
 * Fills the admin statistics tab with overall quest totals, the most and least popular and most
 * abandoned quests, and a ten-row page of per-quest counters that can be filtered by quest type
 * and sorted. Page number, filter and sort key live in fields, so they persist between rebuilds.
 * Button clicks arrive in handleAction and dropdown changes in handleStatsDropdown; both adjust
 * that state and ask the page to rebuild. Stats come from the instance passed in unless a refresh
 * has loaded a newer copy from disk, which then takes precedence for both display and export.
 */
package com.draterel.quests.ui.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.QuestServerStats;
import com.draterel.quests.service.AdminConfigService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stats Tab Handler - Server-Statistiken anzeigen.
 */
public class StatsTabHandler extends AdminTabHandler {
    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Stats");

    /**
     * Used both for the row event bindings and for the rows filled in buildTab, so the two always
     * cover the same slots.
     */
    private static final int STATS_PER_PAGE = 10;

    private final QuestServerStats serverStats;

    /**
     * Zero-based; it is shown to the user as one higher.
     */
    private int statsPage = 0;
    /**
     * Either "all" or a quest type value compared with QuestDefinition.getType.
     */
    private String statsFilter = "all";
    private String statsSortBy = "started";

    // Cached or refreshed stats
    private QuestServerStats cachedFreshStats = null;
    /**
     * Written by buildTab and read by getSortedFilteredStats, so the list can only be sorted after
     * a build has chosen a non-null source.
     */
    private QuestServerStats activeStats;

    public StatsTabHandler(QuestPlugin plugin, AdminConfigService adminService, AdminPageState state,
                           AdminTabHandler.AdminPageContext context, QuestServerStats serverStats) {
        super(plugin, adminService, state, context);
        this.serverStats = serverStats;
    }

    @Override
    public void bindEvents(UIEventBuilder events) {
        // The dropdown's current value is delivered under the "@StatsFilter" and "@StatsSort"
        // keys.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#StatsFilterDropdown", EventData.of("@StatsFilter", "#StatsFilterDropdown.Value"));
        events.addEventBinding(CustomUIEventBindingType.ValueChanged,
            "#StatsSortDropdown", EventData.of("@StatsSort", "#StatsSortDropdown.Value"));

        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#StatsPrevButton", EventData.of("Action", "stats_prev"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#StatsNextButton", EventData.of("Action", "stats_next"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#StatsRefreshButton", EventData.of("Action", "stats_refresh"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#StatsExportButton", EventData.of("Action", "stats_export"), false);

        // Binds a click action to each of the ten row slots; the number sent is the slot on
        // screen, not the position in the sorted list.
        for (int i = 0; i < STATS_PER_PAGE; i++) {
            events.addEventBinding(CustomUIEventBindingType.Activating,
                "#StatsList #StatsEntry" + i, EventData.of("Action", "select_stat_" + i), false);
        }
    }

    @Override
    public void buildTab(UICommandBuilder ui) {
        QuestServerStats activeStats = cachedFreshStats != null ? cachedFreshStats : serverStats;

        // With no stats, nothing on the tab is updated and the field keeps its previous value.
        if (activeStats == null) {
            LOGGER.warning("Server stats not available");
            return;
        }

        this.activeStats = activeStats;

        // Dropdown entries are sent only when the tab is newly recorded in the shared set; later
        // builds just restore the selected values.
        if (state.initializedDropdownTabs.add("stats")) {
            ui.set("#StatsFilterDropdown.Entries", createStatsFilterEntries());
            ui.set("#StatsSortDropdown.Entries", createStatsSortEntries());
        }
        ui.set("#StatsFilterDropdown.Value", statsFilter);
        ui.set("#StatsSortDropdown.Value", statsSortBy);

        // Overall stats
        ui.set("#StatsTotalStarted.Text", formatNumber(activeStats.getTotalQuestsStarted()));
        ui.set("#StatsTotalCompleted.Text", formatNumber(activeStats.getTotalQuestsCompleted()));
        ui.set("#StatsTotalAbandoned.Text", formatNumber(activeStats.getTotalQuestsAbandoned()));
        // Formats to one decimal place, e.g. 66.666 becomes "66.7%".
        ui.set("#StatsCompletionRate.Text", String.format("%.1f%%", activeStats.getOverallCompletionRate()));

        String mostPopular = activeStats.getMostPopular();
        String leastPopular = activeStats.getLeastPopular();
        String mostAbandoned = activeStats.getMostAbandoned();
        ui.set("#StatsMostPopular.Text", mostPopular != null ? formatShortId(mostPopular) : "-");
        ui.set("#StatsLeastPopular.Text", leastPopular != null ? formatShortId(leastPopular) : "-");
        ui.set("#StatsMostAbandoned.Text", mostAbandoned != null ? formatShortId(mostAbandoned) : "-");

        // Quest list
        List<Map.Entry<String, QuestServerStats.QuestStat>> sortedStats = getSortedFilteredStats();
        // Rounds up and never goes below 1: 23 quests give ceil(2.3) = 3 pages, and no quests
        // still gives "1 of 1".
        int totalPages = Math.max(1, (int) Math.ceil(sortedStats.size() / (double) STATS_PER_PAGE));
        int startIndex = statsPage * STATS_PER_PAGE;

        for (int i = 0; i < STATS_PER_PAGE; i++) {
            String prefix = "#StatsList #StatsEntry" + i;
            int actualIndex = startIndex + i;

            // Slots past the end of the list are hidden, so a short last page shows only its real
            // rows.
            if (actualIndex < sortedStats.size()) {
                Map.Entry<String, QuestServerStats.QuestStat> entry = sortedStats.get(actualIndex);
                String questId = entry.getKey();
                QuestServerStats.QuestStat stat = entry.getValue();

                ui.set(prefix + ".Visible", true);
                ui.set(prefix + " #SQuestId.Text", formatShortId(questId));
                ui.set(prefix + " #SStarted.Text", String.valueOf(stat.getTimesStarted()));
                ui.set(prefix + " #SCompleted.Text", String.valueOf(stat.getTimesCompleted()));
                ui.set(prefix + " #SAbandoned.Text", String.valueOf(stat.getTimesAbandoned()));

                double rate = stat.getCompletionRate();
                // Colour bands: 80 shows green, 60 amber, 30 orange-red.
                String rateColor = rate >= 75 ? "#4CAF50" : rate >= 50 ? "#FFC107" : "#FF5722";
                ui.set(prefix + " #SRate.TextSpans", Message.raw(String.format("%.1f%%", rate)).color(rateColor));
            } else {
                ui.set(prefix + ".Visible", false);
            }
        }

        ui.set("#StatsPageInfo.Text", i18n().get("admin.page", statsPage + 1, totalPages));
        ui.set("#StatsPrevButton.Visible", statsPage > 0);
        // Hidden on the last page, which keeps the next action from normally moving past the data.
        ui.set("#StatsNextButton.Visible", statsPage < totalPages - 1);
        ui.set("#StatsEntryCount.Text", sortedStats.size() + " quest(s)");
    }

    @Override
    public boolean handleAction(AdminPageEventData data) {
        String action = data.action;
        // Returns true only for actions this tab consumes; anything else is left for other
        // handlers.
        if (action == null) return false;

        if ("stats_prev".equals(action)) {
            statsPage = Math.max(0, statsPage - 1);
            context.refreshUI();
            return true;
        } else if ("stats_next".equals(action)) {
            statsPage++;
            context.refreshUI();
            return true;
        } else if ("stats_refresh".equals(action)) {
            reloadStatsFromDisk();
            context.refreshUI();
            return true;
        } else if ("stats_export".equals(action)) {
            exportStats();
            return true;
        } else if (action.startsWith("select_stat_")) {
            // Sends an update with no commands, so selecting a row changes nothing on screen.
            context.sendUpdate(new UICommandBuilder());
            return true;
        }

        return false;
    }

    @Override
    public boolean handleValueChanged(AdminPageEventData data) {
        // Stats dropdowns are handled via handleStatsDropdown()
        return false;
    }

    /**
     * Verarbeitet Stats-Dropdown-Aenderungen.
     */
    public boolean handleStatsDropdown(String filterValue, String sortValue) {
        // A null value means that dropdown was not part of the event. Either change resets to the
        // first page, since the old page may not exist in the new list. With no change it sends an
        // empty update, yet still returns true if any value was supplied; e.g. filter "daily"
        // while already "daily" returns true without a refresh.
        boolean changed = false;
        if (filterValue != null && !filterValue.equals(statsFilter)) {
            statsFilter = filterValue;
            statsPage = 0;
            changed = true;
        }
        if (sortValue != null && !sortValue.equals(statsSortBy)) {
            statsSortBy = sortValue;
            statsPage = 0;
            changed = true;
        }
        if (changed) {
            context.refreshUI();
        } else {
            context.sendUpdate(new UICommandBuilder());
        }
        return changed || filterValue != null || sortValue != null;
    }

    private void reloadStatsFromDisk() {
        // Loads server_stats.json from the plugin data directory; if the load yields null, the
        // cache is cleared and the next build falls back to serverStats.
        Path statsFile = plugin.getDataDirectory().resolve("server_stats.json");
        QuestServerStats freshStats = QuestServerStats.load(statsFile);
        this.cachedFreshStats = freshStats;
        LOGGER.info("Reloaded stats from disk");
    }

    private void exportStats() {
        // Uses the same source as the display, so the file matches what the user sees.
        QuestServerStats stats = cachedFreshStats != null ? cachedFreshStats : serverStats;
        String json = adminService.exportStats(stats);
        Path file = adminService.exportToFile(json, "export_stats");

        UICommandBuilder ui = new UICommandBuilder();
        // A null path is treated as a failed export; the result text stays until the next full
        // build overwrites the count label.
        if (file != null) {
            String fileName = file.getFileName().toString();
            ui.set("#StatsEntryCount.Text", "Exported: " + fileName);
            LOGGER.info("Exported stats to " + fileName);
        } else {
            ui.set("#StatsEntryCount.Text", "Export failed!");
        }
        context.sendUpdate(ui);
    }

    private List<Map.Entry<String, QuestServerStats.QuestStat>> getSortedFilteredStats() {
        List<Map.Entry<String, QuestServerStats.QuestStat>> entries = new ArrayList<>();

        for (Map.Entry<String, QuestServerStats.QuestStat> entry : activeStats.getQuestStats().entrySet()) {
            // With a type filter, stats for IDs missing from the config are dropped along with
            // those of other types.
            if (!"all".equals(statsFilter)) {
                QuestDefinition quest = config.getQuestById(entry.getKey());
                if (quest == null || !statsFilter.equals(quest.getType())) {
                    continue;
                }
            }
            entries.add(entry);
        }

        // Each key is negated so the ascending comparator lists the highest values first;
        // List.sort is stable, so ties keep the map's iteration order.
        java.util.Comparator<Map.Entry<String, QuestServerStats.QuestStat>> comparator = switch (statsSortBy) {
            case "completed" -> java.util.Comparator.comparingInt(e -> -e.getValue().getTimesCompleted());
            case "rate" -> java.util.Comparator.comparingDouble(e -> -e.getValue().getCompletionRate());
            case "abandoned" -> java.util.Comparator.comparingInt(e -> -e.getValue().getTimesAbandoned());
            // Covers "started" and any unrecognised sort value.
            default -> java.util.Comparator.comparingInt(e -> -e.getValue().getTimesStarted());
        };
        entries.sort(comparator);

        return entries;
    }

    private String formatNumber(int num) {
        // 2,340,000 becomes "2.3M", 1,500 becomes "1.5K" and 999 is shown as is.
        if (num >= 1000000) return String.format("%.1fM", num / 1000000.0);
        if (num >= 1000) return String.format("%.1fK", num / 1000.0);
        return String.valueOf(num);
    }

    private String formatShortId(String id) {
        if (id == null) return "?";
        // Keeps IDs at most 20 characters: the first 18 plus "..".
        if (id.length() > 20) return id.substring(0, 18) + "..";
        return id;
    }

    private List<DropdownEntryInfo> createStatsFilterEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // The values must match quest type strings, because getSortedFilteredStats compares them
        // with getType.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.dropdown.all_types")), "all"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.type.daily")), "daily"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.type.weekly")), "weekly"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString(i18n().get("admin.type.story")), "story"));
        return entries;
    }

    private List<DropdownEntryInfo> createStatsSortEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // The values must match the cases in getSortedFilteredStats; an unknown value falls back
        // to sorting by times started.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Most Started"), "started"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Most Completed"), "completed"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Completion Rate"), "rate"));
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("Most Abandoned"), "abandoned"));
        return entries;
    }
}
