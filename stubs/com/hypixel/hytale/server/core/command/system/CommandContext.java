/* Stand-in for the game server API (not part of the plug-in): one run of a command: who, and what was typed. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class CommandContext {
    private final CommandSender sender;
    private final String inputString;

    /** inputString is the typed text without the leading '/', e.g. "ksquestadmin start Bob q1". */
    public CommandContext(CommandSender sender, String inputString) {
        this.sender = sender;
        this.inputString = inputString;
    }

    public CommandSender sender() { return sender; }

    public boolean isPlayer() { return sender instanceof PlayerRef; }

    public String getInputString() { return inputString; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
