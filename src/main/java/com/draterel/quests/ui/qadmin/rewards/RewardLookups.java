package com.draterel.quests.ui.qadmin.rewards;

import com.draterel.core.lootbag.LootbagAdminService;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.lootbag.LootbagService;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.editor.Achievements;
import com.draterel.quests.ui.qadmin.editor.Plugins;

import java.util.Map;

/**
 * Lookups into the other mods a reward can point into (lootbag, achievement, XP plugins), each
 * guarded so a missing mod (LinkageError included) yields a safe answer.
 */
public final class RewardLookups {
    private RewardLookups() {}

    /** The lootbag definition for {@code id}, or null when the id is unknown or the mod is absent. */
    public static LootbagDefinition lootbag(String id) {
        try {
            return id == null ? null : LootbagService.getDefinition(id);
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** All known lootbag definitions — empty when the mod is absent. */
    public static java.util.Map<String, LootbagDefinition> lootbags() {
        try {
            return LootbagService.getAllDefinitions();
        } catch (LinkageError | RuntimeException e) {
            return java.util.Map.of();
        }
    }

    /** True when the lootbag id exists only as a legacy definition; false on any failure. */
    public static boolean lootbagLegacy(String id) {
        try {
            LootbagAdminService admin = LootbagAdminService.getInstance();
            // A null id, or a missing admin service, answers false without asking the mod.
            return id != null && admin != null && admin.isLegacyOnly(id);
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether an achievement id resolves within the loaded achievement data; {@code null} = no data
     * available. A failed lookup counts as existing, so the reward is not shown as wrong.
     */
    public static Boolean achievementExists(AdminCtx c, String id) {
        try {
            return Achievements.exists(c, id);
        } catch (LinkageError | RuntimeException e) {
            // A failure answers TRUE, which is distinct from null (no data). As a result,
            // convertible never offers conversion for a failed lookup.
            return Boolean.TRUE;
        }
    }

    /** How an achievement/title reward shows in prose; the plain id (or "") when the lookup fails. */
    public static String achievementName(AdminCtx c, String id) {
        try {
            return Achievements.name(c, id);
        } catch (LinkageError | RuntimeException e) {
            return id == null ? "" : id;
        }
    }

    /** Whether the XP reward type is paid out by its plugin. Unresolvable → assume plugin. */
    public static boolean xpPlugin(String rewardType) {
        try {
            return Plugins.xp(rewardType);
        } catch (LinkageError | RuntimeException e) {
            // A failure answers true, so a lookup error never shows the token fallback.
            return true;
        }
    }
}
