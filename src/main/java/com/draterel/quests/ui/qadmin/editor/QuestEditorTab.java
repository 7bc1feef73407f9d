package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.editor.model.Section;

import java.util.Objects;

/**
 * The quest editor coordinator: head, the current section panel (or a picker drawn over it) and the live
 * preview. It owns no feature logic: every verb lives in the view that owns its section.
 */
public class QuestEditorTab implements AdminTab {

    static final String DOC = "Pages/QuestAdmin/QaEditor.ui";

    private final EditorState st = new EditorState();

    @Override public String id() { return "editor"; }

    @Override public String navId() { return "quests"; }

    @Override public void open(String arg, AdminCtx c) {
        if (arg == null || arg.isBlank()) return;
        // The arg has the form "id#field" and is split at the first '#'. Without a '#' the field
        // is null.
        int hash = arg.indexOf('#');
        String id = hash >= 0 ? arg.substring(0, hash) : arg;
        String field = hash >= 0 ? arg.substring(hash + 1) : null;
        // The state is opened before the check, so a redirect to the list still leaves it on this
        // id.
        st.open(id, field);
        // An id that is neither in the draft nor deleted goes back to the quest list.
        if (!c.draft().hasQuest(id) && !c.draft().deleted(Kind.QUEST).contains(id)) {
            c.openTab("quests", null);
        }
    }

    @Override public void focus(JumpTarget target, AdminCtx c) {
        if (target == null || target.objectId() == null) return;
        st.open(target.objectId(), target.field());
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The body was just re-appended, so the render state resets and the next render rebuilds
        // from scratch.
        st.resetRender();
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        Ed e = new Ed(c, st);

        HeadView.render(ui, ev, e);

        // The filling document the section nav points at. Switching the document clears the host, which takes
        // the previous section's rows with it — so every built-flag for it resets.
        String doc = e.q == null ? null : st.picker != null ? "Pages/QuestAdmin/QaEditorPicker.ui" : st.section.document();
        boolean fresh = false;
        if (!Objects.equals(doc, st.mountedDoc)) {
            ui.clear("#EdSecHost");
            if (doc != null) ui.append("#EdSecHost", doc);
            st.mountedDoc = doc;
            st.built.clear();
            st.rewardList.reset();
            fresh = true;
        }

        // Fields refill on a document swap, on a forced push, or when the state asks for it once.
        boolean p = push || fresh || st.pushFields;
        // A single-use request: it is consumed here whether or not fields refill.
        st.pushFields = false;

        if (e.q != null) {
            if (st.picker != null) {
                // A freshly mounted picker document also needs its query field refilled.
                if (fresh) st.picker.pushQuery = true;
                PickerView.render(ui, ev, e, st.picker, p);
            } else switch (st.section) {
                case BASICS -> BasicsView.render(ui, ev, e);
                case TEXTS -> TextsView.render(ui, ev, e, p);
                case OBJECTIVES -> GoalsView.render(ui, ev, e, p);
                case REWARDS -> RewardsView.render(ui, ev, e, p);
                case FLOW -> FlowView.render(ui, ev, e, p);
                case NPC -> NpcView.render(ui, ev, e, p);
                default -> {}
            }
        }

        PreviewView.render(ui, ev, e);
    }

    @Override public boolean handle(String action, String value, AdminCtx c) {
        if (action == null) return false;
        Ed e = new Ed(c, st);
        // The action has the form "head:verb:arg". Limit 3 keeps any further colons inside arg.
        String[] parts = action.split(":", 3);
        String head = parts[0];
        String verb = parts.length > 1 ? parts[1] : "";
        String arg = parts.length > 2 ? parts[2] : null;
        switch (head) {
            case "back" -> {
                c.openTab("quests", st.questId);
                return true;
            }
            case "sec" -> {
                st.section = Section.of(verb);
                st.picker = null; // section switches never leave a picker drawn over them
                st.focus = null;
                return true;
            }
            case "check" -> {
                c.openTab("check", st.questId);
                return true;
            }
            case "dup" -> {
                if (e.q != null) c.openTab("quests", "new:copy:" + st.questId);
                return true;
            }
            case "del" -> {
                if (e.q != null) c.openTab("quests", "del:" + st.questId);
                return true;
            }
            case "undodel" -> {
                // Undo applies only while the quest is gone and still listed as deleted.
                if (e.q == null && e.d.deleted(Kind.QUEST).contains(st.questId)) {
                    e.d.revertObject(Kind.QUEST, st.questId);
                }
                return true;
            }
            case "tst" -> {
                return PreviewView.handle(verb, e);
            }
            case "in" -> {
                // The field name is everything after "in:", colons included.
                input(action.substring(3), value, e);
                return true;
            }
            default -> {}
        }
        // Section verbs need a loaded quest; without one they are dropped but still trigger a
        // re-render.
        if (e.q == null) return true;
        boolean handle = switch (head) {
            case "bs" -> BasicsView.handle(verb, arg, e);
            case "tx" -> TextsView.handle(verb, arg, value, e);
            case "gl" -> GoalsView.handle(verb, arg, e);
            case "rw" -> RewardsView.handle(verb, arg, e);
            case "fl" -> FlowView.handle(verb, arg, e);
            case "np" -> NpcView.handle(verb, arg, e);
            case "pk" -> PickerView.handle(verb, arg, e);
            default -> false;
        };
        return handle;
    }

    /** Routes one committed field value to the view that owns its field prefix. */
    private void input(String field, String value, Ed e) {
        if (e.q == null || field == null) return;
        if (field.startsWith("tx.")) TextsView.input(field, value, e);
        else if (field.startsWith("gl.")) GoalsView.input(field, value, e);
        else if (field.startsWith("rw.")) RewardsView.input(field, value, e);
        else if (field.startsWith("fl.")) FlowView.input(field, value, e);
        else if (field.startsWith("np.line:")) NpcView.input(field, value, e);
        else if (field.startsWith("pk.")) PickerView.input(field, value, e);
    }

    /** Leaving the tab closes the picker and drops the focus and the last test result. */
    @Override public void leave(AdminCtx c) {
        // The section and quest id survive leaving, so reopening returns to the same section.
        st.picker = null;
        st.focus = null;
        st.testText = null;
    }

    /** @return the id of the quest currently being edited. */
    public String questId() { return st.questId; }
}
