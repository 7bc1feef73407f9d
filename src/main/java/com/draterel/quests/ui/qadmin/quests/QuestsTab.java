package com.draterel.quests.ui.qadmin.quests;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Outcome;
import com.draterel.quests.admin.QuestTemplates;
import com.draterel.quests.admin.References;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * The Quests landing tab — where you create your first quest. Two modes:
 *
 * <ul>
 *   <li><b>List</b>: browse every quest, search/filter/sort, and open / duplicate /
 *       delete / restore one.</li>
 *   <li><b>New</b>: start from a template or copy an existing quest.</li>
 * </ul>
 *
 * Both modes live in {@code QaQuests.ui}. Quest objectives are not built here — "Open" jumps to the Editor.
 */
public final class QuestsTab implements AdminTab {

    static final String ID = "quests";
    /** UI document appended into the tab body. */
    static final String DOC = "Pages/QuestAdmin/QaQuests.ui";
    /** UI document for the shared delete/rename modal. */
    static final String DELETE_DOC = "Pages/QuestAdmin/QaQuestsDelete.ui";
    private static final Gson GSON = new Gson();

    /** List vs. new-quest form. */
    enum Mode { LIST, NEW }

    // ---- view state ----
    Mode mode = Mode.LIST;
    QuestListModel.Filter filter = QuestListModel.Filter.DEFAULT;
    int page;
    boolean pushList = true;
    boolean pushNew = true;
    boolean pushDelete = true;

    // last pushed geometry
    String shownRows;
    String[] shownRowSigs = new String[10];
    String shownChapterDd;
    int shownSearchW;
    String shownNewChapterDd;
    String shownNewNpcDd;
    /** Last pushed delete-modal regions — so the modal body only re-pushes when it changes. */
    String shownRefs, shownCons, shownMoves;

    // new-quest form
    NewQuestModel.State nw = NewQuestModel.State.fresh();
    /**
     * Filled with the current copy search results and indexed by the "copy:<n>" action.
     */
    List<String> copyHits = List.of();

    // delete/rename modal
    String delId;
    boolean delRename;
    boolean delRefs = true;
    boolean delMove = true;
    String delNewId = "";
    References delRefsData;

    // ---- AdminTab ----

    @Override public String id() { return ID; }

    @Override public String navCount(AdminCtx c) { return String.valueOf(c.draft().quests().size()); }

    @Override public void open(String arg, AdminCtx c) {
        if (arg == null) { mode = Mode.LIST; return; }
        // Accepted args are "new", "new:copy:<id>", "del:<id>" and "ren:<id>". Anything else is
        // treated as a quest id to reveal. The 4 in substring is the length of "del:" and "ren:".
        if (arg.equals("new")) { openNew(null); }
        else if (arg.startsWith("new:copy:")) { openNew(arg.substring("new:copy:".length())); }
        else if (arg.startsWith("del:")) { mode = Mode.LIST; openDelete(arg.substring(4), false, c); }
        else if (arg.startsWith("ren:")) { mode = Mode.LIST; openDelete(arg.substring(4), true, c); }
        else {
            mode = Mode.LIST;
            showOnPage(arg, c);        // landing on a quest jumps to the page holding it
        }
    }

    /** Cross-tab reveal — jump to the list page holding the target quest. */
    @Override public void focus(JumpTarget target, AdminCtx c) {
        if (target == null || target.objectId() == null) return;
        showOnPage(target.objectId(), c);
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        // The document is appended anew, so every cached "shown" value is cleared and each region
        // is pushed again in full.
        ui.append("#TabBody", DOC);
        pushList = true;
        pushNew = true;
        pushDelete = true;
        shownRows = null;
        shownRowSigs = new String[10];
        shownChapterDd = null;
        shownSearchW = 0;
        shownNewChapterDd = null;
        shownNewNpcDd = null;
        shownRefs = null;
        shownCons = null;
        shownMoves = null;
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        ui.set("#QlView.Visible", mode == Mode.LIST);
        ui.set("#QnView.Visible", mode == Mode.NEW);
        if (mode == Mode.LIST) QuestListView.render(ui, ev, c, this, push);
        else NewQuestView.render(ui, ev, c, this, push);
        // The delete modal renders only while a target is set and the open modal is this document.
        if (delId != null && DELETE_DOC.equals(c.modalDocument())) DeleteView.render(ui, ev, c, this, push);
    }

    /**
     * Clearing delId makes deleteAction ignore further modal actions after leaving the tab.
     */
    @Override public void leave(AdminCtx c) { delId = null; }

    // ---- action dispatch ----

    @Override public boolean handle(String action, String value, AdminCtx c) {
        // Splits only on the first colon, so "del:q1" gives verb "del" and arg "q1". "restore:a:b"
        // gives arg "a:b", and "prev" gives an empty arg.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        return switch (verb) {
            case "in" -> input(arg, value, c);
            case "type", "src", "st", "sort", "prev", "next", "check", "new", "open", "dup", "del", "restore" -> listAction(verb, arg, c);
            case "nback", "tpl", "copy", "uncopy", "npctg", "create" -> newAction(verb, arg, c);
            case "dtab", "drefs", "dmove", "dcancel", "dok" -> deleteAction(verb, arg, c);
            default -> false;
        };
    }

    /** Store text field input; an empty chapter pick means no chapter. */
    private boolean input(String field, String value, AdminCtx c) {
        // A null value is stored as an empty string.
        String v = value != null ? value : "";
        switch (field) {
            // Each change to the query returns to the first page.
            case "search" -> { filter = filter.withQuery(v); page = 0; }
            case "chapter" -> { String ch = v.isEmpty() ? null : v;
                // The page resets only when the chapter actually changes. An empty pick means no
                // chapter.
                if (!Objects.equals(ch, filter.chapter())) { filter = filter.withChapter(ch); page = 0; } }
            case "name" -> nw = nw.withName(v);
            case "id" -> nw = nw.withId(v);
            case "copyq" -> nw = nw.withCopyQuery(v);
            case "nchapter" -> nw = nw.withChapter(v.isEmpty() ? null : v);
            case "nnpc" -> nw = nw.withDeliverTo(v.isEmpty() ? null : v);
            case "newid" -> delNewId = v.trim();
            default -> { /* unbound */ }
        }
        // Always reports false, unlike the other handlers, which return true for a known verb.
        return false;
    }

    private boolean listAction(String verb, String arg, AdminCtx c) {
        switch (verb) {
            case "type" -> { var t = QuestListModel.TypeFilter.values();
                // A type change also clears the cached chapter dropdown, so it is pushed again.
                int i = parse(arg); if (i >= 0 && i < t.length) { filter = filter.withType(t[i]); page = 0; shownChapterDd = null; } }
            case "src" -> { var s = QuestListModel.SourceFilter.values();
                int i = parse(arg); if (i >= 0 && i < s.length) { filter = filter.withSource(s[i]); page = 0; } }
            case "st" -> { filter = switch (arg) {
                    case "0" -> filter.toggleErrors();
                    case "1" -> filter.toggleWarnings();
                    case "2" -> filter.toggleUntranslated();
                    default -> filter; };
                page = 0; }
            case "sort" -> { var s = QuestListModel.Sort.values();
                int i = parse(arg); if (i >= 0 && i < s.length) { filter = filter.withSort(s[i]); page = 0; } }
            case "prev" -> page = Math.max(0, page - 1);
            case "next" -> page++;
            case "check" -> c.openTab("check", "all");
            case "new" -> openNew(null);
            case "open" -> openQuest(arg, c);
            // Only live quests can be duplicated. Pending deletions are ignored.
            case "dup" -> { if (c.draft().hasQuest(arg)) openNew(arg); }
            case "del" -> openDelete(arg, false, c);
            case "restore" -> restore(arg, c);
            default -> { return false; }
        }
        return true;
    }

    /** Open a quest in the Editor — a live quest opens it; a pending deletion asks to restore it. */
    private void openQuest(String id, AdminCtx c) {
        AdminDraft d = c.draft();
        if (d.hasQuest(id)) { c.openTab("editor", id); return; }
        // A quest pending deletion asks first. Confirming sends "quests:restore:<id>" back through
        // handle. An id that is neither live nor deleted does nothing.
        if (d.deleted(Kind.QUEST).contains(id)) {
            c.confirm(c.t("qadmin.quests.restore.title"), c.t("qadmin.quests.restore.text", id),
                    c.t("qadmin.quests.restore.ok"), "quests:restore:" + id, false);
        }
    }

    private void restore(String id, AdminCtx c) {
        AdminDraft d = c.draft();
        // No-op unless the quest is pending deletion, so a repeated confirm changes nothing.
        if (!d.deleted(Kind.QUEST).contains(id)) return;
        d.revertObject(Kind.QUEST, id);
        c.status(c.t("qadmin.quests.restore.done", d.displayName(Kind.QUEST, id, c.language())), Tone.GOLD);
    }

    /** Land on a quest's page. If the active filter hides it, drop the filter (keep the sort)
     *  and find it on the full list. Used on open and reveal. */
    private void showOnPage(String id, AdminCtx c) {
        var shown = QuestListModel.shown(new QuestRows(c).all(), filter);
        int p = QuestListModel.pageOf(shown, id);
        // A negative page means the id is not in the filtered list. If it is still missing after
        // the reset, page keeps its old value.
        if (p < 0) {                                            // hidden by the filter — show all
            // Only the sort survives. Query, type, source, chapter and status toggles go back to
            // their defaults.
            filter = QuestListModel.Filter.DEFAULT.withSort(filter.sort());
            pushList = true;
            shownChapterDd = null;
            shown = QuestListModel.shown(new QuestRows(c).all(), filter);
            p = QuestListModel.pageOf(shown, id);
        }
        if (p >= 0) page = p;
    }

    // ---- new-quest mode ----

    private void openNew(String copyId) {
        mode = Mode.NEW;
        // A copy starts from copyOf(id) and a plain new quest from a fresh state. Both clear the
        // cached form dropdowns.
        nw = copyId != null ? NewQuestModel.State.copyOf(copyId) : NewQuestModel.State.fresh();
        pushNew = true;
        shownNewChapterDd = null;
        shownNewNpcDd = null;
    }

    private boolean newAction(String verb, String arg, AdminCtx c) {
        switch (verb) {
            case "nback" -> mode = Mode.LIST;
            case "tpl" -> { var t = QuestTemplates.Template.values();
                int i = parse(arg); if (i >= 0 && i < t.length) { nw = nw.withTemplate(t[i].id());
                    shownNewChapterDd = null; shownNewNpcDd = null; pushNew = true; } }
            // The index refers to copyHits, the last shown search results. Out-of-range picks are
            // ignored.
            case "copy" -> { int i = parse(arg); if (i >= 0 && i < copyHits.size()) { nw = nw.withCopy(copyHits.get(i)); pushNew = true; } }
            case "uncopy" -> { nw = nw.withCopy(null); pushNew = true; }
            case "npctg" -> nw = nw.toggleNpc();
            case "create" -> create(c);
            default -> { return false; }
        }
        return true;
    }

    /** The type a new quest will have — a copy takes its source's, a template its template's. */
    static String newType(NewQuestModel.State s, AdminDraft d) {
        if (s.isCopy()) {
            var src = d.quest(s.copyId());
            // "side" is used when the copy source no longer exists in the draft.
            return src != null ? src.getType() : "side";
        }
        var t = QuestTemplates.Template.byId(s.template());
        // Builds a throwaway quest with the placeholder id "x" only to read its type. An unknown
        // template id falls back to EMPTY.
        return QuestTemplates.build(t != null ? t : QuestTemplates.Template.EMPTY, "x").getType();
    }

    /** Predicate telling whether a quest id is already taken in the draft. */
    static Predicate<String> taken(AdminDraft d) {
        return id -> !d.isIdFree(Kind.QUEST, id);
    }

    /** Create (or copy) the quest, report, and hand it to the Editor. */
    private void create(AdminCtx c) {
        AdminDraft d = c.draft();
        // Dropping the copy source returns the form to template mode without creating anything.
        // The next create uses the template.
        if (nw.isCopy() && !d.hasQuest(nw.copyId())) { nw = nw.withCopy(null); return; }   // source vanished
        String type = newType(nw, d);
        Predicate<String> taken = taken(d);
        if (!NewQuestModel.canCreate(nw, type, taken)) return;
        String id = NewQuestModel.effectiveId(nw, type, taken);
        Outcome o;
        if (nw.isCopy()) {
            o = d.duplicateQuest(nw.copyId(), id);
            if (o.ok()) {
                markCopyNames(d, id);
                // NPC entries are copied only after a successful duplicate and only when the
                // toggle is on.
                if (nw.withNpc()) copyNpcEntries(d, nw.copyId(), id);
            }
        } else {
            QuestTemplates.Template t = QuestTemplates.Template.byId(nw.template());
            o = d.createQuest(t, id, nw.name().trim(), c.language());
            if (o.ok()) applyTemplateChoices(d, id, t);
        }
        // On failure the form keeps its input and the tab stays in NEW mode.
        if (!o.ok()) { c.status(c.t(o.key(), o.args()), Tone.BAD); return; }

        String name = d.displayName(Kind.QUEST, id, c.language());
        c.status(c.t(nw.isCopy() ? "qadmin.quests.new.copied" : "qadmin.quests.new.created", name), Tone.GOLD);
        mode = Mode.LIST;
        // The form is reset only after a successful create.
        nw = NewQuestModel.State.fresh();
        c.openTab("editor", id);                  // resume authoring in the Editor
    }

    /** Apply the form's chapter and delivery-NPC choices to a freshly created template quest. */
    private void applyTemplateChoices(AdminDraft d, String id, QuestTemplates.Template t) {
        QuestDefinition q = d.quest(id);
        if (q == null) return;
        // Only story quests take a chapter, and only one that exists in the draft. It is set on
        // both the definition and the draft's chapter record.
        if ("story".equals(q.getType()) && nw.chapterId() != null && d.chapter(nw.chapterId()) != null) {
            q.setChapter(nw.chapterId());
            d.setQuestChapter(id, nw.chapterId(), -1);
        }
        // Every "deliver" objective gets the same NPC. Other templates ignore the form's NPC
        // choice.
        if (t == QuestTemplates.Template.DELIVERY && nw.deliverTo() != null && q.getObjectives() != null) {
            for (Objective o : q.getObjectives()) {
                if ("deliver".equals(o.getType())) o.setDeliverTo(nw.deliverTo());
            }
        }
    }

    /**
     * Append the localized {@code qadmin.quests.new.copy_suffix} to each non-blank name of the
     * copied quest, per language; {@code " (Copy)"} is used when the key does not resolve.
     */
    private static void markCopyNames(AdminDraft d, String newId) {
        String key = AdminDraft.nameKey(Kind.QUEST, newId);
        QuestI18n i18n = QuestI18n.getInstance();
        for (String lang : d.translations().languages()) {
            String name = d.translations().get(lang, key);
            if (name == null || name.isBlank()) continue;
            String suffix = i18n.getForLanguage("qadmin.quests.new.copy_suffix", lang);
            // A lookup that echoes the key back counts as unresolved, the same as null.
            if (suffix == null || suffix.equals("qadmin.quests.new.copy_suffix"))
                suffix = " (Copy)";
            d.translations().set(lang, key, name + suffix);
        }
    }

    /**
     * NPC-dialog toggle ON: append a copy of each of the source quest's dialog entries (on any
     * profile) to its profiles, so the new quest speaks from the same NPCs.
     */
    private static void copyNpcEntries(AdminDraft d, String sourceId, String newId) {
        // Walks a snapshot of the profile map's values, so putProfile below cannot change the
        // collection mid-loop.
        for (QuestNPCProfile p : new ArrayList<>(d.profiles().values())) {
            if (p == null || p.quests == null) continue;
            // Matches are collected first and appended after the loop. Adding to p.quests while
            // the for-each walks it would change the list being iterated.
            List<QuestNPCProfile.QuestDialogEntry> add = new ArrayList<>();
            for (QuestNPCProfile.QuestDialogEntry e : p.quests) {
                if (e != null && sourceId.equals(e.questId)) {
                    // Gson serializes the entry and reads it back, giving a separate deep copy.
                    // Setting the copy's questId then leaves the source quest's entry unchanged.
                    var copy = GSON.fromJson(GSON.toJson(e), QuestNPCProfile.QuestDialogEntry.class);
                    copy.questId = newId;
                    add.add(copy);
                }
            }
            // Profiles with no matching entries are not written back.
            if (add.isEmpty()) continue;
            p.quests.addAll(add);
            d.putProfile(p);
        }
    }

    // ---- delete / rename modal ----

    /** Open the shared modal for {@code id}; in rename mode when {@code rename} is set. */
    private void openDelete(String id, boolean rename, AdminCtx c) {
        if (id == null || !c.draft().hasQuest(id)) return;
        delId = id;
        delRename = rename;
        // Each opening starts with both options on and an empty new id.
        delRefs = true;
        delMove = true;
        delNewId = "";
        // References are read once when the modal opens and are not refreshed while it stays open.
        delRefsData = c.draft().references(Kind.QUEST, id);
        pushDelete = true;
        shownRefs = null;
        shownCons = null;
        shownMoves = null;
        c.openModal(DELETE_DOC);
    }

    private boolean deleteAction(String verb, String arg, AdminCtx c) {
        // With no target set, modal actions are not handled.
        if (delId == null) return false;
        switch (verb) {
            case "dtab" -> { delRename = "ren".equals(arg); pushDelete = true; }
            case "drefs" -> delRefs = !delRefs;
            case "dmove" -> delMove = !delMove;
            case "dcancel" -> closeDelete(c);
            case "dok" -> confirmDelete(c);
            default -> { return false; }
        }
        return true;
    }

    private void confirmDelete(AdminCtx c) {
        AdminDraft d = c.draft();
        String id = delId;
        if (!d.hasQuest(id)) { closeDelete(c); return; }
        String name = d.displayName(Kind.QUEST, id, c.language());
        if (delRename) {
            // The modal stays open with no status when the new id is not FREE.
            if (NewQuestModel.check(delNewId, id, taken(d)) != NewQuestModel.IdState.FREE) return;  // only a free id
            Outcome o = d.rename(Kind.QUEST, id, delNewId, delMove);
            if (!o.ok()) { c.status(c.t(o.key(), o.args()), Tone.BAD); return; }
            c.status(c.t(delMove ? "qadmin.quests.ren.done" : "qadmin.quests.ren.done_alone",
                    name, delNewId), Tone.GOLD);
        } else {
            // Read before the delete, so the message and tone describe the quest as it was
            // beforehand.
            boolean isNew = d.isNew(Kind.QUEST, id);
            Outcome o = d.delete(Kind.QUEST, id, delRefs);
            if (!o.ok()) { c.status(c.t(o.key(), o.args()), Tone.BAD); return; }
            c.status(c.t(isNew ? "qadmin.quests.del.done_new"
                    : delRefs ? "qadmin.quests.del.done" : "qadmin.quests.del.done_alone", name),
                    isNew ? Tone.MUTED : Tone.GOLD);
        }
        closeDelete(c);
    }

    private void closeDelete(AdminCtx c) { delId = null; c.closeModal(); }

    // ---- helpers ----

    static int parse(String s) {
        // Non-numeric input yields -1, which every caller rejects through its i >= 0 check.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
