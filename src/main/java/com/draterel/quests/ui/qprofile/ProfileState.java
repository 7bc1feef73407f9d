package com.draterel.quests.ui.qprofile;

import com.draterel.quests.citizen.PhasePreview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The screen's session state and the signatures of what was last shown. */
final class ProfileState {

    enum View { LIST, DIALOG }

    /** The modal currently open. */
    enum Modal { NONE, DELETE, REMOVE, PICK, TEST }

    /** What a picker is for. */
    enum Pick { NEXT, ACTION, CHOICE_NEXT, CHOICE_ACTION, PLAYER, ASSIGN, ORPHAN }

    View view = View.LIST;

    /** The open citizen. */
    String sel;

    /** The panel's sub-tab and the expanded quest. */
    ProfileIssue.Tab tab = ProfileIssue.Tab.QUESTS;
    String open;

    /** The list's filter and search text. */
    NpcRows.Filter filter = NpcRows.Filter.ALL;
    String query = "";

    int uses;

    /** The dialog screen: the open quest (null for a system phase), phase and node. */
    String dQuest;
    Phase dPhase;
    int dNode;

    /** ref → the language chosen for editing it; absent = the editor's language. */
    final Map<String, String> lang = new HashMap<>();

    final Map<String, String> renamedFrom = new HashMap<>();

    /** Typed proximity field texts; null = show the document's value. */
    String rangeText;
    String cooldownText;

    /** The preview: the player the dialog is played against and the result. */
    UUID pvPlayer;
    String pvName;
    /**
     * Starts true until a preview player is picked.
     */
    boolean pvOnline = true;
    PhasePreview pvResult;
    boolean pvLoading;
    long pvStartedAt;
    /** The signature of {@link #pvResult}. */
    String pvFor;

    Modal modal = Modal.NONE;
    String modalArg;

    Pick pick;
    /** The picker's chosen choice index, or -1. */
    int pickChoice = -1;
    /** The picker's filter text. */
    String pickQuery = "";
    List<String> pickValues = List.of();

    TestRun test;

    /** Signatures of what was last sent to the screen; null forces a redraw. */
    String shownRows;
    String shownEntries;
    String shownUses;
    String shownNodes;
    String shownLines;
    String shownChoices;
    String shownPv;
    String shownPick;
    String shownTest;
    String shownModal;
    /** The modal document currently mounted, or null while none is. */
    String mountedModal;

    /** Forgets every shown signature (the modal mount excepted). */
    void resetShown() {
        shownRows = null;
        shownEntries = null;
        shownUses = null;
        shownNodes = null;
        shownLines = null;
        shownChoices = null;
        shownPv = null;
        shownPick = null;
        shownTest = null;
        shownModal = null;
    }

    /** Forgets the signatures of the dialog screen. */
    void resetDialogShown() {
        shownNodes = null;
        shownLines = null;
        shownChoices = null;
        shownPv = null;
    }

    /** Forgets the signatures of the open node. */
    void resetNodeShown() {
        shownLines = null;
        shownChoices = null;
        shownPv = null;
    }

    /** Identity of the open node: citizen, quest, phase and node index. */
    String renameKey() {
        // Missing parts become empty: "smith|q1|<phase key>|2", or "smith|||0" with nothing open.
        return sel + "|" + (dQuest == null ? "" : dQuest) + "|" + (dPhase == null ? "" : dPhase.key()) + "|" + dNode;
    }
}
