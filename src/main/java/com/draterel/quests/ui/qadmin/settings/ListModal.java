package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;

import java.util.List;
import java.util.Locale;

/**
 * A search-and-pick overlay drawn over the Settings page.
 *
 * <p>Rows are paged, {@link #ROWS} at a time. A click returns only the
 * entry's key; the owning tab resolves it against its own list.
 */
final class ListModal {

    static final String DOC = "Pages/QuestAdmin/QaSettingsList.ui";
    static final int ROWS = 8;

    /** Id of the owning tab, prefixed to every bound action. */
    private final String tab;

    /** Which list is open; null until opened. */
    String mode;

    /** A row: its key and three text columns. */
    record Item(String key, String a, String b, String c) {}

    /** What a mode draws besides the rows themselves, computed by its tab. */
    record Content(String title, String sub, String placeholder, String foot,
                   List<Item> hits, String current) {}

    private String query = "";
    private int page;
    private boolean pushQuery;
    /**
     * The rows of the last render. Row clicks index into this, not into the current hits.
     */
    private List<Item> shown = List.of();

    ListModal(String tab) {
        this.tab = tab;
    }

    /** Shows the list fresh: empty query, first page. */
    void open(String mode) {
        this.mode = mode;
        query = "";
        page = 0;
        pushQuery = true;
    }

    String query() {
        return query;
    }

    /** Handles a list action; returns the picked row's key, or null. */
    String handle(String action, String value) {
        // action must not be null; a switch on a null string throws.
        switch (action) {
            case "in:lsq" -> {
                // A new query starts again from the first page, so results are not hidden on a
                // later page.
                query = value == null ? "" : value;
                page = 0;
                return null;
            }
            case "ls:prev" -> {
                page = Math.max(0, page - 1);
                return null;
            }
            case "ls:next" -> {
                // No upper bound here; render clamps the page to the last one.
                page++;
                return null;
            }
            default -> { }
        }
        if (action.startsWith("ls:r:")) {
            try {
                int i = Integer.parseInt(action.substring("ls:r:".length()));
                // Indexes the rows as last drawn, so the key matches what the player saw.
                // Out-of-range indexes return null.
                if (i < 0 || i >= shown.size()) return null;
                return shown.get(i).key();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Whether an action belongs to the open list rather than the page underneath it. */
    static boolean owns(String action) {
        // "ls:close" is owned too, but handle returns null for it, the same as no pick.
        return "in:lsq".equals(action) || action.startsWith("ls:");
    }

    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, Content content) {
        ui.set("#SeLsTitle.Text", content.title());
        ui.set("#SeLsSub.Text", content.sub());

        // Pushed only once after opening, so the field keeps what the player types.
        if (pushQuery) {
            ui.set("#SeLsQ.Value", query);
            pushQuery = false;
        }
        ui.set("#SeLsQ.PlaceholderText", content.placeholder());
        Bind.input(ev, "#SeLsQ", tab + ":in:lsq");
        Bind.click(ev, "#SeLsClose", tab + ":ls:close");

        List<Item> hits = content.hits();
        // Ceiling division with at least one page. For example, 17 hits give 3 pages, and 0 hits
        // give "1 / 1".
        int pages = Math.max(1, (hits.size() + ROWS - 1) / ROWS);
        // Pulls the page back into range after an unbounded "next" or a shrunken result list.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * ROWS;
        shown = hits.subList(from, Math.min(hits.size(), from + ROWS));

        // All ROWS slots are written on every render, hiding unused ones so rows from an earlier
        // page do not linger.
        for (int i = 0; i < ROWS; i++) {
            String id = "#SeLsR" + i;
            boolean has = i < shown.size();
            ui.set(id + ".Visible", has);
            if (!has) continue;
            Item it = shown.get(i);
            ui.set(id + "A.Text", it.a());
            ui.set(id + "B.Text", it.b());
            ui.set(id + "C.Text", it.c());
            ui.set(id + "On.Visible", it.key().equals(content.current()));
            Bind.click(ev, id, tab + ":ls:r:" + i);
        }

        // The empty message names the query that found nothing
        ui.set("#SeLsEmpty.Visible", hits.isEmpty());
        if (hits.isEmpty()) ui.set("#SeLsEmpty.Text", c.t("qadmin.settings.ls.none", query));

        ui.set("#SeLsFoot.Text", content.foot());
        ui.set("#SeLsPage.Text", (page + 1) + " / " + pages);
        // Arrows as plain text
        ui.set("#SeLsPrevLabel.Text", "<");
        ui.set("#SeLsNextLabel.Text", ">");
        Bind.click(ev, "#SeLsPrev", tab + ":ls:prev");
        Bind.click(ev, "#SeLsNext", tab + ":ls:next");
    }

    /** Case-insensitive over every column: a player types a fragment, not which column it is in. */
    static boolean matches(Item it, String query) {
        // A null or blank query matches every row, and surrounding spaces are ignored.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        // Columns are joined with spaces, so a fragment with no space cannot match across the end
        // of one column and the start of the next.
        return (it.key() + " " + it.a() + " " + it.b() + " " + it.c())
                .toLowerCase(Locale.ROOT).contains(q);
    }
}
