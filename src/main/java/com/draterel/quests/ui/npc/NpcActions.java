package com.draterel.quests.ui.npc;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.quests.QuestPlugin;

/**
 * The two quest-giver actions the windows can perform, as one-call helpers.
 */
final class NpcActions {

    /**
     * Not instantiable. Both helpers return the quest service's result unchanged.
     */
    private NpcActions() {
    }

    /** Accepts an offer from this giver. */
    static boolean accept(QuestPlugin plugin, Player player, String npcId, String questId) {
        return plugin.getQuestService().acceptFromNpc(player, npcId, questId);
    }

    /** Claims a ready reward from this giver. */
    static boolean claim(QuestPlugin plugin, Player player, String npcId, String questId) {
        return plugin.getQuestService().claimAtNpc(player, npcId, questId);
    }
}
