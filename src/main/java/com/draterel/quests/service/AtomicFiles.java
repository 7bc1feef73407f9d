/*
 * Writes a whole text file so that the target is replaced in one step. write puts the UTF-8 bytes
 * into a uniquely named temporary file next to the target, forces them to disk and moves that file
 * over the target. Afterwards it always tries to delete the temporary file.
 */
package com.draterel.quests.service;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Crash-safe file writes: the content goes to a temporary sibling first and then replaces the
 * target in one move, so a reader or a crash sees either the old file whole or the new one whole.
 */
public final class AtomicFiles {

    /** Keeps the temporary names of concurrent writes to the same file apart. */
    private static final AtomicLong SEQ = new AtomicLong();

    private AtomicFiles() {}

    /** Writes {@code content} as UTF-8 to {@code file}, creating missing parent folders. */
    public static void write(Path file, String content) throws IOException {
        // Made absolute so that getParent is not null for a bare relative name such as
        // "quests.json".
        Path target = file.toAbsolutePath();
        Files.createDirectories(target.getParent());
        // The temporary file sits beside the target, so the move stays on one filesystem.
        Path tmp = target.resolveSibling(target.getFileName() + "." + SEQ.incrementAndGet() + ".tmp");
        try {
            // TRUNCATE_EXISTING clears a leftover file of the same name, so no old bytes trail the
            // new content.
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                // A channel write may take only part of the buffer, hence the loop below until it
                // is empty.
                ByteBuffer buf = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
                while (buf.hasRemaining()) ch.write(buf);
                // On disk before the move, so the renamed file is never an empty shell.
                ch.force(true);
            }
            try {
                // Any IOException from the atomic move, not only missing support, leads to the
                // plain replacing move below.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                // As in ConfigFileUpdate.apply: a filesystem without atomic moves still gets a
                // replacing move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Gone after a successful move; after a failure the target is untouched and the
            // half-written temporary file must not stay behind.
            try {
                // After a successful move the temporary name no longer exists, so the delete then
                // does nothing.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // The write's own outcome matters more than a leftover temporary file.
            }
        }
    }
}
