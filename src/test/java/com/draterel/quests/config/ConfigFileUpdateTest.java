/*
 * Checks ConfigFileUpdate.apply, which compares the "_config_version" of a file on disk with that
 * of the bundled bytes. It extracts a missing file, backs up and replaces an older one, or keeps
 * the file as it is. The helper passes a supplier that always returns 42, and the tests show that
 * number used only when the plain backup name is already taken.
 */
package com.draterel.quests.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConfigFileUpdateTest {

    @TempDir
    Path dir;

    static String bundled(int version) { return "{\"_config_version\":" + version + ",\"v\":\"new\"}"; }

    ConfigFileUpdate.Result apply(String file, String bundled) throws IOException {
        // A null bundled string is passed on as null bytes. The missing-file test relies on this.
        return ConfigFileUpdate.apply(dir.resolve(file), bundled == null ? null : bundled.getBytes(), () -> 42L);
    }

    @Test
    void aMissingFileIsExtractedUnlessNothingIsBundled() throws IOException {
        assertEquals(ConfigFileUpdate.Action.EXTRACTED, apply("a.json", bundled(2)).action());
        assertEquals(bundled(2), Files.readString(dir.resolve("a.json")));
        // With nothing bundled, a missing file stays missing and the action is KEPT rather than an
        // error.
        assertEquals(ConfigFileUpdate.Action.KEPT, apply("b.json", null).action());
        assertFalse(Files.exists(dir.resolve("b.json")));
    }

    @Test
    void anOlderFileIsBackedUpThenUpdatedWithoutOverwritingAnEarlierBackup() throws IOException {
        String mine = "{\"_config_version\":1,\"v\":\"mine\"}";
        Files.writeString(dir.resolve("a.json"), mine);
        ConfigFileUpdate.Result r = apply("a.json", bundled(2));
        assertEquals(ConfigFileUpdate.Action.UPDATED, r.action());
        // The backup is named after the file plus ".backup-v" and the old version, here 1. The
        // bundled text then replaces the file, and no ".tmp" file is left beside it.
        assertEquals(dir.resolve("a.json.backup-v1"), r.backup());
        assertEquals(mine, Files.readString(r.backup()));
        assertEquals(bundled(2), Files.readString(dir.resolve("a.json")));
        assertFalse(Files.exists(dir.resolve("a.json.tmp")));

        Files.writeString(dir.resolve("a.json"), "{\"_config_version\":1}");
        // "a.json.backup-v1" already exists, so the second backup appends "-42" from the supplier.
        // The first backup keeps its content.
        assertEquals(dir.resolve("a.json.backup-v1-42"), apply("a.json", bundled(3)).backup());
        assertEquals(mine, Files.readString(dir.resolve("a.json.backup-v1")));
        // A file that does not parse counts as version 0.
        Files.writeString(dir.resolve("c.json"), "{ not json");
        // The broken file counts as version 0, so its backup ends in "-v0".
        assertEquals(dir.resolve("c.json.backup-v0"), apply("c.json", bundled(3)).backup());
    }

    @Test
    void aFileOfTheBundledVersionIsKeptUntouched() throws IOException {
        // A version written as a string counts like the number.
        String mine = "{\"_config_version\":\"2\",\"v\":\"mine\"}";
        Files.writeString(dir.resolve("a.json"), mine);
        ConfigFileUpdate.Result r = apply("a.json", bundled(2));
        // The string "2" equals the bundled 2, so nothing is backed up or written.
        assertEquals(ConfigFileUpdate.Action.KEPT, r.action());
        assertNull(r.backup());
        assertEquals(mine, Files.readString(dir.resolve("a.json")));
    }
}
