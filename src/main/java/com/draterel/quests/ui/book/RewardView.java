package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.quests.config.CurrencyHelper;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a quest's reward list into the reward-slot model of the Overview tab.
 *
 * Built from the quest definition, the current reward multiplier and the
 * configured token bonus. Item rewards become slots, token rewards are summed,
 * and everything else becomes a pre-formatted text line.
 */
public final class RewardView {

    /**
     * Template appended once per reward cell by render; cells are then addressed by their append
     * index.
     */
    public static final String  CELL = "Pages/QuestBook/QuestBookReward.ui";

    /** One reward slot: an item with its icon, name, rarity and amount. */
    public record Slot(boolean token, String icon, Message name,
                       String rarity, int amount) {}

    /** The rewards of one quest, ready to paint. */
    public record Rewards(List<Slot> items,
                          int tokens, int bonusTokens,
                          List<String> extras, double multiplier) {

        /** How many cells this reward set occupies (token slot + item slots). */
        public int slotCount() {
            // The token total takes one cell only when it is positive, matching the condition
            // render uses for the token cell.
            return items.size() + (tokens > 0 ? 1 : 0);
        }
    }

    private RewardView() {}

    /** Resolves a quest definition's rewards against the current multiplier. */
    public static Rewards of(QuestConfig config, QuestDefinition def, double multiplier) {
        QuestI18n i18n = QuestI18n.getInstance();
        List<Slot> items = new ArrayList<>();
        List<String> extras = new ArrayList<>();
        int tokens = 0;

        // Null entries and entries without a type are skipped; an unrecognised type falls through
        // to the ignored default.
        if (def.getRewards() != null) {
            for (Reward r : def.getRewards()) {
                if (r == null || r.getType() == null) continue;
                switch (r.getType()) {
                    case "item" -> {
                        // Items whose scaled amount drops to zero or below are left out instead of
                        // showing as empty slots.
                        int amount = BookModel.scaled(r.getAmount(), multiplier);
                        if (amount > 0) {
                            items.add(new Slot(false,
                                    Items.valid(r.getItemId()),
                                    Items.name(r.getItemId()),
                                    Items.rarity(r.getItemId()),
                                    amount));
                        }
                    }
                    // Quest tokens get no slot of their own; every token source is summed into the
                    // single token cell.
                    case "quest_tokens" -> tokens += BookModel.scaled(r.getAmount(), multiplier);
                    case "currency" -> {
                        // A positive currency amount wins, otherwise the generic amount is used.
                        // Example: currencyAmount 0 and amount 50 scale from 50.
                        int base = r.getCurrencyAmount() > 0 ? r.getCurrencyAmount() : r.getAmount();
                        int amount = BookModel.scaled(base, multiplier);
                        if (r.getCurrency() == null || "quest_tokens".equalsIgnoreCase(r.getCurrency())) {
                            tokens += amount;  // <- token and unset currencies both land here
                        } else {
                            // Other currencies become a text line, e.g. "gold_coins" with 30 reads
                            // "30 Gold coins".
                            extras.add(amount + " " + capitalize(r.getCurrency().replace('_', ' ')));
                        }
                    }
                    // A missing skill name renders as an empty string through capitalize.
                    case "mmo_xp" -> extras.add(i18n.get("reward.xp.skill",
                            xp(r, multiplier), capitalize(r.getSkill())));
                    case "rpg_xp"       -> extras.add(i18n.get("reward.xp", xp(r, multiplier)));
                    case "endless_xp"   -> extras.add(i18n.get("reward.endless_xp", xp(r, multiplier)));
                    case "leveling_xp"  -> extras.add(i18n.get("reward.leveling_xp", xp(r, multiplier)));
                    case "title"        -> extras.add(i18n.get("reward.title",
                            capitalize(r.getTitleId() == null ? "" : r.getTitleId().replace('_', ' '))));
                    case "achievement"  -> extras.add(i18n.get("reward.achievement"));
                    case "lootbag"      -> extras.add(i18n.get("reward.lootbag"));
                    // Command rewards show only the generic special text, never the command
                    // itself.
                    case "command"      -> extras.add(i18n.get("reward.special"));
                    default -> { /* unknown reward type - ignored */ }
                }
            }
        }

        // Daily / weekly completion bonus sits on top of the earnings rewards.
        int bonus = 0;
        int baseBonus = 0;
        if (def.isDaily()) {
            // Daily is checked first, so a quest flagged both daily and weekly gets only the daily
            // bonus.
            baseBonus = config.getEconomyConfig().tokenEarnings.dailyQuestComplete;
        } else if (def.isWeekly()) {
            baseBonus = config.getEconomyConfig().tokenEarnings.weeklyQuestComplete;
        }
        // A zero or negative configured bonus stays 0 and is not scaled.
        if (baseBonus > 0) bonus = BookModel.scaled(baseBonus, multiplier);

        // The bonus is added into the token total and also passed separately, so tokens already
        // includes bonusTokens.
        return new Rewards(items, tokens + bonus, bonus, extras, multiplier);
    }

    private static int xp(Reward r, double multiplier) {
        // Same fallback as currency: the XP field when positive, else the generic amount.
        int base = r.getXpAmount() > 0 ? r.getXpAmount() : r.getAmount();
        return BookModel.scaled(base, multiplier);
    }

    /**
     * The displayed value of a token amount. When the economy mode is active a
     * token total is shown converted by the currency helper.
     */
    public static int displayTokens(int tokens) {
        CurrencyHelper ch = CurrencyHelper.getInstance();
        // No helper instance counts as economy mode off, so the raw token count is shown.
        if (ch != null && ch.isEconomyMode()) return ch.convertAmount(tokens);
        return tokens;
    }

    /** The currency label matching {@link #displayTokens} (economy name when active). */
    public static String currencyName() {
        CurrencyHelper ch = CurrencyHelper.getInstance();
        if (ch != null && ch.isEconomyMode()) return ch.getCurrencyName();
        return QuestI18n.getInstance().get("questbook.tokens");
    }

    /**
     * Clears {@code container} and paints {@code rewards} into at most
     * {@code maxCells} appended cells, tokens first. Returns how many cells were used.
     */
    public static int render(UICommandBuilder ui, String container,
                             Rewards rewards, int maxCells) {
        // Clearing first makes the container[n] indexes below match append order.
        ui.clear(container);
        int n = 0;
        // The token cell always takes index 0 when present, so item cells then start at 1.
        if (rewards.tokens() > 0 && n < maxCells) {
            ui.append(container, CELL);
            String s = container + "[" + n + "]";
            ui.set(s + " #RwToken.Visible", true);
            ui.set(s + " #RwQty.Visible", true);
            // In economy mode the amount shows converted.
            ui.set(s + " #RwQty.Text", String.valueOf(displayTokens(rewards.tokens())));
            n++;
        }
        for (Slot slot : rewards.items()) {
            // Items past maxCells are dropped; the returned count says how many cells were
            // painted. With maxCells 0 the container is only cleared.
            if (n >= maxCells) break;
            ui.append(container, CELL);
            String s = container + "[" + n + "]";
            // A null icon leaves the icon element untouched.
            if (slot.icon() != null) {
                ui.set(s + " #RwIcon.ItemId", slot.icon());
                ui.set(s + " #RwIcon.Visible", true);
            }
            // Switch on only the matching quality ring.
            Ui.ringOn(ui, s + " #RwRar", slot.rarity());
            // An amount of 1 shows no quantity label.
            if (slot.amount() > 1) {
                ui.set(s + " #RwQty.Visible", true);
                ui.set(s + " #RwQty.Text", String.valueOf(slot.amount()));
            }
            n++;
        }
        return n;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        // Locale.ROOT keeps upper-casing independent of the server's default locale. Only the
        // first character changes: "mining" becomes "Mining".
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
