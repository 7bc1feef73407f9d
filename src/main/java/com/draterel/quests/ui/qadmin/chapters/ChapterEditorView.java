/*
 * Writes one chapter's two editor forms into the UI command and event builders. general() fills in
 * the id, name, description, category and the auto-chain and hidden toggles; unlock() fills in the
 * unlock-mode pills, the box for the chosen mode, a plain-words sentence, an order warning and the
 * completion-fact field. Each method reads the draft from AdminCtx and the view state held on
 * ChaptersTab, and binds clicks and inputs to "chapters:…" action strings. The push flag decides
 * whether input values are overwritten. Without push, the text a user is typing is kept while
 * labels, hints and colors are refreshed.
 */
package com.draterel.quests.ui.qadmin.chapters;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.FactInfo;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.Pack;
import com.draterel.quests.util.Quotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Writes one chapter's editor forms — general (identity, category, flags) and unlock
 *  (sentence, conditions, fact set on completion). */
final class ChapterEditorView {

    /**
     * Fixed number of chip slots in each text block, so languages past the twelfth get no chip.
     * The per-language rows use one slot fewer because the admin's own language is left out of
     * them.
     */
    static final int LANG_SLOTS = 12;
    /**
     * Row template appended once for every three requirement pills in reqBox.
     */
    private static final String REQ_DOC = "Pages/QuestAdmin/QaChaptersReqRow.ui";

    private ChapterEditorView() {
    }

    // ── Allgemein ───────────────────────────────────────────────────────────

    static void general(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev,
                        AdminCtx c, boolean push) {
        AdminDraft d = c.draft();
        // The id can only be edited while the draft marks the chapter as new; for saved chapters
        // the id box is hidden.
        boolean isNew = d.isNew(Kind.CHAPTER, ch.getId());
        ui.set("#ChIdBox.Visible", isNew);
        if (isNew) {
            idBox(t, ch, ui, ev, c, push);
        }
        // "Name" and "Desc" become element prefixes such as "#ChNameIn", while "name" and "desc"
        // go into the action strings.
        textBlock(t, ui, ev, c, push, "Name", "name", AdminDraft.nameKey(Kind.CHAPTER, ch.getId()),
                "qadmin.chapters.f.name");
        textBlock(t, ui, ev, c, push, "Desc", "desc", AdminDraft.descriptionKey(Kind.CHAPTER, ch.getId()),
                "qadmin.chapters.f.desc");

        // Category.
        ui.set("#ChCatLbl.Text", c.t("qadmin.chapters.f.category"));
        String cat = ch.getCategory();
        // Pill i stands for CATEGORIES.get(i); it is lit when the chapter's category matches,
        // ignoring case.
        for (int i = 0; i < ChaptersView.CATEGORIES.size(); i++) {
            String k = ChaptersView.CATEGORIES.get(i);
            QaUi.pill(ui, "#ChCat" + i, c.t("qadmin.chapters.cat." + k), k.equalsIgnoreCase(cat));
            Bind.click(ev, "#ChCat" + i, "chapters:cat:" + k);
        }
        // A category not in the list, null included, falls back to the "main" hint.
        String hintKey = "qadmin.chapters.cat."
                + (ChaptersView.CATEGORIES.contains(cat) ? cat : "main") + ".hint";
        ui.set("#ChCatHint.Text", c.t(hintKey));

        // Auto chain.
        boolean auto = ch.isAutoChain();
        QaUi.toggle(ui, "#ChTgAuto", auto, c.t("qadmin.chapters.auto.title"),
                c.t(auto ? "qadmin.chapters.auto.hint.on" : "qadmin.chapters.auto.hint.off"));
        // Only the auto-chain toggle shows the "new" tag; the hidden toggle switches it off below.
        ui.set("#ChTgAutoNew.Visible", true);
        ui.set("#ChTgAutoNewLabel.Text", c.t("qadmin.chapters.new"));
        Bind.click(ev, "#ChTgAuto", "chapters:auto");

        // Hidden flag.
        boolean hidden = ch.isHidden();
        QaUi.toggle(ui, "#ChTgHid", hidden, c.t("qadmin.chapters.hidden.title"),
                c.t(hidden ? "qadmin.chapters.hidden.hint.on" : "qadmin.chapters.hidden.hint.off"));
        ui.set("#ChTgHidNew.Visible", false);
        Bind.click(ev, "#ChTgHid", "chapters:hidden");
    }

    /** The id field on a not-yet-saved chapter. */
    private static void idBox(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev,
                              AdminCtx c, boolean push) {
        ui.set("#ChIdLbl.Text", c.t("qadmin.chapters.f.id"));
        // Is true when no edit is pending and the box last showed a different chapter's id,
        // meaning the selection moved. The id is then rewritten even without push.
        boolean followed = t.pendingId == null && !ch.getId().equals(t.idShown);
        if (push || followed) {
            ui.set("#ChIdIn.Value", t.pendingId != null ? t.pendingId : ch.getId());
            if (t.pendingId == null) {
                // idShown is recorded only when the real id is shown, not while a pending edit is
                // in the box.
                t.idShown = ch.getId();
            }
        }
        Bind.input(ev, "#ChIdIn", "chapters:in:id");
        String msg;
        Dot dot;
        // Checks in order: no pending edit is OK (with its own wording when the id follows the
        // name), then empty, then malformed; a non-empty, well-formed pending id gets the "taken"
        // message.
        if (t.pendingId == null) {
            msg = c.t(t.idFollowsName.contains(ch.getId())
                    ? "qadmin.chapters.id.okFollows" : "qadmin.chapters.id.ok");
            dot = Dot.OK;
        } else if (t.pendingId.isEmpty()) {
            msg = c.t("qadmin.chapters.id.missing", ch.getId());
            dot = Dot.ERR;
        } else if (!AdminDraft.isValidId(t.pendingId)) {
            msg = c.t("qadmin.chapters.id.invalid", ch.getId());
            dot = Dot.ERR;
        } else {
            msg = c.t("qadmin.chapters.id.taken", t.pendingId, ch.getId());
            dot = Dot.ERR;
        }
        msg(ui, "#ChIdMsg", msg, dot);
    }

    /** One localisable block: label, admin-language input, language chips, collapsible per-language
     *  rows. States per language: missing → amber, placeholder, explained. */
    private static void textBlock(ChaptersTab t, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                  boolean push, String f, String field, String key, String labelKey) {
        TranslationDraft tr = c.draft().translations();
        String lang = c.language();
        String x = "#Ch" + f;
        ui.set(x + "Lbl.Text", c.t(labelKey));
        ui.set(x + "Hint.Text", c.t("qadmin.chapters.f.adminLang", languageName(lang, lang)));
        // The marker matches focusField "name" for the name field, and "description" for any other
        // field.
        ui.set(x + "Mark.Visible", Objects.equals(t.focusField,
                "name".equals(field) ? "name" : "description"));

        // A null value means the admin language has no text for this key, which triggers the
        // placeholder below.
        String own = tr.get(lang, key);
        if (push) {
            ui.set(x + "In.Value", own != null ? own : "");
        }
        // The fallback text is shown as a placeholder only when the own text is missing and a
        // fallback exists; otherwise the placeholder is blank.
        String ph = tr.placeholder(lang, key);
        ui.set(x + "In.PlaceholderText",
                own == null && ph != null ? c.t("qadmin.chapters.lang.missingSees", ph) : "");
        Bind.input(ev, x + "In", "chapters:in:" + field);

        // Chips: one per language, muted = translated, amber = missing.
        List<String> langs = tr.languages();
        int has = 0;
        // Each chip is muted when its language has the key and amber when it doesn't; has counts
        // the muted chips. Example: three languages with two translated gives the "some" summary
        // with 2 and 3, in amber.
        for (int i = 0; i < LANG_SLOTS; i++) {
            String chip = x + "Chip" + i;
            boolean show = i < langs.size();
            ui.set(chip + ".Visible", show);
            if (!show) {
                continue;
            }
            boolean ok = tr.has(langs.get(i), key);
            if (ok) {
                has++;
            }
            ui.set(chip + "Label.Text", code(langs.get(i)));
            ui.set(chip + "Label.Style.TextColor", ok ? "#938f86ff" : "#e0a23cff");
            QaUi.color(ui, chip + "Line", ok ? "#2a3240ff" : "#6a4a1cff");
        }
        // The "all" wording and grey color appear only when every listed language is counted.
        ui.set(x + "Sum.Text", has == langs.size()
                ? c.t("qadmin.chapters.lang.all", langs.size())
                : c.t("qadmin.chapters.lang.some", has, langs.size()));
        ui.set(x + "Sum.Style.TextColor", has == langs.size() ? "#5f6470ff" : "#e0a23cff");
        Bind.click(ev, x + "Chips", "chapters:fold:" + field);
        // langOpen holds one field name, so at most one block's rows are unfolded at a time.
        boolean open = field.equals(t.langOpen);
        ui.set(x + "Fold.Text", open ? "^" : "v");
        ui.set(x + "Rows.Visible", open);
        if (!open) {
            return;
        }

        // One editable row per other language.
        List<String> others = new ArrayList<>();
        // Example: languages en, de and fr with admin language de give rows for en and fr, in list
        // order.
        for (String l : langs) {
            if (!l.equals(lang)) {
                others.add(l);
            }
        }
        for (int i = 0; i < LANG_SLOTS - 1; i++) {
            String row = x + "Row" + i;
            boolean show = i < others.size();
            ui.set(row + ".Visible", show);
            if (!show) {
                continue;
            }
            String l = others.get(i);
            String v = tr.get(l, key);
            ui.set(row + "Code.Text", code(l));
            ui.set(row + "Code.Style.TextColor", v != null ? "#938f86ff" : "#e0a23cff");
            if (push) {
                ui.set(row + "In.Value", v != null ? v : "");
            }
            String fb = tr.placeholder(l, key);
            // Placeholder order: empty when a value exists, else the fallback text, else a plain
            // "missing".
            ui.set(row + "In.PlaceholderText", v != null ? ""
                    : fb != null ? c.t("qadmin.chapters.lang.missingSees", fb)
                            : c.t("qadmin.chapters.lang.missing"));
            // The action carries both the field and the language, for example
            // "chapters:in:lang:name:fr".
            Bind.input(ev, row + "In", "chapters:in:lang:" + field + ":" + l);
        }
        ui.set(x + "Note.Text", c.t("qadmin.chapters.lang.note"));
    }

    // ── Freischaltung ───────────────────────────────────────────────────────

    static void unlock(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev,
                       AdminCtx c, boolean push) {
        AdminDraft d = c.draft();
        List<ChapterGraph.Node> nodes = ChaptersTab.nodes(d);
        // me copies the stored graph node but swaps in the rule from ChapterActions.effective.
        // This way sentence() and lateWaits() judge the rule being edited, not the stored one.
        UnlockRule r = ChapterActions.effective(t, ch);
        ChapterGraph.Node stored = ChapterGraph.find(nodes, ch.getId());
        ChapterGraph.Node me = new ChapterGraph.Node(stored.id(), stored.quests(), r, stored.setsFact());

        // Mode pills.
        ui.set("#ChUSec.Text", c.t("qadmin.chapters.u.section"));
        String[] modes = {"qadmin.chapters.u.mode.none", "qadmin.chapters.u.mode.chapters",
                "qadmin.chapters.u.mode.fact"};
        UnlockRule.Mode[] mm = {UnlockRule.Mode.NONE, UnlockRule.Mode.CHAPTERS, UnlockRule.Mode.FACT};
        // Pill index i maps to mm[i] and the action "chapters:mode:i". CUSTOM has no pill, so a
        // custom rule lights none of the three.
        for (int i = 0; i < 3; i++) {
            QaUi.pill(ui, "#ChMode" + i, c.t(modes[i]), r.mode() == mm[i]);
            Bind.click(ev, "#ChMode" + i, "chapters:mode:" + i);
        }

        boolean fact = r.mode() == UnlockRule.Mode.FACT;
        ui.set("#ChFactBox.Visible", fact);
        if (fact) {
            factBox(ch, r, nodes, ui, ev, c);
        }
        boolean chapters = r.mode() == UnlockRule.Mode.CHAPTERS;
        ui.set("#ChReqBox.Visible", chapters);
        if (chapters) {
            reqBox(t, ch, r, ui, ev, c);
        }
        boolean custom = r.mode() == UnlockRule.Mode.CUSTOM;
        ui.set("#ChCustomBox.Visible", custom);
        if (custom) {
            ui.set("#ChCustomLbl.Text", c.t("qadmin.chapters.u.custom"));
            // Example: raw "x" with rawChapters a and b shows "x  +  a, b"; a null raw shows only
            // the chapters part.
            String raw = r.raw() != null ? r.raw() : "";
            if (!r.rawChapters().isEmpty()) {
                raw = raw + "  +  " + String.join(", ", r.rawChapters());
            }
            ui.set("#ChCustomRaw.Text", raw);
            ui.set("#ChCustomNote.Text", c.t("qadmin.chapters.u.custom.note"));
        }

        ui.set("#ChSentence.Text", sentence(c, nodes, me));

        // Our own rule: unlocked later than a chapter we wait on.
        List<String> late = ChapterGraph.lateWaits(nodes, me);
        // The warning and its spacer are shown together, and only the first late chapter is named
        // in the text.
        ui.set("#ChUWarn.Visible", !late.isEmpty());
        ui.set("#ChUWarnGap.Visible", !late.isEmpty());
        if (!late.isEmpty()) {
            ui.set("#ChUWarnText.Text",
                    c.t("qadmin.chapters.u.late", ChaptersTab.shortName(c, ch.getId()),
                            ChaptersTab.shortName(c, late.get(0))));
            ui.set("#ChUWarnBtnLabel.Text", c.t("qadmin.chapters.u.fixOrder"));
            Bind.click(ev, "#ChUWarnBtn", "chapters:fixorder");
        }

        // The am-I-done switch.
        ui.set("#ChDoneSec.Text", c.t("qadmin.chapters.u.done"));
        ui.set("#ChSetsLbl.Text", c.t("qadmin.chapters.f.sets"));
        String sets = ch.getSetsFact();
        if (push) {
            ui.set("#ChSetsIn.Value", sets != null ? sets : "");
        }
        Object val = ch.getSetsFactValue();
        // A null or true value reads as the "true" label, false as "false", and any other object
        // through String.valueOf.
        ui.set("#ChSetsUnit.Text", "= " + (val == null || Boolean.TRUE.equals(val)
                ? c.t("qadmin.chapters.true")
                : Boolean.FALSE.equals(val) ? c.t("qadmin.chapters.false") : String.valueOf(val)));
        Bind.input(ev, "#ChSetsIn", "chapters:in:sets");
        setsMessage(ch, sets, nodes, ui, c);

        ui.set("#ChAutoNote.Text", c.t("qadmin.chapters.u.autoFact",
                ChapterGraph.autoFact(ch.getId())));
    }

    private static void factBox(Chapter ch, UnlockRule r, List<ChapterGraph.Node> nodes,
                                 UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        ui.set("#ChFactLbl.Text", c.t("qadmin.chapters.u.fact"));
        ui.set("#ChFactHint.Text", c.t("qadmin.chapters.u.fact.hint"));

        // Value pills sized to their labels; the fact button gets the remaining width.
        String yes = c.t("qadmin.chapters.true");
        String no = c.t("qadmin.chapters.false");
        int yesW = QaUi.buttonWidth(yes, 64, 8, 2.0f, 16);
        int noW = QaUi.buttonWidth(no, 64, 8, 2.0f, 16);
        // Both value pills start at 64 wide, and any extra width they need is taken from the
        // 230-wide fact button. Example: yesW 80 and noW 64 give factW = 230 - 16 - 0 = 214.
        int factW = 230 - (yesW - 64) - (noW - 64);
        QaUi.size(ui, "#ChFactBtn", factW, 26);
        String factName = r.fact().isBlank() ? c.t("qadmin.chapters.u.fact.pick") : r.fact();
        // The fact name is trimmed to the button width minus 26, at size 11.0.
        ui.set("#ChFactName.Text", Pack.fitText(factName, factW - 26, 11.0));
        Bind.click(ev, "#ChFactBtn", "chapters:fact");

        QaUi.pill(ui, "#ChOpEq", "=", r.eq());
        QaUi.pill(ui, "#ChOpNe", "!=", !r.eq());
        QaUi.pill(ui, "#ChValT", yes, r.value());
        QaUi.pill(ui, "#ChValF", no, !r.value());
        QaUi.size(ui, "#ChValT", yesW, 26);
        QaUi.size(ui, "#ChValF", noW, 26);
        Bind.click(ev, "#ChOpEq", "chapters:op:eq");
        Bind.click(ev, "#ChOpNe", "chapters:op:ne");
        Bind.click(ev, "#ChValT", "chapters:val:t");
        Bind.click(ev, "#ChValF", "chapters:val:f");

        // Where the fact comes from.
        String src = ChapterGraph.factSources(nodes).get(r.fact());
        String text;
        String color;
        if (r.fact().isBlank()) {
            text = c.t("qadmin.chapters.u.fact.none");
            color = "#f18da0ff";
        } else if (ch.getId().equals(src)) {
            text = c.t("qadmin.chapters.u.fact.self");
            color = "#f18da0ff";
        } else if (src != null) {
            text = c.t("qadmin.chapters.u.fact.byChapter", ChaptersTab.name(c, src));
            color = "#5f6470ff";
        } else {
            List<String> setters = setters(c, r.fact());
            text = setters.isEmpty() ? c.t("qadmin.chapters.u.fact.nobody")
                    : c.t("qadmin.chapters.u.fact.by", String.join(", ", setters));
            // Amber means no known setter exists; muted grey means at least one was found.
            color = setters.isEmpty() ? "#e0a23cff" : "#5f6470ff";
        }
        ui.set("#ChFactSrc.Text", text);
        ui.set("#ChFactSrc.Style.TextColor", color);
    }

    private static void reqBox(ChaptersTab t, Chapter ch, UnlockRule r, UICommandBuilder ui,
                                UIEventBuilder ev, AdminCtx c) {
        ui.set("#ChReqLbl.Text", c.t("qadmin.chapters.u.required"));
        List<Chapter> others = new ArrayList<>();
        // Every chapter except this one can be chosen as a requirement.
        for (Chapter o : c.draft().chapters()) {
            if (!o.getId().equals(ch.getId())) {
                others.add(o);
            }
        }
        final int PER_ROW = 3;
        // Ceiling division. Example: 7 other chapters give 3 rows and 9 slots, and the last two
        // slots are hidden.
        int rows = (others.size() + PER_ROW - 1) / PER_ROW;
        // Rows are rebuilt only when their count changes, with the count cached in
        // t.shown.reqRows; otherwise the existing rows are updated in place.
        if (t.shown.reqRows != rows) {
            ui.clear("#ChReqRows");
            for (int i = 0; i < rows; i++) {
                ui.append("#ChReqRows", REQ_DOC);
            }
            t.shown.reqRows = rows;
        }
        for (int i = 0; i < rows * PER_ROW; i++) {
            // Slot i sits in row i / 3, at pill i % 3; for example i = 4 gives "#ChReqRows[1]
            // #P1".
            String p = "#ChReqRows[" + (i / PER_ROW) + "] #P" + (i % PER_ROW);
            boolean show = i < others.size();
            ui.set(p + ".Visible", show);
            if (!show) {
                continue;
            }
            String id = others.get(i).getId();
            QaUi.pill(ui, p, ChaptersTab.shortName(c, id), r.chapters().contains(id));
            Bind.click(ev, p, "chapters:req:" + id);
        }
    }

    // ── the statement ───────────────────────────────────────────────────────

    /** The unlock condition, read back in plain words. */
    static String sentence(AdminCtx c, List<ChapterGraph.Node> nodes, ChapterGraph.Node me) {
        // Returns the first matching phrase for the rule's mode; any mode other than NONE,
        // CHAPTERS or FACT falls to the custom wording.
        UnlockRule r = me.unlock();
        switch (r.mode()) {
            case NONE:
                return c.t("qadmin.chapters.s.free");
            case CHAPTERS: {
                if (r.chapters().isEmpty()) {
                    return c.t("qadmin.chapters.s.pickChapter");
                }
                List<String> names = new ArrayList<>();
                for (String id : r.chapters()) {
                    names.add(Quotes.of(ChaptersTab.name(c, id)));
                }
                // One chapter uses the singular key and more use the plural; names are quoted and
                // joined with the localised "and".
                return c.t(names.size() > 1 ? "qadmin.chapters.s.chapters"
                                : "qadmin.chapters.s.chapter",
                        String.join(c.t("qadmin.chapters.s.and"), names));
            }
            case FACT: {
                if (r.fact().isBlank()) {
                    return c.t("qadmin.chapters.s.pickFact");
                }
                String src = ChapterGraph.factSources(nodes).get(r.fact());
                // When another chapter sets the fact and the rule waitsForFact, the sentence names
                // that chapter instead of spelling out the fact comparison.
                if (src != null && !src.equals(me.id()) && r.waitsForFact()) {
                    return c.t("qadmin.chapters.s.chapter", Quotes.of(ChaptersTab.name(c, src)));
                }
                return c.t("qadmin.chapters.s.fact", r.fact(),
                        r.eq() ? "=" : "!=",
                        c.t(r.value() ? "qadmin.chapters.true" : "qadmin.chapters.false"));
            }
            default:
                return c.t("qadmin.chapters.s.custom");
        }
    }

    private static void setsMessage(Chapter ch, String sets, List<ChapterGraph.Node> nodes,
                                     UICommandBuilder ui, AdminCtx c) {
        // Checks in order: blank (muted), bad fact name (error), nobody reads it (muted), else
        // lists its readers (OK).
        if (sets == null || sets.isBlank()) {
            msg(ui, "#ChSetsMsg", c.t("qadmin.chapters.sets.none"), Dot.MUTED);
            return;
        }
        if (!UnlockRule.validFactName(sets)) {
            msg(ui, "#ChSetsMsg", c.t("qadmin.chapters.sets.invalid"), Dot.ERR);
            return;
        }
        List<String> readers = ChapterGraph.factReaders(nodes, sets, ch.getId());
        if (readers.isEmpty()) {
            msg(ui, "#ChSetsMsg", c.t("qadmin.chapters.sets.unread"), Dot.MUTED);
            return;
        }
        List<String> names = new ArrayList<>();
        for (String id : readers) {
            names.add(Quotes.of(ChaptersTab.shortName(c, id)));
        }
        msg(ui, "#ChSetsMsg", c.t("qadmin.chapters.sets.readBy", String.join(", ", names)), Dot.OK);
    }

    // ── shared little painters ──────────────────────────────────────────────

    /** Traffic-light dot + message text. */
    enum Dot { OK, WARN, ERR, MUTED }

    /**
     * Turns on exactly one of the four dot elements under id and sets the text color to match it.
     */
    static void msg(UICommandBuilder ui, String id, String text, Dot dot) {
        ui.set(id + ".Text", text);
        ui.set(id + "Ok.Visible", dot == Dot.OK);
        ui.set(id + "Warn.Visible", dot == Dot.WARN);
        ui.set(id + "Err.Visible", dot == Dot.ERR);
        ui.set(id + "Muted.Visible", dot == Dot.MUTED);
        ui.set(id + ".Style.TextColor", switch (dot) {
            case OK -> "#43c98bff";
            case WARN -> "#e0a23cff";
            case ERR -> "#f18da0ff";
            case MUTED -> "#5f6470ff";
        });
    }

    /**
     * Gathers setters from every known fact with this exact name, so duplicate entries add up, in
     * knownFacts order. An unknown fact gives an empty list.
     */
    static List<String> setters(AdminCtx c, String fact) {
        List<String> out = new ArrayList<>();
        for (FactInfo f : c.draft().knownFacts()) {
            if (!f.name().equals(fact)) {
                continue;
            }
            for (String s : f.setBy()) {
                out.add(source(c, s));
            }
        }
        return out;
    }

    /**
     * Splits at the first colon only, so the id may contain more colons. Example: "quest:abc"
     * becomes the quest label with abc's quest name. A source with no colon, or an unknown kind,
     * is returned as is.
     */
    static String source(AdminCtx c, String src) {
        int colon = src.indexOf(':');
        if (colon < 0) {
            return src;
        }
        String kind = src.substring(0, colon);
        String id = src.substring(colon + 1);
        return switch (kind) {
            case "quest" -> c.t("qadmin.chapters.src.quest", ChapterActions.questName(c, id));
            case "chapter" -> c.t("qadmin.chapters.src.chapter", ChaptersTab.shortName(c, id));
            case "chapter-complete" -> c.t("qadmin.chapters.src.chapterAuto", ChaptersTab.shortName(c, id));
            case "trigger" -> c.t("qadmin.chapters.src.trigger", id);
            case "dialog" -> c.t("qadmin.chapters.src.dialog", id);
            default -> src;
        };
    }

    /**
     * Keeps the part before the first dash, in upper case: "pt-BR" gives "PT" and "en" gives "EN".
     * A dash at index 0 keeps the whole tag.
     */
    static String code(String lang) {
        int dash = lang.indexOf('-');
        return (dash > 0 ? lang.substring(0, dash) : lang).toUpperCase(Locale.ROOT);
    }

    /**
     * Names the language in the admin's locale with its first letter capitalised, for example "de"
     * shown in "en" gives "German". An empty display name falls back to the raw tag.
     */
    static String languageName(String lang, String adminLang) {
        Locale l = Locale.forLanguageTag(lang);
        Locale in = Locale.forLanguageTag(adminLang);
        String n = l.getDisplayLanguage(in);
        return n == null || n.isBlank() ? lang : n.substring(0, 1).toUpperCase(in) + n.substring(1);
    }
}
