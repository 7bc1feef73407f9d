/*
 * Opens the quest book straight on its settings tab for the sending player. Non-player senders and
 * players without the settings permission get a localized error and an already completed future.
 * For a valid entity reference, the task is queued on the player's world. It fetches the Player
 * component and calls QuestScreens.openBook with the fixed tab "settings", and failures are only
 * logged.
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
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.QuestScreens;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * /ksquestsettings command - opens Quest Settings directly.
 * Permission: ks.quest.user.settings
 */
public class QuestSettingsCommand extends AbstractCommand {

    /**
     * Used only for the warning and failure log lines.
     */
    private final QuestPlugin plugin;

    public QuestSettingsCommand(QuestPlugin plugin) {
        super("ksquestsettings", "Opens the Quest Settings directly", false);
        // The only check happens in execute, against the same settings permission that gates
        // "/ksquest settings".
        this.requireNoPermission(); // gated per-invocation below
        this.plugin = plugin;
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        // There is no separate use-permission check here; the settings permission alone decides
        // access.
        if (!playerRef.hasPermission("ks.quest.user.settings", true)) {
            playerRef.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission")).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            final Store<EntityStore> store = ref.getStore();
            final EntityStore entityStore = store.getExternalData();
            // The world is the executor for runAsync, so the Player lookup and the screen opening
            // both run on that world.
            World world = entityStore.getWorld();
            return CompletableFuture.runAsync(() -> {
                try {
                    Player player = (Player)store.getComponent(ref, Player.getComponentType());
                    // A missing Player component logs a warning and leaves the screen closed,
                    // while the future still completes normally.
                    if (player == null) {
                        plugin.getPluginLogger().warning("Player component is null");
                        return;
                    }
                    QuestScreens.openBook(player, playerRef, ref, store, "settings");
                } catch (Exception e) {
                    // A caught exception ends the task normally, so callers of the returned future
                    // never see it fail.
                    plugin.getPluginLogger().severe("Failed to open QuestSettings: " + e.getMessage());
                }
            }, world);
        } else {
            // Reached when the sender's entity reference is null or no longer valid.
            ctx.sendMessage(Message.raw(QuestI18n.getInstance().get("error.player_ref_invalid")));
            return CompletableFuture.completedFuture(null);
        }
    }
}
