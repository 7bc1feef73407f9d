package com.draterel.quests.citizen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.draterel.quests.service.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Persistenz + Dateinamen-Modell der Quest-NPC-Profile.
 *
 * Ein Profil pro NPC — {@code <citizenId>.json}. Dateien mit {@code _}- oder
 * {@code .}-Prefix (z. B. {@code _removed_defaults.json}) sind keine Profile.
 */
public final class ProfileFiles {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Versionsfeld, das beim Schreiben als erstes Feld steht. */
    static final String VERSION_KEY = "_config_version";

    /** Entfernt-Liste für gelöschte mitgelieferte Profile; ein Eintrag verhindert
     *  das erneute Entpacken. */
    public static final String REMOVED_DEFAULTS_FILE = "_removed_defaults.json";

    /** citizenId-Regel für Dateinamen: nur A–Z a–z 0–9 _ -, 1 bis 64 Zeichen. */
    private static final Pattern SAFE_STEM = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private ProfileFiles() {
    }

    /** Ist dieser Pfad eine echte Profildatei (kein `_`-Infofile, nicht versteckt)? */
    public static boolean isProfileFile(Path file) {
        String name = file.getFileName().toString();
        // The check is case-sensitive, so a file ending in ".JSON" is not treated as a profile.
        return name.endsWith(".json")
                && !name.startsWith("_")
                && !name.startsWith(".");
    }

    /** Dateiname eines NPC-Profils: {@code <citizenId>.json}.
     *  {@code null} bei ungültiger citizenId. */
    public static String fileNameFor(String citizenId) {
        // Dots and slashes fail the pattern, so the name stays a plain stem. For example,
        // "guard_01" gives "guard_01.json", while "../x" and a 65-character id give null.
        if (citizenId == null || !SAFE_STEM.matcher(citizenId).matches()) return null;
        return citizenId + ".json";
    }

    /** Profil-Modell → JSON (Version vorne, Rest in Gson-Reihenfolge). */
    public static String toJson(QuestNPCProfile profile, int version) {
        JsonObject tree = GSON.toJsonTree(profile).getAsJsonObject();
        // Removing the key first makes the version argument win over any value in the model.
        // Writing it into a fresh object puts it first.
        tree.remove(VERSION_KEY);
        JsonObject out = new JsonObject();
        out.addProperty(VERSION_KEY, version);
        for (Map.Entry<String, JsonElement> e : tree.entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return GSON.toJson(out);
    }

    /** JSON → Profil-Modell; eine fehlende quests-Liste wird ergänzt. */
    public static QuestNPCProfile fromJson(String json) {
        // Gson returns null for empty input. That null is passed back without filling in quests.
        QuestNPCProfile p = GSON.fromJson(json, QuestNPCProfile.class);
        // Loaded profiles therefore always have a non-null quests list, unless the JSON itself was
        // null.
        if (p != null && p.quests == null) p.quests = new ArrayList<>();
        return p;
    }

    /** Frischer leerer Entwurf für ein neues NPC-Profil. */
    public static QuestNPCProfile emptyProfile(String citizenId) {
        QuestNPCProfile profile = new QuestNPCProfile();
        profile.citizenId = citizenId;
        profile.quests = new ArrayList<>();
        return profile;
    }

    /** Tiefkopie über den Gson-Roundtrip. */
    public static QuestNPCProfile copy(QuestNPCProfile profile) {
        // Gson skips transient fields, so the copy has only the serialised fields.
        return profile == null ? null : fromJson(GSON.toJson(profile));
    }

    /** Profil an {@code <ordner>/<fileName>} schreiben; legt den Ordner an. */
    public static void write(Path folder, String fileName, QuestNPCProfile profile, int version) throws IOException {
        Files.createDirectories(folder);
        AtomicFiles.write(folder.resolve(fileName), toJson(profile, version));
    }

    /** Eine Profildatei einlesen. */
    public static QuestNPCProfile read(Path file) throws IOException {
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Liste gelöschter mitgelieferter Profil-Dateinamen; fehlende Datei = leere Menge. */
    public static Set<String> removedDefaults(Path folder) {
        Set<String> out = new LinkedHashSet<>();
        Path file = folder.resolve(REMOVED_DEFAULTS_FILE);
        if (!Files.exists(file)) return out;
        // Any read or parse error gives an empty set. Then every shipped profile counts as not
        // removed and may be extracted again.
        try {
            RemovedList list = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), RemovedList.class);
            if (list != null && list.removed != null) out.addAll(list.removed);
        } catch (Exception ignored) {
            // defekte Infodatei -> behandeln wie nicht vorhanden
        }
        return out;
    }

    /** Entfernt-Liste persistieren (atomar); pro entferntem mitgelieferten Profil ein Eintrag. */
    public static void writeRemovedDefaults(Path folder, Set<String> names) throws IOException {
        Files.createDirectories(folder);
        RemovedList list = new RemovedList();
        // The list keeps the iteration order of the given set.
        list.removed = new ArrayList<>(names);
        AtomicFiles.write(folder.resolve(REMOVED_DEFAULTS_FILE), GSON.toJson(list));
    }

    private static final class RemovedList {
        /**
         * Written into the file along with removed as a note for anyone editing it by hand.
         */
        String _info = "Shipped quest NPC profiles deleted in the admin; they are not extracted again. "
                + "Remove a name here (or use 'restore' in the admin) to get the shipped profile back.";
        List<String> removed = new ArrayList<>();
    }
}
