package com.draterel.quests.hud;

import java.util.List;

/**
 * Pure layout and parsing logic for the quest tracker HUD.
 * <p>
 * Card and column heights are measured in pt.</p>
 */
public final class TrackerModel {

    /** Hard ceiling on the number of stacked quest cards. */
    public static final int MAX_CARDS = 5;

    /** Up to five objective rows per quest. */
    public static final int MAX_OBJECTIVES = 5;

    /** Objective mini-bar width in pt. */
    public static final int BAR_INNER = 168;

    /** Total column budget in pt. */
    public static final int MAX_HEIGHT = 525;

    private static final int PADDING = 18;
    private static final int HEADER = 35;
    private static final int OBJECTIVE_ROW = 24;
    private static final int FOOTER = 16;
    private static final int ICON_BOX = 38;
    private static final int CARD_GAP = 8;
    private static final int MORE_LINE = 16;

    private TrackerModel() {}

    /**
     * Parses a configured card count. Unset, malformed or out-of-range values
     * fall back to the five-card ceiling.
     *
     * @return the configured card count, or {@code -1} to use {@link #MAX_CARDS}
     */
    public static int parseCount(String value) {
        if (value == null) return -1;
        try {
            int n = Integer.parseInt(value.trim());
            // Only 1..5 is accepted; "0", "6" and "abc" all give -1. Surrounding spaces are
            // trimmed first.
            return (n >= 1 && n <= MAX_CARDS) ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Height in pt of one card, with or without its footer. */
    public static int cardHeight(int objectives, boolean hintFooter) {
        // Objective rows are clamped to 0..5. With 3 rows and a footer, content is 35 + 72 + 16 =
        // 123, giving 141. With 0 rows, the 38 pt icon box wins, giving 56.
        int content = HEADER + Math.max(0, Math.min(objectives, MAX_OBJECTIVES)) * OBJECTIVE_ROW
                + (hintFooter ? FOOTER : 0);
        return PADDING + Math.max(ICON_BOX, content);
    }

    /** Height in pt of the whole column: the card heights plus the gaps and the optional "more" line. */
    public static int columnHeight(List<Integer> cardHeights, int more) {
        int cards = 0;
        for (int height : cardHeights) cards += height;
        // n cards have n - 1 gaps; an empty list has none.
        int gaps = Math.max(0, cardHeights.size() - 1) * CARD_GAP;
        return cards + gaps + (more > 0 ? MORE_LINE : 0);
    }

    /** How many of the leading cards fit within {@link #MAX_HEIGHT}; at least one is kept. */
    public static int cardsThatFit(List<Integer> cardHeights, int activeTotal) {
        int fit = cardHeights.size();
        // moreCount is recomputed for each candidate because dropping a card can add the "more"
        // line. The loop never drops below one card, even when that card alone exceeds 525. An
        // empty list returns 0.
        while (fit > 1 && columnHeight(cardHeights.subList(0, fit), moreCount(activeTotal, fit)) > MAX_HEIGHT) {
            fit--;
        }
        return fit;
    }

    /** Number of active quests that do not fit on screen. */
    public static int moreCount(int activeTotal, int shownCards) {
        return Math.max(0, activeTotal - shownCards);
    }

    /**
     * Whole-block distance between two XZ points in blocks.
     *
     * @return the rounded distance, or {@code -1} when either point is missing
     */
    public static int distance(double ax, double az, double bx, double bz) {
        // A missing point is marked by NaN in its X coordinate; Z is not checked.
        if (Double.isNaN(ax) || Double.isNaN(bx)) return -1;
        double dx = ax - bx;
        double dz = az - bz;
        // Rounds to the nearest block: (0,0) to (3,4) gives 5.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }
}
