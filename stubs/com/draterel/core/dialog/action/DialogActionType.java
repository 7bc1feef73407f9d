/* Replacement of the core plug-in (not part of the plug-in): a kind of dialog action that a plug-in registers with DialogActions. */
package com.draterel.core.dialog.action;

public interface DialogActionType {
    enum Kind { QUEST, ITEM, WINDOW, COMMAND, OTHER }

    /** NOW runs when the node or choice is reached; AT_END when the dialog ends. */
    enum Timing { NOW, AT_END }

    String id();

    String owner();

    default Kind kind() { return Kind.OTHER; }

    default Timing timing() { return Timing.NOW; }

    String label(String lang);

    default String valueHint(String lang) { return ""; }

    default String note(String lang) { return null; }

    /** Null when the action can be used. */
    default String unavailable(String lang) { return null; }

    /** Null when the value is fine, else the error. */
    default String validate(String value, String lang) { return null; }

    default String warn(String value, String lang) { return null; }

    boolean run(DialogActionContext ctx, String value);

    default String describe(String value, String lang) { return label(lang) + " " + value; }
}
