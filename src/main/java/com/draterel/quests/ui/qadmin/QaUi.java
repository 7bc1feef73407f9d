package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Low-level UI helpers for the Quest Admin surface:
 * <ul>
 *   <li><b>Path constants</b> — the {@link #KIT} prefix + shared colour tokens.</li>
 *   <li><b>Elements / style</b> — {@link #color}, {@link #texture}.</li>
 *   <li><b>Auto-sizing</b> — {@link #capsWidth}/{@link #fitCaps} (uppercase glyph estimate),
 *       {@link #mixedWidth}/{@link #fitMixed}, {@link #pillWidth}, {@link #buttonWidth},
 *       {@link #newChip}/{@link #newChipWidth}, {@link #initial}, {@link #ellipsis}.</li>
 *   <li><b>Shared vocabulary</b> — {@link #pill} (tag pill), {@link #slot},
 *       {@link #dropdown} (select), {@link #button} (action button).</li>
 * </ul>
 */
public final class QaUi {

    private QaUi() {}

    // String constants

    /** Asset-pack prefix for textures. */
    public static final String KIT = "KSPremium/";

    /** Champagne — the accent colour. */
    public static final String CHAMPAGNE = "#e9d3a0ff";
    /** Gold. */
    public static final String GOLD = "#d4af6aff";
    /** Gold line colour. */
    public static final String GOLD_LINE = "#c9a45cff";
    /** Primary text. */
    public static final String TEXT = "#eef0f4ff";
    /** Secondary text. */
    public static final String SOFT = "#c9c4baff";
    /** Dim text. */
    public static final String MUTED = "#938f86ff";
    /** Subtle hints. */
    public static final String FAINT = "#5f6470ff";
    /** Red. */
    public static final String RED = "#f18da0ff";
    /** Amber. */
    public static final String AMBER = "#e0a23cff";
    /** Green. */
    public static final String GREEN = "#43c98bff";
    /** Blue accent. */
    public static final String BLUE = "#7fb8f0ff";
    /** Divider line colour. */
    public static final String LINE = "#2a3240ff";

    // Elements / style

    /** Flat colour background on {@code selector}. */
    public static void color(UICommandBuilder ui,
                             String selector,
                             String rgba) {
        // The whole Background is replaced, so a texture set earlier on the same selector is
        // dropped.
        ui.setObject(selector + ".Background",
                new PatchStyle().setColor(Value.of(rgba)));
    }

    /** Texture background on {@code selector}. */
    public static void texture(UICommandBuilder ui,
                               String selector,
                               String texturePath) {
        PatchStyle ps = new PatchStyle();
        // The path is used as given; KIT is not prefixed here.
        ps.setTexturePath(Value.of(texturePath));
        ui.setObject(selector + ".Background", ps);
    }

    /** Replace {@code selector}'s {@code Anchor} with the given width + height. */
    public static void size(UICommandBuilder ui,
                            String selector,
                            int width,
                            int height) {
        // The Anchor is replaced as a whole, so offsets set on it before are not kept.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(selector + ".Anchor", a);
    }

    /** Replace {@code selector}'s {@code Anchor} with one that sets the width only. */
    public static void width(UICommandBuilder ui,
                             String selector,
                             int width) {
        // Height is not kept; use size() to set both.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        ui.setObject(selector + ".Anchor", a);
    }

    /** Replace {@code selector}'s {@code Anchor} with one that sets the height only. */
    public static void height(UICommandBuilder ui,
                              String selector,
                              int height) {
        Anchor a = new Anchor();
        a.setHeight(Value.of(height));
        ui.setObject(selector + ".Anchor", a);
    }

    // Shared vocabulary — tag pill / slot / button

    /** Render a tag pill: its label, its on marker, and a champagne (on) or
     *  muted (off) label colour. */
    public static void pill(UICommandBuilder ui,
                            String selector,
                            String tag,
                            boolean on) {
        // The parts are addressed by suffix ("#TagLabel", "#TagOn"), not as children. slot() uses
        // child selectors instead.
        ui.set(selector + "Label.Text", tag);
        ui.set(selector + "On.Visible", on);
        ui.set(selector + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
    }

    /** Render a pill slot: show it, set its caption, its on/off tint and marker,
     *  and size it from {@link #pillWidth} at a fixed height of 24. */
    public static void slot(UICommandBuilder ui,
                            String selector,
                            String tag,
                            boolean on,
                            int minWidth) {
        ui.set(selector + ".Visible", true);
        // The space makes "#PLabel" a descendant selector of this slot.
        ui.set(selector + " #PLabel.Text", tag);
        ui.set(selector + " #PLabel.Style.TextColor", on ? CHAMPAGNE : MUTED);
        ui.set(selector + " #POn.Visible", on);
        // For example, "NEW" at minWidth 0: capsWidth is 3 × (8 × 0.74 + 2) = 23.76, rounded to
        // 24. Adding 22 gives 46, and the extra 4 makes the slot 50 wide.
        size(ui, selector, pillWidth(tag, minWidth) + 4, 24);
    }

    /** Configure a chip: hide it when {@code text} is blank, otherwise show
     *  {@code text} in colour {@code fg} on a background of colour {@code edge}. */
    public static void chip(UICommandBuilder ui,
                            String selector,
                            String text,
                            String fg,
                            String edge) {
        // Only null or "" hide the chip; whitespace-only text still shows.
        boolean show = text != null && !text.isEmpty();
        ui.set(selector + ".Visible", show);
        if (!show) return;
        ui.set(selector + "Label.Text", text);
        ui.set(selector + "Label.Style.TextColor", fg);
        color(ui, selector, edge);
    }

    /** One {@code value -> label} row of a {@link #dropdown} option list. */
    public record Option(String value, String label) {}

    /** Set a dropdown's options ({@code Entries}) and current value ({@code .Value});
     *  a {@code null} value is sent as empty. */
    public static void dropdown(UICommandBuilder ui,
                                String sel,
                                List<Option> options,
                                String value) {
        // options must be non-null; an empty list sends an empty Entries list.
        List<DropdownEntryInfo> entries = new ArrayList<>(options.size());
        for (Option o : options) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(o.label()), o.value()));
        }
        ui.set(sel + ".Entries", entries);
        // A null value is sent as "" so .Value is always set.
        ui.set(sel + ".Value", value == null ? "" : value);
    }

    /**
     * Render an action button in its enabled or disabled state: sets the label
     * on both the enabled {@code #Name} and the disabled {@code #NameOff} copy
     * and shows exactly one of them.
     */
    public static void button(UICommandBuilder ui,
                              String selector,
                              String label,
                              boolean enabled) {
        // The enabled copy takes the label on its own Text; the disabled copy takes it on its
        // "OffLabel" child.
        ui.set(selector + ".Text", label);
        ui.set(selector + ".Visible", enabled);
        ui.set(selector + "Off.Visible", !enabled);
        ui.set(selector + "OffLabel.Text", label);
    }

    /** Render a toggle row: shows the on or off marker, sets the title, and
     *  sets the subtitle only when {@code sub} is non-null. */
    public static void toggle(UICommandBuilder ui,
                              String selector,
                              boolean on,
                              String title,
                              String sub) {
        ui.set(selector + "On.Visible", on);
        ui.set(selector + "Off.Visible", !on);
        ui.set(selector + "Title.Text", title);
        // A null sub leaves whatever subtitle text was set before.
        if (sub != null) {
            ui.set(selector + "Sub.Text", sub);
        }
    }

    // Auto-sizing — uppercase glyph metrics

    /** Estimated width of an uppercase glyph, in em. */
    private static final float CAP_WIDTH_EM = 0.74f;

    /**
     * Estimated pixel width of {@code text} rendered uppercase at {@code fontPx}
     * with {@code letterSpacing}; 0 for {@code null}.
     */
    public static int capsWidth(String text, int fontPx, float letterSpacing) {
        if (text == null) return 0;
        // For example, "QUEST" at 10px with spacing 1 is 5 × (7.4 + 1) = 42.
        float perChar = fontPx * CAP_WIDTH_EM + letterSpacing;
        // This rounds to nearest, while mixedWidth rounds up.
        return Math.round(text.length() * perChar);
    }

    /**
     * Return {@code text} unchanged if its uppercase estimate fits
     * {@code maxWidth}, else cut it with a trailing {@code …}; empty when fewer
     * than two characters would fit.
     */
    public static String fitCaps(String text, int maxWidth, int fontPx, float letterSpacing) {
        if (text == null) return "";
        if (capsWidth(text, fontPx, letterSpacing) <= maxWidth) return text;
        // A negative maxWidth is clamped to 0. For example, maxWidth 40, font 10, spacing 1 gives
        // 40 / 8.4 = 4.76, floored to 4, so the result is 3 characters plus "…".
        int chars = (int) Math.floor(Math.max(0, maxWidth) / (fontPx * CAP_WIDTH_EM + letterSpacing));
        // With one slot, the result would be only the ellipsis.
        if (chars < 2) return "";
        return ellipsis(text, chars);
    }

    /** Estimated width of a mixed-case glyph, in em. */
    private static final float MIXED_WIDTH_EM = 0.62f;

    /**
     * {@link #fitCaps} for mixed-case text: unchanged when it fits, else a
     * character-boundary cut with a trailing {@code …}.
     */
    public static String fitMixed(String text, int maxWidth, int fontPx, float letterSpacing) {
        if (text == null) return "";
        if (mixedWidth(text, fontPx, letterSpacing) <= maxWidth) return text;
        // Same cut as fitCaps with the narrower 0.62 em glyph.
        int chars = (int) Math.floor(Math.max(0, maxWidth) / (fontPx * MIXED_WIDTH_EM + letterSpacing));
        if (chars < 2) return "";
        return ellipsis(text, chars);
    }

    /** Estimated pixel width of mixed-case {@code text}; 0 for {@code null}. */
    public static int mixedWidth(String text, int fontPx, float letterSpacing) {
        if (text == null) return 0;
        // Rounding up means the estimate never comes out under the computed width.
        return (int) Math.ceil(text.length() * (fontPx * MIXED_WIDTH_EM + letterSpacing));
    }

    /** A pill's estimated width: its caps-measured label (font 8, spacing 2)
     *  plus {@value #PILL_CHROME_PX}px of padding, at least {@code minWidth}. */
    private static final int PILL_CHROME_PX = 22;
    public static int pillWidth(String label, int minWidth) {
        return Math.max(minWidth, capsWidth(label, 8, 2) + PILL_CHROME_PX);
    }

    /** A button's estimated width: its caps label at {@code fontPx} /
     *  {@code letterSpacing} plus {@code padding}, at least {@code minWidth}. */
    public static int buttonWidth(String label, int minWidth,
                                  int fontPx, float letterSpacing, int padding) {
        return Math.max(minWidth, capsWidth(label, fontPx, letterSpacing) + padding);
    }

    // Auto-sizing — label chips

    /** Padding added to a new-label chip's label width. */
    private static final int NEW_CHIP_PAD_PX = 10;

    /** A new-label chip's width: its caps label (font 7, spacing 1) plus
     *  {@link #NEW_CHIP_PAD_PX}, at least {@code minWidth}. */
    public static int newChipWidth(String label, int minWidth) {
        // For example, "NEW" is 3 × (7 × 0.74 + 1) = 18.54, rounded to 19, plus 10 gives 29.
        return Math.max(minWidth, capsWidth(label, 7, 1) + NEW_CHIP_PAD_PX);
    }

    /** Set a new-label chip's label and size it to {@link #newChipWidth} and
     *  {@code height}; {@code top} is only sent when non-zero. Returns the width. */
    public static int newChip(UICommandBuilder ui, String templateGroup,
                              String label, int minWidth, int height, int top) {
        int w = newChipWidth(label, minWidth);
        ui.set(templateGroup + "Label.Text", label);
        Anchor a = new Anchor();
        a.setWidth(Value.of(w));
        a.setHeight(Value.of(height));
        if (top != 0) a.setTop(Value.of(top));
        ui.setObject(templateGroup + ".Anchor", a);
        return w;
    }

    /** {@link #newChip} with the chip right-anchored: width, height, top and
     *  right are sent together. Returns the width. */
    public static int newChipRight(UICommandBuilder ui, String templateGroup,
                                   String label, int minWidth, int height,
                                   int top, int right) {
        int w = newChipWidth(label, minWidth);
        ui.set(templateGroup + "Label.Text", label);
        Anchor a = new Anchor();
        a.setWidth(Value.of(w));
        a.setHeight(Value.of(height));
        // Unlike newChip, top and right are always sent, even when 0.
        a.setTop(Value.of(top));
        a.setRight(Value.of(right));
        ui.setObject(templateGroup + ".Anchor", a);
        return w;
    }

    // Elements / initial letter

    /** First codepoint of {@code name}, uppercased — an avatar monogram;
     *  {@code "?"} when blank. */
    public static String initial(String name) {
        if (name == null) return "?";
        String t = name.trim();
        // offsetByCodePoints keeps a surrogate pair whole. toUpperCase here uses the default
        // locale.
        return t.isEmpty() ? "?" : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase();
    }

    // Elements / truncation

    /**
     * Cut {@code text} to at most {@code maxChars} characters, the last being
     * U+2026 when it had to be shortened.
     */
    public static String ellipsis(String text, int maxChars) {
        if (text == null) return "";
        // For example, ellipsis("Chapter", 4) gives "Cha…". A maxChars of 0 or less still returns
        // "…".
        return text.length() <= maxChars
                ? text
                : text.substring(0, Math.max(0, maxChars - 1)) + "\u2026";
    }
}
