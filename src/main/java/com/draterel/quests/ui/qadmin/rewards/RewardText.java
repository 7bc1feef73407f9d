package com.draterel.quests.ui.qadmin.rewards;

import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.editor.EdUi;
import com.draterel.quests.ui.qadmin.editor.model.RewardMath;
import com.draterel.quests.ui.qadmin.editor.model.RewardTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The prose layer of a {@link Reward}: display names, state chips, the per-row note and the
 * multiplier-aware summary. Per-type knowledge lives in {@link RewardTypes} and {@link RewardLookups}.
 */
public final class RewardText {
    private RewardText() {}

    /** Shorthand for a translated text. */
    static String t(AdminCtx c, String key, Object... args) { return c.t(key, args); }

    /** The display name of a reward type (its labelKey); the raw type when unknown. */
    public static String typeName(AdminCtx c, String type) {
        RewardTypes.Type t = RewardTypes.of(type);
        // String.valueOf turns a null type into "null" instead of throwing.
        return t != null ? c.t(t.labelKey()) : String.valueOf(type);
    }

    /** Resolves an item id to its display name via the shared {@link ShopText} resolver. */
    static String itemName(AdminCtx c, String itemId) {
        return ShopText.itemName(itemId, c.playerRef());
    }

    /** A reward's short display name. */
    static String name(AdminCtx c, Reward r) {
        // name, stateChip and note all read r without a null check, so r must not be null.
        RewardTypes.Type t = RewardTypes.of(r.getType());
        if (t == null) return t(c, "qadmin.editor.rw.unknown_type", String.valueOf(r.getType()));
        String value = RewardEdits.valueOf(r);
        return switch (t.value()) {
            case ITEM -> value == null ? t(c, "qadmin.editor.rw.pick_item") : itemName(c, value);
            case LOOTBAG -> {
                if (value == null) yield t(c, "qadmin.editor.rw.pick_lootbag");
                LootbagDefinition def = RewardLookups.lootbag(value);
                yield def != null ? def.getName() : t(c, "qadmin.editor.rw.lootbag_missing", value);
            }
            case ACHIEVEMENT -> value == null ? t(c, "qadmin.editor.rw.pick_ach")
                    : RewardLookups.achievementName(c, value);
            case CURRENCY -> "quest_tokens".equals(value) ? t(c, "qadmin.editor.rw.cur_tokens_name")
                    : t(c, "qadmin.editor.rw.cur_name", value == null ? "gold" : value);
            default -> c.t(t.labelKey());
        };
    }

    /** Colored state chip {text, text color, background}: lootbag rows show the rarity; title/achievement rows whether the id resolves. Nulls everywhere else. */
    static String[] stateChip(AdminCtx c, Reward r) {
        String value = RewardEdits.valueOf(r);
        if ("lootbag".equals(r.getType()) && value != null) {
            LootbagDefinition def = RewardLookups.lootbag(value);
            // Each chip is {text, text color, background}. A missing lootbag gets the red pair.
            if (def == null) return new String[]{t(c, "qadmin.editor.rw.chip_missing"), "#f18da0ff", "#9a3346ff"};
            // The rarity is lower-cased with Locale.ROOT so "Epic" and "epic" pick the same key
            // and color. getRarity must not return null.
            String rarity = def.getRarity().toLowerCase(Locale.ROOT);
            return new String[]{t(c, "qadmin.editor.rarity." + rarity), rarityColor(rarity), "#2a3240ff"};
        }
        if ("title".equals(r.getType()) || "achievement".equals(r.getType())) {
            // A title or achievement row with no id gets no chip, just like other types.
            if (value == null) return new String[]{null, null, null};
            Boolean known = RewardLookups.achievementExists(c, value);
            // null means no achievement data is available. It uses the same amber colors as an
            // unknown id, but different text.
            if (known == null) return new String[]{t(c, "qadmin.editor.rw.chip_no_mod"), "#e0a23cff", "#5a4420ff"};
            return known ? new String[]{t(c, "qadmin.editor.rw.chip_known"), "#43c98bff", "#24513cff"}
                    : new String[]{t(c, "qadmin.editor.rw.chip_unknown"), "#e0a23cff", "#5a4420ff"};
        }
        return new String[]{null, null, null};
    }

    /** The rarity word colors, one shade per degree. */
    public static String rarityColor(String rarity) {
        // Any other value, including null, falls back to the grey shade.
        return switch (rarity == null ? "" : rarity) {
            case "uncommon" -> "#4ed36aff";
            case "rare" -> "#3a9bf0ff";
            case "epic" -> "#a66bf5ff";
            case "legendary" -> "#f0b13cff";
            default -> "#9aa3b5ff";
        };
    }

    /** Whether an XP reward type currently falls back to Quest Tokens because its plugin is absent. */
    static boolean xpFallback(RewardTypes.Type t) {
        // A failed plugin lookup counts as the plugin being present, so it never reports a
        // fallback.
        return t != null && t.isXp() && !RewardLookups.xpPlugin(t.id());
    }

    /** The per-row note — what the reward actually does right now, per type. */
    static String note(AdminCtx c, Reward r, double factor) {
        RewardTypes.Type t = RewardTypes.of(r.getType());
        if (t == null) return t(c, "qadmin.editor.rw.note_unknown");
        String value = RewardEdits.valueOf(r);
        // The amount actually paid out: the configured base scaled by the factor.
        int fin = RewardMath.finalAmount(r, factor);
        if (t.isXp()) {
            return RewardLookups.xpPlugin(t.id()) ? t(c, "qadmin.editor.rw.note_xp", t.plugin())
                    : t(c, "qadmin.editor.rw.note_xp_fallback", t.plugin(),
                    EdUi.n(RewardMath.xpFallbackTokens(fin), c.language()));
        }
        return switch (r.getType()) {
            case "quest_tokens" -> t(c, "qadmin.editor.rw.note_tokens");
            case "item" -> value == null ? ""
                    : ShopText.exists(value) ? t(c, "qadmin.editor.rw.note_item", value)
                    : t(c, "qadmin.editor.rw.note_item_unknown", value);
            case "currency" -> {
                if ("quest_tokens".equals(value)) yield t(c, "qadmin.editor.rw.note_cur_tokens");
                ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
                // The economy bridge instance is used without a null check.
                yield bridge.isAvailable()
                        ? t(c, "qadmin.editor.rw.note_cur", bridge.getProviderName())
                        : t(c, "qadmin.editor.rw.note_cur_none");
            }
            case "lootbag" -> {
                if (value == null) yield t(c, "qadmin.editor.rw.note_lootbag_pick");
                LootbagDefinition def = RewardLookups.lootbag(value);              // guarded mod read (absent mod → null)
                // The missing-lootbag note also shows the token amount the lootbag type falls back
                // to.
                if (def == null) yield t(c, "qadmin.editor.rw.note_lootbag_gone", value,
                        RewardTypes.fallbackTokens("lootbag"));
                // A legacy-only lootbag id gets its own note.
                yield t(c, RewardLookups.lootbagLegacy(value) ? "qadmin.editor.rw.note_lootbag_legacy"
                        : "qadmin.editor.rw.note_lootbag", value);
            }
            case "title", "achievement" -> {
                if (value == null) yield t(c, "qadmin.editor.rw.note_ach_pick");
                // No achievement data available → the no-mod note.
                yield t(c, RewardLookups.achievementExists(c, value) == null ? "qadmin.editor.rw.note_ach_nomod"
                                : "qadmin.editor.rw.note_ach", value, RewardTypes.fallbackTokens(r.getType()));
            }
            case "command" -> t(c, "qadmin.editor.rw.note_cmd");
            default -> "";
        };
    }

    /** The summary joining the rewards with " · "; the sum_none text when nothing is shown. */
    public static String summary(AdminCtx c, List<Reward> rewards, double factor) {
        List<String> parts = new ArrayList<>();
        String lang = c.language();
        // rewards must not be null. Unknown types, and item, lootbag, title or achievement rows
        // without a value, add no part. An all-empty list therefore shows sum_none.
        for (Reward r : rewards) {
            RewardTypes.Type t = RewardTypes.of(r.getType());
            if (t == null) continue;
            String value = RewardEdits.valueOf(r);
            // The summary shows the final (factor-scaled) amounts, not the configured ones.
            int fin = RewardMath.finalAmount(r, factor);
            switch (r.getType()) {
                case "quest_tokens" -> parts.add(t(c, "qadmin.editor.rw.sum_tokens", EdUi.n(fin, lang)));
                case "item" -> {
                    if (value != null) parts.add(EdUi.n(fin, lang) + "x " + itemName(c, value));
                }
                case "currency" -> parts.add(EdUi.n(fin, lang) + " "
                        + ("quest_tokens".equals(value) ? t(c, "qadmin.editor.rw.cur_tokens")
                        : value == null ? "gold" : value));
                case "lootbag" -> {
                    // Inside an arrow switch this break leaves only the switch, so the loop goes
                    // on with the next reward.
                    if (value == null) break;
                    LootbagDefinition def = RewardLookups.lootbag(value);
                    parts.add(def != null ? def.getName()
                            : t(c, "qadmin.editor.rw.sum_lootbag_missing", RewardTypes.fallbackTokens("lootbag")));
                }
                case "title", "achievement" -> {
                    // The key is built from the type, giving sum_title or sum_achievement.
                    if (value != null) parts.add(t(c, "qadmin.editor.rw.sum_" + r.getType(),
                            RewardLookups.achievementName(c, value)));
                }
                case "command" -> parts.add(t(c, "qadmin.editor.rw.sum_cmd"));
                // This branch catches every other known type. Only XP types add a part, and non-XP
                // types add nothing.
                default -> {
                    // XP types: plain XP with the plugin, the token fallback without it.
                    if (t.isXp()) parts.add(RewardLookups.xpPlugin(t.id()) ? EdUi.n(fin, lang) + " XP"
                            : t(c, "qadmin.editor.rw.sum_xp_fallback",
                                    EdUi.n(RewardMath.xpFallbackTokens(fin), lang), EdUi.n(fin, lang)));
                }
            }
        }
        return parts.isEmpty() ? t(c, "qadmin.editor.rw.sum_none") : String.join(" · ", parts);
    }

    /** Whether the convert action applies: a missing lootbag, or a title/achievement not known to exist. */
    static boolean convertible(AdminCtx c, Reward r) {
        String value = RewardEdits.valueOf(r);
        // Rows without a value, or with a blank value, are never convertible.
        if (value == null || value.isBlank()) return false;
        if ("lootbag".equals(r.getType())) return RewardLookups.lootbag(value) == null;
        if ("title".equals(r.getType()) || "achievement".equals(r.getType())) {
            // Both FALSE (unknown id) and null (no data) count as convertible. Only TRUE, which
            // includes a failed lookup, does not.
            return !Boolean.TRUE.equals(RewardLookups.achievementExists(c, value));
        }
        return false;
    }
}
