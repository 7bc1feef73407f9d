/*
 * Answers quest condition types for core dialogs by reading the player's quest data fresh on each
 * call and handing the decision to QuestConditionRules through an anonymous Status that maps each
 * check to PlayerQuestData or QuestService. handles() defers to the same rules class, so both
 * accept the same types. A missing service, player or data short-circuits to negate, which matches
 * what the rules return for an unmet condition.
 */
package com.draterel.quests.citizen;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.dialog.DialogConditionProvider;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.service.QuestService;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stellt die Quest-Condition-Types fuer Core-Dialoge bereit.
 *
 * Liest den Spieler-Quest-Zustand frisch bei jeder Auswertung.
 * Ohne {@link QuestService} oder ohne {@link PlayerQuestData} gilt die
 * Bedingung als nicht erfuellt (negate wird trotzdem angewendet).
 */
public class QuestDialogConditionProvider implements DialogConditionProvider {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Conditions");

    private final QuestPlugin plugin;

    public QuestDialogConditionProvider(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean handles(String conditionType) {
        return QuestConditionRules.handles(conditionType);
    }

    @Override
    public boolean evaluate(Player player, String type, String value, boolean negate) {
        QuestService questService = plugin.getQuestService();
        if (questService == null || player == null) {
            LOGGER.fine("[DialogCondition] QuestService not ready - " + type + " not met");
            // Returning negate is an unmet condition after inversion: false normally, true when
            // negated.
            return negate; // Bedingung nicht erfuellt, negate wird angewendet
        }

        UUID playerId = player.getUuid();
        PlayerQuestData data = questService.getPlayerData(playerId);
        if (data == null) {
            LOGGER.fine("[DialogCondition] PlayerData is null for " + playerId + " - " + type + " not met");
            return negate;
        }

        // negate is passed in so the rules invert exactly once; the result here must not be
        // inverted again.
        boolean result = QuestConditionRules.evaluate(type, value, negate, new QuestConditionRules.Status() {
            @Override
            public boolean active(String questId) {
                return data.hasActiveQuest(questId);
            }

            @Override
            public boolean completed(String questId) {
                return data.getCompletedQuests().contains(questId);
            }

            @Override
            public boolean available(String questId) {
                // available and ready go through QuestService, with the player and the data object
                // respectively, while active and completed read PlayerQuestData directly.
                return questService.canStartQuest(player, questId);
            }

            @Override
            public boolean ready(String questId) {
                // Rueckgabe-Bereitschaft liefert QuestService.isReadyToClaim.
                return questService.isReadyToClaim(data, questId);
            }
        });

        // The level check skips building the message when FINE is off.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("[DialogCondition] " + type + "(" + value + ") negate="
                    + negate + " -> " + result);
        }

        return result;
    }
}
