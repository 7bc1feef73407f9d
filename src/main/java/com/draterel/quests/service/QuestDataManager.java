package com.draterel.quests.service;

import com.draterel.core.api.CoreAPI;
import com.draterel.core.storage.JsonFilePlayerDataStorage;
import com.draterel.core.storage.LoadResult;
import com.draterel.core.storage.PlayerDataStorage;
import com.draterel.quests.data.PlayerQuestData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads and saves per-player quest data through MySQL storage when Core provides it, otherwise
 * through JSON files. It keeps older snapshots from overwriting newer ones.
 */
public class QuestDataManager {

    private static final Logger LOGGER = Logger.getLogger("QuestBook DataManager");

    private static final String MYSQL_TABLE = "quest_players";
    private static final String FILE_DIR = "players";
    private static final String CORRUPT_DIR = "players_corrupt";

    private final Path dataFolder;
    private final PlayerDataStorage storage;
    private final String tableName;

    /**
     * Per-player newest snapshot version accepted for persistence; older
     * snapshots arriving later are skipped.
     */
    private final Map<UUID, Long> writtenVersion = new ConcurrentHashMap<>();

    public QuestDataManager(Path dataFolder) {
        this.dataFolder = dataFolder;

        // The backend is chosen once, at construction. For file storage the table name is the
        // "players" directory, the same one tryLegacyFileLoad reads.
        PlayerDataStorage mysql = CoreAPI.getMySQLStorage();
        if (mysql != null) {
            this.storage = mysql;
            this.tableName = MYSQL_TABLE;
            LOGGER.info("QuestDataManager using MySQL storage");
        } else {
            this.storage = new JsonFilePlayerDataStorage(dataFolder);
            this.tableName = FILE_DIR;
            LOGGER.info("QuestDataManager using file storage: " + dataFolder);
        }

        // This runs before any load or save can touch the table.
        storage.ensureTableExists(tableName);
    }

    public PlayerQuestData loadPlayerData(UUID playerId, String username) {
        String json = storage.loadJson(tableName, playerId);
        PlayerQuestData data;

        if (json != null) {
            data = PlayerQuestData.fromJson(json);
            if (data == null) {
                // Corrupt data is never replaced silently: back up the original
                // first and log where it went.
                Path backup = backupCorrupt(playerId, json);
                LOGGER.severe("Corrupt quest data for " + username + " (" + playerId + ") - starting fresh. "
                        + (backup != null ? "Original saved to " + backup : "Could not back up the original!"));
                // Order of recovery: legacy file first, then a fresh record marked as a new
                // player.
                data = tryLegacyFileLoad(playerId, username);
                if (data == null) {
                    data = new PlayerQuestData();
                    data.setNewPlayer(true);
                }
            }
        } else if (storage.getTypeName().equals("mysql")) {
            // A MySQL miss may be a player who only has file data. Migrated data is not new and
            // reaches MySQL on the next save.
            data = tryLegacyFileLoad(playerId, username);
            if (data == null) {
                data = new PlayerQuestData();
                data.setNewPlayer(true);
            } else {
                LOGGER.info("Migrating quest data for " + username + " from file to MySQL");
                data.setNewPlayer(false);
            }
        } else {
            data = new PlayerQuestData();
            data.setNewPlayer(true);
        }

        // The uuid and username always come from the caller, even over loaded values.
        data.setUuid(playerId.toString());
        data.setUsername(username);
        // This keeps a freshly loaded record from looking like it has unsaved changes.
        data.clearDirty();

        return data;
    }

    /**
     * Reads a player's saved quest data WITHOUT the new-player side effects of
     * {@link #loadPlayerData}, for viewing the record of a player who is not
     * online. Returns {@code null} when nothing readable is stored.
     */
    public PlayerQuestData readSavedCopy(UUID playerId, String username) {
        if (playerId == null) {
            return null;
        }
        // Prefer Core's load-only peekJson; an older Core without it falls back to loadJson.
        String json;
        try {
            // The catch covers both a missing Peek292 class and a missing peekJson method.
            json = Peek292.json(storage, tableName, playerId);
        } catch (LinkageError e) {
            // The latch is static, so this logs once per JVM, not once per manager or call.
            if (OLD_CORE_PEEK_LOGGED.compareAndSet(false, true)) {
                LOGGER.info("Offline questbook view reads with loadJson: Core lacks its 2.9.2 peekJson (" + e + ")");
            }
            json = storage.loadJson(tableName, playerId);
        }
        PlayerQuestData data = PlayerQuestData.readOnlyCopy(json, playerId, username);
        if (data == null) {
            LOGGER.fine("No readable saved quest data for " + playerId);
        }
        return data;
    }

    /** One-shot log latch for the old-Core loadJson fallback. */
    private static final AtomicBoolean OLD_CORE_PEEK_LOGGED =
            new AtomicBoolean();

    /**
     * Isolates the call to Core's peekJson, so that a Core without it fails
     * with a LinkageError that the caller can catch.
     */
    private static final class Peek292 {
        static String json(PlayerDataStorage storage, String table, UUID id) {
            LoadResult r = storage.peekJson(table, id);
            // A null or not-found result becomes null, which is the same miss readOnlyCopy gets
            // from loadJson.
            return r != null && r.isFound() ? r.json() : null;
        }
    }

    /** True when a saved record exists (file or MySQL) for this player. */
    public boolean hasStoredData(UUID playerId) {
        return storage.exists(tableName, playerId);
    }

    public void savePlayerData(UUID playerId, PlayerQuestData data) {
        if (data != null) {
            // nanoTime is monotonic only within one JVM. Callers of saveSnapshot must use the same
            // clock for versions to compare correctly. The dirty flag is cleared even when the
            // snapshot is skipped as stale.
            saveSnapshot(playerId, data.getUsername(), data.toJson(), System.nanoTime());
            data.clearDirty();
        }
    }

    /**
     * Persists a snapshot captured at {@code version}, unless a newer snapshot
     * has already been written for the player.
     */
    public void saveSnapshot(UUID playerId, String username, String json, long version) {
        if (playerId == null || json == null) {
            return;
        }
        // The version check and the storage write share one lock, so an older write cannot land
        // after a newer one.
        synchronized (this) {
            Long last = writtenVersion.get(playerId);
            // Strictly greater, so a snapshot with an equal version is still written.
            if (last != null && last > version) {
                LOGGER.fine("Skipped stale quest data snapshot for " + playerId);
                return;
            }
            writtenVersion.put(playerId, version);
            storage.saveJson(tableName, playerId, username, json);
        }
    }

    public PlayerDataStorage getStorage() {
        return storage;
    }

    public Path getDataFolder() {
        return dataFolder;
    }

    /**
     * Copies a corrupt JSON blob aside before it can be lost to the next save.
     */
    private Path backupCorrupt(UUID playerId, String json) {
        try {
            Path dir = dataFolder.resolve(CORRUPT_DIR);
            Files.createDirectories(dir);
            // The stamp has one-second resolution, giving names like
            // "<uuid>-yyyyMMdd-HHmmss.json". Two backups for one player within the same second
            // share a file.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Path target = dir.resolve(playerId + "-" + stamp + ".json");
            Files.writeString(target, json, StandardCharsets.UTF_8);
            return target;
        } catch (Exception e) {
            LOGGER.warning("Failed to back up corrupt quest data for " + playerId + ": " + e.getMessage());
            return null;
        }
    }

    private PlayerQuestData tryLegacyFileLoad(UUID playerId, String username) {
        try {
            Path legacyPath = dataFolder.resolve(FILE_DIR).resolve(playerId + ".json");
            Path bakPath = dataFolder.resolve(FILE_DIR).resolve(playerId + ".json.bak");
            // With neither the file nor its .bak present, nothing is parsed.
            if (!Files.exists(legacyPath) && !Files.exists(bakPath)) {
                return null;
            }
            PlayerQuestData data = PlayerQuestData.load(playerId, username, dataFolder);
            // A result marked as a new player means nothing real was loaded, so it is discarded.
            if (data != null && !data.isNewPlayer()) {
                return data;
            }
        } catch (Exception e) {
            // Errors are logged as severe with the file left in place, and the caller falls back to fresh data.
            LOGGER.log(Level.SEVERE, "Failed to read legacy quest data file for " + playerId
                    + " - file left in " + dataFolder.resolve(FILE_DIR) + " for manual recovery", e);
        }
        return null;
    }
}
