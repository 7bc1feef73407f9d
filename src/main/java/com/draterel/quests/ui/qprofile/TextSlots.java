/*
 * Renders one editable text slot: the value field and its placeholder, the input binding, up to
 * CHIPS language chips in order() sequence, and a meta line summarising translation state. A ref
 * that DraftTexts treats as a key shows its text in the current language cur, while a plain ref
 * shows itself. languageAt rebuilds the same order, so a click sending "langAction:i" resolves to
 * the language drawn on chip i.
 */
package com.draterel.quests.ui.qprofile;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;

/**
 * The language-chip row above every text/key slot and its shared value-field render.
 * The admin's language comes first, then the draft's other languages.
 */
final class TextSlots {

    static final int CHIPS = 10;

    private static final String DIM = "#3a4456ff";

    private TextSlots() {
    }

    /**
     * The admin's language comes first only if the draft has it; the rest keep the draft's order.
     * Languages [de, en, fr] with admin en give [en, de, fr], and with admin es they stay [de, en,
     * fr].
     */
    static List<String> order(DraftTexts texts, String admin) {
        List<String> out = new ArrayList<>();
        List<String> all = texts.languages();
        if (all.contains(admin)) out.add(admin);
        for (String l : all) if (!l.equals(admin)) out.add(l);
        return out;
    }

    /**
     * Render one slot: the value field, its language chips and the meta line.
     *
     * @param setValue false when the field's value must not be overwritten.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, String field, String chips,
                       String ref, String cur, DraftTexts texts, String admin, int shared,
                       boolean setValue, String emptyHint, String inputAction, String langAction) {
        boolean key = ref != null && texts.isKey(ref);
        // A null ref shows empty, a plain ref shows itself, and a key shows its text in cur, which
        // may be null.
        String value = ref == null ? "" : key ? texts.get(ref, cur) : ref;
        if (setValue) {
            ui.set(field + ".Value", value == null ? "" : value);
        }
        // Untranslated key in the current language: show the store's placeholder text
        // instead of the empty hint.
        String ph = emptyHint == null ? "" : emptyHint;
        // The store's placeholder is used only when it is non-blank; otherwise the given empty
        // hint, or "" for a null hint, stays.
        if (key && (value == null || value.isEmpty())) {
            String p = texts.placeholder(ref, cur);
            if (p != null && !p.isBlank()) ph = p;
        }
        ui.set(field + ".PlaceholderText", ph);
        Bind.input(ev, field, inputAction);
        List<String> langs = order(texts, admin);
        int translated = 0;
        // Chip slots past the draft's languages are hidden, and a draft with more than CHIPS
        // languages gets no chip for the extra ones.
        for (int i = 0; i < CHIPS; i++) {
            String id = chips + "L" + i;
            boolean shown = i < langs.size();
            ui.set(id + ".Visible", shown);
            ui.set(id + "Gap.Visible", shown);
            if (shown) {
                String l = langs.get(i);
                // Only key refs can count as translated, so for plain text translated stays 0.
                boolean has = key && texts.get(ref, l) != null && !texts.get(ref, l).isBlank();
                if (has) translated++;
                boolean on = l.equals(cur);
                ui.set(id + "Label.Text", ProfileText.shortCode(l));
                // The current language, a translated one and an untranslated one each get a
                // distinct label colour.
                ui.set(id + "Label.Style.TextColor", on ? "#e9d3a0ff" : has ? "#c9c4baff" : "#5f6470ff");
                ui.set(id + "On.Visible", on);
                QaUi.color(ui, id + "Dot", has ? "#43c98bff" : DIM);
                // Without a ref there is nothing to translate, so the chips are drawn but not
                // clickable.
                if (ref != null) Bind.click(ev, id, langAction + ":" + i);
            }
        }
        String meta;
        String color = "#5f6470ff";
        if (ref == null) {
            meta = ProfileText.t("lang.none");
        } else if (!key) {
            meta = ProfileText.t("lang.plain");
        } else if (!cur.equals(admin)) {
            boolean missing = texts.get(ref, cur) == null || texts.get(ref, cur).isBlank();
            meta = missing ? ProfileText.t("lang.missing_in", ProfileText.languageName(cur))
                    : ProfileText.t("lang.own", ProfileText.languageName(cur));
            if (missing) color = "#e0a23cff";
        } else if (shared > 1) {
            meta = ProfileText.t("lang.shared", shared);
            color = "#e0a23cff";
        } else if (translated < langs.size()) {
            // Counts missing languages across the chip order, e.g. 3 languages with 2 translated
            // report 1 missing.
            meta = ProfileText.t("lang.missing_count", langs.size() - translated);
        } else {
            meta = ProfileText.t("lang.all", langs.size());
        }
        ui.set(chips + "Meta.Text", ProfileText.cut(meta, 90));
        ui.set(chips + "Meta.Style.TextColor", color);
    }

    /** The language behind a chip row position, or null when past the draft's languages. */
    static String languageAt(DraftTexts texts, String admin, int index) {
        List<String> langs = order(texts, admin);
        // Out-of-range indexes, including negative ones, yield null instead of throwing.
        return index >= 0 && index < langs.size() ? langs.get(index) : null;
    }
}
