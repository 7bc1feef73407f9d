package com.draterel.quests.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Objective-type vocabulary of the quest engine: the runtime types, the guild
 * subset and the aliases mapped onto canonical names.
 */
public final class ObjectiveTypes {

    private ObjectiveTypes() {}

    /** Types the quest runtime tracks. */
    public static final List<String> RUNTIME = List.of(
            "blocks_mined", "blocks_chopped", "blocks_dug", "blocks_placed", "blocks_harvested",
            "flowers_picked", "kills", "player_kills", "damage_dealt", "damage_taken",
            "items_crafted", "items_collected", "deliver", "interact_npc", "zone_discovered",
            "distance_traveled", "playtime_minutes", "command_executed", "level_reached",
            "wait", "guild_join", "guild_create", "guild_level", "guild_lock",
            "guild_donate");

    /** The guild subset of the runtime types. */
    public static final List<String> GUILD = List.of(
            "guild_join", "guild_create", "guild_level", "guild_lock", "guild_donate");

    /** Source name for guild objectives. */
    public static final String GUILDS_SOURCE = "guilds";

    /**
     * Alternative names for two types; the quest engine calls them
     * interact_npc and zone_discovered.
     */
    public static final Map<String, String> ALIASES = Map.of(
            "talk_to_npc", "interact_npc",
            "zones_discovered", "zone_discovered");

    /** Resolve a raw type string to the quest engine's canonical name (lower-cased, alias-mapped). */
    public static String normalize(String type) {
        if (type == null) {
            return null;
        }
        // Locale.ROOT keeps lower-casing independent of the server locale. The alias keys are
        // lower case, so the lookup must come after this step.
        String t = type.trim().toLowerCase(Locale.ROOT);
        // Unknown names pass through unchanged rather than being rejected. Example: " Talk_To_NPC
        // " becomes "interact_npc", and "foo" stays "foo".
        return ALIASES.getOrDefault(t, t);
    }

    /**
     * Null is false.
     */
    public static boolean isRuntime(String type) {
        String t = normalize(type);
        return t != null && RUNTIME.contains(t);
    }

    public static boolean isGuildType(String type) {
        String t = normalize(type);
        return t != null && GUILD.contains(t);
    }

    /** Whether the type is a block-tally objective ({@code blocks_*} or {@code flowers_picked}). */
    public static boolean isBlockType(String type) {
        String t = normalize(type);
        // This is a prefix test, not RUNTIME membership, so an unlisted "blocks_x" still counts as
        // a block type.
        return t != null && (t.startsWith("blocks_") || t.equals("flowers_picked"));
    }
}
