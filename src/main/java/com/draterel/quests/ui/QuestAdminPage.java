package com.draterel.quests.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.service.QuestAdminAccess;
import com.draterel.quests.ui.qadmin.AdminEvent;
import com.draterel.quests.ui.qadmin.AdminShell;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Host page for the Quest Admin editor. The editor itself lives in {@code qadmin/};
 * this class owns the per-player window, routes UI events into the {@link AdminShell}
 * and exposes the public {@link #open} entry point.
 */
public class QuestAdminPage extends InteractiveCustomUIPage<AdminEvent> {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    private final Player player;
    private final PlayerRef playerRef;
    private final AdminShell shell;

    /** Actions whose failure has already been logged at SEVERE. */
    private final Set<String> failedActions = ConcurrentHashMap.newKeySet();

    // Back action supplied by the opener; handed to the shell's back arrow.
    private volatile Runnable outerBack;

    public QuestAdminPage(QuestPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                AdminEvent.CODEC);
        this.player = player;
        this.playerRef = playerRef;

        // The host's methods read page state at call time, so a back action set later through
        // withBack is still seen by the shell.
        this.shell = new AdminShell(plugin, player, playerRef, new AdminShell.Host() {
            @Override
            public void send(UICommandBuilder ui, UIEventBuilder events) {
                QuestAdminPage.this.sendUpdate(ui, events, false);
            }

            @Override
            public void close() {
                QuestAdminPage.this.close();
            }

            @Override
            public void open(CustomUIPage page, Ref<EntityStore> ref, Store<EntityStore> store) {
                player.getPageManager().openCustomPage(ref, store, page);
            }

            @Override
            public boolean isActive() {
                // Compares identity with the player's current custom page, so this turns false
                // once any other page, even another admin page, replaces this one.
                return player.getPageManager().getCustomPage() == QuestAdminPage.this;
            }

            @Override
            public Runnable back() {
                return QuestAdminPage.this.outerBack;
            }
        });
    }

    /**
     * Sets the action the shell uses for the header's back arrow.
     * Returns {@code this} for chaining.
     */
    public QuestAdminPage withBack(Runnable back) {
        this.outerBack = back;
        return this;
    }

    /**
     * Pre-selects a tab and optional target in the shell.
     *
     * @param tabId the tab to open
     * @param arg   target id or search text passed to the shell
     * @return {@code this} for chaining
     */
    public QuestAdminPage openOn(String tabId, String arg) {
        shell.openOn(tabId, arg);
        return this;
    }

    /**
     * Opens the Quest Admin editor for a player, optionally deep-linked to
     * a tab and target.
     *
     * @return {@code true} if the editor was opened, {@code false} if there is no player
     *         or the player may not view the editor.
     */
    public static boolean open(QuestPlugin plugin, Player player, PlayerRef playerRef,
                               Ref<EntityStore> ref, Store<EntityStore> store,
                               String tabId, String arg) {
        return open(plugin, player, playerRef, ref, store, tabId, arg, null);
    }

    /**
     * Variant of {@link #open(QuestPlugin, Player, PlayerRef, Ref, Store, String, String)}
     * that also registers an outer-back action for the header's back arrow.
     */
    public static boolean open(QuestPlugin plugin, Player player, PlayerRef playerRef,
                               Ref<EntityStore> ref, Store<EntityStore> store,
                               String tabId, String arg, Runnable back) {
        // A null player returns false without calling denyView, so no denial is sent.
        if (player == null) return false;
        // Access is checked before the page is built, so a denied player never gets a shell.
        if (!com.draterel.quests.ui.qadmin.AdminShell.mayView(playerRef)) {
            com.draterel.quests.service.QuestAdminAccess.denyView(playerRef);
            return false;
        }
        // The tab, target and back action are all set before the page is handed to the page
        // manager, so the first build already sees them.
        player.getPageManager().openCustomPage(ref, store,
                new QuestAdminPage(plugin, player, playerRef)
                        .openOn(tabId, arg).withBack(back));
        return true;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Checked again on every build because pages can also be built without going through open,
        // as NpcProfileEditorPage is, and access can change while the page is open.
        if (!com.draterel.quests.ui.qadmin.AdminShell.mayView(playerRef)) {
            // Hard gate: never build the editor for a viewer without view access.
            QuestAdminAccess.denyView(playerRef);
            World world = player.getWorld();
            // The close is queued on the world rather than run inside build; with no world,
            // nothing is built but the page stays open.
            if (world != null) world.execute(this::close);
            return;
        }
        KsLang.run(playerRef, () -> shell.build(ref, store, ui, events));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AdminEvent data) {
        // Handle the event in the viewer's language.
        KsLang.run(playerRef, () -> {
            try {
                // A throw from either the base handler or the shell lands in the catch below.
                super.handleDataEvent(ref, store, data);
                shell.handle(ref, store, data);
            } catch (Exception e) {
                // Log the first failure of each action at SEVERE and repeats at FINE,
                // then let the shell rebuild the page.
                if (failedActions.add(String.valueOf(data.action()))) {
                    LOGGER.log(Level.SEVERE,
                            "Quest admin event '" + data.action() + "' failed", e);
                } else {
                    LOGGER.fine("Quest admin event '" + data.action() + "' failed again: " + e);
                }
                // Only a RuntimeException from recover is caught here; anything else escapes the
                // handler.
                try {
                    shell.recover();
                } catch (RuntimeException again) {
                    LOGGER.warning("Quest admin: recovery after '" + data.action()
                            + "' failed: " + again);
                    // Last resort: send an empty update without clearing the page.
                    sendUpdate(new UICommandBuilder(), false);
                }
            }
        });
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Clear shell-owned state, then let the base page tidy up.
        try {
            // A failed cleanup is logged at FINE only, and the base dismiss still runs.
            shell.dismissed();
        } catch (RuntimeException e) {
            LOGGER.fine("Quest admin: dismiss cleanup failed: " + e.getMessage());
        }
        super.onDismiss(ref, store);
    }
}
