package com.draterel.quests.ui.qadmin.stats;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.service.QuestExportService;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Tone;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stats tab: read-only quest analytics with KPI tiles, a filterable,
 * sortable quest list, a problem report and a detail pane.
 */
public final class StatsTab implements AdminTab {

    /**
     * Action prefix for this tab. The view builds its click actions from it, so renaming it
     * changes every action string.
     */
    public static final String ID = "stats";

    static final String DOC = "Pages/QuestAdmin/QaStats.ui";

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin");

    /* ---------- tab state ---------- */

    /** List vs. problem-report segment of the middle section. */
    boolean problems;

    StatsModel.Type type = StatsModel.Type.ALL;

    StatsModel.Sort sort = StatsModel.Sort.ABORT;

    int page;

    String query = "";

    /** id of the quest selected in the list. Survives refreshes. */
    String selected;

    /** The last taken snapshot; null until the next render takes a new one. */
    StatsData data;

    /** What {@link #render} has already drawn — rebuild guard. */
    final StatsView.Shown shown = new StatsView.Shown();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(String arg, AdminCtx c) {
        // Opening the tab always takes fresh figures.
        data = null;
        // A quest id passed on open becomes the selection and switches back to the list segment. A
        // blank argument keeps the previous state.
        if (arg != null && !arg.isBlank()) {
            selected = arg;
            problems = false;
        }
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The fresh document has empty lists, so the drawn signatures must be cleared or the next
        // render would skip rebuilding the rows.
        shown.reset();
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        if (data == null) {
            data = StatsData.take(c.plugin(), c.language());
        }
        StatsView.render(ui, ev, c, this, push);
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        // Only the first colon splits. In "sort:ABORT" the verb is "sort" and the argument is
        // "ABORT". Later colons stay in the argument, and an action without a colon gets "".
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        switch (verb) {
            case "refresh" -> {
                // Drop the snapshot; the next render takes a new one.
                data = null;
                c.status(c.t("qadmin.stats.refreshed"), Tone.OK);
            }
            case "export" -> export(c);
            case "seg" -> problems = "prob".equals(arg);
            case "type" -> {
                // An unknown name keeps the current filter. The page resets because the filtered
                // list changes.
                type = parse(StatsModel.Type.class, arg, type);
                page = 0;
            }
            case "sort" -> {
                sort = parse(StatsModel.Sort.class, arg, sort);
                page = 0;
            }
            // Only the lower bound is clamped here. The view clamps overflow past the last page
            // and writes the clamped page back.
            case "page" -> page = Math.max(0, page + ("next".equals(arg) ? 1 : -1));
            // A click on a row only selects it.
            case "sel" -> selected = arg;
            case "edit" -> c.openTab("editor", arg);
            case "pools" -> c.openTab("pools", arg);
            case "chapter" -> c.openTab("chapters", arg);
            case "npc" -> openNpc(c, arg);
            case "players" -> {
                // Opening player data needs admin rights, not just write rights.
                if (!c.mayAdmin()) {
                    c.status(c.t("qadmin.stats.admin_only"), Tone.BAD);
                } else {
                    c.openTab("players", "quest:" + arg);
                }
            }
            case "in" -> {
                // Search input: updates the query without reporting the action as handled.
                if ("search".equals(arg)) {
                    query = value == null ? "" : value;
                    page = 0;
                }
                return false;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void leave(AdminCtx c) {
        // Drop the snapshot; the next visit shows fresh numbers.
        data = null;
    }

    /** Exports the server stats through {@link QuestExportService}. */
    private void export(AdminCtx c) {
        if (!c.mayWrite()) {
            c.status(c.t("qadmin.status.no_write"), Tone.BAD);
            return;
        }
        try {
            Path file = new QuestExportService(c.plugin())
                    .exportStats(c.plugin().getServerStats());
            // A null result has no message of its own, so "-" fills the placeholder.
            if (file == null) {
                c.status(c.t("qadmin.stats.export_fail", "-"), Tone.BAD);
                return;
            }
            c.status(c.t("qadmin.stats.export_ok", file.getFileName().toString()), Tone.OK);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[QuestAdmin] stats export failed", e);
            // String.valueOf turns a null message into "null" instead of failing while reporting
            // the failure.
            c.status(c.t("qadmin.stats.export_fail", String.valueOf(e.getMessage())), Tone.BAD);
        }
    }

    /**
     * Opens the profiles tab on the given citizen id; does nothing when it is blank.
     */
    private static void openNpc(AdminCtx c, String citizenId) {
        if (citizenId == null || citizenId.isBlank()) {
            return;
        }
        c.openTab("profiles", citizenId);
    }

    /**
     * Names are matched case-sensitively against the constant names the view emits via name(). Any
     * unknown name yields the fallback.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
