package com.draterel.quests.ui.qadmin.rewards;

import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.qadmin.editor.model.RewardMath;
import com.draterel.quests.ui.qadmin.editor.model.RewardTypes;

import java.util.Locale;

/**
 * Pure field operations on a {@link Reward} for the reward list: building a fresh row, switching its
 * type, validation, and reading/writing the single typed value. All side-effect-free and UI-free,
 * so these rules can be read in one place.
 */
public final class RewardEdits {
    private RewardEdits() {}

    /**
     * A fresh row of {@code type}, starting at amount 1. Amount nodes are written only where the type
     * uses them. Unknown type → {@code null}.
     */
    public static Reward create(String type) {
        RewardTypes.Type t = RewardTypes.of(type);
        if (t == null) return null;
        Reward r = new Reward();
        r.setType(type);
        r.setAmount(1);
        // Amount-using types then replace the plain amount of 1 with the type's own default
        // amount. Other types keep amount 1.
        if (t.amount()) RewardMath.write(r, t.defAmount());
        if ("currency".equals(type)) r.setCurrency("gold");
        if ("command".equals(type)) {
            r.setCommand("");
            r.setExecutor("player");
        }
        return r;
    }

    /**
     * The new row for a type change on {@code old}: a fresh row of the type, then the useful parts of
     * the old row carried across — the amount when both types use one, and the id when switching
     * between title and achievement.
     */
    public static Reward changeType(Reward old, String type) {
        Reward r = create(type);
        // An unknown target type yields null. With no old row there is nothing to carry over, so
        // the fresh row is returned as is.
        if (r == null || old == null) return r;
        RewardTypes.Type from = RewardTypes.of(old.getType());
        RewardTypes.Type to = RewardTypes.of(type);
        // The amount is carried over only when both types are known and both use an amount.
        // Otherwise the new type's default stays.
        if (from != null && to != null && from.amount() && to.amount()) {
            RewardMath.write(r, RewardMath.base(old));
        }
        boolean achievementLike = "title".equals(type) || "achievement".equals(type);
        // The id moves across only between title and achievement. setValue trims it, and a blank
        // id is cleared to null.
        if (achievementLike && ("title".equals(old.getType()) || "achievement".equals(old.getType()))) {
            setValue(r, valueOf(old));
        }
        return r;
    }

    /** True for a command row that does not run as the player. */
    public static boolean isConsoleCommand(Reward r) {
        // The executor check ignores case. A null executor, or any value other than "player",
        // counts as console.
        return r != null && "command".equals(r.getType()) && !"player".equalsIgnoreCase(r.getExecutor());
    }

    /** Whether a row may be edited; only console rows need the console permission. */
    public static boolean mayEdit(Reward r, boolean mayConsole) {
        return mayConsole || !isConsoleCommand(r);
    }

    /** Whether a row TYPE carries one typed value the card needs a field for; an unknown type has none. */
    public static boolean hasTypedValue(String type) {
        return switch (type == null ? "" : type) {
            case "currency", "lootbag", "mmo_xp", "title", "achievement", "command" -> true;
            default -> false;
        };
    }

    /** The row's single typed value (item id / lootbag id / title / achievement id / currency / skill / command), or null for amount-only types and unknowns. */
    public static String valueOf(Reward r) {
        if (r == null || r.getType() == null) return null;
        return switch (r.getType()) {
            case "item" -> r.getItemId();
            case "lootbag" -> r.getLootbagId();
            case "title" -> r.getTitleId();
            case "achievement" -> r.getAchievementId();
            // A null or blank currency reads as "gold" here. fieldText shows the raw value
            // instead.
            case "currency" -> r.getCurrency() == null || r.getCurrency().isBlank() ? "gold" : r.getCurrency();
            case "mmo_xp" -> r.getSkill();
            case "command" -> r.getCommand();
            default -> null; // quest_tokens (amount only) , unknown
        };
    }

    /**
     * The editable text of the typed-value slot: a currency row shows its raw currency id (no "gold"
     * default), every other row its typed value; null becomes "".
     */
    public static String fieldText(Reward r) {
        if (r == null || r.getType() == null) return "";
        String v = "currency".equals(r.getType()) ? r.getCurrency() : valueOf(r);
        return v == null ? "" : v;
    }

    /** Stores the typed value, blank clearing. Command strips leading slashes. */
    public static void setValue(Reward r, String typed) {
        if (r == null || r.getType() == null) return;
        String v = typed == null || typed.isBlank() ? null : typed.trim();
        switch (r.getType()) {
            case "item" -> r.setItemId(v);
            case "lootbag" -> r.setLootbagId(v);
            case "title" -> r.setTitleId(v);
            case "achievement" -> r.setAchievementId(v);
            // Currency ids are stored lower-cased with Locale.ROOT. A blank value resets to "gold"
            // rather than null.
            case "currency" -> r.setCurrency(v == null ? "gold" : v.toLowerCase(java.util.Locale.ROOT));
            case "mmo_xp" -> r.setSkill(v);
            case "command" -> {
                // A blank command becomes "" rather than null. Every leading slash is removed, and
                // the result is trimmed again, so "// say hi" becomes "say hi".
                String c = v == null ? "" : v;
                while (c.startsWith("/")) c = c.substring(1);
                r.setCommand(c.trim());
            }
            default -> {}
        }
    }

    /** Switches a command row between console and player. */
    public static void setExecutor(Reward r, String executor) {
        if (r == null || !"command".equals(r.getType())) return;
        // Only the exact strings "console" and "player" are accepted. Anything else leaves the
        // executor unchanged.
        if ("console".equals(executor) || "player".equals(executor)) r.setExecutor(executor);
    }

    /** Strips non-digits and saturates the result at 7 digits; blank → 0. */
    public static int parseAmount(String typed) {
        if (typed == null) return 0;
        String digits = typed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 0;
        // Anything over 7 digits saturates, which keeps Integer.parseInt from overflowing. Signs
        // are stripped too, so "-5" gives 5 and "12a34" gives 1234.
        if (digits.length() > 7) return 9999999;
        return Integer.parseInt(digits);
    }

    /** The Quest-Token replacement row for {@code r}, worth the type's fallback token amount. */
    public static Reward tokensInstead(Reward r) {
        Reward t = create("quest_tokens");
        RewardMath.write(t, RewardTypes.fallbackTokens(r != null ? r.getType() : null));
        return t;
    }

    /** True only when a currency row holds "quest_tokens" as its currency. */
    public static boolean tokensAsCurrency(Reward r) {
        return r != null && "currency".equals(r.getType()) && "quest_tokens".equalsIgnoreCase(r.getCurrency());
    }

    /**
     * Whether the row still lacks its required value. UNKNOWN types always count as needing
     * attention.
     */
    public static boolean needsValue(Reward r) {
        RewardTypes.Type t = r == null ? null : RewardTypes.of(r.getType());
        // A null row and an unknown type both count as needing a value.
        if (t == null) return true;
        String v = valueOf(r);
        return switch (t.value()) {
            // Only these value kinds require a value. Every other known kind never reports one
            // missing.
            case ITEM, LOOTBAG, ACHIEVEMENT, COMMAND -> v == null || v.isBlank();
            default -> false;
        };
    }
}
