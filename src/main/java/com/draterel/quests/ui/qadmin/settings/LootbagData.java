/*
 * Turns the lootbag definitions from the Lootbag service into picker entries, and answers whether
 * a lootbag id exists. Any runtime failure or linkage error from the service means no data, not an
 * exception. all builds one Bag per definition. Its fixed items come from the definition's item
 * list, or from its guaranteed items when that list is null or empty. Its pool items are converted
 * by the same line filter.
 */
package com.draterel.quests.ui.qadmin.settings;

import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.lootbag.LootbagService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The reader behind the Lootbag picker. Copies the lootbag definitions into
 * picker entries; if the Lootbag service cannot be reached, the list is empty.
 */
final class LootbagData {

    private static final Logger LOGGER = Logger.getLogger("QuestAdmin-Settings");

    private LootbagData() {}

    static List<LootbagPick.Bag> all() {
        List<LootbagPick.Bag> out = new ArrayList<>();
        Map<String, LootbagDefinition> defs;
        try {
            // A failed read is logged and yields an empty list, so the picker still opens with no
            // entries.
            defs = LootbagService.getAllDefinitions();
        } catch (RuntimeException | LinkageError e) {
            // Lootbags not installed or not ready: show an empty list.
            LOGGER.warning("Lootbags not readable: " + e.getMessage());
            return out;
        }
        for (Map.Entry<String, LootbagDefinition> e : defs.entrySet()) {
            LootbagDefinition d = e.getValue();
            // Entries with a null key or a null definition are skipped and not shown in the
            // picker.
            if (d == null || e.getKey() == null) continue;
            List<LootbagDefinition.LootItem> fixedSrc =
                    d.getItems() != null && !d.getItems().isEmpty()
                            ? d.getItems() : d.getGuaranteedItems();
            out.add(new LootbagPick.Bag(e.getKey(), d.getName(), d.getRarity(), d.getIcon(),
                    lines(fixedSrc), d.getPickCount(), lines(d.getPool())));
        }
        return out;
    }

    static boolean exists(String id) {
        // A null or blank id is rejected without calling the service. A failure inside the service
        // also answers false.
        if (id == null || id.isBlank()) return false;
        try {
            return LootbagService.exists(id);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static List<LootbagPick.Line> lines(
            List<? extends LootbagDefinition.LootItem> src) {
        List<LootbagPick.Line> out = new ArrayList<>();
        if (src == null) return out;
        for (LootbagDefinition.LootItem it : src) {
            // Items with no item id are dropped, so a line always carries an id.
            if (it == null || it.getItemId() == null) continue;
            out.add(new LootbagPick.Line(it.getItemId(), it.getAmount()));
        }
        return out;
    }
}
