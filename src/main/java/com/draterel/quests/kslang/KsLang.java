/*
 * Tracks which language each player's texts should use and makes it visible to quest and core text
 * lookups. init registers one core listener that resolves the changed player's language and
 * forwards it to every listener added through addChangeListener. run sets a thread-local language
 * around a body, so lookups on that thread during the body see it. Player languages come from core
 * when it is reachable and otherwise from QuestI18n's current language. The list of core languages
 * is built lazily from the JDK locales and then kept.
 */
package com.draterel.quests.kslang;

import com.draterel.core.api.CoreAPI;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.qadmin.settings.LanguageNames;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Per-player language context over core's languages. {@link #run} runs a body in a player's
 * language (for QuestI18n through {@link #getCurrentLanguage}, for core texts through
 * {@link I18nContext}); the language lists name codes in their own language.
 */
public final class KsLang {

    private static final Logger LOGGER = Logger.getLogger("Quests");

    /** The language of the innermost {@link #run} on this thread; null outside one. */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    /**
     * Copy-on-write, so listeners can be added while a change is being fanned out without
     * disturbing that iteration.
     */
    private static final List<BiConsumer<UUID, String>> LISTENERS = new CopyOnWriteArrayList<>();

    /** The one listener handed to core, which fans out to {@link #LISTENERS}. */
    private static CoreAPI.LanguageChangeListener coreListener;

    /** Languages core supports, found once by asking core about the JDK's regional locales. */
    private static volatile Map<String, String> known;

    private KsLang() {}

    /** Hooks the context up to core's language changes. Never throws, so setup carries on. */
    public static synchronized void init(JavaPlugin plugin, String modId, String displayName) {
        // Synchronized and guarded, so repeated init calls register at most one listener with
        // core.
        if (coreListener != null) return;
        CoreAPI.LanguageChangeListener l = (playerRef, playerId) -> {
            // The language is resolved once per change and the same value goes to every listener;
            // without a PlayerRef the id is looked up instead.
            String lang = playerRef != null ? getPlayerLanguage(playerRef) : playerLanguage(playerId);
            for (BiConsumer<UUID, String> listener : LISTENERS) {
                try {
                    listener.accept(playerId, lang);
                } catch (RuntimeException e) {
                    // A failing listener is logged and the remaining listeners still get the
                    // change.
                    LOGGER.warning("[" + modId + "] Language change listener failed: " + e);
                }
            }
        };
        try {
            CoreAPI.addLanguageChangeListener(l);
            // Set only after core accepted the listener, so a later init tries again after a
            // failed registration.
            coreListener = l;
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught as well, which covers core classes that cannot be loaded.
            LOGGER.warning("[" + modId + "] " + displayName + " cannot follow language changes: " + e);
        }
    }

    /** Runs {@code body} in the player's language; the previous context is back afterwards. */
    public static void run(PlayerRef playerRef, Runnable body) {
        String lang = getPlayerLanguage(playerRef);
        // Saving and restoring the previous value lets run calls nest: the inner body sees its own
        // language and the outer body gets its language back afterwards.
        String previous = CURRENT.get();
        CURRENT.set(lang);
        try {
            I18nContext.run(lang, body);
        } finally {
            // Outside any run the thread-local is removed rather than set to null, so the thread
            // keeps no entry.
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    /** The language of the current {@link #run}, a full code such as "de-DE"; null outside one. */
    public static String getCurrentLanguage() {
        return CURRENT.get();
    }

    /** The player's chosen language, else the default player language, else the server's. */
    public static String getPlayerLanguage(PlayerRef playerRef) {
        return playerLanguage(playerRef != null ? playerRef.getUuid() : null);
    }

    /** The languages the quest texts exist in: code to native name, en-US first. */
    public static Map<String, String> getSupportedLanguages() {
        Map<String, String> out = new LinkedHashMap<>();
        // Order follows QuestI18n's list and is kept by the LinkedHashMap; names come from
        // LanguageNames.
        for (String code : QuestI18n.getInstance().getAvailableLanguages()) out.put(code, LanguageNames.of(code));
        return out;
    }

    /** The languages core supports: code to native name, sorted by code. */
    public static Map<String, String> getKnownLanguages() {
        // Read once into a local so the null check and the return see the same map. Two threads
        // may both build it, which yields equal maps.
        Map<String, String> k = known;
        if (k == null) {
            Map<String, String> out = new TreeMap<>();
            try {
                for (Locale l : Locale.getAvailableLocales()) {
                    // Only plain language-region locales such as de-DE are checked; bare languages
                    // and locales with a variant or script are skipped.
                    if (l.getCountry().isEmpty() || !l.getVariant().isEmpty() || !l.getScript().isEmpty()) continue;
                    String code = l.toLanguageTag();
                    if (KsLanguage.isSupported(code)) out.put(code, KsLanguage.nativeName(code));
                }
            } catch (RuntimeException | LinkageError e) {
                // Without core only the quest languages are known (see getSupportedLanguages).
            }
            // Stored even when core was unreachable, so later calls return the same, possibly
            // empty, map without trying again.
            known = k = Collections.unmodifiableMap(out);
        }
        return k;
    }

    /** Called with the player's id and new language whenever core reports a language change. */
    public static void addChangeListener(BiConsumer<UUID, String> listener) {
        LISTENERS.add(listener);
    }

    private static String playerLanguage(UUID playerId) {
        String lang = null;
        try {
            lang = playerId != null ? KsLanguage.getPlayerLanguage(playerId) : KsLanguage.getDefaultPlayerLanguage();
        } catch (RuntimeException | LinkageError e) {
            // Core unreachable: the server language below.
        }
        // A null id asks core for the default player language. A null or blank answer, or a
        // failing core call, ends at QuestI18n's current language.
        return lang != null && !lang.isBlank() ? lang : QuestI18n.getInstance().getCurrentLanguage();
    }
}
