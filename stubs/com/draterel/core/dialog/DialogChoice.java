/* Replacement of the core plug-in (not part of the plug-in): one choice of a CHOICE node. */
package com.draterel.core.dialog;

public class DialogChoice {
    public String text;
    public String next;
    public DialogMacro macro;
    /** The choice is hidden when this does not hold. */
    public DialogCondition condition;
}
