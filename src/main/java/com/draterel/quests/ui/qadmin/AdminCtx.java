package com.draterel.quests.ui.qadmin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.ui.itempicker.ItemPicker;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;

import java.util.List;
import java.util.function.Consumer;

/**
 * What a tab controller can reach - the live admin session, handed in explicitly.
 */
public interface AdminCtx {

    QuestPlugin plugin();

    Player player();

    PlayerRef playerRef();

    /**
     * The player's entity handle; read its components through store().
     */
    Ref<EntityStore> ref();

    Store<EntityStore> store();

    /** The working copy every tab edits. */
    AdminDraft draft();

    /** The pending changes of the working copy. */
    List<Change> changes();

    List<Issue> issues();

    // --- status line -----------------------------------------------------
    /** Set the feedback line with an explicit tone. */
    void status(String msg, Tone tone);

    // --- i18n + navigation ---------------------------------------------
    String t(String key, Object... args);

    String language();

    /** Switch to a tab, focusing the given selector. */
    void openTab(String tab, String focusSelector);

    /** Switch to a section/anchor given by the target. */
    void jump(JumpTarget target);

    String currentTab();

    // --- modals ----------------------------------------------------------
    ItemPicker itemPicker();

    /**
     * The pick result comes back through onResult, not as a return value, so the caller's
     * follow-up work must go inside the callback.
     */
    void pickItem(ItemPicker.Request request, Consumer<ItemPicker.Result> onResult);

    /** Ask a question before running the action. */
    void confirm(String message, String action);

    /** Ask before running a console command. */
    void confirm(String title, String command, String warning, String confirm, boolean cheat);

    /** Open a modal document. */
    void openModal(String modalDoc);

    void closeModal();

    String modalDocument();

    // --- service capabilities + deferred work ---------------------------
    boolean mayAdmin();

    boolean mayConsole();

    boolean mayWrite();

    void scheduleSoft();

    /** Rebuild this very page in place. */
    void refresh();

    /** Swap the live page for another. */
    void openPage(CustomUIPage page);

    /** Run world-entity work on the world thread. */
    void runOnWorld(Runnable work);

    /** Back to the outer hub. */
    Runnable outerBack();

    /** Page-local back: re-render this page at a tab+section. */
    Runnable backHere(String tab, String section);
}
