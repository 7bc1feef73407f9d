/*
 * Renders and edits the objectives of one quest in the admin editor. render draws the numbered
 * list on the left and, through selected, a detail panel for the objective at ed.st.objSel. Clicks
 * come back to handle as verbs, and typed text comes back to input. Both change the
 * QuestDefinition only through QuestEdits, then call ed.edited. The editor state in ed.st carries
 * what the passes share: objSel, pushFields, the open PickState and focus. When push is true, text
 * inputs are overwritten with the model's values; when false, they are left as typed.
 */
package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.data.GameDataProvider;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.api.QuestAPI;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.model.ObjectiveTypes;
import com.draterel.quests.ui.qadmin.editor.model.QuestEdits;
import com.draterel.quests.ui.qadmin.editor.model.Targets;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Objectives. The left column is the ordered list of what a player must do; the right is the
 * selected objective.
 *
 * <p>A goal has a <em>type</em>, and a type has a <em>picker</em>. The picker decides what goes in
 * "what": a chip list of pick lists for things that exist in the game (items, blocks, mobs, zones,
 * NPCs, causes), or free text for the things that do not (commands, levels).</p>
 */
final class GoalsView {

    /**
     * Row template appended once per objective into #GlList; row() then fills the slot at the same
     * index.
     */
    static final String ROW = "Pages/QuestAdmin/QaEditorObjRow.ui";

    /** Width at which the target chips wrap into rows. */
    private static final int CHIP_ROW_WIDTH = 410;

    /**
     * Static helpers only; never instantiated.
     */
    private GoalsView() {}

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed ed, boolean push) {
        QuestDefinition q = ed.q;
        List<Objective> objs = q.getObjectives();
        // Clamps a stale selection, for example after a delete: with 3 objectives and objSel 5 it
        // becomes 2, and with none it becomes 0.
        if (ed.st.objSel >= objs.size()) ed.st.objSel = Math.max(0, objs.size() - 1);

        EdUi.section(ui, "#GlSec", ed.t("qadmin.editor.gl.sec"));
        ui.set("#GlCountAll.Text", String.valueOf(objs.size()));

        boolean seq = q.isSequential();
        ui.set("#GlSeqOn.Visible", seq);
        ui.set("#GlSeqOff.Visible", !seq);
        ui.set("#GlSeqLabel.Text", ed.t("qadmin.editor.gl.seq"));
        EdUi.click(ev, "#GlSeq", "gl:seq");

        // Rows are cleared and re-appended only when ed.st.rebuild returns true for the current
        // count as key. Otherwise the existing rows are kept and only refilled below.
        if (ed.st.rebuild("#GlList", String.valueOf(objs.size()))) {
            ui.clear("#GlList");
            for (int i = 0; i < objs.size(); i++) ui.append("#GlList", ROW);
        }
        // Each row is 48 high, so 3 objectives give a list box of 144.
        QaUi.height(ui, "#GlListBox", objs.size() * 48);
        for (int i = 0; i < objs.size(); i++) row(ui, ev, ed, i, objs.get(i));

        ui.set("#GlEmpty.Visible", objs.isEmpty());
        ui.set("#GlEmpty.Text", ed.t("qadmin.editor.gl.empty"));
        ui.set("#GlAdd.Text", ed.t("qadmin.editor.gl.add"));
        EdUi.click(ev, "#GlAdd", "gl:add");

        // With an empty list objSel is 0 and no objective comes back, so the detail panel is
        // hidden instead of rendered.
        Objective o = QuestEdits.objective(q, ed.st.objSel);
        ui.set("#GlSel.Visible", o != null);
        if (o != null) selected(ui, ev, ed, o, push);
    }

    /**
     * Fills row i. The index is baked into both the selectors and the click ids ("gl:sel:2" and so
     * on), which handle later parses back into an index.
     */
    private static void row(UICommandBuilder ui, UIEventBuilder ev, Ed ed, int i, Objective o) {
        String s = "#GlList[" + i + "]";
        ui.set(s + " #OrNum.Text", String.valueOf(i + 1));
        ui.set(s + " #OrOn.Visible", i == ed.st.objSel);

        // The quest's own item, never a fixed one: this is the row a player looks for their goal in.
        String icon = QuestFacts.objectiveIcon(o, ed.q);
        ui.set(s + " #OrIcon.Visible", icon != null);
        if (icon != null) ui.set(s + " #OrIcon.ItemId", icon);

        // Sentence plus count, for example "… 0 / 16", cut to 60 characters.
        ui.set(s + " #OrText.Text", QaUi.ellipsis(ObjectiveText.sentence(ed, o) + "  " + countText(ed, o), 60));
        ui.set(s + " #OrSub.Text", QaUi.ellipsis(sub(ed, o), 80));
        // Issues for the row are looked up under "objective:i", the same key prefix selected()
        // uses with suffixes such as ":target" and ":count".
        Severity sev = ed.worst("objective:" + i);
        ui.set(s + " #OrErr.Visible", sev == Severity.ERROR);
        ui.set(s + " #OrWarn.Visible", sev == Severity.WARNING);

        EdUi.click(ev, s + " #OrBtn", "gl:sel:" + i);
        EdUi.click(ev, s + " #OrUp", "gl:up:" + i);
        EdUi.click(ev, s + " #OrDown", "gl:down:" + i);
        EdUi.click(ev, s + " #OrDel", "gl:del:" + i);
    }

    /** Type, targets, delivery NPC and the consume flag in one line. */
    private static String sub(Ed ed, Objective o) {
        ObjectiveTypes.Type t = ObjectiveTypes.of(o.getType());
        StringBuilder sb = new StringBuilder(
                t != null ? ed.t(t.labelKey()) : String.valueOf(o.getType()));
        if (o.hasTargets()) sb.append(" · ").append(o.getTargetDisplay());
        if (ObjectiveTypes.usesDeliverTo(o.getType()) && o.getDeliverTo() != null)
            sb.append(" › ").append(o.getDeliverTo());
        if (o.isConsumeItems() && ObjectiveTypes.allowsConsume(o.getType()))
            sb.append(" · ").append(ed.t("qadmin.editor.gl.consumes"));
        return sb.toString();
    }

    /** "0 / 16" — or nothing for a type that has no number to report. */
    static String countText(Ed ed, Objective o) {
        // An unknown type is treated as counted. The left side is always 0 because the editor
        // shows no progress; a count of 16 gives "0 / 16", with the number formatted for ed.lang.
        ObjectiveTypes.Type t = ObjectiveTypes.of(o.getType());
        if (t != null && !t.counted()) return "";
        return "0 / " + EdUi.n(o.getCount(), ed.lang);
    }

    /**
     * Builds the detail panel top to bottom while summing h, the pixel height of what is shown,
     * and sets #GlSel to that total at the end. Each optional section adds its height only when it
     * is visible, so any layout change needs matching constants here.
     */
    private static void selected(UICommandBuilder ui, UIEventBuilder ev, Ed ed, Objective o, boolean push) {
        int i = ed.st.objSel;
        String field = "objective:" + i;
        ObjectiveTypes.Type type = ObjectiveTypes.of(o.getType());
        int h = 0;

        // --- what kind of goal ---------------------------------------------------------
        EdUi.section(ui, "#GlTypeSec", ed.t("qadmin.editor.gl.type_sec", i + 1));
        QaUi.newChip(ui, "#GlNew", ed.t("qadmin.editor.new"), 32, 15, 1);
        ui.set("#GlTypeHint.Text", ed.t("qadmin.editor.gl.type_hint"));
        // The type rows sit in fixed slots (#GlT0, #GlT1, ...), not in a list.
        List<ObjectiveTypes.Type> all = ObjectiveTypes.all();
        for (int k = 0; k < all.size(); k++) {
            ObjectiveTypes.Type t = all.get(k);
            boolean on = type != null && type.id().equals(t.id());
            ui.set("#GlT" + k + "Label.Text", ed.t(t.labelKey()));
            ui.set("#GlT" + k + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
            ui.set("#GlT" + k + "On.Visible", on);
            EdUi.click(ev, "#GlT" + k, "gl:type:" + t.id());
        }
        // 180 is the fixed height of the type grid.
        h += 180;
        // A type id the editor does not know gets an amber line naming the raw value, which adds
        // 22 to the height.
        ui.set("#GlOtherType.Visible", type == null);
        if (type == null) {
            ui.set("#GlOtherTypeText.Text", ed.t("qadmin.editor.gl.other_type", String.valueOf(o.getType())));
            ui.set("#GlOtherTypeText.Style.TextColor", "#e0a23cff");
            h += 22;
        }
        h += 12;

        // --- target --------------------------------------------------------------------
        ObjectiveTypes.Picker picker = type != null ? type.picker() : ObjectiveTypes.Picker.NONE;
        // The label key comes from the picker name, for example ITEM gives
        // "qadmin.editor.gl.tgt.item".
        ui.set("#GlTgtLabel.Text", ed.t("qadmin.editor.gl.tgt." + picker.name().toLowerCase(Locale.ROOT)));
        boolean pick = picker == ObjectiveTypes.Picker.BLOCK || picker == ObjectiveTypes.Picker.MOB
                || picker == ObjectiveTypes.Picker.ITEM || picker == ObjectiveTypes.Picker.ZONE
                || picker == ObjectiveTypes.Picker.NPC || picker == ObjectiveTypes.Picker.CAUSE;
        boolean text = picker == ObjectiveTypes.Picker.COMMAND || picker == ObjectiveTypes.Picker.LEVEL;
        boolean none = picker == ObjectiveTypes.Picker.NONE;

        List<String> targets = o.getTargets();
        boolean concrete = o.hasTargets();

        ui.set("#GlTgtPick.Visible", pick);
        if (pick) {
            // type is non-null here, since pick requires a picker other than NONE and that only
            // comes from a known type.
            boolean multi = type.multi();
            // A multi pick that already has targets offers to add more.
            ui.set("#GlTgtPick.Text", ed.t(multi && concrete
                    ? "qadmin.editor.gl.pick_more" : "qadmin.editor.choose"));
            EdUi.click(ev, "#GlTgtPick", "gl:pick");
        }
        ui.set("#GlTgtTextBox.Visible", text);
        if (text) {
            ui.set("#GlTgtText.PlaceholderText", ed.t(picker == ObjectiveTypes.Picker.LEVEL
                    ? "qadmin.editor.gl.level_ph" : "qadmin.editor.gl.cmd_ph"));
            // Written only on push, so a re-render while the user is typing keeps their text.
            // Several targets are shown joined with ", ".
            if (push) ui.set("#GlTgtText.Value", concrete ? String.join(", ", targets) : "");
            EdUi.input(ev, "#GlTgtText", "gl.tgt");
            EdUi.fieldBox(ui, "#GlTgtTextBox", ed.worst(field + ":target"), ed.focused(field + ":target"));
        }
        ui.set("#GlTgtNone.Visible", none);
        if (none) ui.set("#GlTgtNone.Text", ed.t("qadmin.editor.gl.none." + (type != null ? type.id() : "other")));

        int chipRows = 0;
        if (pick) {
            List<EdUi.Chip> chips = new ArrayList<>();
            for (String tg : targets) {
                chips.add(new EdUi.Chip(TargetNames.name(ed, picker, tg), TargetNames.icon(picker, tg), null, true));
            }
            // An empty pick that needs a target shows an amber "nothing" chip; its false flag
            // marks it as not removable, unlike the real targets.
            if (chips.isEmpty() && type.needsTarget()) {
                chips.add(new EdUi.Chip(ed.t("qadmin.editor.gl.nothing"), null, "#e0a23cff", false));
            }
            // chips wraps at CHIP_ROW_WIDTH and returns how many rows it used. Non-pick types
            // still call it with an empty list, so chips from a previous type are cleared.
            chipRows = EdUi.chips(ui, ev, ed.st, "#GlTgtRows", chips, CHIP_ROW_WIDTH, "gl:tgtx");
        } else {
            EdUi.chips(ui, ev, ed.st, "#GlTgtRows", List.of(), CHIP_ROW_WIDTH, "gl:tgtx");
        }
        // Base 59 plus 30 per chip row; two rows give 119.
        h += 59 + chipRows * 30;

        // A target issue is preferred over an id issue, and the colour comes from the worst
        // severity on the whole objective.
        String issue = ed.issueText(field + ":target");
        if (issue == null) issue = ed.issueText(field + ":id");
        Severity sev = issue != null ? ed.worst(field) : null;
        // guild_level has a note of its own; every other type uses its picker's note.
        boolean guildLevel = type != null && "guild_level".equals(type.id());
        String noteKey = guildLevel ? "qadmin.editor.gl.note.guild_level"
                : "qadmin.editor.gl.note." + picker.name().toLowerCase(Locale.ROOT);
        // The validation issue, when present, replaces the explanatory note.
        String note = issue != null ? issue : ed.t(noteKey);
        // Warn when the level plugin a level objective depends on is missing.
        if (issue == null && type != null && "level_reached".equals(type.id())
                && !QuestService.levelPluginAvailable())
        {
            note = ed.t("qadmin.editor.gl.level_no_plugin");
            sev = Severity.WARNING;
        }
        // Same for the guild types when no guild source is present.
        if (issue == null && type != null && com.draterel.quests.service.ObjectiveTypes.isGuildType(type.id())
                && !QuestAPI.objectiveSourcePresent("guilds"))
        {
            note = ed.t("qadmin.editor.gl.guild_no_plugin");
            sev = Severity.WARNING;
        }
        ui.set("#GlTgtNote.Text", note);
        ui.set("#GlTgtNote.Style.TextColor", sev != null ? EdUi.color(sev) : "#5f6470ff");
        ui.set("#GlTgtDotErr.Visible", sev == Severity.ERROR);
        h += 21 + 6;

        // --- count ---------------------------------------------------------------------
        boolean counted = type == null || type.counted();
        ui.set("#GlCountLabel.Text", counted ? ed.t("qadmin.editor.gl.count") : "");
        ui.set("#GlCountBox.Visible", counted);
        ui.set("#GlUnit.Visible", counted);
        if (counted) {
            ui.set("#GlUnit.Text", type != null ? ed.t(type.unitKey()) : "");
            if (push) ui.set("#GlCount.Value", String.valueOf(o.getCount()));
            EdUi.input(ev, "#GlCount", "gl.count");
            EdUi.fieldBox(ui, "#GlCountBox", ed.worst(field + ":count"), ed.focused(field + ":count"));
        }

        // Bare block groups that the game data can resolve get a button that rewrites them.
        List<String> fixed = groupFix(o);
        ui.set("#GlFix.Visible", fixed != null);
        ui.set("#GlFixGap.Visible", fixed != null);
        if (fixed != null) {
            ui.set("#GlFixText.Text", ed.t("qadmin.editor.gl.fix_text", String.join(", ", fixed)));
            ui.set("#GlFixBtnLabel.Text", ed.t("qadmin.editor.gl.fix_btn"));
            EdUi.click(ev, "#GlFixBtn", "gl:fix");
            h += 48;
        }

        // --- consume on completion -----------------------------------------------------
        boolean collect = ObjectiveTypes.allowsConsume(o.getType());
        ui.set("#GlConsume.Visible", collect);
        ui.set("#GlConsumeGap.Visible", collect);
        if (collect) {
            ui.set("#GlConsumeOn.Visible", o.isConsumeItems());
            ui.set("#GlConsumeOff.Visible", !o.isConsumeItems());
            ui.set("#GlConsumeTitle.Text", ed.t("qadmin.editor.gl.consume"));
            ui.set("#GlConsumeSub.Text", ed.t("qadmin.editor.gl.consume_hint"));
            EdUi.click(ev, "#GlConsume", "gl:consume");
            h += 52;
        }

        // --- deliver to ----------------------------------------------------------------
        boolean deliver = ObjectiveTypes.usesDeliverTo(o.getType());
        ui.set("#GlDeliver.Visible", deliver);
        ui.set("#GlDeliverGap.Visible", deliver);
        if (deliver) {
            String to = o.getDeliverTo();
            boolean has = to != null && !to.isBlank();
            ui.set("#GlNpcLabel.Text", ed.t("qadmin.editor.gl.deliver_to"));
            ui.set("#GlNpcIni.Text", has ? EdUi.initial(ed.npcName(to)) : "?");
            ui.set("#GlNpcName.Text", has ? ed.npcName(to) : ed.t("qadmin.editor.gl.no_npc"));
            // Name colour: light for an NPC that exists, red for an id that does not resolve,
            // amber when none is set.
            ui.set("#GlNpcName.Style.TextColor", has ? (ed.npcExists(to) ? "#eef0f4ff" : "#f18da0ff") : "#e0a23cff");
            ui.set("#GlNpcSub.Text", has ? to : ed.t("qadmin.editor.gl.no_npc_sub"));
            ui.set("#GlNpcPick.Text", ed.t("qadmin.editor.choose"));
            String di = ed.issueText(field + ":deliverTo");
            ui.set("#GlNpcNote.Text", di != null ? di : ed.t("qadmin.editor.gl.deliver_note"));
            ui.set("#GlNpcNote.Style.TextColor", di != null ? EdUi.color(ed.worst(field + ":deliverTo")) : "#5f6470ff");
            EdUi.click(ev, "#GlNpcBtn", "gl:npc");
            h += 92;
        }

        // --- what to tell ----------------------------------------------------------------
        h += ObjectiveText.renderBox(ui, ev, ed, o, push) + 10;
        QaUi.height(ui, "#GlSel", h); // flows to whatever is actually shown
    }

    /** The targets a group fix would rewrite, or null when there is nothing to fix or no game
     *  data to ask — then there is no button for a guess. */
    private static List<String> groupFix(Objective o) {
        // Only block objectives are checked. Any RuntimeException while reading game data yields
        // null, so the fix button is hidden rather than offered on a guess.
        if (!com.draterel.quests.service.ObjectiveTypes.isBlockType(o.getType()))
            return null; // only block objectives have groups
        Set<String> groups;
        Set<String> blocks;
        try {
            groups = GameDataProvider.getAllBlockGroups();
            blocks = new HashSet<>(GameDataProvider.getAllBlockIds());
        } catch (RuntimeException ex) {
            return null;
        }
        List<String> fixed = Targets.fixBareGroups(o.getTargets(), groups, blocks);
        if (fixed == null) return null;
        // the entries that actually change — what the sentence has to name
        List<String> changed = new ArrayList<>();
        // Compares index by index, so it relies on fixBareGroups returning a list as long as the
        // targets. With targets [a, b] and fixed [a, b2] it returns [b], the original names the
        // sentence mentions.
        for (int i = 0; i < fixed.size(); i++) {
            if (!fixed.get(i).equals(o.getTargets().get(i))) changed.add(o.getTargets().get(i));
        }
        return changed;
    }

    // --- events -------------------------------------------------------------------------

    static boolean handle(String verb, String arg, Ed ed) {
        // verb and arg come from the click ids registered above, after "gl:"; "gl:up:2" gives up
        // and 2. Without an arg, i is the selection. A non-numeric arg such as a type id parses to
        // -1, and the cases that receive one do not use i. Unknown verbs return false. Cases that
        // return early (sel, pick, npc, failed fix) skip ed.edited because they changed nothing in
        // the quest.
        QuestDefinition q = ed.q;
        int i = arg != null ? parse(arg) : ed.st.objSel;
        switch (verb) {
            case "seq" -> QuestEdits.sequential(q, !q.isSequential());
            case "sel" -> {
                // An out-of-range index leaves the selection as it is but still sets pushFields.
                if (i >= 0 && i < q.getObjectives().size()) ed.st.objSel = i;
                ed.st.pushFields = true;
                return true;
            }
            case "add" -> {
                // New objectives start as items_collected; a negative result leaves the selection
                // where it was.
                int at = QuestEdits.addObjective(q, "items_collected");
                if (at >= 0) ed.st.objSel = at;
                ed.st.pushFields = true;
            }
            case "up", "down" -> {
                int to = QuestEdits.moveObjective(q, i, "up".equals(verb) ? -1 : 1);
                // The selection follows the moved row only when that row was the one selected.
                if (ed.st.objSel == i) ed.st.objSel = to;
                ed.st.pushFields = true;
            }
            case "del" -> {
                QuestEdits.removeObjective(q, i);
                // Deleting at or before the selection shifts it down one. With objSel 3, deleting
                // 1 gives 2; deleting 0 with objSel 0 keeps 0, and render clamps it if needed.
                if (ed.st.objSel >= i && ed.st.objSel > 0) ed.st.objSel--;
                ed.st.pushFields = true;
            }
            case "type" -> {
                QuestEdits.objectiveType(q, ed.st.objSel, arg);
                ed.st.pushFields = true;
            }
            // Here i is the chip index carried by the "gl:tgtx" ids that EdUi.chips registered.
            case "tgtx" -> QuestEdits.removeTarget(q, ed.st.objSel, i);
            case "consume" -> {
                Objective o = QuestEdits.objective(q, ed.st.objSel);
                if (o != null) QuestEdits.consume(q, ed.st.objSel, !o.isConsumeItems());
            }
            case "fix" -> {
                // Resolve the bare groups against the game data and write the result back.
                Objective o = QuestEdits.objective(q, ed.st.objSel);
                if (o == null) return true;
                try {
                    // Recomputed from fresh game data rather than reusing the render pass's
                    // result. A failure returns before ed.edited.
                    List<String> fixed = Targets.fixBareGroups(o.getTargets(),
                            GameDataProvider.getAllBlockGroups(), new HashSet<>(GameDataProvider.getAllBlockIds()));
                    if (fixed != null) QuestEdits.targets(q, ed.st.objSel, fixed);
                } catch (RuntimeException ignored) { return true; }
            }
            case "pick" -> { openPicker(ed); return true; }
            case "npc" -> {
                Objective o = QuestEdits.objective(q, ed.st.objSel);
                if (o != null) {
                    // Delivery NPC picker, single choice, opened focused on the current NPC id.
                    PickState p = new PickState(PickState.Kind.NPC, PickState.For.OBJ_DELIVER, ed.st.objSel, false);
                    p.focus = o.getDeliverTo();
                    ed.st.picker = p;
                }
                return true;
            }
            case "mode" -> {
                Objective o = QuestEdits.objective(q, ed.st.objSel);
                if (o != null) ObjectiveText.mode(ed, o, arg);
                ed.st.pushFields = true;
            }
            default -> { return false; }
        }
        ed.edited();
        return true;
    }

    /**
     * Ignored when nothing is selected. The count is clamped to zero or more, so "-5" stores 0.
     * Target text for an unknown type is dropped. Unknown fields return without calling ed.edited.
     */
    static void input(String field, String value, Ed ed) {
        QuestDefinition q = ed.q;
        Objective o = QuestEdits.objective(q, ed.st.objSel);
        if (o == null) return;
        switch (field) {
            case "gl.count" -> QuestEdits.count(q, ed.st.objSel, Math.max(0, EdUi.number(value)));
            case "gl.tgt" -> {
                ObjectiveTypes.Type t = ObjectiveTypes.of(o.getType());
                if (t == null) return;
                if (t.picker() == ObjectiveTypes.Picker.LEVEL) {
                    String lvl = Targets.level(value);
                    // An empty parsed level clears the targets instead of storing an empty string.
                    QuestEdits.targets(q, ed.st.objSel, lvl.isEmpty() ? List.of() : List.of(lvl));
                } else {
                    // Non-level text pickers go through Targets.commands.
                    QuestEdits.targets(q, ed.st.objSel, Targets.commands(value));
                }
            }
            case "gl.own" -> ObjectiveText.own(ed, o, value);
            default -> { return; }
        }
        ed.edited();
    }

    /** Routes the click to the right pick list for the selected objective's type. */
    private static void openPicker(Ed ed) {
        Objective o = QuestEdits.objective(ed.q, ed.st.objSel);
        ObjectiveTypes.Type t = o != null ? ObjectiveTypes.of(o.getType()) : null;
        if (t == null) return;
        int i = ed.st.objSel;
        switch (t.picker()) {
            case ITEM -> pickItems(ed, i, o);
            case BLOCK -> ed.st.picker = open(PickState.Kind.BLOCK, i, true, o);
            case MOB -> ed.st.picker = open(PickState.Kind.MOB, i, true, o);
            case ZONE -> ed.st.picker = open(PickState.Kind.ZONE, i, true, o);
            case NPC -> ed.st.picker = open(PickState.Kind.NPC, i, false, o);
            case CAUSE -> ed.st.picker = open(PickState.Kind.CAUSE, i, false, o);
            default -> { }
        }
    }

    /** A pick list for the objective's targets, starting from what is already there. */
    private static PickState open(PickState.Kind kind, int i, boolean multi, Objective o) {
        // Multi lists start with every non-wildcard target selected. Single lists focus the first
        // target instead.
        PickState p = new PickState(kind, PickState.For.OBJ_TARGET, i, multi);
        if (multi) {
            for (String t : o.getTargets()) if (!Targets.isWildcard(t)) p.selection.add(t);
        } else if (o.hasTargets()) {
            p.focus = o.getTargets().get(0);
        }
        return p;
    }

    /** The item pick page; its extra button leads to the item pattern list instead. */
    private static void pickItems(Ed ed, int i, Objective o) {
        // The draft, quest id and state are captured because the callback runs later. The quest is
        // fetched again by id and skipped if it is gone or the result is null. The index i is
        // fixed at the moment the picker opened.
        AdminDraft d = ed.d;
        String qid = ed.id;
        EditorState st = ed.st;
        // concrete ids already targeted start selected; patterns and wildcards are not item ids
        Set<String> already = new LinkedHashSet<>();
        for (String t : o.getTargets()) {
            if (!Targets.isPattern(t) && !Targets.isWildcard(t)) already.add(t);
        }
        ItemPicker.Request req = ItemPicker.Request.multi(
                ed.t("qadmin.editor.gl.item_pick", i + 1),
                ed.t("qadmin.editor.gl.item_pick_sub"), already)
                .withExtra(ed.t("qadmin.editor.gl.item_patterns"));
        ed.c.pickItem(req, r -> {
            QuestDefinition q = d.quest(qid);
            if (q == null || r == null) return;
            switch (r.kind()) {
                case PICKED, CONFIRMED -> {
                    // addTargets keeps existing targets, including patterns, and adds the picked
                    // ids.
                    QuestEdits.addTargets(q, i, r.ids());
                    st.focus = null;
                }
                case EXTRA -> {
                    // The extra button leads to the item pattern list, preselected with the
                    // objective's current patterns.
                    PickState p = new PickState(PickState.Kind.ITEM_PATTERN, PickState.For.OBJ_TARGET, i, true);
                    Objective cur = QuestEdits.objective(q, i);
                    if (cur != null) {
                        for (String t : cur.getTargets()) if (Targets.isPattern(t)) p.selection.add(t);
                    }
                    st.picker = p;
                }
                default -> { }
            }
        });
    }

    private static int parse(String s) {
        // Non-numeric input gives -1.
        try { return Integer.parseInt(s); } catch (NumberFormatException ex) { return -1; }
    }
}
