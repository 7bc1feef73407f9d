package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

import java.util.ArrayList;
import java.util.List;

/**
 * Static render and bind helpers for the editor tab. Every action is namespaced under TAB, so the
 * editor's events stay apart from other tabs' events.
 */
public final class EdUi {
    static final String TAB = "editor";

    // The shared chip, stamped into chip rows.
    static final String CHIP = "Pages/QuestAdmin/QaEditorChip.ui";

    // The shared chip-row container stamped per row of a wrapping chip group.
    // Stamped with [i]; chips inside stamp with their own order [j].
    static final String CHIP_ROW = "Pages/QuestAdmin/QaEditorChipRow.ui";

    /** Chip fill. */
    public static final String FILL_CHIP = "#0f141dff";

    /** Row stroke for lists. */
    public static final String LINE = "#2a3240ff";
    public static final String LINE_GOLD = "#8a7444ff";
    public static final String LINE_OK = "#24513cff";
    public static final String LINE_WARN = "#5a4420ff";
    public static final String LINE_BAD = "#9a3346ff";
    public static final String LINE_INFO = "#1f4a73ff";
    /** Inactive module/tile frame. */
    public static final String LINE_SOFT = "#1a212dff";

    private EdUi() {}

    static String action(String verb) {
        return Bind.action(TAB, verb);
    }

    public static void click(UIEventBuilder ev, String selector, String verb) {
        Bind.click(ev, selector, action(verb));
    }

    public static void input(UIEventBuilder ev, String selector, String field) {
        // Input events carry an "in:" prefix before the field key, which keeps them from colliding
        // with click verbs of the same name.
        Bind.input(ev, selector, action("in:" + field));
    }

    /** Width a chip needs for a label at the shared 7px caps scale; at least 34. */
    public static int chipWidth(String text) {
        // The label's caps width plus 16 of padding, never under 34. For example, a caps width of
        // 10 gives 34, and a caps width of 40 gives 56.
        return Math.max(34, QaUi.capsWidth(text, 7, 1f) + 16);
    }

    /** Paints a chip: label text, text color and outline, anchored to fit its label; hidden when the text is blank. */
    public static void chip(UICommandBuilder ui, String id, String text, String textColor, String lineColor, int height, int top) {
        // A null or blank label only hides the chip. The early return leaves its previous text,
        // colors and anchor in place.
        boolean show = text != null && !text.isBlank();
        ui.set(id + ".Visible", show);
        if (!show) return;
        ui.set(id + "Label.Text", text);
        ui.set(id + "Label.Style.TextColor", textColor);
        QaUi.color(ui, id, lineColor);
        anchor(ui, id, chipWidth(text), height, top);
    }

    /** Anchors a box at a fixed width/height (top 0 = no top anchor). */
    public static void anchor(UICommandBuilder ui, String id, int width, int height, int top) {
        Anchor spec = new Anchor();
        spec.setWidth(Value.of(width));
        spec.setHeight(Value.of(height));
        // Zero is read as "no top", so this helper cannot pin a box at top 0.
        if (top != 0) spec.setTop(Value.of(top));
        ui.setObject(id + ".Anchor", spec);
    }

    // ----- shared render helpers -----

    private static final String[] RINGS = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};

    /** Shows only the rarity-ring variant whose id suffix matches the rarity. */
    public static void ring(UICommandBuilder ui, String prefix, String rarity) {
        String on = Items.ringSuffix(rarity);
        // At most one variant stays visible. If the suffix matches none of RINGS, all of them
        // hide.
        for (String r : RINGS) ui.set(prefix + r + ".Visible", r.equals(on));
    }

    /** Difficulty reuses the rarity ring: medium frames rare, hard epic, legendary legendary, anything else common. */
    static String difficultyRing(String difficulty) {
        if (difficulty == null) return "common";
        return switch (difficulty) {
            case "medium" -> "rare";
            case "hard" -> "epic";
            case "legendary" -> "legendary";
            default -> "common";
        };
    }

    static String difficultyColor(String difficulty) {
        // The color is keyed off the ring, so a difficulty's color and frame never disagree. Easy
        // or unknown difficulties get grey.
        return switch (difficultyRing(difficulty)) {
            case "rare" -> "#3a9bf0ff";
            case "epic" -> "#a66bf5ff";
            case "legendary" -> "#f0b13cff";
            default -> "#9aa3b5ff";
        };
    }

    /** Sets a section header and sizes it to its text. */
    public static void section(UICommandBuilder ui, String id, String text) {
        ui.set(id + ".Text", text);
        // Headers use larger caps metrics (9, 3f) than captions (8, 2f), plus 8 of padding.
        QaUi.width(ui, id, QaUi.capsWidth(text, 9, 3f) + 8);
    }

    /** Sets a caps caption and sizes it to its text. */
    public static void cap(UICommandBuilder ui, String id, String text) {
        ui.set(id + ".Text", text);
        QaUi.width(ui, id, QaUi.capsWidth(text, 8, 2f) + 8);
    }

    /**
     * Dynamic pill sizing: rewrites the slot anchor to the pill's natural
     * width (QaUi.pillWidth + breathing room) at a fixed height.
     */
    public static void pill(UICommandBuilder ui, String slot, String label, boolean on, int min, int height) {
        pill(ui, slot, label, on, min, height, 0);
    }

    /** Full-spec variant: also sets the anchor top (rows of wrapping pill banks). */
    public static void pill(UICommandBuilder ui, String slot, String label, boolean on, int min, int height, int top) {
        // This is forced visible because pills() hides every slot it does not fill.
        ui.set(slot + ".Visible", true);
        QaUi.pill(ui, slot + " #P", label, on);
        // This +4 must match the widths packed in pills(), or the packed rows overflow their
        // width.
        anchor(ui, slot, QaUi.pillWidth(label, min) + 4, height, top);
    }

    // ----- wrapping pill groups -----

    record Pill(String label, boolean on, int min, String verb) {}

    /** Row containers, per-row slot prefixes, slots per row, row width and pill height. */
    record PillRows(String[] rows, String[] prefixes, int perRow, int width, int height) {}

    /**
     * Packs the pills onto the rows: unused rows hide, each pill's anchor sizes to
     * its width and binds its click.
     * @return the row count in use (0 = empty)
     */
    static int pills(UICommandBuilder ui, UIEventBuilder ev, PillRows m, List<Pill> pills) {
        List<Integer> widths = new ArrayList<>();
        for (Pill p : pills) widths.add(QaUi.pillWidth(p.label(), p.min()) + 4);
        // rowOf[i] is the row of pill i, limited to as many rows as there are slot prefixes.
        int[] rowOf = Pack.rowOf(widths, m.width(), 0, m.prefixes().length);
        int used = Pack.rowCount(rowOf);
        // Starts at 1, so the first row container is never hidden, even when no pills are given.
        for (int r = 1; r < m.rows().length; r++) ui.set(m.rows()[r] + ".Visible", r < used);
        // Slot i of a row can only show pill i. A pill is visible only if perRow exceeds its
        // index. Every other slot hides, which clears leftovers from the last render.
        for (int r = 0; r < m.prefixes().length; r++)
            for (int i = 0; i < m.perRow(); i++) {
                String slot = m.prefixes()[r] + i;
                if (i < pills.size() && rowOf[i] == r) {
                    Pill p = pills.get(i);
                    pill(ui, slot, p.label(), p.on(), p.min(), m.height());
                    // A null verb makes a display-only pill with no click.
                    if (p.verb() != null) click(ev, slot + " #P", p.verb());
                } else {
                    ui.set(slot + ".Visible", false);
                }
            }
        return used;
    }

    /** Issue severity color (dot / chip frame). */
    public static String color(Severity s) {
        if (s == null) return "#5f6470ff";
        // This switch has no default, so adding a Severity constant will not compile until it gets
        // a color here.
        return switch (s) {
            case ERROR -> "#f18da0ff";
            case WARNING -> "#e0a23cff";
            case INFO -> "#7fb8f0ff";
        };
    }

    /** Row highlight stroke: focused rows glow gold, error rows carry a red frame. */
    static String line(Severity s, boolean focused) {
        // Focus takes precedence over error.
        if (focused) return "#c9a45cff";
        if (s == Severity.ERROR) return "#9a3346ff";
        return "#00000000";
    }

    /** Framed-input border: focus gold / error red / transparent otherwise. */
    public static void fieldBox(UICommandBuilder ui, String box, Severity s, boolean focused) {
        // Same precedence as line(): focus, then error, then transparent.
        QaUi.color(ui, box, focused ? "#c9a45cff" : (s == Severity.ERROR ? "#9a3346ff" : "#00000000"));
    }

    // ----- chip stamping (requirement / reward chips) -----

    record Chip(String text, String icon, String color, boolean removable) {}

    /** Chip width: padding + text + icon + close button, at least 54, never wider than the row. */
    static int chipRowWidth(Chip c, int max) {
        // For example, text width 40 with an icon and a close button gives 10+40+6+20+20+4 = 100.
        // Without the close button, the 20 becomes 2. The max cap wins over the 54 floor.
        int w = 10 + Pack.textWidth(c.text(), 12.0) + 6
            + (c.icon() != null ? 20 : 0) + (c.removable() ? 20 : 2) + 4;
        return Math.min(max, Math.max(54, w));
    }

    /**
     * Packs & diffs a chip group: rebuild the rows only when the layout
     * signature changed, then bind labels + stable click indices.
     *
     * @return the row count in use
     */
    static int chips(UICommandBuilder ui, UIEventBuilder ev, EditorState st,
                     String rows, List<Chip> chips, int rowWidth, String verb) {
        List<Integer> widths = new ArrayList<>();
        for (Chip c : chips) widths.add(chipRowWidth(c, rowWidth));
        // An empty group skips packing and produces zero rows.
        List<List<Integer>> packed = chips.isEmpty() ? List.of() : Pack.rows(widths, rowWidth, 0);
        // Elements are re-stamped only when the layout signature, with the chip count appended,
        // changes. Otherwise the existing elements are reused and only their contents are
        // rewritten below.
        if (st.rebuild(rows, Pack.signature(packed) + chips.size())) {
            ui.clear(rows);
            for (int r = 0; r < packed.size(); r++) {
                ui.append(rows, CHIP_ROW);
                for (int c = 0; c < packed.get(r).size(); c++)
                    ui.append(rows + "[" + r + "]", CHIP);
            }
        }
        // The rows wrapper sizes to its packed rows (26 chip + 4 gap).
        QaUi.height(ui, rows, packed.size() * 30);
        for (int r = 0; r < packed.size(); r++) {
            List<Integer> row = packed.get(r);
            for (int k = 0; k < row.size(); k++) {
                int i = row.get(k);
                Chip c = chips.get(i);
                // Chips are addressed by row and position, but the click index i is the chip's
                // position in the input list, so it does not depend on packing.
                String sel = rows + "[" + r + "][" + k + "]";
                QaUi.size(ui, sel, widths.get(i), 26);
                ui.set(sel + " #CpText.Text", c.text());
                ui.set(sel + " #CpText.Style.TextColor", c.color() != null ? c.color() : "#c9c4baff");
                // The icon box hides whenever Items.valid yields null.
                String icon = Items.valid(c.icon());
                ui.set(sel + " #CpIconBox.Visible", icon != null);
                if (icon != null) ui.set(sel + " #CpIcon.ItemId", icon);
                ui.set(sel + " #CpX.Visible", c.removable());
                if (c.removable()) click(ev, sel + " #CpX", verb + ":" + i);
            }
        }
        return packed.size();
    }

    static String initial(String name) {
        return QaUi.initial(name);
    }

    // ----- numeric inputs -----

    /**
     * Parses a number from input text by keeping only its digits. -1 means
     * "not a number" (null or no digits); more than 9 digits cap at 999999999
     * so no input throws.
     */
    public static int number(String text) {
        // Only digits are kept, so "1,250" gives 1250, "-5" gives 5, and "abc" gives -1. The only
        // negative result is -1. Anything over 9 digits gives 999999999 instead of overflowing
        // parseInt.
        if (text == null) return -1;
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return -1;
        return digits.length() > 9 ? 999_999_999 : Integer.parseInt(digits);
    }

    /**
     * Locale digit grouping for counts: dot for de/pl/tr/es/it/pt, space for ru,
     * plain otherwise; negative values stay ungrouped.
     */
    public static String n(long value, String lang) {
        // For example, 1234567 gives "1.234.567" for de and "1 234 567" for ru. 123456 gives
        // "123.456".
        String s = String.valueOf(value);
        if (lang == null || !(lang.startsWith("de") || lang.startsWith("pl") || lang.startsWith("tr")
            || lang.startsWith("es") || lang.startsWith("it") || lang.startsWith("pt")
            || lang.startsWith("ru"))) return s;
        StringBuilder out = new StringBuilder();
        // lead is the size of the first group, and 0 means a full group of 3. For 1234567, lead is
        // 1, so separators go before indexes 1 and 4.
        int lead = s.length() % 3;
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0 && s.charAt(0) != '-')
                out.append(lang.startsWith("ru") ? ' ' : '.');
            out.append(s.charAt(i));
        }
        return out.toString();
    }

}
