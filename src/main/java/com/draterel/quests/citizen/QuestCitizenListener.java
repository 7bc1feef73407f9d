package com.draterel.quests.citizen;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenListener;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.tracking.QuestObjectiveTracker;
import com.draterel.quests.trigger.QuestTriggerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * CitizenListener implementation that bridges KyuubiCore Citizens with the Quest system.
 *
 * When players interact with citizens, this listener:
 * - Fires quest triggers via QuestTriggerManager
 * - Runs Quest Objective Tracking for NPC interaction objectives via QuestObjectiveTracker
 * - Updates quest markers on citizen entities
 * - Propagates dialog choice/complete events to quest triggers
 */
public class QuestCitizenListener implements CitizenListener {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Citizens");

    private final QuestPlugin plugin;
    private QuestNPCProfileService profileService;

    public QuestCitizenListener(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    /** Setzt den Profil-Service für die Marker-Auswahl (gleiche Quelle wie die Interaktion). */
    public void setProfileService(QuestNPCProfileService profileService) {
        this.profileService = profileService;
    }

    @Override
    public void onCitizenInteract(Player player, String citizenId) {
        LOGGER.fine("Citizen interact: " + player.getPlayerRef().getUsername() + " -> " + citizenId);

        // Triggers get this resolved id, while the tracker gets only the Player.
        UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();

        // Either service may be missing. A missing one is skipped, and the other still runs.
        QuestObjectiveTracker tracker = plugin.getObjectiveTracker();
        if (tracker != null) {
            tracker.onNpcInteract(player, citizenId);
        }

        QuestTriggerManager triggerManager = plugin.getTriggerManager();
        if (triggerManager != null) {
            triggerManager.onNpcInteract(player, playerId, citizenId);
        }
    }

    @Override
    public void onDialogChoice(Player player, String dialogId, int choiceIndex, String choiceText) {
        LOGGER.fine("Dialog choice: " + player.getPlayerRef().getUsername()
                + " -> " + dialogId + " choice=" + choiceIndex);

        UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();

        QuestTriggerManager triggerManager = plugin.getTriggerManager();
        if (triggerManager != null) {
            triggerManager.onDialogChoice(player, playerId, dialogId, choiceIndex);
        }
    }

    @Override
    public void onDialogComplete(Player player, String dialogId) {
        LOGGER.fine("Dialog complete: " + player.getPlayerRef().getUsername() + " -> " + dialogId);

        UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();

        QuestTriggerManager triggerManager = plugin.getTriggerManager();
        if (triggerManager != null) {
            triggerManager.onDialogComplete(player, playerId, dialogId);
        }
    }

    @Override
    public void onDialogInput(Player player, String dialogId, String input) {
        // Input is only logged and goes to no trigger.
        LOGGER.fine("Dialog input: " + player.getPlayerRef().getUsername()
                + " -> " + dialogId + " input=" + input);
    }

    /**
     * Update quest markers on all relevant citizens for this player.
     * Sets or clears the appropriate marker via CitizenService.
     */
    public void updateMarkersForPlayer(Player player) {
        updateMarkersForPlayer(player, false);
    }

    /**
     * Update quest markers and optionally send login notifications.
     */
    public void updateMarkersForPlayer(Player player, boolean notifyOnLogin) {
        CitizenService citizenService = CitizenService.getInstance();
        QuestService questService = plugin.getQuestService();

        // Without either service, markers are neither set nor cleared, so existing markers stay as
        // they are.
        if (citizenService == null || questService == null) {
            return;
        }

        UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();

        // Relevant NPCs: citizens with dialogs plus citizens with a quest profile.
        Set<String> relevantCitizenIds = new HashSet<>();
        // Citizens with dialogs count even without a profile. Without a phase they get their
        // marker cleared, which removes markers left from an earlier state.
        for (CitizenData citizen : citizenService.getAllCitizens()) {
            if (citizen.dialogs != null && !citizen.dialogs.isEmpty()) {
                relevantCitizenIds.add(citizen.id);
            }
        }
        if (profileService != null) {
            // The set merges ids that appear both with dialogs and with a profile.
            relevantCitizenIds.addAll(profileService.getProfileCitizenIds());
        }

        // Login notification: collect info per category
        List<CitizenData> availableNpcs = notifyOnLogin ? new ArrayList<>() : null;
        List<CitizenData> turnInNpcs = notifyOnLogin ? new ArrayList<>() : null;

        for (String citizenId : relevantCitizenIds) {
            // This runs the full dialog selection for this player once per relevant citizen.
            String marker = determineMarkerForPlayer(player, citizenId);
            if (marker != null) {
                citizenService.setMarker(citizenId, playerId, marker);

                if (notifyOnLogin) {
                    CitizenData citizen = citizenService.getCitizen(citizenId);
                    if (citizen != null) {
                        if ("quest_available".equals(marker)) {
                            availableNpcs.add(citizen);
                        } else if ("quest_turn_in".equals(marker)) {
                            turnInNpcs.add(citizen);
                        }
                    }
                }
            } else {
                citizenService.clearMarker(citizenId, playerId);
            }
        }

        // Login notifications
        if (notifyOnLogin) {
            // In this class the notifications go only to the log at FINE level.
            sendLoginNotifications(player, availableNpcs, turnInNpcs);
        }

        LOGGER.fine("Updated markers for " + player.getPlayerRef().getUsername()
                + " across " + relevantCitizenIds.size() + " citizens");
    }

    /**
     * Log login notifications about available and turn-in quests.
     */
    private void sendLoginNotifications(Player player,
                                        List<CitizenData> availableNpcs,
                                        List<CitizenData> turnInNpcs) {
        // Turn-in notifications
        if (!turnInNpcs.isEmpty()) {
            LOGGER.fine("[Login] " + player.getPlayerRef().getUsername()
                    + " has " + turnInNpcs.size() + " turn-in quest(s)");
        }

        // Available quest notifications
        if (!availableNpcs.isEmpty()) {
            LOGGER.fine("[Login] " + player.getPlayerRef().getUsername()
                    + " has " + availableNpcs.size() + " available quest(s)");
        }
    }

    /**
     * Determine the citizen marker for a specific player at a specific NPC.
     *
     * Maps the phase chosen by {@link QuestNPCProfileService#selectDialog} to a
     * citizen marker ({@code quest_available}, {@code quest_turn_in}, {@code quest_progress}).
     */
    private String determineMarkerForPlayer(Player player, String citizenId) {
        // Without a profile service every relevant citizen gets its marker cleared.
        if (profileService == null) {
            return null;
        }
        QuestNPCProfileService.DialogResult result = profileService.selectDialog(player, citizenId);
        if (result == null || result.phase == null) {
            return null;
        }
        // SELECTION shows the same marker as OFFER. not_ready, default and none map to null, so
        // the marker is cleared.
        return switch (result.phase) {
            case "offer" -> "quest_available";
            case "complete" -> "quest_turn_in";
            case "active" -> "quest_progress";
            case "selection" -> "quest_available";
            default -> null;
        };
    }
}
