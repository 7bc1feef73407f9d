package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.List;
import java.util.Objects;

/**
 * The lootbag picker for one streak milestone: a searchable, rarity-filtered, paged grid of bags with
 * a detail column for the current selection. The modal keeps the draft selection and the browse state;
 * the caller applies the pick when {@link #handle} returns {@link Result#APPLY}.
 *
 * <p>The query is pushed to the search field only on the first render after {@link #open}; after that
 * the field itself holds the text and only reports it back.
 */
final class LootbagModal {

    static final String DOC = "Pages/QuestAdmin/QaSettingsLootbag.ui";

    /** First letters of the rarity bands; the ring element matching the rarity's initial is shown. */
    private static final String[] RING = {"c", "u", "r", "e", "l"};

    /** Rows in the detail column for the always-dropped lines. */
    private static final int FIXED_ROWS = 6;
    /** Rows in the detail column for the pool lines. */
    private static final int POOL_ROWS = 8;

    enum Result { NONE, REDRAW, TYPED, APPLY, CLOSE }

    private final String tab;

    /** The row this modal edits; {@code -1} until opened. */
    int milestone = -1;

    private String start;
    /** The live draft; equals {@link #start} until the admin picks — {@link #changed()}. */
    String selected;

    private String query = "";
    private String rarity = LootbagPick.ALL;
    private int page;
    /** Set on open so the NEXT render pushes {@link #query} to the field. */
    private boolean pushQuery;
    /** The tiles of the CURRENT page, in order: {@code lb:t:<i>} picks against index {@code i}. */
    private List<LootbagPick.Bag> shown = List.of();

    LootbagModal(String tab) {
        this.tab = tab;
    }

    /**
     * Resets the search, band filter and page, and drafts the current bag. A blank id counts as no
     * bag, and start matches selected, so changed() is false right after opening.
     */
    void open(int milestone, String currentBag) {
        this.milestone = milestone;
        this.selected = MilestoneModel.blankToNull(currentBag);
        this.start = selected;
        this.query = "";
        this.rarity = LootbagPick.ALL;
        this.page = 0;
        this.pushQuery = true;
    }

    /** Whether the draft selection differs from the bag the modal was opened with. */
    boolean changed() {
        return !Objects.equals(selected, start);
    }

    /** Routes a modal click / field commit; unknown keys return NONE. */
    Result handle(String key, String input) {
        switch (key) {
            case "lb:close" -> { return Result.CLOSE; }
            case "lb:none" -> { selected = null; return Result.REDRAW; }
            case "lb:ok" -> { return Result.APPLY; }
            case "lb:prev" -> { page = Math.max(0, page - 1); return Result.REDRAW; }
            case "lb:next" -> { page++; return Result.REDRAW; } // clamped against the real page count in render
            // A null commit counts as an empty query. The page goes back to 0 because the hit
            // count may shrink. pushQuery stays false, so the field keeps what was typed.
            case "in:lbq" -> { query = input == null ? "" : input; page = 0; return Result.TYPED; }
            default -> {
                if (key.startsWith("lb:r:")) {
                    var r = key.substring(5);
                    // An unknown band suffix leaves the filter and page unchanged but still
                    // redraws. A valid band restarts at page 0.
                    if (LootbagPick.ALL.equals(r) || LootbagPick.RARITIES.contains(r)) { rarity = r; page = 0; }
                    return Result.REDRAW;
                }
                if (key.startsWith("lb:t:")) {
                    try {
                        // The index refers to shown, the tiles of the last render. A stale or
                        // out-of-range index leaves the selection as it was.
                        var i = Integer.parseInt(key.substring(5));
                        if (i >= 0 && i < shown.size()) selected = shown.get(i).id();
                    } catch (NumberFormatException ignored) { /* malformed tile index: nothing to pick */ }
                    return Result.REDRAW;
                }
                return Result.NONE;
            }
        }
    }

    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, int bagDays, String streakLevel, int streakTokens) {
        var all = LootbagData.all();

        ui.set("#SeLbTitle.Text", c.t("qadmin.settings.lb.title", bagDays));
        ui.set("#SeLbSub.Text", c.t("qadmin.settings.lb.sub"));
        // This is cleared after one push, so later redraws never overwrite text the admin is
        // typing.
        if (pushQuery) { ui.set("#SeLbQ.Value", query); pushQuery = false; }
        ui.set("#SeLbQ.PlaceholderText", c.t("qadmin.settings.lb.search"));
        Bind.input(ev, "#SeLbQ", tab + ":in:lbq");
        Bind.click(ev, "#SeLbClose", tab + ":lb:close");

        // Rarity pills: "all" first, then the five bands (six fixed cells).
        for (int i = 0; i < 6; i++) {
            // Cell 0 is "all" and cells 1 to 5 map to RARITIES[i - 1], so RARITIES must hold
            // exactly five bands.
            var v = i == 0 ? LootbagPick.ALL : LootbagPick.RARITIES.get(i - 1);
            QaUi.pill(ui, "#SeLbR" + i, c.t(i == 0 ? "qadmin.settings.lb.all" : "qadmin.settings.rar." + v),
                v.equals(rarity));
            Bind.click(ev, "#SeLbR" + i, tab + ":lb:r:" + v);
        }

        // Filter, then slice. page() clamps the requested page, and writing it back undoes an
        // lb:next past the last page. For example, with 2 pages a request for page 2 becomes 1.
        var hits = LootbagPick.filter(all, rarity, query);
        var page = LootbagPick.page(hits, this.page);
        this.page = page.page();
        // shown must be replaced before tiles() binds lb:t:<i>, so each index matches the tile
        // drawn at that position.
        shown = page.tiles();
        tiles(ui, ev, c);
        ui.set("#SeLbEmpty.Visible", hits.isEmpty());
        if (hits.isEmpty()) ui.set("#SeLbEmpty.Text", c.t("qadmin.settings.lb.none_found", query));
        // This counts the tiles on this page against the whole catalogue, not the hit count. For
        // example, 20 hits on page 2 gives 5.
        ui.set("#SeLbFoot.Text", c.t("qadmin.settings.lb.foot", shown.size(), all.size()));
        ui.set("#SeLbPage.Text", (page.page() + 1) + " / " + page.pages());
        ui.set("#SeLbPrevLabel.Text", "<");
        ui.set("#SeLbNextLabel.Text", ">");
        Bind.click(ev, "#SeLbPrev", tab + ":lb:prev");
        Bind.click(ev, "#SeLbNext", tab + ":lb:next");

        ui.set("#SeLbNone.Text", c.t("qadmin.settings.lb.no_bag"));
        Bind.click(ev, "#SeLbNone", tab + ":lb:none");

        // sel is null both for no selection and for an id that is absent from the catalogue.
        // detail() tells the two apart.
        var sel = LootbagPick.find(all, selected);
        detail(ui, c, sel, streakLevel, streakTokens);
        QaUi.button(ui, "#SeLbOk", c.t("qadmin.settings.lb.apply"), changed());
        // The apply button is bound only when the draft differs, so an unchanged pick emits no
        // lb:ok.
        if (changed()) Bind.click(ev, "#SeLbOk", tab + ":lb:ok");
    }

    /** 15 fixed tiles in rows of 3; each {@code #SeLbRowN.Visible} is set from whether the row has a tile. */
    private void tiles(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        // PAGE is 15 tiles, laid out in 5 rows of 3. The element ids #SeLbT0 to #SeLbT14 must
        // exist in the document.
        for (int i = 0; i < LootbagPick.PAGE; i++) {
            var id = "#SeLbT" + i;
            var has = i < shown.size();
            ui.set(id + ".Visible", has);
            if (!has) continue;
            var b = shown.get(i);
            var r = LootbagPick.rarityKey(b.rarity());
            ui.set(id + "Icon.ItemId", b.icon());
            // The five band initials are distinct and rarityKey always returns a known band, so
            // exactly one ring is visible.
            for (var k : RING) ui.set(id + "R" + k + ".Visible", r.startsWith(k));
            ui.set(id + "Name.Text", QaUi.ellipsis(b.name(), 18));
            ui.set(id + "Rar.Text", c.t("qadmin.settings.rar." + r));
            ui.set(id + "Rar.Style.TextColor", rarityColor(r));
            ui.set(id + "Sum.Text", summary(c, b));
            ui.set(id + "Sel.Visible", b.id().equals(selected));
            Bind.click(ev, id, tab + ":lb:t:" + i);
        }
        for (int r = 0; r < 5; r++) {
            // A row is visible when its first tile exists. For example, 7 tiles shows rows 0 to 2,
            // because 0, 3 and 6 are all below 7.
            ui.set("#SeLbRow" + r + ".Visible", r * 3 < shown.size());
        }
    }

    private void detail(UICommandBuilder ui, AdminCtx c, LootbagPick.Bag sel, String streakLevel, int streakTokens) {
        // Has, Missing and NoBag are mutually exclusive. Missing means an id is set but the
        // catalogue has no such bag.
        var missing = selected != null && sel == null;
        ui.set("#SeLbHas.Visible", sel != null);
        ui.set("#SeLbMissing.Visible", missing);
        ui.set("#SeLbNoBag.Visible", selected == null);
        ui.set("#SeLbNote.Text", c.t("qadmin.settings.lb.note", streakTokens, streakLevel));
        if (missing) {
            ui.set("#SeLbMTitle.Text", c.t("qadmin.settings.lb.missing"));
            ui.set("#SeLbMId.Text", selected);
            ui.set("#SeLbMText.Text", c.t("qadmin.settings.lb.missing_text"));
        }
        if (selected == null) {
            ui.set("#SeLbETitle.Text", c.t("qadmin.settings.lb.no_bag_title"));
            ui.set("#SeLbEText.Text", c.t("qadmin.settings.lb.no_bag_text"));
        }
        // Without a resolved bag the detail fields keep their old values, but #SeLbHas hides them.
        if (sel == null) return;

        var r = LootbagPick.rarityKey(sel.rarity());
        ui.set("#SeLbDIcon.ItemId", sel.icon());
        for (var k : RING) ui.set("#SeLbDR" + k + ".Visible", r.startsWith(k));
        ui.set("#SeLbDName.Text", sel.name());
        ui.set("#SeLbDRar.Text", c.t("qadmin.settings.rar." + r));
        ui.set("#SeLbDRar.Style.TextColor", rarityColor(r));
        ui.set("#SeLbDId.Text", sel.id());
        ui.set("#SeLbFHead.Text", c.t("qadmin.settings.lb.always"));
        lines(ui, c, "F", sel.fixed(), FIXED_ROWS);
        // The pool header text is still set while hidden.
        ui.set("#SeLbPHead.Visible", !sel.pool().isEmpty());
        ui.set("#SeLbPHead.Text", c.t("qadmin.settings.lb.pool", sel.pickCount()));
        lines(ui, c, "P", sel.pool(), POOL_ROWS);
    }

    /** Fixed rows {@code #SeLb{F|P}n} = icon + amount + name. */
    private static void lines(UICommandBuilder ui, AdminCtx c, String k, List<LootbagPick.Line> src, int max) {
        for (var i = 0; i < max; i++) {
            var id = "#SeLb" + k + i;
            var has = i < src.size();
            ui.set(id + ".Visible", has);
            if (!has) continue;
            var l = src.get(i);
            // When the list overflows, the last row shows "+N more" instead of a line.
            var more = i == max - 1 && src.size() > max;
            ui.set(id + "Icon.Visible", !more);
            if (!more) ui.set(id + "Icon.ItemId", l.itemId());
            ui.set(id + "N.Text", more ? "" : l.amount() + "x");
            // The last row is replaced as well, so it counts one extra. For example, 10 pool lines
            // with max 8 gives 7 lines shown, then "+3 more".
            var name = more ? c.t("qadmin.settings.lb.more", src.size() - max + 1) : ShopText.itemName(l.itemId(), c.playerRef());
            ui.set(id + "Name.Text", QaUi.ellipsis(name, 30));
        }
    }

    /** Card subtitle: the fixed count, plus pick count and pool size when the bag has a pool. */
    static String summary(AdminCtx c, LootbagPick.Bag b) {
        return b.pool().isEmpty()
            ? c.t("qadmin.settings.lb.sum_fixed", b.fixed().size())
            : c.t("qadmin.settings.lb.sum", b.fixed().size(), b.pickCount(), b.pool().size());
    }

    /** Rarity accent colour. */
    static String rarityColor(String rarityKey) {
        // "common" and any other key fall through to the grey default.
        return switch (rarityKey) {
            case "uncommon" -> "#4ed36aff";
            case "rare" -> "#3a9bf0ff";
            case "epic" -> "#a66bf5ff";
            case "legendary" -> "#f0b13cff";
            default -> "#9aa3b5ff";
        };
    }
}
