package com.draterel.quests.ui.qadmin.quests;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.QuestTemplates;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.NpcProfileRow;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Render for the New Quest page: template grid, left options panel
 * (name or copy strip, id with status dot, chapter/NPC dropdowns),
 * right copy-from panel (search, result rows, include-NPC toggle) and a
 * foot bar with Cancel + Create (disabled until name + free id).
 * State lives on {@link QuestsTab}; this only reads it and binds the
 * quests:* events.
 */
final class NewQuestView {

    private static final int COPY_ROWS = 4; // visible result rows

    private NewQuestView() {}

    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, QuestsTab s, boolean push) {
        AdminDraft d = c.draft();
        // Leave copy mode before the source is resolved below, so isCopy() and copy != null agree
        // for the rest of this render.
        if (s.nw.isCopy() && !d.hasQuest(s.nw.copyId())) {
            s.nw = s.nw.withCopy(null); // copy source no longer exists
        }
        NewQuestModel.State nw = s.nw;
        QuestDefinition copy = nw.isCopy() ? d.quest(nw.copyId()) : null;
        String type = QuestsTab.newType(nw, d);
        Predicate<String> taken = QuestsTab.taken(d);

        // Computed once and shared by the id field, its status and the foot message, so all three
        // show the same state.
        String id = NewQuestModel.effectiveId(nw, type, taken);
        NewQuestModel.IdState state = NewQuestModel.check(id, null, taken);
        boolean nameOk = copy != null || !nw.name().isBlank();
        // Same rule as NewQuestModel.canCreate.
        boolean canCreate = nameOk && state == NewQuestModel.IdState.FREE;

        // ---- header ----
        ui.set("#QnTitle.Text", c.t("qadmin.quests.new.title"));
        ui.set("#QnSub.Text", c.t("qadmin.quests.new.sub"));
        ui.set("#QnTplSec.Text", c.t("qadmin.quests.new.sec_template"));
        QaUi.newChip(ui, "#QnTplNew", c.t("qadmin.chip.new"), 32, 16, 3);
        Bind.click(ev, "#QnBack", "quests:nback");

        // ---- templates ----
        templates(ui, ev, c, nw);

        // ---- LEFT panel: options ----
        left(ui, ev, c, s, copy, id, state, type, push);

        // ---- RIGHT panel: copy-from ----
        right(ui, ev, c, s, push);

        // ---- foot bar: left hint, Cancel + Create ----
        ui.set("#QnFoot.Text", canCreate
                ? c.t("qadmin.quests.new.foot_ok")
                : !nameOk ? c.t("qadmin.quests.new.foot_name")
                : idMessage(c, d, id, state, taken));
        ui.set("#QnFoot.Style.TextColor", canCreate ? "#5f6470ff" : "#e0a23cff");
        ui.set("#QnCancel.Text", c.t("qadmin.quests.new.cancel"));
        Bind.click(ev, "#QnCancel", "quests:nback");
        QaUi.button(ui, "#QnOk", c.t("qadmin.quests.new.ok"), canCreate);
        // Create is bound only when enabled, so a disabled button sends no create event.
        if (canCreate) {
            Bind.click(ev, "#QnOk", "quests:create");
        }
        // Field values are pushed once per pushNew. Later renders leave the client's typed text
        // alone.
        s.pushNew = false;
    }

    /** The template chips: the active one is marked (none in copy mode);
     *  the icon slot shows the icon of a scratch build and is hidden when
     *  that icon doesn't resolve. */
    private static void templates(UICommandBuilder ui, UIEventBuilder ev,
            AdminCtx c, NewQuestModel.State nw) {
        QuestTemplates.Template[] all = QuestTemplates.Template.values();
        for (int i = 0; i < all.length; i++) {
            QuestTemplates.Template t = all[i];
            // Chips are addressed by enum index, and quests:tpl:i carries that index. Reordering
            // Template changes which chip maps to which template.
            String p = "#QnT" + i;
            ui.set(p + "On.Visible", !nw.isCopy() && t.id().equals(nw.template()));
            ui.set(p + "Name.Text", c.t(t.nameKey()));
            ui.set(p + "Desc.Text", c.t(t.descKey()));
            ui.set(p + "Chips.Text", c.t("qadmin.quests.new.chips." + t.id()));
            // A throwaway build with id "x" is used only to read the template's icon. The slot is
            // hidden when Items.valid rejects it.
            String icon = Items.valid(QuestTemplates.build(t, "x").getIcon());
            ui.set(p + "Icon.Visible", icon != null);
            if (icon != null) {
                ui.set(p + "Icon.ItemId", icon);
            }
            Bind.click(ev, p, "quests:tpl:" + i);
        }
    }

    /** LEFT options panel: name (hidden in copy mode), copy strip, live
     *  id field with dot + message, and the chapter/NPC dropdowns
     *  (story / delivery). */
    private static void left(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            QuestsTab s, QuestDefinition copy, String id, NewQuestModel.IdState state,
            String type, boolean push) {
        AdminDraft d = c.draft();
        NewQuestModel.State nw = s.nw;
        boolean isCopy = copy != null;
        ui.set("#QnLeftSec.Text",
                c.t(isCopy ? "qadmin.quests.new.sec_copy" : "qadmin.quests.new.sec_name"));
        ui.set("#QnNameBox.Visible", !isCopy);
        ui.set("#QnCopyStrip.Visible", isCopy);
        ui.set("#QnCopyGap.Visible", isCopy);

        String langName = KsLang.getSupportedLanguages()
                .getOrDefault(c.language(), c.language());
        ui.set("#QnNameLbl.Text", c.t("qadmin.quests.new.name", langName));
        if (push) {
            ui.set("#QnName.PlaceholderText", c.t("qadmin.quests.new.name_ph"));
        }
        ui.set("#QnNameHint.Text", c.t("qadmin.quests.new.name_hint"));
        // The name is written back only on a full push with pushNew. Otherwise an input event
        // would overwrite what the admin is typing.
        if (push && s.pushNew) {
            ui.set("#QnName.Value", nw.name());
        }
        Bind.input(ev, "#QnName", "quests:in:name");

        if (isCopy) {
            // Copy strip: source quest name + the button that leaves copy mode.
            ui.set("#QnCopyText.Text", c.t("qadmin.quests.new.copy_text",
                    d.displayName(Kind.QUEST, copy.getId(), c.language())));
            ui.set("#QnUncopyLabel.Text", c.t("qadmin.quests.new.uncopy"));
            Bind.click(ev, "#QnUncopy", "quests:uncopy");
        }

        // ---- id: the derived id fills the field until the admin types
        // an own one ----
        ui.set("#QnIdLbl.Text", c.t("qadmin.quests.new.id"));
        if (push) {
            ui.set("#QnId.PlaceholderText", c.t("qadmin.quests.new.id_ph"));
        }
        // While untouched, the derived id is sent on every render so the field follows the name
        // live. Once edited, it is only restored on a full push.
        if (!nw.idEdited()) {
            ui.set("#QnId.Value", id); // auto/derived shown live while untouched
        } else if (push && s.pushNew) {
            ui.set("#QnId.Value", nw.id());
        }
        Bind.input(ev, "#QnId", "quests:in:id");
        Predicate<String> taken = QuestsTab.taken(d);
        ui.set("#QnIdMsg.Text", idMessage(c, d, id, state, taken));
        ui.set("#QnIdMsg.Style.TextColor", state == NewQuestModel.IdState.FREE ? "#43c98bff"
                : state == NewQuestModel.IdState.EMPTY ? "#5f6470ff" : "#f18da0ff");
        // Exactly one of the three dots, in the message's tone.
        ui.set("#QnIdDotOk.Visible", state == NewQuestModel.IdState.FREE);
        // SAME gets the muted dot, but with current null it cannot occur here.
        ui.set("#QnIdDotBad.Visible", state == NewQuestModel.IdState.INVALID
                || state == NewQuestModel.IdState.TAKEN);
        ui.set("#QnIdDotMuted.Visible", state == NewQuestModel.IdState.EMPTY
                || state == NewQuestModel.IdState.SAME);

        // ---- chapter dropdown (story, not in copy mode) ----
        boolean story = !isCopy && "story".equals(type);
        ui.set("#QnChBox.Visible", story);
        if (story) {
            chapterChoice(ui, ev, c, s);
        }

        // ---- NPC dropdown (delivery template, not in copy mode) ----
        boolean deliver = !isCopy
                && QuestTemplates.Template.DELIVERY.id().equals(nw.template());
        ui.set("#QnNpcBox.Visible", deliver);
        if (deliver) {
            npcChoice(ui, ev, c, s);
        }

    }

    /** The message line for the id state. */
    static String idMessage(AdminCtx c, AdminDraft d, String id,
            NewQuestModel.IdState state, Predicate<String> taken) {
        return switch (state) {
            case EMPTY -> c.t("qadmin.quests.new.id_empty");
            case INVALID -> c.t("qadmin.quests.id.invalid");
            case TAKEN -> c.t("qadmin.quests.id.taken", takenName(c, d, id),
                    NewQuestModel.suggestion(id, taken));
            case SAME -> c.t("qadmin.quests.id.same");
            case FREE -> c.t("qadmin.quests.new.id_free");
        };
    }

    private static String takenName(AdminCtx c, AdminDraft d, String id) {
        return d.hasQuest(id) ? d.displayName(Kind.QUEST, id, c.language()) : id;
    }

    /**
     * Chapter dropdown for story quests. The dropdown is only re-sent when
     * its options or selected value change (signature guard).
     */
    private static void chapterChoice(UICommandBuilder ui, UIEventBuilder ev,
            AdminCtx c, QuestsTab s) {
        AdminDraft d = c.draft();
        List<Chapter> chapters = d.chapters();
        // Defaults only before the dropdown was ever shown. Once the admin picks the empty "none"
        // option, it is not re-defaulted to the first chapter.
        if (s.nw.chapterId() == null && !chapters.isEmpty() && s.shownNewChapterDd == null) {
            // Default to the first chapter on first show.
            s.nw = s.nw.withChapter(chapters.get(0).getId());
        }
        List<QaUi.Option> options = new ArrayList<>();
        options.add(new QaUi.Option("", c.t("qadmin.quests.new.chapter_none")));
        for (Chapter ch : chapters) {
            options.add(new QaUi.Option(ch.getId(),
                    d.displayName(Kind.CHAPTER, ch.getId(), c.language())));
        }
        String value = s.nw.chapterId() != null ? s.nw.chapterId() : "";
        // The signature is the string form of the options plus the selected value. Any change to
        // either re-sends the dropdown.
        String sig = options + "|" + value;
        if (!sig.equals(s.shownNewChapterDd)) {
            QaUi.dropdown(ui, "#QnChapter", options, value);
            s.shownNewChapterDd = sig;
        }
        ui.set("#QnChLbl.Text", c.t("qadmin.quests.new.chapter"));
        ui.set("#QnChHint.Text", c.t("qadmin.quests.new.chapter_hint"));
        Bind.input(ev, "#QnChapter", "quests:in:nchapter"); // change-event capture
    }

    /** Delivery NPC dropdown; options are the NPC profiles with a placed
     *  citizen, with the same signature guard. */
    private static void npcChoice(UICommandBuilder ui, UIEventBuilder ev,
            AdminCtx c, QuestsTab s) {
        List<QaUi.Option> options = new ArrayList<>();
        options.add(new QaUi.Option("", c.t("qadmin.quests.new.npc_later")));
        QuestNPCProfileService svc = c.plugin().getProfileService();
        // Without a profile service, the only option is "later".
        if (svc != null) {
            try {
                QuestI18n i18n = QuestI18n.getInstance();
                for (NpcProfileRow r : svc.adminList()) {
                    // Rows without a placed citizen are skipped because there is no citizenId to
                    // deliver to.
                    if (!r.hasCitizen()) {
                        continue; // not placed — nothing to deliver to yet
                    }
                    // A name that is a known i18n key is translated; otherwise it is shown raw. A
                    // null name falls back to the citizenId.
                    String name = r.name() != null && i18n.has(r.name())
                            ? i18n.get(r.name()) : r.name();
                    options.add(new QaUi.Option(r.citizenId(),
                            (name != null ? name : r.citizenId())
                                    + (r.world() != null ? " · " + r.world() : "")));
                }
            } catch (RuntimeException e) {
                // A failing NPC lookup keeps the options collected so far.
            }
        }
        String value = s.nw.deliverTo() != null ? s.nw.deliverTo() : "";
        String sig = options + "|" + value;
        if (!sig.equals(s.shownNewNpcDd)) {
            QaUi.dropdown(ui, "#QnNpc", options, value);
            s.shownNewNpcDd = sig;
        }
        ui.set("#QnNpcLbl.Text", c.t("qadmin.quests.new.deliver_to"));
        ui.set("#QnNpcHint.Text", c.t("qadmin.quests.new.deliver_hint"));
        Bind.input(ev, "#QnNpc", "quests:in:nnpc");
    }

    /** RIGHT copy-from panel: search field and result rows (all quests on
     *  an empty query, capped at the visible rows), an empty-result note
     *  and the include-NPC toggle in copy mode. */
    private static void right(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            QuestsTab s, boolean push) {
        AdminDraft d = c.draft();
        NewQuestModel.State nw = s.nw;

        ui.set("#QnCopySec.Text", c.t("qadmin.quests.new.sec_or_copy"));
        if (push) {
            ui.set("#QnCopyQ.PlaceholderText", c.t("qadmin.quests.new.copy_ph"));
        }
        if (push && s.pushNew) {
            ui.set("#QnCopyQ.Value", nw.copyQuery());
        }
        Bind.input(ev, "#QnCopyQ", "quests:in:copyq");

        List<String> hits = copyHits(c, d, nw.copyQuery());
        // Must be set in the same render as the row bindings below, so quests:copy:i resolves to
        // the quest shown in row i.
        s.copyHits = hits; // row index → quest id for the quests:copy:i event
        // Rows past the hit count are hidden, so stale rows from an earlier query never stay
        // visible.
        for (int i = 0; i < COPY_ROWS; i++) {
            String p = "#QnC" + i;
            boolean show = i < hits.size();
            ui.set(p + ".Visible", show);
            if (show) {
                // Hits come from d.quests(), so the lookup finds the quest.
                QuestDefinition q = d.quest(hits.get(i));
                // Marks the row of the current copy source.
                ui.set(p + "On.Visible", hits.get(i).equals(nw.copyId()));
                ui.set(p + "Name.Text", d.displayName(Kind.QUEST, q.getId(), c.language()));
                ui.set(p + "Sub.Text", typeLabel(c, q.getType()) + " · " + q.getId());
                String icon = Items.valid(q.getIcon());
                ui.set(p + "Icon.Visible", icon != null);
                if (icon != null) {
                    ui.set(p + "Icon.ItemId", icon);
                }
                Bind.click(ev, p, "quests:copy:" + i);
            }
        }
        // Empty result: show the explainer instead of rows.
        ui.set("#QnCopyNone.Visible", hits.isEmpty());
        if (hits.isEmpty()) {
            ui.set("#QnCopyNone.Text", c.t("qadmin.quests.new.copy_none"));
        }

        // ---- include NPC toggle (copy mode only) ----
        ui.set("#QnNpcTg.Visible", nw.isCopy());
        if (nw.isCopy()) {
            QaUi.toggle(ui, "#QnNpcTg", nw.withNpc(), c.t("qadmin.quests.new.npc_copy"),
                    c.t(nw.withNpc() ? "qadmin.quests.new.npc_copy_on"
                            : "qadmin.quests.new.npc_copy_off"));
            Bind.click(ev, "#QnNpcTg", "quests:npctg");
        }
        ui.set("#QnCopyNote.Text", c.t("qadmin.quests.new.copy_note"));
    }

    /** Search hits for the result list: case-insensitive on display name
     *  + id, all quests on an empty query, capped at the visible rows. */
    private static List<String> copyHits(AdminCtx c, AdminDraft d, String query) {
        // Trimmed and lowercased, so a query of only spaces lists all quests.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (QuestDefinition def : d.quests()) {
            if (!q.isEmpty()) {
                // Name and id are joined with a space, so a query spanning both can match, such as
                // the end of the name plus the start of the id.
                String hay = (d.displayName(Kind.QUEST, def.getId(), c.language())
                        + " " + def.getId()).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) {
                    continue;
                }
            }
            out.add(def.getId());
            // Stops at the visible row count, so matches past the fourth are never listed.
            if (out.size() >= COPY_ROWS) {
                break;
            }
        }
        return out;
    }

    /** Localized label for the known quest types, the raw type otherwise. */
    private static String typeLabel(AdminCtx c, String type) {
        // A null type is labelled "side", matching typePrefix. "hub" has a label but still gets
        // the "side" id prefix.
        String t = type == null ? "side" : type;
        return switch (t) {
            case "daily", "weekly", "story", "side", "hub" ->
                c.t("qadmin.type." + t);
            default -> t;
        };
    }

}
