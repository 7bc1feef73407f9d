package com.draterel.quests.ui.qprofile;

import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

/**
 * The title row's space budget: name, id, world chip and profile chip share {@link #ROW}
 * pixels, and each element is shrunk in turn until the row fits.
 */
final class HeadLayout {

    /** The title row's width budget. */
    static final int ROW = 310;

    /** Total width of the gaps between the head's elements. */
    static final int GAPS = 23;

    /** The name keeps at least this much (or its full width, if smaller) before the profile
     *  chip is shrunk. */
    static final int NAME_KEEP = 162;

    /** Below this width a chip is dropped entirely. */
    static final int CHIP_MIN = 60;

    private static final int CHIP_PAD = 14;

    /** The head's four measurable runs. */
    record Head(String name, String id, String world, String profile) {
        int width() {
            return nameWidth(name) + idWidth(id) + chipWidth(world) + chipWidth(profile) + GAPS;
        }
    }

    private HeadLayout() {
    }

    /** A chip's plate width: caps text at 7px plus padding; zero for no text. */
    static int chipWidth(String text) {
        return text == null || text.isEmpty() ? 0 : QaUi.capsWidth(text, 7, 1f) + CHIP_PAD;
    }

    /** The name at 17px mixed case. */
    static int nameWidth(String name) {
        return QaUi.mixedWidth(name, 17, 1f);
    }

    /** The id at 11px. */
    static int idWidth(String id) {
        return Pack.textWidth(id, 11.0);
    }

    /**
     * Fits the row into {@link #ROW}, shrinking in order: the id, then the world chip, then the
     * name down to {@link #NAME_KEEP}, then the profile chip, and finally the name further.
     */
    static Head fit(String name, String id, String world, String profile) {
        Head h = new Head(name, id, world, profile);
        // over is the number of pixels the row must shed. Example: a width of 330 against ROW 310
        // gives over = 20.
        int over = h.width() - ROW;
        if (over > 0) {
            // The id is fitted to its own width minus over; an 80px id with over = 20 is fitted to
            // 60px.
            h = new Head(name, Pack.fitText(id, idWidth(id) - over, 11.0), world, profile); // id absorbs first
        }
        over = h.width() - ROW;
        if (over > 0) {
            h = new Head(h.name(), h.id(), chip(world, chipWidth(world) - over), profile); // then world
        }
        over = h.width() - ROW;
        if (over > 0) {
            // Example: a 200px name with over = 50 keeps max(162, 150) = 162. A 120px name keeps
            // max(120, 70) = 120 and is left unshortened at this step.
            int keep = Math.max(Math.min(nameWidth(name), NAME_KEEP), nameWidth(name) - over);
            h = new Head(QaUi.fitMixed(name, keep, 17, 1f), h.id(), h.world(), profile); // then name
        }
        over = h.width() - ROW;
        if (over > 0) {
            h = new Head(h.name(), h.id(), h.world(), chip(profile, chipWidth(profile) - over)); // then profile
        }
        over = h.width() - ROW;
        if (over > 0) {
            // The last step has no floor, so the name can be cut below NAME_KEEP.
            h = new Head(QaUi.fitMixed(h.name(), nameWidth(h.name()) - over, 17, 1f), h.id(),
                    h.world(), h.profile()); // last ditch
        }
        return h;
    }

    /** A chip fits to its share or vanishes when the share is below {@link #CHIP_MIN}. */
    private static String chip(String text, int maxWidth) {
        // A dropped chip becomes "". Its chipWidth is then 0, which frees its whole plate width,
        // padding included.
        return maxWidth < CHIP_MIN ? "" : QaUi.fitCaps(text, maxWidth - CHIP_PAD, 7, 1f);
    }
}
