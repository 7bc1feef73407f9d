package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.QuestSource;
import com.draterel.quests.admin.TranslationDraft;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.List;
import java.util.Locale;

/**
 * The texts tab of the flat quest editor: one row per translation with its status chip,
 * the name/description fields, the "remove custom translation" action. Handlers take
 * the {@code tx:*} clicks and {@code tx.*} inputs the page routes here.
 */
final class TextsView {

    static final String ROW = "Pages/QuestAdmin/QaEditorLangRow.ui";

    private TextsView() {}

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        TranslationDraft tr = e.d.translations();
        String nameKey = AdminDraft.nameKey(Kind.QUEST, e.id);
        String descKey = AdminDraft.descriptionKey(Kind.QUEST, e.id);
        List<String> langs = tr.languages();
        // Uses the chosen text language if it is still listed, otherwise the first listed
        // language, and only when none are listed the admin's own language.
        String cur = langs.contains(e.textLang()) ? e.textLang()
            : langs.isEmpty() ? e.lang : langs.get(0);

        // The translation table — one row per language.
        EdUi.section(ui, "#TxSec", e.t("qadmin.editor.tx.sec"));
        QaUi.newChip(ui, "#TxNew", e.t("qadmin.editor.new"), 32, 15, 1);
        ui.set("#TxCount.Text", e.t("qadmin.editor.tx.count",
            tr.translatedCount(nameKey), langs.size()));
        // Rebuild is keyed on the row count. Rows are cleared and appended only when the count
        // changes; otherwise the existing rows are updated in place.
        if (e.st.rebuild("#TxRows", String.valueOf(langs.size()))) {
            ui.clear("#TxRows");
            for (int i = 0; i < langs.size(); i++) ui.append("#TxRows", ROW);
        }
        // 33 per row; change it along with the row layout in ROW.
        QaUi.height(ui, "#TxRows", langs.size() * 33);
        for (int i = 0; i < langs.size(); i++) {
            String l = langs.get(i);
            String s = "#TxRows[" + i + "]";
            String name = tr.get(l, nameKey);
            boolean hasName = name != null && !name.isBlank();
            boolean hasDesc = tr.has(l, descKey);
            ui.set(s + " #LrCode.Text", code(l));
            ui.set(s + " #LrLang.Text", language(l, e.lang));
            ui.set(s + " #LrOn.Visible", l.equals(cur));

            if (hasName) {
                // A real name gets 46 characters. The fallback gets 36 because the translated
                // wrapper text takes up the rest.
                ui.set(s + " #LrVal.Text", QaUi.ellipsis(name, 46));
                ui.set(s + " #LrVal.Style.TextColor", "#eef0f4ff");
            } else {
                String ph = tr.placeholder(l, nameKey);
                ui.set(s + " #LrVal.Text", e.t("qadmin.editor.tx.fallback",
                    QaUi.ellipsis(ph != null && !ph.isBlank() ? ph : "-", 36)));
                ui.set(s + " #LrVal.Style.TextColor", "#5f6470ff");
            }
            // The status chip: drafted, missing, name only, from file, or complete.
            String[] chip = status(e, tr.origin(l, nameKey), hasName, hasDesc);
            ui.set(s + " #LrChipLabel.Text", chip[0]);
            ui.set(s + " #LrChipLabel.Style.TextColor", chip[1]);
            QaUi.color(ui, s + " #LrChip", chip[2]);
            EdUi.click(ev, s + " #LrBtn", "tx:lang:" + l);
        }

        // The fields for the selected language.
        EdUi.section(ui, "#TxLangSec", language(cur, e.lang).toUpperCase(java.util.Locale.ROOT));
        ui.set("#TxFile.Text", "localization/custom_" + cur + ".json");
        ui.set("#TxNameLabel.Text", e.t("qadmin.editor.tx.name"));
        ui.set("#TxDescLabel.Text", e.t("qadmin.editor.tx.desc"));

        // Missing or removed values show a faint fallback placeholder.
        TranslationDraft.Origin nameOrigin = tr.origin(cur, nameKey);
        TranslationDraft.Origin descOrigin = tr.origin(cur, descKey);
        ui.set("#TxName.PlaceholderText", placeholder(e, tr, cur, nameKey));
        ui.set("#TxDesc.PlaceholderText", placeholder(e, tr, cur, descKey));
        // Field values are only written when a push is requested.
        if (push) {
            String n = tr.get(cur, nameKey), d = tr.get(cur, descKey);
            ui.set("#TxName.Value", n == null ? "" : n);
            ui.set("#TxDesc.Value", d == null ? "" : d);
        }
        EdUi.fieldBox(ui, "#TxNameBox", e.worst("name"), e.focused("name"));
        EdUi.fieldBox(ui, "#TxDescBox", e.worst("description"), e.focused("description"));
        EdUi.input(ev, "#TxName", "tx.name");
        EdUi.input(ev, "#TxDesc", "tx.desc");

        // The footnote shows the validator's issue for the name, or where the value lives.
        boolean base = e.d.questSource(e.id).isBase();
        String issue = e.issueText("name");
        // A validator issue takes precedence over the note about where the value is stored, and is
        // coloured by its severity.
        ui.set("#TxNote.Text", issue != null ? issue : e.t(
            base ? "qadmin.editor.tx.note_base" : "qadmin.editor.tx.note_custom", cur));
        ui.set("#TxNote.Style.TextColor", issue != null ? EdUi.color(e.worst("name")) : "#5f6470ff");

        // The removal only shows where there is a custom or drafted value to remove.
        boolean removable = removable(nameOrigin) || removable(descOrigin);
        ui.set("#TxRemoveRow.Visible", removable);
        ui.set("#TxRemoveLabel.Text", e.t("qadmin.editor.tx.remove"));
        // The click is bound only while the row is visible, so a hidden button cannot fire
        // "tx:remove".
        if (removable) EdUi.click(ev, "#TxRemove", "tx:remove");
    }

    /** Whether the editor's own action drops this origin — a custom or drafted value. */
    private static boolean removable(TranslationDraft.Origin o) {
        return o == TranslationDraft.Origin.CUSTOM || o == TranslationDraft.Origin.DRAFT;
    }

    /** The faint fallback text for a missing or removed translation. */
    private static String placeholder(Ed e, TranslationDraft tr, String lang, String key) {
        TranslationDraft.Origin o = tr.origin(lang, key);
        if (o != TranslationDraft.Origin.MISSING && o != TranslationDraft.Origin.REMOVED) return "";
        String ph = tr.placeholder(lang, key);
        return ph != null && !ph.isBlank()
            ? e.t("qadmin.editor.tx.fallback_ph", QaUi.ellipsis(ph, 60))
            : e.t("qadmin.editor.tx.empty_ph");
    }

    /** The status chip caption, text colour and fill of one translation row. */
    private static String[] status(Ed e, TranslationDraft.Origin o, boolean hasName, boolean hasDesc) {
        // Order matters. A draft wins over everything, even a missing name. Missing comes before
        // "name only", and "from file" is shown only when both texts are present.
        if (o == TranslationDraft.Origin.DRAFT) {
            return new String[] {e.t("qadmin.editor.tx.st_draft"), "#e9d3a0ff", "#8a7444ff"};
        }
        if (!hasName) {
            return new String[] {e.t("qadmin.editor.tx.st_missing"), "#e0a23cff", "#5a4420ff"};
        }
        if (!hasDesc) {
            return new String[] {e.t("qadmin.editor.tx.st_name_only"), "#e0a23cff", "#5a4420ff"};
        }
        if (o == TranslationDraft.Origin.BUNDLED) {
            return new String[] {e.t("qadmin.editor.tx.st_file"), "#43c98bff", "#24513cff"};
        }
        return new String[] {e.t("qadmin.editor.tx.st_ok"), "#43c98bff", "#24513cff"};
    }

    /** Short uppercase language code — {@code de-DE} → {@code DE}. */
    static String code(String lang) {
        if (lang == null || lang.isEmpty()) return "?";
        // dash > 0 keeps a tag that starts with a dash whole instead of cutting it to nothing.
        // Example: "pt-BR" gives "PT".
        int dash = lang.indexOf('-');
        return (dash > 0 ? lang.substring(0, dash) : lang).toUpperCase(java.util.Locale.ROOT);
    }

    /** The language's name in the admin's language — {@code de-DE} → "Deutsch"; a
     *  tag the JVM cannot name shows raw. */
    static String language(String lang, String adminLang) {
        try {
            java.util.Locale l = java.util.Locale.forLanguageTag(lang);
            // Tags the JVM cannot name give an empty display name; that case, and any parse
            // failure, shows the tag as it is.
            String n = l.getDisplayLanguage(java.util.Locale.forLanguageTag(adminLang));
            if (n == null || n.isBlank()) return lang;
            return n.substring(0, 1).toUpperCase(java.util.Locale.forLanguageTag(adminLang)) + n.substring(1);
        } catch (RuntimeException ex) {
            return lang;
        }
    }

    static boolean handle(String verb, String arg, String value, Ed e) {
        TranslationDraft tr = e.d.translations();
        switch (verb) {
            case "lang" -> {
                // Unknown languages are ignored, but the click still counts as handled so it goes
                // no further.
                if (arg != null && tr.languages().contains(arg)) {
                    e.st.textLang = arg;
                    e.st.pushFields = true;
                }
                return true;
            }
            case "remove" -> {
                String lang = e.textLang();
                tr.remove(lang, AdminDraft.nameKey(Kind.QUEST, e.id));
                tr.remove(lang, AdminDraft.descriptionKey(Kind.QUEST, e.id));
                e.st.pushFields = true;
                e.edited();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** The live translation write for the name or description field. */
    static void input(String field, String value, Ed e) {
        TranslationDraft tr = e.d.translations();
        String lang = e.textLang();
        // Typing into the fields is dropped while the selected language is not among the draft's
        // languages.
        if (!tr.languages().contains(lang)) return;
        // Any field other than "tx.name" writes the description key.
        String key = "tx.name".equals(field)
            ? AdminDraft.nameKey(Kind.QUEST, e.id)
            : AdminDraft.descriptionKey(Kind.QUEST, e.id);
        tr.set(lang, key, value);
        e.edited();
    }

    /** Whether the quest's translations ship with it — base and pack quests. */
    static boolean shipped(QuestSource src) {
        // Pack quests ship their texts like base quests do, even though isBase() is false for
        // them.
        return src.isBase() || src.type() == QuestSource.Type.PACK;
    }
}
