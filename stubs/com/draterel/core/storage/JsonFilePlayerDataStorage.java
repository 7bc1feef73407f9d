/* Replacement of the core plug-in (not part of the plug-in): player data as files <dataFolder>/<table>/<uuid>.json. */
package com.draterel.core.storage;

import com.draterel.core.util.JsonFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class JsonFilePlayerDataStorage implements PlayerDataStorage {
    private final Path dataFolder;

    public JsonFilePlayerDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    private Path file(String table, UUID player) { return dataFolder.resolve(table).resolve(player + ".json"); }

    @Override
    public void ensureTableExists(String table) {
        try {
            Files.createDirectories(dataFolder.resolve(table));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String loadJson(String table, UUID player) { return peekJson(table, player).json(); }

    @Override
    public LoadResult peekJson(String table, UUID player) {
        Path f = file(table, player);
        if (!Files.isRegularFile(f)) return LoadResult.missing();
        try {
            return LoadResult.found(Files.readString(f, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String table, UUID player) { return Files.isRegularFile(file(table, player)); }

    @Override
    public void saveJson(String table, UUID player, String username, String json) {
        JsonFiles.writeText(file(table, player), json);
    }

    @Override
    public String getTypeName() { return "json"; }
}
