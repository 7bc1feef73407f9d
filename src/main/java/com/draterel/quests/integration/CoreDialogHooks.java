package com.draterel.quests.integration;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.QuestScreens;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links Quests to the Core 2.9.0+ dialog and NPC-integration surface
 * (two dialog actions, two windows, a fact condition provider and an NPC reference provider).
 * The whole Core link lives in a nested holder, so nothing new is resolved from Core
 * until it is first used; an older Core degrades via {@link LinkageError}.
 */
public final class CoreDialogHooks {

    /** Core window owner - the namespace its two windows live under. */
    static final String OWNER = "quests";

    /**
     * Both window ids are registered under OWNER, so unregisterOwner removes them together.
     */
    public static final String WINDOW_BOOK = "questbook";
    public static final String WINDOW_SETTINGS = "questbook.settings";

    private static final Logger LOGGER = Logger.getLogger("DrateRel QuestBook");
    /**
     * Separate from CoreDialogEditor's flag; each link logs its own old-Core message once.
     */
    private static final AtomicBoolean OLD_CORE_LOGGED = new AtomicBoolean();

    /** True once {@link #register} was called and not yet undone by {@link #unregister}. */
    private static volatile boolean attempted;

    private CoreDialogHooks() {
    }

    /**
     * Install the dialog actions, windows, fact conditions and NPC reference provider.
     * Against an older Core this logs once and does nothing.
     */
    public static void register(QuestPlugin plugin) {
        // Set before the attempt, so unregister still cleans up after a register that failed
        // partway.
        attempted = true;
        try {
            Holder.register(plugin);
        } catch (LinkageError e) {
            if (OLD_CORE_LOGGED.compareAndSet(false, true)) {
                LOGGER.info("No start_quest/set_fact dialog actions, Questbook windows or NPC references: " +
                        "Core lacks its 2.9.0 API (" + e + ")");
                LOGGER.log(Level.FINE, "Core dialog hooks failed", e);
            }
        }
    }

    /** Remove every registration made by {@link #register}. */
    public static void unregister() {
        // Skips Core entirely when nothing was registered; the flag is cleared first so a repeat
        // call is a no-op.
        if (!attempted) return;
        attempted = false;
        try {
            Holder.unregister();
        } catch (LinkageError | RuntimeException e) {
            LOGGER.fine("Core dialog hooks were not registered: " + e);
        }
    }

    /** Opens the NPC profile editor; {@code back} is the return action, or {@code null}. */
    @FunctionalInterface
    public interface NpcEditorOpener {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                  Store<EntityStore> store, String citizenId, Runnable back);
    }

    /**
     * Install the NPC profile editor callback in Core's mod menu registry. Uses the
     * back-aware callback where Core has it, otherwise the plain one without a back action.
     */
    public static void registerNpcProfileEditor(NpcEditorOpener opener) {
        try {
            // Core291 names the back-aware callback type; a Core without it throws LinkageError,
            // and the plain callback below is installed instead.
            Core291.registerNpcProfileEditor(opener);
        } catch (LinkageError e) {
            // The cast picks the plain callback overload; the back action is always null on this
            // path.
            ModMenuRegistry.setNpcProfileEditorCallback(
                    (ModMenuRegistry.NpcProfileEditorCallback) (player, playerRef, ref, store, npcId) ->
                            opener.open(player, playerRef, ref, store, npcId, null));
        }
    }

    /** Linked only from inside {@link #registerNpcProfileEditor}. */
    private static final class Core291 {
        static void registerNpcProfileEditor(NpcEditorOpener opener) {
            ModMenuRegistry.setNpcProfileEditorCallback((ModMenuRegistry.NpcProfileEditorBackCallback) opener::open);
        }
    }

    /** Opens the Questbook for a dialog {@code window} action, after a permission check,
     *  in the player's language. */
    static void openBook(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                         Store<EntityStore> store, String tab, String permission) {
        // Without a player or player ref, the dialog action does nothing and sends no message.
        if (player == null || playerRef == null) return;
        // The permission message and the book both run inside KsLang.run for this player.
        KsLang.run(playerRef, () -> {
            if (!playerRef.hasPermission(permission, true)) {
                playerRef.sendMessage(Message.raw(QuestI18n.getInstance().get("error.no_permission"))
                        .color("#FF5555"));
                return;
            }
            QuestScreens.openBook(player, playerRef, ref, store, tab);
        });
    }

    /** Core links below, named only from inside {@link #register} and {@link #unregister}. */
    private static final class Holder {

        // Removes the previous provider instance before installing a new one on re-register.
        private static volatile QuestFactConditionProvider factConditions;

        static void register(QuestPlugin plugin) {
            DialogActions.register(new StartQuestActionType(plugin));
            DialogActions.register(new SetFactActionType(plugin));

            DialogService dialogs = DialogService.getInstance();
            // Without a DialogService no fact condition provider is installed; the rest still
            // registers.
            if (dialogs != null) {
                // A re-register removes the previous provider first, so two providers never answer
                // fact conditions at once.
                QuestFactConditionProvider old = factConditions;
                if (old != null) dialogs.removeConditionProvider(old);
                factConditions = new QuestFactConditionProvider(plugin);
                dialogs.addConditionProvider(factConditions);
            }

            // A null tab opens the book's default tab; the settings window passes "settings" and
            // needs its own permission.
            DialogActions.registerWindow(WINDOW_BOOK, OWNER,
                    lang -> HookText.t(lang, "dialogwindow.questbook"),
                    (player, playerRef, ref, store) ->
                            openBook(player, playerRef, ref, store, null, "ks.quest.user.use"));
            DialogActions.registerWindow(WINDOW_SETTINGS, OWNER,
                    lang -> HookText.t(lang, "dialogwindow.questbook_settings"),
                    (player, playerRef, ref, store) ->
                            openBook(player, playerRef, ref, store, "settings", "ks.quest.user.settings"));

            // Reference providers are skipped when no CitizenService exists.
            CitizenService citizens = CitizenService.getInstance();
            if (citizens != null) {
                citizens.registerReferenceProvider(OWNER, new QuestNpcReferenceProvider(plugin));
            }
        }

        static void unregister() {
            // Removes what was registered under OWNER, including both windows.
            DialogActions.unregisterOwner(OWNER);
            QuestFactConditionProvider facts = factConditions;
            // Cleared before removal, so a later register has no stale provider to remove.
            factConditions = null;
            DialogService dialogs = DialogService.getInstance();
            if (facts != null && dialogs != null) dialogs.removeConditionProvider(facts);
            CitizenService citizens = CitizenService.getInstance();
            if (citizens != null) citizens.unregisterReferenceProvider(OWNER);
        }
    }
}
