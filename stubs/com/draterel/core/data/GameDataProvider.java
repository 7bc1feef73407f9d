/*
 * Replacement of the core plug-in (not part of the plug-in): lists of game data for the admin
 * editors -- objective types, block groups and ids, NPC roles and groups, zones, target modes.
 * Small fixed lists stand in for what core reads from the game's assets.
 */
package com.draterel.core.data;

import com.draterel.core.util.ItemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameDataProvider {
    private static final Map<String, List<String>> BLOCK_GROUPS = new LinkedHashMap<>();
    private static final Map<String, List<String>> NPC_GROUPS = new LinkedHashMap<>();
    private static final Map<String, String> OBJECTIVE_TYPES = new LinkedHashMap<>();
    private static final List<String> ZONES = List.of("Green Vale", "Dust Flats", "Frost Reach", "Ash Wastes");

    static {
        BLOCK_GROUPS.put("stone", List.of("Rock_Stone", "Rock_Basalt", "Rock_Sandstone", "Rock_Slate"));
        BLOCK_GROUPS.put("ore", List.of("Ore_Copper", "Ore_Iron", "Ore_Silver", "Ore_Gold"));
        BLOCK_GROUPS.put("wood", List.of("Wood_Oak_Trunk", "Wood_Birch_Trunk", "Wood_Pine_Trunk"));
        BLOCK_GROUPS.put("soil", List.of("Soil_Dirt", "Soil_Grass", "Soil_Sand", "Soil_Gravel"));
        BLOCK_GROUPS.put("crops", List.of("Plant_Crop_Wheat", "Plant_Crop_Carrot", "Plant_Crop_Potato"));
        BLOCK_GROUPS.put("flowers", List.of("Plant_Flower_Red", "Plant_Flower_Yellow", "Plant_Flower_Blue"));
        NPC_GROUPS.put("Trork", List.of("Trork_Warrior", "Trork_Hunter"));
        NPC_GROUPS.put("Undead", List.of("Skeleton", "Zombie"));
        NPC_GROUPS.put("Predators", List.of("Wolf", "Bear_Grizzly"));
        NPC_GROUPS.put("Livestock", List.of("Sheep", "Cow", "Chicken"));
        for (String t : List.of("blocks_mined", "blocks_chopped", "blocks_dug", "blocks_placed", "blocks_harvested",
                "flowers_picked", "kills", "player_kills", "damage_dealt", "damage_taken", "items_crafted",
                "items_collected", "items_consumed", "deliver", "interact_npc", "zones_discovered",
                "distance_traveled", "playtime_minutes", "chat_messages", "complete_hub_quests")) {
            OBJECTIVE_TYPES.put(t, ItemUtils.formatItemName(t));
        }
    }

    private GameDataProvider() {}

    /** Objective type key -> label, in menu order. */
    public static Map<String, String> getObjectiveTypes() { return OBJECTIVE_TYPES; }

    public static Set<String> getAllBlockGroups() { return BLOCK_GROUPS.keySet(); }

    public static List<String> getBlockIdsByGroup(String group) { return BLOCK_GROUPS.getOrDefault(group, List.of()); }

    public static List<String> getAllBlockIds() {
        List<String> out = new ArrayList<>();
        BLOCK_GROUPS.values().forEach(out::addAll);
        return out;
    }

    /** The group a block belongs to, or null. */
    public static String groupOf(String blockId) {
        for (Map.Entry<String, List<String>> e : BLOCK_GROUPS.entrySet()) if (e.getValue().contains(blockId)) return e.getKey();
        return null;
    }

    public static Collection<String> getAllNPCRoleNames() {
        List<String> out = new ArrayList<>();
        NPC_GROUPS.values().forEach(out::addAll);
        return out;
    }

    public static Collection<String> getAllNPCGroups() { return NPC_GROUPS.keySet(); }

    public static List<String> getAllZones() { return ZONES; }

    /** The target modes an objective type offers. */
    public static List<String> getTargetModesForType(String type) {
        if (type == null) return List.of("any");
        if (type.startsWith("blocks_") || type.equals("flowers_picked")) return List.of("any", "block", "group");
        return switch (type) {
            case "kills", "damage_dealt" -> List.of("any", "npc", "npc_group");
            case "items_crafted", "items_collected", "items_consumed", "deliver" -> List.of("any", "item", "item_group");
            case "interact_npc" -> List.of("npc", "interaction");
            case "zones_discovered" -> List.of("any", "zone");
            default -> List.of("any");
        };
    }
}
