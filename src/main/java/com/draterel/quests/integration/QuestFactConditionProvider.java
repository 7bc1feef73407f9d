package com.draterel.quests.integration;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.dialog.DialogConditionProvider;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.facts.FactsDatabase;

import java.util.Map;

/**
 * Makes {@code fact} conditions in an NPC dialog read the facts Quests records
 * ({@link com.draterel.quests.facts.FactsDatabase}). Expressions use the
 * {@link DialogFacts} grammar: presence (bare name), {@code =}/{@code ==}
 * equality and {@code !=} inequality, names matched case-insensitively.
 */
final class QuestFactConditionProvider implements DialogConditionProvider {

    /** The dialog condition type this provider claims. */
    static final String TYPE = "fact";

    private final QuestPlugin plugin;

    QuestFactConditionProvider(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean handles(String conditionType) {
        // Claims fact conditions only while a facts database exists.
        return TYPE.equals(conditionType) && plugin.getFactsDatabase() != null;
    }

    @Override
    public boolean evaluate(Player player, String conditionType, String value, boolean negate) {
        FactsDatabase facts = plugin.getFactsDatabase();
        // Without facts or a player the condition is false, so the negated form is true.
        if (facts == null || player == null) return negate; // the condition itself counts as false

        Map<String, Object> mine = facts.getAllPlayerFacts(player.getUuid());
        // lookup returns null for a null map, so a player without facts has every fact unset.
        boolean result = DialogFacts.matches(value, name -> DialogFacts.lookup(mine, name));
        // Flips the result when negated.
        return negate != result;
    }
}
