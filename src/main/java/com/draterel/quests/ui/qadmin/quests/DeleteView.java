package com.draterel.quests.ui.qadmin.quests;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.QuestSource;
import com.draterel.quests.admin.References;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.List;
import java.util.function.Predicate;

/**
 * Static shell for the quests editor's Delete / Rename dialog: the title, the Delete/Rename tab
 * switch, the reference list and the Cancel button. The two modes share the dialog -
 * {@link #delete(UICommandBuilder, UIEventBuilder, AdminCtx, QuestsTab, References, DeleteModel.Names,
 * boolean, QuestSource, QuestDefinition)} (remove-references toggle, consequences) and
 * {@link #rename(UICommandBuilder, UIEventBuilder, AdminCtx, QuestsTab, References, DeleteModel.Names,
 * String, int, boolean)} (new-id field, id status, move-content toggle and lines).
 *
 * <p>Per-reference cards and the consequence/move lines are appended templates, rebuilt only when
 * their resolved texts change.
 */
final class DeleteView {

    /** Event prefix routed to {@link QuestsTab}. */
    private static final String EVENT_PREFIX = "quests:";

    private DeleteView() {}

    /** Fill the dialog for the quest in {@code tab.delId}, in delete or rename mode. */
    static void render(UICommandBuilder ui, UIEventBuilder events, AdminCtx ctx, QuestsTab tab,
                       boolean push) {
        AdminDraft d = ctx.draft();
        String qid = tab.delId;
        QuestDefinition q = d.quest(qid);
        // No quest under delId means nothing is rendered, and the dialog keeps its previous
        // contents.
        if (q == null) return;
        String loc = ctx.language();
        String name = d.displayName(Kind.QUEST, qid, loc);
        boolean isNew = d.isNew(Kind.QUEST, qid);
        // prefer the stored reference snapshot; fall back to the live draft
        References refs = tab.delRefsData != null ? tab.delRefsData
                : d.references(Kind.QUEST, qid);
        // The language count comes from translations of the quest's name key only.
        int langs = d.translations().translatedCount(AdminDraft.nameKey(Kind.QUEST, qid));
        DeleteModel.Names names = names(ctx);

        ui.set("#QdTitle.Text", ctx.t("qadmin.quests.del.title", name));
        // Close and Cancel send the same event.
        Bind.click(events, "#QdClose", EVENT_PREFIX + "dcancel");
        // tab switch
        tab(ui, "#QdTabDel", ctx.t("qadmin.quests.del.tab_delete"), !tab.delRename);
        tab(ui, "#QdTabRen", ctx.t("qadmin.quests.del.tab_rename"), tab.delRename);
        // The click is bound on the tab's inner #P element, not on the slot itself.
        Bind.click(events, "#QdTabDel #P", EVENT_PREFIX + "dtab:del");
        Bind.click(events, "#QdTabRen #P", EVENT_PREFIX + "dtab:ren");

        // used-in references (both modes)
        ui.set("#QdRefsSec.Text", ctx.t("qadmin.quests.del.used_in"));
        ui.set("#QdRefsNew.Text", ctx.t("qadmin.chip.new"));
        // The cards are built in both modes, ahead of the mode-specific part.
        refLines(ui, ctx, tab, DeleteModel.refs(refs, names, qid, langs));

        // mode swap
        ui.set("#QdDelBox.Visible", !tab.delRename);
        ui.set("#QdRenBox.Visible", tab.delRename);
        ui.set("#QdNote.Text", ctx.t("qadmin.quests.del.note"));
        ui.set("#QdCancel.Text", ctx.t("qadmin.quests.del.cancel"));
        Bind.click(events, "#QdCancel", EVENT_PREFIX + "dcancel");

        if (tab.delRename) {
            rename(ui, events, ctx, tab, refs, names, qid, langs, push);
        } else {
            delete(ui, events, ctx, tab, refs, names, isNew, d.questSource(qid), q);
        }
    }

    // --- delete mode ---

    private static void delete(UICommandBuilder ui, UIEventBuilder events, AdminCtx ctx, QuestsTab tab,
                               References refs, DeleteModel.Names names, boolean isNew,
                               QuestSource source, QuestDefinition q) {
        // remove-references checkbox (hidden for a brand-new quest)
        ui.set("#QdRefsTg.Visible", !isNew);
        QaUi.toggle(ui, "#QdRefsTg", tab.delRefs, ctx.t("qadmin.quests.del.refs_title"),
                ctx.t("qadmin.quests.del.refs_hint"));
        // The click is bound only while the toggle is visible, so a new quest never emits drefs.
        if (!isNew) Bind.click(events, "#QdRefsTg", EVENT_PREFIX + "drefs");

        // consequences (reactive to the checkbox)
        List<DeleteModel.Line> cons = DeleteModel.deleteConsequences(
                refs, names, tab.delRefs, source, isNew, sourceFile(q));
        // The returned signature is stored so the next render can skip an unchanged rebuild.
        tab.shownCons = lines(ui, ctx, "#QdCons", cons, tab.shownCons);

        // Exactly one of the three OK buttons is visible at a time; rename mode sets the opposite
        // pattern.
        ui.set("#QdOkDel.Visible", true);
        ui.set("#QdOkRen.Visible", false);
        ui.set("#QdOkOff.Visible", false);
        ui.set("#QdOkDel.Text", ctx.t(isNew ? "qadmin.quests.del.ok_new" : "qadmin.quests.del.ok"));
        Bind.click(events, "#QdOkDel", EVENT_PREFIX + "dok");
    }

    // --- rename mode ---

    private static void rename(UICommandBuilder ui, UIEventBuilder events, AdminCtx ctx, QuestsTab tab,
                               References refs, DeleteModel.Names names, String oldId, int langs,
                               boolean push) {
        AdminDraft d = ctx.draft();
        ui.set("#QdNewIdLbl.Text", ctx.t("qadmin.quests.ren.new_id"));
        // placeholder = the current id, sent on the full pass only
        if (push) ui.set("#QdNewId.PlaceholderText", oldId);
        // one-shot push of the pending id; later refreshes must not overwrite user input
        if (push && tab.pushDelete) {
            ui.set("#QdNewId.Value", tab.delNewId);
            tab.pushDelete = false;
        }
        Bind.input(events, "#QdNewId", EVENT_PREFIX + "in:newid");

        // id status: message + color + which dot
        Predicate<String> isTaken = QuestsTab.taken(d);
        NewQuestModel.IdState st = NewQuestModel.check(tab.delNewId, oldId, isTaken);
        // The empty and free states use rename-specific texts; other states reuse the new-quest
        // message.
        String msg = (st == NewQuestModel.IdState.EMPTY) ? ctx.t("qadmin.quests.ren.id_hint")
                : (st == NewQuestModel.IdState.FREE) ? ctx.t("qadmin.quests.ren.id_free")
                : NewQuestView.idMessage(ctx, d, tab.delNewId, st, isTaken);
        ui.set("#QdIdMsg.Text", msg);
        ui.set("#QdIdMsg.Style.TextColor", switch (st) {
            case FREE -> "#43c98bff";
            case INVALID, TAKEN -> "#f18da0ff";
            // EMPTY and SAME fall through to the muted color.
            default -> "#5f6470ff";
        });
        ui.set("#QdIdDotOk.Visible", st == NewQuestModel.IdState.FREE);
        ui.set("#QdIdDotBad.Visible", st == NewQuestModel.IdState.INVALID || st == NewQuestModel.IdState.TAKEN);
        ui.set("#QdIdDotMuted.Visible", st == NewQuestModel.IdState.EMPTY || st == NewQuestModel.IdState.SAME);

        // move-content checkbox + the reactive list
        QaUi.toggle(ui, "#QdMoveTg", tab.delMove, ctx.t("qadmin.quests.ren.move_title"),
                ctx.t("qadmin.quests.ren.move_hint"));
        Bind.click(events, "#QdMoveTg", EVENT_PREFIX + "dmove");
        List<DeleteModel.Line> moves = DeleteModel.renameMoves(refs, names, tab.delMove, oldId,
                tab.delNewId, langs);
        tab.shownMoves = lines(ui, ctx, "#QdMoves", moves, tab.shownMoves);

        // OK: active button when the id is free, otherwise the disabled one
        boolean enabled = st == NewQuestModel.IdState.FREE;
        String label = ctx.t("qadmin.quests.ren.ok");
        ui.set("#QdOkDel.Visible", false);
        ui.set("#QdOkRen.Visible", enabled);
        ui.set("#QdOkRen.Text", label);
        ui.set("#QdOkOff.Visible", !enabled);
        ui.set("#QdOkOffLabel.Text", label);
        // The disabled button gets no binding, so it sends no event.
        if (enabled) Bind.click(events, "#QdOkRen", EVENT_PREFIX + "dok");
    }

    // --- shared line lists ---

    /**
     * The "used in" reference cards, cleared + rebuilt only when the texts change (signature keyed on
     * the resolved strings).
     */
    private static void refLines(UICommandBuilder ui, AdminCtx ctx, QuestsTab tab,
                                 List<DeleteModel.RefLine> groups) {
        StringBuilder sig = new StringBuilder();
        // Texts are resolved once and used for both the signature and the UI set. Each row holds
        // kind, value and sub.
        String[][] rows = new String[groups.size()][3];
        for (int i = 0; i < groups.size(); i++) {
            DeleteModel.RefLine li = groups.get(i);
            rows[i][0] = ctx.t(li.kindKey());
            rows[i][1] = text(ctx, li.value()); // value = resolved name; ellipsized on set
            rows[i][2] = text(ctx, li.sub());
            // The signature holds the full texts before ellipsizing, so a change past the cut
            // still triggers a rebuild.
            sig.append(String.join("|", rows[i])).append('\n');
        }
        // An identical signature skips the clear and append, which keeps unchanged cards from
        // flickering.
        if (sig.toString().equals(tab.shownRefs)) return;
        ui.clear("#QdRefs");
        for (int i = 0; i < groups.size(); i++) {
            ui.append("#QdRefs", "Pages/QuestAdmin/QaQuestsRef.ui");
            // The trailing space makes the next selector address a child of the i-th appended
            // card.
            String p = "#QdRefs[" + i + "] ";
            // ellipsize value and sub so each stays on one line
            ui.set(p + "#QdRefKind.Text", rows[i][0]);
            // Values are cut to 34 characters and sublines to 40 so each stays on one line.
            ui.set(p + "#QdRefValue.Text", QaUi.ellipsis(rows[i][1], 34));
            ui.set(p + "#QdRefSub.Text", QaUi.ellipsis(rows[i][2], 40));
        }
        tab.shownRefs = sig.toString();
    }

    /**
     * A consequence / move line list, cleared + rebuilt only when the texts change (signature keyed
     * on the resolved strings), and returns the new signature. Warning lines get the warning color
     * and icon, others a dot.
     */
    private static String lines(UICommandBuilder ui, AdminCtx ctx, String host,
                                List<DeleteModel.Line> lines, String shown) {
        StringBuilder sig = new StringBuilder();
        String[] texts = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            texts[i] = text(ctx, lines.get(i).text());
            // The warn flag is part of the signature, so a flag flip with the same text still
            // rebuilds.
            sig.append(lines.get(i).warn()).append(texts[i]).append('\n');
        }
        // Returns the old signature unchanged, so the caller's stored value stays valid.
        if (sig.toString().equals(shown)) return shown;
        ui.clear(host);
        for (int i = 0; i < lines.size(); i++) {
            boolean warn = lines.get(i).warn();
            ui.append(host, "Pages/QuestAdmin/QaQuestsLine.ui");
            String p = host + "[" + i + "] ";
            ui.set(p + "#QdLineText.Text", texts[i]);
            ui.set(p + "#QdLineText.Style.TextColor", warn ? "#e0a23cff" : "#938f86ff");
            // A warning line shows the warn icon in place of the dot, never both.
            ui.set(p + "#QdLineDot.Visible", !warn);
            ui.set(p + "#QdLineWarn.Visible", warn);
        }
        return sig.toString();
    }

    /** Set a Delete/Rename tab's label, its color and the active dot. */
    private static void tab(UICommandBuilder ui, String slot, String label, boolean on) {
        ui.set(slot + " #PLabel.Text", label);
        ui.set(slot + " #PLabel.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
        ui.set(slot + " #POn.Visible", on);
    }

    // --- helpers ---

    /** Resolve a {@link DeleteModel.Text} (raw content or a translated key). */
    static String text(AdminCtx ctx, DeleteModel.Text t) {
        if (t == null) return "";
        // Raw content wins; a raw Text carries a null key, so it must not reach the translator.
        return t.raw() != null ? t.raw() : ctx.t(t.key(), t.args());
    }

    /** The custom file a quest of this type is stored in (story vs quest file). */
    private static String sourceFile(QuestDefinition q) {
        // A null type compares safely here and selects the regular quest file.
        return "story".equals(q.getType()) ? "custom/custom_story_quests.json" : "custom/custom_quests.json";
    }

    private static DeleteModel.Names names(AdminCtx ctx) {
        AdminDraft d = ctx.draft();
        String loc = ctx.language();
        return new DeleteModel.Names() {
            // A null id resolves to an empty string rather than being passed on to a lookup.
            @Override public String quest(String id) { return id == null ? "" : d.displayName(Kind.QUEST, id, loc); }
            @Override public String chapter(String id) { return id == null ? "" : d.displayName(Kind.CHAPTER, id, loc); }
            @Override public String npc(String id) { return id == null ? "" : QuestRows.npcName(ctx, id); }
        };
    }
}
