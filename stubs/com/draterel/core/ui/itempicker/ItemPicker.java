/*
 * Replacement of the core plug-in (not part of the plug-in): plain stand-in of core's shared item
 * picker. Mounted into a host element, it lists the items of the game's asset map that match the
 * search (at most ROWS), picks one (or several for a multi request) and reports the result.
 */
package com.draterel.core.ui.itempicker;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
    private static final String DOC = "Pages/Common/ItemPicker.ui";
    private static final int ROWS = 8;
    private final String actionField;
    private final String queryField;
    private Request open;
    private String query = "";
    private final Set<String> selected = new LinkedHashSet<>();

    public ItemPicker(String actionField, String queryField) {
        this.actionField = actionField;
        this.queryField = queryField;
    }

    public static void mount(UICommandBuilder ui, String hostSelector) { ui.append(hostSelector, DOC); }

    public static boolean isSearch(String action) { return (PREFIX + "search").equals(action); }

    public void render(UICommandBuilder ui, UIEventBuilder events, PlayerRef viewer) {
        ui.set("#IpRoot.Visible", open != null);
        if (open == null) return;
        ui.set("#IpTitle.Text", open.title == null ? "" : open.title);
        ui.set("#IpClear.Visible", open.clearLabel != null);
        ui.set("#IpExtra.Visible", open.extraLabel != null);
        ui.set("#IpConfirm.Visible", open.preselected != null);
        bind(events, "#IpSearch", CustomUIEventBindingType.ValueChanged, "search");
        for (String verb : new String[]{"clear", "extra", "confirm", "cancel"}) bind(events, "#Ip" + Character.toUpperCase(verb.charAt(0)) + verb.substring(1), CustomUIEventBindingType.Activating, verb);
        List<String> ids = matches();
        for (int i = 0; i < ROWS; i++) {
            ui.set("#IpItem" + i + ".Visible", i < ids.size());
            if (i >= ids.size()) continue;
            ui.set("#IpItem" + i + ".Text", (selected.contains(ids.get(i)) ? "[x] " : "") + ids.get(i));
            bind(events, "#IpItem" + i, CustomUIEventBindingType.Activating, "pick:" + ids.get(i));
        }
    }

    public boolean isOpen() { return open != null; }

    public boolean owns(String action) { return action != null && action.startsWith(PREFIX); }

    public Result handle(String action, String query, PlayerRef viewer) {
        if (open == null || !owns(action)) return Result.NONE;
        String verb = action.substring(PREFIX.length());
        if (verb.equals("search")) {
            this.query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            return new Result(Kind.CHANGED, null, List.of());
        }
        if (verb.startsWith("pick:") && open.preselected != null) {
            String id = verb.substring(5);
            if (!selected.remove(id)) selected.add(id);
            return new Result(Kind.CHANGED, null, List.of());
        }
        Result r = switch (verb) {
            case "confirm" -> new Result(Kind.CONFIRMED, null, List.copyOf(selected));
            case "clear" -> new Result(Kind.CLEARED, null, List.of());
            case "extra" -> new Result(Kind.EXTRA, null, List.of());
            case "cancel" -> new Result(Kind.CANCELLED, null, List.of());
            default -> verb.startsWith("pick:") ? new Result(Kind.PICKED, verb.substring(5), List.of(verb.substring(5))) : Result.NONE;
        };
        if (r.kind() != Kind.NONE) close();
        return r;
    }

    public void open(Request request) {
        open = request;
        query = "";
        selected.clear();
        if (request != null && request.preselected != null) selected.addAll(request.preselected);
    }

    public void close() { open = null; }

    private List<String> matches() {
        List<String> out = new ArrayList<>();
        for (String id : Item.getAssetMap().getAssetMap().keySet()) {
            if (out.size() == ROWS) break;
            if (id.toLowerCase(Locale.ROOT).contains(query)) out.add(id);
        }
        return out;
    }

    private void bind(UIEventBuilder events, String selector, CustomUIEventBindingType type, String verb) {
        EventData data = EventData.of(actionField, PREFIX + verb);
        if (verb.equals("search")) data.append(queryField, "#IpSearch.Value");
        events.addEventBinding(type, selector, data, false);
    }
}
