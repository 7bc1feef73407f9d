/*
 * Builds and delivers quest chat messages and toast popups to players, reading the notification
 * settings from the QuestConfig it gets once at construction. Each public method first checks the
 * enabled flag and then does its work inside KsLang.run for the recipient's PlayerRef. The
 * QuestI18n lookups and message building happen inside that callback. Quest, chapter and objective
 * names always use the config language, whoever receives them. Progress updates pass through
 * ProgressThreshold.crossed so only milestone bands and completion produce chat. Delivery goes
 * through sendMessage and sendToast, which catch and log send failures instead of passing them on.
 */
package com.draterel.quests.notification;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.localization.QuestLocalization;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Service for sending quest-related notifications to players.
 * Handles chat messages, toast notifications, and broadcasts.
 *
 * Configured via the notification config of QuestConfig.
 *
 * Messages use {@link QuestI18n} for localization.
 * Quest/chapter/objective names are resolved when a notification is sent, using the config language.
 */
public class QuestNotificationService {

    /**
     * Routine sends log at fine, chapter completions and toast successes at info, and toast
     * problems at warning.
     */
    private static final Logger LOGGER = Logger.getLogger("QuestBook Notifications");

    // Colors for Minecraft-style formatting
    private static final String COLOR_GOLD = "#FFAA00";
    private static final String COLOR_GREEN = "#55FF55";
    private static final String COLOR_YELLOW = "#FFFF55";
    private static final String COLOR_GRAY = "#AAAAAA";
    private static final String COLOR_AQUA = "#55FFFF";
    private static final String COLOR_LIGHT_PURPLE = "#FF55FF";
    private static final String COLOR_WHITE = "#FFFFFF";
    private static final String COLOR_RED = "#FF5555";

    private final QuestPlugin plugin;
    /**
     * Holds the config object fetched in the constructor; every later check reads fields of this
     * same object.
     */
    private final QuestConfig config;

    /**
     * Reads plugin.getQuestConfig() right away, so the plugin must have its config loaded before
     * this service is created.
     */
    public QuestNotificationService(QuestPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getQuestConfig();
    }

    // ================================================================
    // PUBLIC NOTIFICATION METHODS
    // ================================================================

    /**
     * Sends notification when a quest is started.
     */
    public void sendQuestStartNotification(Player player, QuestDefinition quest) {
        // Returns before KsLang.run, so when notifications are disabled neither chat nor toast is
        // produced.
        if (!isEnabled()) return;
        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            // Resolved inside the callback, in the config language rather than the player's.
            String questName = getQuestName(quest);

            // Chat message
            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.quest.new", questName)).color(COLOR_GREEN));
            sendMessage(player, msg);

            // First objective hint
            if (quest.getObjectives() != null && !quest.getObjectives().isEmpty()) {
                // Only the first objective is hinted; getObjectiveDescription falls back to a
                // generated text when the objective has no description.
                String objDesc = getObjectiveDescription(quest.getObjectives().get(0));
                Message objMsg = Message.raw("  > " + objDesc).color(COLOR_GRAY);
                sendMessage(player, objMsg);
            }

            // Toast notification
            sendToast(player,
                    i18n.get("notify.toast.new_quest"),
                    questName,
                    NotificationStyle.Success
            );

            // Logged at fine, so it only appears when that log level is enabled.
            LOGGER.fine("Sent quest start notification to " + player.getPlayerRef().getUsername() + ": " + quest.getId());
        });
    }

    /**
     * Sends progress notification when an objective is updated.
     *
     * <p>Note: this signature has no "previous" value, so it is assumed to be
     * {@code current - 1}. Callers that track the previous value should
     * use {@link #sendProgressNotification(Player, QuestDefinition, String, int, int, int)}.</p>
     */
    public void sendProgressNotification(Player player, QuestDefinition quest, String objectiveId,
                                          int current, int total) {
        // A jump of several units is judged only by its last unit: with actual progress 3 to 6 of
        // 20 and threshold 25, the check sees 5 to 6 (25% to 30%), so no band is crossed.
        sendProgressNotification(player, quest, objectiveId, current - 1, current, total);
    }

    /**
     * Sends progress notification, but only when {@code current} is a notable
     * MILESTONE — i.e. it crossed a percentage band that changed since
     * {@code previous} (a {@code progressThreshold} multiple), plus always at
     * completion. This prevents chat spam on frequent cumulative counters
     * (e.g. a kill quest = "kill N mobs": without a threshold it would message
     * on every single kill).
     */
    public void sendProgressNotification(Player player, QuestDefinition quest, String objectiveId,
                                          int previous, int current, int total) {
        if (!isEnabled()) return;
        // A separate switch from enabled: progress lines can be off while other notifications
        // still go out.
        if (!config.getNotificationConfig().showProgress) return;
        // Guards the division below; with total 0 the double division would give Infinity or NaN
        // and current >= total would wrongly count as completion.
        if (total <= 0) return;

        // Truncated toward zero, so 2 of 3 shows 66%; used only in the in-progress line.
        int percentage = (int) ((double) current / total * 100);
        // The threshold is clamped to 1..100 inside crossed. Example with threshold 25: previous
        // 4, current 5, total 20 moves 20% to 25% and returns true.
        boolean crossedThreshold = ProgressThreshold.crossed(
                previous, current, total, config.getNotificationConfig().progressThreshold);

        // Only notify on a crossed threshold, or the final completion.
        if (!crossedThreshold && current < total) {
            // Completion passes even though crossed never counts 100%; a repeated call with
            // current at or above total sends the completion line again, since no previous check
            // applies here.
            return;
        }

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            String questName = getQuestName(quest);

            Message msg;
            // At or past the total the completion text replaces the counter, so a percentage above
            // 100 is never shown.
            if (current >= total) {
                msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                        .insert(Message.raw(i18n.get("notify.objective.completed", questName)).color(COLOR_GREEN));
            } else {
                // Example line for 5 of 20: "QuestName: 5/20 (25%)".
                msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                        .insert(Message.raw(questName + ": ").color(COLOR_GRAY))
                        .insert(Message.raw(current + "/" + total + " (" + percentage + "%)").color(COLOR_GREEN));
            }
            sendMessage(player, msg);
        });
    }

    /**
     * Sends a reminder to a player that a quest is ready to complete,
     * pointing them to the QuestBook.
     */
    public void sendQuestReadyNotification(Player player, QuestDefinition quest) {
        if (!isEnabled()) return;

        // The ready reminder pairs two chat lines with a Warning-style toast, unlike the Success
        // toasts used for start and completion.
        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            String questName = getQuestName(quest);

            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.quest.ready", questName)).color(COLOR_AQUA));
            sendMessage(player, msg);

            Message infoMsg = Message.raw("  " + i18n.get("notify.quest.open_book")).color(COLOR_GRAY);
            sendMessage(player, infoMsg);

            // Toast notification
            sendToast(player,
                i18n.get("notify.toast.quest_ready"),
                questName,
                NotificationStyle.Warning
            );
        });
    }

    /**
     * Sends notification when a quest is completed (all objectives done).
     */
    public void sendQuestCompleteNotification(Player player, QuestDefinition quest) {
        // A multiplier of 1.0 makes formatReward show the configured amounts unchanged.
        sendQuestCompleteNotification(player, quest, 1.0);
    }

    /**
     * Sends notification when a quest is completed with reward multiplier shown.
     *
     * @param player       The player
     * @param quest        The completed quest
     * @param multiplier   Pre-calculated reward multiplier (1.0 = normal)
     */
    public void sendQuestCompleteNotification(Player player, QuestDefinition quest, double multiplier) {
        // The multiplier only changes the displayed reward numbers; it is not applied to anything
        // here.
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            String questName = getQuestName(quest);

            // Main completion message
            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.quest.complete", questName)).color(COLOR_GREEN));
            sendMessage(player, msg);

            // Rewards summary (with multiplier applied)
            if (quest.getRewards() != null && !quest.getRewards().isEmpty()) {
                // The first flag keeps a separator off the front, giving "Rewards: 5x a, 10 b"
                // style output on one line.
                StringBuilder rewardStr = new StringBuilder("  " + i18n.get("notify.rewards") + " ");
                boolean first = true;
                for (Reward reward : quest.getRewards()) {
                    if (!first) rewardStr.append(", ");
                    first = false;
                    // Each reward is scaled and rounded separately; see formatReward for the
                    // rounding.
                    rewardStr.append(formatReward(reward, multiplier));
                }
                Message rewardMsg = Message.raw(rewardStr.toString()).color(COLOR_GOLD);
                sendMessage(player, rewardMsg);
            }

            // Toast notification
            sendToast(player,
                    i18n.get("notify.toast.quest_complete"),
                    questName,
                    NotificationStyle.Success
            );

            LOGGER.fine("Sent quest complete notification to " + player.getPlayerRef().getUsername() + ": " + quest.getId());
        });
    }

    /**
     * Broadcasts quest completion to all other online players.
     */
    public void broadcastQuestComplete(Player completer, QuestDefinition quest) {
        // The enabled check comes before the null checks, so a disabled service returns without
        // looking at its arguments.
        if (!isEnabled()) return;
        if (completer == null || quest == null) return;

        // Read once outside the loop so every recipient's lambda shares the same name.
        final String name = completer.getPlayerRef().getUsername();

        // Skips null entries and the completer, compared by identity, so the completer gets no
        // copy of the broadcast.
        for (Player other : plugin.getOnlinePlayers().values()) {
            if (other == null || other == completer) continue;
            // Each recipient gets their own KsLang.run call, but the quest name still comes from
            // the config language for all of them.
            KsLang.run(other.getPlayerRef(), () -> {
                QuestI18n i18n = QuestI18n.getInstance();
                // The text uses named placeholders "player" and "quest" filled from the map.
                Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                        .insert(Message.raw(i18n.get("notify.broadcast.complete",
                                Map.of("player", name, "quest", getQuestName(quest)))).color(COLOR_YELLOW));
                sendMessage(other, msg);
            });
        }
    }

    /**
     * Sends notification when a new quest becomes available.
     */
    public void sendQuestAvailableNotification(Player player, QuestDefinition quest) {
        // Uses the Default toast style, unlike the Success and Warning styles of the other quest
        // notifications.
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            String questName = getQuestName(quest);

            // Chat message
            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.quest.available", questName)).color(COLOR_YELLOW));
            sendMessage(player, msg);

            // Toast notification
            sendToast(player,
                    i18n.get("notify.toast.quest_available"),
                    questName,
                    NotificationStyle.Default
            );
        });
    }

    /**
     * Sends notification when a chapter is completed.
     */
    public void sendChapterCompleteNotification(Player player, Chapter chapter) {
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            // Chapter names use the config language, like quest names.
            String chapterName = chapter.getName(config.getLanguage());

            // Chapter completion header
            sendMessage(player, Message.raw("========================================").color(COLOR_GOLD));
            Message msg = Message.raw(i18n.get("notify.chapter.prefix") + " ").color(COLOR_LIGHT_PURPLE)
                    .insert(Message.raw(i18n.get("notify.chapter.completed")).color(COLOR_GREEN));
            sendMessage(player, msg);
            sendMessage(player, Message.raw("  " + chapterName).color(COLOR_LIGHT_PURPLE));

            // Chapter rewards
            if (chapter.getRewards() != null && !chapter.getRewards().isEmpty()) {
                sendMessage(player, Message.raw("  " + i18n.get("notify.rewards") + ":").color(COLOR_GOLD));
                for (Reward reward : chapter.getRewards()) {
                    // Chapter rewards are listed one per line and never scaled, unlike the
                    // comma-joined, multiplied quest reward summary.
                    sendMessage(player, Message.raw("    > " + formatReward(reward)).color(COLOR_GOLD));
                }
            }
            sendMessage(player, Message.raw("========================================").color(COLOR_GOLD));

            // Toast
            sendToast(player,
                    i18n.get("notify.toast.chapter_complete"),
                    chapterName,
                    NotificationStyle.Success
            );

            // Logged at info, while quest start and completion log at fine.
            LOGGER.info("Sent chapter complete notification to " + player.getPlayerRef().getUsername() + ": " + chapter.getId());
        });
    }

    /**
     * Sends notification when a new chapter is unlocked.
     */
    public void sendChapterUnlockedNotification(Player player, Chapter chapter) {
        // Unlocking sends a single chat line and no toast.
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            String chapterName = chapter.getName(config.getLanguage());

            Message msg = Message.raw(i18n.get("notify.chapter.prefix") + " ").color(COLOR_LIGHT_PURPLE)
                    .insert(Message.raw(i18n.get("notify.chapter.unlocked", chapterName)).color(COLOR_AQUA));
            sendMessage(player, msg);
        });
    }

    /**
     * Sends daily quest reset notification.
     */
    public void sendDailyResetNotification(Player player) {
        // Daily and weekly resets send two chat lines and no toast.
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.daily.reset")).color(COLOR_YELLOW));
            sendMessage(player, msg);
            sendMessage(player, Message.raw("  " + i18n.get("notify.daily.open_book")).color(COLOR_GRAY));
        });
    }

    /**
     * Sends weekly quest reset notification.
     */
    public void sendWeeklyResetNotification(Player player) {
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.weekly.reset")).color(COLOR_YELLOW));
            sendMessage(player, msg);
            sendMessage(player, Message.raw("  " + i18n.get("notify.weekly.open_book")).color(COLOR_GRAY));
        });
    }

    /**
     * Sends streak milestone notification.
     */
    public void sendStreakMilestoneNotification(Player player, int days, String tier) {
        if (!isEnabled()) return;

        KsLang.run(player.getPlayerRef(), () -> {
            QuestI18n i18n = QuestI18n.getInstance();
            // Picked before building the text so the milestone line and tier name share the same
            // color.
            String tierColor = getTierColor(tier);

            Message msg = Message.raw("[Quest] ").color(COLOR_GOLD)
                    .insert(Message.raw(i18n.get("notify.streak.milestone", days)).color(tierColor));
            sendMessage(player, msg);

            // Three segments: gold prefix, the tier name in upper case and tier color, then a gold
            // suffix.
            Message rewardMsg = Message.raw("  " + i18n.get("notify.streak.reward_prefix") + " ").color(COLOR_GOLD)
                    .insert(Message.raw(tier.toUpperCase()).color(tierColor))
                    .insert(Message.raw(" " + i18n.get("notify.streak.reward_suffix")).color(COLOR_GOLD));
            sendMessage(player, rewardMsg);
        });
    }

    // ================================================================
    // HELPER METHODS
    // ================================================================

    private boolean isEnabled() {
        // Read on every call rather than cached, so a changed value in the held config takes
        // effect on the next notification.
        return config.getNotificationConfig().enabled;
    }

    /**
     * Any exception is logged at fine and dropped, so a failed line doesn't stop the following
     * lines or the toast.
     */
    private void sendMessage(Player player, Message message) {
        try {
            player.getPlayerRef().sendMessage(message);
        } catch (Exception e) {
            LOGGER.fine("Failed to send message to player: " + e.getMessage());
        }
    }

    /**
     * Title and body are sent as uncolored raw messages; a missing PlayerRef or packet handler
     * logs a warning and sends nothing.
     */
    private void sendToast(Player player, String title, String message, NotificationStyle style) {
        try {
            PlayerRef playerRef = player.getPlayerRef();
            if (playerRef == null) {
                LOGGER.warning("[Toast] playerRef is null");
                return;
            }
            PacketHandler packetHandler = playerRef.getPacketHandler();
            if (packetHandler == null) {
                LOGGER.warning("[Toast] packetHandler is null for " + player.getPlayerRef().getUsername());
                return;
            }
            // The toast goes to the player's packet handler through NotificationUtil, not through
            // the chat path used by sendMessage.
            NotificationUtil.sendNotification(
                    packetHandler,
                    Message.raw(title),
                    Message.raw(message),
                    style
            );
            // Logged at info on each successful toast.
            LOGGER.info("[Toast] Sent to " + playerRef.getUsername() + ": " + title + " — " + message + " (" + style + ")");
        } catch (Exception e) {
            // Exceptions here are logged at warning and not rethrown, so the calling notification
            // method carries on.
            LOGGER.warning("[Toast] Failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    private String getQuestName(QuestDefinition quest) {
        // Uses the config language, not the recipient's, so every player sees the same quest name.
        return quest.getName(config.getLanguage());
    }

    private String getObjectiveDescription(Objective objective) {
        String desc = objective.getDescription(config.getLanguage());
        // An empty description falls back just like a null one.
        if (desc != null && !desc.isEmpty()) {
            return desc;
        }
        // Fallback: format from objective type and target (reduce e.g. "en-US" to "en")
        String shortLang = config.getLanguage();
        // A tag without a dash is passed as is, and a null language stays null; "en-US" becomes
        // "en".
        if (shortLang != null && shortLang.contains("-")) {
            shortLang = shortLang.split("-")[0];
        }
        return QuestLocalization.formatObjective(
                objective.getType(),
                objective.getTargetDisplay(),
                shortLang
        );
    }

    private String formatReward(Reward reward) {
        return formatReward(reward, 1.0);
    }

    /**
     * Formats a reward with a multiplier applied to the displayed amount.
     */
    private String formatReward(Reward reward, double multiplier) {
        // The amount source depends on the type: item and quest_tokens use getAmount, currency
        // prefers getCurrencyAmount, the XP types use getXpAmount, and title and lootbag are not
        // scaled.
        QuestI18n i18n = QuestI18n.getInstance();
        switch (reward.getType()) {
            case "item":
                // Example: amount 3 with multiplier 1.5 gives 4.5, which Math.round turns into 5,
                // shown as "5x itemId".
                int itemAmount = (int) Math.round(reward.getAmount() * multiplier);
                return itemAmount + "x " + reward.getItemId();
            case "currency":
                // A currency amount of 0 or less falls back to getAmount before scaling.
                int currAmount = (int) Math.round((reward.getCurrencyAmount() > 0 ? reward.getCurrencyAmount() : reward.getAmount()) * multiplier);
                return currAmount + " " + reward.getCurrency();
            case "quest_tokens":
                return i18n.get("reward.tokens", (int) Math.round(reward.getAmount() * multiplier));
            case "mmo_xp":
                int mmoXp = (int) Math.round(reward.getXpAmount() * multiplier);
                return i18n.get("reward.xp.skill", mmoXp, reward.getSkill());
            case "rpg_xp":
                int rpgXp = (int) Math.round(reward.getXpAmount() * multiplier);
                return i18n.get("reward.xp", rpgXp);
            case "endless_xp":
                int endlessXp = (int) Math.round(reward.getXpAmount() * multiplier);
                return i18n.get("reward.endless_xp", endlessXp);
            // Titles and lootbags have no quantity, so the multiplier does not affect them.
            case "title":
                return i18n.get("reward.title", reward.getTitleId());
            case "leveling_xp":
                int levelXp = (int) Math.round(reward.getXpAmount() * multiplier);
                return i18n.get("reward.leveling_xp", levelXp);
            case "lootbag":
                return i18n.get("reward.lootbag") + ": " + reward.getLootbagId();
            default:
                // Unknown types are shown by their raw type string so the summary still lists
                // them.
                return reward.getType();
        }
    }

    /**
     * Matching is case-insensitive, so "Gold" gives yellow; null or unknown tiers give white.
     */
    private String getTierColor(String tier) {
        if (tier == null) return COLOR_WHITE;
        switch (tier.toLowerCase()) {
            case "bronze": return COLOR_GOLD;
            case "silver": return COLOR_GRAY;
            case "gold": return COLOR_YELLOW;
            case "platinum": return COLOR_AQUA;
            default: return COLOR_WHITE;
        }
    }
}
