/* Stand-in for the game server API (not part of the plug-in): item assets. A small built-in list of common items,
   plus the asset pack items read from the class path (Server/Item/Items/<ItemId>.json, a directory or a jar). */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemResourceType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class Item {
    private static final Logger LOGGER = Logger.getLogger("Item");
    private static final String PACK_DIR = "Server/Item/Items/";
    /** id, quality, then flags: block, consumable, stack=N, res=ID:N. */
    private static final String[] BUILT_IN = {
        "Rock_Stone Common block", "Rock_Cobblestone Common block", "Rock_Sandstone Common block",
        "Soil_Dirt Common block", "Soil_Grass Common block", "Soil_Sand Common block",
        "Wood_Oak_Trunk Common block res=Fuel:4", "Wood_Birch_Trunk Common block res=Fuel:4",
        "Wood_Oak_Planks Common block res=Fuel:1", "Plant_Flower_Red Common block", "Plant_Flower_Yellow Common block",
        "Ore_Coal Common block res=Fuel:8", "Ore_Copper Common block", "Ore_Iron Uncommon block", "Ore_Gold Rare block",
        "Ingredient_Stick Common res=Fuel:1", "Ingredient_Fibre Common", "Ingredient_Bar_Copper Common",
        "Ingredient_Bar_Iron Uncommon", "Ingredient_Bar_Gold Rare",
        "Food_Bread Common consumable stack=25", "Food_Apple Common consumable stack=25",
        "Potion_Health Uncommon consumable stack=10",
        "Tool_Pickaxe_Iron Uncommon stack=1", "Tool_Hatchet_Iron Uncommon stack=1", "Tool_Map Common stack=1",
        "Weapon_Sword_Iron Uncommon stack=1", "Weapon_Sword_Gold Epic stack=1",
        "Furniture_Crude_Chest_Small Common block stack=10",
    };
    private static volatile DefaultAssetMap<Item> assets;

    private final String id;
    private final String translationKey;
    private final int qualityIndex;
    private final boolean consumable;
    private final int maxStack;
    private final String blockId;
    private final ItemResourceType[] resourceTypes;
    private final Map<InteractionType, String> interactions;

    public Item(String id, String translationKey, int qualityIndex, boolean consumable, int maxStack,
                @Nullable String blockId, ItemResourceType[] resourceTypes, Map<InteractionType, String> interactions) {
        this.id = id;
        this.translationKey = translationKey;
        this.qualityIndex = qualityIndex;
        this.consumable = consumable;
        this.maxStack = maxStack;
        this.blockId = blockId;
        this.resourceTypes = resourceTypes;
        this.interactions = Collections.unmodifiableMap(interactions);
    }

    public static DefaultAssetMap<Item> getAssetMap() {
        DefaultAssetMap<Item> map = assets;
        if (map == null) {
            synchronized (Item.class) {
                if (assets == null) assets = load();
                map = assets;
            }
        }
        return map;
    }

    public String getId() { return id; }

    public String getTranslationKey() { return translationKey; }

    public int getQualityIndex() { return qualityIndex; }

    public boolean isConsumable() { return consumable; }

    public int getMaxStack() { return maxStack; }

    @Nullable
    public String getBlockId() { return blockId; }

    public ItemResourceType[] getResourceTypes() { return resourceTypes.clone(); }

    /** Interaction ids by the input that starts them (e.g. Use -> "open_questbook"). */
    public Map<InteractionType, String> getInteractions() { return interactions; }

    @Override
    public String toString() { return "Item(" + id + ")"; }

    private static DefaultAssetMap<Item> load() {
        DefaultAssetMap<Item> map = new DefaultAssetMap<>();
        for (String row : BUILT_IN) {
            String[] w = row.split(" ");
            boolean block = false, consumable = false;
            int stack = 100;
            List<ItemResourceType> res = new ArrayList<>();
            for (int i = 2; i < w.length; i++) {
                if (w[i].equals("block")) block = true;
                else if (w[i].equals("consumable")) consumable = true;
                else if (w[i].startsWith("stack=")) stack = Integer.parseInt(w[i].substring(6));
                else if (w[i].startsWith("res=")) {
                    String[] r = w[i].substring(4).split(":");
                    res.add(new ItemResourceType(r[0], Integer.parseInt(r[1])));
                }
            }
            map.putAsset(w[0], new Item(w[0], "server.items." + w[0] + ".name", quality(w[1]), consumable, stack,
                block ? w[0] : null, res.toArray(new ItemResourceType[0]), new EnumMap<>(InteractionType.class)));
        }
        try {
            ClassLoader cl = Item.class.getClassLoader();
            Set<String> seen = new HashSet<>();
            // Jars may lack directory entries, so jars are also found through the plug-in's manifest.json.
            for (String name : new String[]{PACK_DIR, "manifest.json"}) {
                Enumeration<URL> urls = cl.getResources(name);
                while (urls.hasMoreElements()) loadPack(urls.nextElement(), name.equals(PACK_DIR), map, seen);
            }
        } catch (Exception e) {
            LOGGER.warning("Could not read the asset pack items: " + e);
        }
        return map;
    }

    private static void loadPack(URL url, boolean isDir, DefaultAssetMap<Item> map, Set<String> seen) throws Exception {
        if ("file".equals(url.getProtocol())) {
            if (!isDir || !seen.add(url.toString())) return;
            try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                    try (InputStream in = Files.newInputStream(f)) {
                        putJson(f.getFileName().toString(), in, map);
                    }
                }
            }
        } else if (url.openConnection() instanceof JarURLConnection conn) {
            JarFile jar = conn.getJarFile();
            if (!seen.add(jar.getName())) return;
            for (JarEntry e : Collections.list(jar.entries())) {
                String name = e.getName();
                if (name.startsWith(PACK_DIR) && name.endsWith(".json") && name.indexOf('/', PACK_DIR.length()) < 0) {
                    try (InputStream in = jar.getInputStream(e)) {
                        putJson(name.substring(PACK_DIR.length()), in, map);
                    }
                }
            }
        }
    }

    private static void putJson(String fileName, InputStream in, DefaultAssetMap<Item> map) {
        String id = fileName.substring(0, fileName.length() - ".json".length());
        try {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<InteractionType, String> interactions = new EnumMap<>(InteractionType.class);
            if (o.has("Interactions") && o.get("Interactions").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("Interactions").entrySet()) {
                    try {
                        interactions.put(InteractionType.valueOf(e.getKey()), e.getValue().getAsString());
                    } catch (IllegalArgumentException unknown) {
                        LOGGER.warning("Item " + id + ": unknown interaction type " + e.getKey());
                    }
                }
            }
            String key = o.has("TranslationKey") ? o.get("TranslationKey").getAsString() : "server.items." + id + ".name";
            int quality = o.has("Quality") ? quality(o.get("Quality").getAsString()) : 0;
            boolean consumable = o.has("Consumable") && o.get("Consumable").getAsBoolean();
            int stack = o.has("MaxStack") ? o.get("MaxStack").getAsInt() : 100;
            String block = o.has("BlockType") ? o.get("BlockType").getAsString() : null;
            map.putAsset(id, new Item(id, key, quality, consumable, stack, block, new ItemResourceType[0], interactions));
        } catch (RuntimeException e) {
            LOGGER.warning("Bad item asset " + fileName + ": " + e);
        }
    }

    private static int quality(String id) {
        int index = ItemQuality.getAssetMap().getIndex(id);
        if (index < 0) LOGGER.warning("Unknown item quality " + id);
        return Math.max(index, 0);
    }
}
