/* Stand-in for the game server API (not part of the plug-in): a command that only groups sub-commands; run on its
   own it lists them. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) { super(name, description); }

    @Override
    protected final CompletableFuture<Void> execute(CommandContext context) {
        StringJoiner subs = new StringJoiner(", ");
        for (AbstractCommand c : getSubCommands()) subs.add(c.getName());
        context.sendMessage(Message.raw("Usage: /" + getName() + " <" + subs + ">"));
        return CompletableFuture.completedFuture(null);
    }
}
