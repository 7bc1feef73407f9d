/* Replacement of the core plug-in (not part of the plug-in): what a node or choice runs: commands and dialog actions. */
package com.draterel.core.dialog;

import com.draterel.core.dialog.action.DialogAction;

import java.util.List;

public class DialogMacro {
    /** Command lines; "{player}" stands for the player's name. */
    public List<String> commands;
    /** Run the commands as the console rather than as the player. */
    public boolean runAsServer;
    public List<DialogAction> actions;
}
