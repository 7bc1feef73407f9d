package com.draterel.quests.config;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Versionsbewusstes Nachziehen gebundeldener Default-Dateien bei Mod-Updates.
 *
 * <p>Beim ersten Start wird die gebundelte Default-Datei extrahiert.
 * Bei Updates entscheidet die eingebettete {@code _config_version}:</p>
 * <ul>
 *   <li><b>gleich / neuer</b> → Spieler-Datei bleibt unangetastet,</li>
 *   <li><b>älter</b> → Datei wird aktualisiert und vorher als
 *       {@code .backup-v&lt;alt&gt;} gesichert.</li>
 * </ul>
 * Fehlt die Version, gilt sie als {@code 0}.
 *
 * Reine Logik ohne Minecraft-Bezug → ohne laufenden Server unit-testbar.
 */
final class ConfigFileUpdate {

    private ConfigFileUpdate() {}

    /** JSON-Feld, in dem das Version-Tagging eingebettet wird. */
    static final String VERSION_KEY = "_config_version";

    private static final Gson GSON = new Gson();

    enum Action { EXTRACTED, UPDATED, KEPT }

    /**
     * Ergebnis einer {@link #apply}-Operation: Action, From-/To-Version und ggf.
     * der Backup-Pfad.
     */
    record Result(Action action, int fromVersion, int toVersion, Path backup) {}

    /**
     * Entscheidungsbaum:
     * <ul>
     *   <li>Datei existiert nicht → {@link Action#EXTRACTED Extract}</li>
     *   <li>fileVersion &lt; bundledVersion → {@link Action#UPDATED Update}</li>
     *   <li>sonst → {@link Action#KEPT Keep}</li>
     * </ul>
     *
     * @param exists          existiert die Zieldatei bereits im Config-Verzeichnis?
     * @param bundledVersion  {@code _config_version} des gebundelten Defaults
     * @param fileVersion     {@code _config_version} der Datei im Config-Verzeichnis
     */
    static Action decide(final boolean exists, final int bundledVersion, final int fileVersion) {
        if (!exists) {
            return Action.EXTRACTED;
        }
        // Neuere/gleiche Nutzer-Datei gewinnt, ältere wird nachgezogen.
        return fileVersion < bundledVersion ? Action.UPDATED : Action.KEPT;
    }

    /**
     * Rein IO-seitige Apply-Logik: prüft, ob {@code target} existiert,
     * entscheidet per {@link #decide} und führt ggf. Extract/Update/Keep durch.
     *
     * <p>Enthält bewusst <b>keine Logging-Aufrufe</b> — der aufrufende Code
     * loggt anhand des zurückgegebenen {@link Result}.</p>
     *
     * <p>Ablauf bei {@link Action#UPDATED}:</p>
     * <ol>
     *   <li>Backup ({@code <file>.backup-v&lt;alt&gt;}) wird <em>zuerst</em>
     *       angelegt — schlägt das Backup fehl, bleibt die Zieldatei unverändert.</li>
     *   <li>Die neue Version wird in eine {@code <file>.tmp}-Datei geschrieben.</li>
     *   <li>Per {@code ATOMIC_MOVE} wird die {@code .tmp}-Datei auf Ziel gemoved —
     *       bei Nichtunterstützung Fallback auf {@code REPLACE_EXISTING}.</li>
     * </ol>
     * Ist {@code bundledBytes} {@code null} (Default nicht im JAR vorhanden), ist das
     * No-op. Dann wird das Ergebnis {@link Action#KEPT} ohne jegliche IO-Operation
     * zurückgegeben.
     *
     * @param target        der absolute Ziel-Pfad im Config-Verzeichnis
     * @param bundledBytes  gebundelte Default-Bytes aus dem JAR (oder {@code null} = No-op)
     * @param clock         Millisekunden-Zeitquelle (Injektion für Tests, z.B. {@code () -> 0L})
     * @return              {@link Result} mit Action, From-/To-Version und ggf. Backup-Pfad
     */
    static Result apply(final Path target, final byte[] bundledBytes, final LongSupplier clock)
            throws IOException {
        // kein Default im JAR → kein IO leisten
        if (bundledBytes == null) {
            // Both versions are 0 because nothing was read.
            return new Result(Action.KEPT, 0, 0, null);
        }

        final boolean exists     = Files.exists(target);
        // An unversioned bundle yields 0. Since 0 < 0 is false, an existing file is then always
        // KEPT.
        final int bundledVersion = versionOf(new String(bundledBytes, StandardCharsets.UTF_8));
        // An existing but unreadable or unparsable file also counts as version 0. With bundled
        // version 3 it is therefore UPDATED and backed up as "<name>.backup-v0".
        final int fileVersion    = exists ? fileVersion(target) : 0;
        final Action action      = decide(exists, bundledVersion, fileVersion);

        switch (action) {
            case EXTRACTED -> {
                // No backup is made, because the file did not exist a moment earlier.
                Files.write(target, bundledBytes);
                return new Result(action, 0, bundledVersion, null);
            }
            case UPDATED -> {
                // 1) Backup zuerst — schlägt das fehl, bleibt die Zieldatei unverändert
                final Path backup = backupPath(target, fileVersion, clock.getAsLong());
                // Copy runs without REPLACE_EXISTING, so an existing backup makes it throw before
                // the target is touched. backupPath avoids that unless the timestamped name also
                // exists.
                Files.copy(target, backup);

                // 2) Neue Version in eine .tmp-Datei schreiben
                final Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
                Files.write(tmp, bundledBytes);

                // 3) Atomar auf Ziel moven; bei Nichtunterstützung Fallback
                try {
                    Files.move(tmp, target,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicUnsupported) {
                    // Any IOException from the atomic attempt lands here, not only a missing
                    // ATOMIC_MOVE. If this move fails too, the exception propagates and the .tmp
                    // file stays next to the target.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return new Result(action, fileVersion, bundledVersion, backup);
            }
            // For KEPT, fromVersion can be greater than toVersion when the user file is newer.
            default -> { return new Result(action, fileVersion, bundledVersion, null); }
        }
    }

    /**
     * Backup-Pfad direkt neben der Zieldatei; existiert das Version-Backup schon,
     * gibt es einen Zeitstempel-Suffix, statt über das bisherige Backup zu
     * überschreiben.
     */
    static Path backupPath(final Path target, final int fileVersion, final long nowMillis) {
        final String name = target.getFileName() + ".backup-v" + fileVersion;
        final Path candidate = target.resolveSibling(name);
        if (!Files.exists(candidate)) return candidate;
        // Example: if "a.json.backup-v2" exists and nowMillis is 12345, the result is
        // "a.json.backup-v2-12345".
        return target.resolveSibling(name + "-" + nowMillis);
    }

    /**
     * {@code _config_version} aus JSON-Text; {@code 0} für unversionierte
     * oder unparsebare Inhalte (defensiv — eine kaputte Datei darf das Apply nie crashen).
     */
    static int versionOf(final String json) {
        try {
            final Map<?, ?> m = GSON.fromJson(json, Map.class);
            // fromJson may return null; that is treated as unversioned. A top-level array fails
            // the Map parse and falls into the catch.
            final Object v = m == null ? null : m.get(VERSION_KEY);
            // " 3 " gives 3, but "3.5" throws NumberFormatException and ends as 0.
            if (v instanceof String s) return Integer.parseInt(s.trim());
            // Gson reads JSON numbers in a Map as Double, so 3.9 truncates to 3.
            if (v instanceof Number n) return n.intValue();
            return 0;
        } catch (final RuntimeException e) {
            return 0; // JsonSyntaxException, NumberFormatException → unversioniert
        }
    }

    private static int fileVersion(final Path file) {
        try {
            return versionOf(Files.readString(file, StandardCharsets.UTF_8));
        } catch (final IOException | RuntimeException e) {
            return 0; // unlesbar → als unversioniert behandeln
        }
    }
}
