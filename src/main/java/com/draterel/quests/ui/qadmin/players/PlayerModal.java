/*
 * Holds the inputs of one open player-edit modal: kind is fixed at construction and drives
 * section, width and quest display, while the mutable fields carry each modal's entries.
 */
package com.draterel.quests.ui.qadmin.players;

import java.util.ArrayList;
import java.util.List;

/**
 * Open modal of the player-edit session. A value object; one enum entry per modal.
 */
final class PlayerModal {

    enum Kind { START, DONE, RESET, RELEASE, PROGRESS, STREAK, TOKENS, FACT, FACT_DELETE, REVERT }

    final Kind kind;
    String questId;
    String factKey = "";
    String auditId;            // REVERT target
    boolean edit;
    String search = "";
    boolean ignorePrereq;
    boolean payRewards = true;
    final List<String> progress = new ArrayList<>();
    String streak;
    boolean take;
    String tokens = "";
    ModalInputs.FactType factType = ModalInputs.FactType.BOOL;
    /** Fact value input; bool pre-fill. */
    String factValue = "true";
    String reason = "";
    boolean busy;

    PlayerModal(Kind kind) { this.kind = kind; }

    String section() {
        // No default branch, so the switch must name all ten kinds; RESET, RELEASE, FACT_DELETE
        // and REVERT share the text section.
        return switch (kind) {
            case START -> "#MStart";
            case DONE -> "#MDone";
            case RESET, RELEASE, FACT_DELETE, REVERT -> "#MText";
            case PROGRESS -> "#MProg";
            case STREAK -> "#MStreak";
            case TOKENS -> "#MTok";
            case FACT -> "#MFact";
        };
    }

    int width() {
        return switch (kind) {
            case START -> 660;
            case DONE, FACT -> 620;
            case PROGRESS -> 640;
            case TOKENS -> 580;
            // Covers RESET, RELEASE, STREAK, FACT_DELETE and REVERT.
            default -> 560;
        };
    }

    boolean showsQuest() {
        return kind == Kind.DONE || kind == Kind.RESET || kind == Kind.RELEASE
                || kind == Kind.PROGRESS;
    }
}
