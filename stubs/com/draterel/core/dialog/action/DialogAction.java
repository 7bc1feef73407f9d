/* Replacement of the core plug-in (not part of the plug-in): one action of a dialog macro: a registered action type and its value. */
package com.draterel.core.dialog.action;

public class DialogAction {
    public String id;
    public String type;
    public String value;
    public String note;

    DialogAction() {}

    public DialogAction(String id, String type, String value, String note) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.note = note;
    }
}
