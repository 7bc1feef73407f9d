/*
 * Replacement of the core plug-in (not part of the plug-in): core's shop service, reduced to the
 * currency registry and loading a shop's JSON file.
 */
package com.draterel.core.shop;

import com.draterel.core.util.JsonFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.Out;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShopService {
    private static final ShopService INSTANCE = new ShopService();

    private final Map<String, CurrencyProvider> currencies = new ConcurrentHashMap<>();
    private final Map<String, JsonElement> shops = new ConcurrentHashMap<>();

    private ShopService() {}

    public static ShopService getInstance() { return INSTANCE; }

    public void registerCurrency(CurrencyProvider provider) { currencies.put(provider.getId(), provider); }

    public CurrencyProvider getCurrency(String id) { return id == null ? null : currencies.get(id); }

    /** The shop's JSON as loaded, or null. */
    public JsonElement getShop(String shopId) { return shops.get(shopId); }

    /** Loads a shop from its config file, when there is one. */
    public void loadShopWithCustom(String shopId, Path config, Path dataFolder) {
        JsonElement json = JsonFiles.read(config, JsonElement.class);
        if (json == null) {
            shops.remove(shopId);
            Out.say("core", "shop " + shopId + ": no config file, empty");
            return;
        }
        shops.put(shopId, json);
        JsonElement items = json.isJsonObject() && ((JsonObject) json).has("items") ? ((JsonObject) json).get("items") : json;
        int n = items.isJsonArray() ? items.getAsJsonArray().size() : items.isJsonObject() ? items.getAsJsonObject().size() : 0;
        Out.say("core", "shop " + shopId + " loaded: " + n + " entries");
    }
}
