package com.draterel.quests.service;

import java.util.List;

/**
 * Decides whether a list of quest targets names a block group.
 *
 * <p>A target entry counts as a block group ONLY when it names neither a
 * concrete block id nor a wildcard: entries containing {@code *} or {@code :},
 * or starting with {@code @}, are skipped. So {@code "log"} is a block group
 * while {@code "minecraft:log"}, {@code "hytale:*"} and {@code "*"} are not.
 */
public final class BlockGroupTargets {

    private BlockGroupTargets() {}

    /**
     * Whether any entry of {@code targets} names {@code blockGroup} as a bare
     * group id (matched case-insensitively after trimming). False for a null or
     * blank group, or when the group is only reachable via a tag-qualified id.
     */
    public static boolean namesGroupRaw(List<String> targets, String blockGroup) {
        if (targets == null || blockGroup == null || blockGroup.isBlank()) return false;
        for (String t : targets) {
            if (t == null) continue;
            String v = t.trim();
            if (v.isEmpty()) continue;
            // Wildcards, namespaced ids and @-prefixed entries are skipped before comparing, so a
            // group named "*" or "a:b" can never match.
            if (v.contains("*") || v.contains(":") || v.startsWith("@")) continue;
            // Both sides are trimmed and case is ignored, so the entry "LOG" matches the group "
            // log ".
            if (v.equalsIgnoreCase(blockGroup.trim())) return true;
        }
        return false;
    }
}
