package com.draterel.quests.citizen;

import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.packets.entities.PlayAnimation;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.cosmetics.Emote;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.hud.QuestProximityToastManager;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * Tick-based proximity checker for quest-relevant NPCs.
 * Sends a whispered message when a player walks within range of an NPC
 * whose quest profile defines proximity messages, and feeds the proximity toast.
 *
 * <h3>Performance</h3>
 * Runs every 1 second, checks all players against all spawned quest NPCs.
 * Per-player-per-NPC cooldown prevents spam.
 */
public class QuestProximityWhisper {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Proximity");

    private final QuestPlugin plugin;
    private final QuestNPCProfileService profileService;

    /** Per-player-per-NPC cooldown: "playerUUID:citizenId" → last whisper timestamp. */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    private ScheduledFuture<?> task;

    /** Name of the wave emote animation (set after registry lookup on start). */
    private String waveAnimationName = null;

    public QuestProximityWhisper(QuestPlugin plugin, QuestNPCProfileService profileService) {
        this.plugin = plugin;
        this.profileService = profileService;
    }

    /**
     * Starts the 1-second tick task.
     */
    public void start() {
        // Look up the wave emote animation from the cosmetics registry
        try {
            // Any failure here leaves waveAnimationName null. That only disables the wave; the
            // tick task is still scheduled.
            CosmeticsModule cosmetics = CosmeticsModule.get();
            if (cosmetics != null && cosmetics.getRegistry() != null) {
                Map<String, Emote> emotes = cosmetics.getRegistry().getEmotes();
                // Log ALL available emotes for debugging
                LOGGER.info("Available emotes (" + emotes.size() + "):");
                for (Map.Entry<String, Emote> e : emotes.entrySet()) {
                    Emote em = e.getValue();
                    LOGGER.info("  key='" + e.getKey() + "' id='" + em.getId()
                            + "' name='" + em.getName() + "' animation='" + em.getAnimation() + "'");
                }
                // Try common wave keys
                for (String key : new String[]{"wave", "Wave", "emote_wave", "Emote_Wave"}) {
                    Emote emote = emotes.get(key);
                    if (emote != null) {
                        // The emote id, not its animation path, is later sent as the animation
                        // name.
                        this.waveAnimationName = emote.getId();
                        LOGGER.info("Found wave emote: key='" + key + "' id='" + this.waveAnimationName
                                + "' clipPath='" + emote.getAnimation() + "'");
                        break;
                    }
                }
                // Laugh is tried only when no wave key matched. If neither exists, no animation is
                // ever sent.
                if (this.waveAnimationName == null && !emotes.isEmpty()) {
                    // Fall back to 'Laugh'
                    Emote laugh = emotes.get("Laugh");
                    if (laugh != null) {
                        this.waveAnimationName = laugh.getId();
                        LOGGER.warning("No 'wave' emote found. Using 'Laugh' as fallback: id='" + this.waveAnimationName + "'");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to look up wave emote: " + e.getMessage());
        }

        // Fixed rate: the first run is after 5 s, then one run per second.
        task = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::tick, 5, 1, TimeUnit.SECONDS);
        LOGGER.info("Proximity Whisper System started (waveAnimationName=" + waveAnimationName + ")");
    }

    /**
     * Stops the proximity task and clears cooldowns.
     */
    public void stop() {
        if (task != null) {
            // false lets a tick already in progress finish.
            task.cancel(false);
            task = null;
        }
        cooldowns.clear();
        LOGGER.info("Proximity Whisper System stopped");
    }

    /**
     * Main tick — checks all players against all quest NPCs.
     */
    private void tick() {
        // Every exception must be caught here. An exception escaping a scheduled task stops all
        // later runs.
        try {
            CitizenService citizenService = CitizenService.getInstance();
            if (citizenService == null) return;

            Map<UUID, Player> onlinePlayers = plugin.getOnlinePlayers();
            if (onlinePlayers == null || onlinePlayers.isEmpty()) return;

            // Taken once per tick and shared by pruning and by every queued world-thread check.
            // Cooldown stamps therefore use the tick time, not the send time.
            long now = System.currentTimeMillis();

            // Clean expired cooldowns (older than 10 minutes)
            cooldowns.entrySet().removeIf(e -> now - e.getValue() > 600_000L);

            // Group players by world, then process per-world
            Map<World, List<Player>> playersByWorld = new HashMap<>();
            for (Player player : onlinePlayers.values()) {
                if (player == null) continue;
                World world = player.getWorld();
                if (world == null) continue;
                // Grouping means one execute call per world. checkPlayerProximity must run on that
                // world's thread.
                playersByWorld.computeIfAbsent(world, k -> new ArrayList<>()).add(player);
            }

            // Load toast config (once per tick, outside world-thread)
            QuestConfig.ProximityToastConfig toastConfig = getToastConfig();

            // For each world, schedule work on the world thread
            for (Map.Entry<World, List<Player>> entry : playersByWorld.entrySet()) {
                World world = entry.getKey();
                List<Player> worldPlayers = entry.getValue();

                // Runs later on the world thread. Each player is caught separately so one failure
                // does not skip the rest.
                world.execute(() -> {
                    for (Player player : worldPlayers) {
                        try {
                            checkPlayerProximity(player, citizenService, now, toastConfig);
                        } catch (Exception e) {
                            // individual player error — continue with others
                            LOGGER.fine("Proximity check error for player: " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.fine("Proximity tick error: " + e.getMessage());
        }
    }

    /**
     * Checks if a single player is near any quest NPC and sends a whisper if applicable.
     * Must be called on the world thread.
     */
    private void checkPlayerProximity(Player player, CitizenService citizenService, long now,
                                       QuestConfig.ProximityToastConfig toastConfig) {
        // Re-read on the world thread, because the player may have moved to another world since
        // grouping.
        World playerWorld = player.getWorld();
        if (playerWorld == null) return;
        String playerWorldName = playerWorld.getName();
        if (playerWorldName == null) return;

        PlayerRef playerRef = player.getPlayerRef();
        if (playerRef == null) return;

        TransformComponent transform = playerRef.getComponent(TransformComponent.getComponentType());
        if (transform == null) return;
        Vector3d playerPos = transform.getPosition();
        if (playerPos == null) return;

        // During the grace period below, the method returns before retainOnly and refresh, so the
        // toast is left untouched.
        UUID playerId = playerRef.getUuid();

        // Skip entire proximity toast during protection grace period
        if (QuestProximityToastManager.isInGracePeriod(playerId)) return;

        // Track which NPCs are in toast range this tick for this player
        double toastRange = toastConfig.toastRange;
        // Squared to avoid a sqrt per citizen. For example, a range of 10 gives 100.
        double toastRangeSq = toastRange * toastRange;
        Set<String> npcsInToastRange = new HashSet<>();

        // Check all citizens in this world
        for (CitizenData citizen : citizenService.getAllCitizens()) {
            if (citizen == null || citizen.id == null) continue;
            // Citizens that are not spawned get neither a toast nor a whisper.
            if (citizen.spawnedEntityUUID == null) continue;

            // World match
            if (!CitizenService.matchesWorld(citizen.worldName, playerWorldName)) continue;

            // Only citizens with a quest profile that defines proximity messages
            QuestNPCProfile profile = getProfileForCitizen(citizen.id);
            if (profile == null || profile.proximityMessages == null) continue;

            // Resolve effective position for distance calculations (spawn-relative NPCs)
            double citizenX = citizen.posX;
            double citizenY = citizen.posY;
            double citizenZ = citizen.posZ;
            // Spawn-relative citizens resolve against the default world, not the player's world. A
            // null result keeps the stored coordinates, and an exception skips the citizen.
            if (citizen.spawnRelative) {
                try {
                    World world = getDefaultWorld();
                    if (world != null) {
                        Vector3d resolved = citizenService.resolvePosition(citizen, world);
                        if (resolved != null) {
                            citizenX = resolved.x;
                            citizenY = resolved.y;
                            citizenZ = resolved.z;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }

            // ── Proximity Toast: show NPC above hotbar if in toast range ──
            double dx = playerPos.x - citizenX;
            double dy = playerPos.y - citizenY;
            double dz = playerPos.z - citizenZ;
            // A full 3D distance including height, shared by the toast and whisper checks.
            double distSq = dx * dx + dy * dy + dz * dz;

            boolean inToastRange = toastConfig.enabled && distSq <= toastRangeSq;

            // ── Proximity Whisper (separate range + cooldown) ──
            String cooldownKey = playerId + ":" + citizen.id;
            Long lastWhisper = cooldowns.get(cooldownKey);
            // The profile cooldown is in seconds. For example, 300 gives 300,000 ms.
            boolean whisperOnCooldown = lastWhisper != null
                    && (now - lastWhisper) < profile.proximityCooldown * 1000L;
            // For example, a range of 12.0 gives 144, which is compared against distSq.
            double whisperRangeSq = profile.proximityRange * profile.proximityRange;
            // The cooldown only blocks the whisper. An NPC on cooldown can still appear in the
            // toast.
            boolean inWhisperRange = distSq <= whisperRangeSq && !whisperOnCooldown;

            // selectDialog runs only when at least one of the two ranges applies.
            if (!inToastRange && !inWhisperRange) continue;

            // Determine phase for dialog lookup (used by both toast and whisper)
            QuestNPCProfileService.DialogResult dialogResult = null;
            try {
                // On failure dialogResult stays null. No toast entry is added, and the whisper
                // falls back to defaultMsg.
                dialogResult = profileService.selectDialog(player, citizen.id);
            } catch (Exception e) {
                LOGGER.fine("selectDialog error for " + citizen.id + ": " + e.getMessage());
            }

            // Show toast entry if in range
            if (inToastRange && dialogResult != null && dialogResult.phase != null) {
                // Only offer and selection ("!") and complete ("?") appear in the toast. Active
                // quests show nothing.
                String indicator = switch (dialogResult.phase) {
                    case "offer", "selection" -> "!";
                    case "complete" -> "?";
                    default -> null; // other phases — no indicator
                };

                // Debug: log why toast might not appear
                if (indicator == null) {
                    LOGGER.fine("[Toast] NPC " + citizen.id + " in range but phase='"
                            + dialogResult.phase + "' has no indicator (only offer/selection/complete show toast)");
                }

                if (indicator != null) {
                    // Only NPCs added here survive retainOnly after the loop; all others drop off
                    // the toast.
                    npcsInToastRange.add(citizen.id);
                    String color = "!".equals(indicator) ? "#FFD700" : "#55FF55";

                    // Calculate distance and direction for HUD display
                    int dist = (int) Math.sqrt(distSq);
                    // Points from the player toward the NPC, hence citizen minus player.
                    String dir = getCompassDirection(citizenX - playerPos.x, citizenZ - playerPos.z);

                    QuestProximityToastManager.addNpc(
                            player, playerRef, citizen.id, citizen.getDisplayName(),
                            indicator, color, citizen.skinUsername, dist, dir);
                }
            }

            // Send proximity whisper if in whisper range + not on cooldown
            if (inWhisperRange) {
                // This can run with a null dialogResult, in which case defaultMsg is used.
                sendProximityWhisper(player, citizen, profile, dialogResult, cooldownKey, now);
            }
        }

        // Update toast for this player
        QuestProximityToastManager.retainOnly(playerId, npcsInToastRange);

        // Refresh distances for active toast
        if (QuestProximityToastManager.isActive(playerId)) {
            QuestProximityToastManager.refreshDistances(playerId);
        }
    }

    /**
     * Sends the proximity whisper message to the player and records the cooldown.
     */
    private void sendProximityWhisper(Player player, CitizenData citizen,
                                       QuestNPCProfile profile, QuestNPCProfileService.DialogResult result,
                                       String cooldownKey, long now) {
        try {
            // Select the whisper message matching the current phase
            String message = null;
            QuestNPCProfile.ProximityMessages msgs = profile.proximityMessages;

            if (result != null) {
                message = switch (result.phase) {
                    case "offer" -> msgs.offer;
                    case "active" -> msgs.active;
                    case "complete" -> msgs.complete;
                    case "selection", "default" -> msgs.defaultMsg;
                    default -> msgs.defaultMsg;
                };
            } else {
                // No dialog result — use default
                message = msgs.defaultMsg;
            }

            // Play wave animation for offers (NPC greets the player);
            // the PlayAnimation packet is written directly to the player's packet handler
            if (result != null && waveAnimationName != null && citizen.entityRef != null
                    && ("offer".equals(result.phase) || "selection".equals(result.phase))) {
                // Sent only to this player's connection. A failure here is logged and does not
                // stop the text whisper.
                try {
                    NetworkId nid = citizen.entityRef.getStore()
                            .getComponent(citizen.entityRef, NetworkId.getComponentType());
                    if (nid != null && player.getPlayerRef() != null) {
                        PlayAnimation packet = new PlayAnimation(
                                nid.getId(), null, waveAnimationName, AnimationSlot.Emote);
                        player.getPlayerRef().getPacketHandler().writeNoCache(packet);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to play wave animation on " + citizen.id + ": " + e.getMessage());
                }
            }

            // Skip text whisper if no message (animation-only proximity)
            if (message == null || message.isEmpty()) {
                // Returns before the cooldown is recorded. An animation-only NPC can therefore
                // wave again on every tick while the player stays in range.
                return;
            }

            // Try to resolve i18n key
            QuestI18n i18n = QuestI18n.getInstance();
            // Treated as an i18n key when one exists; otherwise used as literal text.
            if (i18n.has(message)) {
                message = i18n.get(message);
            }

            // Replace {PlayerName} and {CitizenName}
            String citizenName = citizen.getDisplayName();
            String playerName = player.getPlayerRef() != null
                    ? player.getPlayerRef().getUsername() : "Player";

            // Replacement happens after translation, so translated text may contain the
            // placeholders.
            message = message.replace("{PlayerName}", playerName)
                    .replace("{CitizenName}", citizenName);

            // Send as light blue chat message
            player.getPlayerRef().sendMessage(
                    Message.raw("[" + citizenName + "] " + message).color("#aaddff"));

            // Record cooldown
            cooldowns.put(cooldownKey, now);

        } catch (Exception e) {
            LOGGER.fine("Failed to send proximity whisper for " + citizen.id + ": " + e.getMessage());
        }
    }

    /**
     * Converts a horizontal vector (dx, dz) into a compass direction (8 directions).
     * -Z = North, +X = East.
     */
    private String getCompassDirection(double dx, double dz) {
        // atan2(dx, -dz) gives angle in degrees where 0=North, 90=East
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Maps atan2's (-180, 180] onto [0, 360). For example, dx=1 and dz=-1 gives atan2(1, 1) =
        // 45°, which is "NE".
        if (angle < 0) angle += 360;
        // 8 directions, each spanning 45 degrees
        if (angle >= 337.5 || angle < 22.5) return "N";
        if (angle < 67.5) return "NE";
        if (angle < 112.5) return "E";
        if (angle < 157.5) return "SE";
        if (angle < 202.5) return "S";
        if (angle < 247.5) return "SW";
        if (angle < 292.5) return "W";
        return "NW";
    }

    // ──────────────────────────── HELPERS ────────────────────────────

    private QuestNPCProfile getProfileForCitizen(String citizenId) {
        try {
            // A lookup failure is treated like having no profile.
            return profileService.getProfile(citizenId);
        } catch (Exception e) {
            return null;
        }
    }

    /** World used to resolve spawn-relative positions. */
    private World getDefaultWorld() {
        try {
            Universe universe = Universe.get();
            if (universe == null) return null;
            return universe.getDefaultWorld();
        } catch (Exception e) {
            LOGGER.fine("Failed to get default world: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the proximity toast config from the plugin's quest config.
     * Returns defaults if config is unavailable.
     */
    private QuestConfig.ProximityToastConfig getToastConfig() {
        try {
            QuestConfig config = plugin.getQuestConfig();
            if (config != null && config.getConfigData() != null
                    && config.getConfigData().proximityToast != null) {
                return config.getConfigData().proximityToast;
            }
        } catch (Exception e) {
            LOGGER.fine("Could not read proximity toast config: " + e.getMessage());
        }
        // A fresh default instance is created on every tick while the config is unavailable.
        return new QuestConfig.ProximityToastConfig();
    }
}
