/* Replacement of the core plug-in (not part of the plug-in): core's lootbag admin view over the definitions. */
package com.draterel.core.lootbag;

import java.util.Map;

public final class LootbagAdminService {
    private static volatile LootbagAdminService instance;

    private LootbagAdminService() {}

    public static LootbagAdminService getInstance() { return instance; }

    public static void start() { instance = new LootbagAdminService(); }

    public static void stop() { instance = null; }

    public boolean isLegacyOnly(String id) {
        LootbagDefinition d = LootbagService.getDefinition(id);
        return d != null && d.legacyOnly;
    }

    public Map<String, LootbagDefinition> getAll() { return LootbagService.getAllDefinitions(); }
}
