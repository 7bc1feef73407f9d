/*
 * Fills the quest book's chronicle page: four summary tiles, five filter pills, and completed
 * quests listed under day headers. render is the only entry point. It normalizes the filter, then
 * renderTiles and renderList each read fresh data from the BookSource. The list is trimmed to the
 * filter and row cap, grouped by calendar day in the configured timezone, and appended as day and
 * row templates into one container whose child indices are counted as they go.
 */
package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.ChronicleEntry;
import com.draterel.quests.book.QuestTotals;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestI18n;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The chronicle: summary tiles plus completed quests, grouped by day.
 */
public final class ChronicleView {

    public static final String DAY_UI = "Pages/QuestBook/QuestBookDay.ui";
    public static final String ROW_UI = "Pages/QuestBook/QuestBookChronRow.ui";

    /**
     * Index-aligned with PILL_IDS: filter i drives the element ids of pill i, so both arrays must
     * keep the same length and order.
     */
    public static final String[] FILTERS = {"all", "daily", "weekly", "story", "side"};
    private static final String[] PILL_IDS = {"All", "Daily", "Weekly", "Story", "Side"};
    private static final int MAX_ROWS = 120;

    private final QuestPlugin plugin;
    private final BookSource source;
    private final QuestFacts facts;

    public ChronicleView(QuestPlugin plugin, BookSource source, QuestFacts facts) {
        this.plugin = plugin;
        this.source = source;
        this.facts = facts;
    }

    public void render(UICommandBuilder ui, String filter, StoryView story) {
        // A null filter means "all". A string not in FILTERS highlights no pill but is still
        // passed to the list filter.
        String f = filter != null ? filter : "all";
        ui.set("#Subtitle.Text", BookText.t("sub.chronicle"));
        renderTiles(ui, story);
        for (int i = 0; i < FILTERS.length; i++) {
            boolean on = FILTERS[i].equals(f);
            ui.set("#Pill" + PILL_IDS[i] + "On.Visible", on);
            ui.set("#Pill" + PILL_IDS[i] + "Label.Text", BookText.t("filter." + FILTERS[i]));
            ui.set("#Pill" + PILL_IDS[i] + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        }
        renderList(ui, f);
    }

    private void renderTiles(UICommandBuilder ui, StoryView story) {
        QuestTotals totals = source.totals();
        // The sub line splits the total into daily, weekly, and one combined count of story, side
        // and custom quests.
        tile(ui, 0, BookText.t("chron.completed"), BookText.n(totals.total()), "#eef0f4ff",
                BookText.t("chron.completed_sub", BookText.n(totals.daily()), BookText.n(totals.weekly()),
                        BookText.n(totals.story() + totals.side() + totals.custom())));

        tile(ui, 1, BookText.t("chron.tokens"), BookText.n(totals.tokensEarned()), "#d4af6aff",
                BookText.t("chron.tokens_sub", BookView.balanceText(source.balance()), RewardView.currencyName()));

        // With streaks disabled the tile keeps its slot but shows a dash in a muted colour and an
        // explanatory sub line.
        if (BookText.streakEnabled(plugin.getQuestConfig())) {
            tile(ui, 2, BookText.t("chron.streak"), BookText.t("chron.days", totals.longestStreak()), "#eef0f4ff",
                    BookText.t("chron.streak_sub", totals.currentStreak()));
        } else {
            tile(ui, 2, BookText.t("chron.streak"), "-", "#5f6470ff", BookText.t("chron.streak_off"));
        }

        // The first two array values render as "a / b", e.g. {3, 10} gives "3 / 10".
        int[] p = story.storyProgress();
        tile(ui, 3, BookText.t("chron.story"), p[0] + " / " + p[1], "#43c98bff", story.progressSummary());
    }

    private void tile(UICommandBuilder ui, int i, String head, String value, String color, String sub) {
        ui.set("#Tile" + i + "Head.Text", head);
        ui.set("#Tile" + i + "Value.Text", value);
        ui.set("#Tile" + i + "Value.Style.TextColor", color);
        ui.set("#Tile" + i + "Sub.Text", sub);
    }

    private void renderList(UICommandBuilder ui, String filter) {
        List<ChronicleEntry> all = source.chronicle();
        List<ChronicleEntry> shown = new ArrayList<>();
        for (ChronicleEntry e : all) {
            if (BookModel.matchesFilter(filter, e.questType())) shown.add(e);
            // Checked after each add, so the loop stops once exactly MAX_ROWS entries match and
            // skips the rest of the chronicle.
            if (shown.size() >= MAX_ROWS) break;
        }

        ui.set("#ChronHint.Text", BookText.t("chron.hint", shown.size()));
        ui.clear("#ChronList");
        ui.set("#ChronEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) {
            // Separates an empty chronicle from one where the filter hid every entry.
            ui.set("#ChronEmpty.Text", BookText.t(all.isEmpty() ? "chron.empty" : "chron.empty_filter"));
            return;
        }

        ZoneId zone = plugin.getQuestConfig().getTimezone();
        // Filled in the same order as shown, so each day group's from/to indices point straight
        // back into shown.
        List<Long> times = new ArrayList<>();
        for (ChronicleEntry e : shown) times.add(e.completedAtMillis());
        // Taken in the same zone used for grouping, so the Today and Yesterday labels match the
        // day boundaries.
        LocalDate today = ZonedDateTime.now(zone).toLocalDate();
        DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedPattern("MMMd").withLocale(BookText.locale());
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");

        // Counts every child appended after the clear, headers and rows alike. Two days with two
        // rows and one row give header 0, rows 1-2, header 3, row 4.
        int index = 0;
        for (BookModel.DayGroup group : BookModel.groupByDay(times, zone)) {
            ui.append("#ChronList", DAY_UI);
            String label = switch (BookModel.dayKind(group.day(), today)) {
                case TODAY -> BookText.t("chron.today");
                case YESTERDAY -> BookText.t("chron.yesterday");
                case OLDER -> group.day().format(dateFormat);
            };
            ui.set("#ChronList[" + index + "] #DayLabel.Text", label);
            index++;

            for (int k = group.from(); k < group.to(); k++) {
                ui.append("#ChronList", ROW_UI);
                row(ui, "#ChronList[" + index + "]", shown.get(k),
                        Instant.ofEpochMilli(shown.get(k).completedAtMillis()).atZone(zone).format(timeFormat));
                index++;
            }
        }
    }

    private void row(UICommandBuilder ui, String s, ChronicleEntry e, String time) {
        // Entries whose quest is no longer configured fall back to the raw id.
        QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(e.questId());
        if (def != null) {
            Ui.icon(ui, s + " #CrIcon", QuestFacts.questIcon(def));
            Ui.ringOn(ui, s + " #CrRar", facts.rarity(def));
            ui.set(s + " #CrName.Text", facts.name(def));
        } else {
            // Icon and rarity ring stay as the row template has them.
            ui.set(s + " #CrName.Text", e.questId());
        }

        String type = QuestI18n.getInstance().get("questbook." + "type." + BookModel.tabOfType(e.questType()).id());
        ui.set(s + " #CrChipLabel.Text", type);
        Ui.box(ui, s + " #CrChip", 0, 18, Ui.chipWidth(type), 20);

        ui.set(s + " #CrTokBox.Visible", e.tokens() > 0);
        ui.set(s + " #CrTokens.Text", "+" + BookText.n(RewardView.displayTokens(e.tokens())));

        if (!e.itemIds().isEmpty()) {
            ui.set(s + " #CrItems.TextSpans", Ui.itemList(e.itemIds(), e.itemAmounts(), 2));
        }
        ui.set(s + " #CrTime.Text", time);
    }
}
