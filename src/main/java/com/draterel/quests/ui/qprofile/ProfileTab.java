package com.draterel.quests.ui.qprofile;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.citizen.PhasePreview;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.AdminTab;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The citizen profile editor tab: a list of characters and, beside it, either the open character's panel or the
 * dialog view of one of its phases, with overlays on top. Every change goes to the admin draft.
 */
public final class ProfileTab implements AdminTab {

    public static final String ID = "profiles";
    static final String DOC = "Pages/QuestAdmin/QaProfile.ui";

    final ProfileState st = new ProfileState();
    /**
     * The preview result is handed in from outside render. getAndSet makes sure each result is
     * taken only once.
     */
    final AtomicReference<PreviewOut> previewOut = new AtomicReference<>();

    record PreviewOut(UUID player, String signature, PhasePreview result) {}

    @Override public String id() { return ID; }
    @Override public String navId() { return "npc"; }
    @Override public String navCount(AdminCtx c) { return Integer.toString(c.draft().profiles().size()); }

    @Override public void open(String arg, AdminCtx c) {
        // An argument selects that character. Every open overlay is closed either way.
        if (arg != null) select(arg);
        st.modal = ProfileState.Modal.NONE;
        st.test = null;
        st.pick = null;
        if (c.modalDocument() != null) c.closeModal();
    }

    @Override public void focus(JumpTarget target, AdminCtx c) {
        if (target == null || !ID.equals(target.tab()) || target.objectId() == null) return;
        select(target.objectId());
        QuestNPCProfile p = c.draft().profile(target.objectId());
        go(ProfileJumps.fromField(target.objectId(), target.field(), p), c);
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // A freshly appended document shows nothing yet, so every signature is forgotten to force
        // a full redraw.
        st.resetShown();
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // When nothing is selected, the list's first selection is opened.
        if (st.sel == null) st.sel = ListView.firstSelection(c);
        ProfileOps ops = new ProfileOps(c, st);
        R r = new R(ui, ev, c, st, ops, ops.texts(), c.language(), push);
        // Applied before any view renders, so a result that just arrived shows in this same pass.
        applyPreview();
        ListView.render(r);
        boolean dialog = st.view == ProfileState.View.DIALOG && ops.dialog() != null;
        // If the open phase's dialog no longer exists, the view falls back to the list rather than
        // showing an empty dialog.
        if (st.view == ProfileState.View.DIALOG && !dialog) st.view = ProfileState.View.LIST;
        r.visible("#PrList", !dialog);
        r.visible("#PrDlg", dialog);
        if (dialog) DialogView.render(r); else PanelView.render(r, this);
        OverlayView.render(r);
    }

    @Override public boolean handle(String action, String value, AdminCtx c) {
        return new ProfileActionsDispatch(this, c).handle(action, value);
    }

    @Override public void leave(AdminCtx c) {
        st.modal = ProfileState.Modal.NONE;
        st.test = null;
        st.pick = null;
    }

    /** Opens {@code citizenId} and resets the per-character state. Selecting the already open character changes nothing. */
    void select(String citizenId) {
        // Reselecting the same character keeps its typed field texts and preview.
        if (citizenId == null || citizenId.equals(st.sel)) return;
        st.sel = citizenId;
        st.view = ProfileState.View.LIST;
        st.tab = ProfileIssue.Tab.QUESTS;
        st.open = null;
        st.uses = 0;
        st.rangeText = null;
        st.cooldownText = null;
        // The old character's preview is dropped so it never shows under the new one.
        st.pvFor = null;
        st.pvResult = null;
        st.resetDialogShown();
        st.shownEntries = null;
        st.shownUses = null;
    }

    /** Performs a jump: into the dialog of an existing phase, else to its place on the sub-tab. */
    void go(ProfileIssue.Jump j, AdminCtx c) {
        if (j == null) return;
        if (j.citizenId() != null) select(j.citizenId());
        QuestNPCProfile p = st.sel == null ? null : c.draft().profile(st.sel);
        // System phases are looked up with a null quest id, matching how openDialog stores them.
        if (j.phase() != null && ProfileEdit.exists(p, j.phase().entry() ? j.questId() : null, j.phase())) {
            openDialog(j.questId(), j.phase(), j.node());
        } else {
            st.view = ProfileState.View.LIST;
            st.tab = j.tab();
            if (j.questId() != null) st.open = j.questId();
        }
    }

    /** Switches to the dialog view on the given phase and node. */
    void openDialog(String questId, Phase phase, int node) {
        st.view = ProfileState.View.DIALOG;
        // A system phase keeps no quest, even if one was passed.
        st.dQuest = phase != null && phase.entry() ? questId : null;
        st.dPhase = phase;
        // A negative node index is clamped to the first node.
        st.dNode = Math.max(0, node);
        if (questId != null) st.open = questId;
        st.resetDialogShown();
    }

    // ── The live preview ───────────────────────────────────────────────────

    /** Takes a finished preview result, but only for the current preview player and the open character. */
    private void applyPreview() {
        PreviewOut out = previewOut.getAndSet(null);
        // A result for another player is discarded and leaves the loading flag as it was. With no
        // preview player set, every result is discarded.
        if (out == null || !out.player().equals(st.pvPlayer)) return;
        st.pvLoading = false;
        // A result for another character is dropped.
        if (st.sel != null && out.signature().startsWith(st.sel + "|")) {
            st.pvResult = out.result();
            st.pvFor = out.signature();
        }
    }

    // ── Shell glue ─────────────────────────────────────────────────────────

    static Runnable backOf(AdminCtx c) { return c.outerBack(); }
    static Runnable backTo(AdminCtx c, String citizenId) { return c.backHere(ID, citizenId); }
    static void say(AdminCtx c, String key, Tone tone, Object... args) {
        c.status(ProfileText.t(key, args), tone);
    }
}
