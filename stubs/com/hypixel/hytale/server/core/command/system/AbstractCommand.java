/* Stand-in for the game server API (not part of the plug-in): a chat/console command with aliases, a permission
   gate and sub-commands. The server selects it (and its sub-command) and calls execute. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public abstract class AbstractCommand {
    protected static final HytaleLogger LOGGER = HytaleLogger.get("Command");
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private String permission;
    private boolean allowsExtraArguments;

    protected AbstractCommand(String name, String description, boolean requiresConfirmation) {
        this.name = name;
    }

    protected AbstractCommand(String name, String description) { this(name, description, false); }

    @Nullable
    protected abstract CompletableFuture<Void> execute(CommandContext context);

    protected void requirePermission(String node) { this.permission = node; }

    protected void requireNoPermission() { this.permission = null; }

    protected void addAliases(String... names) { aliases.addAll(List.of(names)); }

    protected void setAllowsExtraArguments(boolean allows) { this.allowsExtraArguments = allows; }

    protected void addSubCommand(AbstractCommand command) { subCommands.add(command); }

    public String getName() { return name; }

    public List<String> getAliases() { return List.copyOf(aliases); }

    /** The permission node the sender needs, null when none. */
    @Nullable
    public String getPermission() { return permission; }

    public boolean allowsExtraArguments() { return allowsExtraArguments; }

    public List<AbstractCommand> getSubCommands() { return List.copyOf(subCommands); }

    /** True when the word is the name or an alias, ignoring case. */
    public boolean matches(String word) {
        if (name.equalsIgnoreCase(word)) return true;
        for (String a : aliases) if (a.equalsIgnoreCase(word)) return true;
        return false;
    }
}
