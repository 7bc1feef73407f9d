package com.draterel.quests.ui.qadmin;

import java.util.List;

/**
 * The live state of an open quest console — the current tab and its argument,
 * the global-search state, the overlay, the confirm dialog and the status line.
 *
 * <p>Pure fields, no I/O; read and written directly.
 */
final class ShellState {

    // current tab + argument

    /** Active open tab id. */
    String current = AdminTabs.QUESTS;
    /** Optional open argument for the active tab; {@code null} for a plain open. */
    String openArg;

    // global search

    /** Current global-search query. */
    String searchQuery = "";
    /** Result groups for {@link #searchQuery}. */
    List<GlobalSearch.Group> hits = List.of();
    /** Request a push of the search state on the next render. */
    boolean pushSearch;
    /** Signature of the hits as last shown; {@code null} until shown. */
    String shownHits;

    // changes popover

    /** The changes popover is open. */
    boolean changesOpen;
    /** Signature of the change lines as last shown; {@code null} until shown. */
    String shownChanges;

    // overlay

    /** The one overlay currently over the surface. */
    AdminShell.Overlay overlay = AdminShell.Overlay.NONE;
    /** What leaving the overlay does. */
    AdminShell.Leave leave = AdminShell.Leave.CLOSE;
    /** Confirm dialog text. */
    String confirmTitle;
    String confirmText;
    /** Confirm dialog's OK label. */
    String confirmOk;
    /** Confirm dialog's OK action. */
    String confirmAction;
    /** Confirm dialog's OK is styled as dangerous. */
    boolean confirmDanger;
    /** Doc path of the mounted modal piece; {@code null} while none. */
    String modalDoc;

    // status line

    String status;
    /**
     * status stays null until first set.
     */
    Tone statusTone = Tone.MUTED;
    /** When {@link #status} was last set. */
    long statusAt;
    /** Time of the last save; {@code null} until one happened. */
    Long lastSave;

    // search lifecycle

    /** Deactivate global search: a prior query requests a search push, then
     *  the query and its hits are cleared. */
    void closeSearch() {
        // A push is requested only when there was a query to clear.
        if (!searchQuery.isEmpty()) pushSearch = true;
        searchQuery = "";
        hits = List.of();
    }

    /** Forget what was shown: the shown signatures are cleared so the next
     *  render repaints them, and a search push is requested. */
    void resetShown() {
        // null never equals a real signature, so both areas repaint on the next render.
        shownHits = null;
        shownChanges = null;
        pushSearch = true;
    }
}
