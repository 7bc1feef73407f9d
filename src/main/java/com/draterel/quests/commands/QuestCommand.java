/*
 * Opens the quest book for the sending player, either on its default tab or on the settings tab
 * when the second word is "settings" or "config". The handler turns away senders that are not
 * players and then checks the use permission. It then parses the raw input, and the settings word
 * needs a second permission. With a valid entity reference, the opening work is queued on the
 * player's world, which acts as the executor. There it fetches the Player component and opens the
 * book inside KsLang.run, so the player's language applies. Each early exit returns an already
 * completed future.
 */
package com.draterel.quests.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.QuestScreens;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * /ksquest command - opens the QuestBook.
 * Permission: ks.quest.user.use (gated in-handler via PlayerRef.hasPermission).
 *
 * Subcommand `settings`/`config` gated separately (ks.quest.user.settings) —
 * the same gate as /ksquestsettings.
 */
public class QuestCommand extends AbstractCommand {

    /**
     * Used here only to reach the plugin logger when opening fails.
     */
    private final QuestPlugin plugin;

    public QuestCommand(QuestPlugin plugin) {
        super("ksquest", "Opens the QuestBook", false);
        // Because registration asks for no permission, execute can apply the basic use check and
        // the stricter settings check separately.
        this.requireNoPermission(); // gated per-invocation below
        this.plugin = plugin;
        this.addAliases("ksquests", "ksquestbook", "kqb", "questbook", "qb");
        setAllowsExtraArguments(true); // allow "/ksquest settings" subcommand
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // The pattern match binds playerRef for the rest of the method; any other sender gets the
        // localized error and nothing is scheduled.
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        // This runs before any input parsing, so a player without the use permission never reaches
        // the settings branch.
        if (!playerRef.hasPermission("ks.quest.user.use", true)) {
            playerRef.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        // A null or invalid reference falls through to the else branch at the end instead of
        // scheduling work.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            final Store<EntityStore> store = ref.getStore();
            final EntityStore entityStore = store.getExternalData();
            // The world is captured here because it is passed to runAsync as the executor, so the
            // task below runs on that world.
            World world = entityStore.getWorld();

            // Parse optional subcommand from raw input (e.g. "/ksquest settings" or "/ksquest config")
            String jumpTab = null;
            boolean settingsRequested = false;
            String input = ctx.getInputString();
            if (input != null) {
                // First word is the command itself, the second one the subcommand
                String[] parts = input.trim().split("\\s+");
                if (parts.length > 1) {
                    String sub = parts[1].toLowerCase();
                    if (sub.equals("settings") || sub.equals("config")) {
                        jumpTab = "settings";
                        settingsRequested = true;
                    }
                }
            }

            // Permission gate on the settings subcommand — mirrors
            // /ksquestsettings (QuestSettingsCommand).
            if (settingsRequested && !playerRef.hasPermission("ks.quest.user.settings", true)) {
                playerRef.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission"))
                        .color("#FF5555"));
                return CompletableFuture.completedFuture(null);
            }

            // The lambda needs an effectively final copy because jumpTab is reassigned above.
            final String finalJumpTab = jumpTab;
            // Exceptions inside the task are caught and logged, so the returned future still
            // completes normally when opening fails.
            return CompletableFuture.runAsync(() -> {
                try {
                    // The component is read inside the task, on the world executor, not on the
                    // thread that ran execute.
                    Player player = (Player)store.getComponent(ref, Player.getComponentType());
                    if (player == null) {
                        plugin.getPluginLogger().warning("Player component is null");
                        return;
                    }
                    // Open inside the player's language context; the jump hint
                    // makes QuestScreens open the Settings tab directly.
                    KsLang.run(playerRef,
                            () -> QuestScreens.openBook(player, playerRef, ref, store, finalJumpTab));
                } catch (Exception e) {
                    // Only the exception message is logged, not its stack trace.
                    plugin.getPluginLogger().severe("Failed to open QuestBook: " + e.getMessage());
                }
            }, world);
        } else {
            ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.player_ref_invalid")));
            return CompletableFuture.completedFuture(null);
        }
    }
}
