/*
 * Stand-in for the game server's client connections: what the plug-in shows each player
 * (chat, notifications, pages, HUDs, items) is printed here as one line per event and kept
 * in a transcript that the console and the tests read. Not part of the plug-in.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

    private Out() {}

    /** Names a player's UUID, so that lines about that UUID show the name. */
    public static void name(UUID id, String name) { NAMES.put(id, name); }

    /** Prints "[who] what" and keeps it in the transcript. */
    public static synchronized void say(String who, String what) {
        String line = "[" + who + "] " + what;
        LINES.add(line);
        System.out.println(line);
    }

    public static void say(UUID id, String what) { say(NAMES.getOrDefault(id, String.valueOf(id)), what); }

    /** Every line printed since the last clear, in order. */
    public static synchronized List<String> all() { return new ArrayList<>(LINES); }

    /** The lines printed for one player (or "server"). */
    public static synchronized List<String> transcript(String who) {
        String prefix = "[" + who + "] ";
        List<String> out = new ArrayList<>();
        for (String l : LINES) if (l.startsWith(prefix)) out.add(l.substring(prefix.length()));
        return out;
    }

    public static synchronized void clear() { LINES.clear(); }
}
