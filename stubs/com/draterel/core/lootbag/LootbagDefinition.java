/* Replacement of the core plug-in (not part of the plug-in): one lootbag, as in lootbags.json. */
package com.draterel.core.lootbag;

import java.util.List;

public class LootbagDefinition {
    public static class LootItem {
        public String itemId;
        public int amount = 1;

        public String getItemId() { return itemId; }

        public int getAmount() { return amount; }
    }

    /** A pool entry; the higher the weight, the likelier it is picked. */
    public static class PoolItem extends LootItem {
        public int weight = 1;

        public int getWeight() { return weight; }
    }

    public String name;
    public String rarity;
    public String icon;
    /** Fixed contents, always given. */
    public List<LootItem> items;
    /** Also always given. */
    public List<LootItem> guaranteedItems;
    public List<PoolItem> pool;
    /** How many pool entries a bag yields. */
    public int pickCount = 1;
    /** Only defined in the old lootbag format (replacement-only flag). */
    public boolean legacyOnly;

    public String getName() { return name; }

    /** Never null ("COMMON" when unset). */
    public String getRarity() { return rarity != null ? rarity : "COMMON"; }

    public String getIcon() { return icon; }

    public List<LootItem> getItems() { return items; }

    public List<LootItem> getGuaranteedItems() { return guaranteedItems; }

    public List<PoolItem> getPool() { return pool; }

    public int getPickCount() { return pickCount; }
}
