/*
 * Groups the quest administration subcommands under one root command that requires the
 * ks.quest.admin node and also answers to a short alias. Commands that act on another player find
 * them by name among the plugin's online players, then hand the real work to
 * plugin.runOnPlayerThread along with a fallback built by noWorld; results are mostly reported
 * from inside those callbacks. Test and spawn helpers act on the sender, whom resolveCachedPlayer
 * maps to the plugin's cached Player. Arguments come from the raw input string through
 * parseArgsAfter, which keeps the words after the subcommand keyword, or wordsFromSubcommand,
 * which drops the first word. Export and import build a fresh service on each call, and import
 * only reads files inside the exports folder.
 */
package com.draterel.quests.commands;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.draterel.core.tracking.TrackingService;
import com.draterel.core.util.CommandUtils;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.CurrencyHelper;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.service.QuestExportService;
import com.draterel.quests.service.QuestImportService;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.util.LegacyText;
import com.draterel.quests.util.ShowcaseCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Admin command for quest system management.
 * Requires admin permission.
 */
public class QuestAdminCommand extends AbstractCommandCollection {

    /**
     * Every inner command reaches this enclosing instance for the online-player cache, the quest
     * service, trigger and chapter managers, the config data folder and the logger, so the
     * collection must be built with a live plugin.
     */
    private final QuestPlugin plugin;

    /**
     * The root command requires ks.quest.admin, and each subcommand defined in this class asks for
     * the same node in its own constructor, so the check holds wherever a subcommand is reached
     * from.
     */
    public QuestAdminCommand(QuestPlugin plugin) {
        super("ksquestadmin", "QuestBook admin commands");
        this.requirePermission("ks.quest.admin");
        this.plugin = plugin;
        // The alias changes only the first word of the input. parseArgsAfter looks for the
        // subcommand keyword, and wordsFromSubcommand drops the first word whatever it is, so both
        // parse the same way under either root name.
        this.addAliases("qadmin");

        // Core admin commands
        addSubCommand(new ReloadCommand());
        addSubCommand(new StartQuestCommand());
        addSubCommand(new CompleteQuestCommand());
        addSubCommand(new ClaimQuestCommand());
        addSubCommand(new ResetQuestCommand());
        addSubCommand(new SetStreakCommand());
        addSubCommand(new ResetDailyCommand());
        addSubCommand(new ResetWeeklyCommand());

        // Testing commands
        addSubCommand(new TestQuestCommand(plugin));
        // The test commands from here through DebugCommand act on the sender. Each one rejects
        // console use with a Players only reply before doing anything else.
        addSubCommand(new TestFirstJoinCommand());
        addSubCommand(new TestStartQuestCommand());
        addSubCommand(new TestZoneCommand());
        addSubCommand(new TestNpcCommand());
        addSubCommand(new ResetPlayerCommand());
        addSubCommand(new DebugCommand());

        // Testing helpers
        addSubCommand(new SpawnMerchantCommand());
        addSubCommand(new SpawnTempleMerchantCommand());
        addSubCommand(new TokensCommand());

        // Admin panel
        addSubCommand(new PanelCommand());

        // NPC Profile Editor
        addSubCommand(new NpcProfileCommand());

        // Export/Import
        addSubCommand(new ExportCommand());
        addSubCommand(new ImportCommand());

        // Debug mode toggle
        addSubCommand(new DebugModeCommand());
    }

    /**
     * Linear scan over the values of the plugin's online-player map. It compares usernames
     * case-insensitively and returns the first match, so typing "alex" finds a player named
     * "Alex". It costs one comparison per online player.
     */
    private Player findPlayerByName(String name) {
        for (Player p : plugin.getOnlinePlayers().values()) {
            if (p.getPlayerRef().getUsername().equalsIgnoreCase(name)) {
                return p;
            }
        }
        // No online match gives null. Each caller turns that into a red Player not found reply and
        // stops before any quest data is touched.
        return null;
    }

    /**
     * Resolves the plugin-cached {@link Player} of the command sender via
     * {@link CommandUtils#resolvePlayerRef}. Returns {@code null} when the sender
     * cannot be resolved or no cached player exists.
     */
    private Player resolveCachedPlayer(final CommandContext ctx) {
        // A console sender, or a player that cannot be resolved, yields a null PlayerRef and so a
        // null Player. A resolved player can still give null when the plugin has no cached entry
        // under that UUID.
        final PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
        return pr != null ? this.plugin.getPlayer(pr.getUuid()) : null;
    }

    /**
     * Reload command.
     */
    private class ReloadCommand extends CommandBase {
        /**
         * The name reload becomes the keyword after the root. No extra arguments are allowed, so
         * the command takes none.
         */
        ReloadCommand() {
            super("reload", "Reloads the quest configuration");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // A console sender skips this block completely. A player sender is refused with the
            // localized no-permission text when it cannot be resolved, lacks the node, or is
            // showcase-blocked.
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr == null || !pr.hasPermission("ks.quest.admin") || ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            try {
                // reloadAll returns a human-readable summary, which is shown in grey after the
                // localized confirmation. If the reload throws, only the exception message reaches
                // the sender; nothing is logged at this point.
                String summary = plugin.reloadAll();
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("admin.config_reloaded")));
                ctx.sendMessage(Message.raw(summary).color("#AAAAAA"));
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Error reloading config: " + e.getMessage()));
            }
        }
    }

    /**
     * Opens the admin panel UI.
     */
    private class PanelCommand extends AbstractPlayerCommand {
        /**
         * The panel needs an in-world player, which is why this class extends
         * AbstractPlayerCommand and receives the entity ref, store and PlayerRef instead of
         * resolving them from the context.
         */
        PanelCommand() {
            super("panel", "Opens the quest admin panel UI");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> playerRef,
                @Nonnull PlayerRef playerRefData,
                @Nonnull World world
        ) {
            // Check permission
            if (!playerRefData.hasPermission("ks.quest.admin")) {
                ctx.sendMessage(LegacyText.of("§c" + QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            // The admin UI is opened for the plugin's cached Player, looked up by the PlayerRef's
            // UUID. If the cache has no entry, the command stops with a red message before any UI
            // work.
            Player player = plugin.getPlayer(playerRefData.getUuid());
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            try {
                ctx.sendMessage(LegacyText.of("§e" + QuestI18n.getInstance().get("admin.opening_panel")));
                // openAdmin receives the cached Player, the PlayerRef, the live entity ref and the
                // store together. The success line is logged only if this call returns without
                // throwing; a failure is both shown to the sender and logged as severe.
                plugin.openAdmin(player, playerRefData, playerRef, store);
                plugin.getPluginLogger().info("Admin panel opened for: " + playerRefData.getUsername());
            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cError opening admin panel: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to open admin panel");
            }
        }
    }

    /**
     * Opens the NPC Profile Editor UI.
     */
    private class NpcProfileCommand extends AbstractPlayerCommand {
        NpcProfileCommand() {
            super("npcprofile", "Opens the quest NPC profile editor");
            this.requirePermission("ks.quest.admin");
            // Extra arguments are allowed so an optional citizen id can follow the keyword. The
            // value is read by hand from the input string.
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> playerRef,
                @Nonnull PlayerRef playerRefData,
                @Nonnull World world
        ) {
            // Without a cached Player the command ends silently, with no reply to the sender.
            Player player = plugin.getPlayer(playerRefData.getUuid());
            if (player == null) return;

            // Only the first word after npcprofile is used, and any later words are ignored. With
            // nothing after the keyword, citizenId stays null and the editor is opened with a null
            // id; the last argument is passed as null in either case.
            String[] args = parseArgsAfter(ctx.getInputString(), "npcprofile");
            String citizenId = args.length > 0 ? args[0] : null;

            plugin.openNpcProfileEditor(player, playerRefData, playerRef, store, citizenId, null);
        }
    }

    /**
     * Start quest command.
     */
    private class StartQuestCommand extends CommandBase {
        StartQuestCommand() {
            super("start", "Starts a quest for a player");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // Permission is checked on the raw sender first. The showcase check below runs only
            // when the sender resolves to a PlayerRef, so an unresolved player sender is not
            // stopped there.
            if (ctx.isPlayer() && !ctx.sender().hasPermission("ks.quest.admin")) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr != null && ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            // Example: "/ksquestadmin start Alex intro_1" gives args [Alex, intro_1]. Fewer than
            // two words gives the usage hint, and any words after the quest id are ignored.
            String[] args = parseArgsAfter(ctx.getInputString(), "start");
            if (args.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin start <player> <questId>"));
                return;
            }

            String playerName = args[0];
            String questId = args[1];

            // Find player online
            Player targetPlayer = findPlayerByName(playerName);
            if (targetPlayer == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer not found: " + playerName));
                return;
            }

            // startQuest runs through runOnPlayerThread, which hands the callback the Player as p.
            // The boolean it returns picks the reply, and exceptions are caught and logged inside
            // the callback, because the outer method has no try block around this call. The
            // noWorld fallback covers the case where the target's world is not available.
            plugin.runOnPlayerThread(targetPlayer.getUuid(), p -> {
                try {
                    boolean success = plugin.getQuestService().startQuest(p, questId);
                    if (success) {
                        ctx.sendMessage(LegacyText.of("§aStarted quest '" + questId + "' for " + playerName));
                    } else {
                        // A false result does not say why, so the reply lists the possible reasons
                        // together.
                        ctx.sendMessage(LegacyText.of("§cFailed to start quest '" + questId + "' for " + playerName + " (already active/completed or prerequisites not met)"));
                    }
                } catch (Exception e) {
                    ctx.sendMessage(LegacyText.of("§cError starting quest: " + e.getMessage()));
                    LOGGER.at(Level.SEVERE).withCause(e).log("Failed to start quest via admin command");
                }
            }, noWorld(ctx));
        }
    }

    /** Fallback run when the target player's world is not available. */
    private static Runnable noWorld(final CommandContext ctx) {
        // The runnable captures ctx, so whichever thread runs the fallback can reply to the
        // original sender with the localized text in red.
        return () -> ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("quest.admin.cmd.no_world")).color("#FF5555"));
    }

    // Upper bound for a single admin-given token amount, far below the int ceiling.
    static final int MAX_TOKENS_AT_ONCE = 1_000_000;

    /**
     * Parses a {@code /ksquestadmin tokens <amount>} argument.
     *
     * <p>Returns the amount only when it is an integer in
     * {@code [1, MAX_TOKENS_AT_ONCE]}. A non-numeric value yields {@code null}
     * instead of propagating a {@link NumberFormatException} out of the command
     * body, and a zero/negative/out-of-range value yields {@code null} too so
     * the caller can report a usage error.
     *
     * @param rawArg the raw text the admin typed for the amount
     * @return the validated amount (1..MAX_TOKENS_AT_ONCE) or {@code null} if invalid
     */
    static Integer tokenAmount(final String rawArg) {
        try {
            // Integer.parseInt accepts an optional leading sign, so "+50" gives 50. Text such as
            // "1,000" or "abc", a null argument, and values beyond the int range all throw
            // NumberFormatException and end as null instead of wrapping around.
            int parsed = Integer.parseInt(rawArg);
            // Examples: "0" and "-10" fail the lower bound, "1000001" fails the upper bound, and
            // "250" passes and is returned as 250.
            if (parsed < 1 || parsed > MAX_TOKENS_AT_ONCE) {
                return null;
            }
            return parsed;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Splits the input into words and drops the first one; null or blank input yields an empty array.
    static String[] wordsFromSubcommand(final String inputString) {
        // Trimming first stops leading spaces from producing an empty first word, and splitting on
        // runs of whitespace makes repeated spaces harmless.
        final String[] words = (inputString == null || inputString.isBlank())
                ? new String[0]
                : inputString.trim().split("\\s+");
        // For "ksquestadmin testzone Zone_A" the words are [ksquestadmin, testzone, Zone_A], and
        // the result is [testzone, Zone_A]. That is why callers read their argument at index 1. A
        // one-word input yields an empty array.
        return words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[0];
    }

    /**
     * Parses arguments after a specific keyword.
     */
    private static String[] parseArgsAfter(String inputString, String keyword) {
        // Words are split on runs of whitespace. The keyword is matched case-insensitively, and
        // the first matching word wins, so arguments are taken from the earliest occurrence.
        String[] parts = inputString.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            if (keyword.equalsIgnoreCase(parts[i])) {
                // argCount is zero when the keyword is the last word, which gives an empty array.
                // Example: "qadmin reset Alex intro_1" with keyword reset matches at index 1, so
                // argCount is 4 - 1 - 1 = 2 and the result is [Alex, intro_1].
                int argCount = parts.length - i - 1;
                String[] args = new String[argCount];
                System.arraycopy(parts, i + 1, args, 0, argCount);
                return args;
            }
        }
        return new String[0]; // No args after keyword
    }

    /**
     * Complete quest command - forces quest completion.
     */
    private class CompleteQuestCommand extends CommandBase {
        CompleteQuestCommand() {
            super("complete", "Completes a quest for a player");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // Same two-step gate as start: the node is checked on the raw sender, then the
            // showcase check applies when a PlayerRef resolves.
            if (ctx.isPlayer() && !ctx.sender().hasPermission("ks.quest.admin")) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr != null && ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            String[] args = parseArgsAfter(ctx.getInputString(), "complete");
            if (args.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin complete <player> <questId>"));
                return;
            }

            String playerName = args[0];
            String questId = args[1];

            Player targetPlayer = findPlayerByName(playerName);
            if (targetPlayer == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer not found: " + playerName));
                return;
            }

            // The quest id is checked against the loaded config before switching threads. An
            // unknown id is reported without touching player data, and the definition is captured
            // here for the objective loop inside the callback.
            QuestDefinition quest = plugin.getQuestConfig().getQuestById(questId);
            if (quest == null) {
                ctx.sendMessage(LegacyText.of("§cQuest not found: " + questId));
                return;
            }

            UUID playerId = targetPlayer.getUuid();
            plugin.runOnPlayerThread(playerId, p -> {
                try {
                    // Player data is fetched inside the callback by the UUID taken from the name
                    // lookup. A missing record is reported and nothing is changed.
                    PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
                    if (data == null) {
                        ctx.sendMessage(LegacyText.of("§cNo player data for " + playerName));
                        return;
                    }

                    // Only a quest the player has started has a progress entry, so an id that
                    // exists in the config but was never started is refused here.
                    QuestProgress progress = data.getQuestProgress(questId);
                    if (progress == null) {
                        ctx.sendMessage(LegacyText.of("§cQuest '" + questId + "' is not active for " + playerName));
                        return;
                    }

                    // Each objective's stored progress is set to its configured count. For
                    // example, an objective needing 10 with 3 recorded becomes 10, so the stored
                    // progress matches every target before completeQuest runs. The data is marked
                    // dirty only when the definition has an objective list.
                    if (quest.getObjectives() != null) {
                        for (Objective obj : quest.getObjectives()) {
                            progress.setObjectiveProgress(obj.getId(), obj.getCount());
                        }
                        data.markDirty();
                    }

                    // completeQuest receives the Player handed to the callback, not the one found
                    // by name.
                    plugin.getQuestService().completeQuest(p, questId);
                    ctx.sendMessage(LegacyText.of("§aForce-completed quest '" + questId + "' for " + playerName));
                } catch (Exception e) {
                    ctx.sendMessage(LegacyText.of("§cError completing quest: " + e.getMessage()));
                    LOGGER.at(Level.SEVERE).withCause(e).log("Failed to complete quest via admin command");
                }
            }, noWorld(ctx));
        }
    }

    /**
     * Reset quest command.
     */
    private class ResetQuestCommand extends CommandBase {
        ResetQuestCommand() {
            super("reset", "Resets a quest for a player");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (ctx.isPlayer() && !ctx.sender().hasPermission("ks.quest.admin")) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr != null && ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            String[] args = parseArgsAfter(ctx.getInputString(), "reset");
            if (args.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin reset <player> <questId>"));
                return;
            }

            String playerName = args[0];
            String questId = args[1];

            Player targetPlayer = findPlayerByName(playerName);
            if (targetPlayer == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer not found: " + playerName));
                return;
            }

            try {
                // The UUID is read back through the plugin's PlayerRef cache for the cached
                // player. Any exception from these lookups goes to the catch below, which replies
                // and logs it.
                UUID playerId = plugin.getPlayerRef(targetPlayer.getUuid()).getUuid();
                PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
                // Data presence is checked here to pick the reply, and checked again inside the
                // callback before resetQuest is called, because the callback does its own lookup.
                if (data != null) {
                    plugin.runOnPlayerThread(playerId, p -> {
                        PlayerQuestData d = plugin.getQuestService().getPlayerData(playerId);
                        if (d != null) d.resetQuest(questId);
                    }, noWorld(ctx));
                    ctx.sendMessage(LegacyText.of("§aReset quest '" + questId + "' for " + playerName));
                } else {
                    ctx.sendMessage(LegacyText.of("§cNo data found for " + playerName));
                }
            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cError resetting quest: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to reset quest via admin command");
            }
        }
    }

    /**
     * Sets a player's current quest streak in days.
     */
    private class SetStreakCommand extends CommandBase {
        SetStreakCommand() {
            super("setstreak", "Sets a player's streak");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr == null || !pr.hasPermission("ks.quest.admin") || ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            String[] args = parseArgsAfter(ctx.getInputString(), "setstreak");
            // Both the player name and the day count are needed; words after them are ignored.
            if (args.length < 2) {
                ctx.sendMessage(Message.raw("Usage: /ksquestadmin setstreak <player> <days>").color("#FFFF55"));
                return;
            }

            Player target = findPlayerByName(args[0]);
            if (target == null) {
                ctx.sendMessage(Message.raw("Player not found: " + args[0]).color("#FF5555"));
                return;
            }

            int days;
            try {
                // Negative values are clamped, so "-4" stores a 0-day streak. Text such as "five",
                // or a number too large for an int, throws and is rejected with a red reply.
                days = Math.max(0, Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                ctx.sendMessage(Message.raw("Days must be a number: " + args[1]).color("#FF5555"));
                return;
            }

            UUID playerId = target.getUuid();
            // The streak is stored by UUID on the target's thread. The confirmation sent right
            // after reports the clamped value, not the typed text.
            plugin.runOnPlayerThread(playerId, p -> plugin.getQuestService().setQuestStreak(playerId, days), noWorld(ctx));
            ctx.sendMessage(Message.raw("Streak of " + args[0] + " set to " + days + " days").color("#55FF55"));
        }
    }

    /**
     * Forces the daily quest reset for all online players.
     * Ready-to-claim quests are preserved.
     */
    private class ResetDailyCommand extends CommandBase {
        ResetDailyCommand() {
            super("resetdaily", "Forces a daily quest reset");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr == null || !pr.hasPermission("ks.quest.admin") || ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            // The scheduler returns the number of players it reset, and that count is echoed in
            // the reply. Console and permitted players reach this through the same call.
            int players = plugin.getResetScheduler().performDailyReset(true);
            ctx.sendMessage(Message.raw("Daily quests reset for " + players + " online player(s). Ready-to-claim dailies were kept.").color("#55FF55"));
        }
    }

    /**
     * Forces the weekly quest reset for all online players.
     */
    private class ResetWeeklyCommand extends CommandBase {
        ResetWeeklyCommand() {
            super("resetweekly", "Forces a weekly quest reset");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr == null || !pr.hasPermission("ks.quest.admin") || ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            // Same flow as the daily reset. The weekly scheduler method supplies the count shown
            // to the sender.
            int players = plugin.getResetScheduler().performWeeklyReset(true);
            ctx.sendMessage(Message.raw("Weekly quests reset for " + players + " online player(s). Ready-to-claim weeklies were kept.").color("#55FF55"));
        }
    }

    /**
     * Claims a finished quest on behalf of a player - the counterpart to
     * {@code complete}. Unlike {@link CompleteQuestCommand} it does not force
     * the objectives; the quest must already be ready to claim.
     */
    private class ClaimQuestCommand extends CommandBase {
        ClaimQuestCommand() {
            super("claim", "Claims a finished quest for a player (no force)");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // Only the node check gates this command before the arguments are parsed.
            if (ctx.isPlayer() && !ctx.sender().hasPermission("ks.quest.admin")) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }
            String[] args = parseArgsAfter(ctx.getInputString(), "claim");
            if (args.length < 2) {
                ctx.sendMessage(Message.raw("Usage: /ksquestadmin claim <player> <questId>").color("#FFFF55"));
                return;
            }

            Player target = findPlayerByName(args[0]);
            if (target == null) {
                ctx.sendMessage(Message.raw("Player not found: " + args[0]).color("#FF5555"));
                return;
            }

            final String questId = args[1];
            final String name = args[0];
            // The service is captured once, so the readiness check and the completion inside the
            // callback use the same instance.
            final QuestService service = plugin.getQuestService();
            plugin.runOnPlayerThread(target.getUuid(), p -> {
                PlayerQuestData data = service.getPlayerData(p.getUuid());
                // Unlike complete, objectives are left as they are. completeQuest runs only when
                // player data exists and isReadyToClaim accepts the quest; a missing data record
                // gets the same not-ready reply as an unfinished quest.
                if (data != null && service.isReadyToClaim(data, questId)) {
                    service.completeQuest(p, questId);
                    ctx.sendMessage(Message.raw("Claimed quest '" + questId + "' for " + name).color("#55FF55"));
                } else {
                    ctx.sendMessage(Message.raw("Quest '" + questId + "' is not ready to claim for " + name).color("#FF5555"));
                }
            }, noWorld(ctx));
        }
    }

    /**
     * Test command to simulate first join trigger.
     */
    private class TestFirstJoinCommand extends CommandBase {
        TestFirstJoinCommand() {
            super("testfirstjoin", "Simulates first join trigger for yourself");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            // The sender must be in the plugin's player cache, since the trigger needs the Player
            // object and not just the sender.
            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            try {
                // The UUID comes from the plugin's PlayerRef cache for this player and is passed
                // to the trigger together with the Player.
                UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();

                // Force first join regardless of isFirstJoin status
                ctx.sendMessage(LegacyText.of("§e[TEST] Force-firing FirstJoin trigger (bypassing isFirstJoin guard)..."));
                plugin.getPluginLogger().info("[TEST] Force-fire FirstJoin trigger for: " + player.getPlayerRef().getUsername());
                // forceFirstJoin runs through runOnPlayerThread. The two grey and green replies
                // below are sent by this method after that call returns, so they do not reflect
                // what the trigger did; the console log shows the outcome.
                plugin.runOnPlayerThread(playerId, p ->
                    plugin.getTriggerManager().forceFirstJoin(p, playerId),
                    noWorld(ctx));

                ctx.sendMessage(LegacyText.of("§a[TEST] FirstJoin trigger executed! Check console logs."));
                ctx.sendMessage(LegacyText.of("§7Use /ksquestadmin debug to see active quests"));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§c[TEST] Error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to execute first join test");
            }
        }
    }

    /**
     * Test command to manually start the tutorial quest.
     */
    private class TestStartQuestCommand extends CommandBase {
        TestStartQuestCommand() {
            super("teststart", "Starts tutorial_welcome quest for yourself");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            try {
                ctx.sendMessage(LegacyText.of("§e[TEST] Starting tutorial_welcome quest..."));
                plugin.getPluginLogger().info("[TEST] Manual quest start for: " + player.getPlayerRef().getUsername());

                plugin.runOnPlayerThread(player.getUuid(), p -> {
                    // The quest id is fixed here. Unlike start, this command cannot target another
                    // quest or another player.
                    boolean success = plugin.getQuestService().startQuest(p, "tutorial_welcome");
                    if (success) {
                        ctx.sendMessage(LegacyText.of("§a[TEST] Quest started!"));
                    } else {
                        ctx.sendMessage(LegacyText.of("§c[TEST] Quest could not be started (already active/completed?)"));
                    }
                }, noWorld(ctx));

                ctx.sendMessage(LegacyText.of("§7Use /ksquestadmin debug to see active quests"));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§c[TEST] Error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to start test quest");
            }
        }
    }

    /**
     * Test command to simulate zone discovery trigger.
     */
    private class TestZoneCommand extends CommandBase {
        TestZoneCommand() {
            super("testzone", "Simulates entering a zone. Usage: /ksquestadmin testzone <zoneName>");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }
            // The showcase check uses the cached player's PlayerRef and runs before any argument
            // parsing.
            if (ShowcaseCompat.isShowcaseBlocked(player.getPlayerRef())) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            // Example: "/ksquestadmin testzone Zone_A" gives parts [testzone, Zone_A], so zoneName
            // is Zone_A. Only that one word is used, and later words are ignored.
            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            if (parts.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin testzone <zoneName>"));
                ctx.sendMessage(LegacyText.of("§7Example: /ksquestadmin testzone Forgotten_Temple"));
                return;
            }

            String zoneName = parts[1];

            try {
                UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();
                ctx.sendMessage(LegacyText.of("§e[TEST] Simulating zone discovery: " + zoneName));
                plugin.getPluginLogger().info("[TEST] Manual zone trigger for: " +
                    player.getPlayerRef().getUsername() + " -> " + zoneName);

                // Fire zone discovery event (on player thread)
                plugin.runOnPlayerThread(playerId, p -> {
                    // The objective tracker is updated first, then the trigger manager, both with
                    // the same zone name and on the player's thread, so objective progress is
                    // recorded before any zone trigger runs.
                    plugin.getObjectiveTracker().onZoneDiscovered(p, zoneName);
                    plugin.getTriggerManager().onZoneEnter(p, playerId, zoneName);
                }, noWorld(ctx));

                ctx.sendMessage(LegacyText.of("§a[TEST] Zone trigger executed!"));
                ctx.sendMessage(LegacyText.of("§7Use /ksquestadmin debug to see quest progress"));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§c[TEST] Error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to execute test zone command");
            }
        }
    }

    /**
     * Test command to simulate NPC interaction trigger.
     */
    private class TestNpcCommand extends CommandBase {
        TestNpcCommand() {
            super("testnpc", "Simulates interacting with an NPC. Usage: /ksquestadmin testnpc <npcId>");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }
            if (ShowcaseCompat.isShowcaseBlocked(player.getPlayerRef())) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            // Parsing matches testzone: parts[1] is the NPC id, and fewer than two words shows the
            // usage hint with an example.
            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            if (parts.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin testnpc <npcId>"));
                ctx.sendMessage(LegacyText.of("§7Example: /ksquestadmin testnpc merchant_aldric"));
                return;
            }

            String npcId = parts[1];

            try {
                UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();
                ctx.sendMessage(LegacyText.of("§e[TEST] Simulating NPC interaction: " + npcId));
                plugin.getPluginLogger().info("[TEST] Manual NPC trigger for: " +
                    player.getPlayerRef().getUsername() + " -> " + npcId);

                // Fire NPC interaction event (on player thread)
                plugin.runOnPlayerThread(playerId, p -> {
                    // Same order as testzone: objective progress for the NPC interaction is
                    // recorded before the trigger manager reacts to it.
                    plugin.getObjectiveTracker().onNpcInteract(p, npcId);
                    plugin.getTriggerManager().onNpcInteract(p, playerId, npcId);
                }, noWorld(ctx));

                ctx.sendMessage(LegacyText.of("§a[TEST] NPC trigger executed!"));
                ctx.sendMessage(LegacyText.of("§7Use /ksquestadmin debug to see quest progress"));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§c[TEST] Error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to execute test NPC command");
            }
        }
    }

    /**
     * Reset all quest data for yourself - for testing first join.
     */
    private class ResetPlayerCommand extends CommandBase {
        ResetPlayerCommand() {
            super("resetme", "Resets all your quest data (for testing)");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }
            if (ShowcaseCompat.isShowcaseBlocked(player.getPlayerRef())) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            try {
                // The username is read from the PlayerRef before the callback so the new record
                // can be built with it inside the lambda.
                UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();
                ctx.sendMessage(LegacyText.of("§c[TEST] Resetting all quest data..."));

                // Reset on player thread
                String username = player.getPlayerRef().getUsername();
                plugin.runOnPlayerThread(playerId, p -> {
                    // Clear and reset player data via QuestService
                    PlayerQuestData freshData = new PlayerQuestData(playerId.toString(), username);
                    freshData.markDirty();
                    // After the data is replaced, the first-join flag is reset so testfirstjoin
                    // behaves as for a new player, as the reply below says.
                    plugin.getQuestService().setPlayerData(playerId, freshData);

                    // Reset first join flag
                    plugin.getTriggerManager().resetFirstJoinStatus(playerId);

                    // Clear stored facts
                    if (plugin.getFactsDatabase() != null) {
                        // Stored facts are cleared only when the plugin has a facts database.
                        // Without one, only the quest record and the first-join status are reset.
                        plugin.getFactsDatabase().clearPlayerFacts(playerId);
                    }

                    // Both replies are sent from inside the callback after all the reset steps, so
                    // they confirm work that has already run.
                    ctx.sendMessage(LegacyText.of("§a[TEST] All quest data has been reset!"));
                    ctx.sendMessage(LegacyText.of("§7You can now use /ksquestadmin testfirstjoin"));
                }, noWorld(ctx));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§c[TEST] Error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to reset player quest data");
            }
        }
    }

    /**
     * Debug quest system state.
     */
    private class DebugCommand extends CommandBase {
        DebugCommand() {
            super("debug", "Shows quest debug info for yourself");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            try {
                UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();
                // Data is read directly on the command's thread rather than through
                // runOnPlayerThread, so the report is a snapshot and is not taken on the player's
                // thread.
                PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);

                ctx.sendMessage(LegacyText.of("§6========== QUEST DEBUG =========="));

                // The header is sent first, so a missing record still shows it, followed by the
                // red error line.
                if (data == null) {
                    ctx.sendMessage(LegacyText.of("§cNo player data found!"));
                    return;
                }

                // Active Quests
                ctx.sendMessage(LegacyText.of("§e--- Active Quests ---"));
                Map<String, QuestProgress> activeQuests = data.getActiveQuests();
                if (activeQuests.isEmpty()) {
                    ctx.sendMessage(LegacyText.of("§7No active quests"));
                } else {
                    // Each active quest prints its id followed by its objective counters. For
                    // example, objectives talk at 1 and walk at 0 print "intro_1 [talk=1,
                    // walk=0]". The first flag keeps a comma from appearing before the first pair,
                    // and a quest with null or empty progress prints its id alone.
                    for (var entry : activeQuests.entrySet()) {
                        String questId = entry.getKey();
                        QuestProgress progress = entry.getValue();
                        StringBuilder sb = new StringBuilder("§a" + questId);
                        if (progress != null && !progress.getObjectiveProgress().isEmpty()) {
                            sb.append(" §7[");
                            boolean first = true;
                            for (var objEntry : progress.getObjectiveProgress().entrySet()) {
                                if (!first) sb.append(", ");
                                first = false;
                                sb.append(objEntry.getKey()).append("=").append(objEntry.getValue());
                            }
                            sb.append("]");
                        }
                        ctx.sendMessage(LegacyText.of(sb.toString()));
                    }
                }

                // Completed Quests
                ctx.sendMessage(LegacyText.of("§e--- Completed Quests ---"));
                // Completed quests, facts and chapters are each checked for null and for
                // emptiness, and fall back to a grey placeholder line instead of failing.
                Set<String> completed = data.getCompletedQuests();
                if (completed != null && !completed.isEmpty()) {
                    ctx.sendMessage(LegacyText.of("§7" + String.join(", ", completed)));
                } else {
                    ctx.sendMessage(LegacyText.of("§7No completed quests"));
                }

                // Facts (Story Status)
                ctx.sendMessage(LegacyText.of("§e--- Facts (Story-Status) ---"));
                Map<String, Object> facts = data.getFacts();
                if (facts != null && !facts.isEmpty()) {
                    for (var entry : facts.entrySet()) {
                        ctx.sendMessage(LegacyText.of("§b" + entry.getKey() + " §7= §f" + entry.getValue()));
                    }
                } else {
                    ctx.sendMessage(LegacyText.of("§7No facts set"));
                }

                // Completed Chapters
                ctx.sendMessage(LegacyText.of("§e--- Completed Chapters ---"));
                Set<String> chapters = data.getCompletedChapters();
                if (chapters != null && !chapters.isEmpty()) {
                    ctx.sendMessage(LegacyText.of("§d" + String.join(", ", chapters)));
                } else {
                    ctx.sendMessage(LegacyText.of("§7No chapters completed"));
                }

                // First Join Status & other
                ctx.sendMessage(LegacyText.of("§e--- Status ---"));
                ctx.sendMessage(LegacyText.of("§7First Join: §f" + data.isFirstJoin()));
                ctx.sendMessage(LegacyText.of("§7Streak: §f" + data.getCurrentStreak() + " days"));

                // Triggers registered
                int triggerCount = plugin.getTriggerManager() != null ?
                    plugin.getTriggerManager().getTriggerCount() : 0;
                // The trigger and chapter counts fall back to 0 when their manager is null, so the
                // report still completes.
                ctx.sendMessage(LegacyText.of("§7Registered Triggers: §f" + triggerCount));

                // Chapters registered
                int chapterCount = plugin.getChapterManager() != null ?
                    plugin.getChapterManager().getChapterCount() : 0;
                ctx.sendMessage(LegacyText.of("§7Registered Chapters: §f" + chapterCount));

                ctx.sendMessage(LegacyText.of("§6=================================="));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cError: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to execute debug command");
            }
        }
    }

    /**
     * Spawn merchant command - spawns an NPC (default Kweebec_Merchant) at player's location.
     */
    private class SpawnMerchantCommand extends CommandBase {
        SpawnMerchantCommand() {
            super("spawnmerchant", "Spawns an NPC at your location");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            // Check admin permission
            if (!player.getPlayerRef().hasPermission("ks.quest.admin")) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }
            if (ShowcaseCompat.isShowcaseBlocked(player.getPlayerRef())) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            // Kweebec_Merchant is used when no type word follows the subcommand; any later words
            // are ignored.
            String npcType = "Kweebec_Merchant"; // Default

            if (parts.length >= 2) {
                npcType = parts[1];
            }

            final String finalNpcType = npcType;
            // The world comes from the cached Player. Without one there is nowhere to schedule the
            // spawn, so the command stops here.
            World world = player.getWorld();
            if (world == null) {
                ctx.sendMessage(LegacyText.of("§cCould not determine world"));
                return;
            }

            ctx.sendMessage(LegacyText.of("§eSpawning " + finalNpcType + "..."));

            // The spawn work is handed to world.execute. Every step inside the lambda checks for
            // null and replies on its own, and exceptions are caught in the lambda, since they are
            // not reported through this method.
            world.execute(() -> {
                try {
                    // The holder is found through the UUID from the plugin's PlayerRef cache. Its
                    // TransformComponent supplies the spawn position, so the NPC appears where the
                    // sender stands.
                    Holder<EntityStore> playerHolder = plugin.getPlayerHolder(
                        plugin.getPlayerRef(player.getUuid()).getUuid());
                    if (playerHolder == null) {
                        ctx.sendMessage(LegacyText.of("§cCould not find player holder"));
                        return;
                    }

                    TransformComponent transformComponent =
                        (TransformComponent) playerHolder.getComponent(TransformComponent.getComponentType());
                    if (transformComponent == null) {
                        ctx.sendMessage(LegacyText.of("§cCould not determine player position"));
                        return;
                    }
                    Vector3d position = transformComponent.getPosition();
                    // The NPC gets a zero rotation here; the sender's facing is not used.
                    Rotation3f rotation = new Rotation3f(0, 0, 0);

                    NPCPlugin npcPlugin = NPCPlugin.get();
                    if (npcPlugin == null) {
                        ctx.sendMessage(LegacyText.of("§cNPCPlugin not available"));
                        return;
                    }

                    // The store is reached through the world's EntityStore, and each link in that
                    // chain is null-checked with its own reply.
                    EntityStore entityStore = world.getEntityStore();
                    if (entityStore == null) {
                        ctx.sendMessage(LegacyText.of("§cCould not determine EntityStore"));
                        return;
                    }

                    Store<EntityStore> store = entityStore.getStore();
                    if (store == null) {
                        ctx.sendMessage(LegacyText.of("§cCould not determine Store"));
                        return;
                    }

                    // spawnNPC receives the store, the type name, null as the third argument, the
                    // position and the rotation. A null result is reported as an unknown NPC type,
                    // along with some types to try.
                    var result = npcPlugin.spawnNPC(store, finalNpcType, null, position, rotation);

                    if (result != null) {
                        ctx.sendMessage(LegacyText.of("§a" + finalNpcType + " NPC spawned!"));
                        // The casts truncate toward zero for display, so x = 12.7 shows as 12 and
                        // y = -3.6 shows as -3.
                        ctx.sendMessage(LegacyText.of("§7Position: " + (int)position.x + ", " + (int)position.y + ", " + (int)position.z));
                    } else {
                        ctx.sendMessage(LegacyText.of("§cFailed to spawn. NPC type '" + finalNpcType + "' does not exist."));
                        ctx.sendMessage(LegacyText.of("§7Try: Kweebec_Merchant, Kweebec_Rootling, Klops_Merchant"));
                    }

                } catch (Exception e) {
                    ctx.sendMessage(LegacyText.of("§cError: " + e.getMessage()));
                    LOGGER.at(Level.SEVERE).withCause(e).log("Failed to spawn merchant NPC");
                }
            });
        }
    }

    /**
     * Spawns a merchant NPC at a fixed position in the Forgotten Temple.
     */
    private class SpawnTempleMerchantCommand extends AbstractPlayerCommand {
        SpawnTempleMerchantCommand() {
            super("spawntemplemerchant", "Spawns Quest Merchant in Forgotten Temple");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> playerRef, PlayerRef playerRefData, World world) {
            // The showcase check uses the PlayerRef handed to execute; no cached Player is needed
            // here.
            if (ShowcaseCompat.isShowcaseBlocked(playerRefData)) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            // The type defaults as in spawnmerchant, and parts[1] overrides it when it is present.
            String npcType = "Kweebec_Merchant";

            if (parts.length >= 2) {
                npcType = parts[1];
            }

            try {
                // Spawn at Forgotten Temple
                Vector3d position = new Vector3d(5034.28, 159.0, 4986.707);
                Rotation3f rotation = new Rotation3f(7.5f, -20.3f, 0);

                ctx.sendMessage(LegacyText.of("§eSpawning " + npcType + " in Forgotten Temple..."));

                NPCPlugin npcPlugin = NPCPlugin.get();
                if (npcPlugin == null) {
                    ctx.sendMessage(LegacyText.of("§cNPCPlugin not available"));
                    return;
                }

                // The NPC is created in the store passed to execute, at the fixed position above.
                var result = npcPlugin.spawnNPC(store, npcType, null, position, rotation);

                if (result != null) {
                    ctx.sendMessage(LegacyText.of("§a" + npcType + " NPC spawned in Forgotten Temple!"));
                    ctx.sendMessage(LegacyText.of("§7Position: " + (int)position.x + ", " + (int)position.y + ", " + (int)position.z));

                    // Get the spawned entity ref for tracking
                    Ref<EntityStore> npcRef = result.first();
                    INonPlayerCharacter npc = result.second();

                    plugin.getPluginLogger().info("Spawned " + npcType + " at Temple position. Ref: " + npcRef);
                } else {
                    ctx.sendMessage(LegacyText.of("§cFailed to spawn. NPC type '" + npcType + "' not found."));
                    ctx.sendMessage(LegacyText.of("§7Try: Kweebec_Merchant, Kweebec_Rootling, Klops_Merchant"));
                }

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cError: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to spawn temple merchant NPC");
            }
        }
    }

    /**
     * Gives quest tokens to yourself for testing.
     */
    private class TokensCommand extends AbstractPlayerCommand {
        TokensCommand() {
            super("tokens", "Gives quest tokens to yourself (default: 100)");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The sender is resolved through the context and the plugin cache instead of the
            // PlayerRef parameter, because the token service works with the cached Player.
            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            if (ShowcaseCompat.isShowcaseBlocked(player.getPlayerRef())) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            // amount is assigned exactly once in either branch: from a validated argument, or the
            // default of 100 when no argument follows tokens.
            final int amount;
            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            if (parts.length >= 2) {
                // tokenAmount limits the value to 1 through MAX_TOKENS_AT_ONCE. Zero, negative,
                // non-numeric or too-large input stops the command with the range in the usage
                // line.
                final Integer typed = tokenAmount(parts[1]);
                if (typed == null) {
                    ctx.sendMessage(LegacyText.of("§cUsage: /ksquestadmin tokens [1-"
                        + MAX_TOKENS_AT_ONCE + "]"));
                    return;
                }
                amount = typed;
            } else {
                amount = 100;
            }

            try {
                // The balance is read first for the overflow check. Because amount is at most
                // 1,000,000, Integer.MAX_VALUE - amount cannot underflow. Example: with
                // 2,147,483,000 tokens and amount 1,000, the limit is 2,147,482,647, the balance
                // is above it, and nothing is added.
                int currentTokens = plugin.getQuestService().getPlayerQuestTokens(player);
                // Guard against integer overflow of the balance
                if (currentTokens > Integer.MAX_VALUE - amount) {
                    ctx.sendMessage(LegacyText.of("§cYou already have too many tokens to add "
                        + amount + "."));
                    return;
                }
                // The total is read again after adding, so the reply shows the stored balance
                // reported by the service rather than a value computed here.
                plugin.getQuestService().addPlayerQuestTokens(player, amount);
                int newTotal = plugin.getQuestService().getPlayerQuestTokens(player);

                CurrencyHelper ch = CurrencyHelper.getInstance();
                // Without a CurrencyHelper instance the reply uses the plain name Quest Tokens.
                String currName = ch != null ? ch.getFullCurrencyName() : "Quest Tokens";

                ctx.sendMessage(LegacyText.of("§a+" + amount + " " + currName + " received!"));
                ctx.sendMessage(LegacyText.of("§7Total: " + currentTokens + " -> " + newTotal + " " + currName));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cError: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to give quest tokens");
            }
        }
    }

    /**
     * Toggles live tracking debug mode. Logs quest events
     * in real-time to the server console.
     */
    private class DebugModeCommand extends CommandBase {
        DebugModeCommand() {
            super("debugmode", "Toggles live tracking debug output in server console");
            this.requirePermission("ks.quest.admin");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw("Players only"));
                return;
            }

            Player player = resolveCachedPlayer(ctx);
            if (player == null) {
                ctx.sendMessage(LegacyText.of("§cPlayer entity not cached."));
                return;
            }

            // Besides the node required at registration, the cached player's PlayerRef is checked
            // for the node and for the showcase block before anything is toggled.
            if (!player.getPlayerRef().hasPermission("ks.quest.admin")) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }
            if (ShowcaseCompat.isShowcaseBlocked(player.getPlayerRef())) {
                ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                return;
            }

            TrackingService ts = TrackingService.getInstance();
            if (ts == null) {
                ctx.sendMessage(Message.raw("TrackingService not available").color("#FF5555"));
                return;
            }

            UUID playerId = plugin.getPlayerRef(player.getUuid()).getUuid();
            // toggleDebug flips the per-player flag keyed by UUID and returns the new state, which
            // picks the reply. Running the command twice turns debug output on and then off again.
            boolean enabled = ts.toggleDebug(playerId);

            if (enabled) {
                ctx.sendMessage(Message.raw("[DEBUG MODE ON] Events are being logged to the server console.").color("#55FF55"));
                ctx.sendMessage(Message.raw("Enter again to deactivate.").color("#AAAAAA"));
            } else {
                ctx.sendMessage(Message.raw("[DEBUG MODE OFF]").color("#FF5555"));
            }
        }
    }

    // === EXPORT/IMPORT COMMANDS ===

    /**
     * Export quest data as JSON.
     * Usage:
     *   /ksquestadmin export quest <questId>    - Export single quest
     *   /ksquestadmin export chapter <chapterId> - Export chapter
     *   /ksquestadmin export all                 - Export full backup
     */
    private class ExportCommand extends CommandBase {
        ExportCommand() {
            super("export", "Exports quest data as JSON. Usage: export <quest|chapter|all> [id]");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (ctx.isPlayer()) {
                PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr == null || !pr.hasPermission("ks.quest.admin") || ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
            }
            // parts[0] is the export keyword, parts[1] the type and parts[2] the id where one is
            // needed. With no type word, usage and examples are shown.
            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            if (parts.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin export <quest|chapter|all> [id]"));
                ctx.sendMessage(LegacyText.of("§7Examples:"));
                ctx.sendMessage(LegacyText.of("§7  /ksquestadmin export quest daily_mine_stone"));
                ctx.sendMessage(LegacyText.of("§7  /ksquestadmin export chapter chapter_0_tutorial"));
                ctx.sendMessage(LegacyText.of("§7  /ksquestadmin export all"));
                return;
            }

            // The type is lowercased, so QUEST, Quest and quest all reach the same case.
            String exportType = parts[1].toLowerCase();
            // A new export service is built on each call, holding only the plugin reference.
            QuestExportService exportService = new QuestExportService(plugin);
            Path result;

            try {
                switch (exportType) {
                    // A quest export needs an id word. A null path from the service is reported as
                    // an unknown quest, and on success only the file name is shown, not the full
                    // path.
                    case "quest" -> {
                        if (parts.length < 3) {
                            ctx.sendMessage(LegacyText.of("§cUsage: /ksquestadmin export quest <questId>"));
                            return;
                        }
                        String questId = parts[2];
                        ctx.sendMessage(LegacyText.of("§eExporting quest '" + questId + "'..."));
                        result = exportService.exportQuest(questId);
                        if (result != null) {
                            ctx.sendMessage(LegacyText.of("§aQuest exported: " + result.getFileName()));
                        } else {
                            ctx.sendMessage(LegacyText.of("§cExport failed. Quest '" + questId + "' not found."));
                        }
                    }
                    // The chapter branch mirrors the quest branch, and a null path is reported as
                    // an unknown chapter id.
                    case "chapter" -> {
                        if (parts.length < 3) {
                            ctx.sendMessage(LegacyText.of("§cUsage: /ksquestadmin export chapter <chapterId>"));
                            return;
                        }
                        String chapterId = parts[2];
                        ctx.sendMessage(LegacyText.of("§eExporting chapter '" + chapterId + "'..."));
                        result = exportService.exportChapter(chapterId);
                        if (result != null) {
                            ctx.sendMessage(LegacyText.of("§aChapter exported: " + result.getFileName()));
                        } else {
                            ctx.sendMessage(LegacyText.of("§cExport failed. Chapter '" + chapterId + "' not found."));
                        }
                    }
                    // A full backup takes no id, so any extra words after all are ignored.
                    case "all" -> {
                        ctx.sendMessage(LegacyText.of("§eExporting full backup..."));
                        result = exportService.exportAll();
                        if (result != null) {
                            ctx.sendMessage(LegacyText.of("§aFull backup exported: " + result.getFileName()));
                        } else {
                            ctx.sendMessage(LegacyText.of("§cExport failed. Check console for details."));
                        }
                    }
                    // Any other type word lists the three accepted values and exports nothing.
                    default -> {
                        ctx.sendMessage(LegacyText.of("§cUnknown export type: " + exportType));
                        ctx.sendMessage(LegacyText.of("§7Valid types: quest, chapter, all"));
                    }
                }
            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cExport error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to execute export command");
            }
        }
    }

    /**
     * Import quest data from JSON.
     * Usage:
     *   /ksquestadmin import <filename>          - Import from exports/ folder
     *   /ksquestadmin import list                - List available export files
     *   /ksquestadmin import <filename> overwrite - Overwrite existing quests
     */
    private class ImportCommand extends CommandBase {
        ImportCommand() {
            super("import", "Imports quest data from JSON. Usage: import <filename|list> [overwrite]");
            this.requirePermission("ks.quest.admin");
            this.setAllowsExtraArguments(true);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // consoleRight is passed to the import service. It stays true for console senders; for
            // players it is replaced by QuestAdminAccess.mayConsole.
            boolean consoleRight = true; // console sender keeps the right
            if (ctx.isPlayer()) {
                final PlayerRef pr = CommandUtils.resolvePlayerRef(ctx);
                if (pr == null || !pr.hasPermission("ks.quest.admin") || ShowcaseCompat.isShowcaseBlocked(pr)) {
                    ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")));
                    return;
                }
                // Permitted players get consoleRight from QuestAdminAccess.mayConsole, evaluated
                // for their PlayerRef.
                consoleRight = QuestAdminAccess.mayConsole(pr);
            }
            final String[] parts = wordsFromSubcommand(ctx.getInputString());
            if (parts.length < 2) {
                ctx.sendMessage(LegacyText.of("§eUsage: /ksquestadmin import <filename|list> [overwrite]"));
                ctx.sendMessage(LegacyText.of("§7Examples:"));
                ctx.sendMessage(LegacyText.of("§7  /ksquestadmin import list"));
                ctx.sendMessage(LegacyText.of("§7  /ksquestadmin import quest_daily_mine_stone_2026-02-09.json"));
                ctx.sendMessage(LegacyText.of("§7  /ksquestadmin import full_backup_2026-02-09.json overwrite"));
                return;
            }

            String arg = parts[1];

            // List available files
            if ("list".equalsIgnoreCase(arg)) {
                // The list keyword is matched case-insensitively before any path work, so a file
                // literally named list cannot be imported by that name.
                listExportFiles(ctx);
                return;
            }

            boolean overwrite = parts.length >= 3 &&
                    "overwrite".equalsIgnoreCase(parts[2]);

            // Build file path
            Path exportsFolder = plugin.getQuestConfig().getDataFolder().resolve("exports");
            // The file name is resolved under the data folder's exports directory. Overwrite mode
            // is on only when the third word equals overwrite, case-insensitively; any other third
            // word keeps duplicates skipped.
            Path importFile = exportsFolder.resolve(arg);

            // Security: ensure file is in exports folder
            try {
                // Both paths are normalized before the prefix test, so dot-dot segments collapse.
                // "../quests.json" becomes a sibling of exports and is refused, and an absolute
                // argument replaces the base in resolve and is refused unless it lies inside
                // exports. Path.startsWith compares whole name elements, so a folder named
                // exports_old does not count as inside exports.
                if (!importFile.normalize().startsWith(exportsFolder.normalize())) {
                    ctx.sendMessage(LegacyText.of("§cSecurity: File must be in the exports/ folder"));
                    return;
                }
            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cInvalid file path"));
                return;
            }

            // The existence check comes after the containment check, so paths outside exports are
            // refused before they are ever looked up on disk.
            if (!Files.exists(importFile)) {
                ctx.sendMessage(LegacyText.of("§cFile not found: " + arg));
                ctx.sendMessage(LegacyText.of("§7Use '/ksquestadmin import list' to see available files"));
                return;
            }

            try {
                ctx.sendMessage(LegacyText.of("§eImporting from " + arg +
                        (overwrite ? " §c(overwrite mode)" : " §7(skip duplicates)") + "§e..."));

                // A fresh import service receives the file, the overwrite flag and consoleRight.
                // Its result gives the summary, the per-item messages and an error count.
                QuestImportService importService = new QuestImportService(plugin);
                QuestImportService.ImportResult result = importService.importFromFile(importFile, overwrite, consoleRight);

                // On success the summary is shown in green, each message in grey, and a nonzero
                // error count as a yellow hint. On failure the summary and messages are shown in
                // red.
                if (result.isSuccess()) {
                    ctx.sendMessage(LegacyText.of("§a" + result.getSummary()));
                    for (String msg : result.getMessages()) {
                        ctx.sendMessage(LegacyText.of("§7  " + msg));
                    }
                    if (result.getErrors() > 0) {
                        ctx.sendMessage(LegacyText.of("§e" + result.getErrors() + " errors occurred. Check console."));
                    }
                } else {
                    ctx.sendMessage(LegacyText.of("§cImport failed: " + result.getSummary()));
                    for (String msg : result.getMessages()) {
                        ctx.sendMessage(LegacyText.of("§c  " + msg));
                    }
                }

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cImport error: " + e.getMessage()));
                LOGGER.at(Level.SEVERE).withCause(e).log("Failed to execute import command");
            }
        }

        private void listExportFiles(CommandContext ctx) {
            // The folder is built exactly as in the import path above, so every name listed here
            // can be passed straight back to import.
            Path exportsFolder = plugin.getQuestConfig().getDataFolder().resolve("exports");

            if (!Files.exists(exportsFolder)) {
                ctx.sendMessage(LegacyText.of("§7No exports folder found. Export something first!"));
                return;
            }

            try {
                List<String> files = new ArrayList<>();
                // Files.list is not recursive and keeps the directory open until its stream is
                // closed, which the try-with-resources block does. The suffix test is
                // case-sensitive, so .JSON files are skipped. Paths are sorted in their natural
                // order before only the file names are kept.
                try (Stream<Path> stream = Files.list(exportsFolder)) {
                    stream.filter(p -> p.toString().endsWith(".json"))
                          .sorted()
                          .forEach(p -> files.add(p.getFileName().toString()));
                }

                if (files.isEmpty()) {
                    ctx.sendMessage(LegacyText.of("§7No export files found in exports/ folder"));
                    return;
                }

                ctx.sendMessage(LegacyText.of("§6========== Available Export Files =========="));
                for (String file : files) {
                    ctx.sendMessage(LegacyText.of("§a  " + file));
                }
                ctx.sendMessage(LegacyText.of("§7Use: /ksquestadmin import <filename> [overwrite]"));

            } catch (Exception e) {
                ctx.sendMessage(LegacyText.of("§cError listing files: " + e.getMessage()));
            }
        }
    }
}
