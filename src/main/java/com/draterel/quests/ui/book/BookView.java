/*
 * Builds the quest book page for one viewer into a UICommandBuilder. render is the entry point: it
 * sets fixed labels and the token balance, resolves the chapter and entry list for the current
 * tab, fills the nav column, and toggles the mode panels. It then draws either the Story map plus
 * quest rows and a detail panel, or the chronicle, and finally the modal. Page state comes from
 * one immutable PageState, player data and balance from the BookSource, and settings from the
 * plugin's QuestConfig. The returned Rendered is meant to come back as `previous` on the next
 * refresh, so an unchanged row list is updated in place instead of cleared and re-appended.
 */
package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;

/**
 * Every field is fixed at construction from a single PageState snapshot, so a refresh with changed
 * tab, selection or modal needs a new BookView.
 */
public final class BookView {

    /**
     * Appended once per quest into #RowList; the appended rows are then addressed by position as
     * #RowList[i].
     */
    public static final String ROW_UI = "Pages/QuestBook/QuestBookRow.ui";

    /**
     * Full width passed to Ui.fill for a row's progress fill, so the bar is scaled against this
     * value.
     */
    private static final int ROW_BAR = 148;

    private final QuestPlugin plugin;
    private final BookSource source;
    private final PlayerRef viewer;
    private final PlayerQuestData data;
    private final QuestConfig config;
    private final BookModel.Tab tab;
    private final PageState st;
    /**
     * This one QuestFacts instance is handed to StoryView and to the detail, modal and chronicle
     * views built in render, so all of them read entries through the same object.
     */
    private final QuestFacts facts;
    private final StoryView story;

    /** The mutable settings-modal draft. */
    public static final class Draft {
        /**
         * Public mutable fields: the draft is edited in place while it travels inside PageState
         * between refreshes.
         */
        public boolean hud, objectives, toasts, autoUntrack;
        public int maxQuests, maxObjectives;
    }

    /** Reroll feedback shown inside the confirm modal. */
    public record RerollOutcome(boolean ok, String text) {}

    /** Cached UI state carried from one refresh to the next. */
    public record PageState(BookModel.Tab tab, String selectedId, String chapterId, String filter,
                            BookModel.Modal modal, String modalQuestId, String status, boolean statusOk,
                            Draft draft, boolean settingsSaved, RerollOutcome rerollOutcome) {}

    /**
     * What one {@link #render} produced: the rendered row ids (to diff the next refresh against), the
     * selected quest, the chapter-node ids on the Story map, and the selected chapter.
     */
    public record Rendered(List<String> rowIds, String selectedId, List<String> chapterIds, String chapterId) {}

    public BookView(QuestPlugin plugin, BookSource source, PlayerRef viewer, PageState state) {
        this.plugin = plugin;
        this.source = source;
        this.viewer = viewer;
        // Player data is read from the source once here, and every entries call reuses this
        // reference.
        this.data = source.data();
        this.config = plugin.getQuestConfig();
        this.tab = state.tab();
        this.st = state;
        this.facts = new QuestFacts(plugin, source);
        this.story = new StoryView(plugin, source, facts);
    }

    /** The shared presentation logic. */
    public QuestFacts facts() { return facts; }

    /**
     * Builds the full page into {@code ui}.
     *
     * <p>{@code rebuildList} forces the quest list to be re-appended; {@code previous} carries the row
     * ids and chapter ids already on the page. When the list is unchanged, rows are updated in place
     * instead of re-appended. The Story map is rebuilt only when {@code rebuildList} is set or its
     * chapter nodes changed.
     */
    public Rendered render(UICommandBuilder ui, boolean rebuildList, Rendered previous) {
        renderStatic(ui);
        renderHeader(ui);

        // On the Story tab the chapter id from PageState goes through the story view, which may
        // substitute another chapter; other tabs pass the stored id through unchanged.
        String chapterId = tab == BookModel.Tab.STORY ? story.selectedChapterId(st.chapterId()) : st.chapterId();
        // Tabs that are neither Story nor a list tab get an empty list, so the count, selection
        // and row code below sees no entries.
        List<QuestFacts.Entry> list = tab == BookModel.Tab.STORY ? story.entries(chapterId)
                : tab.isList() ? entries(tab) : List.of();

        // The nav column builds its own entry lists for the Daily, Weekly, Side and Active tabs,
        // separate from the list shown in the centre.
        renderNav(ui);

        ui.set("#StoryMap.Visible", tab == BookModel.Tab.STORY);
        ui.set("#StoryGap.Visible", tab == BookModel.Tab.STORY);
        ui.set("#ListMode.Visible", tab.isList());
        ui.set("#ChronMode.Visible", tab == BookModel.Tab.CHRONICLE);

        List<String> chapterIds = List.of();
        if (tab == BookModel.Tab.STORY) {
            List<String> nodes = story.chapters().stream().map(Chapter::getId).toList();
            // Compares the ordered chapter ids with those from the last render; a null previous
            // counts as changed. Example: previous [c1, c2] against now [c1, c2, c3] is not equal,
            // so the map is redrawn.
            boolean sameNodes = previous != null && previous.chapterIds().equals(nodes);
            // The ids that renderMap returns are stored in Rendered and compared on the next
            // refresh.
            chapterIds = story.renderMap(ui, chapterId, rebuildList || !sameNodes);
        }

        String selected = null;
        List<String> rowIds = new ArrayList<>();
        if (tab.isList()) {
            // Chosen before the rows are drawn, because both the selection outline and the detail
            // panel depend on it.
            QuestFacts.Entry sel = pickSelection(list);
            selected = sel != null ? sel.id() : null;
            for (QuestFacts.Entry e : list) {
                rowIds.add(e.id());
            }
            renderListColumn(ui, list, chapterId);
            // In-place update only when no rebuild is forced, a previous render exists and the row
            // ids match in the same order. Example: previous [q1, q2] against now [q2, q1] fails
            // the check, because positional #RowList[i] selectors would point at the wrong quests.
            if (!rebuildList && previous != null && previous.rowIds().equals(rowIds)) {
                // Needs the previous selected id to hide the old outline; updateRows does not
                // touch #RowSel.
                moveSelection(ui, previous.rowIds(), previous.selectedId(), selected);
                updateRows(ui, list, selected);
            } else {
                renderRows(ui, list, selected);
            }
            // sel is null when the list is empty, and DetailView receives it as it is.
            new DetailView(plugin, source, viewer, facts).render(ui, sel, st, tab);
        } else {
            new ChronicleView(plugin, source, facts).render(ui, st.filter(), story);
        }

        // Drawn after both branches, so the modal is set up on every tab.
        new ModalView(plugin, source, viewer, facts).render(ui, st);
        return new Rendered(rowIds, selected, chapterIds, chapterId);
    }

    // --- chrome ------------------------------------------------------------------------------------

    private void renderStatic(UICommandBuilder ui) {
        ui.set("#Title.Text", BookText.t("title"));
        ui.set("#TokenLabel.Text", RewardView.currencyName());
        ui.set("#NavHead.Text", BookText.t("nav.head"));
        ui.set("#NavDailyLabel.Text", BookText.t("nav.daily"));
        ui.set("#NavWeeklyLabel.Text", BookText.t("nav.weekly"));
        ui.set("#NavStoryLabel.Text", BookText.t("nav.story"));
        ui.set("#NavSideLabel.Text", BookText.t("nav.side"));
        ui.set("#NavActiveLabel.Text", BookText.t("nav.active"));
        ui.set("#NavChronicleLabel.Text", BookText.t("nav.chronicle"));
        ui.set("#NavFoot.Text", BookText.t("nav.foot"));
        ui.set("#MapHead.Text", BookText.t("story.head"));
        ui.set("#DObjHead.Text", BookText.t("detail.objectives"));
        ui.set("#DRewardHead.Text", BookText.t("detail.rewards"));
        ui.set("#DGiverHead.Text", BookText.t("detail.giver"));
        ui.set("#RerollBtn.Text", BookText.t("btn.reroll"));
        ui.set("#AbandonBtn.Text", BookText.t("btn.abandon"));
    }

    private void renderHeader(UICommandBuilder ui) {
        ui.set("#TokenValue.Text", balanceText(source.balance()));
    }

    /** A negative balance shows a dash rather than a number. */
    static String balanceText(long balance) {
        // Example: a balance of -1 shows "-", and 0 or more goes through BookText.n.
        return balance < 0 ? "-" : BookText.n(balance);
    }

    private void renderNav(UICommandBuilder ui) {
        List<QuestFacts.Entry> daily = entries(BookModel.Tab.DAILY);
        List<QuestFacts.Entry> weekly = entries(BookModel.Tab.WEEKLY);
        List<QuestFacts.Entry> side = entries(BookModel.Tab.SIDE);
        List<QuestFacts.Entry> active = entries(BookModel.Tab.ACTIVE);

        // Shows completed over total, e.g. 2 of 5 daily quests completed gives "2/5". The dot
        // lights when any of them is READY.
        navItem(ui, "Daily", BookModel.Tab.DAILY, count(daily, BookModel.State.COMPLETED) + "/" + daily.size(),
                anyReady(daily));
        navItem(ui, "Weekly", BookModel.Tab.WEEKLY, count(weekly, BookModel.State.COMPLETED) + "/" + weekly.size(),
                anyReady(weekly));
        navItem(ui, "Story", BookModel.Tab.STORY, story.navLabel(), story.anyReady());
        navItem(ui, "Side", BookModel.Tab.SIDE, String.valueOf(side.size()), anyReady(side));
        // Active and Chronicle never show the ready dot, and Chronicle shows no count.
        navItem(ui, "Active", BookModel.Tab.ACTIVE, String.valueOf(active.size()), false);
        navItem(ui, "Chronicle", BookModel.Tab.CHRONICLE, "", false);
        renderStreak(ui);
    }

    /** Applies one nav item's selected accent, label colour, count text, and ready dot. */
    private void navItem(UICommandBuilder ui, String id, BookModel.Tab t, String count, boolean dot) {
        boolean on = tab == t;
        // Builds selectors by prefix, e.g. id "Daily" yields #NavDailyOn, #NavDailyBar,
        // #NavDailyLabel, #NavDailyCount and #NavDailyDot.
        String s = "#Nav" + id;
        ui.set(s + "On.Visible", on);
        ui.set(s + "Bar.Visible", on);
        // The selected tab's label uses the gold colour, the others grey.
        ui.set(s + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(s + "Count.Text", count);
        ui.set(s + "Dot.Visible", dot);
    }

    private void renderStreak(UICommandBuilder ui) {
        boolean show = BookText.streakEnabled(config);
        ui.set("#Streak.Visible", show);
        // When streaks are off only the container is hidden, and none of the streak texts or
        // dashes are set.
        if (!show) {
            return;
        }
        int streak = source.totals().currentStreak();
        ui.set("#StreakHead.Text", BookText.t("streak.head"));
        ui.set("#StreakNum.Text", String.valueOf(streak));
        // The singular key is used only for a streak of exactly 1; 0 and 2 or more use the plural.
        ui.set("#StreakText.Text", BookText.t(streak == 1 ? "streak.day" : "streak.days"));
        int filled = BookModel.streakDashes(streak);
        // There are always seven dash slots, #StreakD0 to #StreakD6. Those below `filled` are
        // gold, e.g. filled = 3 colours D0 to D2 and leaves D3 to D6 dark.
        for (int i = 0; i < 7; i++) {
            Ui.background(ui, "#StreakD" + i, i < filled ? "#d4af6aff" : "#222b39ff");
        }
        ui.set("#StreakNote.Text", BookText.t("streak.note"));
    }

    // --- quest list ---------------------------------------------------------------------------------

    private void renderListColumn(UICommandBuilder ui, List<QuestFacts.Entry> list, String chapterId) {
        int ready = count(list, BookModel.State.READY);
        // 0 means no countdown; only the Daily and Weekly branches set a reset time.
        long resetAt = 0L;
        String sub;
        String head;
        String note;
        switch (tab) {
            case DAILY -> {
                sub = ready > 0 ? BookText.t("sub.daily_ready", list.size(), ready)
                        : BookText.t("sub.daily", list.size());
                head = BookText.t("head.daily");
                // rerollHint returns either "" or a string that starts with a space, so plain
                // concatenation keeps the spacing right.
                note = BookText.t("note.daily", BookText.time(config.getDailyResetTime())) + rerollHint(list);
                resetAt = plugin.getQuestService().nextDailyResetMillis();
            }
            case WEEKLY -> {
                sub = BookText.t("sub.weekly", list.size(), dayName(config.getWeeklyResetDay()));
                head = BookText.t("head.weekly");
                note = BookText.t("note.weekly", dayName(config.getWeeklyResetDay()), BookText.time(config.getDailyResetTime()))
                        + rerollHint(list);
                resetAt = plugin.getQuestService().nextWeeklyResetMillis();
            }
            case STORY -> {
                Chapter chapter = story.chapter(chapterId);
                // With no chapter resolved, the label falls back to the nav text and the subtitle
                // uses the "none" string.
                String label = chapter != null ? story.chapterLabel(chapter) : BookText.t("nav.story");
                sub = chapter != null ? label + " \u00b7 " + story.chapterName(chapter) : BookText.t("sub.story_none");
                head = BookText.t("head.story", label);
                note = BookText.t("note.story");
                String desc = chapter != null ? chapter.getDescription(BookText.lang()) : "";
                // A null description is shown as empty text, and blank text hides the slot.
                ui.set("#ChapterDesc.Text", desc != null ? desc : "");
                ui.set("#ChapterDesc.Visible", desc != null && !desc.isBlank());
            }
            case SIDE -> {
                sub = BookText.t("sub.side", list.size());
                head = BookText.t("head.side");
                note = BookText.t("note.side");
            }
            // Catches Active and any other tab that reaches here; the note reports how many listed
            // entries are tracked against the configured limit.
            default -> {
                sub = BookText.t("sub.active");
                head = BookText.t("head.active");
                int tracked = (int) list.stream().filter(QuestFacts.Entry::tracked).count();
                note = BookText.t("note.active", tracked, config.getMaxTrackedQuests());
            }
        }
        // Story supplies its own description above; every other tab hides that slot.
        if (tab != BookModel.Tab.STORY) {
            ui.set("#ChapterDesc.Visible", false);
        }
        ui.set("#Subtitle.Text", sub);
        ui.set("#ListHead.Text", head);
        ui.set("#ListNote.Text", note);
        boolean countdown = resetAt > 0L;
        ui.set("#Countdown.Visible", countdown);
        if (countdown) {
            String text = BookText.countdown(System.currentTimeMillis(), resetAt);
            ui.set("#CountdownLabel.Text", text);
            // Size the pill to its label.
            Ui.size(ui, "#Countdown", Ui.chipWidth(text) + 26, 24);
        }
        ui.set("#ListEmpty.Visible", list.isEmpty());
        if (list.isEmpty()) {
            // The empty-state key is built from the tab id, so each tab needs its own "empty."
            // text entry.
            ui.set("#ListEmpty.Text", BookText.t("empty." + tab.id()));
        }
    }

    /** A short note on current rerolls, or empty when reroll is off / nothing to roll. */
    private String rerollHint(List<QuestFacts.Entry> list) {
        if (!config.isRerollEnabled()) {
            return "";
        }
        // Only the first NEW entry decides: if its quote is missing or not allowed, the hint is
        // empty even when later NEW entries could be rerolled.
        for (QuestFacts.Entry e : list) {
            if (e.state() != BookModel.State.NEW) {
                continue;
            }
            RerollQuote q = source.rerollQuote(e.id());
            if (q == null || !q.allowed()) {
                return "";
            }
            // Selects the free-reroll key suffix, e.g. the Weekly tab reads note.reroll_free_week,
            // and every other tab reads the _day key.
            String period = tab == BookModel.Tab.WEEKLY ? "week" : "day";
            return " " + (q.isFree()
                    ? BookText.t("note.reroll_free_" + period, q.freeLeft())
                    : BookText.t("note.reroll_paid", BookText.n(q.cost()), BookText.currency(q.currencyKey())));
        }
        return "";
    }

    private String dayName(DayOfWeek day) {
        return day.getDisplayName(TextStyle.FULL, BookText.locale());
    }

    /** Fresh build: appends every row and lays out its static content. */
    private void renderRows(UICommandBuilder ui, List<QuestFacts.Entry> list, String selected) {
        // Clears first and appends all rows in one pass, then fills them by index, so row i always
        // holds list entry i.
        ui.clear("#RowList");
        for (int i = 0; i < list.size(); i++) {
            ui.append("#RowList", ROW_UI);
        }
        for (int i = 0; i < list.size(); i++) {
            QuestFacts.Entry e = list.get(i);
            String s = "#RowList[" + i + "]";
            Ui.icon(ui, s + " #RowIcon", e.icon());
            Ui.ringOn(ui, s + " #RowRar", e.rarity());
            ui.set(s + " #RowName.Text", facts.name(e.def()));
            // The outline is set here only on a fresh build; later refreshes move it through
            // moveSelection.
            ui.set(s + " #RowSel.Visible", e.id().equals(selected));
            rowState(ui, s, e);
        }
    }

    /** In-place refresh of an unchanged row list: only the stateful parts are re-set, no re-append. */
    private void updateRows(UICommandBuilder ui, List<QuestFacts.Entry> list, String selected) {
        for (int i = 0; i < list.size(); i++) {
            rowState(ui, "#RowList[" + i + "]", list.get(i));
        }
    }

    /** Moves the single-selected outline between rows without touching any text or icon. */
    private void moveSelection(UICommandBuilder ui, List<String> rowIds, String oldId, String newId) {
        // indexOf returns -1 when an id is not in the list, which covers a null id and a quest
        // that is no longer listed.
        int oldIndex = oldId != null ? rowIds.indexOf(oldId) : -1;
        int newIndex = newId != null ? rowIds.indexOf(newId) : -1;
        // Equal indices need no change, including both being -1. Example: old 2 and new 0 hide row
        // 2's outline and show row 0's.
        if (oldIndex == newIndex) {
            return;
        }
        if (oldIndex >= 0) {
            ui.set("#RowList[" + oldIndex + "] #RowSel.Visible", false);
        }
        if (newIndex >= 0) {
            ui.set("#RowList[" + newIndex + "] #RowSel.Visible", true);
        }
    }

    /** The state-dependent rendering of one row: dim name, line, progress fill, chip, sub-line, pin. */
    private void rowState(UICommandBuilder ui, String s, QuestFacts.Entry e) {
        BookModel.State state = e.state();
        // The dim overlay and grey name appear only for LOCKED rows.
        ui.set(s + " #RowDim.Visible", state == BookModel.State.LOCKED);
        ui.set(s + " #RowName.Style.TextColor", state == BookModel.State.LOCKED ? "#5f6470ff" : "#eef0f4ff");

        String[] chip = BookText.stateChip(state);
        Ui.chip(ui, s + " #RowChip", s + " #RowChipLabel", chip[0], chip[1], chip[2]);

        // Only READY rows get the gold divider line.
        Ui.background(ui, s + " #RowLine", state == BookModel.State.READY ? "#8a7444ff" : "#1a212dff");

        Ui.fill(ui, s + " #RowFill", e.progress(), ROW_BAR);
        Ui.background(ui, s + " #RowFill",
                state == BookModel.State.READY || state == BookModel.State.COMPLETED ? "#d4af6aff" : "#43c98bff");

        String sub = switch (state) {
            case NEW -> BookText.t("row.not_started");
            case LOCKED -> BookText.t("row.locked");
            case COMPLETED -> BookText.t("row.completed");
            // Any state not listed here, such as ACTIVE or READY, shows the progress as a
            // percentage.
            default -> BookModel.percent(e.progress()) + "%";
        };
        ui.set(s + " #RowSub.Text", sub);

        boolean running = state == BookModel.State.ACTIVE || state == BookModel.State.READY;
        // Tracked quests always show the tracked label; untracked ACTIVE or READY quests show "not
        // tracked" only on the Active tab; everything else shows no pin.
        String pin = e.tracked() ? BookText.t("row.tracked")
                : (running && tab == BookModel.Tab.ACTIVE ? BookText.t("row.not_tracked") : "");
        ui.set(s + " #RowPin.Text", pin);
        ui.set(s + " #RowPin.Style.TextColor", e.tracked() ? "#c9a45cff" : "#5f6470ff");
    }

    /** The sticky selected quest still in this list, else the first ready, else the first active, else the first. */
    private QuestFacts.Entry pickSelection(List<QuestFacts.Entry> list) {
        if (list.isEmpty()) {
            return null;
        }
        // A selection that is still in the current list wins over every state-based choice.
        if (st.selectedId() != null) {
            for (QuestFacts.Entry e : list) {
                if (e.id().equals(st.selectedId())) {
                    return e;
                }
            }
        }
        for (QuestFacts.Entry e : list) {
            if (e.state() == BookModel.State.READY) {
                return e;
            }
        }
        for (QuestFacts.Entry e : list) {
            if (e.state() == BookModel.State.ACTIVE) {
                return e;
            }
        }
        return list.get(0);
    }

    // --- data plumbing -------------------------------------------------------------------------------

    /** Entries for a list tab, hidden quests applied. */
    public List<QuestFacts.Entry> entries(BookModel.Tab which) {
        List<QuestFacts.Entry> out = new ArrayList<>();
        switch (which) {
            // Daily and weekly lists follow the order of the player's stored ids, and ids without
            // a definition are dropped.
            case DAILY -> addAll(out, data.getCurrentDailyQuests());
            case WEEKLY -> addAll(out, data.getCurrentWeeklyQuests());
            case STORY -> {
                // Scoped to the chapter the map has selected.
                out.addAll(story.entries(story.selectedChapterId(st.chapterId())));
            }
            case SIDE -> {
                for (QuestDefinition def : config.getQuestDefinitions()) {
                    // Takes only definitions whose type maps to the Side tab and that are not
                    // hidden for this player; LOCKED entries are then left out too.
                    if (BookModel.tabOfType(def.getType()) != BookModel.Tab.SIDE || hiddenFor(def)) {
                        continue;
                    }
                    QuestFacts.Entry e = facts.entry(def);
                    if (e.state() != BookModel.State.LOCKED) {
                        out.add(e);
                    }
                }
                // Side and Active lists are re-sorted by state and then by order, so their row
                // order can change as quests progress.
                out = BookModel.sortByStateThenOrder(out, QuestFacts.Entry::state, QuestFacts.Entry::order);
            }
            case ACTIVE -> {
                // Iterates over a copy of the active quest ids, and ids with no definition are
                // skipped.
                for (String id : new ArrayList<>(data.getActiveQuests().keySet())) {
                    QuestDefinition def = config.getQuestDefinition(id);
                    if (def != null) {
                        out.add(facts.entry(def));
                    }
                }
                out = BookModel.sortByStateThenOrder(out, QuestFacts.Entry::state, QuestFacts.Entry::order);
            }
            // Chronicle and any other tab not handled above return an empty list.
            default -> {
            }
        }
        return out;
    }

    private void addAll(List<QuestFacts.Entry> out, List<String> ids) {
        if (ids == null) {
            return;
        }
        // Iterates over a copy of the id list, and a null list adds nothing.
        for (String id : new ArrayList<>(ids)) {
            QuestDefinition def = config.getQuestDefinition(id);
            if (def != null) {
                out.add(facts.entry(def));
            }
        }
    }

    private boolean hiddenFor(QuestDefinition def) {
        // A quest counts as hidden only when its options set the hidden flag and the player has
        // neither an active nor a completed record for it; null options never hide it.
        return def.getOptions() != null && def.getOptions().isHidden()
                && !data.hasActiveQuest(def.getId()) && !data.hasCompletedQuest(def.getId());
    }

    /**
     * Counts entries whose state matches exactly, e.g. READY, and returns 0 for an empty list.
     */
    private static int count(List<QuestFacts.Entry> list, BookModel.State state) {
        int n = 0;
        for (QuestFacts.Entry e : list) {
            if (e.state() == state) {
                n++;
            }
        }
        return n;
    }

    private static boolean anyReady(List<QuestFacts.Entry> list) {
        return count(list, BookModel.State.READY) > 0;
    }
}
