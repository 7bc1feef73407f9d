package com.draterel.quests.ui.qadmin;

import com.draterel.core.CorePlugin;
import com.draterel.core.ui.ShopAdminPage;

import java.util.logging.Logger;

/**
 * The quest admin's doors into Core-owned pages.
 *
 * <p>A missing Core plugin or shop never breaks the shell: a door that cannot
 * open says so on the status line instead of throwing.
 */
final class ShellPages {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    private ShellPages() {}

    /**
     * Open the Core token shop editor ({@code ShopAdminPage}). Status line when
     * Core or the shop is absent, or the player lacks {@code ks.admin}.
     * Returns {@code false} once the page has been opened.
     */
    static boolean openTokenShop(AdminShell c) {
        // LinkageError is caught too, so Core classes missing at runtime become a status line
        // instead of a crash.
        try {
            CorePlugin core = CorePlugin.getInstance();
            // true means the shell stays on the current tab with the warning shown.
            if (core == null || core.getShopService() == null) {
                c.status(c.t("qadmin.status.shop_off"), Tone.WARN);
                return true;
            }
            // The shop editor is gated on ks.admin.
            if (!c.playerRef().hasPermission("ks.admin")) {
                c.status(c.t("qadmin.status.shop_no_perm", "ks.admin"), Tone.WARN);
                return true; // stay on the tab, message armed
            }
            // Only this path returns false.
            c.openPage(new ShopAdminPage(core, c.player(), c.playerRef()));
            return false; // the page owns the window now
        } catch (LinkageError | RuntimeException e) {
            // The failure is logged at warning level and the player sees the same "shop off" line
            // as when Core is absent.
            LOGGER.warning("Quest admin: Core shop editor could not open: " + e);
            c.status(c.t("qadmin.status.shop_off"), Tone.WARN);
            return true;
        }
    }

}
