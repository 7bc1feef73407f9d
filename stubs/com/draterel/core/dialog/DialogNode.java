/* Replacement of the core plug-in (not part of the plug-in): one dialog node: "TEXT" (lines, then next) or "CHOICE" (lines and choices). */
package com.draterel.core.dialog;

import java.util.List;

public class DialogNode {
    public String nodeId;
    public String type;
    public String next;
    public List<String> lines;
    /** Runs when the node is shown. */
    public DialogMacro macro;
    public List<DialogChoice> choices;
    /** The node is skipped (on to next) when this does not hold. */
    public DialogCondition condition;
}
