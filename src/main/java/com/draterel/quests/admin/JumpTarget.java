package com.draterel.quests.admin;

/**
 * Where an {@link Issue} points: the editor tab, the object id and the field.
 * {@code section} and {@code index} additionally locate the field inside the
 * editor.
 *
 * <p>{@code objectId} is null for settings fields.</p>
 */
public record JumpTarget(String tab, String objectId, String field) {

    /** Quest tab. */
    public static final String TAB_QUESTS = "quests";

    /** Chapter tab. */
    public static final String TAB_CHAPTERS = "chapters";

    /** Pool tab. */
    public static final String TAB_POOLS = "pools";

    /** Settings: Economy tab. */
    public static final String TAB_ECONOMY = "economy";

    /** Settings: Features tab. */
    public static final String TAB_FEATURES = "features";

    /** Settings: HUD tab. */
    public static final String TAB_HUD = "hud";

    /** Settings: General tab. */
    public static final String TAB_GENERAL = "general";

    /** NPC-Profiles tab. */
    public static final String TAB_PROFILES = "profiles";

    /** Quest-scoped field, e.g. {@code quest("main", "objective:2")}. */
    public static JumpTarget quest(String questId, String field) {
        return new JumpTarget(TAB_QUESTS, questId, field);
    }

    /** Chapter-scoped field. */
    public static JumpTarget chapter(String chapterId, String field) {
        return new JumpTarget(TAB_CHAPTERS, chapterId, field);
    }

    /** Pool-scoped field. */
    public static JumpTarget pool(String poolId, String field) {
        return new JumpTarget(TAB_POOLS, poolId, field);
    }

    /** NPC-profile field ({@code objectId == citizen id}). */
    public static JumpTarget profile(String citizenId, String field) {
        return new JumpTarget(TAB_PROFILES, citizenId, field);
    }

    /** Settings field; the tab is derived from the path, objectId stays null. */
    public static JumpTarget settings(String path) {
        return new JumpTarget(SettingsTabs.tabOf(path), null, path);
    }

    /**
     * The quest editor section this field lives in, or {@code null} for
     * non-quest targets and targets without a field.
     *
     * <p>A heuristic over the field names.</p>
     */
    public String section() {
        // Only quest-tab targets with a field have a section.
        if (!TAB_QUESTS.equals(tab) || field == null) {
            return null;
        }
        // Checks run top-down and the first match wins. The prefix tests also catch "objective:2"
        // and "reward:0:1".
        if (field.equals("name") || field.equals("description")) {
            return "texts";
        }
        if (field.startsWith("objective")) {
            return "objectives";
        }
        if (field.startsWith("reward")) {
            return "rewards";
        }
        if (field.startsWith("prerequisites") || field.equals("repeat")
                || field.equals("trigger") || field.equals("nextQuest")
                || field.equals("setsFact") || field.equals("options")) {
            return "flow";
        }
        if (field.equals("npc")) {
            return "npc";
        }
        return "basics"; // the default
    }

    /**
     * The item index parsed out of {@code field} when it addresses an element
     * ({@code objective:2}, {@code reward:0:1}, {@code option:3:value}).
     * {@code -1} when there is none.
     */
    public int index() {
        if (field == null) {
            return -1;
        }
        // "objective:2" gives 2 and "reward:0:1" gives 0. "name" has no second part and gives -1.
        String[] parts = field.split(":");
        if (parts.length < 2) {
            return -1;
        }
        try {
            // Only the second part is read. A literal "x:-1" also returns -1 and cannot be told
            // apart from "no index".
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1; // e.g. "option::regex" — not an index
        }
    }
}
