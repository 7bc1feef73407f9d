package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.PoolDraft;
import com.draterel.quests.admin.QuestSource;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierConfig;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.QuestEdits;
import com.draterel.quests.ui.qadmin.editor.model.RewardMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Basics pane: identity, type and looks.
 *
 * <p>Where the quest lives is shown here - a story quest by its chapter, a pool
 * quest by its pool and weight. That placement is read from the draft (see
 * {@link AdminDraft}), not edited in place here.</p>
 */
final class BasicsView {

    /** Two category rows the .ui already lays out; the UI owns layout. */
    private static final EdUi.PillRows CAT_ROWS =
            new EdUi.PillRows(new String[] {"#BsCatRow0", "#BsCatRow1"},
                    new String[] {"#BsCat", "#BsCatB"}, 7, 610, 26);

    private BasicsView() {}

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
        QuestDefinition q = e.q;

        EdUi.section(ui, "#BsSec", e.t("qadmin.editor.bs.sec"));

        // ---- ID ------------------------------------------------------------
        ui.set("#BsIdLabel.Text", e.t("qadmin.editor.bs.id"));
        ui.set("#BsIdText.Text", e.id);
        ui.set("#BsIdRen.Text", e.t("qadmin.editor.bs.rename"));
        EdUi.click(ev, "#BsIdRen", "bs:ren");
        Severity idSev = e.worst("id");
        String idIssue = e.issueText("id");
        EdUi.fieldBox(ui, "#BsIdBox", idSev, e.focused("id"));
        // Only an error shows a dot on the id.
        ui.set("#BsIdDotErr.Visible", idSev == Severity.ERROR);
        ui.set("#BsIdDotGold.Visible", false);
        ui.set("#BsIdMsg.Text", idIssue != null ? idIssue : e.t("qadmin.editor.bs.id_hint"));
        // With no issue, the hint shows in the fixed muted colour.
        ui.set("#BsIdMsg.Style.TextColor",
                idIssue != null ? EdUi.color(idSev) : "#5f6470ff");

        // ---- Type ----------------------------------------------------------
        ui.set("#BsTypeLabel.Text", e.t("qadmin.editor.bs.type"));
        List<String> types = QuestEdits.TYPES;
        for (int i = 0; i < types.size(); i++) {
            String t = types.get(i);
            EdUi.pill(ui, "#BsType" + i, e.t("questbook.type." + t),
                    t.equals(q.getType()), 74, 28);
            EdUi.click(ev, "#BsType" + i + " #P", "bs:type:" + t);
        }
        // A type the pills don't list must not leave the card with nothing on.
        boolean otherType = q.getType() == null || !types.contains(q.getType());
        // #BsType4 is the slot after the listed pills, so the loop above must not write index 4.
        // It gets no click binding and only displays the current value.
        ui.set("#BsType4.Visible", otherType);
        if (otherType) {
            EdUi.pill(ui, "#BsType4", q.getType() == null ? "?" : q.getType(), true, 60, 28);
        }
        ui.set("#BsTypeHint.Text", typeHint(e, q));

        // ---- Category ------------------------------------------------------
        ui.set("#BsCatLabel.Text", e.t("qadmin.editor.bs.category"));
        List<String> cats = QuestEdits.CATEGORIES;
        // The stored category is lowercased before comparing, so only lowercase keys in CATEGORIES
        // can match.
        String cat = q.getCategory() == null ? "" : q.getCategory().toLowerCase(Locale.ROOT);
        // Widths are fixed per pill.
        List<EdUi.Pill> catPills = new java.util.ArrayList<>();
        for (String k : cats) {
            catPills.add(new EdUi.Pill(e.t("qadmin.editor.cat." + k),
                    k.equals(cat), 60, "bs:cat:" + k));
        }
        // An author-set category outside the list stays visible and selected,
        // so it can be deliberately re-picked or noticed and fixed.
        if (!cat.isEmpty() && !cats.contains(cat)) {
            // A null action leaves this pill unclickable.
            catPills.add(new EdUi.Pill(cat, true, 60, null));
        }
        EdUi.pills(ui, ev, CAT_ROWS, catPills);

        // ---- Difficulty ----------------------------------------------------
        ui.set("#BsDiffLabel.Text", e.t("qadmin.editor.bs.difficulty"));
        // The quest config switches the tier system on; the tier catalogue
        // supplies each difficulty's factor.
        QuestConfig cfg = e.c.plugin().getQuestConfig();
        boolean tiers = cfg != null && cfg.isTierSystemEnabled();

        List<String> diffs = QuestEdits.DIFFICULTIES;
        // A quest with no difficulty is shown with easy selected.
        String diff = q.getDifficulty() == null ? "easy" : q.getDifficulty().toLowerCase(Locale.ROOT);
        for (int i = 0; i < diffs.size(); i++) {
            String k = diffs.get(i);
            String p = "#BsDiff" + i;
            TierDefinition tier = TierConfig.getInstance().getTierByDifficulty(k);
            // The factor is 1.0 when tiers are off or no tier exists for the key. The tier's name
            // is still shown whenever the tier exists.
            double f = tiers && tier != null ? tier.getMultiplier() : 1.0;
            String tierName = tier != null ? tier.getLocalizedName(e.lang) : k;

            ui.set(p + "Label.Text", e.t("questbook.difficulty." + k));
            ui.set(p + "Sub.Text", e.t("qadmin.editor.bs.diff_sub", tierName, RewardMath.factorText(f)));
            ui.set(p + "On.Visible", k.equals(diff));
            EdUi.click(ev, p, "bs:diff:" + k);
        }
        ui.set("#BsDiffHint.Text", e.t(tiers ? "qadmin.editor.bs.diff_hint" : "qadmin.editor.bs.diff_hint_off"));

        // ---- Icon ----------------------------------------------------------
        ui.set("#BsIconLabel.Text", e.t("qadmin.editor.bs.icon"));
        String icon = q.getIconItem();
        boolean has = icon != null && !icon.isBlank();
        // A set id counts as valid only when this server knows the item. Otherwise the mesh is
        // hidden and the id is shown as unknown.
        boolean valid = has && e.itemExists(icon);
        // Hide rather than show a broken item mesh.
        ui.set("#BsIcon.Visible", valid);
        if (valid) ui.set("#BsIcon.ItemId", icon);
        ui.set("#BsIconName.Text", has ? e.itemName(icon) : e.t("qadmin.editor.bs.no_icon"));
        // An id that is not in this server's catalogue is flagged here, where it
        // is the thing being edited.
        ui.set("#BsIconName.Style.TextColor", has && !valid ? "#e0a23cff" : "#eef0f4ff");
        ui.set("#BsIconId.Text", has ? (valid ? icon : e.t("qadmin.editor.bs.icon_unknown", icon)) : "-");
        ui.set("#BsIconPick.Text", e.t("qadmin.editor.change"));
        ui.set("#BsIconClearLabel.Text", e.t("qadmin.editor.bs.no_icon"));
        ui.set("#BsIconClear.Visible", has);
        EdUi.click(ev, "#BsIconPick", "bs:icon");
        // Clear is bound only when there is an icon to clear.
        if (has) EdUi.click(ev, "#BsIconClear", "bs:noicon");

        // ---- Source --------------------------------------------------------
        // Shows where the quest came from.
        QuestSource src = e.d.questSource(e.id);
        String srcText;
        String line;
        String dot;
        switch (src.type()) {
            case PACK -> {
                srcText = e.t("qadmin.editor.bs.src_pack",
                        src.file() == null ? "?" : src.file());
                line = "#5a4420ff"; dot = "Warn";
            }
            case CUSTOM -> { srcText = e.t("qadmin.editor.bs.src_custom"); line = "#6a5428ff"; dot = "Gold"; }
            case NEW -> { srcText = e.t("qadmin.editor.bs.src_new"); line = "#8a7444ff"; dot = "Gold"; }
            // Everything that is not PACK, CUSTOM or NEW is a base source. BASE_STORY only selects
            // the text.
            default -> {
                srcText = e.t(src.type() == QuestSource.Type.BASE_STORY
                        ? "qadmin.editor.bs.src_base_story"
                        : "qadmin.editor.bs.src_base");
                line = "#2a3240ff"; dot = "Muted";
            }
        }
        // A base quest that is overridden says so.
        if (src.overridden() && src.isBase()) {
            srcText = srcText + " " + e.t("qadmin.editor.bs.src_overridden");
        }
        ui.set("#BsSrcText.Text", srcText);
        // Focus on the source field takes precedence over the source colour.
        QaUi.color(ui, "#BsSrc", e.focused("source") ? "#c9a45cff" : line);
        ui.set("#BsSrcDotGold.Visible", dot.equals("Gold"));
        ui.set("#BsSrcDotWarn.Visible", dot.equals("Warn"));
        ui.set("#BsSrcDotMuted.Visible", dot.equals("Muted"));

        ui.set("#BsGone.Text", e.t("qadmin.editor.bs.gone"));
    }

    private static String typeHint(Ed e, QuestDefinition q) {
        if (q.isDaily() || q.isWeekly()) {
            PoolDraft pool = e.d.poolFor(e.id);
            String pn = e.t(q.isDaily() ? "qadmin.editor.where.daily" : "qadmin.editor.where.weekly");
            // A daily or weekly quest that is absent from its pool gets the missing text instead
            // of a weight.
            return pool != null && pool.contains(e.id)
                    ? e.t("qadmin.editor.bs.type_pool", pn, pool.weight(e.id))
                    : e.t("qadmin.editor.bs.type_pool_missing", pn);
        }
        if (q.isStory()) {
            String ch = e.d.chapterOf(e.id);
            return ch != null
                    ? e.t("qadmin.editor.bs.type_story", e.d.displayName(Kind.CHAPTER, ch, e.lang))
                    : e.t("qadmin.editor.bs.type_story_none");
        }
        // This is the fallback for every quest that is neither daily, weekly nor story.
        return e.t("qadmin.editor.bs.type_side");
    }

    static boolean handle(String verb, String arg, Ed e) {
        QuestDefinition q = e.q;
        switch (verb) {
            case "type" -> QuestEdits.type(q, arg);
            case "cat" -> QuestEdits.category(q, arg);
            case "diff" -> QuestEdits.difficulty(q, arg);
            // The picker answers later. This returns without e.edited(), and the callback applies
            // the edit.
            case "icon" -> { pickIcon(e); return true; }
            case "noicon" -> QuestEdits.icon(q, null);
            // Renaming has its own flow in the quests tab.
            case "ren" -> { e.c.openTab("quests", "ren:" + e.id); return true; }
            // Returning false tells the caller this verb was not handled.
            default -> { return false; }
        }
        // Reached only by the edits applied in the cases above.
        e.edited();
        return true;
    }

    /**
     * Opens the themed picker. Captures the draft and id rather than the quest,
     * so a reopen that replaced it cannot leave this pointing at a dead object.
     */
    private static void pickIcon(Ed e) {
        // Copied into locals so the callback does not read through e later.
        AdminDraft d = e.d; String qid = e.id; EditorState st = e.st;
        ItemPicker.Request req = ItemPicker.Request
                .single(e.t("qadmin.editor.bs.icon_pick"),
                        e.t("qadmin.editor.bs.icon_pick_sub"), e.q.getIconItem())
                .withClear(e.t("qadmin.editor.bs.no_icon"));
        e.c.pickItem(req, r -> {
            QuestDefinition q = d.quest(qid);
            // The quest can be gone by the time the picker answers, and r may be null. In both
            // cases everything is left as it was.
            if (q == null || r == null) return;
            switch (r.kind()) {
                case PICKED -> QuestEdits.icon(q, r.id());
                case CLEARED -> QuestEdits.icon(q, null);
                // Any other result kind changes neither the icon nor the focus.
                default -> { return; }
            }
            st.focus = null;
        });
    }
}
