package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.lootbag.LootbagAdminService;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.lootbag.LootbagService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.FactCond;
import com.draterel.quests.ui.qadmin.editor.model.QuestEdits;
import com.draterel.quests.ui.qadmin.editor.model.Targets;
import com.draterel.quests.ui.qadmin.editor.model.TriggerEdit;
import com.draterel.quests.ui.qadmin.editor.pick.PickModel;
import com.draterel.quests.ui.qadmin.editor.pick.PickModel.Entry;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The picker modal — renders the active {@link PickState} over the editor and routes its events.
 *
 * <p>One template, every picker: the shared target list, the shared search + tabs, the optional
 * right detail panel (lootbag contents) and the optional condition panel (facts). Pure derivation
 * lives in {@link PickModel}; the item grid is a fixed rows-×-{@code cols} layout.
 */
final class PickerView {

    static final String DOC = "Pages/QuestAdmin/QaEditorPicker.ui";
    static final String ROW = "Pages/QuestAdmin/QaEditorPickRow.ui";
    static final String TILE = "Pages/QuestAdmin/QaEditorPickTile.ui";
    static final String FILL = "Pages/QuestAdmin/QaEditorPickFill.ui";

    /** Minimum width of the OK button. */
    private static final int OK_MIN = 190;
    /** Padding of the OK button. */
    private static final int OK_PAD = 16;

    private PickerView() {
    }

    // -------------------------------------------------------------------------------- render

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, PickState p, boolean push) {
        // Entries are built once and used both for the filtered grid and for the "create it"
        // duplicate check below.
        List<Entry> all = PickSources.entries(e, p);
        List<String> tabs = PickSources.tabs(p.kind);
        // Fall back to the first tab when the current one isn't offered.
        if (!tabs.isEmpty() && !tabs.contains(p.tab)) {
            p.tab = tabs.get(0);
        }
        // A null tab turns off tab filtering. It is passed only when the picker offers no tabs.
        List<Entry> hits = PickModel.filter(all, p.query, tabs.isEmpty() ? null : p.tab);
        int cols = p.kind.cols();
        // Clamped after filtering because the hit count shifts with query and tab. "pk:next"
        // increments without an upper bound and relies on this clamp to pull it back.
        p.page = PickModel.clampPage(p.page, hits.size(), cols);
        int pages = PickModel.pages(hits.size(), cols);
        List<Entry> page = PickModel.slice(hits, p.page, cols);

        // ----- head: "For trigger 1 · Zone" + the NEW chip
        ui.set("#PkTitle.Text", e.t("qadmin.editor.pk.for." + p.target.name().toLowerCase(Locale.ROOT), p.index + 1)
                + " · " + e.t("qadmin.editor.pk.kind." + p.kind.key()));
        QaUi.newChip(ui, "#PkNewChip", e.t("qadmin.editor.new"), 32, 15, 2);
        ui.set("#PkSub.Text", e.t("qadmin.editor.pk.sub." + p.kind.key()));
        EdUi.click(ev, "#PkClose", "pk:close");

        // ----- search (the value is only pushed when requested)
        if (p.pushQuery || push) {
            ui.set("#PkQ.Value", p.query);
            p.pushQuery = false;
        }
        ui.set("#PkQ.PlaceholderText",
                e.t(p.kind == PickState.Kind.FACT ? "qadmin.editor.pk.search_fact" : "qadmin.editor.pk.search"));
        EdUi.input(ev, "#PkQ", "pk.q");
        ui.set("#PkCount.Text",
                e.t(hits.size() == 1 ? "qadmin.editor.pk.hits_one" : "qadmin.editor.pk.hits", hits.size()));

        // ----- tabs (up to 6 slots)
        ui.set("#PkTabs.Visible", !tabs.isEmpty());
        ui.set("#PkTabsGap.Visible", !tabs.isEmpty());
        // While a query is active no tab lights up.
        boolean searching = p.query != null && !p.query.isBlank();
        // The template has exactly six tab slots. Tabs past index 5 are never shown.
        for (int k = 0; k < 6; k++) {
            String slot = "#PkTab" + k;
            boolean has = k < tabs.size();
            ui.set(slot + ".Visible", has);
            if (has) {
                EdUi.pill(ui, slot, e.t("qadmin.editor.pk.tab." + tabs.get(k)),
                        !searching && tabs.get(k).equals(p.tab), 60, 24);
                EdUi.click(ev, slot + " #P", "pk:tab:" + tabs.get(k));
            }
        }

        // ----- grid
        tiles(ui, ev, e, p, page, cols);

        // ----- the "create it" row
        String fresh = p.kind == PickState.Kind.FACT ? PickModel.newFact(p.query, all)
                : (p.kind == PickState.Kind.ZONE || p.kind == PickState.Kind.ITEM_PATTERN
                        || p.kind == PickState.Kind.BLOCK || p.kind == PickState.Kind.MOB)
                        ? newId(p) : null;
        // The create row is hidden when an entry with that id already exists.
        if (fresh != null && PickModel.indexOf(all, fresh) >= 0) {
            fresh = null;
        }
        ui.set("#PkNew.Visible", fresh != null);
        if (fresh != null) {
            ui.set("#PkNewLabel.Text", e.t("qadmin.editor.pk.new_" + (p.kind == PickState.Kind.FACT ? "fact" : "id"), fresh));
            EdUi.click(ev, "#PkNew", "pk:new");
        }
        // The empty message appears only when there are no hits and nothing to create.
        ui.set("#PkNone.Visible", hits.isEmpty() && fresh == null);
        // An empty source gets a message specific to the kind. Otherwise it is a plain "no hits"
        // message that mentions the query.
        ui.set("#PkNone.Text", e.t(all.isEmpty() ? "qadmin.editor.pk.none_" + p.kind.key() : "qadmin.editor.pk.no_hits", p.query));

        // ----- detail panel / condition panel
        detail(ui, e, p);
        condition(ui, ev, e, p);

        // ----- footer: helper line · paging · CLEAR · OK
        footer(ui, ev, e, p, pages);
    }

    /**
     * The id a fresh entry would get: for a zone, an id derived from the query; otherwise the
     * trimmed query itself, but only when it is a wildcard pattern of 2-64 allowed characters.
     */
    private static String newId(PickState p) {
        String q = p.query == null ? "" : p.query.trim();
        if (p.kind == PickState.Kind.ZONE) {
            // The zone id is derived against an empty list of existing ids. Clashes are caught
            // afterwards by the indexOf check in render.
            return PickModel.newId(q, List.of());
        }
        // A pattern needs at least one "*". For example, "Ore_*" is returned as is, while "Ore" or
        // "a b*" give null.
        if (!q.contains("*") || !q.matches("[A-Za-z0-9_*@\\-]{2,64}")) {
            return null; // no wildcard, or not a valid pattern
        }
        return q;
    }

    /**
     * The grid. Rows are rebuilt only when the page's layout signature changes; {@code Visible}
     * flips decide what the slots show. A {@link Entry#disabled} entry draws its tile dimmed and
     * unclickable. Multi-select swaps the single {@code #KtOn} light for a check-box {@code #KtTick}.
     */
    private static void tiles(UICommandBuilder ui, UIEventBuilder ev, Ed e, PickState p, List<Entry> page, int cols) {
        // Ceiling division. For example, 7 entries with cols 3 gives 3 rows, and the last row
        // holds 2 tiles and 1 filler.
        int rows = (page.size() + cols - 1) / cols;
        // The signature covers cols and the ids in order, e.g. "3:a,b,c,". Selection changes leave
        // it unchanged, so they only flip Visible.
        StringBuilder sig = new StringBuilder(cols + ":");
        for (Entry x : page) {
            sig.append(x.id()).append(',');
        }
        if (e.st.rebuild("#PkGrid", sig.toString())) {
            ui.clear("#PkGrid");
            for (int r = 0; r < rows; r++) {
                ui.append("#PkGrid", ROW);
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    // FILL slots pad the last row so every row has cols children.
                    ui.append("#PkGrid[" + r + "]", i < page.size() ? TILE : FILL);
                }
            }
        }
        // Each row is 57 high. An empty page still reserves one row.
        QaUi.height(ui, "#PkGrid", Math.max(1, rows) * 57);
        for (int i = 0; i < page.size(); i++) {
            Entry x = page.get(i);
            // Maps a flat index to row and column. For example, i=4 with cols 3 is [1][1].
            String s = "#PkGrid[" + (i / cols) + "][" + (i % cols) + "]";
            // Multi-select reads the selection list. Single-select compares against the focused
            // id.
            boolean picked = p.multi ? p.selection.contains(x.id()) : x.id().equals(p.focus);
            ui.set(s + " #KtOn.Visible", picked);
            String icon = Items.valid(x.icon());
            ui.set(s + " #KtIcon.Visible", icon != null);
            if (icon != null) {
                ui.set(s + " #KtIcon.ItemId", icon);
            }
            boolean ini = icon == null && x.initial() != null;
            ui.set(s + " #KtIni.Visible", ini);
            if (ini) {
                ui.set(s + " #KtIni.Text", x.initial()); // text fallback when there is no icon
            }
            // Diamond glyph when there is neither icon nor initial.
            ui.set(s + " #KtDia.Visible", icon == null && !ini);
            // Wider grids get shorter text.
            ui.set(s + " #KtName.Text", QaUi.ellipsis(x.name(), cols == 1 ? 54 : cols == 2 ? 30 : 20));
            ui.set(s + " #KtSub.Text", QaUi.ellipsis(x.sub(), cols == 1 ? 70 : cols == 2 ? 36 : 24));
            // The chip, rendered as a small colored pill.
            boolean chip = !x.chip().isEmpty();
            ui.set(s + " #KtChipGap.Visible", chip);
            // Null text is passed when there is no chip.
            EdUi.chip(ui, s + " #KtChip", chip ? x.chip() : null, tone(x.chipTone()), line(x.chipTone()), 15, 0);
            // Multi-select: the check boxes take the light's place.
            ui.set(s + " #KtTick.Visible", p.multi);
            if (p.multi) {
                ui.set(s + " #KtTickOn.Visible", picked);
                ui.set(s + " #KtTickOff.Visible", !picked);
            }
            ui.set(s + " #KtDim.Visible", x.disabled());
            // Disabled tiles get no click binding. tile() checks again on the event path.
            if (!x.disabled()) {
                EdUi.click(ev, s + " #KtBtn", "pk:t:" + x.id());
            }
        }
    }

    /** A tone to the Label text color a rarity pill reads in. */
    private static String tone(String tone) {
        // "rarity:epic" is passed on as "epic". Any other tone, including null, goes through the
        // fixed table.
        if (tone != null && tone.startsWith("rarity:")) {
            return RewardsView.rarityColor(tone.substring("rarity:".length()));
        }
        return switch (tone == null ? "" : tone) {
            case "ok" -> "#43c98bff";
            case "warn" -> "#e0a23cff";
            case "bad" -> "#f18da0ff";
            case "gold" -> "#e9d3a0ff";
            case "info" -> "#7fb8f0ff";
            default -> "#938f86ff";
        };
    }

    /** A tone to the matching pill BORDER. */
    private static String line(String tone) {
        return switch (tone == null ? "" : tone) {
            case "ok" -> "#24513cff";
            case "warn" -> "#5a4420ff";
            case "bad" -> "#9a3346ff";
            case "gold" -> "#8a7444ff";
            case "info" -> "#1f4a73ff";
            default -> "#2a3240ff";
        };
    }

    /**
     * The right detail panel — a lootbag's header, fixed contents and random pool, read statically.
     */
    private static void detail(UICommandBuilder ui, Ed e, PickState p) {
        // Only a focused lootbag shows the panel. Every other kind hides it.
        LootbagDefinition def = p.kind == PickState.Kind.LOOTBAG && p.focus != null
                ? LootbagService.getDefinition(p.focus) : null;
        ui.set("#PkDetail.Visible", def != null);
        ui.set("#PkDetailGap.Visible", def != null);
        if (def == null) {
            return;
        }
        String rarity = def.getRarity().toLowerCase(Locale.ROOT);
        ui.set("#PkDSec.Text", e.t("qadmin.editor.pk.contents"));
        ui.set("#PkDName.Text", def.getName());
        EdUi.chip(ui, "#PkDRar", e.t("qadmin.editor.rarity." + rarity),
                RewardsView.rarityColor(rarity), "#2a3240ff", 17, 0);
        ui.set("#PkDId.Text", p.focus);

        // The fixed contents — fixed + guaranteed items shown together, 5 cells at most.
        List<LootbagDefinition.LootItem> fix = new ArrayList<>();
        if (def.getItems() != null) {
            fix.addAll(def.getItems());
        }
        if (def.getGuaranteedItems() != null) {
            fix.addAll(def.getGuaranteedItems());
        }
        List<LootbagDefinition.PoolItem> pool = def.getPool() != null ? def.getPool() : List.of();
        ui.set("#PkDFixLabel.Text", e.t(fix.isEmpty() ? "qadmin.editor.pk.fix_none" : "qadmin.editor.pk.fix"));
        RewardsView.cells(ui, "#PkFix", fix, 5);
        ui.set("#PkDFixMore.Text", fix.size() > 5 ? e.t("qadmin.editor.pk.more", fix.size() - 5) : "");

        ui.set("#PkDPoolLabel.Visible", !pool.isEmpty());
        ui.set("#PkPool.Visible", !pool.isEmpty());
        // The pick count is shown as at least 1.
        ui.set("#PkDPoolLabel.Text", e.t("qadmin.editor.rw.lb_pool", Math.max(1, def.getPickCount())));
        RewardsView.cells(ui, "#PkPool", new ArrayList<>(pool), 5);
        ui.set("#PkDPoolMore.Text", pool.size() > 5 ? e.t("qadmin.editor.pk.more", pool.size() - 5) : "");

        LootbagAdminService admin = LootbagAdminService.getInstance();
        // When the admin service is unavailable, the core note is shown.
        boolean legacy = admin != null && admin.isLegacyOnly(p.focus);
        ui.set("#PkDNote.Text", e.t(legacy ? "qadmin.editor.pk.legacy_note" : "qadmin.editor.pk.core_note"));
    }

    /** The compound builder — a prebuilt fact + an OPERATOR + a VALUE. */
    private static void condition(UICommandBuilder ui, UIEventBuilder ev, Ed e, PickState p) {
        boolean show = p.isCondition() && p.focus != null;
        ui.set("#PkCond.Visible", show);
        if (!show) {
            return;
        }
        ui.set("#PkFocus.Text", QaUi.ellipsis(p.focus, 22));
        // Pill k sends "pk:op:k". handle parses k back and range-checks it against OPS.
        for (int k = 0; k < FactCond.OPS.size(); k++) {
            String op = FactCond.OPS.get(k);
            EdUi.pill(ui, "#PkOp" + k, op, op.equals(p.op), 30, 26);
            EdUi.click(ev, "#PkOp" + k + " #P", "pk:op:" + k);
        }
        // This is a one-shot push, set when a fact is picked and the defaults are reset.
        if (p.pushValue) {
            ui.set("#PkFv.Value", p.value);
            p.pushValue = false;
        }
        EdUi.input(ev, "#PkFv", "pk.fv");
        boolean numeric = new FactCond(p.focus, p.op, p.value).numeric();
        ui.set("#PkCondNote.Text", e.t(numeric ? "qadmin.editor.pk.cond_numeric" : "qadmin.editor.pk.cond_note"));
    }

    /** The footer: the helper line, the paging, and the action set. */
    private static void footer(UICommandBuilder ui, UIEventBuilder ev, Ed e, PickState p, int pages) {
        // Helper line — describes the current selection.
        String foot;
        if (p.multi) {
            foot = e.t("qadmin.editor.pk.foot_multi", p.selection.isEmpty() ? "-" : String.join(", ", p.selection));
            if (p.kind == PickState.Kind.BLOCK) {
                foot += " · " + e.t("qadmin.editor.pk.foot_group");
            }
        } else if (p.kind == PickState.Kind.LOOTBAG) {
            foot = e.t(p.focus != null ? "qadmin.editor.pk.foot_lootbag" : "qadmin.editor.pk.foot_lootbag_pick");
        } else if (p.isCondition()) {
            foot = p.focus != null ? e.t("qadmin.editor.pk.foot_cond", new FactCond(p.focus, p.op, p.value).text())
                    : e.t("qadmin.editor.pk.foot_cond_pick");
        } else {
            foot = e.t("qadmin.editor.pk.foot_single");
        }
        // The footer line is capped at 110 characters.
        ui.set("#PkFoot.Text", QaUi.ellipsis(foot, 110));

        // Paging controls are shown only when there is more than one page.
        ui.set("#PkPages.Visible", pages > 1);
        if (pages > 1) {
            ui.set("#PkPage.Text", (p.page + 1) + " / " + pages);
            EdUi.click(ev, "#PkPrev", "pk:prev");
            EdUi.click(ev, "#PkNext", "pk:next");
        }

        // CLEAR — only where the slot is optional.
        boolean clear = clearable(e, p);
        ui.set("#PkClear.Visible", clear);
        ui.set("#PkClearGap.Visible", clear);
        if (clear) {
            ui.set("#PkClear.Text", e.t("qadmin.editor.pk.clear"));
            EdUi.click(ev, "#PkClear", "pk:clear");
        }

        // OK — shown for confirming pickers; disabled until multi-select or a focused entry.
        boolean confirms = p.confirms();
        // Multi-select is always ready, so OK can commit an empty selection.
        boolean ready = p.multi || p.focus != null;
        ui.set("#PkOkGap.Visible", confirms);
        // The live button and the disabled look-alike share one slot. Exactly one of them is
        // visible for confirming pickers.
        ui.set("#PkOk.Visible", confirms && ready);
        ui.set("#PkOkOff.Visible", confirms && !ready);
        String label = p.multi ? e.t("qadmin.editor.pk.ok_n", p.selection.size())
                : p.kind == PickState.Kind.LOOTBAG ? e.t("qadmin.editor.pk.ok_lootbag") : e.t("qadmin.editor.pk.ok_cond");
        if (confirms) {
            ui.set("#PkOk.Text", label);
            ui.set("#PkOkOffLabel.Text", label);
            // Button width sized to the label.
            int okW = QaUi.buttonWidth(label, OK_MIN, 10, 2f, OK_PAD);
            QaUi.size(ui, "#PkOk", okW, 32);
            QaUi.size(ui, "#PkOkOff", okW, 32);
            if (ready) {
                EdUi.click(ev, "#PkOk", "pk:ok");
            }
        }
    }

    /**
     * These are the targets where "pk:clear" applies null as a valid value.
     */
    private static boolean clearable(Ed e, PickState p) {
        return switch (p.target) {
            case TRIG_COND, TRIG_SET, NEXT, SETS_FACT, OBJ_DELIVER -> true;
            default -> false;
        };
    }

    // -------------------------------------------------------------------------------- events

    /**
     * Routes a {@code pk:} action. Returns false when unhandled. Mutates the picker state, applies
     * the committed value to the quest, or closes the picker.
     */
    static boolean handle(String verb, String arg, Ed e) {
        PickState p = e.st.picker;
        // With no picker open, a stray pk action is swallowed rather than passed on.
        if (p == null) {
            return true;
        }
        switch (verb) {
            case "close" -> close(e);
            case "tab" -> {
                // A null argument becomes "", which render replaces with the first offered tab.
                p.tab = arg == null ? "" : arg;
                p.page = 0;
                // A tab replaces the query; push it so the search box empties too.
                p.query = "";
                p.pushQuery = true;
            }
            case "prev" -> p.page = Math.max(0, p.page - 1);
            case "next" -> p.page = p.page + 1;
            case "op" -> {
                // A non-numeric argument gives -1, which the range check rejects.
                int k = parse(arg);
                if (k >= 0 && k < FactCond.OPS.size()) {
                    p.op = FactCond.OPS.get(k);
                }
            }
            case "t" -> tile(e, p, arg);
            case "new" -> {
                List<Entry> all = PickSources.entries(e, p);
                // The id is recomputed from the current state instead of taken from the event.
                String fresh = p.kind == PickState.Kind.FACT ? PickModel.newFact(p.query, all) : newId(p);
                if (fresh != null) {
                    pick(e, p, fresh);
                }
            }
            // In single-select mode, OK without a focus does nothing and the picker stays open.
            case "ok" -> {
                if (p.multi) {
                    apply(e, p, null, new ArrayList<>(p.selection));
                    close(e);
                } else if (p.focus != null) {
                    // Condition pickers commit the composed statement text rather than the bare
                    // fact id.
                    apply(e, p, p.isCondition() ? new FactCond(p.focus, p.op, p.value).text() : p.focus, null);
                    close(e);
                }
            }
            case "clear" -> {
                apply(e, p, null, null);
                close(e);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void tile(Ed e, PickState p, String id) {
        // Only ids of pickable (not disabled) entries may be chosen.
        if (id == null || !PickModel.pickable(PickSources.entries(e, p), id)) {
            return;
        }
        pick(e, p, id);
    }

    /** One tile chosen: toggle (multi), stage (focus kinds), or commit + close (immediate kinds). */
    private static void pick(Ed e, PickState p, String id) {
        if (p.multi) {
            // A new list is stored so the previous selection object is not shared.
            p.selection = new ArrayList<>(Targets.toggle(p.selection, id));
        } else if (p.confirms()) {
            p.focus = id;
            if (p.isCondition()) {
                // A freshly focused fact starts as "== true", and the value field is pushed so it
                // shows that.
                p.op = "==";
                p.value = "true";
                p.pushValue = true;
            }
        } else {
            // Kinds that need no confirmation commit and close on the first click.
            apply(e, p, id, null);
            close(e);
        }
    }

    /** Drops the picker and ships the editor's fields back into place. */
    static void close(Ed e) {
        e.st.picker = null;
        // Set after dropping the picker so the next render refills the editor's own inputs.
        e.st.pushFields = true;
    }

    // -------------------------------------------------------------------------------- input

    static void input(String field, String value, Ed e) {
        PickState p = e.st.picker;
        if (p == null) {
            return;
        }
        if ("pk.q".equals(field)) {
            // A fresh query restarts at the first page.
            p.query = value == null ? "" : value;
            // Any query change restarts paging at the first page.
            p.page = 0;
        } else if ("pk.fv".equals(field)) {
            // The value is only stored. It is not pushed back, so the field keeps what was typed.
            p.value = value == null ? "" : value.trim(); // just stash
        }
    }

    // -------------------------------------------------------------------------------- apply

    /**
     * Writes a committed selection into the quest. {@code ids} is set for a multi-select;
     * {@code id} for single-select and the condition-statement apply.
     */
    static void apply(Ed e, PickState p, String id, List<String> ids) {
        QuestDefinition q = e.q;
        // Without a quest nothing changes, and edited() is not called.
        if (q == null) {
            return;
        }
        switch (p.target) {
            case TRIG_COND -> q.setTrigger(TriggerEdit.withCondition(q.getTrigger(), id));
            case TRIG_SET -> q.setTrigger(TriggerEdit.withSetsFact(q.getTrigger(), id));
            case NEXT -> QuestEdits.nextQuest(q, id);
            case SETS_FACT -> QuestEdits.setsFact(q, id);
            case OBJ_DELIVER -> QuestEdits.deliverTo(q, p.index, id);
            case OBJ_TARGET -> {
                // The ids list takes precedence. With both null the targets stay unchanged.
                if (ids != null) {
                    QuestEdits.targets(q, p.index, ids);
                } else if (id != null) {
                    QuestEdits.targets(q, p.index, java.util.List.of(id));
                }
            }
            case REWARD -> QuestEdits.rewardValue(q, p.index, id);
            case PRE_QUEST -> {
                // This replaces the whole prerequisite list. A null ids gives an empty list.
                List<String> list = new ArrayList<>();
                if (ids != null) {
                    for (String x : ids) {
                        if (!x.equals(e.id)) {
                            list.add(x); // a quest cannot be its own prerequisite
                        }
                    }
                }
                QuestEdits.prerequisites(q).setQuests(list);
            }
            case PRE_FACT -> QuestEdits.addFact(q, id);
            case PRE_ACH -> QuestEdits.addAchievement(q, id);
            case GIVER -> NpcView.setNpc(e, true, id);
            case TURNIN -> NpcView.setNpc(e, false, id);
            case TRIG_TARGET -> q.setTrigger(TriggerEdit.withTarget(q.getTrigger(), id));
            // Unhandled targets change nothing, but the quest is still marked edited.
            default -> { }
        }
        e.edited();
    }

    private static int parse(String s) {
        try {
            // Null input also throws NumberFormatException, so it too gives -1.
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
