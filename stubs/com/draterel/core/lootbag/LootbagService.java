/*
 * Replacement of the core plug-in (not part of the plug-in): lootbag definitions, read from
 * <core data>/lootbags.json (an object: lootbag id -> definition), and granting a bag: the fixed
 * and guaranteed items plus pickCount weighted picks from the pool, given into the inventory.
 */
package com.draterel.core.lootbag;

import com.draterel.core.reward.RewardGrantHelper;
import com.draterel.core.util.JsonFiles;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.entity.entities.Player;
import standin.Out;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LootbagService {
    /** One item a grant yielded; not collected means it did not fit into the inventory. */
    public static final class ResolvedItem {
        private final String itemId;
        private final int amount;
        private final boolean collected;

        public ResolvedItem(String itemId, int amount, boolean collected) {
            this.itemId = itemId;
            this.amount = amount;
            this.collected = collected;
        }

        public String getItemId() { return itemId; }

        public int getAmount() { return amount; }

        public boolean isCollected() { return collected; }
    }

    private static volatile Map<String, LootbagDefinition> definitions = Map.of();
    private static Random random = new Random();

    private LootbagService() {}

    public static void load(Path file) {
        Map<String, LootbagDefinition> read = JsonFiles.read(file,
                new TypeToken<LinkedHashMap<String, LootbagDefinition>>() {}.getType());
        definitions = read == null ? Map.of() : Collections.unmodifiableMap(read);
    }

    /** For tests: makes the pool rolls repeatable. */
    public static synchronized void setSeed(long seed) { random = new Random(seed); }

    public static boolean exists(String id) { return id != null && definitions.containsKey(id); }

    public static LootbagDefinition getDefinition(String id) { return id == null ? null : definitions.get(id); }

    public static Map<String, LootbagDefinition> getAllDefinitions() { return definitions; }

    /** Rolls the bag and gives the items; an empty list means there was nothing to give. */
    public static List<ResolvedItem> grantByName(Player player, String id) {
        LootbagDefinition def = getDefinition(id);
        List<ResolvedItem> out = new ArrayList<>();
        if (def == null) return out;
        List<LootbagDefinition.LootItem> rolled = new ArrayList<>();
        if (def.items != null) rolled.addAll(def.items);
        if (def.guaranteedItems != null) rolled.addAll(def.guaranteedItems);
        rolled.addAll(roll(def.pool, def.pickCount));
        Out.say(player.getUuid(), "lootbag " + id + " opened");
        for (LootbagDefinition.LootItem it : rolled) {
            if (it == null || it.itemId == null || it.amount <= 0) continue;
            int added = RewardGrantHelper.grantItemPartial(player, it.itemId, it.amount);
            int fit = Math.max(0, added);
            if (fit > 0) out.add(new ResolvedItem(it.itemId, fit, true));
            if (fit < it.amount) out.add(new ResolvedItem(it.itemId, it.amount - fit, false));
        }
        return out;
    }

    /** Weighted picks without putting back (so a pool of n yields at most n entries). */
    private static synchronized List<LootbagDefinition.PoolItem> roll(List<LootbagDefinition.PoolItem> pool, int count) {
        List<LootbagDefinition.PoolItem> left = new ArrayList<>();
        if (pool != null) for (LootbagDefinition.PoolItem p : pool) if (p != null && p.weight > 0) left.add(p);
        List<LootbagDefinition.PoolItem> picked = new ArrayList<>();
        for (int n = 0; n < count && !left.isEmpty(); n++) {
            int total = left.stream().mapToInt(p -> p.weight).sum();
            int r = random.nextInt(total);
            for (int i = 0; i < left.size(); i++) {
                r -= left.get(i).weight;
                if (r < 0) {
                    picked.add(left.remove(i));
                    break;
                }
            }
        }
        return picked;
    }
}
