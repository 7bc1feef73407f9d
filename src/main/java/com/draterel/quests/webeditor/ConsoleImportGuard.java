/*
 * Keeps console-run command rewards in web-editor uploads exactly as they are on disk. guard walks
 * the "quests" and "chapters" arrays of a copied upload and matches each entry by "id" against the
 * on-disk file. guardRewards rebuilds any rewards list whose console commands differ from the disk
 * version. Entries left out of the upload are appended again when their on-disk rewards hold
 * console commands. profileAllowed does the same check for NPC profiles, but only as a yes/no
 * answer.
 */
package com.draterel.quests.webeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draterel.quests.citizen.ProfileActions;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.citizen.QuestNPCProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Import-side guard for the web editor: console-run command rewards cannot be
// changed through an upload. Changed console rewards are restored as on disk,
// and entries missing from the upload that carry console rewards are re-added.
final class ConsoleImportGuard {

    /**
     * kept holds the ids whose console rewards were restored or re-added, in processing order:
     * quests before chapters.
     */
    record Outcome(JsonElement file, List<String> kept) {}

    private static final String[] LISTS = {"quests", "chapters"};

    private ConsoleImportGuard() {
    }

    /** The file to write plus the ids kept on disk. existing is the parsed
     *  on-disk file, null when the import creates it. */
    static Outcome guard(JsonElement incoming, JsonObject existing) {
        if (incoming == null || !incoming.isJsonObject()) {
            return new Outcome(incoming, List.of());
        }
        // The deep copy lets guardList replace "rewards" on entries without changing the caller's
        // incoming tree.
        JsonObject out = incoming.getAsJsonObject().deepCopy();
        List<String> kept = new ArrayList<>();
        for (String list : LISTS) {
            JsonArray in = array(out, list);
            JsonArray before = existing != null ? array(existing, list) : null;
            // A list missing from both files is skipped. A list missing only from the upload is
            // written back only if re-added entries make it non-empty.
            if (in == null && before == null) {
                continue;
            }
            JsonArray guarded = guardList(in != null ? in : new JsonArray(), before, kept);
            if (in != null || guarded.size() > 0) {
                out.add(list, guarded);
            }
        }
        return new Outcome(out, List.copyOf(kept));
    }

    /** True unless the incoming profile changes console actions compared to
     *  the existing one; unparsable incoming input is allowed. */
    static boolean profileAllowed(String incomingJson, String existingJson) {
        // A blank or malformed existing profile parses to null and is still passed on as before;
        // only an unparsable upload short-circuits to true.
        QuestNPCProfile after = parse(incomingJson);
        QuestNPCProfile before = parse(existingJson);
        if (after == null) {
            return true;
        }
        return !ProfileActions.consoleChanged(before, after);
    }

    private static QuestNPCProfile parse(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return ProfileFiles.fromJson(json);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Non-object elements pass through unchanged. Entries without an id are still guarded, but
     * only against null old rewards, so any console reward they carry is stripped.
     */
    private static JsonArray guardList(JsonArray incoming, JsonArray existing, List<String> kept) {
        Map<String, JsonObject> before = byId(existing);
        Set<String> seen = new HashSet<>();
        JsonArray out = new JsonArray();
        for (JsonElement el : incoming) {
            if (!el.isJsonObject()) {
                out.add(el);
                continue;
            }
            JsonObject obj = el.getAsJsonObject();
            String id = id(obj);
            if (id != null) {
                seen.add(id);
            }
            // byId keeps the first on-disk entry for each id, so a duplicated id is always
            // compared with that first one.
            JsonObject old = id != null ? before.get(id) : null;
            JsonArray rewards = array(obj, "rewards");
            JsonArray oldRewards = old != null ? array(old, "rewards") : null;
            Rewards r = guardRewards(rewards, oldRewards);
            if (r.changed()) {
                obj.add("rewards", r.list());
                if (id != null) {
                    kept.add(id);
                }
            }
            out.add(obj);
        }
        // On-disk entries absent from the upload come back as deep copies, but only when they hold
        // at least one console reward. Other deletions go through.
        for (Map.Entry<String, JsonObject> e : before.entrySet()) {
            if (seen.contains(e.getKey())) {
                continue;
            }
            JsonArray oldRewards = array(e.getValue(), "rewards");
            if (oldRewards != null && !consoleRewards(oldRewards).isEmpty()) {
                out.add(e.getValue().deepCopy());
                kept.add(e.getKey());
            }
        }
        return out;
    }

    private record Rewards(JsonArray list, boolean changed) {}

    /**
     * Returns unchanged when the console rewards are equal in content and order. Otherwise it
     * rebuilds the list. Example: disk [A player, B console], upload [A player, C console]. C is
     * dropped, giving [A]. B is then reinserted at min(1, 1) = 1, giving [A, B].
     */
    private static Rewards guardRewards(JsonArray incoming, JsonArray existing) {
        List<JsonObject> before = consoleRewards(existing);
        List<JsonObject> now = consoleRewards(incoming);
        // Gson compares JsonObjects by content, and List.equals respects order, so reordering
        // console rewards also counts as a change.
        if (before.equals(now)) {
            return new Rewards(incoming, false);
        }
        Set<String> consoleIds = new HashSet<>();
        for (JsonObject r : before) {
            consoleIds.add(commandId(r));
        }
        Set<String> playerIds = new HashSet<>();
        if (existing != null) {
            for (JsonElement el : existing) {
                if (el.isJsonObject() && isCommand(el.getAsJsonObject()) && !isConsole(el.getAsJsonObject())) {
                    playerIds.add(commandId(el.getAsJsonObject()));
                }
            }
        }
        List<JsonElement> list = new ArrayList<>();
        if (incoming != null) {
            for (JsonElement el : incoming) {
                if (el.isJsonObject()) {
                    JsonObject r = el.getAsJsonObject();
                    if (isConsole(r)) {
                        continue;
                    }
                    // A player-run command whose text matches an on-disk console command is
                    // dropped, unless the disk already had a player-run copy. This keeps a console
                    // reward from being moved to the player and then also restored.
                    if (isCommand(r) && consoleIds.contains(commandId(r)) && !playerIds.contains(commandId(r))) {
                        continue;
                    }
                }
                list.add(el);
            }
        }
        if (existing != null) {
            for (int i = 0; i < existing.size(); i++) {
                JsonElement el = existing.get(i);
                if (el.isJsonObject() && isConsole(el.getAsJsonObject())) {
                    // Each console reward returns to its on-disk index, clamped to the current
                    // size, so it lands at the end when the list has shrunk.
                    list.add(Math.min(i, list.size()), el.deepCopy());
                }
            }
        }
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return new Rewards(out, true);
    }

    private static List<JsonObject> consoleRewards(JsonArray rewards) {
        List<JsonObject> out = new ArrayList<>();
        if (rewards == null) {
            return out;
        }
        for (JsonElement el : rewards) {
            if (el.isJsonObject() && isConsole(el.getAsJsonObject())) {
                out.add(el.getAsJsonObject());
            }
        }
        return out;
    }

    private static boolean isCommand(JsonObject r) {
        return "command".equals(string(r, "type"));
    }

    /** Any command not explicitly run by the player counts as console-run. */
    static boolean isConsole(JsonObject r) {
        // A command with no "executor" field, or any value other than "player", counts as
        // console-run.
        return isCommand(r) && !"player".equalsIgnoreCase(string(r, "executor"));
    }

    /**
     * Trims, strips every leading slash, and trims again: " //give x " becomes "give x".
     */
    private static String commandId(JsonObject r) {
        String c = string(r, "command");
        String v = c == null ? "" : c.trim();
        while (v.startsWith("/")) {
            v = v.substring(1);
        }
        return v.trim();
    }

    private static Map<String, JsonObject> byId(JsonArray list) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        if (list == null) {
            return out;
        }
        for (JsonElement el : list) {
            if (!el.isJsonObject()) {
                continue;
            }
            String id = id(el.getAsJsonObject());
            if (id != null) {
                out.putIfAbsent(id, el.getAsJsonObject());
            }
        }
        return out;
    }

    private static String id(JsonObject o) {
        return string(o, "id");
    }

    /**
     * Returns null when the key is absent or holds a non-array, so callers treat a wrong type the
     * same as a missing value.
     */
    private static JsonArray array(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    private static String string(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }
}
