package com.draterel.quests.ui.qadmin.settings;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.Tone;
import com.draterel.quests.ui.qadmin.editor.model.Pack;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gemeinsames Geruest der Settings-Tabs: Zahlenfelder mit Roheingabe und
 * Fehlerzeile, Toggle-Kacheln, Chips, Links, Abschnittskoepfe und Reset mit
 * Rueckfrage.
 * <p>Ungueltige Eingaben bleiben als Rohtext stehen und melden einen
 * Eingabefehler am Draft, bis sie korrigiert werden.</p>
 */
public abstract class SettingsTabBase implements AdminTab {

    /** Normale Trennlinie. */
    static final String LINE = "#18202cff";
    /** Fehler-Kante. */
    static final String ERR_LINE = "#9a3346ff";

    /** Transparente Kante (kein Rahmen). */
    static final String NO_LINE = "#00000000";

    private static final Gson GSON = new Gson();

    /** Rohe, ungueltige Feldeingaben ({@code key} = Feldschluessel). Das Feld
     *  zeigt sie unveraendert an -- kein stumm weggeputzter Tippfehler. */
    protected final Map<String, String> raw = new HashMap<>();

    /** Abschnitt, zu dem zuletzt gesprungen wurde; {@link #section} hebt
     *  dessen Linie gold hervor. */
    protected String focus;

    private QuestConfig.ConfigData savedCopy;
    private Object savedOf;
    private long savedStarted = -1;
    /** Draft-Generation, zu der {@link #raw} gehoert -- wechselt sie
     *  (= ein NEUER Draft), raeumt {@link #draft} die Roheingaben. */
    private long draftStarted = -1;

    protected static final int COLUMN = 462;

    @Override
    public void open(String arg, AdminCtx c) {
        // An unknown argument leaves the previous focus in place.
        if (arg != null && SettingsPaths.section(arg) != null) focus = SettingsPaths.section(arg);
    }

    @Override
    public void focus(JumpTarget target, AdminCtx c) {
        String s = target != null ? SettingsPaths.section(target.field()) : null;
        // A missing target or an unmapped field keeps the current focus.
        if (s != null) focus = s;
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", document());
    }

    @Override
    public void leave(AdminCtx c) {
        // Leaving drops every raw text together with its input error on the draft, so no error
        // stays pending for a tab that is no longer shown. Clearing focus removes the gold rule.
        clearAllRaw(c);
        focus = null;
    }

    /** Pflicht-Dokument der Kindklasse. */
    protected abstract String document();

    /** ID-Praefix der eigenen Elemente. */
    protected abstract String prefix();

    /** Neu-Badge am Kopf des Tabs. */
    protected boolean isNew() { return false; }

    @Override
    public final boolean handle(String action, String value, AdminCtx c) {
        // Null is rejected here, so act and handleCommon can call startsWith on the action without
        // a check.
        if (action == null) return false;
        // jede verarbeitete Aktion markiert den Draft als bearbeitet, vor der Aktion, damit ein
        // dabei gemeldeter Status nicht sofort als veraltet gilt
        c.draft().markEdited();
        return act(action, value, c);
    }

    /** Tab-spezifische Aktionen. */
    protected abstract boolean act(String a, String v, AdminCtx c);

    /** Rohtext merken und einen Eingabefehler fuer das Feld am Draft melden. */
    protected void setRaw(AdminCtx c, String key, String text, String section, SeText issue) {
        // Null is stored as "", so the box still shows the raw (empty) text instead of falling
        // back to the draft value.
        raw.put(key, text == null ? "" : text);
        // The error key carries the tab ID and the field key, so one tab never clears another
        // tab's input errors.
        c.draft().setInputError(inputKey(key),
                new Issue(Severity.ERROR, issue.key(), issue.args(),
                        new JumpTarget(id(), null, section), true));
    }

    /** Einen Rohtext samt Eingabefehler loeschen, ohne andere Felder zu beruehren. */
    protected void clearRaw(AdminCtx c, String key) {
        // The draft error is removed only if raw text existed for this key.
        if (raw.remove(key) != null) c.draft().setInputError(inputKey(key), null);
    }

    /** Alle Rohtexte samt Eingabefehlern loeschen. */
    protected void clearAllRaw(AdminCtx c) {
        // The empty prefix matches every key.
        clearRawPrefix(c, "");
    }

    /** Alle Rohtexte loeschen, deren Schluessel mit {@code prefix} beginnt. */
    protected void clearRawPrefix(AdminCtx c, String prefix) {
        // Removal goes through the iterator so the map can change while it is being walked.
        for (var it = raw.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (!key.startsWith(prefix)) continue;
            c.draft().setInputError(inputKey(key), null);
            it.remove();
        }
    }

    private String inputKey(String key) { return "settings:" + id() + ":" + key; }

    /**
     * Der Settings-Teilbaum des Drafts, per {@code ensure} vervollstaendigt.
     * Bei einer neuen Draft-Generation werden vorher alle Rohtexte geloescht.
     */
    protected QuestConfig.ConfigData draft(AdminCtx c) {
        long started = c.draft().startedAt();
        // A changed startedAt means a new draft; without this, old raw text would cover the new
        // values and keep its errors.
        if (started != draftStarted) {
            clearAllRaw(c);
            draftStarted = started;
        }
        var d = c.draft().settings();
        // ensure runs on every call, not only once per generation.
        SettingsFields.ensure(d);
        return d;
    }

    /** Zwischengespeicherter gespeicherter Settings-Stand; neu geholt bei einem
     *  anderen Draft oder einer neuen Draft-Generation. */
    protected QuestConfig.ConfigData saved(AdminCtx c) {
        long started = c.draft().startedAt();
        // Drafts are compared by identity, so another draft object triggers a refetch even with
        // the same start time.
        if (savedCopy == null || savedOf != c.draft() || savedStarted != started) {
            var copy = c.draft().savedSettings();
            // The saved copy gets the same ensure as the draft, so change marks compare like with
            // like.
            SettingsFields.ensure(copy);
            savedCopy = copy;
            savedOf = c.draft();
            savedStarted = started;
        }
        return savedCopy;
    }

    /**
     * Aktionen, die jeder Tab gleich versteht -- Reset mit Rueckfrage, Sprung
     * zu Tab/Anker, Toggle-Flip (nur fuer Toggles dieses Tabs) und Zahleneingabe.
     *
     * @return {@code true}, wenn die Aktion erkannt war.
     */
    protected boolean handleCommon(String a, String v, AdminCtx c) {
        if ("reset".equals(a)) {
            c.confirm(c.t("qadmin.settings.reset.title"),
                    c.t("qadmin.settings.reset.ask", c.t("qadmin.settings.tab." + id())),
                    c.t("qadmin.settings.reset.ok"), id() + ":reset:ok", false);
            return true;
        }
        if ("reset:ok".equals(a)) {
            // Only this tab's fields go back to the shipped defaults. Raw texts are cleared
            // afterwards so stale input does not hide the reset values.
            SettingsDefaults.resetTab(draft(c), SettingsDefaults.shipped(), id());
            clearAllRaw(c);
            c.status(c.t("qadmin.settings.reset.done", c.t("qadmin.settings.tab." + id())), Tone.GOLD);
            return true;
        }
        if (a.startsWith("go:")) {
            // go:<tab>:<anker> -- Sprung zu einem Abschnitt in einem beliebigen Tab.
            String[] p = a.substring(3).split(":", 2);
            if (p.length == 2) c.jump(new JumpTarget(p[0], null, p[1]));
            return true;
        }
        if (a.startsWith("tg:")) {
            var t = SettingsFields.Toggle.byKey(a.substring(3));
            // A toggle owned by another tab is ignored but still reported as handled.
            if (t != null && t.tab.equals(id())) {
                var d = draft(c);
                t.set(d, !t.get(d));
                return true;
            }
            return true;
        }
        if (a.startsWith("in:")) {
            input(a.substring(3), v, c);
            return true;
        }
        return false;
    }

    /**
     * Eine Zahleneingabe pruefen: ein gueltiger Wert landet im Draft, sonst
     * bleibt der Rohtext mit Fehler stehen. Hier wird nur Format und
     * Ganzzahligkeit geprueft; die Grenzen zeigt {@link #fieldError}.
     */
    protected void input(String key, String v, AdminCtx c) {
        var n = SettingsFields.Num.byKey(key);
        if (n == null) return;
        String raw = v == null ? "" : v.trim();
        // The wide ±1e12 bounds only reject bad format and non-whole input. An out-of-range number
        // is still stored in the draft and flagged later by fieldError. Example: 150 for a 0..100
        // field goes into the draft with a range error.
        var check = SettingsRules.check(raw, new SettingsRules.Rule(-1e12, 1e12, n.rule.whole()));
        if (check.ok()) {
            n.set(draft(c), check.value());
            clearRaw(c, key);
        } else {
            // The untrimmed input is kept, so the box shows exactly what was typed.
            setRaw(c, key, v, n.section, SeText.of("qadmin.settings.chk.field",
                    SeText.of(n.labelKey()), check.error()));
        }
    }

    // ---- Fragmente ------------------------------------------------------------

    /** Kopf-Zeile: Ueberschrift + Neu-Badge + Beschreibung + Reset-Knopf. */
    protected void head(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        String p = "#" + prefix();
        ui.set(p + "Title.Text", c.t("qadmin.settings.tab." + id()));
        ui.set(p + "New.Visible", isNew());
        ui.set(p + "NewLabel.Text", c.t("qadmin.settings.new"));
        ui.set(p + "Desc.Text", c.t("qadmin.settings.desc." + id()));
        ui.set(p + "Reset.Text", c.t("qadmin.settings.reset.button"));
        Bind.click(ev, p + "Reset", id() + ":reset");
    }

    /** Abschnitts-Kopf: Ueberschrift (+Neu-Badge) und Trennlinie -- goldene Linie,
     *  wenn der Abschnitt das aktuelle Sprungziel ist. */
    protected void section(UICommandBuilder ui, AdminCtx c, String name, String anchor, boolean neu) {
        String id = "#" + prefix() + "Sec" + name;
        ui.set(id + ".Text", c.t("qadmin.settings.sec." + anchor));
        // A gold rule marks the current jump target; every other section gets the normal line.
        String rule = anchor.equals(focus) ? "#c9a45cff" : LINE;
        QaUi.color(ui, id + "Rule", rule);
        if (neu) {
            ui.set(id + "New.Visible", true);
            ui.set(id + "NewLabel.Text", c.t("qadmin.settings.new"));
        }
    }

    /**
     * Zahlenfeld-Zeile: optionales Label, optionale Einheit, Eingabefeld mit
     * Fehlerzeile und Aenderungsmarke.
     */
    protected void num(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String id,
                       SettingsFields.Num n, boolean push, String labelKey, String unit) {
        if (labelKey != null) ui.set(id + "Lab.Text", c.t(labelKey));
        if (unit != null) ui.set(id + "Unit.Text", unit);
        field(ui, ev, c, id, n, push, true);
        numCd(ui, c, id, n);
    }

    /** Baut das Eingabefeld (Rohtext oder Draft-Wert, Fehlerrahmen, optional
     *  Fehlerzeile) und gibt seinen Fehler zurueck, sonst {@code null}. */
    protected SeText field(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String id,
                    SettingsFields.Num n, boolean push, boolean withErr) {
        var d = draft(c);
        // Pending raw text wins over the draft value, so an invalid entry is not overwritten on
        // redraw.
        String text = raw.containsKey(n.key) ? raw.get(n.key) : SettingsRules.number(n.get(d));
        // Without push, the box value is not rewritten, but the frame, error line and binding
        // still are.
        if (push) ui.set(id + ".Value", text);
        var error = fieldError(n, d);
        QaUi.color(ui, id + "Box", error != null ? ERR_LINE : NO_LINE);
        if (withErr) {
            ui.set(id + "Err.Visible", error != null);
            if (error != null) ui.set(id + "ErrText.Text", tr(c, error));
        }
        Bind.input(ev, id, id() + ":in:" + n.key);
        return error;
    }

    /**
     * Aenderungsmarke: sichtbar, wenn der Draft-Wert vom gespeicherten Stand
     * abweicht und keine Roheingabe offen ist.
     */
    protected void numCd(UICommandBuilder ui, AdminCtx c, String id, SettingsFields.Num n) {
        // Double.compare treats NaN as equal to NaN, and 0.0 as different from -0.0.
        boolean changed = Double.compare(n.get(draft(c)), n.get(saved(c))) != 0;
        // Hidden while raw text is pending, since the draft value is then not what the box shows.
        ui.set(id + "Cd.Visible", changed && !raw.containsKey(n.key));
    }

    /** Fehler eines Zahlenfelds: eine offene Roheingabe zaehlt, sonst der
     *  Draft-Wert gegen die Grenzen seiner Regel. */
    protected SeText fieldError(SettingsFields.Num n, QuestConfig.ConfigData d) {
        String v = raw.get(n.key);
        if (v != null) {
            // Raw text is checked against the field's real rule, so its error can be about format
            // or range.
            var check = SettingsRules.check(v, n.rule);
            return check.ok() ? null : check.error();
        }
        double x = n.get(d);
        return n.rule.contains(x) ? null : SettingsRules.rangeError(n.rule);
    }

    /**
     * Toggle-Kachel mit Aenderungsmarke gegenueber dem gespeicherten Stand;
     * ein Klick sendet {@code tg:<feld>}.
     */
    protected void toggle(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String id,
                          SettingsFields.Toggle t, String sub) {
        var d = draft(c);
        boolean on = t.get(d);
        QaUi.toggle(ui, id, on, c.t(t.labelKey()), sub);
        ui.set(id + "Cd.Visible", on != t.get(saved(c)));
        Bind.click(ev, id, id() + ":tg:" + t.key);
    }

    /** Kleiner Chip: Text + Textfarbe + Rahmenfarbe. */
    protected static void chip(UICommandBuilder ui, String id, String text, String textColor, String border) {
        ui.set(id + "Label.Text", text);
        ui.set(id + "Label.Style.TextColor", textColor);
        QaUi.color(ui, id, border);
    }

    /** Beschriftete Sprungmarke, Breite aus dem Text geschaetzt. */
    protected static void link(UICommandBuilder ui, UIEventBuilder ev, String id, String text, String action) {
        ui.set(id + "Label.Text", text);
        QaUi.size(ui, id, linkWidth(text), 18);
        Bind.click(ev, id, action);
    }

    /**
     * Example: "Edit" has 4 chars, and round(27.2) + 6 gives 33.
     */
    protected static int linkWidth(String text) { return textWidth(text, 6.8F) + 6; }

    /** Setzt einen Text vor einem Link in einer Zeile fester Breite; bricht er
     *  um, bekommt er die zweizeilige Hoehe. Gibt zurueck, ob er umbricht. */
    protected static boolean textBeforeLink(UICommandBuilder ui, String label, String text, String link,
                                             int row, int gap, int oneLine, int twoLines) {
        // Example: row 400, gap 8 and a 33-wide link leave a room of 359. The label gets min(need,
        // room) and never less than 0.
        int room = row - gap - linkWidth(link), need = Pack.textWidth(text, 12.0) + 4;
        boolean wraps = need > room;
        ui.set(label + ".Text", text);
        QaUi.size(ui, label, Math.max(0, Math.min(need, room)), wraps ? twoLines : oneLine);
        return wraps;
    }

    /** Grobe Textbreite: Zeichenzahl mal Zeichenbreite. */
    protected static int textWidth(String text, float perChar) {
        // Null text has width 0.
        return text == null ? 0 : Math.round(text.length() * perChar);
    }

    /** Loest einen {@link SeText} auf und bleibt null-sicher. */
    protected String tr(AdminCtx c, SeText s) { return s == null ? "" : s.resolve(c::t); }

    /** Ganzzahl im Format der Admin-Sprache. */
    protected static String fmt(AdminCtx c, long v) {
        return NumberFormat.getIntegerInstance(locale(c)).format(v);
    }

    /** Dezimalzahl im Format der Admin-Sprache, hoechstens zwei Nachkommastellen. */
    protected static String fmtDec(AdminCtx c, double v) {
        var f = NumberFormat.getNumberInstance(locale(c));
        // Example: in a German locale, 1234.567 is shown as "1.234,57".
        f.setMaximumFractionDigits(2);
        return f.format(v);
    }

    /** Locale der Admin-Sprache, Englisch ohne Angabe. */
    protected static Locale locale(AdminCtx c) {
        String l = c.language();
        // Without a language, English formatting is used.
        return l == null ? Locale.ENGLISH : Locale.forLanguageTag(l);
    }

    /** Rahmenfarbe eines Chips: gruen wenn ok, sonst gold. */
    protected static String chipBorder(boolean ok) { return ok ? "#1f4a37ff" : "#6a4e1cff"; }
}
