/*
 * Replacement of the core plug-in (not part of the plug-in): core's browse-grid widget. It keeps
 * the rows ({id, name, category, ""}), the filter, the search and the target; it draws nothing.
 */
package com.draterel.core.ui;

import com.draterel.core.data.GameDataProvider;
import com.draterel.core.util.ItemUtils;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class BrowsePanelHelper {
    @FunctionalInterface
    public interface ItemLoader {
        void load(List<String[]> items, String target, String filter);
    }

    public static final String[] FILTER_KEYS = {"all", "blocks", "groups", "items", "npcs", "zones"};

    private final ItemLoader loader;
    private final List<String[]> items = new ArrayList<>();
    private String activeTarget;
    private String filter = "all";
    private String search = "";

    public BrowsePanelHelper(ItemLoader loader) { this.loader = loader; }

    public static void loadByFilter(List<String[]> items, String filter) {
        String f = filter == null ? "all" : filter;
        if (f.equals("all") || f.equals("blocks")) addBlockEntries(items);
        if (f.equals("all") || f.equals("groups")) addGroupEntries(items);
        if (f.equals("all") || f.equals("items")) addItemEntries(items);
        if (f.equals("all") || f.equals("npcs")) {
            for (String npc : GameDataProvider.getAllNPCRoleNames()) items.add(new String[]{npc, formatShortId(npc), "npcs", ""});
        }
        if (f.equals("all") || f.equals("zones")) addZoneEntries(items);
    }

    public static void addBlockEntries(List<String[]> items) {
        for (String id : GameDataProvider.getAllBlockIds()) items.add(new String[]{id, formatShortId(id), "blocks", ""});
    }

    public static void addGroupEntries(List<String[]> items) {
        for (String g : GameDataProvider.getAllBlockGroups()) items.add(new String[]{g, formatShortId(g), "groups", ""});
    }

    public static void addItemEntries(List<String[]> items) {
        for (String id : new TreeSet<>(Item.getAssetMap().getAssetMap().keySet())) {
            items.add(new String[]{id, formatShortId(id), "items", ""});
        }
    }

    public static void addZoneEntries(List<String[]> items) {
        for (String z : GameDataProvider.getAllZones()) items.add(new String[]{z, z, "zones", ""});
    }

    public static String formatShortId(String id) { return ItemUtils.formatItemName(id); }

    public void reloadItems() {
        items.clear();
        loader.load(items, activeTarget, filter);
    }

    public String getActiveTarget() { return activeTarget; }

    public void openForTarget(String target) {
        activeTarget = target;
        search = "";
        reloadItems();
    }

    /** Rows matching the search (id or name contains it, ignoring case). */
    public List<String[]> getFilteredItems() {
        String q = search.toLowerCase(Locale.ROOT);
        List<String[]> out = new ArrayList<>();
        for (String[] row : items) {
            if (q.isEmpty() || row[0].toLowerCase(Locale.ROOT).contains(q) || row[1].toLowerCase(Locale.ROOT).contains(q)) out.add(row);
        }
        return out;
    }

    /** The id to apply for a clicked value, or null for nothing. */
    public String handleSelection(String value) {
        if (value == null || value.isBlank()) return null;
        for (String[] row : items) if (row[0].equalsIgnoreCase(value.trim())) return row[0];
        return value.trim();
    }

    public void setSearchQuery(String query) { search = query == null ? "" : query.trim(); }

    public String getFilter() { return filter; }

    public void setFilter(String f) {
        filter = f == null ? "all" : f;
        reloadItems();
    }

    /** The grid is core's own document; nothing is drawn in this replacement. */
    public void buildFilterDropdown(UICommandBuilder ui, String ctxKey, List<DropdownEntryInfo> entries) {}

    public void buildGrid(UICommandBuilder ui) {}

    public void bindEvents(UIEventBuilder events) {}
}
