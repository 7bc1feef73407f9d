package com.draterel.quests.service;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.api.CoreAPI;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.util.ShowcaseCompat;

import java.util.function.Predicate;

/**
 * Fail-closed access decisions for the quest book's admin surface. Opening the
 * admin book goes through {@link #mayAdmin}, writes through {@link #mayWrite},
 * the console hand-off through {@link #mayConsole}. All answers are derived
 * from live permission checks - nothing is cached, so a permission revoke is
 * fail-closed on the very next interaction.
 */
public final class QuestAdminAccess {

    public static final String ADMIN = "ks.quest.admin";
    public static final String CONSOLE = "ks.core.admin.dialog.console";

    private QuestAdminAccess() {}

    /** May open the admin book and browse its (read-only) views. */
    public static boolean mayAdmin(PlayerRef playerRef) {
        // A null player is always denied. showcaseBlocked is passed as false because it only
        // affects writes.
        return playerRef != null && rules(playerRef::hasPermission, false).mayAdmin();
    }

    /**
     * The quest-book-wide view question: {@code true} for holders of
     * {@code ks.quest.admin}, or for everyone while Core runs in showcase mode.
     */
    public static boolean mayView(PlayerRef playerRef) {
        // A null player is denied even in showcase mode.
        return playerRef != null && rules(playerRef::hasPermission, false, showcaseMode()).mayView();
    }

    /** May change a score, delete or retag quests, or apply generated quests. */
    public static boolean mayWrite(PlayerRef playerRef) {
        return playerRef != null
                && rules(playerRef::hasPermission, ShowcaseCompat.isShowcaseBlocked(playerRef)).mayWrite();
    }

    /** May hand an import command off to the Core console dialog. */
    public static boolean mayConsole(PlayerRef playerRef) {
        return playerRef != null && rules(playerRef::hasPermission, false).mayConsole();
    }

    /** Denies the admin book door; returns {@code true} when the action must stop here. */
    public static boolean denyOpen(PlayerRef playerRef) {
        if (mayAdmin(playerRef)) return false;
        // The message is sent before returning true, and the caller must then abort.
        sendNoPermission(playerRef);
        return true;
    }

    /** Denies the quest-book-wide view door; returns {@code true} when the action must stop here. */
    public static boolean denyView(PlayerRef playerRef) {
        if (mayView(playerRef)) return false;
        sendNoPermission(playerRef);
        return true;
    }

    /** Denies a write; returns {@code true} when the action must stop here. */
    public static boolean denyWrite(PlayerRef playerRef) {
        if (mayWrite(playerRef)) return false;
        sendNoPermission(playerRef);
        return true;
    }

    private static void sendNoPermission(PlayerRef playerRef) {
        if (playerRef == null) return;
        // Send failures are swallowed so the denial is still returned.
        try {
            playerRef.sendMessage(Message.raw(
                    QuestI18n.getInstance().get("error.no_permission"))
                    .color("#FF5555"));
        } catch (RuntimeException ignored) {
        }
    }

    /** Pure decision - unit-testable without a live player ref. */
    public record Rules(boolean mayAdmin, boolean mayWrite, boolean mayConsole, boolean mayView) {}

    /**
     * Showcase mode is treated as off.
     */
    public static Rules rules(Predicate<String> permission, boolean showcaseBlocked) {
        return rules(permission, showcaseBlocked, false);
    }

    /**
     * {@code showcaseMode} opens the quest-book-wide view door without its
     * permission. It changes no other answer; "no permission" still closes
     * every write door, and with showcaseMode false nothing is affected.
     */
    public static Rules rules(Predicate<String> permission, boolean showcaseBlocked, boolean showcaseMode) {
        // A null predicate denies every door except view in showcase mode.
        boolean admin = permission != null && permission.test(ADMIN);
        // CONSOLE alone grants nothing, and it is not even tested without ADMIN.
        boolean console = admin && permission.test(CONSOLE);
        // Showcase blocking removes write even from admins.
        boolean write = admin && !showcaseBlocked;
        // Showcase mode opens view to everyone, with or without ADMIN.
        boolean view = admin || showcaseMode;
        return new Rules(admin, write, console, view);
    }

    private static boolean showcaseMode() {
        try {
            // LinkageError covers both a missing class and a missing method in the linked Core.
            return CoreAPI.isShowcaseMode();
        } catch (LinkageError ignored) {
            // Core predates the showcase API - the door keeps the permission answer
            return false;
        }
    }
}
