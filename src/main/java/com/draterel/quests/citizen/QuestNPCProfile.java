package com.draterel.quests.citizen;

import java.util.List;

/**
 * Data model for quest NPC profiles.
 * Defines which dialogs an NPC offers/shows for which quests.
 *
 * <h3>Structure</h3>
 * Each profile contains a default dialog (for NPCs without quests)
 * and a list of quest-dialog entries with a priority each.
 */
public class QuestNPCProfile {

    public String citizenId;

    /** Optional intro text for the NPC's selection view. */
    public String selectionIntro;

    /** Quest-specific dialogs, evaluated by priority. */
    public List<QuestDialogEntry> quests;

    /** Fallback dialog when no quest entry matches. */
    public SimpleDialog defaultDialog;

    /** Dialog shown when the NPC's quests are not available to the player yet. */
    public SimpleDialog notReadyDialog;

    /** Proximity whisper settings. */
    public float proximityRange = 12.0f;
    /**
     * Converted to milliseconds before comparing. For example, 300 becomes 300,000 ms. Cooldown
     * entries older than 600 s are pruned every tick, so any value above 600 behaves like 600.
     */
    public int proximityCooldown = 300; // seconds
    /**
     * When null, the proximity checker skips this NPC entirely, for both the whisper and the
     * toast.
     */
    public ProximityMessages proximityMessages;

    /**
     * A quest-specific dialog entry with priority and required state.
     */
    public static class QuestDialogEntry {
        public String questId;
        public int priority = 10;
        public List<String> requires;
        public DialogDef offer;
        public DialogDef active;
        public DialogDef complete;
    }

    /**
     * A dialog definition — supports both simple multi-line text and
     * interactive node-based dialogs (question ↔ answer flows).
     */
    public static class DialogDef {
        // Simple text
        public String speaker;
        public List<String> lines;
        public String acceptButton;
        public String declineButton;
        public String action;

        // Node-based interactive dialog (optional)
        public List<DialogNodeDef> nodes;
    }

    /**
     * A single node in an interactive dialog.
     * Speaker delivers line(s) and either auto-continues, shows choices, or ends.
     */
    public static class DialogNodeDef {
        public String id;
        public String type;
        public String speaker;
        public List<String> lines;

        // Next node to advance to
        public String next;

        // Action callback
        public String macro;

        // Choice options
        public List<ChoiceDef> choices;
    }

    /**
     * A choice option in a choice node.
     */
    public static class ChoiceDef {
        public String text;  // button label
        public String next;  // node ID to jump to
        public String macro; // action callback
    }

    /**
     * Simple dialog structure for default/fallback dialogs (no choices).
     */
    public static class SimpleDialog {
        public String speaker;
        public List<String> lines;
        public List<DialogNodeDef> nodes; // optional node flow; falls back to lines

        /**
         * A nodes list holding only null or line-less nodes still counts as content, even though
         * firstLine may then return null.
         */
        public boolean hasContent() {
            return (nodes != null && !nodes.isEmpty())
                    || (lines != null && !lines.isEmpty());
        }

        /**
         * First line of content.
         * Prefers the first line of the first node that has lines,
         * falls back to the first line in the flat lines list. Returns null
         * when no content is available.
         */
        public String firstLine() {
            // Nodes take precedence over lines. Null nodes and nodes without lines are skipped
            // rather than ending the search.
            if (nodes != null) {
                for (DialogNodeDef n : nodes) {
                    if (n != null && n.lines != null && !n.lines.isEmpty()) {
                        return n.lines.get(0);
                    }
                }
            }
            return (lines != null && !lines.isEmpty()) ? lines.get(0) : null;
        }
    }

    /**
     * Proximity whisper messages per phase/state.
     */
    public static class ProximityMessages {
        /**
         * A null or empty message sends no chat text, though the wave animation may still play.
         */
        public String offer;
        public String active;
        public String complete;
        /**
         * Used for the "selection" and "default" phases, for any unknown phase, and when no dialog
         * could be selected.
         */
        public String defaultMsg;
    }
}
