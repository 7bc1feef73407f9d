package com.draterel.quests.localization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draterel.core.api.CoreAPI;
import com.draterel.quests.kslang.KsLang;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Localization manager for the Quests plugin.
 * Loads and manages translations from JSON files.
 */
public class QuestI18n {

    private static final Logger LOGGER = Logger.getLogger("Quests");
    private static final Gson GSON = new Gson();

    /**
     * Raising this makes the next load back up and overwrite every bundled language file on disk
     * that has a lower version. The custom_*.json files are not touched.
     */
    private static final int CURRENT_LOCALIZATION_VERSION = 41;
    private static final String VERSION_KEY = "_localization_version";

    private static final String[] BUNDLED_LANGUAGES = {
            "en-US", "de-DE", "fr-FR", "es-ES", "pt-BR", "ru-RU", "pl-PL", "tr-TR", "it-IT"
    };

    private static final class Holder {
        /**
         * Created on the first getInstance call, and class initialization makes this thread-safe
         * without a lock.
         */
        static final QuestI18n INSTANCE = new QuestI18n();
    }

    /**
     * Immutable snapshot of all translation maps, swapped as one
     * volatile reference. A reader captures {@code texts} once and gets a
     * consistent (if momentarily old) view — never a half-updated map.
     */
    private record Texts(Map<String, Map<String, String>> translations,
                         Map<String, Map<String, String>> bundled,
                         Map<String, Map<String, String>> adminCustom) {
        /**
         * Before the first load every lookup finds no map and returns the key itself.
         */
        static final Texts EMPTY = new Texts(Map.of(), Map.of(), Map.of());
    }

    /** Mutable working copy used while [re]loading; frozen into a snapshot on publish. */
    private static final class Building {
        /**
         * Only the thread running load touches these, and it holds the lock.
         */
        final Map<String, Map<String, String>> translations = new HashMap<>();
        final Map<String, Map<String, String>> bundled = new HashMap<>();
        final Map<String, Map<String, String>> adminCustom = new HashMap<>();

        Texts publish() {
            return new Texts(frozen(translations), frozen(bundled), frozen(adminCustom));
        }
    }

    private volatile Texts texts = Texts.EMPTY;
    private volatile String currentLanguage = "en-US";
    private volatile String shortLanguage = "en";

    private volatile Path localizationFolder;

    QuestI18n() {
    }

    /** Current bundled-localization schema version. */
    public static int localizationVersion() {
        return CURRENT_LOCALIZATION_VERSION;
    }

    public static QuestI18n getInstance() {
        return Holder.INSTANCE;
    }

    private static boolean debug() {
        try {
            // A missing CoreAPI class at runtime counts as debug off rather than an error.
            return CoreAPI.isDebug();
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * [Re]load the localization tree into a fresh {@link Building} copy and
     * publish it as one immutable snapshot. Readers keep their old snapshot
     * until the swap, so a concurrent {@code get()} can never observe a
     * cleared or partially-filled map.
     */
    public synchronized void load(String language, Path dataFolder) {
        Path folder = dataFolder.resolve("localization");
        extractDefaultLanguages(folder);

        List<String> discoveredLanguages = discoverLanguages(folder);
        // Kept so that a language whose base file fails to load keeps its last bundled copy.
        Texts previous = this.texts;
        Building next = new Building();

        // en-US first, as it is the fallback language
        Path enUSFile = folder.resolve("en-US.json");
        // When en-US.json is missing, the previous en-US copy, if any, is kept and its custom
        // files still load.
        loadLanguageFile(next, previous, enUSFile, "en-US");
        // Custom files load after the base file of the same language so their keys override it.
        loadAllCustomFiles(next, folder, "en-US");

        for (String lang : discoveredLanguages) {
            if ("en-US".equals(lang)) continue;

            Path langFile = folder.resolve(lang + ".json");
            if (Files.exists(langFile)) {
                loadLanguageFile(next, previous, langFile, lang);
            }
            loadAllCustomFiles(next, folder, lang);
        }

        this.currentLanguage = language;
        // The short code is the part before the first hyphen, so "pt-BR" becomes "pt".
        this.shortLanguage = language.contains("-") ? language.split("-")[0] : language;
        this.localizationFolder = folder;
        // Published last as one swap, so readers keep the old snapshot until here.
        this.texts = next.publish();

        if (!discoveredLanguages.contains(language) && !"en-US".equals(language)) {
            LOGGER.warning("[Quests] Configured language '" + language + "' not found in localization/ folder");
        }

        StringBuilder sb = new StringBuilder("[Quests] Loaded " + discoveredLanguages.size() + " language(s): ");
        for (String lang : discoveredLanguages) {
            // Counts come from the merged maps, so custom keys and the version key are included.
            sb.append(lang).append("(").append(getTranslationCount(lang)).append(") ");
        }
        LOGGER.info(sb.toString().trim());
    }

    /**
     * Discover available language files.
     * Excludes custom_*, *.backup*, *.example* files.
     *
     * @return List of language codes found
     */
    public List<String> discoverLanguages(Path folder) {
        List<String> languages = new ArrayList<>();

        if (!Files.exists(folder) || !Files.isDirectory(folder)) {
            languages.add("en-US");
            return languages;
        }

        try (Stream<Path> stream = Files.list(folder)) {
            stream.filter(p -> {
                String name = p.getFileName().toString();
                return name.endsWith(".json")
                        && !name.startsWith("custom_")
                        && !name.contains(".backup")
                        && !name.contains(".example");
            }).forEach(p -> {
                String name = p.getFileName().toString();
                // Strips the five characters of ".json", so "de-DE.json" gives "de-DE".
                String langCode = name.substring(0, name.length() - 5); // Remove .json
                languages.add(langCode);
            });
        } catch (IOException e) {
            // A listing error keeps whatever was collected, and en-US is still added below.
            LOGGER.warning("[Quests] Failed to scan localization folder: " + e.getMessage());
        }

        // en-US always comes first, even when no en-US.json exists, and the others follow
        // alphabetically.
        languages.remove("en-US");
        languages.sort(String::compareTo);
        languages.addFirst("en-US");

        return languages;
    }

    /**
     * Add a new language file programmatically.
     *
     * @param langCode Language code (e.g., "de-DE")
     * @return true when the language was created, false if it already existed or creation failed
     */
    public boolean addLanguage(String langCode) {
        // Before the first load there is no folder, so nothing is created.
        if (localizationFolder == null) return false;

        Path langFile = localizationFolder.resolve(langCode + ".json");
        if (Files.exists(langFile)) {
            if (debug()) LOGGER.info("[Quests] Language file already exists: " + langFile);
            return false;
        }

        try {
            Files.createDirectories(localizationFolder);

            Map<String, String> emptyMap = new LinkedHashMap<>();
            // The new file holds only the version key, stored as a string like in the bundled
            // files.
            emptyMap.put(VERSION_KEY, String.valueOf(CURRENT_LOCALIZATION_VERSION));

            Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
            Files.writeString(langFile, prettyGson.toJson(emptyMap), StandardCharsets.UTF_8);

            Path customFile = localizationFolder.resolve("custom_" + langCode + ".json");
            if (!Files.exists(customFile)) {
                Files.writeString(customFile, "{}", StandardCharsets.UTF_8);
            }

            // Replaces any live map for this language with just the version key. bundled is not
            // touched.
            edit(langCode, live -> {
                live.clear();
                live.putAll(emptyMap);
            }, null);

            if (debug()) LOGGER.info("[Quests] Created new language: " + langCode);
            return true;
        } catch (IOException e) {
            LOGGER.warning("[Quests] Failed to create language " + langCode + ": " + e.getMessage());
            return false;
        }
    }

    private void extractDefaultLanguages(Path localizationFolder) {
        try {
            if (!Files.exists(localizationFolder)) {
                Files.createDirectories(localizationFolder);
                if (debug()) LOGGER.info("[Quests] Created localization folder: " + localizationFolder);
            }

            for (String lang : BUNDLED_LANGUAGES) {
                // An IOException from extracting a missing file leaves this loop, so later
                // languages are not extracted on this load.
                extractOrUpdateLanguage(
                        "defaults/localization/" + lang + ".json",
                        localizationFolder.resolve(lang + ".json"),
                        lang
                );
            }
        } catch (IOException e) {
            LOGGER.warning("[Quests] Failed to extract default languages: " + e.getMessage());
        }
    }

    private void extractOrUpdateLanguage(String resourcePath, Path targetPath, String langName) throws IOException {
        if (!Files.exists(targetPath)) {
            extractResource(resourcePath, targetPath);
            if (debug()) LOGGER.info("[Quests] Extracted: " + targetPath.getFileName());
            return;
        }

        int existingVersion = getFileVersion(targetPath);
        // A file older than the current version is backed up and replaced by the bundled copy.
        // This includes a file with no version key or one that cannot be parsed, since both read
        // as 0. A newer version is left alone.
        if (existingVersion < CURRENT_LOCALIZATION_VERSION) {
            // For example, de-DE.json at version 40 is copied to de-DE.json.backup-v40.
            // REPLACE_EXISTING overwrites an earlier backup with the same number.
            Path backupPath = targetPath.getParent().resolve(langName + ".json.backup-v" + existingVersion);
            try {
                Files.copy(targetPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
                if (debug()) LOGGER.info("[Quests] Created backup: " + backupPath.getFileName());

                // The target must be gone first, because the stream copy in extractResource fails
                // when the target exists.
                Files.delete(targetPath);
                extractResource(resourcePath, targetPath);
                if (debug()) LOGGER.info("[Quests] Updated " + langName + ".json from v" + existingVersion + " to v" + CURRENT_LOCALIZATION_VERSION);
            } catch (Exception e) {
                LOGGER.warning("[Quests] Failed to update " + langName + ".json: " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private int getFileVersion(Path filePath) {
        try {
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            java.lang.reflect.Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> langMap = GSON.fromJson(content, mapType);

            if (langMap == null || !langMap.containsKey(VERSION_KEY)) {
                return 0;
            }

            try {
                // A non-numeric value counts as version 0, which triggers replacement.
                return Integer.parseInt(langMap.get(VERSION_KEY));
            } catch (NumberFormatException e) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void extractResource(String resourcePath, Path targetPath) throws IOException {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                LOGGER.warning("[Quests] Resource not found in JAR: " + resourcePath);
                return;
            }
            // No copy options are given, so this throws if targetPath already exists.
            Files.copy(is, targetPath);
        }
    }

    /**
     * Load one base language file into the building snapshot.
     *
     * <p>If the file is missing, cannot be read or cannot be parsed, the
     * previous snapshot's copy of the language is kept and a warning is logged.
     */
    private void loadLanguageFile(Building next, Texts previous, Path filePath, String language) {
        try {
            if (!Files.exists(filePath)) {
                LOGGER.warning("[Quests] Language file not found: " + filePath);
                keepPrevious(next, previous, language);
                return;
            }

            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            java.lang.reflect.Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> langMap = GSON.fromJson(content, mapType);

            if (langMap == null) {
                LOGGER.warning("[Quests] Failed to parse language file (null result): " + filePath);
                keepPrevious(next, previous, language);
                return;
            }

            // These are two separate copies. translations takes custom overrides and runtime
            // edits, while bundled keeps the file content for resets.
            next.translations.put(language, new HashMap<>(langMap));
            next.bundled.put(language, new HashMap<>(langMap));

        } catch (Exception e) {
            LOGGER.warning("[Quests] Failed to load language file " + filePath + ": " + e.getMessage());
            keepPrevious(next, previous, language);
        }
    }

    /** Fail-safe: carry the previous snapshot's bundled copy forward. */
    private static void keepPrevious(Building next, Texts previous, String language) {
        // Only the previous bundled map is carried. Custom overrides are rebuilt from the custom
        // files loaded afterwards.
        Map<String, String> old = previous.bundled().get(language);
        if (old == null) return;
        next.translations.put(language, new HashMap<>(old));
        next.bundled.put(language, new HashMap<>(old));
    }

    @SuppressWarnings("unchecked")
    private void loadCustomFile(Building next, Path filePath, String language) {
        if (!Files.exists(filePath)) return;

        try {
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            java.lang.reflect.Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> customMap = GSON.fromJson(content, mapType);

            if (customMap != null) {
                // Custom translations override base translations
                next.translations.computeIfAbsent(language, k -> new HashMap<>()).putAll(customMap);
                // Track admin's own live custom file for writes
                if (filePath.getFileName().toString().equals("custom_" + language + ".json")) {
                    next.adminCustom.put(language, new HashMap<>(customMap));
                }
                if (debug()) LOGGER.info("[Quests] Loaded " + customMap.size() + " custom translations for " + language);
            }
        } catch (Exception e) {
            LOGGER.warning("[Quests] Failed to load custom file " + filePath + ": " + e.getMessage());
        }
    }

    private void loadAllCustomFiles(Building next, Path folder, String language) {
        String prefix = "custom_" + language;
        // The glob takes custom_<lang>.json and any custom_<lang>*.json sibling, and merges all of
        // them over the base map. Only the exact custom_<lang>.json is kept as the admin file.
        try (var stream = Files.newDirectoryStream(folder, prefix + "*.json")) {
            List<Path> files = new ArrayList<>();
            for (Path file : stream) {
                files.add(file);
            }
            // Names sort by code point, and '.' sorts before '_'. So custom_en-US.json sorts
            // before custom_en-US_extra.json, and a later file overrides an earlier one for the
            // same key.
            files.sort(Comparator.comparing(p -> p.getFileName().toString()));

            for (Path file : files) {
                loadCustomFile(next, file, language);
            }
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Get translated text for a key.
     * Priority: Active language (from KsLang) → en-US fallback → any language → key itself.
     */
    public String get(String key) {
        String lang = KsLang.getCurrentLanguage();
        if (lang == null) lang = currentLanguage;

        Map<String, Map<String, String>> translations = this.texts.translations();

        Map<String, String> langMap = translations.get(lang);
        if (langMap != null) {
            String value = langMap.get(key);
            if (value != null) return value;
        }

        if (!"en-US".equals(lang)) {
            Map<String, String> fallbackLang = translations.get("en-US");
            if (fallbackLang != null) {
                String value = fallbackLang.get(key);
                if (value != null) return value;
            }
        }

        String other = anyLanguage(translations, key, lang);
        return other != null ? other : key;
    }

    /** Search the server language first, then every other language. */
    private String anyLanguage(Map<String, Map<String, String>> translations, String key, String except) {
        // The server language can differ from the KsLang language used by the caller, so it is
        // tried before the alphabetical sweep.
        String server = this.currentLanguage;
        if (!server.equals(except)) {
            Map<String, String> serverMap = translations.get(server);
            String v = serverMap != null ? serverMap.get(key) : null;
            if (v != null) return v;
        }
        // languagesOf lists en-US even when it has no map, and the null check covers that.
        for (String lang : languagesOf(translations)) {
            Map<String, String> m = translations.get(lang);
            String v = m != null ? m.get(key) : null;
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Get translated text with placeholders.
     * Placeholders: {0}, {1}, {2}, etc.
     */
    public String get(String key, Object... args) {
        String template = get(key);
        // Replacement runs in order, so text inserted for {0} that itself contains "{1}" is
        // replaced by the next argument too. A null argument becomes "null".
        for (int i = 0; i < args.length; i++) {
            template = template.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return template;
    }

    /**
     * Get translated text with named placeholders.
     * Placeholders: {name}, {level}, etc.
     */
    public String get(String key, Map<String, Object> placeholders) {
        String template = get(key);
        // Replacement follows the map's iteration order, so one value containing another
        // placeholder may or may not be expanded.
        for (Map.Entry<String, Object> entry : placeholders.entrySet()) {
            template = template.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return template;
    }

    /**
     * Get translated text for a SPECIFIC language, with fallbacks.
     * Priority: Requested language → first regional variant of a short code →
     * server language → en-US → any language → key itself.
     */
    public String getForLanguage(String key, String language) {
        Map<String, Map<String, String>> translations = this.texts.translations();

        Map<String, String> langMap = translations.get(language);
        if (langMap != null) {
            String value = langMap.get(key);
            if (value != null) return value;
        }

        // A short code such as "de" takes the first "de-" variant in HashMap order, which is not a
        // fixed choice. The search stops at that variant even if it lacks the key.
        if (language != null && !language.contains("-")) {
            for (String fullLang : translations.keySet()) {
                if (fullLang.startsWith(language + "-")) {
                    Map<String, String> fullLangMap = translations.get(fullLang);
                    if (fullLangMap != null) {
                        String value = fullLangMap.get(key);
                        if (value != null) return value;
                    }
                    break;
                }
            }
        }

        if (!this.currentLanguage.equals(language)) {
            Map<String, String> currentLang = translations.get(this.currentLanguage);
            if (currentLang != null) {
                String value = currentLang.get(key);
                if (value != null) return value;
            }
        }

        Map<String, String> fallbackLang = translations.get("en-US");
        if (fallbackLang != null) {
            String value = fallbackLang.get(key);
            if (value != null) return value;
        }

        String other = anyLanguage(translations, key, language);
        return other != null ? other : key;
    }

    public boolean has(String key) {
        String lang = KsLang.getCurrentLanguage();
        if (lang == null) lang = currentLanguage;

        Map<String, Map<String, String>> translations = this.texts.translations();
        Map<String, String> langMap = translations.get(lang);
        if (langMap != null && langMap.containsKey(key)) return true;

        Map<String, String> fallbackLang = translations.get("en-US");
        if (fallbackLang != null && fallbackLang.containsKey(key)) return true;

        return anyLanguage(translations, key, lang) != null;
    }

    public String getCurrentLanguage() { return this.currentLanguage; }

    public String getShortLanguage() {
        String lang = KsLang.getCurrentLanguage();
        if (lang != null) {
            return lang.contains("-") ? lang.split("-")[0] : lang;
        }
        return this.shortLanguage;
    }

    public int getTranslationCount(String language) {
        Map<String, String> langMap = this.texts.translations().get(language);
        return langMap != null ? langMap.size() : 0;
    }

    /** Add a custom translation at runtime. Persisted to custom_{lang}.json. */
    public synchronized void setCustomTranslation(String language, String key, String value) {
        Path folder = this.localizationFolder;
        if (folder == null) {
            // Without a folder, which is the case before the first load, the change is only in
            // memory and the admin map stays as it was.
            edit(language, live -> live.put(key, value), null);
            LOGGER.warning("[Quests] Cannot save custom translation: localizationFolder not set");
            return;
        }

        Path customFile = folder.resolve("custom_" + language + ".json");
        // An unreadable or corrupt file gives null here, and the file is then left as it is while
        // the change stays in memory only.
        Map<String, String> customMap = loadOrCreateCustomMap(customFile);
        if (customMap != null) {
            customMap.put(key, value);
            saveCustomFile(customFile, customMap);
        }

        // The admin map is replaced with the whole file content, not just this key; with no
        // readable file it stays as it was.
        edit(language, live -> live.put(key, value), customMap);
    }

    /**
     * Remove custom translations matching a prefix.
     *
     * @param keyPrefix Prefix pattern (e.g., "ui.quests.")
     */
    public synchronized void removeCustomTranslations(String keyPrefix) {
        Path folder = this.localizationFolder;

        for (String language : getAvailableLanguages()) {
            Map<String, String> customMap = null;

            if (folder != null) {
                Path customFile = folder.resolve("custom_" + language + ".json");
                if (Files.exists(customFile)) {
                    customMap = loadOrCreateCustomMap(customFile);
                    // Only an existing file is read, filtered and rewritten, so no new custom file
                    // is created here.
                    if (customMap != null) {
                        customMap.entrySet().removeIf(e -> e.getKey().startsWith(keyPrefix));
                        saveCustomFile(customFile, customMap);
                    }
                }
            }

            // Live removal also drops base values under the prefix, and they return only on the
            // next load. A language without a map gets no live change, and only its admin copy is
            // updated.
            java.util.function.Consumer<Map<String, String>> change =
                    this.texts.translations().containsKey(language)
                            ? live -> live.entrySet().removeIf(e -> e.getKey().startsWith(keyPrefix))
                            : null;
            edit(language, change, customMap);
        }
    }

    public List<String> getAvailableLanguages() {
        return languagesOf(this.texts.translations());
    }

    private static List<String> languagesOf(Map<String, Map<String, String>> translations) {
        List<String> langs = new ArrayList<>(translations.keySet());
        langs.remove("en-US");
        langs.sort(String::compareTo);
        langs.addFirst("en-US");
        return langs;
    }

    // ---- Snapshot writes: copy-on-(write+publish), never mutate a snapshot ----

    /**
     * Publish a new snapshot with {@code language}'s map replaced by a fresh
     * copy with {@code change} applied, and (when given) the admin custom file
     * map set for the language. The previous snapshot is never mutated, so
     * concurrent readers see it whole until the single volatile swap.
     */
    private synchronized void edit(String language,
                                   java.util.function.Consumer<Map<String, String>> change,
                                   Map<String, String> adminFile) {
        // Callers that are synchronized already hold this lock, and it is reentrant. It also
        // orders edits against load. With a null change, only the admin map is replaced.
        Texts t = this.texts;
        Map<String, Map<String, String>> translations = t.translations();
        if (change != null) {
            // The copy keeps the published snapshot unchanged. A language without a map starts
            // empty.
            Map<String, String> live = new HashMap<>(translations.getOrDefault(language, Map.of()));
            change.accept(live);
            translations = with(translations, language, live);
        }
        Map<String, Map<String, String>> admin = adminFile != null
                ? with(t.adminCustom(), language, adminFile) : t.adminCustom();
        // bundled is carried over untouched, and only load replaces it.
        this.texts = new Texts(translations, t.bundled(), admin);
    }

    private static Map<String, Map<String, String>> with(Map<String, Map<String, String>> byLanguage,
                                                         String language, Map<String, String> texts) {
        Map<String, Map<String, String>> out = new HashMap<>(byLanguage);
        // The inner map is copied and wrapped so a published snapshot cannot be changed through
        // it.
        out.put(language, Collections.unmodifiableMap(new HashMap<>(texts)));
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, Map<String, String>> frozen(Map<String, Map<String, String>> byLanguage) {
        Map<String, Map<String, String>> out = new HashMap<>();
        // Every inner map is copied and wrapped, so later changes to the Building maps do not
        // reach the snapshot.
        byLanguage.forEach((lang, m) -> out.put(lang, Collections.unmodifiableMap(new HashMap<>(m))));
        return Collections.unmodifiableMap(out);
    }

    private Map<String, String> loadOrCreateCustomMap(Path customFile) {
        if (Files.exists(customFile)) {
            try {
                String content = new String(Files.readAllBytes(customFile), StandardCharsets.UTF_8);
                java.lang.reflect.Type mapType = new TypeToken<Map<String, String>>(){}.getType();
                Map<String, String> map = GSON.fromJson(content, mapType);
                // LinkedHashMap keeps the file's key order when the map is written back.
                if (map != null) return new LinkedHashMap<>(map);
            } catch (Exception e) {
                LOGGER.warning("[Quests] Failed to read custom file: " + e.getMessage());
                return null;
            }
        }
        return new LinkedHashMap<>();
    }

    private void saveCustomFile(Path customFile, Map<String, String> map) {
        try {
            writeJsonAtomic(customFile, map);
        } catch (IOException e) {
            LOGGER.warning("[Quests] Failed to save custom file " + customFile + ": " + e.getMessage());
        }
    }

    /** Crash-safe write of a translation map. */
    private static void writeJsonAtomic(Path file, Map<String, String> map) throws IOException {
        Gson prettyGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        com.draterel.quests.service.AtomicFiles.write(file, prettyGson.toJson(map));
    }

    // ============================================================================
    // LOCALIZATION EDITOR HELPERS
    // ============================================================================

    /**
     * The exact translation of one language, or null — NO fallback and NO
     * cross-language rescue (unlike {@link #get}).
     */
    public String getExact(String language, String key) {
        // The version key is stored in every base map but is never returned here.
        if (language == null || key == null || VERSION_KEY.equals(key)) return null;
        Map<String, String> langMap = this.texts.translations().get(language);
        return langMap != null ? langMap.get(key) : null;
    }

    /** The shipped bundled value of a key, or null when there is none. */
    public String getBundled(String language, String key) {
        Map<String, String> langMap = this.texts.bundled().get(language);
        return langMap != null ? langMap.get(key) : null;
    }

    /** The admin's own live custom_*.json content — to flag overrides and seed the draft. */
    public String getAdminCustom(String language, String key) {
        Map<String, String> langMap = this.texts.adminCustom().get(language);
        return langMap != null ? langMap.get(key) : null;
    }

    /** All loaded keys starting with {@code prefix}, deduplicated, sorted. */
    public java.util.Set<String> keysWithPrefix(String prefix) {
        // TreeSet both removes duplicates across languages and sorts the keys.
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        for (Map<String, String> langMap : this.texts.translations().values()) {
            for (String k : langMap.keySet()) {
                if (k.startsWith(prefix)) out.add(k);
            }
        }
        return out;
    }

    /** The admin's custom override file for a language (may not exist yet). */
    public Path customFile(String language) {
        return this.localizationFolder != null
                ? this.localizationFolder.resolve("custom_" + language + ".json") : null;
    }

    /**
     * Write admin edits to the custom_{lang}.json overrides and apply them live.
     *
     * <p>Only {@code localization/custom_<valid-lang>.json} is ever written;
     * an invalid language code aborts with an {@link IOException}.
     *
     * @param edits language → (key → value); a null value REMOVES the override (e.g. "Reset to default")
     */
    public synchronized List<Path> writeCustomEdits(Map<String, Map<String, String>> edits) throws IOException {
        List<Path> written = new ArrayList<>();
        if (edits == null || edits.isEmpty()) return written;
        // Checked before the loop, so an empty batch succeeds even before the first load.
        if (this.localizationFolder == null) {
            throw new IOException("localization folder not loaded");
        }

        for (Map.Entry<String, Map<String, String>> byLang : edits.entrySet()) {
            String language = byLang.getKey();
            // Only letters, digits and one hyphen pass, e.g. "de-DE" or "zh-Hant", so the file
            // name cannot leave the localization folder. Codes are checked inside the loop, so
            // languages handled before an invalid one are already written and live when it throws.
            if (language == null || !language.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) {
                throw new IOException("invalid language code: " + language);
            }
            Path file = customFile(language);
            // The file is read fresh from disk, so edits merge into its current content rather
            // than into the snapshot.
            Map<String, String> fileMap = loadOrCreateCustomMap(file);
            if (fileMap == null) throw new IOException("cannot read custom file: " + file);
            for (Map.Entry<String, String> e : byLang.getValue().entrySet()) {
                if (e.getValue() == null) {
                    fileMap.remove(e.getKey());
                } else {
                    fileMap.put(e.getKey(), e.getValue());
                }
            }
            writeJsonAtomic(file, fileMap);
            written.add(file);

            // Apply to the live snapshot in one swap for the whole batch;
            // a removed override resets to the bundled value, if any.
            Map<String, String> changes = byLang.getValue();
            // This is one edit per language for the whole batch. A null value restores the bundled
            // base value. When there is none, the key is dropped so lookups fall through to the
            // other languages.
            edit(language, live -> {
                for (Map.Entry<String, String> e : changes.entrySet()) {
                    if (e.getValue() != null) {
                        live.put(e.getKey(), e.getValue());
                        continue;
                    }
                    String shipped = getBundled(language, e.getKey());
                    if (shipped != null) {
                        live.put(e.getKey(), shipped);
                    } else {
                        live.remove(e.getKey());
                    }
                }
            }, fileMap);
        }
        return written;
    }

    /** The loaded localization/ folder, or null before the first load. */
    public Path getLocalizationFolder() {
        return this.localizationFolder;
    }

    /** Re-load all localization data (e.g. after an update). */
    public void reload(Path dataFolder) {
        // Keeps the server language set by the last load.
        load(this.currentLanguage, dataFolder);
    }
}
