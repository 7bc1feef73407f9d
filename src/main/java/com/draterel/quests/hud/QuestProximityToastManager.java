/*
 * Keeps, per player, up to four nearby quest NPCs shown in a proximity toast HUD, each with its
 * indicator, distance, direction and avatar image. Callers add, remove or retain NPCs and call
 * refreshDistances repeatedly. addNpc creates the HUD with its first slot, and later slot changes
 * push full slot lists, while refreshDistances pushes only distance and direction. Avatar paths
 * load asynchronously and are cached per player and citizen id in a shared map, which
 * preloadAvatars fills ahead of time and addNpc reads before requesting a load. Two flags on each
 * player's state hand full refreshes to refreshDistances, so none is sent right after the HUD is
 * created.
 */
package com.draterel.quests.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.image.DynamicImageService;
import com.draterel.core.util.HudBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class QuestProximityToastManager {

    private static final Logger LOGGER = Logger.getLogger("QuestBook ProximityToast");

    /**
     * One entry per player, created by addNpc and removed by clearPlayer; the HUD is not hidden
     * when the last slot is removed.
     */
    private static final Map<UUID, PlayerState> PLAYER_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> JOIN_TIMESTAMPS = new ConcurrentHashMap<>();
    /**
     * Used by isInGracePeriod: a player counts as just joined for this many milliseconds after
     * markPlayerJoined.
     */
    private static final long LOGIN_GRACE_PERIOD_MS = 3000L;
    /**
     * Player id to citizen id to the asset path of that citizen's loaded avatar, filled from the
     * image service callbacks in preloadAvatars and loadAvatarAsync.
     */
    private static final Map<UUID, Map<String, String>> LOADED_AVATARS = new ConcurrentHashMap<>();

    /**
     * Returns null when either id is null or nothing is cached yet; otherwise the cached path with
     * the "UI/Custom/" part removed, while addNpc stores the path in its slot unchanged.
     */
    public static String cachedAvatar(UUID playerId, String citizenId) {
        if (playerId == null || citizenId == null) return null;
        Map<String, String> cache = LOADED_AVATARS.get(playerId);
        String path = cache != null ? cache.get(citizenId) : null;
        return path != null ? path.replace("UI/Custom/", "") : null;
    }

    private static class PlayerState {
        Player player;
        PlayerRef playerRef;
        QuestProximityToastHud hud;
        final List<NpcSlot> slots = new ArrayList<>();
        /**
         * Set when the HUD is built with its slots already in it. refreshHud only marks a pending
         * full refresh while it is set, and the next refreshDistances only clears it.
         */
        boolean hudJustCreated;
        /**
         * Asks the next refreshDistances call for a full slot refresh instead of a distance-only
         * update; set by refreshHud while the HUD is just created and by a finished avatar load.
         */
        boolean pendingAvatarRefresh;
    }

    private static class NpcSlot {
        final String citizenId;
        final String displayName;
        String indicator;
        String indicatorColor;
        final String skinUsername;
        String loadedAvatarPath;
        /**
         * Image slot number in the range 9 to 13, chosen by findFreeImageSlot so no two tracked
         * slots share one.
         */
        int imageSlot;
        int distance;
        String direction;

        NpcSlot(String citizenId, String displayName, String indicator, String indicatorColor, String skinUsername, int imageSlot) {
            this.citizenId = citizenId;
            this.displayName = displayName;
            this.indicator = indicator;
            this.indicatorColor = indicatorColor;
            this.skinUsername = skinUsername;
            this.imageSlot = imageSlot;
            this.direction = "";
        }
    }

    /**
     * Requests avatars for every citizen with a non-empty skin before any NPC is tracked, so
     * addNpc can usually take the path from the cache. Any exception is only logged.
     */
    public static void preloadAvatars(PlayerRef playerRef) {
        try {
            var imgService = DynamicImageService.getInstance();
            if (imgService == null) return;
            var citizenService = CitizenService.getInstance();
            if (citizenService == null) return;

            UUID playerId = playerRef.getUuid();
            Set<String> preloaded = new HashSet<>();
            int count = 0;

            for (var citizen : citizenService.getAllCitizens()) {
                if (citizen != null && citizen.skinUsername != null
                        && !citizen.skinUsername.isEmpty()
                        && !preloaded.contains(citizen.skinUsername)) {
                    // Skins are deduplicated, so when several citizens share a skin, only the
                    // first one's citizen id gets a cache entry from this pass.
                    preloaded.add(citizen.skinUsername);
                    String citizenId = citizen.id;
                    count++;
                    imgService.preloadNpcAvatarAsync(playerRef, citizen.skinUsername, path -> {
                        if (path != null) {
                            LOADED_AVATARS.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                                    .put(citizenId, path);
                        }
                    });
                }
            }

            // One rebuild for the whole batch, and only if at least one request was issued.
            if (count > 0) {
                imgService.triggerRebuild(playerRef);
                LOGGER.fine("Preloading " + count + " NPC avatars for " + playerRef.getUsername());
            }
        } catch (Exception e) {
            LOGGER.fine("Avatar preload failed: " + e.getMessage());
        }
    }

    public static void markPlayerJoined(UUID playerId) {
        JOIN_TIMESTAMPS.put(playerId, System.currentTimeMillis());
    }

    public static boolean isInGracePeriod(UUID playerId) {
        Long joinTime = JOIN_TIMESTAMPS.get(playerId);
        // False for a player never marked; the check is strict, so a player marked at time T is in
        // the grace period at T+2999 but not at T+3000.
        return joinTime != null && (System.currentTimeMillis() - joinTime) < LOGIN_GRACE_PERIOD_MS;
    }

    /**
     * Returns true only when a new slot was added; an update to an already tracked NPC or a full
     * HUD returns false.
     */
    public static boolean addNpc(Player player, PlayerRef playerRef, String citizenId, String displayName,
                                 String indicator, String indicatorColor, String skinUsername, int distance, String direction) {
        UUID playerId = playerRef.getUuid();
        // player and playerRef are stored only when the state is first created, and later calls
        // reuse them.
        PlayerState state = PLAYER_STATES.computeIfAbsent(playerId, k -> {
            PlayerState s = new PlayerState();
            s.player = player;
            s.playerRef = playerRef;
            return s;
        });

        // An already tracked NPC always gets its new distance and direction, but a full refresh is
        // sent only if its indicator or indicator colour changed; distance changes reach the
        // screen through refreshDistances.
        for (NpcSlot slot : state.slots) {
            if (slot.citizenId.equals(citizenId)) {
                slot.distance = distance;
                slot.direction = direction;
                if (!slot.indicator.equals(indicator) || !slot.indicatorColor.equals(indicatorColor)) {
                    slot.indicator = indicator;
                    slot.indicatorColor = indicatorColor;
                    refreshHud(state);
                }
                return false;
            }
        }

        // At most four NPCs are shown; a fifth is ignored until a slot is removed.
        if (state.slots.size() >= 4) return false;

        int imgSlot = findFreeImageSlot(state);
        NpcSlot newSlot = new NpcSlot(citizenId, displayName, indicator, indicatorColor, skinUsername, imgSlot);
        newSlot.distance = distance;
        newSlot.direction = direction;
        state.slots.add(newSlot);

        UUID pId = playerRef.getUuid();
        // A cached avatar goes into the slot before the HUD is built or refreshed, so it appears
        // at once and no load is requested.
        Map<String, String> avatarCache = LOADED_AVATARS.get(pId);
        String cachedAvatar = avatarCache != null ? avatarCache.get(citizenId) : null;
        if (cachedAvatar != null) {
            newSlot.loadedAvatarPath = cachedAvatar;
        }

        // The first slot creates the HUD with the slots already in it; marking it just created
        // makes later refreshHud calls wait for refreshDistances.
        if (state.hud == null) {
            createHudWithInitialData(state);
            state.hudJustCreated = true;
        } else {
            refreshHud(state);
        }

        if (cachedAvatar == null) {
            loadAvatarAsync(state, newSlot);
        }

        LOGGER.fine("Added NPC " + citizenId + " to slot " + (state.slots.size()-1) + " for " + playerRef.getUsername());
        return true;
    }

    public static void removeNpc(UUID playerId, String citizenId) {
        PlayerState state = PLAYER_STATES.get(playerId);
        if (state == null) return;

        // A refresh is sent only when a slot was actually removed.
        boolean removed = state.slots.removeIf(s -> s.citizenId.equals(citizenId));
        if (!removed) return;

        refreshHud(state);
        LOGGER.fine("Removed NPC " + citizenId + " for player " + playerId);
    }

    public static void retainOnly(UUID playerId, java.util.Set<String> citizenIds) {
        PlayerState state = PLAYER_STATES.get(playerId);
        if (state == null) return;

        // Drops every slot whose citizen id is not in the given set, for example tracked A, B, C
        // and set {B} leaves only B, then sends one refresh.
        boolean changed = state.slots.removeIf(s -> !citizenIds.contains(s.citizenId));
        if (!changed) return;

        refreshHud(state);
    }

    public static boolean isNpcTracked(UUID playerId, String citizenId) {
        PlayerState state = PLAYER_STATES.get(playerId);
        if (state == null) return false;
        for (NpcSlot slot : state.slots) {
            if (slot.citizenId.equals(citizenId)) return true;
        }
        return false;
    }

    public static boolean isActive(UUID playerId) {
        PlayerState state = PLAYER_STATES.get(playerId);
        return state != null && !state.slots.isEmpty();
    }

    /**
     * Hides the HUD if there is one and forgets the player's slots, cached avatars and join time,
     * so a later addNpc starts from a fresh state.
     */
    public static void clearPlayer(UUID playerId) {
        PlayerState state = PLAYER_STATES.remove(playerId);
        if (state != null && state.hud != null) {
            destroyHud(state);
        }
        LOADED_AVATARS.remove(playerId);
        JOIN_TIMESTAMPS.remove(playerId);
    }

    /**
     * Only empties the maps; no HUD is hidden here.
     */
    public static void shutdown() {
        PLAYER_STATES.clear();
        LOADED_AVATARS.clear();
        JOIN_TIMESTAMPS.clear();
    }

    /**
     * Returns the lowest of 9 to 13 not used by a current slot, for example with 9 and 11 in use
     * it returns 10. Since addNpc calls it with at most three slots, one of the five is always
     * free there.
     */
    private static int findFreeImageSlot(PlayerState state) {
        Set<Integer> used = new HashSet<>();
        for (NpcSlot slot : state.slots) {
            used.add(slot.imageSlot);
        }
        for (int i = 9; i <= 13; i++) {
            if (!used.contains(i)) return i;
        }
        return 9;
    }

    private static void createHudWithInitialData(PlayerState state) {
        List<QuestProximityToastHud.SlotData> initialSlots = new ArrayList<>();
        for (NpcSlot slot : state.slots) {
            initialSlots.add(new QuestProximityToastHud.SlotData(
                slot.indicator, slot.indicatorColor, slot.loadedAvatarPath, slot.distance, slot.direction, slot.displayName));
        }
        createHud(state, initialSlots);
    }

    private static void createHud(PlayerState state, List<QuestProximityToastHud.SlotData> initialSlots) {
        try {
            QuestProximityToastHud hud = new QuestProximityToastHud(
                state.playerRef, "ks.quests.proximity", 50);

            // Pending slots are set before HudBridge.setHud, so the first build already draws
            // them.
            if (initialSlots != null) {
                hud.setPendingSlots(initialSlots);
            }

            state.hud = hud;
            HudBridge.setHud(state.player, state.playerRef, hud, "ks.quests.proximity", 50);

        } catch (Exception e) {
            LOGGER.fine("Failed to create proximity toast HUD: " + e.getMessage());
            // On failure the state is left without a HUD, so refreshHud and refreshDistances do
            // nothing until a HUD exists.
            state.hud = null;
        }
    }

    private static void destroyHud(PlayerState state) {
        if (state.hud == null) return;

        try {
            // The hide is sent only while the player is in a world; the HUD reference is dropped
            // either way.
            if (state.player.getWorld() != null) {
                HudBridge.hideHud(state.player, state.playerRef, "ks.quests.proximity");
            }
        } catch (Exception e) {
            LOGGER.fine("Failed to destroy proximity toast HUD: " + e.getMessage());
        }
        state.hud = null;
    }

    /**
     * Sends the full slot list, in slot order, including avatar paths and indicators.
     */
    private static void refreshHud(PlayerState state) {
        if (state.hud == null) return;
        // Right after creation the built HUD already holds the slots, so the refresh is turned
        // into a pending one for refreshDistances to send later.
        if (state.hudJustCreated) {
            state.pendingAvatarRefresh = true;
            return;
        }

        List<QuestProximityToastHud.SlotData> slotData = new ArrayList<>();
        for (NpcSlot slot : state.slots) {
            slotData.add(new QuestProximityToastHud.SlotData(
                slot.indicator, slot.indicatorColor, slot.loadedAvatarPath, slot.distance, slot.direction, slot.displayName));
        }
        state.hud.refreshSlots(slotData);
    }

    /**
     * The first call after the HUD is created only clears the just-created flag. The next call
     * sends any pending full refresh, and only later calls send distance and direction alone. So
     * after addNpc creates the HUD, call one does nothing, call two does a full refresh if one was
     * asked for, and call three updates distances.
     */
    public static void refreshDistances(UUID playerId) {
        PlayerState state = PLAYER_STATES.get(playerId);
        if (state == null || state.hud == null) return;

        if (state.hudJustCreated) {
            state.hudJustCreated = false;
            return;
        }

        if (state.pendingAvatarRefresh) {
            state.pendingAvatarRefresh = false;
            refreshHud(state);
            return;
        }

        List<QuestProximityToastHud.DistanceData> data = new ArrayList<>();
        for (NpcSlot slot : state.slots) {
            data.add(new QuestProximityToastHud.DistanceData(slot.distance, slot.direction));
        }
        state.hud.refreshDistances(data);
    }

    /**
     * Does nothing for a slot without a skin name. On success the path is cached, and the slot is
     * updated on the world's thread.
     */
    private static void loadAvatarAsync(PlayerState state, NpcSlot slot) {
        if (slot.skinUsername == null || slot.skinUsername.isEmpty()) return;

        try {
            var imgService = DynamicImageService.getInstance();
            if (imgService == null) {
                LOGGER.fine("DynamicImageService not available");
                return;
            }

            imgService.loadNpcAvatarAsync(state.playerRef, slot.skinUsername, assetPath -> {
                // A null path or a player no longer in a world leaves the slot and the cache
                // unchanged.
                if (assetPath != null && state.player.getWorld() != null) {
                    UUID pid = state.playerRef.getUuid();
                    LOADED_AVATARS.computeIfAbsent(pid, k -> new ConcurrentHashMap<>())
                            .put(slot.citizenId, assetPath);

                    // The slot field and the flag are set on the world's thread, and the HUD shows
                    // the avatar only when refreshDistances next sends the pending full refresh.
                    state.player.getWorld().execute(() -> {
                        slot.loadedAvatarPath = assetPath;
                        if (state.hud != null) {
                            state.pendingAvatarRefresh = true;
                        }
                    });
                }
            });
        } catch (Exception e) {
            LOGGER.fine("Failed to load avatar for " + slot.skinUsername + ": " + e.getMessage());
        }
    }
}
