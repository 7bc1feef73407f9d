/*
 * Handles an admin subcommand that starts a quest for a player without checking prerequisites,
 * then sets each objective's progress one below its target. The sender must be a player, pass both
 * the registration permission and QuestAdminAccess.mayWrite, and have a cached Player entity.
 * Arguments come from QuestAdminCommand.wordsFromSubcommand: the word at index 1 is the quest id,
 * and an optional word at index 2 names an online target. The quest definition is checked before
 * any state changes. The work then runs through runOnPlayerThread for the target, and a second
 * callback reports a missing world. Inside, the code starts the quest, rewrites objective
 * progress, marks the data dirty, and messages both sender and target.
 */
package com.draterel.quests.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.util.CommandUtils;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.util.LegacyText;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Test-mode for quest progression.
 *
 * Force-starts a quest for a player — ignoring prereqs — AND pre-sets every
 * objective's progress to (target - 1). The next matching player action pushes
 * each objective over the line, so the quest ends one "interaction" away from
 * completion.
 *
 * Usage: /ksquestadmin test <quest_id> [player]
 */
public class TestQuestCommand extends CommandBase {

    private final QuestPlugin plugin;

    public TestQuestCommand(QuestPlugin plugin) {
        super("test", "Force-starts a quest in test mode (ignores prerequisites, sets progress to target-1)");
        // This registration check is separate from the mayWrite check in executeSync, and a sender
        // must pass both.
        this.requirePermission("ks.quest.admin");
        // Lets the quest id and the optional player name reach the input string for the manual
        // parsing below.
        this.setAllowsExtraArguments(true);
        this.plugin = plugin;
    }

    @Override
    protected void executeSync(CommandContext ctx) {
        if (!ctx.isPlayer()) {
            ctx.sendMessage(Message.raw("Players only"));
            return;
        }
        PlayerRef senderRef = CommandUtils.resolvePlayerRef(ctx);
        if (senderRef == null || !QuestAdminAccess.mayWrite(senderRef)) {
            ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
            return;
        }

        // The sender's cached entity is needed because it becomes the target when no player name
        // is given.
        Player sender = plugin.getPlayer(senderRef.getUuid());
        if (sender == null) {
            ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
            return;
        }

        // The code reads parts[1] as the quest id, so fewer than two words means no id was
        // supplied and only usage help is sent.
        String[] parts = QuestAdminCommand.wordsFromSubcommand(ctx.getInputString());
        if (parts.length < 2) {
            ctx.sendMessage(Message.raw("Usage: /ksquestadmin test <quest_id> [player]"));
            ctx.sendMessage(Message.raw("  Forces a quest start ignoring prerequisites."));
            ctx.sendMessage(Message.raw("  Sets all objective progress to (target - 1)."));
            return;
        }

        String questId = parts[1];
        Player targetPlayer;
        if (parts.length >= 3) {
            String targetName = parts[2];
            // The name match ignores case, and only players in the plugin's online map can be
            // found.
            targetPlayer = findPlayerByName(targetName);
            if (targetPlayer == null) {
                ctx.sendMessage(Message.raw("Player '" + targetName + "' not found or not online."));
                return;
            }
        } else {
            targetPlayer = sender;
        }

        // Resolving the definition before scheduling means an unknown id is reported without
        // touching any player data.
        QuestDefinition quest = plugin.getQuestConfig().getQuestById(questId);
        if (quest == null) {
            ctx.sendMessage(Message.raw("Unknown quest: " + questId));
            return;
        }

        UUID playerId = targetPlayer.getUuid();

        // The lambda receives the target Player from runOnPlayerThread; the second callback sends
        // the localized no_world message in red.
        plugin.runOnPlayerThread(playerId, (target) -> {
            try {
                // Step 1: Force-start the quest (ignoring prereqs by using forceStartQuest)
                boolean started = plugin.getQuestService().forceStartQuest(target, questId);
                if (!started) {
                    ctx.sendMessage(Message.raw("[TEST] Could not start quest '" + questId + "' for " + target.getPlayerRef().getUsername()));
                    ctx.sendMessage(Message.raw("  The quest may already be active. Use /ksquestadmin reset first."));
                    return;
                }

                // Step 2: Get the freshly-created progress
                PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
                if (data == null) {
                    ctx.sendMessage(Message.raw("[TEST] Error: PlayerData is null after quest start."));
                    return;
                }

                QuestProgress progress = data.getQuestProgress(questId);
                if (progress == null) {
                    ctx.sendMessage(Message.raw("[TEST] Error: QuestProgress is null after quest start."));
                    return;
                }

                // Step 3: Set ALL objective progress to (target - 1)
                List<Objective> objectives = quest.getObjectives();
                StringBuilder objectiveInfo = new StringBuilder();
                for (Objective obj : objectives) {
                    int targetCount = obj.getCount();
                    // Example: a count of 5 is stored as 4 and a count of 1 as 0; a count of 0
                    // would give -1, which max clamps to 0.
                    int testProgress = Math.max(0, targetCount - 1);
                    // This overwrites whatever starting progress forceStartQuest recorded for the
                    // objective.
                    progress.setObjectiveProgress(obj.getId(), testProgress);
                    objectiveInfo.append("  - ").append(obj.getId()).append(": ")
                            .append(testProgress).append("/").append(targetCount)
                            .append(" (").append(obj.getType()).append(")\n");
                }

                // The data is flagged once, after every objective has been rewritten.
                data.markDirty();

                // Step 4: Feedback
                ctx.sendMessage(Message.raw("[TEST] Quest '" + questId + "' started in test mode for " + target.getPlayerRef().getUsername()));
                ctx.sendMessage(Message.raw("[TEST] Objectives set to (target - 1):"));
                // The builder ends each entry with a newline, so splitting turns each objective
                // into its own chat message; the isEmpty check skips any blank piece.
                for (String line : objectiveInfo.toString().split("\n")) {
                    if (!line.isEmpty()) ctx.sendMessage(Message.raw(line));
                }

                target.getPlayerRef().sendMessage(Message.raw(
                        "[QuestBook TEST] Quest '" + quest.getName("en-US") + "' started in test mode."));
                target.getPlayerRef().sendMessage(Message.raw(
                        "[QuestBook TEST] All objectives set to (target - 1). One action is enough to complete."));
                target.getPlayerRef().sendMessage(Message.raw(
                        "[QuestBook TEST] Prerequisites were ignored."));

                plugin.getPluginLogger().info("[TEST] Force-started quest '" + questId + "' for " +
                        target.getPlayerRef().getUsername() + " with progress at (target-1)");

            } catch (Exception e) {
                // The sender sees only the exception message, while the full cause goes to the
                // logger below.
                ctx.sendMessage(Message.raw("[TEST] Error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("TestQuestCommand execution failed");
            }
        }, () -> ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("quest.admin.cmd.no_world"))
                .color("#FF5555")));
    }

    /**
     * Scans the online players linearly and returns the first whose username matches ignoring
     * case, so "alice" finds "Alice"; it returns null when nobody matches.
     */
    private Player findPlayerByName(String name) {
        for (Map.Entry<UUID, Player> entry : plugin.getOnlinePlayers().entrySet()) {
            Player player = entry.getValue();
            if (player.getPlayerRef().getUsername().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
