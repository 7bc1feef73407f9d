package com.draterel.quests.ui.qprofile;

import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenAdminPage;
import com.draterel.core.citizen.admin.NpcTab;
import com.draterel.quests.integration.CoreDialogEditor;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.logging.Logger;

/**
 * The window's links into Core's own systems. Both degrade visibly with a status line instead of
 * a silently dead button.
 */
final class CoreLinks {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    // The permission nodes that reach Core's admin; any one of them is enough.
    private static final String[] CORE_ADMIN = {"ks.citizen.admin", "ks.admin"};

    private CoreLinks() {
    }

    /**
     * Opens Core's dialog editor for the NPC, {@code back} returning the admin to this window.
     * Returns {@code false} when the editor opened, and {@code true} when it did not and a
     * status line says why.
     */
    static boolean openDialogEditor(AdminCtx c, String citizenId, Runnable back) {
        // The return value is inverted: true means nothing opened and a status line was already
        // shown.
        if (!CoreDialogEditor.available()) {
            c.status(ProfileText.t("status.editor_off"), Tone.WARN);
            return true;
        }
        // back is handed to the editor so the admin can return to this window afterwards.
        if (CoreDialogEditor.open(c.player(), c.playerRef(), c.ref(), c.store(), citizenId, back)) {
            return false;
        }
        // With the permission present the editor itself is the problem; without it, say so.
        c.status(ProfileText.t(hasCoreAdmin(c) ? "status.editor_off" : "status.editor_no_perm"), Tone.WARN);
        return true;
    }

    /** Whether the player holds any node in {@link #CORE_ADMIN}. */
    private static boolean hasCoreAdmin(AdminCtx c) {
        boolean allowed = false;
        // Uses |= rather than an early return; the result is true as soon as any one node is held.
        for (String node : CORE_ADMIN) allowed |= c.playerRef().hasPermission(node);
        return allowed;
    }

    /**
     * Opens Core's NPC admin page pointed at this NPC's talk tab. The permission is checked
     * before opening. Returns {@code false} when the page opened, and {@code true} when it did
     * not and a status line says why.
     */
    static boolean openNpcAdmin(AdminCtx c, String citizenId) {
        // The permission is checked before Core is touched, so an admin without it gets the
        // permission message even when Core is absent.
        if (!hasCoreAdmin(c)) {
            c.status(ProfileText.t("status.core_no_perm"), Tone.WARN);
            return true;
        }
        try {
            CorePlugin core = CorePlugin.getInstance();
            if (core == null || core.getCitizenService() == null) {
                c.status(ProfileText.t("status.core_off"), Tone.WARN);
                return true;
            }
            c.openPage(new CitizenAdminPage(core, c.player(), c.playerRef()).returnedTo(citizenId, NpcTab.TALK, null));
            return false;
        } catch (LinkageError | RuntimeException e) {
            // Core's classes missing or failing.
            LOGGER.warning("NPC profile window: Core's NPC management could not open: " + e);
            c.status(ProfileText.t("status.core_off"), Tone.WARN);
            return true;
        }
    }
}
