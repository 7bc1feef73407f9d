/*
 * Adapts the running quest plugin to the admin content interface. captureLive snapshots settings,
 * quests, chapters, the daily and weekly pools and NPC profiles into a ContentState while holding
 * the plugin's monitor, and tags each quest and chapter with where it came from. Profile saves and
 * deletes, translation reads, live reload and post-commit hooks go to plugin services fetched on
 * each call, so a missing profile service yields an error key rather than an exception. Game-data
 * lookups go through an inner class that caches id sets for a minute and answers most existence
 * checks with true when the integration throws.
 */
package com.draterel.quests.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.data.GameDataProvider;
import com.draterel.core.lootbag.LootbagService;
import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.api.QuestAPI;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.citizen.ProfileSaveResult;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.QuestServerStats;
import com.draterel.quests.integration.AchievementIntegration;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.ui.qadmin.settings.SettingsCheck;
import com.draterel.quests.ui.qprofile.ProfileAdminCheck;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Live {@link ContentContext} backed by the running {@link QuestPlugin}.
 * Live collections are deep-copied under the {@link QuestPlugin} monitor;
 * collaborators are looked up at call time.
 */
final class LiveContentContext implements ContentContext {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    private final QuestPlugin plugin;
    /**
     * One shared instance, so its cached id sets live as long as this context.
     */
    private final LiveLookup lookup = new LiveLookup();
    private final TranslationSource translations = new I18nSource();

    LiveContentContext(QuestPlugin plugin) {
        this.plugin = plugin;
        // Runs on every construction, registering the checks under the tab names "settings" and
        // "profiles" each time a context is made.
        registerTabChecks();
    }

    /**
     * Registers the built-in checks for the settings and profiles tabs.
     */
    private static void registerTabChecks() {
        // The settings check compares the baseline draft's settings with the working draft's
        // settings, in an environment derived from the same draft.
        AdminChecks.register("settings", d -> SettingsCheck.issues(
                d.base().settings, d.work().settings, SettingsCheck.envFor(d)));
        AdminChecks.register("profiles", ProfileAdminCheck::issues);
    }

    @Override
    public Path dataFolder() {
        return plugin.getQuestConfig().getDataFolder();
    }

    @Override
    public ContentState captureLive() {
        // Holding the plugin monitor for the whole capture keeps all copies from one moment for
        // any code that also synchronizes on the plugin.
        synchronized (plugin) {
            QuestConfig config = plugin.getQuestConfig();
            ContentState s = new ContentState();
            s.settings = DraftDiff.copyOf(config.getConfigData(), QuestConfig.ConfigData.class);
            // Iterates over a copy of the live list; entries without an id are skipped because the
            // id keys the source map.
            for (QuestDefinition q : new ArrayList<>(config.getQuestDefinitions())) {
                if (q != null && q.getId() != null) {
                    s.quests.add(DraftDiff.copyOf(q, QuestDefinition.class));
                    s.questSources.put(q.getId(), questSource(config, q));
                }
            }
            for (Chapter c : new ArrayList<>(config.getChapters())) {
                if (c != null && c.getId() != null) {
                    s.chapters.add(DraftDiff.copyOf(c, Chapter.class));
                    s.chapterSources.put(c.getId(), chapterSource(config, c));
                }
            }
            // The boolean picks the pool: true reads the daily pool, false the weekly one.
            s.daily = pool(config, true);
            s.weekly = pool(config, false);
            QuestNPCProfileService profiles = plugin.getProfileService();
            if (profiles != null) {
                for (Map.Entry<String, QuestNPCProfile> e : profiles.getAllProfiles().entrySet()) {
                    // Deep copy so the loaded tree is an independent baseline.
                    s.profiles.put(e.getKey(), ProfileFiles.copy(e.getValue()));
                }
            }
            s.normalize();
            return s;
        }
    }

    @Override
    public ClassLoader jarResources() {
        return QuestConfig.class.getClassLoader();
    }

    /**
     * Checks run in a fixed order, so a quest that is both a base story quest and a base quest is
     * tagged BASE_STORY. A pack quest is one with a source file that is not base, and anything
     * else is CUSTOM with overridden forced to false.
     */
    private static QuestSource questSource(QuestConfig config, QuestDefinition q) {
        String id = q.getId();
        boolean overridden = config.isQuestOverridden(id);
        if (config.isBaseStoryQuest(id)) return new QuestSource(QuestSource.Type.BASE_STORY, null, overridden);
        if (config.isBaseQuest(id)) return new QuestSource(QuestSource.Type.BASE, null, overridden);
        if (q.getSourceFile() != null) return new QuestSource(QuestSource.Type.PACK, q.getSourceFile(), overridden);
        return new QuestSource(QuestSource.Type.CUSTOM, null, false);
    }

    /**
     * Same order as questSource, minus the story case: base first, then pack by source file, else
     * CUSTOM with overridden false.
     */
    private static QuestSource chapterSource(QuestConfig config, Chapter c) {
        boolean overridden = config.isChapterOverridden(c.getId());
        if (config.isBaseChapter(c.getId())) return new QuestSource(QuestSource.Type.BASE, null, overridden);
        if (c.getSourceFile() != null) return new QuestSource(QuestSource.Type.PACK, c.getSourceFile(), overridden);
        return new QuestSource(QuestSource.Type.CUSTOM, null, false);
    }

    /**
     * Each listed id gets its configured weight for that pool. The PoolDraft constructor then
     * drops null and repeated ids, so ["a","a"] becomes one entry "a".
     */
    private static PoolDraft pool(QuestConfig config, boolean daily) {
        List<String> ids = new ArrayList<>(daily ? config.getDailyQuestPool() : config.getWeeklyQuestPool());
        Map<String, Integer> weights = new LinkedHashMap<>();
        for (String id : ids) weights.put(id, config.getPoolWeight(id, daily));
        return new PoolDraft(daily ? PoolDraft.DAILY : PoolDraft.WEEKLY, ids, weights);
    }

    @Override
    public TranslationSource translations() {
        return translations;
    }

    @Override
    public void reloadTranslations() {
        QuestConfig config = plugin.getQuestConfig();
        // Reloads the configured language from the data folder, so edits to translation files
        // there show up without a full reload.
        QuestI18n.getInstance().load(config.getLanguage(), config.getDataFolder());
    }

    @Override
    public ContentLookup lookup() {
        return lookup;
    }

    @Override
    public Path profileFile(String citizenId) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        // Null when the profile service is not loaded.
        return profiles != null ? profiles.profilePath(citizenId) : null;
    }

    @Override
    public String saveProfile(QuestNPCProfile profile, PlayerRef editor) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        // Returns null on success and an i18n error key on failure, matching deleteProfile.
        if (profiles == null) return "qadmin.content.commit.no_profiles";
        ProfileSaveResult r = profiles.save(profile, editor);
        return r.ok() ? null : r.errorKey();
    }

    @Override
    public String deleteProfile(String citizenId, PlayerRef editor) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        if (profiles == null) return "qadmin.content.commit.no_profiles";
        ProfileSaveResult r = profiles.delete(citizenId, editor);
        return r.ok() ? null : r.errorKey();
    }

    @Override
    public void reloadLive() {
        // Applies the saved files to the live game through the plugin's full reload and logs the
        // summary it returns.
        String summary = plugin.reloadAll();
        LOGGER.info("Quest admin save applied: " + summary);
    }

    @Override
    public List<ContentContext.DialogUse> coreDialogUses() {
        // Never fatal: a missing or broken Core class yields no dialog uses.
        try {
            // LinkageError is caught as well as RuntimeException, because a missing Core class
            // fails at link time, not with an exception.
            return CoreDialogScan.scan();
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Core dialogs not readable: " + e);
            return List.of();
        }
    }

    @Override
    public References.PlayerCounts playerCounts(String questId) {
        // Host provider first; a non-null figure from it wins.
        AdminContentHooks.PlayerCountProvider provider = AdminContentHooks.playerCountProvider();
        // A provider that throws or returns null falls through to the server stats below.
        if (provider != null) {
            try {
                References.PlayerCounts c = provider.count(questId);
                if (c != null) return c;
            } catch (RuntimeException e) {
                LOGGER.fine("Player count provider failed: " + e);
            }
        }
        // Built-in fallback: cumulative server stats.
        QuestServerStats stats = plugin.getServerStats();
        QuestServerStats.QuestStat s = stats != null ? stats.getStatForQuest(questId) : null;
        if (s == null) return References.PlayerCounts.NONE;
        // Active players are estimated from cumulative counters: started 10, completed 6,
        // abandoned 3 gives 1. The result is clamped at 0, so 5, 4 and 3 gives 0, not -2.
        int active = Math.max(0, s.getTimesStarted() - s.getTimesCompleted() - s.getTimesAbandoned());
        return new References.PlayerCounts(active, s.getTimesCompleted(), false);
    }

    @Override
    public Map<String, List<String>> globalTriggerQuests() {
        // Keyed by trigger id in trigger order; a later trigger with the same id replaces the
        // earlier entry.
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<QuestTrigger> triggers = plugin.getQuestConfig().getTriggers();
        if (triggers == null) return out;
        int n = 0;
        for (QuestTrigger t : triggers) {
            if (t == null) continue;
            List<String> quests = new ArrayList<>();
            if (t.getStartsQuest() != null) quests.add(t.getStartsQuest());
            if (t.getQuestId() != null) quests.add(t.getQuestId());
            String co = t.getCompletesObjective(); // "questId:objectiveId"
            // Keeps the text before the first colon, so "q1:o2" adds "q1"; a value without a colon
            // adds nothing.
            if (co != null && co.contains(":")) quests.add(co.substring(0, co.indexOf(':')));
            // Unnamed triggers get "trigger_" plus their index among the non-null triggers, since
            // n is not advanced for null entries.
            out.put(t.getId() != null ? t.getId() : "trigger_" + n, quests);
            n++;
        }
        return out;
    }

    @Override
    public void afterCommit(Map<String, String> renamedQuests, List<String> deletedQuests, String adminName) {
        // Forwards renames, deletions and the admin's name to the registered save listeners.
        AdminContentHooks.fireSaved(renamedQuests, deletedQuests, adminName);
    }

    /**
     * Every method asks the QuestI18n singleton at call time, so a language reload is visible at
     * once.
     */
    private static final class I18nSource implements TranslationSource {
        @Override
        public List<String> languages() {
            return QuestI18n.getInstance().getAvailableLanguages();
        }

        @Override
        public String exact(String language, String key) {
            return QuestI18n.getInstance().getExact(language, key);
        }

        @Override
        public String custom(String language, String key) {
            return QuestI18n.getInstance().getAdminCustom(language, key);
        }

        @Override
        public String bundled(String language, String key) {
            return QuestI18n.getInstance().getBundled(language, key);
        }

        @Override
        public String fallback(String language, String key) {
            QuestI18n i18n = QuestI18n.getInstance();
            // Looks in the server's current language first, then in "en-US"; null only when both
            // lack the key.
            String v = i18n.getExact(i18n.getCurrentLanguage(), key);
            return v != null ? v : i18n.getExact("en-US", key);
        }

        @Override
        public Set<String> keysWithPrefix(String prefix) {
            return QuestI18n.getInstance().keysWithPrefix(prefix);
        }
    }

    /**
     * Game-data lookups; the id sets are cached per slot for
     * {@link #SET_TTL_MILLIS}.
     */
    private final class LiveLookup implements ContentLookup {
        /** Refresh interval for the cached id sets. */
        private static final long SET_TTL_MILLIS = 60_000L;

        // 0=group, 1=block, 2=npcGroup, 3=npcRole
        private final Set<String>[] sets = new Set[4];
        /**
         * Starts at zero and sets starts null, so the first call for each slot always loads.
         */
        private final long[] loadedAt = new long[4];

        @Override
        public boolean itemExists(String itemId) {
            try {
                // On a missing or failing shop integration the item counts as existing, so checks
                // do not flag valid content.
                return ShopText.exists(itemId);
            } catch (LinkageError | RuntimeException e) {
                return true;
            }
        }

        @Override
        public boolean lootbagExists(String lootbagId) {
            try {
                return LootbagService.exists(lootbagId);
            } catch (LinkageError | RuntimeException e) {
                return true;
            }
        }

        @Override
        public Boolean achievementExists(String achievementId) {
            AchievementIntegration integration = plugin.getAchievementIntegration();
            // Null means the answer is unknown because the integration is absent. An exception
            // counts as existing, as in the other checks.
            if (integration == null || !integration.isAvailable()) return null;
            try {
                return integration.achievementExists(achievementId);
            } catch (RuntimeException e) {
                return Boolean.TRUE;
            }
        }

        @Override
        public boolean citizenExists(String citizenId) {
            try {
                CitizenService citizens = CitizenService.getInstance();
                // With no citizen service running, every citizen id counts as existing.
                return citizens == null || citizens.getCitizen(citizenId) != null;
            } catch (LinkageError | RuntimeException e) {
                return true;
            }
        }

        @Override
        public boolean guildsPresent() {
            return QuestAPI.objectiveSourcePresent("guilds");
        }

        @Override
        public boolean levelPluginPresent() {
            try {
                return QuestService.levelPluginAvailable();
            } catch (RuntimeException | LinkageError e) {
                return true;
            }
        }

        @Override
        public boolean xpPluginPresent(String rewardType) {
            return switch (rewardType) {
                case "rpg_xp" -> classPresent("org.zuxaw.plugin.api.RPGLevelingAPI");
                case "endless_xp" -> classPresent("com.airijko.endlessleveling.api.EndlessLevelingAPI");
                case "leveling_xp" -> levelPluginPresent();
                default -> true; // other reward types need no plugin
            };
        }

        @Override
        public Set<String> blockGroups() {
            return cached(0, () -> new HashSet<>(GameDataProvider.getAllBlockGroups()));
        }

        @Override
        public Set<String> blockIds() {
            return cached(1, () -> new HashSet<>(GameDataProvider.getAllBlockIds()));
        }

        @Override
        public Set<String> npcGroups() {
            return cached(2, () -> new HashSet<>(GameDataProvider.getAllNPCGroups()));
        }

        @Override
        public Set<String> npcRoles() {
            return cached(3, () -> new HashSet<>(GameDataProvider.getAllNPCRoleNames()));
        }

        private Set<String> cached(int slot, Supplier<Set<String>> load) {
            long now = System.currentTimeMillis();
            Set<String> value = sets[slot];
            // A set loaded at time 0 is reused up to 59,999 ms later and reloaded at 60,000 ms. A
            // failed load stores its empty set for the same interval.
            if (value != null && now - loadedAt[slot] < SET_TTL_MILLIS) return value;
            try {
                Set<String> raw = load.get();
                raw.remove(null); // Set.copyOf rejects nulls
                // Set.copyOf gives an unmodifiable set, so callers cannot change the cached value.
                value = Set.copyOf(raw);
            } catch (LinkageError | RuntimeException e) {
                value = Set.of(); // unavailable game data yields an empty set
            }
            sets[slot] = value;
            loadedAt[slot] = now;
            return value;
        }

        private boolean classPresent(String name) {
            try {
                // Passing false loads the class without running its static initializers; the
                // plugin's class loader is the one that sees other installed plugins.
                Class.forName(name, false, plugin.getClass().getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        }
    }
}
