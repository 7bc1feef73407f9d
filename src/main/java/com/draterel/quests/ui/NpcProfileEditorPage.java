package com.draterel.quests.ui;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.QuestPlugin;

/**
 * Stand-alone window for one NPC profile. Opens the admin editor on the
 * {@code "profiles"} tab for a given citizen and keeps the citizen id and
 * back callback on the page.
 */
public class NpcProfileEditorPage extends QuestAdminPage {

    private final String citizenId;
    private final Runnable back;

    public NpcProfileEditorPage(QuestPlugin plugin, Player player, PlayerRef playerRef) {
        // Opens the Profiles tab with no citizen pre-selected and no back callback.
        this(plugin, player, playerRef, null, null);
    }

    /**
     * @param citizenId the citizen to open the Profiles tab on.
     */
    public NpcProfileEditorPage(QuestPlugin plugin, Player player, PlayerRef playerRef,
                                String citizenId) {
        this(plugin, player, playerRef, citizenId, null);
    }

    /**
     * @param citizenId the citizen to open the Profiles tab on.
     * @param back      optional callback handed to the editor's back arrow.
     */
    public NpcProfileEditorPage(QuestPlugin plugin, Player player, PlayerRef playerRef,
                                String citizenId, Runnable back) {
        super(plugin, player, playerRef);
        this.citizenId = citizenId;
        this.back = back;
        // The shell already exists here because the base constructor creates it; a null citizenId
        // is passed to the shell unchanged.
        openOn("profiles", citizenId);
        // A null back leaves the header back arrow without an outer action.
        withBack(back);
    }

    /** @return the citizen the popup was opened for, or {@code null}. */
    public String citizenId() {
        return citizenId;
    }

    /** @return the back callback, or {@code null}. */
    public Runnable back() {
        return back;
    }

}
