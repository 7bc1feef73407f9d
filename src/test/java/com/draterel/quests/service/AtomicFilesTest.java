/*
 * Checks AtomicFiles.write, which writes text as UTF-8 and replaces earlier content whole. After
 * every write, success or failure, the folder's entry count proves no temporary file stays behind.
 */
package com.draterel.quests.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AtomicFilesTest {

    @TempDir
    Path dir;

    @Test
    void writesUtf8AndCreatesMissingFolders() throws IOException {
        Path file = dir.resolve("custom").resolve("deep").resolve("a.json");
        AtomicFiles.write(file, "{\"name\":\"Grüße ✓\"}");
        assertEquals("{\"name\":\"Grüße ✓\"}", Files.readString(file, StandardCharsets.UTF_8));
        // The missing folders custom/deep are created, and the count of 1 shows only a.json is in
        // the last one.
        assertEquals(1, entries(file.getParent()), "no temporary file stays behind");
    }

    @Test
    void replacesLongerContentWhole() throws IOException {
        Path file = dir.resolve("config.json");
        AtomicFiles.write(file, "a much longer first version");
        // The shorter second write leaves no tail of the longer first one.
        AtomicFiles.write(file, "short");
        assertEquals("short", Files.readString(file, StandardCharsets.UTF_8));
        assertEquals(1, entries(dir));
    }

    @Test
    void failedReplaceLeavesTargetAndNoTemporaryFile() throws IOException {
        // A non-empty folder cannot be replaced by a file, so both moves fail.
        Path target = dir.resolve("stats.json");
        // The target is a non-empty folder, so the write throws. The folder's file keeps "old",
        // and the count of 1 shows the temporary file was removed.
        Files.createDirectories(target);
        Files.writeString(target.resolve("keep.txt"), "old");
        assertThrows(IOException.class, () -> AtomicFiles.write(target, "new"));
        assertEquals("old", Files.readString(target.resolve("keep.txt")));
        assertEquals(1, entries(dir));
    }

    /**
     * Counts the direct children only. try-with-resources closes the directory stream that
     * Files.list opens.
     */
    private static long entries(Path folder) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.count();
        }
    }
}
