/*
 * Replacement of the core plug-in (not part of the plug-in): plain stand-in of core's shared item
 * picker. It remembers whether it is open; it draws nothing and answers every event with NONE.
 */
package com.draterel.core.ui.itempicker;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemPicker {
    public enum Kind { NONE, CHANGED, PICKED, CONFIRMED, CLEARED, EXTRA, CANCELLED }

    public record Result(Kind kind, String id, List<String> ids) {
        static final Result NONE = new Result(Kind.NONE, null, List.of());
    }

    /** What to pick: one item, or several with a preselection. */
    public static final class Request {
        final String title, sub, currentId;
        final Set<String> preselected;
        String clearLabel, extraLabel;
        Map<String, String> notes = Map.of();

        private Request(String title, String sub, String currentId, Set<String> preselected) {
            this.title = title;
            this.sub = sub;
            this.currentId = currentId;
            this.preselected = preselected;
        }

        public static Request single(String title, String sub, String currentId) { return new Request(title, sub, currentId, null); }

        public static Request multi(String title, String sub, Set<String> preselected) {
            return new Request(title, sub, null, preselected == null ? Set.of() : preselected);
        }

        public Request withClear(String label) { clearLabel = label; return this; }

        public Request withExtra(String label) { extraLabel = label; return this; }

        public Request withNotes(Map<String, String> n) { notes = n == null ? Map.of() : n; return this; }
    }

    private static final String PREFIX = "ip:";
    private final String actionField;
    private final String queryField;
    private Request open;

    public ItemPicker(String actionField, String queryField) {
        this.actionField = actionField;
        this.queryField = queryField;
    }

    public static void mount(UICommandBuilder ui, String hostSelector) {}

    public static boolean isSearch(String action) { return (PREFIX + "search").equals(action); }

    public void render(UICommandBuilder ui, UIEventBuilder events, PlayerRef viewer) {}

    public boolean isOpen() { return open != null; }

    public boolean owns(String action) { return action != null && action.startsWith(PREFIX); }

    public Result handle(String action, String query, PlayerRef viewer) { return Result.NONE; }

    public void open(Request request) { open = request; }

    public void close() { open = null; }
}
