/* Replacement of the core plug-in (not part of the plug-in): the reward kinds, with their lower-case keys. */
package com.draterel.core.reward;

import java.util.Locale;

public enum RewardType {
    ITEM, MMO_XP, RPG_XP, ENDLESS_XP, LEVELING_XP, CURRENCY, QUEST_TOKENS, TITLE, ACHIEVEMENT, LOOTBAG, COMMAND;

    public String key() { return name().toLowerCase(Locale.ROOT); }

    /** The type for a key such as "item" or "quest_tokens"; null when unknown. */
    public static RewardType fromKey(String key) {
        if (key == null) return null;
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (RewardType t : values()) if (t.key().equals(k)) return t;
        return null;
    }
}
