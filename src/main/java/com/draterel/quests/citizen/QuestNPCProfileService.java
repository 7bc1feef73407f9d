package com.draterel.quests.citizen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenDialogInterceptor;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.NpcOffers;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.integration.NpcReferences;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.service.QuestDataManager;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.trigger.QuestTriggerManager;
import com.draterel.quests.ui.QuestScreens;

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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Service for managing quest NPC dialog profiles.
 * Loads/saves profiles from quest_npc_profiles/ directory,
 * one JSON file per citizen. Implements CitizenDialogInterceptor
 * to intercept dialog opening and inject quest phases.
 */
public class QuestNPCProfileService implements CitizenDialogInterceptor {

    private static final Logger LOGGER = Logger.getLogger("QuestBook NPC Profiles");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PROFILES_FOLDER = "quest_npc_profiles";
    // Profile files with an older _config_version are backed up and replaced by the bundled default.
    private static final int CURRENT_PROFILE_VERSION = 2;
    private static final String CONFIG_VERSION_KEY = "_config_version";

    private final QuestPlugin plugin;
    // Loaded profiles keyed by citizen id.
    private final Map<String, QuestNPCProfile> profiles = new ConcurrentHashMap<>();
    // citizenId → on-disk file name.
    private final Map<String, String> profileFiles = new ConcurrentHashMap<>();

    public QuestNPCProfileService(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Load all profile JSON files from the quest_npc_profiles folder.
     */
    public void loadProfiles(Path dataFolder) {
        Path profilesFolder = dataFolder.resolve(PROFILES_FOLDER);

        // Ensure the folder and default files are extracted
        extractDefaults(profilesFolder);

        // Parse into maps first, then replace the live contents
        Map<String, QuestNPCProfile> loaded = new HashMap<>();
        Map<String, String> files = new HashMap<>();

        try {
            if (Files.exists(profilesFolder) && Files.isDirectory(profilesFolder)) {
                try (Stream<Path> stream = Files.list(profilesFolder)) {
                    // Sorted order makes the duplicate rule in loadProfileFile deterministic. For
                    // citizen finn with files a_finn.json and finn.json, a_finn.json is read first
                    // and finn.json then replaces it. With finn.json and zz.json, finn.json is
                    // read first and kept. A file named <citizenId>.json therefore always wins,
                    // and among other files the last in sort order wins.
                    stream
                        .filter(ProfileFiles::isProfileFile)
                        .sorted()
                        .forEach(f -> loadProfileFile(f, loaded, files));
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to load quest NPC profiles: " + e.getMessage());
        }

        // New entries are put in first and stale keys are trimmed afterwards, so a concurrent
        // reader never sees an empty map during a reload. If listing the folder throws, whatever
        // was parsed up to that point becomes the whole live set.
        profiles.putAll(loaded);
        profiles.keySet().retainAll(loaded.keySet());
        profileFiles.putAll(files);
        profileFiles.keySet().retainAll(files.keySet());
        LOGGER.info("Loaded " + profiles.size() + " quest NPC profiles");
    }

    private void loadProfileFile(Path filePath) {
        loadProfileFile(filePath, profiles, profileFiles);
    }

    private void loadProfileFile(Path filePath, Map<String, QuestNPCProfile> profiles,
            Map<String, String> profileFiles) {
        try {
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            QuestNPCProfile profile = GSON.fromJson(content, QuestNPCProfile.class);

            if (profile == null || profile.citizenId == null || profile.citizenId.isEmpty()) {
                LOGGER.warning("Invalid profile (no citizenId): " + filePath.getFileName());
                return;
            }

            if (profile.quests == null) {
                profile.quests = new ArrayList<>();
            }

            String fileName = filePath.getFileName().toString();
            String earlier = profileFiles.get(profile.citizenId);
            if (earlier != null) {
                // Two files for one citizen: a file named exactly <citizenId>.json
                // that was read earlier is kept, otherwise the later file wins.
                boolean keepEarlier = earlier.equals(profile.citizenId + ".json");
                LOGGER.warning("Two profile files for " + profile.citizenId + ": "
                    + earlier + " and " + fileName + " - using "
                    + (keepEarlier ? earlier : fileName));
                if (keepEarlier) return;
            }

            profiles.put(profile.citizenId, profile);
            profileFiles.put(profile.citizenId, fileName);
        } catch (Exception e) {
            LOGGER.warning("Failed to load profile " + filePath.getFileName() + ": " + e.getMessage());
        }
    }

    // Bundled default profile files, extracted from defaults/quest_npc_profiles/ into the data folder.
    public static final List<String> DEFAULT_PROFILES = List.of(
        "guide_finn.json",
        "smith_gorn.json",
        "cook_mira.json",
        "lumberjack_oak.json",
        "hunter_riven.json",
        "kweebec_elder.json",
        "merchant_sol.json",
        "temple_keeper.json",
        "desert_scout.json",
        "oasis_healer.json",
        "ruins_scholar.json",
        "frost_ranger.json",
        "mountain_smith.json",
        "arcanist_yuki.json",
        "lava_survivor.json",
        "deep_miner.json",
        "final_sage.json"
    );

    /** Split long speech lines so they display across multiple pages. */
    private static final int MAX_CHARS_PER_PAGE = 200;

    private void extractDefaults(Path profilesFolder) {
        try {
            if (!Files.exists(profilesFolder)) {
                Files.createDirectories(profilesFolder);
            }

            Set<String> removed = ProfileFiles.removedDefaults(profilesFolder);
            for (String fileName : DEFAULT_PROFILES) {
                if (removed.contains(fileName)) continue;
                Path target = profilesFolder.resolve(fileName);
                extractOrUpdateProfile(fileName, target);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to extract default profiles: " + e.getMessage());
        }
    }

    /**
     * Extract a profile if it doesn't exist, or update it if the version is outdated.
     * Uses _config_version in the JSON (0 when missing); the old file is kept as a backup.
     */
    private void extractOrUpdateProfile(String fileName, Path targetPath) {
        try {
            if (!Files.exists(targetPath)) {
                try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/quest_npc_profiles/" + fileName)) {
                    if (is != null) {
                        Files.copy(is, targetPath);
                        if (CoreAPI.isDebug()) LOGGER.info("Extracted default profile: " + fileName);
                    }
                }
            } else {
                int existingVersion = getProfileFileVersion(targetPath);
                // A file with no readable _config_version counts as version 0. That includes a
                // hand-written file that reuses a default's name, so it is backed up and replaced
                // by the bundled copy.
                if (existingVersion < CURRENT_PROFILE_VERSION) {
                    // The backup name keeps the version it came from, e.g.
                    // "smith_gorn.json.backup-v1". REPLACE_EXISTING means a second upgrade from
                    // the same version overwrites the earlier backup.
                    Path backup = targetPath.getParent().resolve(fileName + ".backup-v" + existingVersion);
                    Files.copy(targetPath, backup, StandardCopyOption.REPLACE_EXISTING);
                    // The old file is deleted before the bundled copy is opened. If the resource
                    // is absent, only the backup remains and nothing is loaded for that file on
                    // this pass.
                    Files.delete(targetPath);
                    try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/quest_npc_profiles/" + fileName)) {
                        if (is != null) {
                            Files.copy(is, targetPath);
                            if (CoreAPI.isDebug()) LOGGER.info("Updated profile " + fileName + " from v" + existingVersion + " to v" + CURRENT_PROFILE_VERSION);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to extract/update profile " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Read the _config_version from an existing profile JSON file.
     * Returns 0 if the field is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    private int getProfileFileVersion(Path filePath) {
        try {
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            Map<String, Object> map = GSON.fromJson(content, Map.class);
            if (map == null || !map.containsKey(CONFIG_VERSION_KEY)) return 0;
            Object val = map.get(CONFIG_VERSION_KEY);
            if (val instanceof String s) return Integer.parseInt(s);
            // Gson reads untyped JSON numbers as Double, so a stored 2 arrives as 2.0 and
            // intValue() gives 2. A quoted version that does not parse throws, and the catch below
            // turns that into 0.
            if (val instanceof Number n) return n.intValue();
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public Map<String, QuestNPCProfile> getAllProfiles() {
        // Read-only view of the live map. The profile objects in it are the served instances
        // themselves.
        return Collections.unmodifiableMap(profiles);
    }

    /** Empty profile for the given citizen id. */
    public static QuestNPCProfile createStub(String citizenId) {
        return ProfileFiles.emptyProfile(citizenId);
    }

    // =========================================================================
    //  ADMIN AUTHORING API
    // =========================================================================

    /** Same folder loadProfiles() extracts to. */
    public Path profilesFolder() {
        return plugin.getQuestConfig().getDataFolder().resolve(PROFILES_FOLDER);
    }

    /** Where the profile's JSON lives, or null when no file is tracked for it. */
    public Path profilePath(String citizenId) {
        String file = getProfileFileName(citizenId);
        return file == null ? null : profilesFolder().resolve(file);
    }

    /** Independent deep copy — the editor never stages into the served instance. */
    public QuestNPCProfile copyOf(String citizenId) {
        return ProfileFiles.copy(profiles.get(citizenId));
    }

    /**
     * Admin NPC list: one row per known citizen plus one per profile without
     * a citizen, sorted by resolved name, then citizen id.
     */
    public List<NpcProfileRow> adminList() {
        Map<String, NpcProfileRow> rows = new LinkedHashMap<>();
        // LinkageError covers the citizen classes being absent at runtime. In that case only
        // profile rows are listed.
        try { // citizen API is an optional provider: absence is a normal state
            CitizenService citizens = CitizenService.getInstance();
            if (citizens != null) {
                for (CitizenData c : citizens.getAllCitizens()) {
                    if (c == null || c.id == null) continue;
                    QuestNPCProfile p = profiles.get(c.id);
                    String file = profileFiles.get(c.id);
                    rows.put(c.id, new NpcProfileRow(c.id, c.getDisplayName(), c.worldName,
                        true, p != null, p != null && p.quests != null ? p.quests.size() : 0,
                        file, file != null && DEFAULT_PROFILES.contains(file)));
                }
            }
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Citizen list unavailable: " + e); // profiles still show
        }
        for (Map.Entry<String, QuestNPCProfile> e : profiles.entrySet()) {
            if (rows.containsKey(e.getKey())) continue; // already listed as a citizen row
            String file = profileFiles.get(e.getKey());
            QuestNPCProfile p = e.getValue();
            // A profile with no matching citizen shows its id as its name and no world.
            rows.put(e.getKey(), new NpcProfileRow(e.getKey(), e.getKey(), null,
                false, true, p.quests != null ? p.quests.size() : 0, file,
                file != null && DEFAULT_PROFILES.contains(file)));
        }
        List<NpcProfileRow> out = new ArrayList<>(rows.values());
        // Sorted by the translated name without regard to case. Ties fall back to the citizen id
        // so the order is stable.
        out.sort(Comparator.comparing((NpcProfileRow r) -> resolveI18n(r.name()), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(NpcProfileRow::citizenId));
        return out;
    }

    /** Everything that names the npc. */
    public List<NpcReferences.Hit> references(String citizenId) {
        QuestConfig config = plugin.getQuestConfig();
        QuestTriggerManager triggers = plugin.getTriggerManager();
        return NpcReferences.find(citizenId, profiles.get(citizenId), getProfileFileName(citizenId),
            config != null ? new ArrayList<>(config.getQuestDefinitions()) : List.of(),
            triggers != null ? new ArrayList<>(triggers.getTriggersOfType(QuestTrigger.TriggerType.NPC_INTERACT)) : List.of(),
            questId -> { // turn-in NPC first, else the NPC with a dialog for the quest
                // Used to tell which NPC a quest belongs to: the turn-in holder first, else any
                // NPC listing the quest.
                String npc = findTurnInCitizenId(questId);
                return npc != null ? npc : findDialogCitizenId(questId);
            });
    }

    /**
     * New empty profile for a citizen. Null when the id is already taken,
     * blank, or has no workable file name, so an existing profile is never
     * clobbered.
     */
    public QuestNPCProfile createForCitizen(String citizenId) {
        // Refuses an existing id so the stub can never replace a profile that is already loaded.
        if (citizenId == null || citizenId.isBlank() || profiles.containsKey(citizenId)) return null;
        if (ProfileFiles.fileNameFor(citizenId) == null) return null;
        // The stub is not stored anywhere. It becomes a served profile only once it is passed to
        // save().
        return createStub(citizenId);
    }

    /** Citizen display name for the speaker field (id when unknown). */
    public String speakerFor(String citizenId) {
        try {
            CitizenService citizens = CitizenService.getInstance();
            CitizenData c = citizens != null ? citizens.getCitizen(citizenId) : null;
            return c == null ? citizenId : c.getDisplayName();
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Citizen lookup failed: " + e);
            return citizenId;
        }
    }

    /**
     * Write a copy of the given profile to its file and swap it into the maps.
     * Changing console commands needs console access.
     */
    public ProfileSaveResult save(QuestNPCProfile profile, PlayerRef editor) {
        if (!QuestAdminAccess.mayWrite(editor)) return ProfileSaveResult.error("quest.admin.profile.denied");
        if (profile == null || profile.citizenId == null || profile.citizenId.isBlank()) {
            return ProfileSaveResult.error("quest.admin.profile.no_id");
        }
        if (ProfileActions.consoleChanged(profiles.get(profile.citizenId), profile)
            && !QuestAdminAccess.mayConsole(editor)) {
            return ProfileSaveResult.error("quest.admin.profile.console_denied");
        }
        // A copy is written and served, so further edits to the caller's instance do not reach the
        // live profile.
        return writeProfile(ProfileFiles.copy(profile), profilesFolder());
    }

    /**
     * Delete the profile's file + map entries. Deleted {@code DEFAULT_PROFILES}
     * members are recorded as removed so extractDefaults() won't re-create them.
     */
    public ProfileSaveResult delete(String citizenId, PlayerRef editor) {
        if (!QuestAdminAccess.mayWrite(editor)) return ProfileSaveResult.error("quest.admin.profile.denied");
        // Deleting a profile with console commands needs console access too.
        if (!ProfileActions.consoleCommands(profiles.get(citizenId)).isEmpty()
            && !QuestAdminAccess.mayConsole(editor)) {
            return ProfileSaveResult.error("quest.admin.profile.console_denied");
        }
        return removeProfile(citizenId, profilesFolder());
    }

    /** True when the citizen's profile file is one of the stock defaults. */
    public boolean isDefaultProfile(String citizenId) {
        String file = getProfileFileName(citizenId);
        // For a citizen with no tracked file, the name its file would be saved under is checked
        // instead.
        if (file == null) file = ProfileFiles.fileNameFor(citizenId);
        return file != null && DEFAULT_PROFILES.contains(file);
    }

    /** Stock profile files the list won't re-create on enable (restorable). */
    public Set<String> removedDefaults() {
        return ProfileFiles.removedDefaults(profilesFolder());
    }

    /**
     * Un-remove a stock profile, extract it from its bundled default if needed
     * and load it right away.
     */
    public ProfileSaveResult restoreDefault(String fileName, PlayerRef editor) {
        if (!QuestAdminAccess.mayWrite(editor)) return ProfileSaveResult.error("quest.admin.profile.denied");
        if (fileName == null || !DEFAULT_PROFILES.contains(fileName)) {
            return ProfileSaveResult.error("quest.admin.profile.not_default", String.valueOf(fileName));
        }
        Path folder = profilesFolder();
        try {
            Set<String> removed = ProfileFiles.removedDefaults(folder);
            // The file is taken off the removed list first; otherwise a later extractDefaults()
            // would skip it again. The list is rewritten only when the file was actually on it.
            if (removed.remove(fileName)) ProfileFiles.writeRemovedDefaults(folder, removed);
            Path target = folder.resolve(fileName);
            extractOrUpdateProfile(fileName, target); // bundled default (or old-version update)
            // This loads straight into the live maps with the same duplicate rule as a reload.
            // When the file already existed at the current version, extraction leaves it untouched
            // and it is simply reloaded.
            if (Files.exists(target)) loadProfileFile(target); // hot-apply immediately
            return ProfileSaveResult.ok(fileName);
        } catch (Exception e) {
            LOGGER.warning("Failed to restore profile " + fileName + ": " + e.getMessage());
            return ProfileSaveResult.error("quest.admin.profile.write_failed", e.getMessage());
        }
    }

    /**
     * Disk + map write behind save(); the target folder is passed in.
     */
    private ProfileSaveResult writeProfile(QuestNPCProfile profile, Path folder) {
        // Keep the tracked file name, else derive one from the citizen id.
        String file = profileFiles.get(profile.citizenId);
        if (file == null) file = ProfileFiles.fileNameFor(profile.citizenId);
        if (file == null) {
            return ProfileSaveResult.error("quest.admin.profile.bad_id", profile.citizenId);
        }
        // Refuses when another citizen already tracks the same file name, so two profiles never
        // write into one file and a reload never has to drop one of them.
        for (Map.Entry<String, String> e : profileFiles.entrySet()) {
            if (e.getValue().equals(file) && !e.getKey().equals(profile.citizenId)) {
                return ProfileSaveResult.error("quest.admin.profile.file_taken", file, e.getKey());
            }
        }
        // The file is written with the current schema version.
        if (profile.quests == null) profile.quests = new ArrayList<>();
        try {
            ProfileFiles.write(folder, file, profile, CURRENT_PROFILE_VERSION);
            // A stock file saved again (e.g. by undoing its delete) is no longer listed as removed.
            Set<String> removed = ProfileFiles.removedDefaults(folder);
            if (removed.remove(file)) ProfileFiles.writeRemovedDefaults(folder, removed);
        } catch (Exception e) {
            LOGGER.warning("Failed to save profile " + profile.citizenId + ": " + e.getMessage());
            return ProfileSaveResult.error("quest.admin.profile.write_failed", String.valueOf(e.getMessage()));
        }
        // The maps change only after the write succeeds. A failed write leaves the served profile
        // and its tracked file exactly as before.
        profiles.put(profile.citizenId, profile);
        profileFiles.put(profile.citizenId, file);
        LOGGER.info("Saved NPC profile: " + profile.citizenId + " (" + file + ")");
        return ProfileSaveResult.ok(file);
    }

    private ProfileSaveResult removeProfile(String citizenId, Path folder) {
        String file = profileFiles.get(citizenId);
        if (file == null) file = ProfileFiles.fileNameFor(citizenId);
        if (file == null) {
            return ProfileSaveResult.error("quest.admin.profile.bad_id", String.valueOf(citizenId));
        }
        for (Map.Entry<String, String> e : profileFiles.entrySet()) {
            if (e.getValue().equals(file) && !e.getKey().equals(citizenId)) {
                return ProfileSaveResult.error("quest.admin.profile.file_taken", file, e.getKey());
            }
        }
        try {
            // deleteIfExists lets a profile whose file is already gone still be cleared from the
            // maps.
            Files.deleteIfExists(folder.resolve(file));
            // Stock files are recorded as removed so they are not extracted again.
            // Custom files delete outright.
            if (DEFAULT_PROFILES.contains(file)) {
                Set<String> removed = ProfileFiles.removedDefaults(folder);
                if (removed.add(file)) ProfileFiles.writeRemovedDefaults(folder, removed);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to delete profile " + citizenId + ": " + e.getMessage());
            return ProfileSaveResult.error("quest.admin.profile.write_failed", String.valueOf(e.getMessage()));
        }
        // The maps are cleared only when the disk delete and the removed-defaults update both
        // succeed.
        profiles.remove(citizenId);
        profileFiles.remove(citizenId);
        LOGGER.info("Deleted NPC profile: " + citizenId + " (" + file + ")");
        return ProfileSaveResult.ok(file);
    }

    @Override
    public boolean interceptDialog(Player player, PlayerRef playerRef,
                                    Ref<EntityStore> ref, Store<EntityStore> store,
                                    String citizenId) {
        // Pending deliveries come first, even when the NPC has no quest profile.
        QuestService qs = plugin.getQuestService();
        // Deliveries are offered before the profile lookup, so an NPC without a quest profile can
        // still take a delivery. Returning true tells the citizen API the dialog was handled.
        if (qs != null && qs.offerDelivery(player, playerRef, ref, store, citizenId)) {
            return true;
        }

        DialogResult result = selectDialog(player, citizenId);
        if (result == null) return false;

        // Several quests here: open the offers screen instead of a dialog.
        // A plain turn-in with other offers pending opens the same screen,
        // so the offers aren't hidden behind the turn-in dialog.
        if (qs != null && playerRef != null) {
            boolean selection = "selection".equals(result.phase);
            NpcOffers offers = null;
            boolean plainClaimWithOffers = false;
            // Offers are fetched only for a plain turn-in. A turn-in with custom nodes or another
            // action always plays its own dialog, even when other offers are open.
            if (!selection && "complete".equals(result.phase) && result.entry != null) {
                if (isPlainTurnIn(result.entry)) {
                    offers = qs.npcOffers(playerRef.getUuid(), citizenId);
                    plainClaimWithOffers = !offers.available().isEmpty();
                }
            }
            if (selection || plainClaimWithOffers) {
                // Reaching here with offers still null means this is the "selection" phase, which
                // was not fetched above.
                if (offers == null) offers = qs.npcOffers(playerRef.getUuid(), citizenId);
                QuestScreens.openNpcOffers(player, playerRef, ref, store, offers);
                return true;
            }
        }

        DialogTree tree;
        if (result.dialog != null) {
            // Check if dialog has custom nodes for advanced branching
            if (result.dialog.nodes != null && !result.dialog.nodes.isEmpty()) {
                tree = buildFullDialog(result.dialog, result.entry);
            } else {
                tree = buildSimpleDialog(result.dialog, result.entry, result.phase);
            }
        } else if (result.simpleDialog != null) {
            tree = buildDefaultDialog(result.simpleDialog, citizenId);
        } else {
            return false;
        }

        // An empty line list or an empty node list produces no tree. Returning false hands the
        // interaction back to the citizen API.
        if (tree == null) return false;

        DialogService dialogService = DialogService.getInstance();
        if (dialogService == null) return false;

        dialogService.openDialogFromTree(player, playerRef, ref, store, tree, citizenId);
        return true;
    }

    /** Opens the offer dialog of one quest entry of this NPC. */
    public void openQuestDialog(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                                QuestNPCProfile.QuestDialogEntry entry, String citizenId) {
        if (entry == null || entry.offer == null) return;
        DialogTree tree = entry.offer.nodes != null && !entry.offer.nodes.isEmpty()
                ? buildFullDialog(entry.offer, entry) : buildSimpleDialog(entry.offer, entry, "offer");
        DialogService dialogService = DialogService.getInstance();
        if (tree != null && dialogService != null) {
            dialogService.openDialogFromTree(player, playerRef, ref, store, tree, citizenId);
        }
    }

    @Override
    public Set<String> getProfileCitizenIds() {
        // This is a read-only view of the live key set, so it follows later reloads, saves and
        // deletes.
        return Collections.unmodifiableSet(profiles.keySet());
    }

    /**
     * Select the dialog phase for the given player and NPC.
     * Returns null if no dialog is available.
     */
    public DialogResult selectDialog(Player player, String citizenId) {
        QuestNPCProfile profile = profiles.get(citizenId);
        if (profile == null) return null; // No quest profile for this NPC → let citizen API handle it
        return toResult(PhaseSelector.select(profile, liveState(player)));
    }

    /**
     * True when the entry's turn-in dialog has no custom nodes and its action
     * is absent or a plain complete/claim.
     */
    public static boolean isPlainTurnIn(QuestNPCProfile.QuestDialogEntry entry) {
        QuestNPCProfile.DialogDef def = entry.complete;
        return def != null
            && (def.nodes == null || def.nodes.isEmpty())
            && (def.action == null
                || "complete_quest".equals(def.action) || "claim_quest".equals(def.action));
    }

    /** Phase state backed by the online player's live quest data. */
    private PhaseSelector.State liveState(Player player) {
        QuestService qs = plugin.getQuestService();
        if (qs == null || player == null) return null;
        UUID id = player.getUuid();
        PlayerQuestData data = qs.getPlayerData(id);
        if (data == null) return null;
        return new PhaseSelector.State() {
            @Override public boolean active(String questId) { return data.hasActiveQuest(questId); }
            @Override public boolean allObjectivesDone(String questId) { return qs.areAllObjectivesComplete(player, questId); }
            @Override public boolean completedForStart(String questId) { return qs.isQuestCompletedForPlayer(id, questId); }
            @Override public boolean canStart(String questId) { return qs.canStartQuest(player, questId); }
            @Override public boolean hasCompleted(String questId) {
                return data.getCompletedQuests().contains(questId);
            }
        };
    }

    /**
     * Any phase name not listed maps to null, which interceptDialog treats as no dialog.
     */
    private static DialogResult toResult(PhaseSelector.Selection sel) {
        return switch (sel.phase()) {
            case "complete", "offer", "active" -> new DialogResult(sel.entry(), sel.dialog(), sel.phase());
            case "selection" -> new DialogResult(new ArrayList<>(sel.available()));
            case "not_ready", "default" -> new DialogResult(sel.simple());
            default -> null;
        };
    }

    // =========================================================================
    //  Dialog Building helpers
    // =========================================================================

    /**
     * Simple mode: linear text nodes + optional CHOICE for offers + action node.
     * All strings go through {@link #resolveI18n}, so i18n keys are resolved
     * and other text is used as is.
     */
    private DialogTree buildSimpleDialog(QuestNPCProfile.DialogDef def, QuestNPCProfile.QuestDialogEntry entry, String phase) {
        DialogTree tree = new DialogTree();
        // The id is "qnpc_<questId>_<phase>", e.g. "qnpc_q1_offer". The preview and test paths
        // rebuild from the same definitions, so ids stay aligned with the live dialog.
        tree.id = "qnpc_" + entry.questId + "_" + phase;
        tree.speakerName = resolveI18n(def.speaker);
        tree.startNode = "line_0";
        tree.nodes = new ArrayList<>();

        // Lines are split after translation, so the 200-character limit applies to the text that
        // is actually shown.
        List<String> resolvedLines = splitLongLines(resolveI18nList(def.lines));
        // No lines means no tree; the caller then opens nothing.
        if (resolvedLines == null || resolvedLines.isEmpty()) return null;

        for (int i = 0; i < resolvedLines.size(); i++) {
            DialogNode node = new DialogNode();
            node.nodeId = "line_" + i;
            node.type = "TEXT";
            node.lines = List.of(resolvedLines.get(i));

            boolean isLast = (i == resolvedLines.size() - 1);
            if (!isLast) {
                node.next = "line_" + (i + 1);
            } else if (phase.equals("offer")) {
                node.next = "offer_choice";
            } else if (def.action != null) {
                node.next = "action_node";
            }

            tree.nodes.add(node);
        }

        // Add CHOICE node for offer phase
        if (phase.equals("offer")) {
            DialogNode choice = new DialogNode();
            choice.nodeId = "offer_choice";
            choice.type = "CHOICE";
            // The choice node repeats the last line so the question stays visible next to the
            // buttons. Decline carries no macro.
            choice.lines = List.of(resolvedLines.get(resolvedLines.size() - 1));

            DialogChoice accept = new DialogChoice();
            accept.text = resolveI18n(def.acceptButton != null ? def.acceptButton : "npc.common.accept");
            accept.macro = createQuestMacro("ksquestadmin start {player} " + entry.questId);

            DialogChoice decline = new DialogChoice();
            decline.text = resolveI18n(def.declineButton != null ? def.declineButton : "npc.common.decline");

            choice.choices = List.of(accept, decline);
            tree.nodes.add(choice);
        }

        // Add optional action node if specified and not in offer phase
        if (def.action != null && !phase.equals("offer")) {
            // Only reached from the last line node, and only outside the offer phase.
            DialogNode actionNode = new DialogNode();
            actionNode.nodeId = "action_node";
            actionNode.type = "TEXT";
            actionNode.lines = List.of("...");
            actionNode.macro = macroFor(def.action, entry.questId);
            tree.nodes.add(actionNode);
        }

        return tree;
    }

    /** Full mode: custom node graph with branching, all strings i18n-resolved. */
    private DialogTree buildFullDialog(QuestNPCProfile.DialogDef def, QuestNPCProfile.QuestDialogEntry entry) {
        return buildNodeTree("qnpc_" + entry.questId + "_full", def.speaker, def.nodes, entry.questId);
    }

    /**
     * Shared builder for custom node graphs (quest dialogs AND the per-NPC
     * fallback dialog): nodes, choices and their macros, with all text
     * resolved via {@link #resolveI18n}.
     *
     * @param questId quest for quest-bound actions, or null (the
     *                per-NPC default dialog is never quest-bound)
     */
    private DialogTree buildNodeTree(String treeId, String speaker,
                                     List<QuestNPCProfile.DialogNodeDef> nodes, String questId) {
        DialogTree tree = new DialogTree();
        tree.id = treeId;
        tree.speakerName = resolveI18n(speaker);
        tree.nodes = new ArrayList<>();

        if (nodes == null || nodes.isEmpty()) return null;
        // The first node in the authored list is the entry point, so node order in the file
        // matters.
        tree.startNode = nodes.get(0).id;

        for (QuestNPCProfile.DialogNodeDef nodeDef : nodes) {
            DialogNode node = new DialogNode();
            node.nodeId = nodeDef.id;
            // An authored node with no type is treated as TEXT.
            node.type = nodeDef.type != null ? nodeDef.type : "TEXT";
            // A node without lines gets one empty line rather than null.
            node.lines = nodeDef.lines != null
                ? resolveI18nList(nodeDef.lines) : List.of("");
            node.next = nodeDef.next;

            if (nodeDef.macro != null) {
                node.macro = macroFor(nodeDef.macro, questId);
            }

            if (nodeDef.choices != null && !nodeDef.choices.isEmpty()) {
                node.choices = new ArrayList<>();
                for (QuestNPCProfile.ChoiceDef choiceDef : nodeDef.choices) {
                    DialogChoice choice = new DialogChoice();
                    choice.text = resolveI18n(choiceDef.text);
                    choice.next = choiceDef.next;
                    if (choiceDef.macro != null) {
                        choice.macro = macroFor(choiceDef.macro, questId);
                    }
                    node.choices.add(choice);
                }
            }

            tree.nodes.add(node);
        }

        return tree;
    }

    /**
     * Build a dialog tree from a per-NPC default dialog: a custom node graph
     * when nodes are given, otherwise simple linear lines.
     */
    private DialogTree buildDefaultDialog(QuestNPCProfile.SimpleDialog def, String citizenId) {
        if (def.nodes != null && !def.nodes.isEmpty()) {
            return buildNodeTree("qnpc_default_" + citizenId, def.speaker, def.nodes, null);
        }

        DialogTree tree = new DialogTree();
        tree.id = "qnpc_default_" + citizenId;
        tree.speakerName = resolveI18n(def.speaker);
        tree.startNode = "line_0";
        tree.nodes = new ArrayList<>();

        List<String> resolvedLines = splitLongLines(resolveI18nList(def.lines));
        // Same rule as quest dialogs: a default dialog with no lines opens nothing.
        if (resolvedLines == null || resolvedLines.isEmpty()) return null;
        for (int i = 0; i < resolvedLines.size(); i++) {
            DialogNode node = new DialogNode();
            node.nodeId = "line_" + i;
            node.type = "TEXT";
            node.lines = List.of(resolvedLines.get(i));
            if (i < resolvedLines.size() - 1) node.next = "line_" + (i + 1);
            tree.nodes.add(node);
        }

        return tree;
    }

    /** Resolve an i18n key, or return the text itself when it is no key. */
    private String resolveI18n(String text) {
        if (text == null) return null;
        QuestI18n i18n = QuestI18n.getInstance();
        return i18n.has(text) ? i18n.get(text) : text;
    }

    private List<String> resolveI18nList(List<String> lines) {
        if (lines == null) return null;
        return lines.stream().map(this::resolveI18n).collect(Collectors.toList());
    }

    /**
     * Split lines that exceed {@link #MAX_CHARS_PER_PAGE} characters into
     * multiple segments so they render across several dialog pages.
     */
    private List<String> splitLongLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return lines;
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.length() <= MAX_CHARS_PER_PAGE) {
                result.add(line);
                continue;
            }
            String remaining = line;
            while (remaining.length() > MAX_CHARS_PER_PAGE) {
                // Each pass cuts at the last space at or before index 200, or hard-cuts at 200
                // when there is no such space or the only one is at index 0; both halves are
                // trimmed. A 450-character line with no spaces yields pages of 200, 200 and 50
                // characters. Null lines and lines of 200 characters or fewer pass through
                // unchanged.
                int splitAt = remaining.lastIndexOf(' ', MAX_CHARS_PER_PAGE);
                if (splitAt <= 0) splitAt = MAX_CHARS_PER_PAGE;
                result.add(remaining.substring(0, splitAt).trim());
                remaining = remaining.substring(splitAt).trim();
            }
            if (!remaining.isEmpty()) {
                result.add(remaining);
            }
        }
        return result;
    }

    /**
     * Resolve a short action alias to a full ksquestadmin command.
     */
    private String resolveAction(String action, String questId) {
        // Callers pass only non-null actions; a switch on a null string throws
        // NullPointerException.
        String cmd = switch (action) {
            case "start_quest" -> "ksquestadmin start {player} " + questId;
            case "complete_quest", "claim_quest" -> "ksquestadmin claim {player} " + questId;
            default -> action; // Already a full command
        };
        // "ksquestadmin complete" is mapped to "ksquestadmin claim".
        if (cmd.startsWith("ksquestadmin complete ")) {
            // For example "ksquestadmin complete {player} q1" becomes "ksquestadmin claim {player}
            // q1". The slash form is rewritten the same way.
            cmd = "ksquestadmin claim " + cmd.substring("ksquestadmin complete ".length());
        } else if (cmd.startsWith("/ksquestadmin complete ")) {
            cmd = "/ksquestadmin claim " + cmd.substring("/ksquestadmin complete ".length());
        }
        return cmd;
    }

    /**
     * Build a macro for an authored action string: fact actions become Core
     * dialog actions, everything else a console-command macro. Null for a
     * fact action on a core too old to carry it, or a non-console action
     * without a quest.
     */
    private DialogMacro macroFor(String action, String questId) {
        String fact = ProfileActions.factValue(action);
        if (fact != null) return FactMacro.of(fact);
        // Without a quest only console actions get a macro.
        if (questId == null && ProfileActions.kind(action) != ProfileActions.Kind.CONSOLE) return null;
        // Aliases such as "start_quest" are expanded with the quest id before the macro is built.
        // Macros always run as the server.
        return createQuestMacro(resolveAction(action, questId));
    }

    /**
     * Gated behind its own holder so an older installed core only loses fact
     * actions (warned once) — everything else in this class still links.
     */
    private static final class FactMacro {
        /**
         * Set once, so the missing-feature warning is logged only on the first failing fact
         * action, not on every dialog that has one.
         */
        private static volatile boolean warned;

        static DialogMacro of(String value) {
            try {
                return Holder.of(value);
            } catch (LinkageError e) {
                if (!warned) {
                    warned = true;
                    LOGGER.warning("NPC profile action set_fact needs Core 2.9.0+ (dialog actions): " + e);
                }
                return null;
            }
        }

        /**
         * DialogAction is referenced only inside this nested class, so it is resolved the first
         * time Holder.of runs. On a core without it, the NoClassDefFoundError is thrown there and
         * caught in of(), and the outer class still loads.
         */
        private static final class Holder {
            static DialogMacro of(String value) {
                DialogMacro macro = new DialogMacro();
                macro.actions = new ArrayList<>(List.of(
                    new DialogAction(null, "set_fact", value, null)));
                return macro;
            }
        }
    }

    private DialogMacro createQuestMacro(String command) {
        DialogMacro macro = new DialogMacro();
        macro.commands = List.of(command);
        macro.runAsServer = true;
        return macro;
    }

    // =========================================================================
    //  Utility / Query methods
    // =========================================================================

    public QuestNPCProfile getProfile(String citizenId) {
        return profiles.get(citizenId);
    }

    /** Tracked on-disk file name for a profile, or null. */
    public String getProfileFileName(String citizenId) {
        return citizenId == null ? null : profileFiles.get(citizenId);
    }

    /**
     * Check if any NPC profile has a complete dialog for this quest.
     */
    public boolean hasNpcTurnIn(String questId) {
        // questId must be non-null. Any profile with a complete dialog for the quest counts.
        for (QuestNPCProfile profile : profiles.values()) {
            if (profile.quests == null) continue;
            for (QuestNPCProfile.QuestDialogEntry entry : profile.quests) {
                if (questId.equals(entry.questId) && entry.complete != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Find the NPC citizenId whose profile has a turn-in dialog for this quest, or null. */
    public String findTurnInCitizenId(String questId) {
        // Profiles are held in a hash map, so when several NPCs have a turn-in for the same quest,
        // which one is returned is not fixed.
        for (QuestNPCProfile profile : profiles.values()) {
            if (profile.quests == null) continue;
            for (QuestNPCProfile.QuestDialogEntry entry : profile.quests) {
                if (questId.equals(entry.questId) && entry.complete != null) {
                    return profile.citizenId;
                }
            }
        }
        return null;
    }

    /** Find the citizenId of the first NPC that has this quest in their profile, or null. */
    public String findDialogCitizenId(String questId) {
        // As with turn-ins, "first" follows map iteration order when several NPCs list the quest.
        for (QuestNPCProfile profile : profiles.values()) {
            if (profile.quests == null) continue;
            for (QuestNPCProfile.QuestDialogEntry entry : profile.quests) {
                if (questId.equals(entry.questId)) {
                    return profile.citizenId;
                }
            }
        }
        return null;
    }

    /** Get the localized quest display name, falling back to questId. */
    public String getQuestDisplayName(String questId) {
        QuestDefinition def = plugin.getQuestConfig().getQuestById(questId);
        if (def != null) {
            String name = def.getLocalizedName(QuestI18n.getInstance().getCurrentLanguage());
            if (name != null && !name.isEmpty()) return name;
        }
        return questId;
    }

    // =========================================================================
    //  Read-only phase preview
    // =========================================================================

    /**
     * Which dialog branch an NPC would serve {@code playerId} right now, using
     * the same phase selection as the interceptor. Online players are read on
     * their own thread; offline players from their stored quest data. Completes
     * with null when there is no player id or profile, when the player thread
     * can't run it, or after a 3 second timeout.
     */
    public CompletableFuture<PhasePreview> previewPhase(UUID playerId, String citizenId) {
        return preview(playerId, citizenId == null ? null : profiles.get(citizenId));
    }

    /** Phase preview for an already resolved profile (no by-id re-lookup). */
    public CompletableFuture<PhasePreview> preview(UUID playerId, QuestNPCProfile profile) {
        CompletableFuture<PhasePreview> out = new CompletableFuture<>();
        if (playerId == null || profile == null) { out.complete(null); return out; }
        if (plugin.getPlayer(playerId) != null) {
            // Online players are evaluated on their own thread. The second callback completes with
            // null when that thread can't take the task.
            plugin.runOnPlayerThread(playerId, player -> {
                try { out.complete(phaseFor(player, profile)); }
                catch (RuntimeException e) { out.completeExceptionally(e); }
            }, () -> out.complete(null));
            // Never leave the caller waiting if the task is dropped.
            return out.completeOnTimeout(null, 3, TimeUnit.SECONDS);
        }
        // Offline player: evaluate on the plugin scheduler, off the caller's thread.
        Runnable offline = () -> {
            try { out.complete(phaseOffline(playerId, profile)); }
            catch (RuntimeException e) { out.completeExceptionally(e); }
        };
        ScheduledExecutorService scheduler = plugin.getScheduler();
        // If the scheduler is missing or shut down, the task runs on the caller's thread so the
        // future still completes.
        if (scheduler != null && !scheduler.isShutdown()) scheduler.execute(offline);
        else offline.run(); // shutting down: finish the future rather than hang
        return out;
    }

    /** The real selection chain, on the live in-memory data. */
    PhasePreview phaseFor(Player player, QuestNPCProfile profile) {
        QuestService qs = plugin.getQuestService();
        // Mirrors interceptDialog: a pending delivery takes precedence over any profile phase.
        if (qs != null && !qs.previewDelivery(player.getUuid(), profile.citizenId).isEmpty()) {
            return new PhasePreview("delivery", null, List.of(), null, true);
        }
        PhaseSelector.State state = liveState(player);
        PhaseSelector.Selection sel = PhaseSelector.select(profile, state);
        // true marks the result as computed from live data.
        return toPreview(profile, sel, state, true);
    }

    /**
     * Preview for a player with no live session, reading the stored quest
     * data through QuestService's stored predicates. Falls back to a null
     * state when the service or data manager is not available.
     */
    private PhasePreview phaseOffline(UUID playerId, QuestNPCProfile profile) {
        QuestService qs = plugin.getQuestService();
        QuestDataManager dataManager = plugin.getDataManager();
        // Without the service or data manager, selection runs with a null state, the same input
        // liveState yields when no data is loaded.
        if (qs == null || dataManager == null) {
            return toPreview(profile, PhaseSelector.select(profile, null), null, false);
        }
        PlayerQuestData data = dataManager.loadPlayerData(playerId, playerId.toString());
        QuestConfig config = plugin.getQuestConfig();
        PhaseSelector.State state = new PhaseSelector.State() {
            @Override public boolean active(String questId) { return data.hasActiveQuest(questId); }
            @Override public boolean allObjectivesDone(String questId) {
                return QuestService.objectivesDone(config.getQuestById(questId), data.getQuestProgress(questId));
            }
            @Override public boolean completedForStart(String questId) {
                QuestDefinition q = config.getQuestById(questId);
                return q != null && qs.isCompletedForStart(data, q);
            }
            @Override public boolean canStart(String questId) { // start rules from stored data
                QuestDefinition q = config.getQuestById(questId);
                return q != null && !data.hasActiveQuest(questId)
                    && !qs.isCompletedForStart(data, q) && qs.prerequisitesMetStored(data, q);
            }
            @Override public boolean hasCompleted(String questId) {
                return data.getCompletedQuests().contains(questId);
            }
        };
        PhaseSelector.Selection sel = PhaseSelector.select(profile, state);
        // false marks the result as read from stored data rather than a live session.
        return toPreview(profile, sel, state, false);
    }

    /** Collapse the selection result to what the preview shows. */
    private static PhasePreview toPreview(QuestNPCProfile profile, PhaseSelector.Selection sel,
                                          PhaseSelector.State state, boolean exact) {
        // Mirror the interceptor: a plain turn-in with other offers open shows
        // the selection instead of the turn-in.
        if ("complete".equals(sel.phase()) && sel.entry() != null && isPlainTurnIn(sel.entry())) {
            // The turn-in quest is listed first and duplicates are dropped. With turn-in q1 and
            // offers [q2, q1], the ids are [q1, q2].
            List<QuestNPCProfile.QuestDialogEntry> offers = PhaseSelector.available(profile, state);
            if (!offers.isEmpty()) {
                List<String> ids = new ArrayList<>();
                ids.add(sel.entry().questId);
                for (QuestNPCProfile.QuestDialogEntry e : offers) {
                    if (!ids.contains(e.questId)) ids.add(e.questId);
                }
                return new PhasePreview("selection", null, List.copyOf(ids), null, exact);
            }
        }
        List<String> ids = new ArrayList<>();
        for (QuestNPCProfile.QuestDialogEntry e : sel.available()) ids.add(e.questId);
        String line = null;
        if (sel.simple() != null) {
            line = sel.simple().firstLine();
        } else if (sel.dialog() != null) {
            QuestNPCProfile.DialogDef d = sel.dialog();
            // The preview line is the first line of the first custom node, or else the first plain
            // line.
            line = d.nodes != null && !d.nodes.isEmpty()
                ? first(d.nodes.get(0).lines) : first(d.lines);
        }
        return new PhasePreview(sel.phase(), sel.entry() != null ? sel.entry().questId : null,
            List.copyOf(ids), line, exact);
    }

    // =========================================================================
    //  ADMIN TEST MODE — play an authored dialog for the admin
    // =========================================================================

    /**
     * Play one dialog variant for {@code admin} on their own screen, with all
     * macros stripped so nothing executes as a side effect. {@code phase} is
     * default | not_ready (or notready) | offer | active | complete.
     * Returns true when a dialog was actually opened.
     */
    public boolean testDialog(Player admin, PlayerRef adminRef, Ref<EntityStore> ref,
                              Store<EntityStore> store, QuestNPCProfile profile,
                              String questId, String phase) {
        if (!QuestAdminAccess.mayAdmin(adminRef) || profile == null || phase == null) return false;

        DialogTree tree = null;
        switch (phase) {
            case "default" -> tree = profile.defaultDialog != null
                ? buildDefaultDialog(profile.defaultDialog, profile.citizenId) : null;
            case "not_ready", "notready" -> tree = profile.notReadyDialog != null
                ? buildDefaultDialog(profile.notReadyDialog, profile.citizenId) : null;
            case "offer", "active", "complete" -> {
                QuestNPCProfile.QuestDialogEntry entry = null;
                if (profile.quests != null) {
                    for (QuestNPCProfile.QuestDialogEntry e : profile.quests) {
                        // No break here, so when a quest id appears twice in a profile the last
                        // entry is the one tested.
                        if (e != null && Objects.equals(e.questId, questId)) entry = e;
                    }
                }
                QuestNPCProfile.DialogDef def = entry == null ? null
                    : "offer".equals(phase) ? entry.offer
                    : "active".equals(phase) ? entry.active : entry.complete;
                if (def != null) {
                    tree = def.nodes != null && !def.nodes.isEmpty()
                        ? buildFullDialog(def, entry) : buildSimpleDialog(def, entry, phase);
                }
            }
            default -> tree = null;
        }
        // Null when the phase is unknown, the branch has no dialog, or its lines are empty.
        if (tree == null || tree.nodes == null) return false;

        // Strip every macro anywhere in the tree (node-level and choice-level)
        // so a test can never fire a reward, a claim or a console command.
        for (DialogNode node : tree.nodes) {
            node.macro = null;
            if (node.choices != null) {
                for (DialogChoice c : node.choices) c.macro = null;
            }
        }
        // The "_test" suffix keeps the test tree's id apart from the live dialog built from the
        // same definition.
        tree.id = tree.id + "_test";

        DialogService dialogService = DialogService.getInstance();
        if (dialogService == null) return false;
        dialogService.openDialogFromTree(admin, adminRef, ref, store, tree, profile.citizenId);
        return true;
    }

    /** First line of a list, or null. */
    private static String first(List<String> lines) {
        return lines != null && !lines.isEmpty() ? lines.get(0) : null;
    }

    // =========================================================================
    //  Inner Class: DialogResult
    // =========================================================================

    public static class DialogResult {
        /** The quest dialog entry matched for the current phase (null for non-quest results). */
        public final QuestNPCProfile.QuestDialogEntry entry;
        /** The dialog to display (quest phase). */
        public final QuestNPCProfile.DialogDef dialog;
        /** Per-NPC fallback dialog (default or not-ready). */
        public final QuestNPCProfile.SimpleDialog simpleDialog;
        /** Phase name: "offer", "active", "complete", "default", or "selection". */
        public final String phase;
        /** The quests behind a "selection" result. */
        public final List<QuestNPCProfile.QuestDialogEntry> availableQuests;

        /** Result for a quest-phase dialog (offer/active/complete). */
        DialogResult(QuestNPCProfile.QuestDialogEntry entry, QuestNPCProfile.DialogDef dialog, String phase) {
            this.entry = entry;
            this.dialog = dialog;
            this.simpleDialog = null;
            this.phase = phase;
            this.availableQuests = null;
        }

        /** Result for a multi-quest selection. */
        DialogResult(List<QuestNPCProfile.QuestDialogEntry> availableQuests) {
            this.entry = null;
            this.dialog = null;
            this.simpleDialog = null;
            this.phase = "selection";
            this.availableQuests = availableQuests;
        }

        /** Result for the per-NPC fallback dialog. */
        DialogResult(QuestNPCProfile.SimpleDialog simpleDialog) {
            this.entry = null;
            this.dialog = null;
            this.simpleDialog = simpleDialog;
            this.phase = "default";
            this.availableQuests = null;
        }
    }

}
