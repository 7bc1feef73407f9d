/* Replacement of the core plug-in (not part of the plug-in): command helpers. */
package com.draterel.core.util;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandUtils {
    private static final Set<String> KNOWN = ConcurrentHashMap.newKeySet();

    private CommandUtils() {}

    /** The sender when it is a player, else null. */
    public static PlayerRef resolvePlayerRef(CommandContext ctx) {
        return ctx != null && ctx.sender() instanceof PlayerRef pr ? pr : null;
    }

    /** Whether a command of that name is known to be registered (see markRegistered). */
    public static boolean isCommandRegistered(String name) {
        return name != null && KNOWN.contains(name.toLowerCase(Locale.ROOT));
    }

    /** For the server and tests: a command of that name exists. */
    public static void markRegistered(String name) { KNOWN.add(name.toLowerCase(Locale.ROOT)); }
}
