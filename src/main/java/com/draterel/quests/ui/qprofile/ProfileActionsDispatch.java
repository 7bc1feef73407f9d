/*
 * Turns the NPC profile window's action strings into state changes and edits. handle splits each
 * "verb:arg" action: "in" actions carry typed text and go to input, which falls through to
 * indexedInput and then whisper or textOf, while every other verb goes to run. All paths share one
 * ProfileState taken from the tab and one ProfileOps built over that state, which reads and stores
 * the profile and its texts. Picker and confirm modals work in two steps: openPick or openModal
 * records what is pending in the state, and picked or confirmed reads it back, closes the modal
 * and only then applies the change. Dialog changes go through editDialog, which stores a result
 * only when the edit returns a different object.
 */
package com.draterel.quests.ui.qprofile;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.citizen.PhasePreview;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.service.players.PlayerAdminService;
import com.draterel.quests.service.players.PlayerHit;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

/** Maps every profile element action onto the {@link ProfileOps} that performs it. */
final class ProfileActionsDispatch {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    /**
     * The owning tab; st is that tab's own state object, so changes made here are what the tab
     * renders next.
     */
    private final ProfileTab tab;
    private final ProfileState st;
    private final AdminCtx c;
    private final ProfileOps ops;

    /**
     * ops is built over the same context and state, so the edits it performs and the fields set
     * here stay in step.
     */
    ProfileActionsDispatch(ProfileTab tab, AdminCtx c) {
        this.tab = tab;
        this.st = tab.st;
        this.c = c;
        this.ops = new ProfileOps(c, st);
    }

    /** @return {@code true} when the tab re-renders. */
    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:CyclomaticComplexity"})
    boolean handle(String action, String value) {
        // The split is at the first colon only: "lndel:2" gives verb "lndel" and arg "2", and
        // "in:ln:3" gives verb "in" with field "ln:3", which indexedInput splits again.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);

        try {
            // Typed input returns false so the tab does not re-render on each keystroke; a null
            // value is read as empty text.
            if (verb.equals("in")) {
                input(arg, value == null ? "" : value);
                return false;
            }
            return run(verb, arg);
        } catch (RuntimeException e) {
            LOGGER.warning("NPC profile window: action '" + action + "' failed: " + e);
            c.status(ProfileText.t("status.failed"), Tone.BAD);
            return true;
        }
    }

    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:CyclomaticComplexity"})
    private boolean run(String verb, String arg) {
        // Each verb falls through to the final return true unless its branch returns, as the back
        // and core-link branches do with their own results.
        switch (verb) {
            // ---- navigation ---------------------------------------------------
            case "sel" -> tab.select(arg);
            case "flt" -> st.filter = parseFilter(arg);
            // Clamped to 0..4, so "7" gives 4 and a non-number (parse gives -1) gives 0.
            case "uses" -> st.uses = Math.max(0, Math.min(4, parse(arg)));
            case "usesall" -> c.openTab("quests", null);
            case "quest" -> c.openTab("editor", arg);
            case "tab" -> {
                st.tab = ProfileIssue.Tab.parse(arg);
                st.view = ProfileState.View.LIST;
            }
            case "assign" -> openPick(ProfileState.Pick.ASSIGN, -1);
            // Clicking the open entry again closes it; any other entry replaces it.
            case "ent" -> st.open = arg.equals(st.open) ? null : arg;
            case "ph" -> phase(arg);
            case "std" -> openPhase(null, Phase.parse(arg));
            case "up", "down" -> {
                QuestNPCProfile p = ops.profile();
                // "up" moves the entry by -1 and "down" by +1; st.open is set even without a
                // profile so the moved entry stays expanded.
                if (p != null) ops.put(ProfileEdit.move(p, arg, verb.equals("up") ? -1 : 1));
                st.open = arg;
            }
            case "rm" -> openModal(ProfileState.Modal.REMOVE, arg);

            // ---- NPC lifecycle --------------------------------------------------
            case "del" -> openModal(ProfileState.Modal.DELETE, st.sel);
            case "orphan" -> openPick(ProfileState.Pick.ORPHAN, -1);
            // ---- back / global --------------------------------------------------
            case "back" -> {
                // When a back action was registered it runs and false is returned, since it leaves
                // this view; otherwise the core NPC admin decides the result.
                Runnable back = ProfileTab.backOf(c);
                if (back != null) {
                    back.run();
                    return false;
                }
                return CoreLinks.openNpcAdmin(c, st.sel);
            }
            case "npcadmin" -> {
                return CoreLinks.openNpcAdmin(c, st.sel);
            }
            case "create" -> {
                // Creation switches to the quests tab and opens the assign picker at once;
                // openPick needs a profile, which exists only after a successful create.
                if (ops.createProfile(st.sel)) {
                    st.tab = ProfileIssue.Tab.QUESTS;
                    ProfileTab.say(c, "status.created", Tone.OK, ProfileValidation.npcName(st.sel));
                    openPick(ProfileState.Pick.ASSIGN, -1);
                }
            }

            // ---- preview / test ----------------------------------------------
            case "pvpick" -> {
                if (writeAllowed()) openPick(ProfileState.Pick.PLAYER, -1);
            }
            case "pvtest" -> previewTest();
            case "dback" -> {
                st.view = ProfileState.View.LIST;
                // Leaving the dialog editor returns to the standard tab for non-entry phases and
                // to the quests tab for entry phases or when no phase is set.
                st.tab = st.dPhase != null && !st.dPhase.entry()
                        ? ProfileIssue.Tab.STANDARD : ProfileIssue.Tab.QUESTS;
            }
            case "dtest" -> startTest(TestRun.dialog(st.sel, st.dQuest, st.dPhase,
                    c.playerRef().getUsername()));
            case "dcore" -> {
                return CoreLinks.openDialogEditor(c, st.sel, ProfileTab.backTo(c, st.sel));
            }
            case "dph" -> openPhase(st.dQuest, Phase.parse(arg));
            case "dphrm" -> removePhase();

            // ---- dialog nodes --------------------------------------------------
            case "node" -> {
                // A bad or negative index selects node 0; the shown-node cache is reset so the
                // node view redraws.
                st.dNode = Math.max(0, parse(arg));
                st.resetNodeShown();
            }
            case "addtext", "addchoice" -> addNode(verb.equals("addchoice"));
            // An arg of "1" passes true to setType, any other arg passes false.
            case "ntype" -> editDialog(x -> x.setType(st.dNode, "1".equals(arg)));
            case "ndel" -> deleteNode();
            case "addline" -> addLine();
            case "lndel" -> editDialog(x -> x.removeLine(st.dNode, parse(arg)));
            case "lnown" -> ownLine(parse(arg));
            case "next" -> openPick(ProfileState.Pick.NEXT, -1);
            case "act" -> openPick(ProfileState.Pick.ACTION, -1);
            case "sug" -> suggestion(parse(arg));
            case "addch" -> addChoice();
            case "chdel" -> editDialog(x -> x.removeChoice(st.dNode, parse(arg)));
            case "chown" -> ownChoice(parse(arg));
            // The choice index travels in pickChoice so picked knows which choice the chosen value
            // belongs to.
            case "chnext" -> openPick(ProfileState.Pick.CHOICE_NEXT, parse(arg));
            case "chact" -> openPick(ProfileState.Pick.CHOICE_ACTION, parse(arg));
            case "lang" -> language(arg);

            // ---- modal -----------------------------------------------------------
            case "pk" -> picked(parse(arg));
            case "pkclose", "mclose" -> closeModal();
            case "mdanger" -> confirmed();
            case "tnext" -> testStep(t -> t.next(testDialog()));
            // A selection test doubles as a picker: answering one option opens that quest.
            case "tans" -> {
                // A selection-window test only accepts an index inside the window whose quest has
                // an offer phase; an invalid answer still clears shownTest so the view redraws
                // unchanged.
                int i = parse(arg);
                TestRun t = st.test;
                if (t != null && t.isWindow()) {
                    if (i >= 0 && i < t.window().size()
                            && ProfileEdit.exists(ops.profile(), t.window().get(i), Phase.OFFER)) {
                        st.test = t.pickQuest(t.window().get(i));
                    }
                    st.shownTest = null;
                } else {
                    testStep(x -> x.answer(testDialog(), i));
                }
            }
            case "tagain" -> testStep(TestRun::again);
            case "tclose" -> {
                st.test = null;
                closeModal();
            }
            // Unknown verbs are only logged at fine level and still cause a re-render.
            default -> LOGGER.fine("NPC profile window: unknown action " + verb);
        }
        return true;
    }

    // ---- input --------------------------------------------------------------

    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:CyclomaticComplexity"})
    private void input(String field, String value) {
        // The search and picker queries are stored even when no profile exists; all other fields
        // need one.
        if (field.equals("search")) {
            st.query = value;
            return;
        }
        if (field.equals("pk")) {
            st.pickQuery = value;
            return;
        }
        QuestNPCProfile p = ops.profile();
        if (p == null) return;
        switch (field) {
            // The intro slot is edited through textOf, which creates a new key from introKey when
            // the slot is empty.
            case "intro" -> textOf(p.selectionIntro, value,
                    ref -> ops.put(ProfileEdit.withIntro(ops.profile(), ref)),
                    ProfileEdit.introKey(st.sel));
            case "range" -> {
                Float v = ProfileEdit.parseRange(value);
                // Unparseable text is kept in rangeText so the field can keep showing it; a valid
                // number clears it and is stored.
                st.rangeText = v == null ? value : null;
                if (v != null) ops.put(ProfileEdit.withRange(p, v));
            }
            case "cooldown" -> {
                Integer v = ProfileEdit.parseCooldown(value);
                st.cooldownText = v == null ? value : null;
                if (v != null) ops.put(ProfileEdit.withCooldown(p, v));
            }
            case "spk" -> editDialog(d -> d.withSpeaker(value));
            case "nid" -> renameNode(value);
            // Only a FACT action can be edited this way: "nfn" replaces the fact name and keeps
            // its value, "nfv" does the reverse.
            case "nfn", "nfv" -> {
                ProfileDialog d = ops.dialog();
                if (d == null) return;
                ActionSpec a = ActionSpec.parse(d.node(st.dNode).macro());
                if (a.kind() != ActionSpec.Kind.FACT) return;
                ActionSpec next = field.equals("nfn")
                        ? ActionSpec.fact(value, a.factValue()) : ActionSpec.fact(a.factName(), value);
                editDialog(x -> x.setMacro(st.dNode, next.format()));
            }
            case "ncmd" -> {
                // Command text is ignored without console permission.
                if (!c.mayConsole()) return;
                editDialog(d -> d.setMacro(st.dNode, ActionSpec.command(value).format()));
            }
            // Field names carrying an index or a whisper slot are not matched above and go to
            // indexedInput.
            default -> indexedInput(field, value, p);
        }
    }

    /** Inputs whose target choice/line/whisper is embedded in the field name. */
    private void indexedInput(String field, String value, QuestNPCProfile p) {
        // "ch:2" gives what "ch" and j 2, while "spk" without a colon gives j -1, which the bounds
        // checks below reject.
        int colon = field.indexOf(':');
        String what = colon < 0 ? field : field.substring(0, colon);
        int j = colon < 0 ? -1 : parse(field.substring(colon + 1));

        // Matches exactly "w" plus one digit, such as "w1"; whisper then only accepts slots 0 to
        // 3.
        if (what.length() == 2 && what.charAt(0) == 'w' && Character.isDigit(what.charAt(1))) {
            whisper(what.charAt(1) - '0', value, p);
            return;
        }

        ProfileDialog d = ops.dialog();
        if (d == null) return;
        ProfileDialog.Node n = d.node(st.dNode);
        switch (what) {
            case "ln" -> {
                // Out-of-range line indexes are dropped; the callback stores at line j whatever
                // value ops.type hands back.
                if (j < 0 || j >= n.lines().size()) return;
                String ref = n.lines().get(j);
                ops.type(ref, value, plain -> editDialog(x -> x.setLine(st.dNode, j, plain)));
            }
            case "ch" -> {
                // A null choice ends the edit, which also covers j of -1 from a missing index.
                ProfileDialog.Choice ch = d.choice(st.dNode, j);
                if (ch == null) return;
                ops.type(ch.text(), value, plain -> editDialog(x -> x.setChoiceText(st.dNode, j, plain)));
            }
            case "chfn", "chfv" -> {
                ProfileDialog.Choice ch = d.choice(st.dNode, j);
                if (ch == null) return;
                ActionSpec a = ActionSpec.parse(ch.macro());
                if (a.kind() != ActionSpec.Kind.FACT) return;
                ActionSpec next = what.equals("chfn")
                        ? ActionSpec.fact(value, a.factValue()) : ActionSpec.fact(a.factName(), value);
                editDialog(x -> x.setChoiceMacro(st.dNode, j, next.format()));
            }
            case "chcmd" -> {
                // Both console permission and an existing choice are required before the command
                // is written.
                if (!c.mayConsole() || d.choice(st.dNode, j) == null) return;
                editDialog(x -> x.setChoiceMacro(st.dNode, j, ActionSpec.command(value).format()));
            }
            default -> { }
        }
    }

    private void whisper(int i, String value, QuestNPCProfile p) {
        // The digit is used as the ordinal of ProfileEdit.Whisper, so "w2" edits the third whisper
        // and "w7" is ignored.
        if (i < 0 || i > 3) return;
        ProfileEdit.Whisper w = ProfileEdit.Whisper.values()[i];
        textOf(ProfileEdit.whisper(p, w), value,
                ref -> ops.put(ProfileEdit.withWhisper(ops.profile(), w, ref)),
                ProfileEdit.whisperKey(st.sel, w));
    }

    /** Typing into a text slot: an empty slot gets {@code newKey}, an existing one is edited in place. */
    private void textOf(String ref, String value, Consumer<String> setRef,
                        String newKey) {
        // An empty slot with text gets newKey assigned first, then the text is written to the
        // draft under that key in the language ops.langOf chooses for it.
        if (ref == null) {
            // Blank input into an empty slot does nothing, so focusing and leaving a field creates
            // no key.
            if (value.isBlank()) return; // Empty new field is not a request to create one
            setRef.accept(newKey);
            ops.texts().draft().set(ops.langOf(newKey), newKey, value);
            return;
        }
        // For a filled slot the typed value goes through ops.type; a blank value handed back
        // clears the slot.
        ops.type(ref, value, plain -> setRef.accept(plain.isBlank() ? null : plain));
        // Erasing down to nothing clears the slot.
        DraftTexts t = ops.texts();
        // When the slot refers to a key that no longer has any translated text, the reference is
        // cleared as well.
        if (t.isKey(ref) && t.translated(ref) == 0) setRef.accept(null);
    }

    // ---- phases / dialogs ---------------------------------------------------

    private void phase(String arg) {
        // The last colon splits the quest id from the phase, so "a:b:OFFER" gives quest "a:b"; a
        // missing quest id or missing colon is ignored.
        int colon = arg.lastIndexOf(':');
        if (colon <= 0) return;
        openPhase(arg.substring(0, colon), Phase.parse(arg.substring(colon + 1)));
    }

    private void openPhase(String questId, Phase phase) {
        // An unknown phase name (Phase.parse null) or a missing profile opens nothing.
        if (phase == null || ops.profile() == null) return;
        // Entry phases belong to their quest, the others to the NPC.
        String q = phase.entry() ? questId : null;
        // A missing phase is created first and announced; if creation fails the editor is not
        // opened.
        if (!ProfileEdit.exists(ops.profile(), q, phase)) {
            if (!ops.createPhase(q, phase)) return;
            ProfileTab.say(c, "status.phase_made", Tone.INFO, ProfileText.t("phase." + phase.key()));
        }
        // The dialog editor always opens at node 0.
        tab.openDialog(q, phase, 0);
    }

    private void removePhase() {
        QuestNPCProfile p = ops.profile();
        if (p == null || st.dPhase == null) return;
        // Storing a null dialog removes the phase; view and tab change only when ops.put reports
        // success.
        if (ops.put(ProfileEdit.withDialog(p, st.dQuest, st.dPhase, null))) {
            ProfileTab.say(c, st.dPhase == Phase.COMPLETE ? "status.complete_removed"
                    : "status.phase_removed", Tone.INFO, ProfileText.t("phase." + st.dPhase.key()));
            // A removed phase has nothing to edit.
            st.view = ProfileState.View.LIST;
            // The tab chosen matches where the removed phase was listed: entry phases under
            // quests, others under standard.
            st.tab = st.dPhase.entry() ? ProfileIssue.Tab.QUESTS : ProfileIssue.Tab.STANDARD;
        }
    }

    private void addNode(boolean choice) {
        ProfileDialog d = ops.dialog();
        // New nodes are refused when there is no dialog or the phase does not allow nodes.
        if (d == null || !ProfileEdit.nodesAllowed(st.dPhase)) return;
        String id = d.freeId(choice ? "auswahl" : "text");
        String key = ops.newKey(id);
        // The index the new node will take: a simple dialog is counted as it would be after
        // conversion to nodes, a node dialog by its current node count.
        int at = d.simple() ? d.toNodes(st.dPhase).nodes().size() : d.nodes().size();
        if (editDialog(x -> x.addNode(choice, id, key, st.dPhase))) {
            // After a successful add the new node becomes the selected one.
            st.dNode = at;
            st.resetDialogShown();
        }
    }

    private void deleteNode() {
        ProfileDialog d = ops.dialog();
        // A simple dialog or one with a single node is left alone, so a dialog keeps at least one
        // node.
        if (d == null || d.simple() || d.nodes().size() < 2) return;
        String id = d.node(st.dNode).id();
        // The reference count is taken before deletion so the status can say how many links
        // pointed to the removed id.
        int refs = d.refsTo(id);
        if (editDialog(x -> x.deleteNode(st.dNode))) {
            ProfileTab.say(c, refs > 0 ? "status.node_deleted_refs" : "status.node_deleted",
                    Tone.INFO, id, refs);
            // Selection moves to the previous node: deleting node 3 selects 2, deleting node 0
            // stays at 0.
            st.dNode = Math.max(0, st.dNode - 1);
            st.resetDialogShown();
        }
    }

    private void renameNode(String value) {
        ProfileDialog d = ops.dialog();
        if (d == null || d.simple()) return;
        ProfileDialog.Node n = d.node(st.dNode);
        // The new id is sanitized first; renaming to the current id is a no-op.
        String v = ProfileDialog.sanitizeId(value);
        if (v.equals(n.id())) return;
        // Links are followed from the id recorded before earlier renames, if any.
        String key = st.renameKey();
        // renamedFrom keeps, per renameKey, the id that links still use: after "a" is renamed to
        // "b" without the links following, renaming "b" to "c" still passes "a".
        String linkId = st.renamedFrom.getOrDefault(key, n.id());
        boolean follow = d.canFollow(st.dNode, v, linkId);
        // A rejected rename leaves renamedFrom unchanged.
        if (!editDialog(x -> x.renameNode(st.dNode, v, linkId))) return;
        // Keep the old id only while the links could not follow the new one.
        if (follow || linkId.isEmpty()) st.renamedFrom.remove(key);
        else st.renamedFrom.put(key, linkId);
    }

    private void addLine() {
        ProfileDialog d = ops.dialog();
        if (d == null) return;
        ProfileDialog.Node n = d.node(st.dNode);
        // Simple dialogs get a key with null base; node dialogs use the node id, or "knoten" when
        // the id is empty.
        String key = ops.newKey(d.simple() ? null : (n.id().isEmpty() ? "knoten" : n.id()));
        editDialog(x -> x.addLine(st.dNode, key));
    }

    private void addChoice() {
        ProfileDialog d = ops.dialog();
        if (d == null) return;
        ProfileDialog.Node n = d.node(st.dNode);
        // Choice keys are based on the node id (or "knoten") with "_antwort" appended.
        String key = ops.newKey((n.id().isEmpty() ? "knoten" : n.id()) + "_antwort");
        editDialog(x -> x.addChoice(st.dNode, key));
    }

    private void ownLine(int j) {
        ProfileDialog d = ops.dialog();
        if (d == null) return;
        ProfileDialog.Node n = d.node(st.dNode);
        if (j < 0 || j >= n.lines().size()) return;
        // ownCopy returns null when no copy was made; then the line is left unchanged and no
        // status is shown.
        String key = ops.ownCopy(n.lines().get(j), st.dQuest, st.dPhase, n.id());
        if (key != null && editDialog(x -> x.setLine(st.dNode, j, key))) {
            ProfileTab.say(c, "status.own_text", Tone.INFO, ProfileValidation.npcName(st.sel));
        }
    }

    private void ownChoice(int j) {
        ProfileDialog d = ops.dialog();
        ProfileDialog.Choice ch = d == null ? null : d.choice(st.dNode, j);
        if (ch == null) return;
        // Works like ownLine but for a choice's text; a missing dialog or choice ends early.
        String key = ops.ownCopy(ch.text(), st.dQuest, st.dPhase, d.node(st.dNode).id());
        if (key != null && editDialog(x -> x.setChoiceText(st.dNode, j, key))) {
            ProfileTab.say(c, "status.own_text", Tone.INFO, ProfileValidation.npcName(st.sel));
        }
    }

    private void suggestion(int i) {
        ProfileDialog d = ops.dialog();
        if (d == null) return;
        // i indexes the list of known facts; only a FACT action is changed, taking the fact name
        // from the list and keeping its current value.
        List<String> facts = OverlayView.knownFacts(c);
        if (i < 0 || i >= facts.size()) return;
        ActionSpec a = ActionSpec.parse(d.node(st.dNode).macro());
        if (a.kind() != ActionSpec.Kind.FACT) return;
        String value = a.factValue();
        editDialog(x -> x.setMacro(st.dNode, ActionSpec.fact(facts.get(i), value).format()));
    }

    /** {@code lang:<slot>:<index>} picks a language chip for a text slot. */
    @SuppressWarnings("checkstyle:MethodLength")
    private void language(String arg) {
        // For "lang:w2:1" the arg is "w2:1", giving slot "w2" and chip index 1; the last colon is
        // used.
        int colon = arg.lastIndexOf(':');
        if (colon <= 0) return;
        String slot = arg.substring(0, colon);
        int index = parse(arg.substring(colon + 1));
        QuestNPCProfile p = ops.profile();
        if (p == null) return;
        if (slot.equals("intro")) {
            // The intro and whisper slots pass "intro" and "proximity" as the base to ops.chip;
            // the setter stores whatever reference ops.chip hands back.
            ops.chip(p.selectionIntro, index, "intro", ref -> ops.put(ProfileEdit.withIntro(ops.profile(), ref)));
        } else if (slot.length() == 2 && slot.charAt(0) == 'w') {
            int w = slot.charAt(1) - '0';
            if (w < 0 || w > 3) return;
            ProfileEdit.Whisper wh = ProfileEdit.Whisper.values()[w];
            ops.chip(ProfileEdit.whisper(p, wh), index, "proximity",
                    ref -> ops.put(ProfileEdit.withWhisper(ops.profile(), wh, ref)));
        } else if (slot.startsWith("ln") || slot.startsWith("ch")) {
            // For "ln3" or "ch3" the digits after the two-letter prefix give line or choice 3.
            int j = parse(slot.substring(2));
            ProfileDialog d = ops.dialog();
            if (d == null) return;
            ProfileDialog.Node n = d.node(st.dNode);
            // Dialog text slots use "<quest>.<phase key>" as the base, or just the phase key for
            // phases without a quest.
            String base = (st.dQuest == null ? "" : st.dQuest + ".") + st.dPhase.key();
            if (slot.startsWith("ln") && j >= 0 && j < n.lines().size()) {
                ops.chip(n.lines().get(j), index, base, key -> editDialog(x -> x.setLine(st.dNode, j, key)));
            } else if (slot.startsWith("ch") && d.choice(st.dNode, j) != null) {
                ops.chip(d.choice(st.dNode, j).text(), index, base,
                        key -> editDialog(x -> x.setChoiceText(st.dNode, j, key)));
            }
        }
    }

    // ---- modal --------------------------------------------------------------

    private void openPick(ProfileState.Pick pick, int choice) {
        // Assigning quests needs an existing profile, so the picker is not opened without one.
        if (pick == ProfileState.Pick.ASSIGN && ops.profile() == null) return;
        st.pick = pick;
        // choice is -1 for pickers that do not belong to a dialog choice; the search query starts
        // empty each time.
        st.pickChoice = choice;
        st.pickQuery = "";
        openModal(ProfileState.Modal.PICK, null);
    }

    private void openModal(ProfileState.Modal m, String arg) {
        st.modal = m;
        st.modalArg = arg;
        // The shown-state caches are cleared so the newly opened overlay is drawn fresh.
        st.shownPick = null;
        st.shownTest = null;
        st.shownModal = null;
        c.openModal(OverlayView.document(m));
    }

    private void closeModal() {
        // Closing also drops any running test, so every path that closes a modal ends a test run.
        st.modal = ProfileState.Modal.NONE;
        st.pick = null;
        st.test = null;
        c.closeModal();
    }

    @SuppressWarnings("checkstyle:MethodLength")
    private void picked(int index) {
        // A stale pick, such as after the modal closed or with an index outside pickValues, is
        // ignored.
        if (st.modal != ProfileState.Modal.PICK || st.pick == null) return;
        if (index < 0 || index >= st.pickValues.size()) return;
        String v = st.pickValues.get(index);
        // pick and choice are copied before closeModal because closeModal clears st.pick.
        ProfileState.Pick pick = st.pick;
        int choice = st.pickChoice;
        closeModal();

        switch (pick) {
            // An empty picked value removes the link by passing null.
            case NEXT -> editDialog(d -> d.setNext(st.dNode, v.isEmpty() ? null : v));
            case CHOICE_NEXT -> editDialog(d -> d.setChoiceNext(st.dNode, choice, v.isEmpty() ? null : v));
            case ACTION -> setAction(v, -1);
            case CHOICE_ACTION -> setAction(v, choice);
            case PLAYER -> {
                // Write permission is checked again here because the picker may have been opened
                // earlier.
                if (!writeAllowed()) return;
                try {
                    UUID id = UUID.fromString(v);
                    st.pvPlayer = id;
                    // Setting a new player resets pvFor, pvResult and pvLoading so the preview is
                    // worked out again for that player.
                    st.pvOnline = c.plugin().getPlayer(id) != null;
                    PlayerRef ref = c.plugin().getPlayerRef(id);
                    // Without a live PlayerRef the name comes from nameOf, the admin search or a
                    // shortened UUID.
                    st.pvName = ref != null ? ref.getUsername() : nameOf(id);
                    st.pvFor = null;
                    st.pvResult = null;
                    st.pvLoading = false;
                } catch (IllegalArgumentException e) {
                    return; // A value that is no UUID is ignored
                }
            }
            case ASSIGN -> {
                if (ops.assign(v)) {
                    st.open = v;
                    st.tab = ProfileIssue.Tab.QUESTS;
                    ProfileTab.say(c, "status.assigned", Tone.OK,
                            PanelViewNames.quest(c, v), ProfileValidation.npcName(st.sel));
                }
            }
            case ORPHAN -> {
                // The old NPC name is read before reassigning so the status can name both NPCs.
                String from = ProfileValidation.npcName(st.sel);
                if (ops.reassign(v)) {
                    ProfileTab.say(c, "status.reassigned", Tone.OK, from, ProfileValidation.npcName(v));
                }
            }
            default -> { }
        }
    }

    private boolean writeAllowed() {
        if (c.mayWrite()) return true;
        // Shows a warning status and returns false when the context denies writes.
        c.status(c.t("qadmin.status.no_write"), Tone.WARN);
        return false;
    }

    /** Sets the action kind of the current node, or of choice {@code choice} when it is not negative. */
    private void setAction(String kind, int choice) {
        ActionSpec.Kind k;
        try {
            // A value that names no ActionSpec.Kind is ignored.
            k = ActionSpec.Kind.valueOf(kind);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Choosing a command action needs console permission.
        if (k == ActionSpec.Kind.COMMAND && !c.mayConsole()) {
            ProfileTab.say(c, "status.console_locked", Tone.BAD);
            return;
        }
        // START and DONE actions are only allowed in phases where ProfileEdit.questActions accepts
        // them.
        if ((k == ActionSpec.Kind.START || k == ActionSpec.Kind.DONE)
                && !ProfileEdit.questActions(st.dPhase)) return;
        ProfileDialog d = ops.dialog();
        if (d == null) return;
        // choice -1 reads the node's macro; otherwise the choice's macro, or null when the choice
        // does not exist.
        String current = choice < 0 ? d.node(st.dNode).macro()
                : (d.choice(st.dNode, choice) == null ? null : d.choice(st.dNode, choice).macro());
        ActionSpec cur = ActionSpec.parse(current);
        // Picking the kind already set is a no-op, so its current details are kept.
        if (cur.kind() == k) return;
        // Replacing an existing command action also needs console permission, not just creating
        // one.
        if (cur.isCommand() && !c.mayConsole()) {
            ProfileTab.say(c, "status.console_locked", Tone.BAD);
            return;
        }
        // The new macro is the default form that ActionSpec.of gives for the kind.
        String macro = ActionSpec.of(k).format();
        if (choice < 0) editDialog(x -> x.setMacro(st.dNode, macro));
        else editDialog(x -> x.setChoiceMacro(st.dNode, choice, macro));
    }

    private void confirmed() {
        // Modal and argument are read before closeModal resets the modal.
        ProfileState.Modal m = st.modal;
        String arg = st.modalArg;
        closeModal();
        if (m == ProfileState.Modal.DELETE) {
            // The NPC name is taken before deletion so the status can still show it.
            String name = ProfileValidation.npcName(st.sel);
            if (ops.deleteProfile()) {
                ProfileTab.say(c, "status.deleted", Tone.INFO, name);
            }
        } else if (m == ProfileState.Modal.REMOVE && arg != null) {
            QuestNPCProfile p = ops.profile();
            if (p != null && ops.put(ProfileEdit.remove(p, arg))) {
                // If the removed quest was the expanded entry, the expansion is cleared.
                if (arg.equals(st.open)) st.open = null;
                ProfileTab.say(c, "status.removed", Tone.INFO, PanelViewNames.quest(c, arg));
            }
        }
    }

    // ---- preview / test ------------------------------------------------------

    /** Starts a test run for the phase the player preview resolved. */
    private void previewTest() {
        PhasePreview res = st.pvResult;
        // Nothing starts until the preview has produced a phase.
        if (res == null || res.phase() == null) return;
        String who = st.pvName;
        // The "selection" phase starts a window test over the offered quest ids, and only when
        // there is at least one.
        if ("selection".equals(res.phase())) {
            if (!res.questIds().isEmpty()) startTest(TestRun.window(st.sel, res.questIds(), who));
            return;
        }
        Phase phase = Phase.parse(res.phase());
        // Only entry phases carry the previewed quest id; other phases are looked up with a null
        // quest, as openPhase does.
        String questId = phase != null && phase.entry() ? res.questId() : null;
        if (phase != null && ProfileEdit.exists(ops.profile(), questId, phase)) {
            startTest(TestRun.dialog(st.sel, questId, phase, who));
        }
    }

    private void startTest(TestRun t) {
        // Runs with a phase start only if that phase exists in the profile; runs with a null phase
        // skip this check.
        if (t.phase() != null && !ProfileEdit.exists(ops.profile(), t.questId(), t.phase())) return;
        st.test = t;
        openModal(ProfileState.Modal.TEST, null);
    }

    private ProfileDialog testDialog() {
        TestRun t = st.test;
        // The dialog the running test walks through, read fresh from the current profile, or null
        // with no test.
        return t == null ? null : ProfileEdit.dialog(ops.profile(), t.questId(), t.phase());
    }

    private void testStep(UnaryOperator<TestRun> step) {
        TestRun t = st.test;
        // Window runs step without a dialog; dialog runs need theirs to still exist.
        if (t == null || (!t.isWindow() && testDialog() == null)) return;
        st.test = step.apply(t);
        st.shownTest = null; // Forces the test view to redraw
    }

    // ---- helpers --------------------------------------------------------------

    /** Applies a dialog edit and persists; reports whether it was accepted. */
    private boolean editDialog(UnaryOperator<ProfileDialog> edit) {
        ProfileDialog d = ops.dialog();
        if (d == null) return false;
        // An edit signals "no change" by returning the same instance; then nothing is stored and
        // false is returned.
        ProfileDialog next = edit.apply(d);
        if (next == d) return false;
        // Callers use this result to decide whether to move the selection or report a status.
        return ops.putDialog(next);
    }

    private String nameOf(UUID id) {
        PlayerAdminService admin = c.plugin().getPlayerAdminService();
        if (admin != null) {
            // Searches the admin service for the UUID string, limit 1, and accepts only an exact
            // UUID match.
            for (PlayerHit h : admin.search(id.toString(), PlayerAdminService.Filter.ALL, 1)) {
                if (h.uuid().equals(id)) return h.name();
            }
        }
        // Falls back to the first 8 characters of the UUID, such as "123e4567" for
        // "123e4567-e89b-...".
        return id.toString().substring(0, 8);
    }

    /**
     * An unknown filter name falls back to ALL instead of failing.
     */
    private static NpcRows.Filter parseFilter(String s) {
        try {
            return NpcRows.Filter.valueOf(s);
        } catch (IllegalArgumentException e) {
            return NpcRows.Filter.ALL;
        }
    }

    /**
     * Trims the text and returns -1 for anything that is not an int, which callers treat as out of
     * range.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Quest display-name lookup. */
    static final class PanelViewNames {
        private PanelViewNames() { }

        /**
         * Reads the quest's display name from the draft in the context's current language.
         */
        static String quest(AdminCtx c, String questId) {
            return c.draft().displayName(Kind.QUEST, questId, c.language());
        }
    }
}
