/*
 * Renders the flow tab of the quest editor and applies the clicks and typed values it produces.
 * render fills six sections in a fixed order: chain, next quest, prerequisites, trigger, repeat
 * and options. Each section sets properties on UI elements and registers click events whose ids
 * start with "fl:", and input fields report under "fl." names. handle receives the verb and
 * argument of those clicks. Picker verbs store a PickState in e.st and return at once, while the
 * other verbs change the QuestDefinition and reach e.edited(). input applies typed values the same
 * way, and text-field values are written only when render is called with push set.
 */
package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.QuestEdits;
import com.draterel.quests.ui.qadmin.editor.model.Repeat;
import com.draterel.quests.ui.qadmin.editor.model.TriggerEdit;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sequence · conditions · trigger · repeat · options − the flow tab of the editor.
 *
 * <p>Shows the quest's place in its chapter, the quest that follows it, its
 * prerequisites, its trigger, how it repeats and its option switches.
 */
final class FlowView {

    /**
     * The class holds only static methods, so instances are never created.
     */
    private FlowView() {}

    /** Width of a chip row in the prerequisites section. */
    private static final int CHIP_ROW_WIDTH = 470;

    /** Node slots in the chain view.  @see #render */
    private static final int CHAIN_NODES = 6;

    /**
     * Only prerequisites and repeat receive push, because those two sections write the Value of
     * text fields; the other sections only set labels, colours and visibility.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        QuestDefinition q = e.q;

        chain(ui, ev, e, q);
        next(ui, ev, e, q);
        prerequisites(ui, ev, e, q, push);
        trigger(ui, ev, e, q);
        repeat(ui, ev, e, q, push);
        options(ui, ev, e, q);
    }

    // ── Chain ──────────────────────────────────────────────────────────────────

    /**
     * The quest's place in its chapter, as nodes rather than a description.
     *
     * <p>A row of six slots starts up to two entries before the quest, so
     * the order is readable at a glance. Hidden behind {@code #FlChainBlock}
     * for a side quest, so a side quest does not show an empty section.
     */
    private static void chain(UICommandBuilder ui, UIEventBuilder ev, Ed e, QuestDefinition q) {
        // Only a story quest looks up its chapter; a side quest gets null here, which hides the
        // whole block below.
        String chId = q.isStory() ? e.d.chapterOf(e.id) : null;
        Chapter ch = chId != null ? e.d.chapter(chId) : null;
        List<String> quests = ch != null && ch.getQuests() != null ? ch.getQuests() : List.of();

        boolean show = ch != null && !quests.isEmpty();
        ui.set("#FlChainBlock.Visible", show);
        if (!show) return;

        EdUi.section(ui, "#FlChainSec", e.t("qadmin.editor.fl.chain"));
        ui.set("#FlChLinkLabel.Text", e.t("qadmin.editor.fl.chain_open"));
        EdUi.click(ev, "#FlChLink", "fl:chapters");

        int pos = quests.indexOf(e.id);
        // The six-slot window starts two entries before the quest but is pulled back so it ends at
        // the list end, and never starts below zero. With 10 quests and pos 5, min(3, 4) gives 3,
        // so slots show 3..8; with pos 9, min(7, 4) gives 4, so slots show 4..9; with 4 quests and
        // pos 3, min(1, -2) gives -2, which max raises to 0.
        int start = Math.max(0, Math.min(pos - 2, quests.size() - CHAIN_NODES));
        for (int k = 0; k < CHAIN_NODES; k++) {
            int idx = start + k;
            String p = "#FlN" + k;
            // Slots past the end of the list are hidden, so with 4 quests slots 4 and 5 stay
            // invisible.
            boolean has = idx < quests.size();
            ui.set(p + ".Visible", has);
            if (!has) continue;

            String qid = quests.get(idx);
            boolean cur = qid.equals(e.id);
            ui.set(p + "Cur.Visible",  cur);
            ui.set(p + "Idle.Visible", !cur);
            ui.set(p + "Name.Text", QaUi.ellipsis(e.questName(qid), 26));
            // The current quest, an id with an existing definition and an id with no definition
            // each get their own colour, so a dangling chapter entry stands out.
            ui.set(p + "Name.Style.TextColor",
                cur ? "#e9d3a0ff" : e.d.hasQuest(qid) ? "#c9c4baff" : "#f18da0ff");
            ui.set(p + "Sub.Text", e.t(cur ? "qadmin.editor.fl.this"
                : idx < pos ? "qadmin.editor.fl.before" : "qadmin.editor.fl.after"));
            // Only other quests that exist are clickable; the click is handled by the "open" case
            // of handle, which checks hasQuest again.
            if (!cur && e.d.hasQuest(qid)) EdUi.click(ev, p, "fl:open:" + qid);
        }

        String name = e.d.displayName(Kind.CHAPTER, chId, e.lang);
        // ch is non-null here because show was true.
        String auto = e.t(ch.isAutoChain()
            ? "qadmin.editor.fl.chain_auto" : "qadmin.editor.fl.chain_manual");
        // pos + 1 makes the position one-based, so the second entry of five reads as 2 of 5.
        ui.set("#FlChainNote.Text", e.t("qadmin.editor.fl.chain_note",
            name, pos + 1, quests.size()) + " " + auto);
    }

    // ── Next quest ─────────────────────────────────────────────────────────────

    /**
     * The quest that follows on completion, or the chapter follower shown in its place.
     *
     * <p>When {@code nextQuest} is empty but the quest is in a chapter, the
     * display shows the chapter's following entry and says where it comes from.
     */
    private static void next(UICommandBuilder ui, UIEventBuilder ev, Ed e, QuestDefinition q) {
        ui.set("#FlNextLabel.Text", e.t("qadmin.editor.fl.next"));

        // An explicit nextQuest wins over the chapter follower; a blank string counts as unset.
        String next = q.getNextQuest();
        boolean has = next != null && !next.isBlank();
        if (has) {
            ui.set("#FlNextName.Text", QaUi.ellipsis(e.questName(next), 40));
            ui.set("#FlNextName.Style.TextColor", e.d.hasQuest(next) ? "#eef0f4ff" : "#f18da0ff");
        } else {
            // The chapter follower is only displayed, greyed, and is never written into nextQuest.
            String follow = chapterFollower(e, q);
            ui.set("#FlNextName.Text", follow != null
                ? e.t("qadmin.editor.fl.next_none_chapter", e.questName(follow))
                : e.t("qadmin.editor.fl.next_none"));
            ui.set("#FlNextName.Style.TextColor", "#938f86ff");
        }
        ui.set("#FlNextPickLabel.Text", e.t("qadmin.editor.fl.pick_quest"));
        // The clear button and its gap appear only when nextQuest is set, matching the fl:nonext
        // event registered below.
        ui.set("#FlNextClear.Visible",      has);
        ui.set("#FlNextClearGap.Visible",   has);
        ui.set("#FlNextClearLabel.Text",    e.t("qadmin.editor.fl.none"));

        // A validation issue for the field replaces the hint and takes the colour of the worst
        // severity reported for it.
        String issue = e.issueText("nextQuest");
        ui.set("#FlNextNote.Text", issue != null ? issue : e.t("qadmin.editor.fl.next_note"));
        ui.set("#FlNextNote.Style.TextColor",
            issue != null ? EdUi.color(e.worst("nextQuest")) : "#5f6470ff");

        EdUi.click(ev, "#FlNextPick", "fl:next");
        if (has) EdUi.click(ev, "#FlNextClear", "fl:nonext");

        // setsFact - set on completion
        ui.set("#FlSetsLabel.Text", e.t("qadmin.editor.fl.sets"));
        String sets = q.getSetsFact();
        boolean hasSets = sets != null && !sets.isBlank();
        // A set fact is shown as "name = value"; without one the translated "none" text is shown
        // in the muted colour.
        ui.set("#FlSetsName.Text", hasSets ? sets + " = " + q.getSetsFactValue()
            : e.t("qadmin.editor.fl.sets_none"));
        ui.set("#FlSetsName.Style.TextColor", hasSets ? "#c9c4baff" : "#5f6470ff");
        ui.set("#FlSetsPick.Text", e.t(hasSets ? "qadmin.editor.change" : "qadmin.editor.choose"));

        String si = e.issueText("setsFact");
        ui.set("#FlSetsNote.Text", si != null ? si : e.t("qadmin.editor.fl.sets_note"));
        ui.set("#FlSetsNote.Style.TextColor",
            si != null ? EdUi.color(e.worst("setsFact")) : "#5f6470ff");
        EdUi.click(ev, "#FlSetsBtn", "fl:sets");
    }

    /** The quest that follows this story quest in its chapter, or null. */
    private static String chapterFollower(Ed e, QuestDefinition q) {
        // Side quests have no chapter order, so they have no follower.
        if (!q.isStory()) return null;
        String chId = e.d.chapterOf(e.id);
        Chapter ch = chId != null ? e.d.chapter(chId) : null;
        if (ch == null || ch.getQuests() == null) return null;
        int pos = ch.getQuests().indexOf(e.id);
        // An id not in the list (pos -1) or the last entry yields null. With quests [a, b, c], b
        // gives c and c gives null.
        return pos >= 0 && pos + 1 < ch.getQuests().size() ? ch.getQuests().get(pos + 1) : null;
    }

    // ── Conditions ─────────────────────────────────────────────────────────────

    private static void prerequisites(UICommandBuilder ui, UIEventBuilder ev,
                                      Ed e, QuestDefinition q, boolean push) {
        // pre may be null; each chip list below then falls back to an empty list.
        Prerequisites pre = q.getPrerequisites();
        EdUi.section(ui, "#FlPreSec", e.t("qadmin.editor.fl.pre"));

        // Quests, facts, achievements: one chip row each, each with its own hint.
        ui.set("#FlPreLabel.Text", e.t("qadmin.editor.fl.pre_quests"));
        List<EdUi.Chip> quests = new ArrayList<>();
        for (String id : (pre != null ? pre.getQuests() : List.<String>of())) {
            // A prerequisite id with no quest definition gets a highlight colour; known ids pass
            // null and keep the default colour.
            quests.add(new EdUi.Chip(e.questName(id), null,
                e.d.hasQuest(id) ? null : "#f18da0ff", true));
        }
        // EdUi.chips returns the number of chip rows used, which sizes the block; the "prex" case
        // of handle reads its argument as an index into this same quests list.
        int rows = EdUi.chips(ui, ev, e.st, "#FlPreRows", quests, CHIP_ROW_WIDTH, "fl:prex");
        QaUi.height(ui, "#FlPreBlock", blockHeight(rows));
        ui.set("#FlPreAddLabel.Text", e.t("qadmin.editor.fl.add_quest"));
        EdUi.click(ev, "#FlPreAdd", "fl:addpre");
        note(ui, e, "#FlPreNote", "prerequisites.quests", "qadmin.editor.fl.pre_quests_note");

        ui.set("#FlFactLabel.Text", e.t("qadmin.editor.fl.pre_facts"));
        List<EdUi.Chip> facts = new ArrayList<>();
        for (String f : (pre != null ? pre.getFacts() : List.<String>of())) {
            facts.add(new EdUi.Chip(f, null, null, true));
        }
        rows = EdUi.chips(ui, ev, e.st, "#FlFactRows", facts, CHIP_ROW_WIDTH, "fl:factx");
        QaUi.height(ui, "#FlFactBlock", blockHeight(rows));
        ui.set("#FlFactAddLabel.Text", e.t("qadmin.editor.fl.add_fact"));
        EdUi.click(ev, "#FlFactAdd", "fl:addfact");
        note(ui, e, "#FlFactNote", "prerequisites.facts", "qadmin.editor.fl.pre_facts_note");

        ui.set("#FlAchLabel.Text", e.t("qadmin.editor.fl.pre_ach"));
        List<EdUi.Chip> ach = new ArrayList<>();
        for (String a : (pre != null ? pre.getAchievements() : List.<String>of())) {
            // An achievement id known not to exist shows amber, so a typo is visible.
            Boolean known = Achievements.exists(e.c, a);
            ach.add(new EdUi.Chip(Achievements.name(e.c, a), null,
                Boolean.FALSE.equals(known) ? "#e0a23cff" : null, true));
        }
        rows = EdUi.chips(ui, ev, e.st, "#FlAchRows", ach, CHIP_ROW_WIDTH, "fl:achx");
        QaUi.height(ui, "#FlAchBlock", blockHeight(rows));
        ui.set("#FlAchAddLabel.Text", e.t("qadmin.editor.fl.add_ach"));
        EdUi.click(ev, "#FlAchAdd", "fl:addach");
        // The hint text depends on whether achievements are available at all, but an issue on the
        // field still replaces it.
        note(ui, e, "#FlAchNote", "prerequisites.achievements",
            Achievements.available(e.c) ? "qadmin.editor.fl.pre_ach_note" : "qadmin.editor.fl.pre_ach_nomod");

        // Minimum level.
        ui.set("#FlLvlLabel.Text", e.t("qadmin.editor.fl.min_level"));
        // A quest without prerequisites counts as minimum level 0.
        int lvl = pre != null ? pre.getMinLevel() : 0;
        ui.set("#FlLvl.PlaceholderText", e.t("qadmin.editor.fl.empty"));
        // Level 0 is written as an empty string, so the placeholder shows instead of "0".
        if (push) ui.set("#FlLvl.Value", lvl > 0 ? String.valueOf(lvl) : "");
        EdUi.input(ev, "#FlLvl", "fl.lvl");
        // Without a level plugin a set minimum level is flagged as a warning.
        boolean noPlugin = lvl > 0 && !QuestService.levelPluginAvailable();
        EdUi.fieldBox(ui, "#FlLvlBox",
            noPlugin ? Severity.WARNING : e.worst("prerequisites.minLevel"),
            e.focused("prerequisites.minLevel"));
        ui.set("#FlLvlDotWarn.Visible", noPlugin);
        ui.set("#FlLvlMsg.Text", e.t(noPlugin
            ? "qadmin.editor.fl.lvl_no_plugin" : "qadmin.editor.fl.lvl_hint"));
        ui.set("#FlLvlMsg.Style.TextColor", noPlugin ? "#e0a23cff" : "#5f6470ff");

        ui.set("#FlPermLabel.Text", e.t("qadmin.editor.fl.perm"));
        ui.set("#FlPerm.PlaceholderText", e.t("qadmin.editor.fl.perm_ph"));
        if (push) {
            // The permission is read through QuestEdits, and null is shown as an empty field.
            String perm = QuestEdits.permission(q);
            ui.set("#FlPerm.Value", perm == null ? "" : perm);
        }
        EdUi.input(ev, "#FlPerm", "fl.perm");

        // On NPC-handed quests the NPC entry's `requires` list is shown as well,
        // so that gate is not left unseen.
        String giver = NpcLinks.giver(e.d, e.id);
        // The NPC row is shown only when NpcLinks finds an NPC that hands out this quest.
        ui.set("#FlNpcReq.Visible", giver != null);
        if (giver != null) {
            ui.set("#FlNpcReqLabel.Text", e.t("qadmin.editor.fl.at_npc"));
            QuestNPCProfile.QuestDialogEntry entry = NpcLinks.entry(e.d.profile(giver), e.id);
            // An empty requires list, or a missing entry, shows the text saying the NPC uses the
            // same conditions; otherwise the requires ids are listed comma-separated.
            List<String> requires = entry != null && entry.requires != null ? entry.requires : List.of();
            ui.set("#FlNpcReqText.Text", requires.isEmpty()
                ? e.t("qadmin.editor.fl.at_npc_same", e.npcName(giver))
                : e.t("qadmin.editor.fl.at_npc_legacy", e.npcName(giver), String.join(", ", requires)));
        }
    }

    private static int blockHeight(int rows) {
        // Each chip row takes 30, plus 4 of padding when there is at least one row, plus 26 and 22
        // for the rest of the block. Zero rows give 48, and two rows give 60 + 4 + 48 = 112.
        return rows * 30 + (rows > 0 ? 4 : 0) + 26 + 22;
    }

    private static void note(UICommandBuilder ui, Ed e, String id, String field, String hintKey) {
        // Shared by the three chip sections: an issue text wins over the hint, and its colour
        // comes from the worst severity of the same field.
        String issue = e.issueText(field);
        ui.set(id + ".Text", issue != null ? issue : e.t(hintKey));
        ui.set(id + ".Style.TextColor",
            issue != null ? EdUi.color(e.worst(field)) : "#5f6470ff");
    }

    // ── Trigger ────────────────────────────────────────────────────────────────

    /** Base height of the trigger grid, before extra rows of objective pills. */
    private static final int TRIG_GRID = 120;

    // Trigger type pills: two rows of up to seven.
    private static final EdUi.PillRows TRIG_ROWS = new EdUi.PillRows(
        new String[]{"#FlTgRow0", "#FlTgRow1"},
        new String[]{"#FlTg", "#FlTgB"}, 7, 610, 26);

    // Only the first four objectives can be picked as the one the trigger completes.
    private static final int MAX_COMPLETES = 4;
    /**
     * Holds the "nothing" pill plus at most MAX_COMPLETES objective pills.
     */
    private static final EdUi.PillRows COMP_ROWS = new EdUi.PillRows(
        new String[]{"#FlCpRow0", "#FlCpRow1"},
        new String[]{"#FlCp", "#FlCpB"}, 5, 300, 26);

    private static void trigger(UICommandBuilder ui, UIEventBuilder ev, Ed e, QuestDefinition q) {
        QuestTrigger t = q.getTrigger();
        // type is null for a trigger type that has no matching Ui constant.
        TriggerEdit.Ui type = TriggerEdit.type(t);

        EdUi.section(ui, "#FlTrigSec", e.t("qadmin.editor.fl.trig"));
        ui.set("#FlTrigHint.Text", e.t("qadmin.editor.fl.trig_hint"));
        List<EdUi.Pill> types = new ArrayList<>();
        for (TriggerEdit.Ui u : TriggerEdit.Ui.values()) {
            // Fixed pill width, so the labels fit the grid.
            types.add(new EdUi.Pill(e.t(u.key()), u == type, 50, "fl:trig:" + u.name()));
        }
        // Each pill's event is "fl:trig:" plus the constant name, which handle turns back into a
        // Ui with valueOf.
        EdUi.pills(ui, ev, TRIG_ROWS, types);

        // An unknown trigger from JSON has no button, so it is named explicitly:
        // opening the tab and saving it unchanged must not erase it.
        ui.set("#FlTrigOther.Visible", type == null);
        // The unknown type string is shown in amber so the admin can see it is still stored.
        if (type == null) {
            ui.set("#FlTrigOtherText.Text",
                e.t("qadmin.editor.fl.trig_dead", String.valueOf(t.getType())));
            ui.set("#FlTrigOtherText.Style.TextColor", "#e0a23cff");
        }

        // The grid of target, condition, set fact and completes rows is shown only for a known
        // type other than NONE.
        boolean active = type != null && type != TriggerEdit.Ui.NONE;
        ui.set("#FlTrigGrid.Visible", active);

        String issue = e.issueText("trigger");
        // The note takes the issue text first, then an empty string for an unknown type, then the
        // on/off note naming the giving NPC or the book. An empty note hides its box.
        String note = issue != null ? issue
            : type == null ? ""
            : e.t(active ? "qadmin.editor.fl.trig_note_on" : "qadmin.editor.fl.trig_note_off", giverOrBook(e));
        ui.set("#FlTrigNoteBox.Visible", !note.isEmpty());
        ui.set("#FlTrigNote.Text", note);
        ui.set("#FlTrigNote.Style.TextColor", issue != null ? EdUi.color(e.worst("trigger")) : "#5f6470ff");

        if (!active) return;
        // kind picks the target label key and how the target id is resolved to a name.
        TriggerEdit.Kind kind = type.kind();

        // target - dependent on the type; NONE shows that no target is needed
        ui.set("#FlTgtLabel.Text", e.t("qadmin.editor.fl.trig_tgt." + kind.name().toLowerCase(Locale.ROOT)));
        String target = TriggerEdit.target(t);
        boolean needs = kind != TriggerEdit.Kind.NONE;
        // There are three cases: a kind that needs no target, a missing target shown in amber, or
        // the resolved name cut to 34 characters.
        ui.set("#FlTgtName.Text", !needs ? e.t("qadmin.editor.fl.trig_no_target")
            : target == null ? e.t("qadmin.editor.gl.nothing")
            : QaUi.ellipsis(triggerTarget(e, kind, target), 34));
        ui.set("#FlTgtName.Style.TextColor", !needs ? "#5f6470ff"
            : target == null ? "#e0a23cff" : "#eef0f4ff");
        // Without a target the pick button gets no text and no click event.
        ui.set("#FlTgtPick.Text", needs ? e.t("qadmin.editor.choose") : "");
        if (needs) EdUi.click(ev, "#FlTgtBtn", "fl:trigtgt");

        // condition
        ui.set("#FlCondLabel.Text", e.t("qadmin.editor.fl.trig_cond"));
        // A blank or null condition is shown as the translated "always" text.
        String cond = t.getCondition();
        ui.set("#FlCondName.Text",
            cond != null && !cond.isBlank() ? cond : e.t("qadmin.editor.fl.always"));
        ui.set("#FlCondName.Style.TextColor", cond != null && !cond.isBlank() ? "#c9c4baff" : "#5f6470ff");
        ui.set("#FlCondPick.Text", e.t("qadmin.editor.choose"));
        EdUi.click(ev, "#FlCondBtn", "fl:trigcond");

        // setsFact
        ui.set("#FlSetLabel.Text", e.t("qadmin.editor.fl.trig_sets"));
        String sets = t.getSetsFact();
        ui.set("#FlSetName.Text", sets != null && !sets.isBlank()
            ? sets + " = " + t.getSetsFactValue() : e.t("qadmin.editor.fl.sets_none"));
        ui.set("#FlSetName.Style.TextColor", sets != null && !sets.isBlank() ? "#c9c4baff" : "#5f6470ff");
        ui.set("#FlSetPick.Text", e.t("qadmin.editor.choose"));
        EdUi.click(ev, "#FlSetBtn", "fl:trigset");

        // completesObjective
        ui.set("#FlCompLabel.Text", e.t("qadmin.editor.fl.trig_completes"));
        String comp = t.getCompletesObjective();
        List<EdUi.Pill> comps = new ArrayList<>();
        // The "nothing" pill is selected when completesObjective is blank; its event has an empty
        // argument, which handle maps to a null reference.
        comps.add(new EdUi.Pill(e.t("qadmin.editor.fl.nothing"), comp == null || comp.isBlank(), 50, "fl:comp:"));
        List<Objective> objs = q.getObjectives();
        // Only the first MAX_COMPLETES objectives get a pill, so a quest with 6 objectives shows
        // pills 1 to 4.
        for (int k = 0; k < Math.min(MAX_COMPLETES, objs.size()); k++) {
            // References take the form "questId:objectiveId"; a pill is selected when this string
            // equals the stored value exactly.
            String ref = e.id + ":" + objs.get(k).getId();
            comps.add(new EdUi.Pill(e.t("qadmin.editor.fl.obj_n", k + 1), ref.equals(comp), 40, "fl:comp:" + k));
        }
        int n = EdUi.pills(ui, ev, COMP_ROWS, comps);
        // Each pill row beyond the first adds 30 to both heights. A result of 2 gives extra 30, so
        // the row is 64 and the grid 150.
        int extra = (n - 1) * 30;
        QaUi.height(ui, "#FlCompRow", 34 + extra);
        QaUi.height(ui, "#FlTrigGrid", TRIG_GRID + extra);
    }

    private static String giverOrBook(Ed e) {
        // The trigger note names the NPC that hands out the quest, or the quest book when no NPC
        // does.
        String giver = NpcLinks.giver(e.d, e.id);
        return giver != null ? e.t("qadmin.editor.fl.via_npc", e.npcName(giver))
            : e.t("qadmin.editor.fl.via_book");
    }

    /** The target shown for a trigger: name where one can be resolved, the id otherwise. */
    private static String triggerTarget(Ed e, TriggerEdit.Kind kind, String target) {
        // ZONE, NONE and any other kind fall to the default and show the raw id.
        return switch (kind) {
            case NPC      -> e.npcName(target);
            case QUEST    -> e.questName(target);
            case DIALOG   -> Dialogs.name(target);
            default       -> target;
        };
    }

    // ── Repeats ────────────────────────────────────────────────────────────────

    /** Repeatability: one card per repeat mode. */
    private static void repeat(UICommandBuilder ui, UIEventBuilder ev, Ed e, QuestDefinition q, boolean push) {
        EdUi.section(ui, "#FlRepSec", e.t("qadmin.editor.fl.rep"));

        // A periodic quest repeats by its reset cycle; the repeat modes do
        // not apply to it, so the cards disappear.
        boolean periodic = e.periodic();
        // The periodic text and the repeat cards are shown exclusively of each other.
        ui.set("#FlRepPeriodic.Visible", periodic);
        ui.set("#FlRepBlock.Visible",    !periodic);
        if (periodic) {
            ui.set("#FlRepPeriodic.Text", e.t("qadmin.editor.fl.rep_periodic"));
            return;
        }

        QuestDefinition.QuestOptions o = q.getOptions();
        // The mode is derived from the repeatable flag and the stored cooldown hours; missing
        // options count as not repeatable with 0 hours.
        Repeat mode = Repeat.of(o != null && o.isRepeatable(),
            o != null ? o.getRepeatCooldownHours() : 0);

        Repeat[] all = Repeat.values();
        // Card k matches the k-th Repeat constant, and its event carries the constant name that
        // the "rep" case of handle parses.
        for (int k = 0; k < all.length; k++) {
            ui.set("#FlRep" + k + "Label.Text", e.t(all[k].key()));
            ui.set("#FlRep" + k + "Hint.Text", e.t(all[k].key() + "_hint"));
            ui.set("#FlRep" + k + "On.Visible", all[k] == mode);
            EdUi.click(ev, "#FlRep" + k, "fl:rep:" + all[k].name());
        }
        // "New" chip on the repeat cards.
        QaUi.newChip(ui, "#FlRepNew", e.t("qadmin.editor.new"), 32, 15, 1);

        // Cooldown: only where the mode needs it.
        boolean cool = mode == Repeat.COOLDOWN;
        ui.set("#FlCoolRow.Visible", cool);
        // hours is read even when the cooldown row is hidden, for the message below.
        int hours = o != null ? o.getRepeatCooldownHours() : 0;
        if (cool) {
            ui.set("#FlCoolLabel.Text", e.t("qadmin.editor.fl.cool"));
            ui.set("#FlCoolUnit.Text",  e.t("qadmin.editor.fl.hours"));
            // The cooldown field is written only when push is set, so a render without push does
            // not touch what the admin is typing.
            if (push) ui.set("#FlCool.Value", String.valueOf(hours));
            EdUi.input(ev, "#FlCool", "fl.cool");
        }

        // The OK dot needs a cooldown mode with a positive hour count; the warning dot marks the
        // NOW mode; the error dot is always hidden here.
        ui.set("#FlRepDotOk.Visible",   cool && hours > 0);
        ui.set("#FlRepDotWarn.Visible", mode == Repeat.NOW);
        ui.set("#FlRepDotErr.Visible",  false);
        // The switch expression has no default, so it covers exactly the ONCE, COOLDOWN and NOW
        // constants of Repeat.
        String msg = switch (mode) {
            case ONCE     -> e.t("qadmin.editor.fl.rep_once_msg");
            case COOLDOWN -> e.t("qadmin.editor.fl.rep_cool_msg", hours);
            case NOW      -> e.t("qadmin.editor.fl.rep_now_msg");
        };
        String issue = e.issueText("repeat");
        ui.set("#FlRepMsg.Text", issue != null ? issue : msg);
        ui.set("#FlRepMsg.Style.TextColor", issue != null ? EdUi.color(e.worst("repeat"))
            : mode == Repeat.NOW ? "#e0a23cff"
            : mode == Repeat.COOLDOWN ? "#43c98bff" : "#5f6470ff");
        // The block is 72 + 24 + 6 = 102 high, or 132 when the cooldown row adds 30.
        QaUi.height(ui, "#FlRepBlock", 72 + (cool ? 30 : 0) + 24 + 6);
    }

    // ── Options: six booleans, six toggles ─────────────────────────────────────

    private static void options(UICommandBuilder ui, UIEventBuilder ev, Ed e, QuestDefinition q) {
        EdUi.section(ui, "#FlOptSec", e.t("qadmin.editor.fl.opt"));
        // When options are absent, trackable and rerollable read as on and the rest as off, as the
        // inline notes say.
        QuestDefinition.QuestOptions o = q.getOptions();

        // Plain switches – none of them has an issue rule, so no issueText().
        boolean[] on = {
            q.isSequential(),
            o != null && o.isAutoStart(),
            o != null && o.isAutoClaim(),
            o == null || o.isTrackable(),     // null = default true
            o != null && o.isHidden(),
            o == null || o.isRerollable(),    // null = default true
        };
        // keys must stay in the same order as the on array, the #FlOp0..5 elements and the keys
        // accepted by option.
        String[] keys = {"seq", "auto_start", "auto_claim", "track", "hidden", "reroll"};

        // Reroll only applies to periodic quests; on any other quest it is
        // drawn dimmed with a reason and cannot be clicked.
        boolean periodic = e.periodic();
        for (int k = 0; k < keys.length; k++) {
            String p = "#FlOp" + k;
            // Only the reroll switch can be disabled, and only on a non-periodic quest.
            boolean dis = "reroll".equals(keys[k]) && !periodic;
            // A disabled switch is drawn off regardless of its stored value, and its hint is
            // replaced by the reason.
            QaUi.toggle(ui, p, on[k] && !dis, e.t("qadmin.editor.fl.opt_" + keys[k]),
                e.t(dis ? "qadmin.editor.fl.opt_reroll_off"
                    : "qadmin.editor.fl.opt_" + keys[k] + "_hint"));
            ui.set(p + "Title.Style.TextColor", dis ? "#5f6470ff" : "#eef0f4ff");
            if (!dis) EdUi.click(ev, p, "fl:opt:" + keys[k]);
        }
    }

    // ── Actions ────────────────────────────────────────────────────────────────

    static boolean handle(String verb, String arg, Ed e) {
        // Returns false only for an unknown verb. Picker verbs return true without calling edited;
        // verbs that change the quest leave the switch and reach e.edited().
        QuestDefinition q = e.q;
        switch (verb) {
            // Opens the chapters tab with this quest's chapter id, which is null for a quest in no
            // chapter.
            case "chapters" -> { e.c.openTab("chapters", e.d.chapterOf(e.id)); return true; }
            case "open" -> {
                // A click for a quest that no longer exists is still consumed but does nothing.
                if (arg != null && e.d.hasQuest(arg)) e.c.openTab("editor", arg);
                return true;
            }

            case "next" -> {
                // focus carries the current next quest into the picker; a -1 and false pass the
                // picker no index and no flag.
                PickState p = new PickState(PickState.Kind.QUEST, PickState.For.NEXT, -1, false);
                p.focus = q.getNextQuest();
                e.st.picker = p;
                return true;
            }
            // Clears nextQuest and falls through to edited, after which render shows the chapter
            // follower again.
            case "nonext" -> QuestEdits.nextQuest(q, null);
            case "sets" -> {
                e.st.picker = new PickState(PickState.Kind.FACT, PickState.For.SETS_FACT, -1, false);
                return true;
            }

            case "addpre" -> {
                PickState p = new PickState(PickState.Kind.QUEST, PickState.For.PRE_QUEST, -1, true);
                // The picker's selection starts with the quest's current prerequisite quests.
                if (q.getPrerequisites() != null) p.selection.addAll(q.getPrerequisites().getQuests());
                e.st.picker = p;
                return true;
            }
            case "prex" -> {
                // The chip index is checked against the current list, so a stale or malformed
                // index removes nothing; removal is by quest id.
                List<String> list = q.getPrerequisites() != null ? q.getPrerequisites().getQuests() : List.of();
                int i = parse(arg);
                if (i >= 0 && i < list.size()) QuestEdits.removePrerequisiteQuest(q, list.get(i));
            }
            case "addfact" -> {
                e.st.picker = new PickState(PickState.Kind.FACT, PickState.For.PRE_FACT, -1, false);
                return true;
            }
            // The parsed index, -1 for a non-number, goes straight to QuestEdits.removeFact
            // without a range check here.
            case "factx" -> QuestEdits.removeFact(q, parse(arg));
            case "addach" -> {
                e.st.picker = new PickState(PickState.Kind.ACHIEVEMENT, PickState.For.PRE_ACH, -1, false);
                return true;
            }
            case "achx" -> {
                // Removal is by achievement id, only for an index that is in range.
                List<String> list = q.getPrerequisites() != null ? q.getPrerequisites().getAchievements() : List.of();
                int i = parse(arg);
                if (i >= 0 && i < list.size()) QuestEdits.removeAchievement(q, list.get(i));
            }

            case "trig" -> {
                // The parameter is the Ui constant name in the event; an
                // unknown one is ignored.
                TriggerEdit.Ui type;
                try {
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for null; both are RuntimeExceptions, so the click is
                    // dropped.
                    type = TriggerEdit.Ui.valueOf(arg);
                } catch (RuntimeException ex) {
                    return true;
                }
                // Picking the type that is already set returns before edited, so the quest is not
                // marked changed.
                if (type == TriggerEdit.type(q.getTrigger())) return true;   // unchanged
                q.setTrigger(TriggerEdit.withType(q.getTrigger(), type));
            }
            case "trigtgt" -> {
                TriggerEdit.Ui type = TriggerEdit.type(q.getTrigger());
                // An unknown trigger type opens no picker.
                if (type == null) return true;
                // The switch covers every TriggerEdit.Kind constant; NONE maps to null and opens
                // nothing.
                PickState.Kind kind = switch (type.kind()) {
                    case NPC      -> PickState.Kind.NPC;
                    case QUEST    -> PickState.Kind.QUEST;
                    case DIALOG   -> PickState.Kind.DIALOG;
                    case ZONE     -> PickState.Kind.ZONE;
                    case NONE     -> null;               // no target row
                };
                if (kind == null) return true;
                PickState p = new PickState(kind, PickState.For.TRIG_TARGET, -1, false);
                p.focus = TriggerEdit.target(q.getTrigger());
                e.st.picker = p;
                return true;
            }
            case "trigcond" -> {
                e.st.picker = new PickState(PickState.Kind.FACT, PickState.For.TRIG_COND, -1, false);
                return true;
            }
            case "trigset" -> {
                e.st.picker = new PickState(PickState.Kind.FACT, PickState.For.TRIG_SET, -1, false);
                return true;
            }
            case "comp" -> {
                // Pills: objective index to "questId:objectiveId", the empty argument to null.
                List<Objective> objs = q.getObjectives();
                // An empty argument or an unparsable one gives -1, which leads to a null reference
                // and clears completesObjective.
                int i = (arg == null || arg.isEmpty()) ? -1 : parse(arg);
                // The index is resolved against the current objectives, so "1" on quest q with
                // objective id o2 gives "q:o2".
                String ref = i >= 0 && i < objs.size() ? e.id + ":" + objs.get(i).getId() : null;
                q.setTrigger(TriggerEdit.withCompletes(q.getTrigger(), ref));
            }

            case "rep" -> {
                Repeat mode;
                // An unknown or null mode name is ignored, as in the "trig" case.
                try { mode = Repeat.valueOf(arg); } catch (RuntimeException ex) { return true; }
                // QuestEdits.options is used where the returned options are written.
                QuestDefinition.QuestOptions o = QuestEdits.options(q);
                o.setRepeatable(mode.repeatable());
                // The new mode decides the cooldown from the stored one.
                o.setRepeatCooldownHours(mode.hours(o.getRepeatCooldownHours()));
                // pushFields is set because the cooldown field may now hold a different value than
                // the one typed.
                e.st.pushFields = true;
            }

            case "opt" -> option(q, arg);

            default -> { return false; }
        }
        // Reached only by verbs that fell out of the switch, which are those that changed the
        // quest or tried to.
        e.edited();
        return true;
    }

    /** Flips one option switch of the quest. */
    private static void option(QuestDefinition q, String key) {
        QuestDefinition.QuestOptions o = q.getOptions();
        // A null key becomes "" and matches the empty default, so nothing changes.
        switch (key == null ? "" : key) {
            case "seq"        -> QuestEdits.sequential(q, !q.isSequential());
            case "auto_start" -> QuestEdits.autoStart(q,  !(o != null && o.isAutoStart()));
            case "auto_claim" -> QuestEdits.autoClaim(q,  !(o != null && o.isAutoClaim()));
            // Trackable defaults to true when options are missing, so the effective value is
            // negated, not the raw field.
            case "track"      -> QuestEdits.trackable(q,  !(o == null || o.isTrackable()));
            case "hidden"     -> QuestEdits.hidden(q,     !(o != null && o.isHidden()));
            case "reroll"     -> {
                // Only stored for periodic quests.
                if (QuestEdits.isPeriodic(q)) {
                    QuestEdits.rerollable(q, !(o != null && o.isRerollable()));
                }
            }
            default -> {}
        }
    }

    // ── Live entry ─────────────────────────────────────────────────────────────

    /** Applies a value typed into one of the tab's input fields. */
    static void input(String field, String value, Ed e) {
        QuestDefinition q = e.q;
        switch (field) {
            // Math.max turns a negative number into 0, which render shows as an empty field.
            case "fl.lvl"   -> QuestEdits.minLevel(q, Math.max(0, EdUi.number(value)));
            case "fl.perm"  -> QuestEdits.permission(q, value);
            case "fl.cool"  -> {
                // Only a positive value on a repeatable quest is stored.
                int h = Repeat.parseHours(value);
                QuestDefinition.QuestOptions o = QuestEdits.options(q);
                // Zero, negative or unparsable hours and non-repeatable quests leave the stored
                // cooldown unchanged.
                if (o.isRepeatable() && h > 0) o.setRepeatCooldownHours(h);
            }
            // An unknown field returns before edited, so nothing is marked changed.
            default -> { return; }
        }
        e.edited();
    }

    private static int parse(String s) {
        // Integer.parseInt throws NumberFormatException for null as well as for non-numbers, so
        // both give -1.
        try { return Integer.parseInt(s); } catch (NumberFormatException ex) { return -1; }
    }
}
