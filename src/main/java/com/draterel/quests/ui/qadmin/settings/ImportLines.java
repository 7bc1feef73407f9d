package com.draterel.quests.ui.qadmin.settings;

import com.draterel.quests.service.QuestImportService;

import java.util.ArrayList;
import java.util.List;

/**
 * What a migration preview says, in words: what will be added and what
 * will be replaced.
 *
 * Texts never conflict: they ADD a language, so a counter would suggest
 * a change when nothing is touched.
 */
public final class ImportLines {

    /** One summary row. {@code conflict} decides which colour it gets. */
    public record Line(SeText label, SeText value, boolean conflict) {}

    /** The rows to draw plus the counts of additions and overwrites. */
    public record Preview(List<Line> lines, int adds, int overwrites) {

        /** Whether applying with this mode changes anything at all. */
        public boolean changesSomething(boolean overwriteMode) {
            // Adds always count, but overwrites count only in overwrite mode. For example, 0 adds
            // and 3 overwrites change nothing unless overwriteMode is true.
            return adds > 0 || (overwriteMode && overwrites > 0);
        }
    }

    private ImportLines() {}

    public static Preview of(QuestImportService.ImportPreview p) {
        List<Line> lines = new ArrayList<>();
        int qNew = p.newQuests().size();
        int qOld = p.conflictQuests().size();
        int cNew = p.newChapters().size();
        int cOld = p.conflictChapters().size();

        // A kind with no entries gets no row at all.
        if (qNew + qOld > 0) {
            lines.add(kindLine("qadmin.settings.imp.quests", qNew, qOld));
        }
        if (cNew + cOld > 0) {
            lines.add(kindLine("qadmin.settings.imp.chapters", cNew, cOld));
        }

        // Pools carry no per-entry key, so importing any counts as one overwrite.
        int pools = p.dailyEntries() + p.weeklyEntries();
        if (pools > 0) {
            lines.add(new Line(SeText.of("qadmin.settings.imp.pools"),
                    SeText.of("qadmin.settings.imp.pools_v", pools), true));
        }

        // The texts row is always present and never marked as a conflict, even with zero
        // languages.
        int langs = p.languages().size();
        lines.add(new Line(SeText.of("qadmin.settings.imp.texts"),
                langs == 0
                        ? SeText.of("qadmin.settings.imp.texts_none")
                        : SeText.of("qadmin.settings.imp.texts_v", langs),
                false));

        // Languages never count toward either total. Example: 2 conflicting quests, 1 conflicting
        // chapter and 10 pool entries give 2 + 1 + 1 = 4 overwrites.
        int overwrites = qOld + cOld + (pools > 0 ? 1 : 0);
        return new Preview(lines, qNew + cNew, overwrites);
    }

    private static Line kindLine(String key, int fresh, int existing) {
        // Called only when fresh + existing > 0. The row is a conflict as soon as any entry
        // already exists.
        SeText v = existing == 0
                ? SeText.of("qadmin.settings.imp.all_new", fresh)
                : fresh == 0
                ? SeText.of("qadmin.settings.imp.all_exist", existing)
                : SeText.of("qadmin.settings.imp.mixed", fresh, existing);
        return new Line(SeText.of(key, fresh + existing), v, existing > 0);
    }
}
