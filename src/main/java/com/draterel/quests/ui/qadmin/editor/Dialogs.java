package com.draterel.quests.ui.qadmin.editor;

import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The dialogs the core offers, as candidates when assigning a dialog.
 */
final class Dialogs {

    private Dialogs() {}

    /** Every core dialog, sorted by id, without the "qnpc_" dialogs. */
    static List<DialogTree> all() {
        List<DialogTree> out = new ArrayList<>();
        // On failure the list gathered so far is returned unsorted.
        try {
            DialogService ds = DialogService.getInstance();
            // Without a DialogService the result is simply an empty list.
            Collection<DialogTree> trees = ds != null ? ds.getAllDialogs() : List.of();
            for (DialogTree t : trees) {
                if (t == null || t.id == null) continue;
                // This prefix check is case-sensitive.
                if (t.id.startsWith("qnpc_")) continue;
                out.add(t);
            }
        } catch (RuntimeException | LinkageError e) {
            // DialogService unavailable: return what was collected so far.
            return out;
        }
        // Sorting ignores case. List.sort is stable, so ids differing only in case keep their
        // service order.
        out.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        return out;
    }

    /** Does the dialog exist? Returns true when it cannot be decided. */
    static boolean exists(String id) {
        try {
            DialogService ds = DialogService.getInstance();
            // This gives false for a null id or a missing service. Only an exception yields true.
            return ds != null && id != null && ds.getDialog(id) != null;
        } catch (RuntimeException | LinkageError e) {
            // If we cannot decide, we do not warn.
            return true;
        }
    }

    /** "Speaker (dialog id)", or the raw id when there is no speaker name. */
    static String name(String id) {
        try {
            DialogService ds = DialogService.getInstance();
            DialogTree t = ds != null && id != null ? ds.getDialog(id) : null;
            // Without a speaker name the id is returned as is, which may be null.
            if (t == null || t.speakerName == null || t.speakerName.isBlank()) return id;
            return t.speakerName + " (" + id + ")";
        } catch (RuntimeException | LinkageError e) {
            // The raw ID is still better than no name.
            return id;
        }
    }
}
