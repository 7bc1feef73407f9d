/*
 * Keeps the state behind the settings panel's export and import section and turns clicks into
 * changes to it. handle receives every ex: and im: action and updates the fields, and render reads
 * those same fields to redraw the section. A successful export records its file and a summary
 * line. The import side lists at most five export files through a short cache, previews the
 * selected one against the draft, applies it, then previews again. The quest or chapter to export
 * comes from a nested list modal, which listContent fills and picked answers. File row indices
 * only make sense against the list that the last render drew.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.Outcome;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.QuestExportService;
import com.draterel.quests.service.QuestImportService;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Export + import: pick what, run, then import any file from {@code exports/}
 *  into the draft for review. */
final class SettingsExchange {

    /**
     * Export, listing and preview failures are logged here and shown as a status line, not thrown.
     */
    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Settings");

    /** What an export covers. */
    static final String SCOPE_ALL = "all";
    /**
     * Only these three values are accepted into scope; handle ignores any other suffix.
     */
    static final String SCOPE_QUEST = "quest";
    static final String SCOPE_CHAPTER = "chapter";

    /** Picker modes for the nested list modal. */
    static final String LIST_QUEST = "expQuest";
    static final String LIST_CHAPTER = "expChapter";

    /** The import walks {@code exports/} on disk; a short cache keeps a redraw cheap
     *  without ever making a freshly written export wait more than this long to appear. */
    private static final long LIST_MS = 2000;

    /**
     * The panel starts on a full export, which needs no quest or chapter to be picked.
     */
    private String scope = SCOPE_ALL;
    private boolean withTranslations = true;
    /**
     * Key of the picked quest for a quest export; it stays null until the modal returns a pick.
     */
    private String quest; 
    private String chapter; 

    /**
     * Export path with forward slashes, kept only after a successful run; null hides the summary
     * block.
     */
    private String doneFile; 
    private String doneSum; 

    /**
     * Name of the selected export file; files() clears it once that file drops out of the listing.
     */
    private String file; 
    private boolean overwrite; 
    /**
     * A value of -1 means the rows were never built, so the first render always appends them.
     */
    private int shownFiles = -1; 
    /**
     * Holds at most five entries and is reused until LIST_MS has passed.
     */
    private List<QuestImportService.ExportFile> files = List.of();
    /**
     * A value of 0 forces the next files() call to read the disk again, because now minus 0
     * exceeds 2000.
     */
    private long listedAt;

    /**
     * Last preview of file against the draft; null when nothing is selected or the preview threw.
     */
    private QuestImportService.ImportPreview preview;

    // --- handling ----------------------------------------------------------

    /** Handles every {@code ex:} / {@code im:} action, so {@link SettingsTab} stays a
     *  table of sections. Always returns true. */
    boolean handle(String action, AdminCtx c, BiConsumer<AdminCtx, String> opener) {
        // Scope actions carry their value in the action, so they are matched by prefix before the
        // switch. For example, "ex:scope:chapter" yields "chapter". An unknown suffix keeps the
        // scope but still clears doneFile.
        if (action.startsWith("ex:scope:")) {
            String s = action.substring("ex:scope:".length());
            if (SCOPE_ALL.equals(s) || SCOPE_QUEST.equals(s) || SCOPE_CHAPTER.equals(s)) scope = s;
            doneFile = null; // a new scope makes the last file stale
            return true;
        }
        switch (action) {
            // The quest list opens only in quest scope; every other scope gets the chapter list.
            case "ex:pick" -> opener.accept(c, SCOPE_QUEST.equals(scope) ? LIST_QUEST : LIST_CHAPTER);
            case "ex:run" -> export(c);
            // Any change to the export settings hides the previous result.
            case "ex:tr" -> { withTranslations = !withTranslations; doneFile = null; }

            case "im:mode:skip" -> overwrite = false;
            case "im:mode:over" -> overwrite = true;
            case "im:run" -> importIntoDraft(c);
            default -> {
                // "im:file:3" passes "3" to selectFile, which parses it as a row index.
                if (action.startsWith("im:file:")) selectFile(c, action.substring("im:file:".length()));
            }
        }
        return true;
    }

    /** Receives the nested modal's pick. */
    void picked(String mode, String key) {
        // An unknown mode sets neither pick but still clears the export result.
        if (LIST_QUEST.equals(mode)) quest = key;
        if (LIST_CHAPTER.equals(mode)) chapter = key;
        doneFile = null;
    }

    /**
     * Makes the next render rebuild the file rows and reread exports/.
     */
    void reset() {
        shownFiles = -1;
        listedAt = 0;
    }

    // --- export ------------------------------------------------------------

    private void export(AdminCtx c) {
        // Write permission is checked first, so a read-only user gets a warning even with no
        // target picked.
        if (!c.mayWrite()) { c.status(c.t("qadmin.settings.exp.no_write"), Tone.WARN); return; }
        // Target is null in the all scope, and also in quest or chapter scope until something is
        // picked.
        String target = SCOPE_QUEST.equals(scope) ? quest : SCOPE_CHAPTER.equals(scope) ? chapter : null;
        if (!SCOPE_ALL.equals(scope) && target == null) return; // the button is dead until then

        QuestExportService.ExportResult r;
        try {
            QuestExportService service = new QuestExportService(c.plugin());
            r = switch (scope) {
                case SCOPE_QUEST -> service.exportQuest(target, withTranslations);
                case SCOPE_CHAPTER -> service.exportChapter(target, withTranslations);
                default -> service.exportAll(withTranslations);
            };
        } catch (RuntimeException e) { // an export error never takes the panel down
            LOGGER.log(Level.WARNING, "Export failed", e);
            r = null;
        }
        // Three failure cases end up here: an exception, a result that is not ok, and an ok result
        // with no file. Each shows the service's error key when it has one, else the generic
        // failure key.
        if (r == null || !r.ok() || r.file() == null) {
            String key = r == null || r.errorKey() == null ? "qadmin.settings.exp.failed" : r.errorKey();
            c.status(c.t(key), Tone.BAD);
            return;
        }
        // For example, "exports\all.json" becomes "exports/all.json", so the path reads the same
        // on every OS.
        doneFile = r.file().replace('\\', '/');
        doneSum = summary(c, target, r);
        listedAt = 0; // the new file belongs in the import list
        c.status(c.t("qadmin.settings.exp.done", doneFile), Tone.OK);
    }

    /**
     * The translation suffix is appended to every scope's summary; zero languages picks the
     * without-translations text.
     */
    private String summary(AdminCtx c, String target, QuestExportService.ExportResult r) {
        String tr = r.languages() > 0
                ? c.t("qadmin.settings.exp.with_tr", r.languages())
                : c.t("qadmin.settings.exp.without_tr");
        String s = switch (scope) {
            case SCOPE_QUEST -> c.t("qadmin.settings.exp.sum_quest", GeneralTab.questName(c, target)) + tr;
            case SCOPE_CHAPTER -> c.t("qadmin.settings.exp.sum_chapter", GeneralTab.chapterName(c, target), r.quests()) + tr;
            default -> c.t("qadmin.settings.exp.sum_all", r.quests(), r.chapters()) + tr;
        };
        return s;
    }

    // --- import ------------------------------------------------------------

    private List<QuestImportService.ExportFile> files(AdminCtx c) {
        long now = System.currentTimeMillis();
        // With listedAt at 10000, a call at 11500 returns the cached list; a call at 12001 lists
        // again.
        if (now - listedAt > LIST_MS) {
            try {
                List<QuestImportService.ExportFile> all =
                        new QuestImportService(c.plugin()).listExports();
                // Only the first five entries returned by listExports are kept, copied so later
                // changes to that list do not show.
                files = all.size() > 5 ? List.copyOf(all.subList(0, 5)) : List.copyOf(all);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "exports/ not readable", e);
                files = List.of();
            }
            // The time is stamped even after a failure, so an unreadable folder is retried at most
            // once per LIST_MS.
            listedAt = now;

            // A selection that vanished from disk takes its preview with it, which hides the
            // import box.
            if (file != null && files.stream().noneMatch(f -> f.name().equals(file))) {
                file = null;
                preview = null;
            }
        }
        return files;
    }

    /**
     * The index is read against the cached files, so it matches the rows the last render drew;
     * out-of-range indices are ignored.
     */
    private void selectFile(AdminCtx c, String index) {
        try {
            int i = Integer.parseInt(index);
            if (i < 0 || i >= files.size()) return;
            // The file is set before previewing, so a preview that throws leaves the file selected
            // with a null preview, and render then shows the unreadable message.
            file = files.get(i).name();
            preview = new QuestImportService(c.plugin())
                    .preview(file, c.draft());
        } catch (NumberFormatException ignored) {
            // A row index is always ours — ignore a bad one.
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Import preview failed", e);
            preview = null;
        }
    }

    private void importIntoDraft(AdminCtx c) {
        // Runs only with a selected file whose preview succeeded, the same state that enables the
        // button.
        if (file == null || preview == null || !preview.ok()) return;
        if (!c.mayWrite()) { c.status(c.t("qadmin.settings.no_write"), Tone.WARN); return; }

        // Nothing left to write → the button is disabled anyway.
        ImportLines.Preview pv = ImportLines.of(preview);
        // Skip mode with only conflicts left changes nothing, so nothing is written.
        if (!pv.changesSomething(overwrite)) return;

        Outcome o = new QuestImportService(c.plugin())
                .importIntoDraft(c.draft(), file, overwrite);
        // Success shows as gold, failure as bad, with the service's own message key and arguments.
        c.status(c.t(o.key(), o.args()), o.ok() ? Tone.GOLD : Tone.BAD);
        // Re-check against the grown draft: the rows now read as conflicts, and
        // Overwrite is the only thing left to tap.
        preview = new QuestImportService(c.plugin()).preview(file, c.draft());
    }

    // --- rendering ---------------------------------------------------------

    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, GeneralTab tab, boolean push) {
        tab.section(ui, c, "Export", "export", true);
        String t = tab.id();

        ui.set("#GeExpLab.Text", c.t("qadmin.settings.exp.what"));
        QaUi.pill(ui, "#GeExpAll", c.t("qadmin.settings.exp.all"), SCOPE_ALL.equals(scope));
        QaUi.pill(ui, "#GeExpQuest", c.t("qadmin.settings.exp.quest"), SCOPE_QUEST.equals(scope));
        QaUi.pill(ui, "#GeExpChapter", c.t("qadmin.settings.exp.chapter"), SCOPE_CHAPTER.equals(scope));
        Bind.click(ev, "#GeExpAll", t + ":ex:scope:" + SCOPE_ALL);
        Bind.click(ev, "#GeExpQuest", t + ":ex:scope:" + SCOPE_QUEST);
        Bind.click(ev, "#GeExpChapter", t + ":ex:scope:" + SCOPE_CHAPTER);

        // A picker row is needed in quest and chapter scope only.
        boolean pick = !SCOPE_ALL.equals(scope);
        ui.set("#GeExpPickRow.Visible", pick);
        // In the all scope this reads chapter, but it is not used there because pick is false.
        String target = SCOPE_QUEST.equals(scope) ? quest : chapter;
        if (pick) {
            ui.set("#GeExpPick.Text", target == null
                    ? c.t("qadmin.settings.exp.none_picked")
                    : SCOPE_QUEST.equals(scope)
                    ? GeneralTab.questName(c, target)
                    : GeneralTab.chapterName(c, target));
            // A dim colour marks the none-picked placeholder.
            ui.set("#GeExpPick.Style.TextColor", target == null ? "#5f6470ff" : "#eef0f4ff");
            ui.set("#GeExpPickBtn.Text", c.t("qadmin.settings.pick"));
            Bind.click(ev, "#GeExpPickBtn", t + ":ex:pick");
        }

        QaUi.toggle(ui, "#GeExpTr", withTranslations,
                c.t("qadmin.settings.exp.tr"), c.t("qadmin.settings.exp.tr_sub"));
        Bind.click(ev, "#GeExpTr", t + ":ex:tr");
        ui.set("#GeExpTrCd.Visible", false);

        // The run button stays disabled until a quest or chapter scope has its target.
        boolean can = !pick || target != null;
        QaUi.button(ui, "#GeExpRun", c.t("qadmin.settings.exp.run"), can);
        if (can) Bind.click(ev, "#GeExpRun", t + ":ex:run");

        // The summary doubles as the confirmation that a file exists.
        ui.set("#GeExpDone.Visible", doneFile != null);
        if (doneFile != null) {
            ui.set("#GeExpFile.Text", doneFile);
            ui.set("#GeExpSum.Text", doneSum);
        }
        ui.set("#GeExpNote.Text", c.t("qadmin.settings.exp.note"));

        renderImport(ui, ev, c, t);
    }

    private void renderImport(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String t) {
        ui.set("#GeImpLab.Text", c.t("qadmin.settings.imp.file"));
        List<QuestImportService.ExportFile> list = files(c);

        // The file rows are an Append list; rebuild only when their count changed
        // so their events keep firing in between.
        if (list.size() != shownFiles) {
            // Rows are cleared and appended once per file, so the count always matches the list.
            ui.clear("#GeImpList");
            for (int i = 0; i < list.size(); i++) {
                ui.append("#GeImpList", "Pages/QuestAdmin/QaSettingsFileRow.ui");
            }
            shownFiles = list.size();
        }
        for (int i = 0; i < list.size(); i++) {
            QuestImportService.ExportFile f = list.get(i);
            // For example, the third row's elements are addressed through "#GeImpList[2] ".
            String r = "#GeImpList[" + i + "] ";
            // Long names are shortened to 52 characters by QaUi.ellipsis.
            ui.set(r + "#FrFileName.Text", QaUi.ellipsis(f.name(), 52));
            ui.set(r + "#FrFileSub.Text", c.t("qadmin.settings.imp.file_sub", GeneralTab.when(c, f.modifiedAt())));
            ui.set(r + "#FrFileSel.Visible", f.name().equals(file));
            // The tag is the row index into the capped list that selectFile reads back.
            Bind.click(ev, r + "#FrFile", t + ":im:file:" + i);
        }
        ui.set("#GeImpEmpty.Visible", list.isEmpty());
        if (list.isEmpty()) ui.set("#GeImpEmpty.Text", c.t("qadmin.settings.imp.no_files"));

        // A preview that failed leaves pv null, which switches the box to the error line.
        ImportLines.Preview pv = preview != null && preview.ok() ? ImportLines.of(preview) : null;
        ui.set("#GeImpBox.Visible", file != null);
        // There are six line slots. With a preview, slots 0 to size-1 hold its lines and slot size
        // holds the result. With three lines, slots 0 to 3 show and slot 3 is the result. Without
        // a preview, only slot 0 shows, and only when a file is selected.
        for (int i = 0; i < 6; i++) {
            String id = "#GeImpL" + i;
            boolean has = pv != null ? i <= pv.lines().size() : i == 0 && file != null;
            ui.set(id + ".Visible", has);
            if (!has) continue;
            if (pv == null) {
                // A picked file that won't read is said out loud, not silence.
                ui.set(id + "K.Text", c.t(
                        preview != null && preview.errorKey() != null
                                ? preview.errorKey() : "qadmin.settings.imp.unreadable",
                        String.valueOf(file)));
                ui.set(id + "V.Text", "");
            } else if (i < pv.lines().size()) {
                ImportLines.Line l = pv.lines().get(i);
                ui.set(id + "K.Text", l.label().resolve(c::t));
                ui.set(id + "V.Text", l.value().resolve(c::t));
                // Lines that conflict with the draft are shown in amber.
                ui.set(id + "V.Style.TextColor", l.conflict() ? "#e0a23cff" : "#eef0f4ff");
            } else {
                ui.set(id + "K.Text", c.t("qadmin.settings.imp.result"));
                // Skip mode counts only additions, while overwrite mode also counts overwrites.
                boolean any = pv.changesSomething(overwrite);
                ui.set(id + "V.Text", !any
                        ? c.t("qadmin.settings.imp.nothing")
                        : overwrite
                        ? c.t("qadmin.settings.imp.res_over", pv.adds(), pv.overwrites())
                        : c.t("qadmin.settings.imp.res_skip", pv.adds()));
                ui.set(id + "V.Style.TextColor", any ? "#e9d3a0ff" : "#938f86ff");
            }
        }

        ui.set("#GeImpModeLab.Text", c.t("qadmin.settings.imp.mode"));
        QaUi.pill(ui, "#GeImpSkip", c.t("qadmin.settings.imp.skip"), !overwrite);
        QaUi.pill(ui, "#GeImpOver", c.t("qadmin.settings.imp.over"), overwrite);
        Bind.click(ev, "#GeImpSkip", t + ":im:mode:skip");
        Bind.click(ev, "#GeImpOver", t + ":im:mode:over");

        // This is the same condition that importIntoDraft checks, so a tap never reaches a guard
        // that would refuse it.
        boolean can = pv != null && pv.changesSomething(overwrite);
        QaUi.button(ui, "#GeImpRun", c.t("qadmin.settings.imp.run"), can);
        if (can) Bind.click(ev, "#GeImpRun", t + ":im:run");

        // With a file selected but nothing to write, the hint points the user to overwrite mode.
        ui.set("#GeImpMsg.Text", c.t(file == null ? "qadmin.settings.imp.msg_pick"
                : can ? "qadmin.settings.imp.msg_draft"
                : "qadmin.settings.imp.msg_over"));
    }

    /** The pickers handed up to the nested modal, filtered by the query. */
    ListModal.Content listContent(AdminCtx c, String mode, String query) {
        // Items are built from the live config and filtered by ListModal.matches. The current pick
        // is passed so the modal can mark it.
        List<ListModal.Item> items = new ArrayList<>();
        QuestConfig cfg = c.plugin().getQuestConfig();

        if (LIST_QUEST.equals(mode)) {
            for (QuestDefinition q : cfg.getQuestDefinitions()) {
                ListModal.Item it = new ListModal.Item(q.getId(), q.getId(),
                        GeneralTab.questName(c, q.getId()),
                        q.getType() != null ? q.getType() : "");
                if (ListModal.matches(it, query)) items.add(it);
            }
            return new ListModal.Content(
                    c.t("qadmin.settings.exp.pick_quest"), c.t("qadmin.settings.exp.pick_sub"),
                    c.t("qadmin.settings.exp.search"),
                    c.t("qadmin.settings.ls.foot", items.size()),
                    items, quest);
        }

        // Any mode other than LIST_QUEST falls through to the chapter list.
        for (Chapter ch : cfg.getChapters()) {
            // A chapter with a null quest list is shown as having 0 quests.
            int n = ch.getQuests() != null ? ch.getQuests().size() : 0;
            ListModal.Item it = new ListModal.Item(ch.getId(), ch.getId(),
                    GeneralTab.chapterName(c, ch.getId()),
                    c.t("qadmin.settings.exp.quests_n", n));
            if (ListModal.matches(it, query)) items.add(it);
        }
        return new ListModal.Content(
                c.t("qadmin.settings.exp.pick_chapter"), c.t("qadmin.settings.exp.pick_sub"),
                c.t("qadmin.settings.exp.search"),
                c.t("qadmin.settings.ls.foot", items.size()),
                items, chapter);
    }
}
