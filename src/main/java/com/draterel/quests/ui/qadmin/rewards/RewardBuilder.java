package com.draterel.quests.ui.qadmin.rewards;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;
import com.draterel.quests.ui.qadmin.editor.EdUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;
import com.draterel.quests.ui.qadmin.editor.model.RewardMath;
import com.draterel.quests.ui.qadmin.editor.model.RewardTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Renders and edits the reward list of a reward host.
 *
 * Per-host mechanics come from {@link RewardHost}. Data writes and editor logic live in
 * {@link RewardEdits}.
 */
public final class RewardBuilder {

    public static final String ROW = "Pages/QuestAdmin/QaEditorRwRow.ui";

    /** Bag item cell (icon plus qty), rendered inside the loot bag row. */
    static final String CELL = "Pages/QuestAdmin/QaEditorLbCell.ui";

    static final int MAX_FIX = 4;                    // fixed bag items shown at most
    static final int MAX_POOL = 5;                   // pool bag items shown at most
    private static final int NAME_MAX = 260;         // widest the reward name may get
    private static final int NAME_PAD = 10;          // padding around the reward name
    private static final int ROW_FIXED = 114;        // fixed column widths plus gaps
    private static final int SIDE_COL = 92;          // amount and pick columns when present
    static final int CELL_W = 34;                    // width of one bag cell
    static final int MORE_W = 32;                    // trailing "+N" cell when items hide
    private static final int LB_LINE = 34;           // height of one line of bag cells

    private RewardBuilder() {}

    /**
     * Render the reward list into list. Returns the total height. push writes the current
     * values into the input fields.
     */
    public static int render(UICommandBuilder ui, UIEventBuilder ev, RewardHost h,
            String list, boolean push) {
        List<Reward> rewards = h.rewards();

        // structure signature: type of each row plus the lootbag id
        List<String> sig = new ArrayList<>();
        for (Reward r : rewards) sig.add(r.getType() + "|" + lootbagSignature(r));
        // The rows are cleared and re-created only when the signature changes, meaning a row's
        // type or its bag id changed, or rows were added or removed. After a rebuild the new rows
        // have empty fields, so pushValues is set so that this render writes their values.
        if (h.listState().rebuild(list, String.join(",", sig))) {
            ui.clear(list);
            for (int i = 0; i < rewards.size(); i++) ui.append(list, ROW);
            h.listState().pushValues = true;
        }

        // Field values are written when the caller asks for it or when a rebuild or edit flagged
        // the list. A render without either leaves typed text in the input fields as it is.
        boolean values = push || h.listState().pushValues;
        int total = 0;
        for (int i = 0; i < rewards.size(); i++) {
            total += row(ui, ev, h, list + "[" + i + "]", i, rewards.get(i), values);
        }
        return total;
    }

    private static int row(UICommandBuilder ui, UIEventBuilder ev, RewardHost h, String s,
            int i, Reward r, boolean push) {
        AdminCtx c = h.ctx();
        String field = h.rowField(i);
        RewardTypes.Type t = RewardTypes.of(r.getType());
        String value = RewardEdits.valueOf(r);
        boolean console = c.mayConsole();
        // Locked means a console command on an admin who may not run console commands. Such a row
        // keeps the type picker, delete and convert hidden and shows the command read-only.
        boolean locked = RewardEdits.isConsoleCommand(r) && !console;
        double factor = h.factor();
        // This is the base row height, and each visible section adds its own height. For example,
        // an unlocked command row that may be converted is 75 + 90 + 30 = 195, and a currency row
        // is 75 + 28 + 32 = 135.
        int ctrl = 75;
        boolean amt = t != null && t.amount();
        boolean pick = t != null && (t.value() == RewardTypes.Value.ITEM
                || t.value() == RewardTypes.Value.LOOTBAG
                || t.value() == RewardTypes.Value.ACHIEVEMENT);
        // For example, a 600 wide row with both amount and pick gives 600 - 114 - 92 - 92 - 8 =
        // 294.
        int center = centerWidth(h.rowWidth(), amt, pick);

        // icon by reward type; the token glyph for quest tokens
        String icon = slotIcon(r, value);
        ui.set(s + " #RrIcon.Visible", icon != null);
        if (icon != null) ui.set(s + " #RrIcon.ItemId", icon);
        ui.set(s + " #RrTok.Visible", "quest_tokens".equals(r.getType())
                || RewardEdits.tokensAsCurrency(r));
        EdUi.ring(ui, s + " #RrRar", ring(r, value));

        // type chip with its picker button, then the state chip
        String typeLabel = RewardText.typeName(c, r.getType());
        EdUi.chip(ui, s + " #RrType", typeLabel, "#938f86ff", "#2a3240ff", 17, 2);
        boolean typePick = h.typePicker() && !locked;
        ui.set(s + " #RrTypeBtn.Visible", typePick);
        if (typePick) Bind.click(ev, s + " #RrTypeBtn", h.action("type:" + i));
        String[] chip = RewardText.stateChip(c, r);
        EdUi.chip(ui, s + " #RrChip", chip[0], chip[1], chip[2], 17, 2);

        // the name takes what the chips leave of the centre column
        int chips = EdUi.chipWidth(typeLabel) + 4
                + (chip[0] != null && !chip[0].isBlank() ? EdUi.chipWidth(chip[0]) : 0);
        // This can go negative when the chips are wider than the centre column. The width set
        // below is clamped to 0.
        int nameMax = Math.min(NAME_MAX, center - chips);
        // The name is cut to 34 characters first, then fitted to the measured room at text size
        // 13.
        String name = Pack.fitText(QaUi.ellipsis(RewardText.name(c, r), 34), nameMax - NAME_PAD, 13);
        ui.set(s + " #RrName.Text", name);
        ui.set(s + " #RrName.Style.TextColor", RewardEdits.needsValue(r) ? "#e0a23cff" : "#eef0f4ff");
        QaUi.width(ui, s + " #RrName", Math.max(0, Math.min(nameMax, Pack.textWidth(name, 13) + NAME_PAD)));

        // note, or the issue text when a rule flags this row
        String issue = h.issueText(field);
        Severity sev = h.worst(field);
        ui.set(s + " #RrNote.Text", issue != null ? issue : RewardText.note(c, r, factor));
        ui.set(s + " #RrNote.Style.TextColor", issue != null ? EdUi.color(sev)
                : RewardText.xpFallback(t) ? "#e0a23cff" : "#5f6470ff");
        QaUi.color(ui, s + " #RrLine", h.focused(field) ? "#c9a45cff"
                : sev == Severity.ERROR ? "#9a3346ff" : "#1a212dff");

        // loot bag contents
        LootbagDefinition bag = "lootbag".equals(r.getType()) ? RewardLookups.lootbag(value) : null;
        ui.set(s + " #RrLb.Visible", bag != null);
        if (bag != null) ctrl += lootbag(ui, c, s, bag, center);

        // currency: gold and tokens pills, a third pill for any other currency id
        boolean cur = "currency".equals(r.getType());
        ui.set(s + " #RrCur.Visible", cur);
        if (cur) {
            // A currency reward with no value is shown as gold.
            String id = value == null ? "gold" : value;
            EdUi.pill(ui, s + " #RrCur0", c.t("qadmin.editor.rw.cur_gold"),
                    "gold".equalsIgnoreCase(id), 60, 24);
            EdUi.pill(ui, s + " #RrCur1", c.t("qadmin.editor.rw.cur_tokens"),
                    "quest_tokens".equalsIgnoreCase(id), 60, 24);
            boolean other = !"gold".equalsIgnoreCase(id) && !"quest_tokens".equalsIgnoreCase(id);
            ui.set(s + " #RrCur2.Visible", other);
            // The third pill only shows the custom id. It gets no click binding, so only gold and
            // tokens can be chosen here.
            if (other) EdUi.pill(ui, s + " #RrCur2", id, true, 60, 24);
            Bind.click(ev, s + " #RrCur0 #P", h.action("cur:" + i + ":gold"));
            Bind.click(ev, s + " #RrCur1 #P", h.action("cur:" + i + ":quest_tokens"));
            ctrl += 28;
        }

        // free-text value field for currency, mmo_xp, title and achievement
        boolean val = valueField(r.getType());
        ui.set(s + " #RrSkill.Visible", val);
        if (val) {
            ui.set(s + " #RrSkillField.PlaceholderText", c.t("qadmin.editor.rw.ph_" + r.getType()));
            if (push) ui.set(s + " #RrSkillField.Value", RewardEdits.fieldText(r));
            Bind.input(ev, s + " #RrSkillField", h.inputField("rw.val:" + i));
            ctrl += 32;
        }

        // command field and executor pills
        boolean cmd = "command".equals(r.getType());
        ui.set(s + " #RrCmd.Visible", cmd);
        ui.set(s + " #RrExec.Visible", cmd);
        ui.set(s + " #RrExecNote.Visible", cmd);
        if (cmd) {
            ui.set(s + " #RrCmdBox.Visible", !locked);
            ui.set(s + " #RrCmdLocked.Visible", locked);
            if (locked) {
                ui.set(s + " #RrCmdLocked.Text", "/" + QaUi.ellipsis(r.getCommand() == null
                        ? "" : r.getCommand(), 60));
            } else {
                ui.set(s + " #RrCmdField.PlaceholderText", c.t("qadmin.editor.rw.cmd_ph"));
                if (push) ui.set(s + " #RrCmdField.Value", r.getCommand() == null ? "" : r.getCommand());
                Bind.input(ev, s + " #RrCmdField", h.inputField("rw.cmd:" + i));
                EdUi.fieldBox(ui, s + " #RrCmdBox", h.worst(field + ":command"),
                        h.focused(field + ":command"));
            }
            EdUi.cap(ui, s + " #RrExecLabel", c.t("qadmin.editor.rw.exec"));
            boolean asConsole = RewardEdits.isConsoleCommand(r);
            EdUi.pill(ui, s + " #RrExec0", c.t("qadmin.editor.rw.exec_player"), !asConsole, 80, 24);
            // The console pill shows a lock when the admin may not run console commands;
            // it is left unbound then (handle() checks again).
            String consoleLabel = "   " + c.t("qadmin.editor.rw.exec_console");
            EdUi.pill(ui, s + " #RrExec1", consoleLabel, asConsole, 94, 24);
            EdUi.anchor(ui, s + " #RrExec1Box", QaUi.pillWidth(consoleLabel, 94) + 4, 24, 0);
            ui.set(s + " #RrExec1Lock.Visible", !console);
            if (!locked) {
                Bind.click(ev, s + " #RrExec0 #P", h.action("exec:" + i + ":player"));
                if (console) Bind.click(ev, s + " #RrExec1 #P", h.action("exec:" + i + ":console"));
            }
            ui.set(s + " #RrExecNote.Text", c.t(locked ? "qadmin.editor.rw.exec_locked"
                    : asConsole ? "qadmin.editor.rw.exec_console_note"
                    : console ? "qadmin.editor.rw.exec_player_note" : "qadmin.editor.rw.exec_player_nocon"));
            ui.set(s + " #RrExecNote.Style.TextColor", locked ? "#f18da0ff" : "#5f6470ff");
            ctrl += 90;
        }

        // amount and final amount after the factor
        ui.set(s + " #RrAmtCol.Visible", amt);
        if (amt) {
            int base = RewardMath.base(r);
            // A base of 0 or less leaves the field empty instead of showing 0.
            if (push) ui.set(s + " #RrAmt.Value", base > 0 ? String.valueOf(base) : "");
            Bind.input(ev, s + " #RrAmt", h.inputField("rw.amt:" + i));
            EdUi.fieldBox(ui, s + " #RrAmtBox", h.worst(field + ":amount"), h.focused(field + ":amount"));
            // Here t is never null, because amt is only true for a known type.
            boolean showFinal = h.factorColumn() && t.factor() && base > 0;
            ui.set(s + " #RrFin.Text", showFinal ? "x" + RewardMath.factorText(factor) + " = "
                    + EdUi.n(RewardMath.finalAmount(r, factor), c.language()) : "");
        }

        // pick button, opens the picker
        ui.set(s + " #RrPick.Visible", pick);
        // The gap is only needed when both the amount and pick columns are visible.
        ui.set(s + " #RrPickGap.Visible", pick && amt);
        if (pick) {
            ui.set(s + " #RrPick.Text", c.t(value == null ? "qadmin.editor.choose"
                    : "qadmin.editor.change"));
            Bind.click(ev, s + " #RrPick", h.action("pick:" + i));
        }

        ui.set(s + " #RrDel.Visible", !locked);
        ui.set(s + " #RrDelLock.Visible", locked);
        if (!locked) Bind.click(ev, s + " #RrDel", h.action("del:" + i));

        // convert to quest tokens
        boolean convert = h.convertAction() && !locked && RewardText.convertible(c, r);
        ui.set(s + " #RrConv.Visible", convert);
        if (convert) {
            EdUi.pill(ui, s + " #RrConvPill", c.t("qadmin.editor.rw.convert",
                    RewardTypes.fallbackTokens(r.getType())), false, 200, 24);
            Bind.click(ev, s + " #RrConvPill #P", h.action("conv:" + i));
            ctrl += 30;
        }

        int total = ctrl;
        QaUi.height(ui, s, total);
        return total;
    }

    private static boolean valueField(String type) {
        // A null type gets no value field.
        return switch (type == null ? "" : type) {
            case "currency", "mmo_xp", "title", "achievement" -> true;
            default -> false;
        };
    }

    /** Centre column width between the reward type zone and the amount and pick columns. */
    static int centerWidth(int row, boolean amount, boolean pick) {
        // The extra 8 is the gap between the amount and pick columns, taken only when both are
        // present.
        return row - ROW_FIXED - (amount ? SIDE_COL : 0) - (pick ? SIDE_COL : 0)
                - (amount && pick ? 8 : 0);
    }

    /** Layout of the bag bar: one or two lines and the cells shown per group. */
    record LbLayout(boolean twoLines, int fix, int pool) {}

    /**
     * Fits both groups on one line if they can; otherwise each group gets the whole width,
     * with the pool on a second line when there is one.
     */
    static LbLayout lbLayout(int width, int fixLabel, int nFix, int poolLabel, int nPool) {
        int fixAll = Math.min(MAX_FIX, nFix);
        int poolAll = Math.min(MAX_POOL, nPool);
        // The pool counts only when it has items. For example, fix label 40 with 6 items (4 shown,
        // 168), and pool label 50 with 3 items (102), give 360. On a 300 wide bar that falls to
        // two lines.
        int one = fixLabel + part(fixAll, nFix) + (nPool > 0 ? poolLabel + part(poolAll, nPool) : 0);
        if (one <= width) return new LbLayout(false, fixAll, poolAll);
        // When two lines are needed, each group is fitted against the full width minus its own
        // label.
        return new LbLayout(nPool > 0, cellsFitting(width - fixLabel, nFix, MAX_FIX),
                cellsFitting(width - poolLabel, nPool, MAX_POOL));
    }

    /** Width one block takes, cells plus the more cell when it hides anything. */
    private static int part(int shown, int total) {
        // For example, 4 shown of 6 is 4*34 + 32 = 168, and 3 shown of 3 is 3*34 = 102.
        return shown * CELL_W + (shown < total ? MORE_W : 0);
    }

    /** Most cells of this group that fit the room, leaving space for a "+N" cell. */
    private static int cellsFitting(int room, int total, int max) {
        return Math.min(max, Pack.fitCount(Collections.nCopies(total, CELL_W), room, MORE_W));
    }

    /** Fills the loot bag bar. Returns its height, one or two lines of cells. */
    private static int lootbag(UICommandBuilder ui, AdminCtx c, String s, LootbagDefinition def, int width) {
        List<LootbagDefinition.LootItem> fix = new ArrayList<>();
        // Plain and guaranteed items both show in the fixed group, and a null list adds nothing.
        if (def.getItems() != null) fix.addAll(def.getItems());
        if (def.getGuaranteedItems() != null) fix.addAll(def.getGuaranteedItems());
        List<LootbagDefinition.PoolItem> pool = def.getPool() != null ? def.getPool() : List.of();

        String fixLabel = c.t("qadmin.editor.rw.lb_fix");
        // The pick count shown is never below 1.
        String poolLabel = c.t("qadmin.editor.rw.lb_pool", Math.max(1, def.getPickCount()));
        LbLayout lay = lbLayout(width, capWidth(fixLabel), fix.size(),
                pool.isEmpty() ? 0 : capWidth(poolLabel), pool.size());

        EdUi.cap(ui, s + " #RrLbFixLabel", fixLabel);
        cells(ui, s + " #RrLbFix", fix, lay.fix());
        QaUi.size(ui, s + " #RrLbFix", lay.fix() * CELL_W, LB_LINE - 4);
        more(ui, s + " #RrLbFixMore", fix.size() - lay.fix());
        // the pool goes to the second line when the layout has two lines
        String on = lay.twoLines() ? " #RrLbPoolB" : " #RrLbPool";
        String off = lay.twoLines() ? " #RrLbPool" : " #RrLbPoolB";
        ui.set(s + on + "Label.Visible", !pool.isEmpty());
        ui.set(s + off + "Label.Visible", false);
        EdUi.cap(ui, s + on + "Label", poolLabel);
        cells(ui, s + on, pool, lay.pool());
        QaUi.size(ui, s + on, lay.pool() * CELL_W, LB_LINE - 4);
        more(ui, s + on + "More", pool.size() - lay.pool());
        cells(ui, s + off, List.of(), 0);
        ui.set(s + off + "More.Visible", false);

        ui.set(s + " #RrLbLine2.Visible", lay.twoLines());
        // The bar is 34 high on one line and 68 high on two.
        int h = lay.twoLines() ? 2 * LB_LINE : LB_LINE;
        QaUi.height(ui, s + " #RrLb", h);
        return h;
    }

    /** Measured width of a caps label plus padding. */
    private static int capWidth(String text) {
        return QaUi.capsWidth(text, 8, 2f) + 8;
    }

    /** "+N" for hidden items, hidden when nothing stays back. */
    private static void more(UICommandBuilder ui, String id, int hidden) {
        ui.set(id + ".Visible", hidden > 0);
        if (hidden > 0) EdUi.cap(ui, id, "+" + hidden);
    }

    /** Fill a bag bar with up to max item cells. */
    public static void cells(UICommandBuilder ui, String host, List<? extends LootbagDefinition.LootItem> items,
            int max) {
        // Cells are cleared, then appended, then filled. The host[k] selectors refer to the
        // appended children, so the appends must come first.
        ui.clear(host);
        int n = Math.min(max, items.size());
        for (int k = 0; k < n; k++) ui.append(host, CELL);
        for (int k = 0; k < n; k++) {
            LootbagDefinition.LootItem it = items.get(k);
            String cell = host + "[" + k + "]";
            String icon = Items.valid(it.getItemId());
            ui.set(cell + " #LcIcon.Visible", icon != null);
            if (icon != null) ui.set(cell + " #LcIcon.ItemId", icon);
            // The quantity is shown only for amounts above 1.
            ui.set(cell + " #LcQty.Text", it.getAmount() > 1 ? String.valueOf(it.getAmount()) : "");
        }
    }

    // lootbag rows also key on the bag id, so choosing another bag rebuilds the rows
    private static String lootbagSignature(Reward r) {
        // An unset bag id gives "null", which still yields a stable signature.
        return "lootbag".equals(r.getType()) ? String.valueOf(r.getLootbagId()) : "";
    }

    private static String slotIcon(Reward r, String value) {
        if (r.getType() == null) return null;
        return switch (r.getType()) {
            case "item" -> Items.valid(value);
            case "lootbag" -> {
                LootbagDefinition def = RewardLookups.lootbag(value);
                yield def != null ? Items.valid(def.getIcon()) : null;
            }
            case "currency" -> "quest_tokens".equals(value)
                    ? null : Items.valid("Ingredient_Bar_Gold");
            case "mmo_xp", "rpg_xp", "endless_xp", "leveling_xp" -> Items.valid("Potion_Mana");
            case "title", "achievement" -> Items.valid("Deco_Scroll");
            default -> null;
        };
    }

    private static String ring(Reward r, String value) {
        if ("item".equals(r.getType())) return Items.rarity(value);
        if ("lootbag".equals(r.getType())) {
            LootbagDefinition def = RewardLookups.lootbag(value);
            return def != null ? def.getRarity().toLowerCase(Locale.ROOT) : null;
        }
        return null;
    }

    // ------------------------------------------------------------------ actions

    /**
     * Reward event dispatch. arg is the row index plus an optional sub value.
     * Returns false for verbs this builder does not handle.
     */
    public static boolean handle(String verb, String arg, RewardHost h) {
        // The split is limited to 2 parts, so the sub value keeps any further colons. For example,
        // "3:gold" becomes index 3 and the sub value "gold".
        String[] p = arg == null ? new String[0] : arg.split(":", 2);
        // A missing or non-numeric index gives -1. No row matches it, so each verb that needs a
        // row does nothing and still reports the event as handled.
        int i = p.length > 0 ? parse(p[0]) : -1;
        List<Reward> list = new ArrayList<>(h.rewards());
        Reward r = i >= 0 && i < list.size() ? list.get(i) : null;

        switch (verb) {
            case "add" -> {
                // For add, arg is the reward type rather than an index. An unknown type is
                // consumed without change.
                Reward added = RewardEdits.create(arg);
                if (added == null) return true;
                list.add(added);
                h.changed(list);
                h.listState().pushValues = true;
                // a new item reward opens the item picker right away
                if ("item".equals(arg)) h.pickItem(list.size() - 1, added);
            }
            case "del" -> {
                if (r == null) return true;
                if (!RewardEdits.mayEdit(r, h.mayConsole())) return denied(h);
                list.remove(i);
                h.changed(list);
                h.listState().pushValues = true;
            }
            case "type" -> {
                if (r == null || !h.typePicker()) return true;
                if (!RewardEdits.mayEdit(r, h.mayConsole())) return denied(h);
                h.pickType(i);
            }
            case "cur" -> {
                if (r == null || p.length < 2) return true;
                if (!RewardEdits.mayEdit(r, h.mayConsole())) return denied(h);
                RewardEdits.setValue(r, p[1]);
                h.changed(list);
            }
            case "exec" -> {
                if (r == null || p.length < 2) return true;
                // Changing the executor in either direction needs console permission, not just the
                // row edit check.
                if (!h.mayConsole()) return denied(h);
                RewardEdits.setExecutor(r, p[1]);
                h.changed(list);
            }
            case "conv" -> {
                if (r == null || !h.convertAction()) return true;
                if (!RewardEdits.mayEdit(r, h.mayConsole())) return denied(h);
                Reward tokens = RewardEdits.tokensInstead(r);
                list.set(i, tokens);
                h.changed(list);
                h.listState().pushValues = true;
                // The status line reports the token amount of the new reward.
                h.status(h.t("qadmin.editor.rw.converted", RewardMath.base(tokens)), Tone.GOLD);
            }
            case "pick" -> {
                if (r == null) return true;
                pick(h, i, r);
            }
            // Unknown verbs return false so the caller can route them elsewhere.
            default -> { return false; }
        }
        return true;
    }

    /** Free-text fields, field id is "rw.<key>:<index>". */
    public static void input(String field, String value, RewardHost h) {
        // The field id has the form "rw.amt:3". An id without a colon is ignored.
        int colon = field.indexOf(':');
        if (colon < 0) return;
        String what = field.substring(0, colon);
        int i = parse(field.substring(colon + 1));
        List<Reward> list = new ArrayList<>(h.rewards());
        Reward r = i >= 0 && i < list.size() ? list.get(i) : null;
        // Input on a locked or missing row is dropped silently, without the denial message that
        // handle shows.
        if (r == null || !RewardEdits.mayEdit(r, h.mayConsole())) return;

        switch (what) {
            case "rw.amt" -> RewardMath.write(r, RewardEdits.parseAmount(value));
            // Value and command text go through the same setter.
            case "rw.val", "rw.cmd" -> RewardEdits.setValue(r, value);
            // An unknown key returns before changed, so nothing is reported.
            default -> { return; }
        }
        h.changed(list);
    }

    private static boolean denied(RewardHost h) {
        h.status(h.t("qadmin.editor.rw.console_denied"), Tone.BAD);
        return true;
    }

    private static void pick(RewardHost h, int i, Reward r) {
        RewardTypes.Type t = RewardTypes.of(r.getType());
        if (t == null) return;
        switch (t.value()) {
            case ITEM -> h.pickItem(i, r);
            case LOOTBAG -> h.pickLootbag(i, r);
            case ACHIEVEMENT -> h.pickAchievement(i, r);
            default -> { }
        }
    }

    private static int parse(String s) {
        // A null or non-numeric string both end here as -1.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
