/* Replacement of the core plug-in (not part of the plug-in): item id prettifying. */
package com.draterel.core.util;

public final class ItemUtils {
    private ItemUtils() {}

    /** "hytale:Ingredient_Bar_Iron" -> "Ingredient Bar Iron", "blocks_mined" -> "Blocks Mined". */
    public static String formatItemName(String itemId) {
        if (itemId == null) return "";
        String id = itemId.substring(itemId.lastIndexOf(':') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : id.split("[_\\-\\s]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
