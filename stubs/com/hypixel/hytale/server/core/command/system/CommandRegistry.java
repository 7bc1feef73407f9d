/* Stand-in for the game server API (not part of the plug-in): the commands a plug-in registered. */
package com.hypixel.hytale.server.core.command.system;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandRegistry {
    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) { commands.add(command); }

    public List<AbstractCommand> getCommands() { return List.copyOf(commands); }
}
