package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Story map: a row of chapter nodes with connector lines and the selected
 * chapter's objectives below.
 *
 * At most {@link #MAX_NODES} chapters are shown; chapters beyond that are dropped.
 */
public final class StoryView {

    public static final String NODE_UI  = "Pages/QuestBook/QuestBookChapter.ui";
    /** Maximum number of chapter nodes on the map. */
    public static final int    MAX_NODES = 8;

    /** The map surface width the node slots share. */
    private static final int MAP_WIDTH = 874;

    private final QuestPlugin plugin;
    private final BookSource source;
    private final PlayerQuestData data;
    private final QuestFacts facts;

    /** Resolved once: which chapters fill the map. */
    private List<Chapter> chapters;

    public StoryView(QuestPlugin plugin, BookSource source, QuestFacts facts) {
        this.plugin = plugin;
        this.source = source;
        this.data = source.data();
        this.facts = facts;
    }

    /** The chapters that fill the map, in story order, clamped to {@link #MAX_NODES}. */
    public List<Chapter> chapters() {
        // Resolved on the first call and cached for the life of this view; later chapter manager
        // changes are not picked up.
        if (chapters == null) {
            ChapterManager cm = plugin.getChapterManager();
            // Without a chapter manager the map is empty.
            List<Chapter> list = cm != null
                    ? new ArrayList<>(cm.getMainStoryChapters()) : new ArrayList<>();
            // Sorting before clamping keeps the first MAX_NODES by order; List.sort is stable, so
            // equal orders keep the manager's order.
            list.sort(Comparator.comparingInt(Chapter::getOrder));
            chapters = list.size() > MAX_NODES
                    ? new ArrayList<>(list.subList(0, MAX_NODES)) : list;
        }
        return chapters;
    }

    /** The chapter with {@code id} among the rendered map, or null. */
    public Chapter chapter(String id) {
        if (id == null) return null;
        // Only chapters on the map match; a chapter clamped away returns null.
        for (Chapter c : chapters()) if (c.getId().equals(id)) return c;
        return null;
    }

    /**
     * The chapter the detail should open on: the requested one when it is on the
     * map and unlocked, otherwise the current chapter, otherwise the latest.
     */
    public String selectedChapterId(String requested) {
        Chapter wanted = chapter(requested);
        // A locked or off-map request falls through to the current chapter, then to the last map
        // chapter; null only when the map is empty.
        if (wanted != null && unlocked(wanted)) return wanted.getId();
        Chapter current = current();
        if (current != null) return current.getId();
        List<Chapter> all = chapters();
        return all.isEmpty() ? null : all.get(all.size() - 1).getId();
    }

    /** The current chapter if it is on the map, else null. */
    private Chapter current() {
        ChapterManager cm = plugin.getChapterManager();
        Chapter c = cm != null ? source.currentChapter(cm) : null;
        // A current chapter beyond the first MAX_NODES counts as no current chapter here.
        return c != null ? chapter(c.getId()) : null;
    }

    private boolean unlocked(Chapter c) {
        ChapterManager cm = plugin.getChapterManager();
        // Without a chapter manager every chapter counts as unlocked.
        return cm == null || source.chapterUnlocked(cm, c.getId());
    }

    private boolean completed(Chapter c) {
        ChapterManager cm = plugin.getChapterManager();
        // Without a chapter manager no chapter counts as completed.
        return cm != null && source.chapterCompleted(cm, c.getId());
    }

    /** Node / detail label: the prologue text for order <= 0, else the numbered chapter text. */
    public String chapterLabel(Chapter c) {
        return c.getOrder() <= 0
                ? BookText.t("story.prologue")
                : BookText.t("story.chapter", c.getOrder());
    }

    /** The chapter's localized name (falls back to the id). */
    public String chapterName(Chapter c) {
        String name = c.getName(BookText.lang());
        return name != null ? name : c.getId();
    }

    /** The map header nav label for the current chapter, or the done text. */
    public String navLabel() {
        Chapter c = current();
        // No current chapter on a non-empty map reads as all done; an empty map shows no label.
        if (c == null) return chapters().isEmpty() ? "" : BookText.t("story.nav_done");
        return c.getOrder() <= 0
                ? BookText.t("story.nav_prologue")
                : BookText.t("story.nav", c.getOrder());
    }

    /** True while any active story quest on the map is ready to turn in. */
    public boolean anyReady() {
        for (Chapter c : chapters()) {
            for (String id : c.getQuests()) {
                // Only active quests can be ready; ids missing from the config are skipped.
                if (!data.hasActiveQuest(id)) continue;
                QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(id);
                if (def != null && facts.entry(def).state() == BookModel.State.READY) return true;
            }
        }
        return false;
    }

    /** {done, total} story quests across the map's chapters. */
    public int[] storyProgress() {
        int done = 0;
        int total = 0;
        for (Chapter c : chapters()) {
            for (String id : c.getQuests()) {
                // Every listed id counts, including hidden ones and ids listed in more than one
                // chapter. Example: chapters listing 3 and 4 quests with 5 completed give {5, 7}.
                total++;
                if (data.hasCompletedQuest(id)) done++;
            }
        }
        return new int[]{done, total};
    }

    /**
     * The current-state sentence of the story tab: the last completed chapter
     * and the chapter in progress, or the all-done text once there is no
     * current chapter. Empty when there is no current chapter and none is done.
     */
    public String progressSummary() {
        Chapter current = current();
        int doneCount = 0;
        Chapter lastDone = null;
        for (Chapter c : chapters()) {
            // lastDone is the last completed chapter in map order, which need not directly precede
            // the current one.
            if (completed(c)) { doneCount++; lastDone = c; }
        }
        if (current == null) {
            return doneCount > 0 ? BookText.t("story.all_done") : "";
        }
        String now = BookText.t("story.in_progress", chapterLabel(current));
        return lastDone != null
                ? BookText.t("story.done", chapterLabel(lastDone)) + " · " + now
                : now;
    }

    /** The chapter's story quests as facts entries, skipping hidden unstarted ones. */
    public List<QuestFacts.Entry> entries(String chapterId) {
        List<QuestFacts.Entry> out = new ArrayList<>();
        Chapter c = chapter(chapterId);
        if (c == null) return out;
        for (String id : c.getQuests()) {
            QuestDefinition def = plugin.getQuestConfig().getQuestDefinition(id);
            if (def == null) continue;
            // A hidden quest appears once it is active or completed.
            boolean hidden = def.getOptions() != null && def.getOptions().isHidden()
                    && !data.hasActiveQuest(id) && !data.hasCompletedQuest(id);
            if (hidden) continue;
            out.add(facts.entry(def));
        }
        return out;
    }

    /**
     * Paints the chapter map: sets the progress header, sizes the node slots
     * across the map width, sets the per-node text and toggles the state
     * elements. With {@code rebuild} the row is cleared and one cell appended
     * per chapter first. Returns the rendered chapter ids in slot order.
     */
    public List<String> renderMap(UICommandBuilder ui, String selectedId,
                                  boolean rebuild) {
        List<Chapter> list = chapters();
        List<String> ids = new ArrayList<>();
        int[] progress = storyProgress();
        ui.set("#MapProgress.Text",
                BookText.t("story.progress", progress[0], progress[1]));
        // Without rebuild the row must already hold one cell per chapter, or the indexed selectors
        // below point at missing cells.
        if (rebuild) {
            ui.clear("#ChapterRow");
            for (int i = 0; i < list.size(); i++) {
                ui.append("#ChapterRow", NODE_UI);
            }
        }
        // The empty case avoids division by zero. Integer division drops the remainder: 8 chapters
        // get 109 px each, leaving 2 of the 874 px unused.
        int width = list.isEmpty() ? MAP_WIDTH : MAP_WIDTH / list.size();
        Chapter current = current();
        // Holds the previous node's done flag; it starts true, though the first node's left line
        // is hidden anyway.
        boolean reached = true;
        for (int i = 0; i < list.size(); i++) {
            Chapter c = list.get(i);
            ids.add(c.getId());
            String s = "#ChapterRow[" + i + "]";
            boolean done = completed(c);
            boolean open = unlocked(c);
            BookModel.ChapterState state = BookModel.chapterState(done, open,
                    current != null && current.getId().equals(c.getId()));
            Ui.size(ui, s, width, 84);
            ui.set(s + " #ChDone.Visible", state == BookModel.ChapterState.DONE);
            // Open and current chapters share the same marker; only the glow marks the current
            // one.
            ui.set(s + " #ChCurrent.Visible",
                    state == BookModel.ChapterState.CURRENT || state == BookModel.ChapterState.OPEN);
            ui.set(s + " #ChLocked.Visible", state == BookModel.ChapterState.LOCKED);
            ui.set(s + " #ChGlow.Visible", state == BookModel.ChapterState.CURRENT);
            // Connectors: the left line is lit when the previous node is done and
            // this one is not locked, the right line once this node is done.
            boolean leftGold = reached && state != BookModel.ChapterState.LOCKED;
            ui.set(s + " #ChLineL.Visible", i > 0);
            ui.set(s + " #ChLineR.Visible", i < list.size() - 1);
            Ui.background(ui, s + " #ChLineL", leftGold
                    ? Ui.GOLD : Ui.LINE);
            Ui.background(ui, s + " #ChLineR", done
                    ? Ui.GOLD : Ui.LINE);
            // Updated after both lines are set, so the next node's left line sees this node's done
            // state.
            reached = done;

            boolean selected = c.getId().equals(selectedId);
            ui.set(s + " #ChName.Text", chapterLabel(c));
            ui.set(s + " #ChName.Style.TextColor", selected ? Ui.CHAMPAGNE
                    : state == BookModel.ChapterState.LOCKED ? Ui.FAINT : Ui.MUTED);
            String sub = chapterName(c);
            // Locked chapters show only their name, without the done/total count.
            if (state != BookModel.ChapterState.LOCKED) {
                ChapterManager cm = plugin.getChapterManager();
                int[] p = cm != null ? source.chapterProgress(cm, c.getId()) : new int[]{0, 0};
                sub = sub + " · " + p[0] + "/" + p[1];
            }
            ui.set(s + " #ChSub.Text", sub);
            ui.set(s + " #ChSub.Style.TextColor",
                    state == BookModel.ChapterState.LOCKED ? Ui.FAINT : Ui.MUTED);
        }
        return ids;
    }

    /** True when {@code chapterId} is on the map and unlocked. */
    public boolean selectable(String chapterId) {
        Chapter c = chapter(chapterId);
        return c != null && unlocked(c);
    }
}
