/*
 * Builds the general settings page and turns its clicks and typed input into edits on the draft
 * config, the draft's translations and its backup history. act receives each action string:
 * list-modal actions go to listAction, "ex:"/"im:" actions go to the exchange, and a switch
 * handles fixed actions before the "langdel:" and "day:" prefixes and a final hand-off to
 * handleCommon. render repaints every section in a fixed order, and appends rows to the language
 * and backup lists only when the language codes or the backup count differ from what was last
 * appended. That cache (langSig, shownBackups) is reset in mount, while the prompt state (addOpen,
 * addCode, undoAsk, list.mode) survives re-renders and is cleared in leave.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.settings.KsSettings;
import com.draterel.quests.admin.BackupInfo;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Outcome;
import com.draterel.quests.admin.ShippedCounts;
import com.draterel.quests.admin.UndoResult;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * General settings tab: reset (timezone, daily/weekly time, weekday, live preview),
 * distribution summary, save, languages (with status vs en-US and an
 * "add a language" flow), content (shipped copies), and the backup list with a
 * two-step undo.
 */
public final class GeneralTab extends SettingsTabBase {

    /**
     * Main document returned by document(); the row documents below are appended once per entry
     * into the language and backup lists.
     */
    static final String DOC = "Pages/QuestAdmin/QaSettingsGeneral.ui";
    static final String LANG_ROW = "Pages/QuestAdmin/QaSettingsLangRow.ui";
    static final String BACKUP_ROW = "Pages/QuestAdmin/QaSettingsBackupRow.ui";
    static final String FILE_ROW = "Pages/QuestAdmin/QaSettingsFileRow.ui";
    /**
     * Only the first BACKUP_ROWS entries of the draft's backup list get rows: 8 backups give 5
     * rows, 2 backups give 2.
     */
    static final int BACKUP_ROWS = 5;
    static final int FILE_ROWS = 5;

    /**
     * Index-aligned with the counts array in content() and with the pill ids #GeLd0..#GeLd4, and
     * each key also forms the label key and the "tg:" action, so reordering one side alone
     * mislabels the counts.
     */
    static final String[] LD = {
            "ldQuests", "ldStory", "ldChapters", "ldDaily", "ldWeekly"};

    private final ListModal list = new ListModal("general");
    private final SettingsExchange exchange = new SettingsExchange();
    /**
     * Comma-joined language codes the list rows were last built for; setting it to "" makes the
     * next render clear and re-append the rows whenever any codes exist.
     */
    private String langSig = "";
    /**
     * Number of backup rows last appended; -1 never equals a real count (always 0 to BACKUP_ROWS),
     * so it forces a rebuild.
     */
    private int shownBackups = -1;
    /**
     * Whether the add-language row is shown instead of its open button; addCode holds the trimmed
     * text typed into it.
     */
    private boolean addOpen;
    private String addCode = "";
    /**
     * First step of the two-step undo: true while the confirmation prompt should be shown.
     */
    private boolean undoAsk;

    @Override public String id() { return "general"; }
    @Override protected String prefix() { return "Ge"; }
    @Override protected String document() { return DOC; }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        // A fresh mount gets a fresh document, so the cached row signatures are reset to make the
        // next render append rows again.
        super.mount(ui, c);
        langSig = "";
        shownBackups = -1;
        exchange.reset();
    }

    @Override
    public void leave(AdminCtx c) {
        // Closes the add row, the undo prompt and any open list, so returning to the tab does not
        // show stale prompts.
        super.leave(c);
        addOpen = false;
        undoAsk = false;
        list.mode = null;
    }

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        // A null action is ignored and reported as not handled.
        if (action == null) return false;
        QuestConfig.ConfigData d = draft(c);
        // Checked before the switch so every action ListModal claims reaches listAction, even one
        // that would otherwise match a case below.
        if (ListModal.owns(action)) return listAction(action, value, c, d);

        // Export/import actions are handled by the exchange flow.
        if (action.startsWith("ex:") || action.startsWith("im:"))
            return exchange.handle(action, c, this::openList);

        // Cases that hand off to another tab or screen ("pools", "ks") return false; all other
        // cases return true.
        switch (action) {
            case "tz" -> { openList(c, "tz"); return true; }
            case "in:dTime" -> {
                // A valid trimmed time goes straight into the draft and drops the raw entry;
                // invalid text is kept untrimmed as the raw "dTime" value so render shows it with
                // an error while the draft keeps its previous time.
                String t = value == null ? "" : value.trim();
                if (SettingsRules.isTime(t)) { d.dailyResetTime = t; clearRaw(c, "dTime"); }
                else setRaw(c, "dTime", value, "reset", SeText.of("qadmin.settings.chk.time"));
                return true;
            }
            case "pools" -> { c.openTab("pools", null); return false; }
            case "ks" -> {
                KsSettings.open(c.player(), c.playerRef(),
                        c.ref(), c.store(), "language");
                return false;
            }
            // Opening the add row always starts from an empty code.
            case "addopen" -> { addOpen = true; addCode = ""; return true; }
            case "addcancel" -> { addOpen = false; return true; }
            case "in:add" -> { addCode = value == null ? "" : value.trim(); return true; }
            case "addok" -> { addLanguage(c); return true; }
            // First undo step only: sets the prompt flag when writing is allowed, otherwise warns
            // and leaves the prompt closed.
            case "undo" -> {
                undoAsk = c.mayWrite();
                if (!undoAsk) c.status(c.t("qadmin.settings.no_write"), Tone.WARN);
                return true;
            }
            case "undono" -> { undoAsk = false; return true; }
            // Write permission is checked again at the second step rather than relying on undoAsk;
            // after the undo, shownBackups is reset because the backup list may have changed
            // length.
            case "undoyes" -> {
                undoAsk = false;
                if (!c.mayWrite()) {
                    c.status(c.t("qadmin.settings.no_write"), Tone.WARN);
                    return true;
                }
                UndoResult r = c.draft().undoLastCommit(c.playerRef());
                c.status(c.t(r.key(), r.args()), r.ok() ? Tone.OK : Tone.BAD);
                shownBackups = -1;
                return true;
            }
            default -> { }
        }
        // Prefixed actions are tested after the switch; "langdel:" carries the language code to
        // remove.
        if (action.startsWith("langdel:")) {
            removeAddedLanguage(c, action.substring("langdel:".length()));
            return true;
        }
        // Index 0 is Monday because DayOfWeek.of(1) is MONDAY: "day:6" stores "SUNDAY"; a
        // non-number (parsed as -1) or an index outside 0..6 changes nothing but is still reported
        // as handled.
        if (action.startsWith("day:")) {
            int i = parse(action.substring(4));
            if (i >= 0 && i < 7) d.weeklyResetDay = DayOfWeek.of(i + 1).name();
            return true;
        }
        // Anything not matched above goes to the base class handler.
        return handleCommon(action, value, c);
    }

    /**
     * Returns -1 for non-numeric text so callers can reject it with a simple range check.
     */
    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Package-visible and also passed to the exchange as a callback; the mode is set before the
     * modal opens so the next render knows which list content to draw.
     */
    void openList(AdminCtx c, String mode) {
        list.open(mode);
        c.openModal("Pages/QuestAdmin/QaSettingsList.ui");
    }

    /**
     * Resolves a list-modal action: closing clears the mode, a pick is routed by the current mode
     * and also closes the modal.
     */
    private boolean listAction(String action, String value, AdminCtx c, QuestConfig.ConfigData d) {
        if ("ls:close".equals(action)) {
            list.mode = null;
            c.closeModal();
            return true;
        }
        String picked = list.handle(action, value);
        // When nothing was picked, "in:" actions such as search typing return false, while other
        // list actions count as handled.
        if (picked == null) return !action.startsWith("in:"); // swallow unknown ls: actions
        // Timezone picks write the draft and focus the reset section; picks in any other mode
        // belong to the exchange, and focus moves to the export section.
        if ("tz".equals(list.mode)) {
            d.timezone = picked;
            focus = "reset";
        } else {
            exchange.picked(list.mode, picked);
            focus = "export";
        }
        // Mode is cleared before closing so render stops drawing the list.
        list.mode = null;
        c.closeModal();
        return true;
    }

    /**
     * On failure the add row stays open so the code can be corrected; langSig is cleared so the
     * list is rebuilt with any new code.
     */
    private void addLanguage(AdminCtx c) {
        Outcome o = c.draft().translations().addLanguage(addCode);
        addOpen = !o.ok();
        c.status(c.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
        langSig = "";
    }

    /**
     * A code the translations refuse to remove produces no status and no rebuild.
     */
    private void removeAddedLanguage(AdminCtx c, String code) {
        if (!c.draft().translations().removeAddedLanguage(code)) return;
        c.status(c.t("qadmin.settings.lang.removed", code), Tone.OK);
        langSig = "";
    }

    // ---------------------------------------------------------------- render

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // The draft is read once and shared by every section drawn below.
        QuestConfig.ConfigData d = draft(c);
        head(ui, ev, c);
        reset(ui, ev, c, d, push);
        distribution(ui, ev, c, d, push);
        save(ui, ev, c, d, push);
        languages(ui, ev, c, push);
        content(ui, ev, c, d);
        backups(ui, ev, c);
        exchange.render(ui, ev, c, this, push);

        // The picker is drawn only while the list document is the open modal and a mode is set:
        // timezone content is built here, every other mode comes from the exchange.
        if ("Pages/QuestAdmin/QaSettingsList.ui".equals(c.modalDocument()) && list.mode != null)
            list.render(ui, ev, c, "tz".equals(list.mode)
                    ? zoneContent(c, d) : exchange.listContent(c, list.mode, list.query()));
    }

    // -------------------------------------------------------------- sections

    private void reset(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d, boolean push) {
        // The saved config is compared with the draft to decide which "changed" markers (the ...Cd
        // elements) are visible.
        QuestConfig.ConfigData s = saved(c);
        section(ui, c, "Reset", "reset", false);
        // One instant is shared by the timezone label and the preview so both describe the same
        // moment.
        Instant now = Instant.now();

        // Timezone: click opens a searchable picker.
        ui.set("#GeTzLab.Text", c.t("qadmin.settings.gen.tz"));
        ui.set("#GeTzCd.Visible", !Objects.equals(d.timezone, s.timezone));
        TimeZoneCatalog.Zone z = TimeZoneCatalog.zone(d.timezone, now, locale(c));
        ui.set("#GeTzId.Text", String.valueOf(d.timezone));
        ui.set("#GeTzName.Text", z.name());
        ui.set("#GeTzOff.Text", z.offset());
        Bind.click(ev, "#GeTzBtn", id() + ":tz");

        // Daily reset time.
        ui.set("#GeDTimeLab.Text", c.t("qadmin.settings.f.dTime"));
        ui.set("#GeDTimeUnit.Text", c.t("qadmin.settings.unit.oclock"));
        // Raw typed text takes precedence over the draft; the field value is written only when
        // push is set, so ordinary re-renders leave the player's text in the box.
        String typed = raw.get("dTime");
        if (push) ui.set("#GeDTime.Value", typed != null ? typed : String.valueOf(d.dailyResetTime));
        // Validity is judged on the raw text when present, else on the stored draft time, so an
        // invalid stored value also shows the error frame.
        boolean bad = typed != null ? !SettingsRules.isTime(typed) : !SettingsRules.isTime(d.dailyResetTime);
        QaUi.color(ui, "#GeDTimeBox", bad ? "#9a3346ff" : "#00000000");
        ui.set("#GeDTimeErr.Visible", bad);
        if (bad) ui.set("#GeDTimeErrText.Text", c.t("qadmin.settings.err.time"));
        // The "changed" marker is hidden while unaccepted raw text is pending.
        ui.set("#GeDTimeCd.Visible", typed == null && !Objects.equals(d.dailyResetTime, s.dailyResetTime));
        Bind.input(ev, "#GeDTime", id() + ":in:dTime");

        // Weekly reset day.
        ui.set("#GeWDayLab.Text", c.t("qadmin.settings.f.wDay"));
        // Pills 0..6 run Monday to Sunday to match the "day:" index in act; the pill equal to the
        // stored day is drawn active.
        DayOfWeek day = ResetPreview.day(d.weeklyResetDay);
        for (int i = 0; i < 7; i++) {
            DayOfWeek dw = DayOfWeek.of(i + 1);
            QaUi.pill(ui, "#GeDay" + i, dw.getDisplayName(TextStyle.SHORT_STANDALONE, locale(c)), dw == day);
            Bind.click(ev, "#GeDay" + i, id() + ":day:" + i);
        }
        ui.set("#GeWDayCd.Visible", !Objects.equals(d.weeklyResetDay, s.weeklyResetDay));

        preview(ui, c, d, now);
        ui.set("#GeWReset.Text", c.t("qadmin.settings.w.reset"));
    }

    /** Live: now + next daily/weekly reset in the chosen timezone + DST banner. */
    private void preview(UICommandBuilder ui, AdminCtx c, QuestConfig.ConfigData d, Instant now) {
        // compute may return null, and each moment may be null on its own; any missing value shows
        // a dash.
        ResetPreview.Preview p = ResetPreview.compute(now, d.timezone, d.dailyResetTime, d.weeklyResetDay);
        ui.set("#GeNowK.Text", c.t("qadmin.settings.gen.now"));
        ui.set("#GeNextDK.Text", c.t("qadmin.settings.gen.next_daily"));
        ui.set("#GeNextWK.Text", c.t("qadmin.settings.gen.next_weekly"));
        ui.set("#GeNowV.Text", p != null ? moment(c, p.now(), false) : "–");
        ui.set("#GeNextDV.Text", p != null && p.nextDaily() != null ? moment(c, p.nextDaily(), true) : "–");
        ui.set("#GeNextWV.Text", p != null && p.nextWeekly() != null ? moment(c, p.nextWeekly(), true) : "–");

        // The DST banner picks the end or start text from the transition and includes its date and
        // the daily reset time.
        boolean dst = p != null && p.dst() != null;
        ui.set("#GeDst.Visible", dst);
        if (dst) ui.set("#GeDstText.Text", c.t(p.dst().ends()
                        ? "qadmin.settings.gen.dst_end" : "qadmin.settings.gen.dst_start",
                date(c, p.dst().date()), String.valueOf(d.dailyResetTime)));
    }

    /**
     * The time is formatted with Locale.ROOT and two-digit padding, e.g. 7:05 becomes "07:05"; a
     * relative suffix is added only when rel is set and relDays is 0 (today) or 1 (tomorrow).
     */
    private String moment(AdminCtx c, ResetPreview.Moment m, boolean rel) {
        String text = c.t("qadmin.settings.gen.moment",
                m.day().getDisplayName(TextStyle.SHORT_STANDALONE, locale(c)),
                date(c, m.date()),
                String.format(Locale.ROOT, "%02d:%02d", m.time().getHour(), m.time().getMinute()));
        if (rel && m.relDays() == 0) text += " " + c.t("qadmin.settings.gen.today");
        else if (rel && m.relDays() == 1) text += " " + c.t("qadmin.settings.gen.tomorrow");
        return text;
    }

    /**
     * The date pattern comes from the translations; if it is malformed or cannot format the date,
     * the fixed "dd.MM." pattern is used, e.g. 1 July gives "01.07.".
     */
    private static String date(AdminCtx c, LocalDate d) {
        try {
            return d.format(DateTimeFormatter.ofPattern(
                    c.t("qadmin.settings.gen.date_pattern"), locale(c)));
        } catch (IllegalArgumentException | DateTimeException e) {
            return d.format(DateTimeFormatter.ofPattern("dd.MM.", locale(c)));
        }
    }

    /**
     * Searches zones by the list query with the current timezone passed in; the footer text
     * differs for a blank query versus a search, both showing the result count against the total
     * number of zone ids.
     */
    private ListModal.Content zoneContent(AdminCtx c, QuestConfig.ConfigData d) {
        Instant now = Instant.now();
        List<ListModal.Item> items = new ArrayList<>();
        for (TimeZoneCatalog.Zone z : TimeZoneCatalog.search(list.query(), d.timezone, now, locale(c)))
            items.add(new ListModal.Item(z.id(), z.id(), z.name(), z.offset()));
        String foot = list.query().isBlank()
                ? c.t("qadmin.settings.tz.foot_popular", items.size(), TimeZoneCatalog.allIds().size())
                : c.t("qadmin.settings.tz.foot_hits", items.size(), TimeZoneCatalog.allIds().size());
        return new ListModal.Content(c.t("qadmin.settings.tz.title"), c.t("qadmin.settings.tz.sub"),
                c.t("qadmin.settings.tz.search"), foot, items, d.timezone);
    }

    private void distribution(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d,
                              boolean push) {
        // Daily and weekly counts are edited here, with the current pool sizes shown as their
        // units.
        section(ui, c, "Dist", "dist", false);
        // Current pool sizes shown next to the counts; the pools tab edits the pools.
        int daily = c.draft().dailyPool().size();
        int weekly = c.draft().weeklyPool().size();
        num(ui, ev, c, "#GeDCount", SettingsFields.Num.D_COUNT, push, SettingsFields.Num.D_COUNT.labelKey(),
                c.t("qadmin.settings.unit.daily_pool", daily));
        num(ui, ev, c, "#GeWCount", SettingsFields.Num.W_COUNT, push, SettingsFields.Num.W_COUNT.labelKey(),
                c.t("qadmin.settings.unit.weekly_pool", weekly));

        String pools = c.t("qadmin.settings.gen.pools");
        // The returned flag says whether the text wraps; the row height is set to 34 when it wraps
        // and 20 otherwise so the link stays visible.
        boolean wraps = textBeforeLink(ui, "#GeDistText", c.t("qadmin.settings.gen.dist_text"),
                pools, COLUMN, 6, 20, 34);
        QaUi.height(ui, "#GeDistRow", wraps ? 34 : 20);
        link(ui, ev, "#GeGoPools", pools, id() + ":pools");
    }

    private void save(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d, boolean push) {
        section(ui, c, "Save", "save", false);
        ui.set("#GeSaveIntLab.Text", c.t("qadmin.settings.f.saveInt"));
        field(ui, ev, c, "#GeSaveInt", SettingsFields.Num.SAVE_INT, push, true);
        numCd(ui, c, "#GeSaveInt", SettingsFields.Num.SAVE_INT);
        // A zero second part selects the minutes-only text, otherwise the minutes-and-seconds text
        // is used.
        int[] ms = SettingsMath.minutes(d.saveIntervalSeconds);
        String min = ms[1] == 0 ? c.t("qadmin.settings.gen.min", ms[0])
                : c.t("qadmin.settings.gen.min_sec", ms[0], ms[1]);
        ui.set("#GeSaveIntUnit.Text", c.t("qadmin.settings.unit.seconds", min));
        chip(ui, "#GeRestartChip", c.t("qadmin.settings.chip.restart"),
                "#e0a23cff", "#6a4e1cff");
        ui.set("#GeWSave.Text", c.t("qadmin.settings.w.save"));
    }

    // ------------------------------------------------------------- languages

    private void languages(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        section(ui, c, "Langs", "langs", true);

        // Any runtime or linkage failure while asking for the default player language falls back
        // to the generic game-language text.
        String def = null;
        try { def = KsLanguage.getDefaultPlayerLanguage(); } catch (RuntimeException | LinkageError ignored) { }
        ui.set("#GeLangText.Text", def != null
                ? c.t("qadmin.settings.lang.text", LanguageNames.of(def) + " (" + def + ")")
                : c.t("qadmin.settings.lang.text_game"));
        link(ui, ev, "#GeGoKs", c.t("qadmin.settings.ks_link"), id() + ":ks");

        List<String> langs = c.draft().translations().languages();
        String sig = String.join(",", langs);
        // Rows are cleared and re-appended only when the code list changes; their contents are
        // rewritten on every render.
        if (!sig.equals(langSig)) {
            ui.clear("#GeLangList");
            for (int i = 0; i < langs.size(); i++) ui.append("#GeLangList", LANG_ROW);
            langSig = sig;
        }
        QuestI18n i18n = QuestI18n.getInstance();
        // The en-US translation count is the baseline each language's own count is compared
        // against.
        int total = i18n.getTranslationCount("en-US");
        Set<String> added = c.draft().translations().addedLanguages();
        for (int i = 0; i < langs.size(); i++) {
            String code = langs.get(i);
            langRow(ui, ev, c, i, code, added.contains(code), i18n.getTranslationCount(code), total);
        }

        ui.set("#GeLangNote.Text", c.t("qadmin.settings.lang.note"));
        ui.set("#GeAddRow.Visible", addOpen);
        ui.set("#GeAddOpenRow.Visible", !addOpen);
        ui.set("#GeAddOpen.Text", c.t("qadmin.settings.lang.add"));
        Bind.click(ev, "#GeAddOpen", id() + ":addopen");
        if (addOpen) addRow(ui, ev, c, langs, push);
        ui.set("#GeLangFoot.Text", c.t("qadmin.settings.lang.foot"));
    }

    /**
     * Chip precedence is base, then new (n is 0), then full, then gaps; status precedence also
     * puts added languages before new, so an added language shows the draft status whatever its
     * count.
     */
    private void langRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, int i,
                         String code, boolean added, int n, int total) {
        String r = "#GeLangList[" + i + "] ";
        boolean base = "en-US".equals(code);
        boolean full = n >= total;
        ui.set(r + "#LrCode.Text", code);
        ui.set(r + "#LrName.Text", LanguageNames.of(code));

        String chipKey = base ? "qadmin.settings.lang.base"
                : n == 0 ? "qadmin.settings.lang.new"
                : full ? "qadmin.settings.lang.full" : "qadmin.settings.lang.gaps";
        String col = base ? "#e9d3a0ff" : n == 0 ? "#d4af6aff"
                : full ? "#43c98bff" : "#e0a23cff";
        chip(ui, r + "#LrChip", c.t(chipKey), col,
                base || n == 0 ? "#8a7444ff" : chipBorder(full));

        // Example: n = 80 and total = 100 give the gaps status with 80, 100 and 20 missing.
        String status = base ? c.t("qadmin.settings.lang.st_base", fmt(c, total))
                : added ? c.t("qadmin.settings.lang.st_draft")
                : n == 0 ? c.t("qadmin.settings.lang.st_new")
                : full ? c.t("qadmin.settings.lang.st_full", fmt(c, n), fmt(c, total))
                : c.t("qadmin.settings.lang.st_gaps", fmt(c, n), fmt(c, total), fmt(c, total - n));
        ui.set(r + "#LrStatus.Text", status);

        // Only user-added languages are removable.
        ui.set(r + "#LrDelBox.Visible", added);
        // Only added languages get a remove action bound, matching the visible delete box.
        if (added) Bind.click(ev, r + "#LrDel", id() + ":langdel:" + code);
    }

    /**
     * A code is acceptable when it is valid and not already listed; the message checks empty, then
     * exists, then ok, then invalid, in that order.
     */
    private void addRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                        List<String> langs, boolean push) {
        if (push) ui.set("#GeAdd.Value", addCode);
        ui.set("#GeAdd.PlaceholderText", "nl-NL");
        Bind.input(ev, "#GeAdd", id() + ":in:add");

        boolean valid = LanguageNames.validCode(addCode);
        boolean exists = langs.contains(addCode);
        boolean ok = valid && !exists;
        String msg = addCode.isEmpty() ? c.t("qadmin.settings.lang.add_hint")
                : exists ? c.t("qadmin.settings.lang.add_exists")
                : ok ? c.t("qadmin.settings.lang.add_ok",
                        LanguageNames.jdkName(addCode), addCode)
                : c.t("qadmin.settings.lang.add_bad");
        ui.set("#GeAddMsg.Text", msg);
        // Grey for an empty field, green when acceptable, red otherwise; the box frame turns red
        // only for non-empty unacceptable input.
        ui.set("#GeAddMsg.Style.TextColor", addCode.isEmpty() ? "#5f6470ff"
                : ok ? "#43c98bff" : "#f18da0ff");
        QaUi.color(ui, "#GeAddBox", !addCode.isEmpty() && !ok ? "#9a3346ff" : "#00000000");

        QaUi.pill(ui, "#GeAddCancel", c.t("qadmin.settings.cancel"), false);
        Bind.click(ev, "#GeAddCancel", id() + ":addcancel");
        // The create button is enabled and bound only when the code is acceptable.
        QaUi.button(ui, "#GeAddOk", c.t("qadmin.settings.lang.create"), ok);
        if (ok) Bind.click(ev, "#GeAddOk", id() + ":addok");
    }

    // --------------------------------------------------------------- content

    private void content(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestConfig.ConfigData d) {
        section(ui, c, "Content", "content", false);

        // Custom content toggle.
        boolean custom = SettingsFields.Toggle.CUSTOM.get(d);
        // Toggle label text follows the current draft value of the custom-content flag.
        toggle(ui, ev, c, "#GeCustom", SettingsFields.Toggle.CUSTOM,
                c.t(custom ? "qadmin.settings.w.custom_on" : "qadmin.settings.w.custom_off"));

        // Load toggles for shipped content, shown as pills with their counts.
        ui.set("#GeLdLab.Text", c.t("qadmin.settings.gen.shipped"));
        ui.set("#GeLdNew.Visible", true);
        ui.set("#GeLdNewLabel.Text", c.t("qadmin.settings.new"));
        // Counts are listed in the same order as LD so counts[i] belongs to LD[i].
        ShippedCounts shipped = c.draft().shippedCounts();
        int[] counts = {shipped.quests(), shipped.storyQuests(), shipped.chapters(),
                shipped.dailyPool(), shipped.weeklyPool()};
        for (int i = 0; i < LD.length; i++) {
            SettingsFields.Toggle t = SettingsFields.Toggle.byKey(LD[i]);
            int count = counts[i];
            // Each pill reads "label · count" and is drawn active when its load toggle is on in
            // the draft.
            QaUi.pill(ui, "#GeLd" + i, c.t("qadmin.settings.f." + LD[i]) + " · " + count, t.get(d));
            Bind.click(ev, "#GeLd" + i, id() + ":tg:" + LD[i]);
        }
        ui.set("#GeLdNote.Text", c.t("qadmin.settings.gen.shipped_note"));
    }

    // ---------------------------------------------------------------- backup

    private void backups(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        section(ui, c, "Backup", "backup", true);
        ui.set("#GeBackText.Text", c.t("qadmin.settings.back.text"));

        List<BackupInfo> all = c.draft().backups();
        int n = Math.min(BACKUP_ROWS, all.size());
        // Rows are re-appended only when the shown count changes; each row's text is rewritten
        // every render.
        if (n != shownBackups) {
            ui.clear("#GeBackList");
            for (int i = 0; i < n; i++) ui.append("#GeBackList", BACKUP_ROW);
            shownBackups = n;
        }
        for (int i = 0; i < n; i++) {
            BackupInfo b = all.get(i);
            String r = "#GeBackList[" + i + "] ";
            ui.set(r + "#BrWhen.Text", when(c, b.createdAt()));
            ui.set(r + "#BrWho.Text", b.admin() != null ? b.admin() : "?");
            ui.set(r + "#BrWhat.Text", backupWhat(c, b));
            // The directory text is built from the backup id alone.
            ui.set(r + "#BrDir.Text", "backups/" + b.id() + "/");
        }
        ui.set("#GeBackEmpty.Visible", all.isEmpty());
        if (all.isEmpty()) ui.set("#GeBackEmpty.Text", c.t("qadmin.settings.back.none"));

        // Undo is only offered when backups exist and the draft has no unsaved changes.
        boolean dirty = c.draft().hasChanges();
        // can requires at least one backup and a draft with no unsaved changes.
        boolean can = !all.isEmpty() && !dirty;

        // The prompt also requires can, so if the draft becomes dirty the prompt hides even though
        // undoAsk stays set; it names the first backup in the list.
        ui.set("#GeUndoAsk.Visible", undoAsk && can);
        if (undoAsk && can) {
            ui.set("#GeUndoAskText.Text", c.t("qadmin.settings.back.ask",
                    when(c, all.get(0).createdAt()),
                    all.get(0).admin() != null ? all.get(0).admin() : "?"));
            QaUi.pill(ui, "#GeUndoNo", c.t("qadmin.settings.cancel"), false);
            Bind.click(ev, "#GeUndoNo", id() + ":undono");
            ui.set("#GeUndoYes.Text", c.t("qadmin.settings.back.yes"));
            Bind.click(ev, "#GeUndoYes", id() + ":undoyes");
        }
        QaUi.button(ui, "#GeUndo", c.t("qadmin.settings.back.undo"), can);
        if (can) Bind.click(ev, "#GeUndo", id() + ":undo");
        // The hint explains the dirty case when unsaved changes block undo.
        ui.set("#GeUndoHint.Text", c.t(dirty
                ? "qadmin.settings.back.hint_dirty" : "qadmin.settings.back.hint"));
    }

    /**
     * Example: files "a/b.json", "c.json" and "d.json" give "b.json +2"; an empty file list gives
     * "".
     */
    private static String backupWhat(AdminCtx c, BackupInfo b) {
        // The changes count, then the first file name and how many more follow.
        String files = b.files().isEmpty() ? ""
                : shortName(b.files().get(0)) + (b.files().size() > 1
                        ? " +" + (b.files().size() - 1) : "");
        return c.t("qadmin.settings.back.what", b.changes(), files);
    }

    /**
     * Backslashes are normalized first, so "x\y\z.json" gives "z.json"; a path with no separator
     * is returned unchanged.
     */
    private static String shortName(String path) {
        int i = path.replace('\\', '/').lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** "Today 14:32" / "Yesterday …" / "01.07. 14:32" — in the config timezone. */
    static String when(AdminCtx c, long millis) {
        // Uses the timezone from the plugin's loaded config, not the draft; an unresolved zone
        // falls back to the system default, and today/yesterday are judged in that zone.
        ZoneId zone = ResetPreview.zone(c.plugin().getQuestConfig()
                .getConfigData().timezone);
        if (zone == null) zone = ZoneId.systemDefault();
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(zone);
        LocalDate today = LocalDate.now(zone);
        String hm = String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
        if (t.toLocalDate().equals(today)) return c.t("qadmin.settings.gen.today_at", hm);
        if (t.toLocalDate().equals(today.minusDays(1)))
            return c.t("qadmin.settings.gen.yesterday_at", hm);
        // Older times use the same date formatting as the preview, followed by the padded hour and
        // minute.
        return date(c, t.toLocalDate()) + " " + hm;
    }

    /** Display name of a quest in the draft/editing language. */
    static String questName(AdminCtx c, String id) {
        // Resolves the name through the draft in the context's current language.
        return c.draft().displayName(Kind.QUEST, id, c.language());
    }

    static String chapterName(AdminCtx c, String id) {
        // Same lookup as questName for chapters.
        return c.draft().displayName(Kind.CHAPTER, id, c.language());
    }
}
