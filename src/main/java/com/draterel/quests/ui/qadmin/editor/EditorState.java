package com.draterel.quests.ui.qadmin.editor;

import com.draterel.quests.ui.qadmin.Tone;
import com.draterel.quests.ui.qadmin.editor.model.Section;
import com.draterel.quests.ui.qadmin.editor.pick.PickState;
import com.draterel.quests.ui.qadmin.rewards.RewardHost;

import java.util.HashMap;
import java.util.Map;

/** All editor pane state the renderer reads and the binder flips. */
final class EditorState {
    /** The quest under edit. */
    String questId;
    Section section = Section.BASICS;
    int objSel = 0;

    /** Selected text language; reset to null when another quest opens. */
    String textLang;

    /** NPC phase being edited; defaults to "offer". */
    String npcPhase = "offer";
    /** Field key to focus, as passed to open(). */
    String focus;
    PickState picker;
    /** Last layout signature per stamped list; see rebuild(). */
    final Map<String, String> built = new HashMap<>();
    /** Reward-list render state. */
    final RewardHost.ListState rewardList = new RewardHost.ListState();

    /** Opens a quest at a field; per-quest state resets when the quest changes. */
    void open(String id, String field) {
        // Reopening the same quest keeps objSel, npcPhase, textLang and the test preview. Only a
        // different id or the first open resets them.
        boolean other = questId == null || !questId.equals(id);
        questId = id;
        if (other) { objSel = 0; npcPhase = "offer"; textLang = null; testText = null; testTone = Tone.MUTED; }
        // The picker and focus reset on every open, including the same quest.
        picker = null;
        focus = field;
        // The focused field's home section owns the pane; objective targets also
        // pre-select their objective index so the right row is already in view.
        section = Section.ofField(field);
        int idx = Section.index(field);
        // objSel moves only for objective fields with a non-negative index. Otherwise it keeps its
        // previous value, or 0 after a quest change.
        if (idx >= 0 && field != null && field.startsWith("objective")) objSel = idx;
    }

    /** Forgets the mounted document and all list signatures so the next render rebuilds everything. */
    void resetRender() {
        // The next rebuild() call returns true for every list, because no signatures remain.
        mountedDoc = null;
        built.clear();
        rewardList.reset();
    }

    boolean freshSection;
    boolean pushFields;

    /** The currently mounted document; cleared by resetRender(). */
    String mountedDoc;

    /** "Test message" preview: the shown line and its tone. */
    String testText;
    Tone testTone = Tone.MUTED;

    /** Rebuild gate per list: true (and recorded) when {@code signature} differs from the last one. */
    boolean rebuild(String list, String signature) {
        String old = built.get(list);
        // The first call for a list always rebuilds because old is null. signature must be
        // non-null.
        if (signature.equals(old)) return false;
        built.put(list, signature);
        return true;
    }
}
