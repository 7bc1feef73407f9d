package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item lookups for the quest book - static because nothing here is
 * per-viewer, so the cache is shared too.
 */
public final class Items {

    /** Rarity ids that have a ring, lowercase. */
    private static final Set<String> RINGS = Set.of("common", "uncommon", "rare", "epic", "legendary");

    /** Wildcard resolutions, filled lazily and shared everywhere. */
    private static final Map<String, Optional<String>> WILDCARD_CACHE = new ConcurrentHashMap<>();

    private Items() {
    }

    /** The registered item, or null for unknown / blank ids. */
    public static Item item(String id) {
        // Null and blank ids return before touching the asset map. Lookup exceptions become null.
        if (id == null || id.isBlank()) return null;
        try {
            return Item.getAssetMap().getAsset(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The id when it names a registered item, null otherwise. */
    public static String valid(String id) {
        return item(id) != null ? id : null;
    }

    /**
     * Quest item ids may be wildcards ({@code Wood_Log*}) while the
     * UI needs something concrete. Resolves both cases to the first
     * registered id in sorted order, null when nothing matches.
     */
    public static String firstMatching(String pattern) {
        if (pattern == null) return null;
        if (!pattern.endsWith("*")) return valid(pattern);
        // Results are wrapped in Optional because ConcurrentHashMap cannot hold null. A miss is
        // cached too and never recomputed, and nothing in this class clears the cache, so items
        // registered after the first lookup are not seen for that pattern.
        return WILDCARD_CACHE.computeIfAbsent(pattern, p -> {
            String prefix = p.substring(0, p.length() - 1);
            try {
                // Copies and sorts every registered id, but only once per pattern thanks to the
                // cache. A failed lookup is cached as empty.
                TreeSet<String> ids = new TreeSet<>(Item.getAssetMap().getAssetMap().keySet());
                // Ids sharing the prefix sort directly after it, so the ceiling is the first match
                // if one exists. startsWith rejects the next unrelated id. "Wood_Log" itself
                // matches when registered.
                String hit = ids.ceiling(prefix);
                return hit != null && hit.startsWith(prefix) ? Optional.of(hit) : Optional.empty();
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /** The item's quality id as a ring key, or null. */
    public static String rarity(String id) {
        Item item = item(id);
        if (item == null) return null;
        try {
            ItemQuality quality = ItemQuality.getAssetMap().getAsset(item.getQualityIndex());
            String q = quality != null && quality.getId() != null ? quality.getId().toLowerCase(Locale.ROOT) : null;
            // Quality ids are lowercased with ROOT, and anything outside RINGS yields null.
            return q != null && RINGS.contains(q) ? q : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The localized item name where possible, a tidied id otherwise. */
    public static Message name(String id) {
        Item item = item(id);
        if (item != null && item.getTranslationKey() != null) {
            return Message.translation(item.getTranslationKey());
        }
        // A null id becomes an empty raw message.
        return Message.raw(id == null ? "" : id.replace('_', ' '));
    }

    /** "Epic" etc. for the rarity id, null when there is no ring. */
    public static String ringSuffix(String rarity) {
        // Case-sensitive: only the lowercase ids in RINGS match, so "Epic" returns null while
        // "epic" gives "Epic".
        if (rarity == null || !RINGS.contains(rarity)) return null;
        return Character.toUpperCase(rarity.charAt(0)) + rarity.substring(1);
    }
}
