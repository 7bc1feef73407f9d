package com.draterel.quests.admin;

import com.draterel.quests.service.ObjectiveTypes;

import java.util.Set;

/**
 * Id-set lookups the commit gate needs — one interface, so the gates cannot
 * disagree about what "exists".
 *
 * <p>Every method DEFAULTS to the permissive answer; {@link #PERMISSIVE} uses
 * the defaults throughout.
 */
public interface ContentLookup {

    /** Known item ids. */
    default boolean itemExists(String itemId) {
        // Every default says "exists" or "present", so a lookup that overrides nothing blocks no
        // gate.
        return true;
    }

    /** A known lootbag id. */
    default boolean lootbagExists(String lootbagId) {
        return true;
    }

    /** Whether the id is a legacy lootbag entry. */
    default boolean lootbagIsLegacy(String lootbagId) {
        // Here the permissive answer is false: an id is not treated as legacy unless an
        // implementation says so.
        return false;
    }

    /**
     * Known achievement id — {@code null} when the answer is not available.
     */
    default Boolean achievementExists(String achievementId) {
        // Tri-state: TRUE or FALSE when known, null when the answer cannot be given. Callers must
        // handle null before unboxing.
        return Boolean.TRUE;
    }

    /** A known citizen id. */
    default boolean citizenExists(String citizenId) {
        return true;
    }

    /** Whether the level plugin is present. */
    default boolean levelPluginPresent() {
        return true;
    }

    /** Whether the guilds plugin is present. */
    default boolean guildsPresent() {
        return true;
    }

    /** Whether the XP plugin behind this reward type is present. */
    default boolean xpPluginPresent(String rewardType) {
        return true;
    }

    /** Known block-group ids — empty when unknown. */
    default Set<String> blockGroups() {
        // An empty set means "not known", not "none exist". A gate must not reject ids against an
        // empty set.
        return Set.of();
    }

    /** Known block ids — empty when unknown. */
    default Set<String> blockIds() {
        return Set.of();
    }

    /** Known NPC groups — empty when unknown. */
    default Set<String> npcGroups() {
        return Set.of();
    }

    /** Known NPC roles — empty when unknown. */
    default Set<String> npcRoles() {
        return Set.of();
    }

    /** Objective types registered beside the core runtime list. */
    default Set<String> extraObjectiveTypes() {
        return Set.of();
    }

    /**
     * An anonymous class that overrides nothing, so it answers with the defaults above.
     */
    ContentLookup PERMISSIVE = new ContentLookup() {
    };

    /** Known reward types. */
    Set<String> REWARD_TYPES = Set.of(
            "quest_tokens", "item", "mmo_xp", "rpg_xp", "endless_xp",
            "leveling_xp", "currency", "title", "achievement", "lootbag", "command");

    /** Streak tiers. */
    Set<String> STREAK_TIERS = Set.of("bronze", "silver", "gold", "platinum");

    /** Runtime objective types — single source {@link ObjectiveTypes}. */
    Set<String> RUNTIME_OBJECTIVE_TYPES = Set.copyOf(ObjectiveTypes.RUNTIME);
}
