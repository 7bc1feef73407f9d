package com.draterel.quests;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.ChatMessage;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.tracking.TrackingService;
import com.draterel.quests.admin.AdminContentHooks;
import com.draterel.quests.api.QuestAPI;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.citizen.QuestCitizenListener;
import com.draterel.quests.citizen.QuestDialogConditionProvider;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.citizen.QuestProximityWhisper;
import com.draterel.quests.commands.QuestAdminCommand;
import com.draterel.quests.commands.QuestCommand;
import com.draterel.quests.commands.QuestSettingsCommand;
import com.draterel.quests.config.CurrencyHelper;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestServerStats;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.hud.QuestProximityToastManager;
import com.draterel.quests.hud.QuestTrackerHud;
import com.draterel.quests.hud.QuestTrackerManager;
import com.draterel.quests.integration.AchievementIntegration;
import com.draterel.quests.integration.CoreDialogHooks;
import com.draterel.quests.interaction.OpenQuestBookInteraction;
import com.draterel.quests.interaction.QuestNPCInteraction;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.notification.QuestNotificationService;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.service.QuestDataManager;
import com.draterel.quests.service.QuestItemService;
import com.draterel.quests.service.QuestResetScheduler;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.service.players.PlayerAdminService;
import com.draterel.quests.service.stats.QuestStatsService;
import com.draterel.quests.settings.QuestKsSettings;
import com.draterel.quests.systems.QuestNPCInteractionSystem;
import com.draterel.quests.tracking.InventoryChangeTrackerSystem;
import com.draterel.quests.tracking.QuestObjectiveTracker;
import com.draterel.quests.tracking.QuestTrackingListener;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.trigger.QuestTriggerManager;
import com.draterel.quests.ui.NpcProfileEditorPage;
import com.draterel.quests.ui.QuestAdminPage;
import com.draterel.quests.uikit.KsUiKit;
import com.draterel.quests.webeditor.QuestConfigProvider;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * QuestBook plugin for Hytale.
 *
 * Quests with daily/weekly pools, scheduled and lazy resets, login streaks
 * and a quest book item.
 */
public class QuestPlugin extends JavaPlugin {

    private static final Logger LOGGER = Logger.getLogger("DrateRel QuestBook");
    private static final String MENU_ID = "questbook";
    private static final String MOD_ID = "quests";

    private static QuestPlugin instance;

    // Services
    private QuestConfig config;
    private QuestService questService;
    private QuestDataManager dataManager;
    private QuestResetScheduler resetScheduler;
    private QuestItemService itemService;
    private QuestObjectiveTracker objectiveTracker;
    private AchievementIntegration achievementIntegration;
    private QuestTrackerManager questTrackerManager;
    private FactsDatabase factsDatabase;
    private QuestTriggerManager triggerManager;
    private ChapterManager chapterManager;
    private QuestNotificationService notificationService;
    private QuestNPCProfileService profileService;
    private QuestProximityWhisper proximityWhisper;
    private QuestCitizenListener questCitizenListener;
    private QuestDialogConditionProvider questConditionProvider;
    private QuestServerStats serverStats;
    private QuestStatsService statsService;
    private PlayerAdminService playerAdminService;
    /**
     * Kept as a final field so that shutdown removes the very instance that setup added. The null
     * check keeps the callback a no-op while playerAdminService is unset.
     */
    private final AdminContentHooks.SaveListener adminSaveListener = (renamed, deleted, admin) -> {
        if (playerAdminService != null) playerAdminService.onContentSaved(renamed, deleted, admin);
    };
    private PacketFilter commandPacketFilter;
    /**
     * Kept so shutdown can remove the same listener instance from Core.
     */
    private CoreAPI.LanguageChangeListener coreLanguageListener;
    private ScheduledExecutorService scheduler;

    // Track registered players
    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Holder<EntityStore>> playerHolders = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> playerRefs = new ConcurrentHashMap<>();

    // Permission initialization flag
    private static volatile boolean permissionsInitialized = false;

    private static final long LEVEL_RECHECK_SECONDS = 30L;
    private static final long QUEUED_OPS_DELAY_MS = 1500L;

    /**
     * Constructor called by plugin loader.
     * NOTE: Do NOT access config or other resources in constructor -
     * setup() and start() are called after construction!
     */
    public QuestPlugin(JavaPluginInit init) {
        super(init);
        instance = this;
    }

    /**
     * Get singleton instance for external access.
     */
    public static QuestPlugin getInstance() {
        // This is set in the constructor, so it is non-null before setup() runs, while the
        // services are still null.
        return instance;
    }

    @Override
    protected void setup() {
        LOGGER.info("Setting up Emberfox QuestBook...");

        // Any failure here is logged and setup ends early. Fields assigned after the failing step
        // stay null, and start() then meets them inside its own catch.
        try {
            // Initialize KsLang (shared translation system)
            KsLang.init(this, MOD_ID, "Quests");
            KsUiKit.register(LOGGER);

            // Load configuration
            config = new QuestConfig(getDataDirectory());
            config.load();
            LOGGER.info("Config loaded: " + config.getQuestDefinitions().size() + " quests, " +
                        config.getDailyQuestPool().size() + " daily pool, " + config.getWeeklyQuestPool().size() + " weekly pool");

            CurrencyHelper.init(config);

            // Initialize data manager
            dataManager = new QuestDataManager(config.getDataFolder());

            // Initialize quest service
            questService = new QuestService(this, config, dataManager);

            // Initialize facts database
            factsDatabase = new FactsDatabase();
            questService.setFactsDatabase(factsDatabase);
            factsDatabase.setPlayerFactListener(this::syncFactsToData);
            if (CoreAPI.isDebug()) LOGGER.info("Facts Database initialized");

            // Initialize notification service
            notificationService = new QuestNotificationService(this);
            questService.setNotificationService(notificationService);
            if (CoreAPI.isDebug()) LOGGER.info("Notification Service initialized");

            // Initialize trigger manager and register triggers
            triggerManager = new QuestTriggerManager(this, factsDatabase);
            // A missing or empty trigger list is skipped. Triggers derived from quest definitions
            // are still registered below.
            if (config.getTriggers() != null && !config.getTriggers().isEmpty()) {
                triggerManager.registerTriggers(config.getTriggers());
            }
            // Also register triggers from quest definitions (automatic integration)
            triggerManager.registerQuestDefinitionTriggers(config.getQuestDefinitions());
            LOGGER.info("Trigger Manager initialized with " + triggerManager.getTriggerCount() + " triggers");

            // Initialize chapter manager
            chapterManager = new ChapterManager(this, factsDatabase);
            // A null or empty chapter list leaves the chapter manager empty.
            if (config.getChapters() != null && !config.getChapters().isEmpty()) {
                chapterManager.registerChapters(config.getChapters());
            }
            LOGGER.info("Chapter Manager initialized with " + chapterManager.getChapterCount() + " chapters");

            // Load server stats
            Path statsFile = getDataDirectory().resolve("server_stats.json");
            serverStats = QuestServerStats.load(statsFile);
            if (CoreAPI.isDebug()) LOGGER.info("Server stats loaded");

            // Admin player-management backend
            playerAdminService = new PlayerAdminService(this);
            playerAdminService.init();

            // Server-wide quest statistics
            statsService = new QuestStatsService(this);

            // Added only after playerAdminService exists, so content saves reach it from the first
            // call.
            AdminContentHooks.addSaveListener(adminSaveListener);
            // Feed the editors' player counts from the admin index
            AdminContentHooks.setPlayerCountProvider(playerAdminService::playerCounts);

            // == Objective tracking ==
            objectiveTracker = new QuestObjectiveTracker(questService);

            // == Scheduler setup ==
            resetScheduler = new QuestResetScheduler(this, config, questService);

            // == QuestBook item ==
            itemService = new QuestItemService(config);

            // == Commands ==
            getCommandRegistry().registerCommand(new QuestCommand(this));
            getCommandRegistry().registerCommand(new QuestAdminCommand(this));
            getCommandRegistry().registerCommand(new QuestSettingsCommand(this));
            if (CoreAPI.isDebug()) LOGGER.info("Commands registered: /ksquest, /ksquestadmin, /ksquestsettings");

            // == Custom Interactions ==
            getCodecRegistry(Interaction.CODEC).register(
                "open_questbook",
                OpenQuestBookInteraction.class,
                OpenQuestBookInteraction.CODEC
            );
            if (CoreAPI.isDebug()) LOGGER.info("Registered custom interaction: open_questbook");

            // Quest NPC interaction
            getCodecRegistry(Interaction.CODEC).register(
                "quest_npc_interaction",
                QuestNPCInteraction.class,
                QuestNPCInteraction.CODEC
            );
            if (CoreAPI.isDebug()) LOGGER.info("Registered custom interaction: quest_npc_interaction");

            // == Quest tracker HUD ==
            questTrackerManager = new QuestTrackerManager(this);
            if (CoreAPI.isDebug()) LOGGER.info("Quest Tracker HUD Manager initialized");
            // Re-render the HUD whenever a player switches language
            KsLang.addChangeListener((playerId, lang) -> {
                QuestTrackerHud hud = questTrackerManager.getHud(playerId);
                if (hud != null) hud.refresh();
            });

            // Initialize QuestAPI for external plugin integration
            QuestAPI.init(this);
            if (CoreAPI.isDebug()) LOGGER.info("QuestAPI initialized for external plugins");

            LOGGER.info("Emberfox QuestBook setup complete!");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to setup QuestBook", e);
        }
    }

    @Override
    protected void start() {
        if (CoreAPI.isDebug()) LOGGER.info("=== START PHASE ENTERED ===");
        LOGGER.info("Starting Emberfox QuestBook...");

        try {
            // == Achievement plugin integration ==
            if (CoreAPI.isDebug()) LOGGER.info("Initializing Achievement-Plugin integration...");
            achievementIntegration = new AchievementIntegration();
            if (achievementIntegration.initialize()) {
                achievementIntegration.registerTrackingListener(objectiveTracker);
                if (CoreAPI.isDebug()) LOGGER.info("Achievement-Plugin integration enabled - using shared event tracking");
            } else {
                if (CoreAPI.isDebug()) LOGGER.info("Achievement-Plugin not available - using standalone tracking");
            }

            // == Register event listeners ==
            getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
            getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
            getEventRegistry().registerGlobal(PlayerReadyEvent.class, this::onPlayerReady);
            if (CoreAPI.isDebug()) LOGGER.info("Player events registered");

            // Register AddPlayerToWorldEvent for early permission initialization
            getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, event -> {
                // permissionsInitialized is static, so the two user nodes are probed once per
                // class load, on the first AddPlayerToWorldEvent whose holder has a Player. The
                // flag is set before probing, so a probe that fails is not retried.
                if (!permissionsInitialized) {
                    try {
                        Player p = event.getHolder().getComponent(Player.getComponentType());
                        if (p != null) {
                            permissionsInitialized = true;
                            // Each node is probed in its own try so one failing node does not stop
                            // the other.
                            for (String node : new String[]{"ks.quest.user.use",
                                                             "ks.quest.user.settings"}) {
                                try {
                                    p.getPlayerRef().hasPermission(node, true);
                                } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception ignored) {}
                }
            });

            // Register objective tracker
            objectiveTracker.registerEvents(getEventRegistry());

            // Register tracking systems with Core's TrackingService
            registerTrackingSystems();
            if (CoreAPI.isDebug()) LOGGER.info("Tracking systems registered");

            // Register command execution tracking via inbound packet watcher.
            registerCommandTracking();

            // == Start reset scheduler ==
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "QuestBook-Scheduler");
                t.setDaemon(true);
                return t;
            });

            // The reset scheduler shares the single scheduler thread with auto-save and the join
            // tasks.
            resetScheduler.start(scheduler);
            if (CoreAPI.isDebug()) LOGGER.info("Reset scheduler started (Daily: " + config.getDailyResetTime() +
                        ", Weekly: " + config.getWeeklyResetDay() + ")");

            // == Auto-save task ==
            int saveInterval = config.getSaveIntervalSeconds();
            // The interval must be positive. A zero or negative value makes scheduleAtFixedRate
            // throw, and the outer catch then skips every later step of start().
            scheduler.scheduleAtFixedRate(this::autoSave, saveInterval, saveInterval, TimeUnit.SECONDS);
            if (CoreAPI.isDebug()) LOGGER.info("Auto-save scheduled every " + saveInterval + " seconds");

            // == Periodic re-check of LEVEL objectives ==
            // Re-check every 30s inside each player's world (component access is world-thread-only).
            scheduler.scheduleAtFixedRate(this::recheckLevelObjectives,
                LEVEL_RECHECK_SECONDS, LEVEL_RECHECK_SECONDS, TimeUnit.SECONDS);

            // == Register with Core's mod menu registry ==
            try {
                // openAdmin resolves to the four-argument overload, which opens on the default
                // tab.
                ModMenuRegistry.register(new ModMenuRegistry.ModMenuEntry(
                    MENU_ID, "Quest Admin", "Manage Quests, Pools & Settings",
                    String.valueOf(getManifest().getVersion()),
                    "hytale:scroll_icon", this::openAdmin
                ));
                // Re-render the tracker HUD when Core reports a language change
                coreLanguageListener = (pRef, pId) -> {
                    if (questTrackerManager != null) {
                        QuestTrackerHud hud = questTrackerManager.getHud(pId);
                        if (hud != null) {
                            hud.refresh();
                        }
                    }
                };
                CoreAPI.addLanguageChangeListener(coreLanguageListener);

                // Mod-menu language listener: apply a language change to the live quest config + locale.
                ModMenuRegistry.addLanguageChangeListener(MENU_ID, newLang -> {
                    config.setLanguage(newLang);
                    QuestI18n.getInstance().load(newLang, config.getDataFolder());
                    if (CoreAPI.isDebug()) LOGGER.info("Quest language changed to: " + newLang);
                });

                // Core admin hub: config provider + a reload handler that calls reloadAll().
                ModMenuRegistry.addConfigProvider(QuestConfigProvider.create(this));
                // The literal "quests" equals MOD_ID, and shutdown unregisters by MOD_ID. Keep the
                // two equal or this handler stays registered.
                ModMenuRegistry.addReloadHandler("quests", "Quests", this::reloadAll);
                CoreDialogHooks.registerNpcProfileEditor(this::openNpcProfileEditor);

                if (CoreAPI.isDebug()) LOGGER.info("Registered with Core Admin Menu");
            } catch (Exception e) {
                LOGGER.warning("Could not register with Core Admin Menu: " + e.getMessage());
            }

            // == Register the quest settings with Core's shared settings ==
            try {
                QuestKsSettings.register(this);
            } catch (LinkageError | RuntimeException e) {
                LOGGER.warning("Could not register the quest settings with Core: " + e);
            }

            // == NPC Service Integration ==
            try {
                // Register QuestCitizenListener with CitizenService
                com.draterel.core.citizen.CitizenService citizenService =
                    com.draterel.core.citizen.CitizenService.getInstance();
                if (citizenService != null) {
                    questCitizenListener = new QuestCitizenListener(this);
                    citizenService.addListener(questCitizenListener);
                    if (CoreAPI.isDebug()) LOGGER.info("QuestCitizenListener registered with CitizenService");
                }

                // Register dialog condition provider with DialogService
                com.draterel.core.dialog.DialogService dialogService =
                    com.draterel.core.dialog.DialogService.getInstance();
                if (dialogService != null) {
                    questConditionProvider = new QuestDialogConditionProvider(this);
                    dialogService.addConditionProvider(questConditionProvider);
                    if (CoreAPI.isDebug()) LOGGER.info("QuestDialogConditionProvider registered with DialogService");
                }
            } catch (Exception | LinkageError e) {
                LOGGER.warning("Could not register with Citizen/Dialog services: " + e);
            }

            // == Quest-NPC Profile Service ==
            try {
                profileService = new QuestNPCProfileService(this);
                profileService.loadProfiles(config.getDataFolder());

                // Register profile service as dialog interceptor with CitizenService
                com.draterel.core.citizen.CitizenService citizenService2 =
                    com.draterel.core.citizen.CitizenService.getInstance();
                if (citizenService2 != null) {
                    citizenService2.addDialogInterceptor(profileService);
                    if (CoreAPI.isDebug()) LOGGER.info("QuestNPCProfileService registered as dialog interceptor");
                }

                // Inject profile service into QuestCitizenListener
                if (questCitizenListener != null) {
                    questCitizenListener.setProfileService(profileService);
                    if (CoreAPI.isDebug()) LOGGER.info("ProfileService injected into QuestCitizenListener");
                }
            } catch (Exception e) {
                LOGGER.warning("Could not initialize Quest-NPC Profile Service: " + e.getMessage());
            }

            // == Proximity Whisper System ==
            if (profileService != null) {
                try {
                    proximityWhisper = new QuestProximityWhisper(this, profileService);
                    proximityWhisper.start();
                    if (CoreAPI.isDebug()) LOGGER.info("Proximity Whisper System started");
                } catch (Exception e) {
                    LOGGER.warning("Could not start Proximity Whisper System: " + e.getMessage());
                }
            }

            // == Start zone polling ==
            if (objectiveTracker != null) {
                try {
                    objectiveTracker.startZonePolling();
                } catch (Exception e) {
                    LOGGER.warning("Could not start zone polling: " + e.getMessage());
                }
            }

            // == Register Quest Token Shop with Core ShopService ==
            try {
                com.draterel.core.shop.ShopService shopService = com.draterel.core.shop.ShopService.getInstance();
                if (shopService != null) {
                    shopService.registerCurrency(new com.draterel.quests.shop.QuestTokenCurrencyProvider(this));
                    Path shopConfig = config.getDataFolder().resolve("configs").resolve("quest_token_shop.json");
                    shopService.loadShopWithCustom("quest_token_shop", shopConfig, config.getDataFolder());
                    if (CoreAPI.isDebug()) LOGGER.info("Quest Token Shop registered with Core ShopService");
                }
            } catch (Exception e) {
                LOGGER.warning("Could not register Quest Token Shop: " + e.getMessage());
            }

            // == Showcase support ==
            // NPC page openers and the showcase reset hook. NoClassDefFoundError is
            // not an Exception, so both are guarded for cores without these hooks.
            try {
                CoreAPI.registerNpcPageOpener("showcase_quests", this::openAdmin);
                CoreAPI.registerNpcPageOpener("showcase_questbook",
                    (player, playerRef, ref, store) ->
                        com.draterel.quests.ui.QuestScreens.openBook(player, playerRef, ref, store, null));
            } catch (NoClassDefFoundError | Exception ignored) {
                LOGGER.info("[QuestBook] NpcPageOpener not available, skipping");
            }
            try {
                CoreAPI.registerShowcaseResetHook("Quests", (player, playerRef) -> {
                    // The hook is registered in all modes, but player data is reset only while
                    // showcase mode is on.
                    if (CoreAPI.isShowcaseMode()) questService.resetPlayerData(playerRef.getUuid(), playerRef.getUsername());
                });
            } catch (NoSuchMethodError | NoClassDefFoundError e) {
                LOGGER.fine("[QuestBook] This Core has no showcase reset hooks");
            }

            // == Dialog integration ==
            // Bridge quest data into the dialog engine; guarded in case Core lacks it.
            try {
                CoreDialogHooks.register(this);
            } catch (LinkageError | RuntimeException e) {
                LOGGER.warning("Could not register the dialog hooks with Core: " + e);
            }

            LOGGER.info("Emberfox QuestBook started!");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to start QuestBook", e);
        }
    }

    @Override
    protected void shutdown() {
        LOGGER.info("Shutting down Emberfox QuestBook...");

        // Unregister with Core (all guarded)
        try {
            if (coreLanguageListener != null) {
                CoreAPI.removeLanguageChangeListener(coreLanguageListener);
            }
            coreLanguageListener = null;
            // MENU_ID covers the menu entry and its language listener. MOD_ID covers the reload
            // handler, which was registered under "quests".
            ModMenuRegistry.unregisterAll(MENU_ID);
            ModMenuRegistry.unregisterAll(MOD_ID);
            QuestKsSettings.unregister();
            AdminContentHooks.removeSaveListener(adminSaveListener);
            AdminContentHooks.setPlayerCountProvider(null);
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Core unregistration failed: " + e);
        }
        // Unregister the dialog hooks
        try {
            CoreDialogHooks.unregister();
        } catch (RuntimeException e) {
            LOGGER.fine("Core dialog hook unregistration failed: " + e);
        }
        try {
            com.draterel.core.citizen.CitizenService citizenService =
                com.draterel.core.citizen.CitizenService.getInstance();
            if (citizenService != null) {
                if (questCitizenListener != null) {
                    citizenService.removeListener(questCitizenListener);
                }
                if (profileService != null) {
                    citizenService.removeDialogInterceptor(profileService);
                }
            }
            com.draterel.core.dialog.DialogService dialogService =
                com.draterel.core.dialog.DialogService.getInstance();
            if (dialogService != null && questConditionProvider != null) {
                dialogService.removeConditionProvider(questConditionProvider);
            }
            // Cleared even when the dialog service is gone, so a later start registers a fresh
            // provider.
            questConditionProvider = null;
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Citizen/Dialog unregistration failed: " + e);
        }

        // Stop proximity whisper system
        if (proximityWhisper != null) {
            proximityWhisper.stop();
        }

        // Stop zone polling
        if (objectiveTracker != null) {
            objectiveTracker.stopZonePolling();
        }

        // Deregister the inbound packet watcher
        if (commandPacketFilter != null) {
            PacketAdapters.deregisterInbound(commandPacketFilter);
            commandPacketFilter = null;
        }

        // Stop reset scheduler
        if (resetScheduler != null) {
            resetScheduler.stop();
        }

        // Shutdown scheduler
        if (scheduler != null) {
            // Shutdown waits up to 5 seconds for a running auto-save or reset to finish, then
            // cancels the rest. The final player save below therefore does not run alongside a
            // scheduled write.
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }

        // Save all player data
        for (UUID playerId : onlinePlayers.keySet()) {
            try {
                PlayerQuestData data = questService.getPlayerData(playerId);
                if (data != null) {
                    // Sync facts from FactsDatabase before saving
                    if (factsDatabase != null) {
                        data.setFacts(factsDatabase.getAllPlayerFacts(playerId));
                    }
                    dataManager.savePlayerData(playerId, data);
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to save quest data for " + playerId + ": " + e.getMessage());
            }
        }

        // Save server stats
        if (serverStats != null) {
            serverStats.save(getDataDirectory().resolve("server_stats.json"));
            LOGGER.info("Server stats saved");
        }

        // Flush the admin player-management data
        if (playerAdminService != null) playerAdminService.flush();

        // Cleanup tracker manager
        if (questTrackerManager != null) {
            questTrackerManager.shutdown();
        }

        // Cleanup proximity-toast state
        QuestProximityToastManager.shutdown();

        onlinePlayers.clear();
        playerHolders.clear();
        playerRefs.clear();

        LOGGER.info("Emberfox QuestBook shutdown complete!");
    }

    // ==================== Event Handlers ====================

    private void onPlayerConnect(PlayerConnectEvent event) {
        try {
            PlayerRef playerRef = event.getPlayerRef();
            UUID playerId = playerRef.getUuid();
            Holder<EntityStore> holder = event.getHolder();
            // The holder must carry a Player component. ConcurrentHashMap rejects null values, so
            // a null here throws on put, and the catch below skips the whole join setup.
            Player player = holder.getComponent(Player.getComponentType());

            // Cache player references
            onlinePlayers.put(playerId, player);
            playerHolders.put(playerId, holder);
            playerRefs.put(playerId, playerRef);

            // Mark the join for the proximity toasts
            QuestProximityToastManager.markPlayerJoined(playerId);
            QuestProximityToastManager.preloadAvatars(playerRef);

            if (serverStats != null) {
                serverStats.onPlayerJoined();
            }

            // Apply queued admin operations on the player's world thread shortly after join
            if (playerAdminService != null) {
                playerAdminService.onPlayerJoin(playerId, playerRef.getUsername());
                if (playerAdminService.hasQueued(playerId)) {
                    // Delayed tasks after join, all on the one scheduler thread: first-join
                    // triggers at 500 ms, auto-start sweep at 600 ms, queued admin operations at
                    // 1500 ms, pending rewards and NPC markers at 2000 ms, and the quest book item
                    // after the configured delay.
                    scheduler.schedule(() -> runOnPlayerThread(playerId,
                        playerAdminService::applyQueued), QUEUED_OPS_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }

            // Load or create player data
            PlayerQuestData data = questService.loadOrCreatePlayerData(playerId, playerRef.getUsername());
            // Migrate loaded data for the admin player tool
            if (playerAdminService != null) playerAdminService.migrateOnLoad(data);
            // Apply server-default preferences for a brand-new player
            if (data.isNewPlayer()) {
                data.applyServerDefaults(config.getDefaultShowEmptyState());
            }

            // Check for lazy reset (missed scheduled resets while offline)
            resetScheduler.checkLazyReset(playerId, data);

            // Retry deferred rewards 2s after connect on the player's world thread
            if (data.hasPendingRewards()) {
                scheduler.schedule(() -> {
                    try {
                        Player onlinePlayer = onlinePlayers.get(playerId);
                        // The player is looked up again when the task runs because they may have
                        // left during the delay.
                        if (onlinePlayer == null || onlinePlayer.wasRemoved()) return;
                        World world = onlinePlayer.getWorld();
                        if (world == null) return;
                        world.execute(() -> questService.retryPendingRewards(onlinePlayer));
                    } catch (Exception e) {
                        LOGGER.fine("Failed to retry pending rewards: " + e.getMessage());
                    }
                }, 2, TimeUnit.SECONDS);
            }

            // Give QuestBook item if configured (delayed to ensure player is fully loaded)
            if (config.isQuestItemEnabled() && config.isGiveItemOnJoin()) {
                scheduler.schedule(() -> {
                    try {
                        Player onlinePlayer = onlinePlayers.get(playerId);
                        if (onlinePlayer == null || onlinePlayer.wasRemoved()) return;
                        World world = onlinePlayer.getWorld();
                        if (world == null) return;
                        world.execute(() -> {
                            // Checked again on the world thread because the player can be removed
                            // between queuing and running.
                            if (!onlinePlayer.wasRemoved()) {
                                itemService.giveQuestBookItem(onlinePlayer);
                            }
                        });
                    } catch (Exception e) {
                        LOGGER.fine("Failed to give QuestBook item: " + e.getMessage());
                    }
                }, config.getGiveItemDelay(), TimeUnit.MILLISECONDS);
            }

            // Sync facts from PlayerQuestData to FactsDatabase (for Trigger/Chapter system)
            if (factsDatabase != null && data.getFacts() != null) {
                factsDatabase.setAllPlayerFacts(playerId, data.getFacts());
            }

            // Execute first-join triggers if this is a new player (delayed to ensure player is fully loaded)
            if (triggerManager != null && data.isFirstJoin()) {
                scheduler.schedule(() -> {
                    runOnPlayerThread(playerId, onlinePlayer -> {
                        try {
                            triggerManager.onFirstJoin(onlinePlayer, playerId);
                        } catch (Exception e) {
                            LOGGER.fine("Failed to execute first join triggers: " + e.getMessage());
                        }
                    });
                }, 500, TimeUnit.MILLISECONDS);
            }

            // Sweep auto-start quests shortly after join on the player's world thread
            {
                scheduler.schedule(() -> {
                    runOnPlayerThread(playerId, onlinePlayer -> {
                        try {
                            if (questService != null) questService.sweepAutoStartQuests(onlinePlayer);
                        } catch (Exception e) {
                            LOGGER.fine("auto_start sweep failed at join: " + e.getMessage());
                        }
                    });
                }, 600, TimeUnit.MILLISECONDS);
            }

            // Update NPC quest markers after a short delay (ensure player is fully loaded)
            if (questCitizenListener != null) {
                scheduler.schedule(() -> {
                    runOnPlayerThread(playerId, onlinePlayer -> {
                        try {
                            questCitizenListener.updateMarkersForPlayer(onlinePlayer, true);
                        } catch (Exception e) {
                            LOGGER.fine("Failed to update NPC markers on join: " + e.getMessage());
                        }
                    });
                }, 2000, TimeUnit.MILLISECONDS);
            }

            if (CoreAPI.isDebug()) LOGGER.info("Player connected: " + playerRef.getUsername() +
                        " (Active: " + data.getActiveQuests().size() + ", Streak: " + data.getCurrentStreak() + " days)");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize player quest data", e);
        }
    }

    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            UUID playerId = event.getPlayerRef().getUuid();
            PlayerQuestData data = questService.getPlayerData(playerId);

            // Sync facts from FactsDatabase before saving
            if (data != null && factsDatabase != null) {
                data.setFacts(factsDatabase.getAllPlayerFacts(playerId));
            }

            if (data != null) {
                dataManager.savePlayerData(playerId, data);
            }

            // Hide HUD on disconnect
            questTrackerManager.hideHud(playerId);

            // Update the admin player index for the leaving player
            if (playerAdminService != null) playerAdminService.onPlayerQuit(playerId, data);

            // Clear proximity-toast state for the player
            QuestProximityToastManager.clearPlayer(playerId);

            // Cleanup facts and triggers for disconnected player
            if (factsDatabase != null) {
                factsDatabase.clearPlayerFacts(playerId);
            }
            if (triggerManager != null) {
                triggerManager.onPlayerDisconnect(playerId);
            }

            // Remove from caches
            onlinePlayers.remove(playerId);
            playerHolders.remove(playerId);
            playerRefs.remove(playerId);
            // Unloaded last, after the save and the admin index update, which both still use the
            // loaded data.
            questService.unloadPlayerData(playerId);

            // Clean up zone polling cache
            if (objectiveTracker != null) {
                objectiveTracker.clearPlayerZoneCache(playerId);
            }

            if (CoreAPI.isDebug()) LOGGER.info("Player disconnected: " + event.getPlayerRef().getUsername());

        } catch (Exception e) {
            LOGGER.severe("Failed to cleanup player quest data: " + e.getMessage());
        }
    }

    /**
     * Registers command execution tracking for command-based quest objectives.
     * Watches inbound chat packets starting with "/" and passes the lower-cased
     * command name to the objective tracker on the player's world thread.
     */
    private void registerCommandTracking() {
        try {
            commandPacketFilter = PacketAdapters.registerInbound((playerRef, packet) -> {
                if (!(packet instanceof ChatMessage chatPacket)) return;
                String msg = chatPacket.message;
                if (msg == null || !msg.startsWith("/")) return;
                // "/Quest accept 3" gives "quest", and "/ spawn" gives "spawn" because the leading
                // blanks are trimmed. A bare "/" or "/ " is ignored. Only a space ends the name,
                // so "/give\tx" keeps the tab and everything after it.
                String cmdPart = msg.substring(1).trim();
                if (cmdPart.isEmpty()) return;
                int spaceIdx = cmdPart.indexOf(' ');
                String commandName = (spaceIdx > 0 ? cmdPart.substring(0, spaceIdx) : cmdPart).toLowerCase();
                if (objectiveTracker != null) {
                    // The packet handler does not touch quest state itself; the objective update
                    // is handed to the player's world thread.
                    runOnPlayerThread(playerRef.getUuid(), p -> objectiveTracker.onCommandExecuted(p, commandName));
                }
            });
            if (CoreAPI.isDebug()) LOGGER.info("Command execution tracking registered (inbound packet watcher)");
        } catch (Exception e) {
            LOGGER.warning("Could not register command tracking: " + e.getMessage());
        }
    }

    /**
     * Registers tracking systems.
     *
     * 1. Registers a listener with Core's TrackingService
     * 2. Registers a QuestNPCInteractionSystem for NPC interactions
     * 3. Registers an InventoryChangeTrackerSystem for inventory changes
     */
    private void registerTrackingSystems() {
        try {
            // 1. Register our listener with Core's TrackingService
            TrackingService trackingService = TrackingService.getInstance();
            if (trackingService != null) {
                trackingService.addListener(new QuestTrackingListener(objectiveTracker, triggerManager));
                if (CoreAPI.isDebug()) LOGGER.info("Registered QuestTrackingListener with Core TrackingService");
            } else {
                LOGGER.warning("Core TrackingService not available! Tracking will not work.");
            }

            // 2. Register our own system for NPC interactions
            getEntityStoreRegistry().registerSystem(new QuestNPCInteractionSystem());
            if (CoreAPI.isDebug()) LOGGER.info("Registered QuestNPCInteractionSystem");

            // 3. Inventory change tracking via the ECS InventoryChangeEvent
            getEntityStoreRegistry().registerSystem(new InventoryChangeTrackerSystem(questService));
            if (CoreAPI.isDebug()) LOGGER.info("Registered InventoryChangeTrackerSystem (ECS InventoryChangeEvent)");

        } catch (Exception e) {
            LOGGER.warning("Failed to register tracking systems: " + e.getMessage());
        }
    }

    /**
     * Every step catches Throwable because an exception that escapes a scheduleAtFixedRate task
     * cancels all of that task's later runs. After that, nothing would be auto-saved again.
     */
    private void autoSave() {
        // Each step is guarded on its own so a failure can never skip the player step below.
        try {
            if (serverStats != null && serverStats.isDirty()) {
                serverStats.save(getDataDirectory().resolve("server_stats.json"));
            }
        } catch (Throwable t) {
            LOGGER.warning("Autosave of the server stats failed: " + t);
        }
        try {
            if (playerAdminService != null) playerAdminService.flush();
        } catch (Throwable t) {
            LOGGER.warning("Autosave of the admin player tool failed: " + t);
        }
        try {
            autoSavePlayers();
        } catch (Throwable t) {
            LOGGER.warning("Autosave of the player data failed: " + t);
        }
    }

    /**
     * Saves dirty player data: the snapshot is taken on the player's world
     * thread, then written on the scheduler. On a failed write the data is
     * marked dirty again.
     */
    private void autoSavePlayers() {
        // This first dirty check runs on the scheduler thread and only avoids queuing work for
        // clean players. The deciding check is the one on the world thread.
        for (UUID playerId : onlinePlayers.keySet()) {
            PlayerQuestData data = questService.getPlayerData(playerId);
            if (data != null && data.isDirty()) {
                runOnPlayerThread(playerId, player -> {
                    try {
                        // Data is read again on the world thread because the earlier check ran on
                        // the scheduler thread. Since then the player may have been unloaded, or
                        // another save may already have cleared the flag.
                        PlayerQuestData current = questService.getPlayerData(playerId);
                        if (current == null || !current.isDirty()) return;
                        // The version and JSON are taken together on the world thread, so the
                        // written snapshot matches one consistent state. nanoTime only orders
                        // versions within this process run.
                        long version = System.nanoTime();
                        String json = current.toJson();
                        String username = current.getUsername();
                        // Dirty is cleared before the write is queued, so a change made while the
                        // write is pending marks the data dirty again and gets picked up next
                        // round. A failed write re-marks it below.
                        current.clearDirty();
                        // The field is read once so the shutdown check and the execute call see
                        // the same executor.
                        ScheduledExecutorService exec = scheduler;
                        Runnable write = () -> {
                            try {
                                dataManager.saveSnapshot(playerId, username, json, version);
                            } catch (Exception e) {
                                LOGGER.warning("Auto-save failed for " + playerId + ": " + e.getMessage());
                                current.markDirty();
                            }
                        };
                        // Disk IO off the world thread; if the scheduler is already
                        // shut down, write inline instead of dropping the snapshot.
                        if (exec != null && !exec.isShutdown()) exec.execute(write);
                        else write.run();
                    } catch (Exception e) {
                        LOGGER.warning("Auto-save snapshot failed for " + playerId + ": " + e.getMessage());
                    }
                });
            }
        }
    }

    // ==================== Admin UI ====================

    /**
     * Opens the admin page. Called from Core's Admin Menu.
     */
    public void openAdmin(Player player, PlayerRef playerRef,
                          Ref<EntityStore> ref, Store<EntityStore> store) {
        openAdmin(player, playerRef, ref, store, null, null);
    }

    /**
     * Opens the admin page directly on a tab.
     */
    public void openAdmin(Player player, PlayerRef playerRef,
                          Ref<EntityStore> ref, Store<EntityStore> store,
                          String tabId, String arg) {
        QuestAdminPage.open(this, player, playerRef, ref, store, tabId, arg);
    }

    /** Opens the quest NPC profile editor (called from Core's NPC editor). */
    public void openNpcProfileEditor(Player player, PlayerRef playerRef,
                                     Ref<EntityStore> ref, Store<EntityStore> store,
                                     String citizenId, Runnable back) {
        // denyOpen returns true to refuse. A null player or a refused ref opens nothing.
        if (player == null || QuestAdminAccess.denyOpen(playerRef)) return;
        NpcProfileEditorPage page = new NpcProfileEditorPage(this, player, playerRef, citizenId, back);
        player.getPageManager().openCustomPage(ref, store, page);
    }

    // ==================== Period re-check (level objectives) ====================

    /**
     * Re-checks level-based objectives on every online player, inside each
     * player's world.
     */
    private void recheckLevelObjectives() {
        for (UUID playerId : onlinePlayers.keySet()) {
            runOnPlayerThread(playerId, player -> {
                try {
                    questService.recheckLevelObjectives(player);
                } catch (Exception e) {
                    LOGGER.fine("Level re-check failed for " + playerId + ": " + e.getMessage());
                }
            });
        }
    }

    // ==================== Facts Database Integration ====================

    /**
     * Synchronizes facts from FactsDatabase to PlayerQuestData.
     * Called by FactsDatabase when player facts change.
     * This ensures quest data is updated for saving.
     */
    private void syncFactsToData(UUID playerId) {
        // The FactsDatabase listener may fire before setup has assigned these fields, or after
        // setup failed; it then does nothing.
        if (questService == null || factsDatabase == null) return;

        PlayerQuestData data = questService.getPlayerData(playerId);
        // Facts for a player whose data is not loaded are not copied.
        if (data == null) return;

        // Copy current facts from FactsDatabase
        data.setFacts(factsDatabase.getAllPlayerFacts(playerId));
        // Marked dirty so the next auto-save writes the new facts.
        data.markDirty();
    }

    // ==================== World-thread execution helper ====================

    /**
     * Runs a quest task on the player's world thread.
     *
     * @param playerId the player whose world/thread to run on
     * @param task the quest work to run (receives the live {@link Player})
     */
    public void runOnPlayerThread(UUID playerId, Consumer<Player> task) {
        runOnPlayerThread(playerId, task, null);
    }

    /**
     * Runs a quest task on the player's world thread. Runs inline when already
     * on that thread, otherwise queues it via {@code world.execute(...)}.
     *
     * @param playerId the player whose world/thread to run on
     * @param task the quest work to run (receives the live {@link Player})
     * @param offlineTarget run instead of the task when the player is offline or
     *                      between worlds; may be null
     */
    public void runOnPlayerThread(UUID playerId, Consumer<Player> task, Runnable offlineTarget) {
        Player player = onlinePlayers.get(playerId);
        // A Player that is still in the map but wasRemoved() counts as offline, the same as a
        // missing entry or a null world.
        World world = player != null && !player.wasRemoved() ? player.getWorld() : null;
        // When the player is unavailable the task is dropped, and only offlineTarget runs, with
        // its runtime exceptions logged.
        if (world == null) {
            LOGGER.fine("Quest task for " + playerId + " skipped: player offline or between worlds");
            if (offlineTarget != null) {
                try {
                    offlineTarget.run();
                } catch (RuntimeException e) {
                    LOGGER.fine("Skip feedback failed: " + e.getMessage());
                }
            }
            return;
        }

        // The wasRemoved check is repeated inside the queued task because the player can leave
        // between queuing and running. Without it a removed Player would be handed to the task.
        Runnable run = () -> {
            if (player.wasRemoved()) {
                return;
            }
            try {
                // Exceptions from the task are logged here and never reach the world thread or the
                // caller.
                task.accept(player);
            } catch (Exception e) {
                LOGGER.warning("Quest task failed for " + playerId + ": " + e.getMessage());
            }
        };

        // Already on the world thread, the task runs inline so its effects are visible when this
        // method returns. Passing it to world.execute instead would put it behind everything
        // queued on that thread.
        if (world.isInThread()) {
            run.run();
            return;
        }

        // A world that no longer accepts tasks drops the task after a log entry. offlineTarget is
        // not run in that case.
        try {
            world.execute(run);
        } catch (Exception e) {
            LOGGER.fine("World no longer accepting tasks for " + playerId
                + ": " + e.getMessage());
        }
    }

    // ==================== Config Reload ====================

    /**
     * Reloads the quest configuration from disk and re-registers all triggers
     * and chapters. Does NOT re-initialize Core services (ModMenuRegistry, etc.).
     *
     * @return a summary string describing what was loaded
     */
    public synchronized String reloadAll() {
        // Keep the runtime language selection across the reload.
        String runtimeLanguage = config.getLanguage();
        config.reload();
        if (runtimeLanguage != null && !runtimeLanguage.isBlank()) {
            config.setLanguage(runtimeLanguage);
        }
        // Re-initialize the currency helper with the reloaded config.
        CurrencyHelper.init(config);
        // Re-load quest translations in the active language.
        QuestI18n.getInstance().load(config.getLanguage(), config.getDataFolder());
        // Re-register only the config-derived content.
        reregisterContent();
        // Reload quest-NPC profiles.
        if (profileService != null) {
            profileService.loadProfiles(config.getDataFolder());
        }
        // Quest definitions may have changed - recalculate the period resets.
        if (resetScheduler != null) {
            resetScheduler.reschedule();
        }
        // The summary reads, for example, "12 Quests, 3 NPC Profiles loaded". It reports 0
        // profiles when the profile service never started.
        return config.getQuestDefinitions().size() + " Quests, "
            + (profileService != null ? profileService.getProfileCitizenIds().size() : 0) + " NPC Profiles loaded";
    }

    /**
     * Re-registers the config-derived triggers and chapters into the managers,
     * replacing the previous set.
     */
    public synchronized void reregisterContent() {
        // replaceTriggers swaps out the whole set, so a reload does not add duplicates of the
        // triggers registered at setup. Both this method and reloadAll are synchronized on the
        // plugin, and the nested call re-enters the same lock.
        if (triggerManager != null) {
            // Order kept config-then-derived to match the startup registration.
            java.util.List<QuestTrigger> all = new java.util.ArrayList<>();
            // Triggers from the config come first and triggers derived from quest definitions
            // second, the same order as in setup.
            if (config.getTriggers() != null) {
                all.addAll(config.getTriggers());
            }
            all.addAll(triggerManager.buildQuestDefinitionTriggers(config.getQuestDefinitions()));
            triggerManager.replaceTriggers(all);
        }
        if (chapterManager != null) {
            chapterManager.replaceChapters(config.getChapters());
        }
    }

    // ==================== Player Ready Event ====================

    private void onPlayerReady(PlayerReadyEvent event) {
        try {
            Player player = event.getPlayer();
            if (player == null) return;

            UUID playerId = player.getUuid();
            // Only players the connect handler has cached are handled; a ready event without a
            // prior connect is ignored.
            if (!onlinePlayers.containsKey(playerId)) return;

            // Entity/component access runs on the player's world thread.
            runOnPlayerThread(playerId, p -> {
                PlayerQuestData data = questService.getPlayerData(playerId);
                if (data == null) return;
                // Lazy reset for periods that started since the last session
                if (resetScheduler.checkLazyReset(playerId, data)) {
                    questService.onPeriodReset(p, true);
                }
                // Resume timed objectives
                questService.resumeTimedObjectives(p);
                // Apply queued admin operations now that the player is in their world
                if (playerAdminService != null && playerAdminService.hasQueued(playerId)) {
                    playerAdminService.applyQueued(p);
                }
                // Show the tracker HUD now that the player is ready
                PlayerRef ref = playerRefs.get(playerId);
                // The HUD is shown only when the tracker is enabled in the config and set to show
                // on join.
                if (questTrackerManager != null && ref != null && config.isQuestTrackerEnabled()
                        && config.getConfigData().questTracker.showOnJoin) {
                    questTrackerManager.showHud(p, ref);
                }
            });
        } catch (Exception e) {
            LOGGER.fine("PlayerReady handling failed: " + e.getMessage());
        }
    }

    // ==================== Getters ====================

    public QuestConfig getQuestConfig() { return config; }
    public QuestService getQuestService() { return questService; }
    public QuestDataManager getDataManager() { return dataManager; }
    public QuestResetScheduler getResetScheduler() { return resetScheduler; }
    public QuestItemService getItemService() { return itemService; }
    public QuestObjectiveTracker getObjectiveTracker() { return objectiveTracker; }
    public AchievementIntegration getAchievementIntegration() { return achievementIntegration; }
    public QuestTrackerManager getQuestTrackerManager() { return questTrackerManager; }
    public FactsDatabase getFactsDatabase() { return factsDatabase; }
    public QuestTriggerManager getTriggerManager() { return triggerManager; }
    public ChapterManager getChapterManager() { return chapterManager; }
    public QuestNotificationService getNotificationService() { return notificationService; }
    public QuestServerStats getServerStats() { return serverStats; }
    public QuestStatsService getStatsService() { return statsService; }

    public PlayerAdminService getPlayerAdminService() { return playerAdminService; }
    public QuestNPCProfileService getProfileService() { return profileService; }
    public QuestCitizenListener getQuestCitizenListener() { return questCitizenListener; }

    public Player getPlayer(UUID playerId) {
        return onlinePlayers.get(playerId);
    }

    /**
     * Looks up the online {@link Player} by the {@link PlayerRef}'s UUID.
     * Returns null if the ref is null or the player is offline.
     */
    public Player getPlayerFromRef(PlayerRef playerRef) {
        // A null ref returns null, the same as an offline player.
        if (playerRef == null) return null;
        UUID playerId = playerRef.getUuid();
        return onlinePlayers.get(playerId);
    }

    public Holder<EntityStore> getPlayerHolder(UUID playerId) {
        return playerHolders.get(playerId);
    }

    public PlayerRef getPlayerRef(UUID playerId) {
        return playerRefs.get(playerId);
    }

    /**
     * Returns the live map, not a copy: callers see joins and leaves as they happen, and changes
     * they make affect the plugin. Iterating it never throws ConcurrentModificationException.
     */
    public Map<UUID, Player> getOnlinePlayers() {
        return onlinePlayers;
    }

    public Logger getPluginLogger() {
        return LOGGER;
    }

    /**
     * This is null before start(). After shutdown() it is still non-null but shut down, so check
     * isShutdown before scheduling.
     */
    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }
}
