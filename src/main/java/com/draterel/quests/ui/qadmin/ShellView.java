/*
 * Draws the admin shell in a fixed order: header, nav, global search, then footer, changes panel
 * and overlay, which all share one change list. Every value goes out as a text, visibility or
 * anchor command on the UICommandBuilder, and clicks are bound through the UIEventBuilder.
 * ShellState is read and written in place: pushSearch sets when the search box value is written,
 * and shownHits and shownChanges remember which rows exist so a later render can keep them. Click
 * bindings are sent on every render, even when rows are kept.
 */
package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Renders the shell chrome around a tab's content: header, left nav, the global search, the footer
 * (draft + save + status) and the two layers that float over the content — the changes panel and the
 * confirm/close layer.
 *
 * <p>Row lists are rebuilt only when their content actually changed; the {@link ShellState}
 * signatures track what is currently shown.
 */
final class ShellView {

    /**
     * Used only by time() for the last-saved status, formatted in the server's default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** Every status-dot color; {@link #status} shows exactly one, {@code Tone.ordinal} names it. */
    private static final String[] DOTS = {"Gold", "Ok", "Warn", "Bad", "Muted", "Info"};

    /**
     * Caps the rows in the changes panel; the rest is only counted. With 15 changes, 12 rows are
     * built and the "more" line reports 3.
     */
    private static final int MAX_CHANGE_ROWS = 12;

    // Anchor of the floating layers.
    private static final int LAYER_LEFT = 22;
    /**
     * The search layer hangs from this fixed top and grows downward, while the changes layer grows
     * upward from CHANGES_BOTTOM.
     */
    private static final int SEARCH_TOP = 148;
    private static final int SEARCH_WIDTH = 380;
    /** Bottom edge of the changes layer — above the footer. */
    private static final int CHANGES_BOTTOM = 810;
    private static final int CHANGES_WIDTH = 470;

    // Footer geometry: the row width minus the fixed lanes leaves the room for the status line.
    private static final int FOOTER_ROW = 1188;
    /**
     * status() subtracts this, the width of the esc hint and the "new" chip from FOOTER_ROW to get
     * the room left for the status text.
     */
    private static final int FOOTER_FIXED = 584;
    /**
     * Upper bound on status width, used even when the computed room is wider.
     */
    private static final int STATUS_MAX = 430;

    private ShellView() {}

    /**
     * push is passed to search() as forceInput, so the placeholder and the stored query are
     * written only on renders that ask for it.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                       ShellState st, AdminTab tab, boolean push) {
        header(ui, ev, c);
        nav(ui, ev, c, tab);
        search(ui, ev, c, st, push);

        // Fetched once so the footer count, the panel rows and the close dialog all describe the
        // same list.
        List<Change> changes = c.changes();
        footer(ui, ev, c, st, changes);
        changeList(ui, ev, c, st, changes);
        overlay(ui, ev, c, st, changes);
    }

    private static void header(UICommandBuilder ui, UIEventBuilder ev, AdminShell c) {
        AdminDraft d = c.draft();
        ui.set("#QaTitle.Text", c.t("qadmin.title"));

        // A language code missing from the supported map is shown as the raw code.
        String langName = KsLang.getSupportedLanguages().getOrDefault(c.language(), c.language());
        ui.set("#QaSubtitle.Text", c.t("qadmin.subtitle",
            d.quests().size(), d.chapters().size(), d.profiles().size(), langName));
        ui.set("#QaAccessLabel.Text", c.t("qadmin.access"));
        // View-only users see a localized note; everyone else sees the literal permission node.
        ui.set("#QaAccessPerm.Text", c.viewOnly() ? c.t("qadmin.access_view") : "ks.quest.admin");

        boolean console = c.mayConsole();
        // The locked-console notice and its gap show only when mayConsole() is false.
        ui.set("#QaConsole.Visible", !console);
        ui.set("#QaConsoleGap.Visible", !console);
        ui.set("#QaConsoleLabel.Text", c.t("qadmin.console_locked"));

        QaUi.newChipRight(ui, "#QaSearchNew", c.t("qadmin.chip.new"), 32, 16, 8, 8);

        Bind.click(ev, "#QaBack", "qa:back");
        Bind.click(ev, "#QaClose", "qa:close");
    }

    // ---- Nav ---------------------------------------------------------------

    private static void nav(UICommandBuilder ui, UIEventBuilder ev, AdminShell c, AdminTab tab) {
        for (String[] g : AdminNav.GROUPS) ui.set(g[0] + ".Text", c.t(g[1]));
        // The given tab's nav id wins; with no tab the shell's current tab id is lit.
        String lit = tab != null ? tab.navId() : c.currentTab();
        for (AdminNav.Item item : AdminNav.ITEMS) {
            String s = item.selector();
            boolean on = item.id().equals(lit);
            // Active = filled tile with bar; the plain diamond is swapped for the lit one.
            ui.set(s + "On.Visible", on);
            ui.set(s + "Bar.Visible", on);
            ui.set(s + "Dia.Visible", !on);
            ui.set(s + "DiaOn.Visible", on);
            ui.set(s + "Label.Text", c.t(item.labelKey()));
            ui.set(s + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#c9c4baff");

            // Entries flagged new show a chip in place of a count badge.
            if (item.isNew()) {
                QaUi.newChipRight(ui, s + "New", c.t("qadmin.chip.new"), 32, 16, 8, 8);
            } else {
                ui.set(s + "Count.Text", navCount(c, item));
            }
            // The payload carries the item id, so each entry is bound on every render.
            Bind.click(ev, s, "qa:nav:" + item.id());
        }
        ui.set("#QaNavNote.Text", c.t("qadmin.nav.note"));
    }

    /** Badge count of one nav entry — blank for entries that are no tab or when counting fails. */
    private static String navCount(AdminShell c, AdminNav.Item item) {
        try {
            // Only TAB entries count; the tab itself computes the number.
            if (item.kind() != AdminNav.Kind.TAB) return "";
            AdminTab t = c.tab(item.tab());
            return t != null ? t.navCount(c) : "";
        } catch (RuntimeException e) {
            return "";   // the badge is marginalia — it must never cost the shell
        }
    }

    // ---- Global search -------------------------------------------------------

    private static void search(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                               ShellState st, boolean forceInput) {
        // The placeholder is rewritten only on push renders.
        if (forceInput) ui.set("#QaSearch.PlaceholderText", c.t("qadmin.search.placeholder"));

        // The search value is pushed only once per fresh page.
        if (forceInput && st.pushSearch) {
            ui.set("#QaSearch.Value", st.searchQuery);
            st.pushSearch = false;
        }
        Bind.input(ev, "#QaSearch", "qa:in:search");

        // With an inactive query the layer is hidden and nothing below runs, so shownHits keeps
        // its last value.
        boolean open = GlobalSearch.active(st.searchQuery);
        ui.set("#QaSearchLayer.Visible", open);
        if (!open) return;

        // Only when the result list changed — otherwise every keystroke would rebuild the rows.
        String sig = signature(st.hits);
        // Equal signatures mean the rows already shown match, so only bindings and height are
        // redone.
        boolean rebuild = !sig.equals(st.shownHits);
        if (rebuild) ui.clear("#QaHits");

        // row indexes every child of #QaHits, headers included, while hit counts only hits, giving
        // the flat index in "qa:hit:N" across groups. Height starts at 10, adds 24 per header and
        // 36 per hit: one group with two hits gives 10 + 24 + 72 = 106.
        int row = 0;
        int height = 10;
        int hit = 0;
        for (GlobalSearch.Group g : st.hits) {
            if (rebuild) {
                ui.append("#QaHits", "Pages/QuestAdmin/QaSearchHead.ui");
                // The label key is built from the lowercased group kind name.
                ui.set("#QaHits[" + row + "] #QaHitHead.Text",
                    c.t("qadmin.search.group." + g.kind().name().toLowerCase()));
            }
            row++;
            height += 24;

            for (GlobalSearch.Hit h : g.hits()) {
                String p = "#QaHits[" + row + "] ";
                if (rebuild) {
                    ui.append("#QaHits", "Pages/QuestAdmin/QaSearchHit.ui");
                    hitRow(ui, p, h);
                }
                // Bound even when rows were kept, because bindings are sent on every render.
                Bind.click(ev, p + "#QaHitBtn", "qa:hit:" + hit);
                row++; hit++;
                height += 36;
            }
        }
        st.shownHits = sig;

        boolean none = st.hits.isEmpty();
        ui.set("#QaHitsNone.Visible", none);
        if (none) {
            // The empty-result text quotes the query without surrounding spaces and adds one more
            // 36-unit line.
            ui.set("#QaHitsNone.Text", c.t("qadmin.search.none", st.searchQuery.trim()));
            height += 36;
        }
        layer(ui, "#QaSearchLayer", SEARCH_TOP, SEARCH_WIDTH, height);
    }

    private static void hitRow(UICommandBuilder ui, String p, GlobalSearch.Hit h) {
        // A hit without a name shows its id.
        ui.set(p + "#QaHitName.Text", h.name() != null ? h.name() : h.id());
        ui.set(p + "#QaHitSub.Text", h.sub() != null ? h.sub() : "");

        boolean icon = h.icon() != null;
        // NPC hits show the initial of their name instead of an item icon.
        boolean ini = h.kind() == GlobalSearch.Kind.NPC;
        ui.set(p + "#QaHitIcon.Visible", icon);
        if (icon) ui.set(p + "#QaHitIcon.ItemId", h.icon());
        ui.set(p + "#QaHitIni.Visible", ini);
        if (ini) ui.set(p + "#QaHitIni.Text", QaUi.initial(h.name()));
        // The diamond is only the last resort for hits without any picture at all.
        ui.set(p + "#QaHitDia.Visible", !icon && !ini);
    }

    /** The result list as a cheap shape signature: group kinds and hit ids, in order. */
    private static String signature(List<GlobalSearch.Group> groups) {
        // Only kinds and ids go in, so rows are kept when just a name or subtitle changes.
        // Example: group NPC with hits a and b gives "NPC[a,b,]".
        StringBuilder sb = new StringBuilder();
        for (GlobalSearch.Group g : groups) {
            sb.append(g.kind()).append('[');
            for (GlobalSearch.Hit h : g.hits()) sb.append(h.id()).append(',');
            sb.append(']');
        }
        return sb.toString();
    }

    // ---- Footer ---------------------------------------------------------------

    private static void footer(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                               ShellState st, List<Change> changes) {
        int n = changes.size();
        boolean dirty = n > 0;
        boolean viewOnly = c.viewOnly();

        // Draft indicator: gold dot + arrow while edits wait, a muted dot when clean.
        ui.set("#QaChgDot.Visible", dirty);
        ui.set("#QaChgDotOff.Visible", !dirty);
        ui.set("#QaChgArrow.Visible", dirty);
        // View-only overrides the draft text; one change picks the singular key, any other
        // positive count the plural one.
        ui.set("#QaChgLabel.Text", viewOnly ? c.t("qadmin.footer.view_only")
            : dirty ? c.t(n == 1 ? "qadmin.footer.draft_one" : "qadmin.footer.draft", n)
            : c.t("qadmin.footer.no_draft"));
        ui.set("#QaChgLabel.Style.TextColor", dirty ? "#e9d3a0ff" : "#938f86ff");

        ui.set("#QaEscHint.Text", c.t("qadmin.footer.esc"));
        QaUi.newChip(ui, "#QaEscNew", c.t("qadmin.chip.new"), 32, 16, 9);

        // Discard and Save are enabled and bound under the same condition, dirty and editable.
        QaUi.button(ui, "#QaDiscard", c.t("qadmin.footer.discard"), dirty && !viewOnly);
        QaUi.button(ui, "#QaSave", c.t("qadmin.footer.save"), dirty && !viewOnly);

        Bind.click(ev, "#QaChg", "qa:changes");
        if (dirty && !viewOnly) {
            Bind.click(ev, "#QaDiscard", "qa:discard");
            Bind.click(ev, "#QaSave", "qa:save");
        }

        // A reported status is shown until the draft is edited again after it.
        if (st.status != null && st.statusAt >= c.draft().lastEditAt()) {
            status(ui, c, st.status, st.statusTone);
            return;
        }
        if (viewOnly) {
            status(ui, c, c.t("qadmin.status.view_only"), Tone.INFO);
            return;
        }

        // Blocking issues take precedence over the dirty or clean state.
        int blocking = 0;
        for (Issue i : c.issues()) if (i.blocking()) blocking++;
        if (blocking > 0) {
            status(ui, c, c.t("qadmin.status.blocked", blocking), Tone.BAD);
        } else if (dirty && st.lastSave != null) {
            status(ui, c, c.t("qadmin.status.last_saved", time(st.lastSave)), Tone.MUTED);
        } else if (dirty) {
            status(ui, c, c.t("qadmin.status.draft"), Tone.MUTED);
        } else {
            status(ui, c, c.t("qadmin.status.clean"), Tone.OK);
        }
    }

    /** Writes a status line + its dot, keeping the text inside the free room of the footer. */
    static void status(UICommandBuilder ui, AdminCtx c, String text, Tone tone) {
        // A null tone is shown as MUTED.
        Tone t = tone != null ? tone : Tone.MUTED;
        // The room is 1188 - 584 = 604 minus the esc hint measured at size 11 and the "new" chip
        // width; the text is then fitted at size 12 to that room or STATUS_MAX, whichever is
        // smaller.
        int room = FOOTER_ROW - FOOTER_FIXED - Pack.textWidth(c.t("qadmin.footer.esc"), 11.0)
            - QaUi.newChipWidth(c.t("qadmin.chip.new"), 32);
        ui.set("#QaStatus.Text", Pack.fitText(text != null ? text : "", Math.min(STATUS_MAX, room), 12.0));
        ui.set("#QaStatus.Style.TextColor", t.color());
        // Lights exactly one dot by index, so DOTS must list the same names in the same order as
        // Tone's members.
        for (int i = 0; i < DOTS.length; i++) ui.set("#QaStatusDot" + DOTS[i] + ".Visible", i == t.ordinal());
    }

    private static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    // ---- Changes panel ---------------------------------------------------------

    private static void changeList(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                                   ShellState st, List<Change> changes) {
        // Closing the panel returns right after hiding it, so no rows or bindings are made for a
        // closed panel.
        ui.set("#QaChgLayer.Visible", st.changesOpen);
        if (!st.changesOpen) {
            st.shownChanges = null;   // reopening rebuilds the rows
            return;
        }
        ui.set("#QaChgHead.Text", c.t("qadmin.changes.head"));
        ui.set("#QaChgNote.Text", c.t("qadmin.changes.note"));

        int shown = Math.min(MAX_CHANGE_ROWS, changes.size());
        StringBuilder sig = new StringBuilder();
        // The signature joins the hash codes of the shown changes; matching hash codes keep the
        // existing rows.
        for (int i = 0; i < shown; i++) sig.append(changes.get(i).hashCode()).append(',');
        boolean rebuild = !sig.toString().equals(st.shownChanges);
        if (rebuild) ui.clear("#QaChgRows");

        for (int i = 0; i < shown; i++) {
            Change ch = changes.get(i);
            String p = "#QaChgRows[" + i + "] ";
            if (rebuild) {
                ui.append("#QaChgRows", "Pages/QuestAdmin/QaChangeRow.ui");
                // Row text comes from ShellText.changeLine, which shortens each before and after
                // value.
                ui.set(p + "#QaChgText.Text", ShellText.changeLine(c, ch));
                ui.set(p + "#QaChgGoLabel.Text", c.t("qadmin.changes.show"));
                ui.set(p + "#QaChgGo.Visible", ch.target() != null);
            }
            // Bindings are made on every render, not only on a rebuild.
            if (ch.target() != null) Bind.click(ev, p + "#QaChgGo", "qa:chg:" + i);
        }
        st.shownChanges = sig.toString();

        boolean none = changes.isEmpty();
        ui.set("#QaChgNone.Visible", none);
        if (none) ui.set("#QaChgNone.Text", c.t("qadmin.changes.none"));

        int more = changes.size() - shown;
        ui.set("#QaChgMore.Visible", more > 0);
        if (more > 0) ui.set("#QaChgMore.Text", c.t("qadmin.changes.more", more));

        // Height is 44 plus 32 per row, plus 30 for the empty note and 26 for the "more" line; the
        // top is CHANGES_BOTTOM minus it. Three changes give 140 and a top of 670; none give 74
        // and a top of 736.
        int height = 44 + shown * 32
            + (none ? 30 : 0) + (more > 0 ? 26 : 0);
        layer(ui, "#QaChgLayer", CHANGES_BOTTOM - height, CHANGES_WIDTH, height);
    }

    // ---- Overlay -----------------------------------------------------------------

    private static void overlay(UICommandBuilder ui, UIEventBuilder ev, AdminShell c,
                                ShellState st, List<Change> changes) {
        // Both windows share one backdrop, shown when either overlay is active.
        boolean confirm = st.overlay == AdminShell.Overlay.CONFIRM;
        boolean close = st.overlay == AdminShell.Overlay.CLOSE;
        ui.set("#QaOverlay.Visible", confirm || close);
        ui.set("#QaConfirmWin.Visible", confirm);
        ui.set("#QaCloseWin.Visible", close);

        if (confirm) {
            ui.set("#QaConfirmTitle.Text", st.confirmTitle != null ? st.confirmTitle : "");
            ui.set("#QaConfirmText.Text", st.confirmText != null ? st.confirmText : "");
            ui.set("#QaConfirmNo.Text", c.t("qadmin.confirm.cancel"));
            // A custom OK label from the state wins over the default; both OK variants get the
            // same text so a danger switch needs no new label.
            String ok = st.confirmOk != null ? st.confirmOk : c.t("qadmin.confirm.ok");
            ui.set("#QaConfirmOk.Text", ok);
            ui.set("#QaConfirmOkDanger.Text", ok);
            ui.set("#QaConfirmOk.Visible", !st.confirmDanger);
            ui.set("#QaConfirmOkDanger.Visible", st.confirmDanger);
            Bind.click(ev, "#QaConfirmNo", "qa:confirm:cancel");
            // Only the visible OK button is bound.
            Bind.click(ev, st.confirmDanger ? "#QaConfirmOkDanger" : "#QaConfirmOk", "qa:confirm:ok");
        }

        if (close) {
            int n = changes.size();
            ui.set("#QaCloseTitle.Text", c.t("qadmin.close.title"));
            // The text gets the count and up to three quoted object names from
            // ShellText.changedObjects, with a singular key for one change.
            ui.set("#QaCloseText.Text", c.t(n == 1 ? "qadmin.close.text_one" : "qadmin.close.text",
                n, ShellText.changedObjects(c, changes)));
            ui.set("#QaCloseHint.Text", c.t("qadmin.close.hint"));
            ui.set("#QaCloseKeep.Text", c.t("qadmin.close.keep"));
            ui.set("#QaCloseDiscard.Text", c.t("qadmin.close.discard"));
            ui.set("#QaCloseSave.Text", c.t("qadmin.close.save"));
            Bind.click(ev, "#QaCloseKeep", "qa:closeask:keep");
            Bind.click(ev, "#QaCloseDiscard", "qa:closeask:discard");
            Bind.click(ev, "#QaCloseSave", "qa:closeask:save");
        }
    }

    /** Positions a floating layer through its anchor. */
    private static void layer(UICommandBuilder ui, String id, int top, int width, int height) {
        // Every floating layer shares LAYER_LEFT; only top, width and height differ per caller.
        Anchor a = new Anchor();
        a.setLeft(Value.of(LAYER_LEFT));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }
}
