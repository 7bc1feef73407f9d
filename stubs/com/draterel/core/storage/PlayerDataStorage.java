/* Replacement of the core plug-in (not part of the plug-in): where player data is kept, as JSON per (table, player). */
package com.draterel.core.storage;

import java.util.UUID;

public interface PlayerDataStorage {
    void ensureTableExists(String table);

    /** The stored JSON, or null when there is none. */
    String loadJson(String table, UUID player);

    /** Like loadJson, but tells a missing record apart. */
    LoadResult peekJson(String table, UUID player);

    boolean exists(String table, UUID player);

    void saveJson(String table, UUID player, String username, String json);

    /** "json" or "mysql". */
    String getTypeName();
}
