/* Replacement of the core plug-in (not part of the plug-in): a condition on a dialog node or choice, answered by a DialogConditionProvider. */
package com.draterel.core.dialog;

public class DialogCondition {
    public String type;
    public String value;
    public boolean negate;
}
