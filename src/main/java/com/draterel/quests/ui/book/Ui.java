package com.draterel.quests.ui.book;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the book's dynamic styling.
 *
 * Builds the {@link PatchStyle} / {@link Anchor} objects the pages patch in,
 * toggles quality rings and icons, and assembles {@link Message}s from
 * templates ({@link #fill(String, Message...)}) and item lists
 * ({@link #itemList(List, List, int)}).
 */
public final class Ui {

    // ---- Palette. ------------------------------------------------------------

    public static final String GOLD        = "#d4af6aff";
    public static final String GOLD_LINE   = "#c9a45cff";
    public static final String GOLD_DIM    = "#8a7444ff";   // chrome / inactive dots
    public static final String CHAMPAGNE   = "#e9d3a0ff";

    public static final String TEXT        = "#eef0f4ff";
    public static final String BODY        = "#c9c3b6ff";
    public static final String MUTED       = "#938f86ff";
    public static final String FAINT       = "#5f6470ff";

    public static final String LINE        = "#2a3240ff";   // separators, chips, buttons
    public static final String LINE_SOFT   = "#1a212dff";   // hairlines between quests

    public static final String OK          = "#43c98bff";
    public static final String OK_LINE     = "#24513cff";
    public static final String BAD         = "#f18da0ff";
    public static final String BAD_LINE    = "#9a3346ff";

    /** Solid window background. */
    public static final String WINDOW      = "#121823ff";
    /** Quality-ring names as authored in the cards ("Common" .. "Legendary"). */
    private static final String[] RINGS    =
            {"Common", "Uncommon", "Rare", "Epic", "Legendary"};

    /** Fixed chip height. */
    public static final int CHIP_HEIGHT = 20;

    private Ui() {}

    /** A flat-colour {@link PatchStyle}. */
    public static PatchStyle color(String hex) {
        return new PatchStyle().setColor(Value.of(hex));
    }

    /** A texture-backed {@link PatchStyle}. */
    public static PatchStyle texture(String path) {
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.of(path));
        return ps;
    }

    public static void background(UICommandBuilder ui, String id, String hex) {
        // Each call writes a fresh PatchStyle as the node's background.
        ui.setObject(id + ".Background", color(hex));
    }

    /** Overrides a node's Anchor with only a width. */
    public static void width(UICommandBuilder ui, String id, int width) {
        // Each geometry helper writes a new Anchor holding only the keys it sets; height, size and
        // box follow the same rule.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
    }

    public static void height(UICommandBuilder ui, String id, int height) {
        Anchor a = new Anchor();
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    public static void size(UICommandBuilder ui, String id, int width, int height) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Full geometry (position + size) - other keys of the Anchor are not set. */
    public static void box(UICommandBuilder ui, String id,
                           int left, int top, int width, int height) {
        Anchor a = new Anchor();
        a.setLeft(Value.of(left));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /**
     * Sizes a progress-bar fill. Width 0 hides it; otherwise the fill sits 1px
     * inside the track on the left, top and bottom.
     */
    public static void fill(UICommandBuilder ui, String id, double fraction, int innerWidth) {
        int width = BookModel.fillWidth(fraction, innerWidth);
        ui.set(id + ".Visible", width > 0);
        // A hidden fill keeps its previous Anchor; only visible fills are resized.
        if (width <= 0) return;
        Anchor a = new Anchor();
        // Inset 1 px on left, top and bottom; the right edge follows from the width.
        a.setLeft(Value.of(1));
        a.setTop(Value.of(1));
        a.setBottom(Value.of(1));
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
    }

    /** Quality rings: shows the ring matching {@code rarity} and hides the other four. */
    public static void ring(UICommandBuilder ui, String prefix, String rarity) {
        // When ringSuffix returns null no name matches, so all five rings end up hidden.
        String on = Items.ringSuffix(rarity);
        for (String r : RINGS) {
            ui.set(prefix + r + ".Visible", r.equals(on));
        }
    }

    /** {@link #ring} that only switches the matching ring on and touches no other. */
    public static void ringOn(UICommandBuilder ui, String prefix, String rarity) {
        String on = Items.ringSuffix(rarity);
        // An unmatched rarity sets nothing, so a ring already visible on the node stays visible.
        if (on != null) {
            ui.set(prefix + on + ".Visible", true);
        }
    }

    /**
     * An item icon slot. An unresolvable id leaves it hidden and no
     * {@code ItemId} is written.
     */
    public static void icon(UICommandBuilder ui, String id, String itemId) {
        String valid = Items.valid(itemId);
        // Visibility is always written, so a reused slot hides when the new id does not resolve.
        ui.set(id + ".Visible", valid != null);
        if (valid != null) {
            ui.set(id + ".ItemId", valid);
        }
    }

    /** A status chip: label text + colors + a width estimated from the text. */
    public static void chip(UICommandBuilder ui, String id, String labelId, String text,
                            String textColor, String lineColor) {
        ui.set(labelId + ".Text", text);
        ui.set(labelId + ".Style.TextColor", textColor);
        background(ui, id, lineColor);
        size(ui, id, chipWidth(text), CHIP_HEIGHT);
    }

    /** Estimate of the rendered chip width. */
    public static int chipWidth(String text) {
        return BookModel.chipWidth(text);
    }

    /** Binds {@code Activating} on a selector to an event carrying {@code Action}. */
    public static void bind(UIEventBuilder events, String selector, String action) {
        events.addEventBinding(CustomUIEventBindingType.Activating, selector, EventData.of("Action", action), false);
    }

    /**
     * Replaces {n} placeholders in {@code template} with {@code args[n]}; a
     * placeholder without a matching argument is kept as raw text.
     */
    public static Message fill(String template, Message... args) {
        List<Message> parts = new ArrayList<>();
        int i = 0;

        while (i < template.length()) {
            int open = template.indexOf('{', i);
            // A '{' without a later '}' ends parsing and the remainder is kept as raw text.
            int close = open >= 0 ? template.indexOf('}', open) : -1;

            if (open < 0 || close < 0) {
                parts.add(Message.raw(template.substring(i)));
                break;
            }

            // Non-numeric content such as "{name}" or "{}" parses to -1 and is kept raw.
            int index = parseIndex(template.substring(open + 1, close));

            if (index < 0 || index >= args.length) {
                // The kept raw text includes the literal text before the placeholder. Example: "Hi
                // {5}" with one argument becomes the single raw part "Hi {5}".
                parts.add(Message.raw(template.substring(i, close + 1)));
                i = close + 1;
                continue;
            }

            if (open > i) {
                parts.add(Message.raw(template.substring(i, open)));
            }
            // An argument is inserted again each time its index repeats in the template.
            parts.add(args[index]);
            i = close + 1;
        }

        // An empty template yields an empty raw message instead of an empty join.
        return parts.isEmpty() ? Message.raw("") : Message.join(parts.toArray(new Message[0]));
    }

    /** "3× Name, 1× Name +2" - comma list of up to {@code max} items, then the rest count. */
    public static Message itemList(List<String> itemIds, List<Integer> amounts, int max) {
        List<Message> parts = new ArrayList<>();
        // Example: 5 ids, max 3, amounts {3, 1} give "3× A, 1× B, 1× C +2"; a missing amount reads
        // as 1.
        int shown = Math.min(itemIds.size(), max);

        for (int k = 0; k < shown; k++) {
            if (k > 0) parts.add(Message.raw(", "));
            int amount = k < amounts.size() ? amounts.get(k) : 1;
            parts.add(Message.raw(amount + "\u00d7 "));
            parts.add(Items.name(itemIds.get(k)));
        }

        if (itemIds.size() > shown) {
            parts.add(Message.raw(" +" + (itemIds.size() - shown)));
        }

        // An empty id list yields an empty raw message.
        return parts.isEmpty() ? Message.raw("") : Message.join(parts.toArray(new Message[0]));
    }

    private static int parseIndex(String text) {
        try {
            // Any non-integer gives -1, and negative numbers also pass through; fill treats both
            // as out of range.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
