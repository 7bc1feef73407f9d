package com.draterel.quests.integration;

import com.draterel.core.dialog.action.ActionValues;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.citizen.QuestCitizenListener;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.util.Quotes;

import java.util.Locale;

/**
 * Dialog action: <code>{@value #ID}</code> -- writes one key of the player's
 * fact store. It is {@link Timing#NOW}. After writing, auto_start quests and
 * map markers are refreshed for the player.
 */
final class SetFactActionType implements DialogActionType {

    static final String ID = "set_fact";

    private final QuestPlugin plugin;

    SetFactActionType(QuestPlugin plugin) { this.plugin = plugin; }

    @Override public String id()    { return ID; }
    @Override public String owner() { return "quests"; }
    @Override public Kind kind()    { return Kind.OTHER; }
    // Applied right away.
    @Override public Timing timing() { return Timing.NOW; }
    @Override public String label(String lang) {
        return HookText.t(lang, "dialogaction.set_fact");
    }
    @Override public String valueHint(String lang) {
        return HookText.t(lang, "dialogaction.set_fact.hint");
    }
    @Override
    public String note(String lang) {
        return HookText.t(lang, "dialogaction.set_fact.note");
    }

    @Override public String unavailable(String lang) {
        // No FactsDatabase = nowhere to put the fact.
        return plugin.getFactsDatabase() == null
                ? HookText.t(lang, "dialogaction.unavailable") : null;
    }

    @Override public String validate(String value, String lang) {
        return ActionValues.fact(value) == null
                ? HookText.t(lang, "dialogaction.set_fact.error") : null;
    }

    /**
     * An unparseable value is left to validate(). Here only names quests cannot use are flagged.
     */
    @Override public String warn(String value, String lang) {
        ActionValues.Fact f = ActionValues.fact(value);
        if (f == null) return null;
        String typed = DialogFacts.typedName(value);
        return DialogFacts.questUsable(typed) ? null
                : HookText.t(lang, "dialogaction.set_fact.warn_name", typed);
    }

    @Override
    public boolean run(DialogActionContext ctx, String value) {
        ActionValues.Fact f = ActionValues.fact(value);
        if (f == null) return false;
        FactsDatabase facts = plugin.getFactsDatabase();
        // Without a fact store or a player id, nothing is written and the action counts as failed.
        if (facts == null || ctx.playerId() == null) return false;
        // Keep how the author spelled the name; storeName settles it against the
        // player's existing facts.
        String key = DialogFacts.storeName(name(value, f), facts.getAllPlayerFacts(ctx.playerId()).keySet());
        facts.setPlayerFact(ctx.playerId(), key, f.value());
        // A new fact may satisfy another quest's auto_start -- let those open up now.
        QuestService service = plugin.getQuestService();
        // The sweep needs a live player object, not just the id. A failure is logged at fine level
        // only, because the fact is already stored.
        if (service != null && ctx.player() != null) {
            try { service.sweepAutoStartQuests(ctx.player()); }
            catch (RuntimeException e) { plugin.getPluginLogger().fine(
                    "auto_start sweep after set_fact failed: " + e.getMessage()); }
        }
        // ...and so may a map marker hiding behind a fact condition.
        QuestCitizenListener markers = plugin.getQuestCitizenListener();
        // Same rule as the sweep: a failed refresh does not undo or fail the write.
        if (markers != null && ctx.player() != null) {
            try { markers.updateMarkersForPlayer(ctx.player()); }
            catch (RuntimeException e) { plugin.getPluginLogger().fine(
                    "Marker update after set_fact failed: " + e.getMessage()); }
        }
        // True means the fact was stored, whatever the two refreshes did.
        return true;
    }

    @Override public String describe(String value, String lang) {
        ActionValues.Fact f = ActionValues.fact(value);
        // An unparseable value is shown as typed; String.valueOf renders null as "null".
        String body = f == null ? String.valueOf(value) : name(value, f) + " = " + f.value();
        return label(lang) + " " + Quotes.of(body);
    }

    /**
     * The typed spelling is kept only when it lowercases to the parsed name. For example,
     * "MetGuard" against "metguard" stays "MetGuard"; otherwise the parsed name is used.
     */
    private static String name(String value, ActionValues.Fact f) {
        String typed = DialogFacts.typedName(value);
        return (typed != null && typed.toLowerCase(Locale.ROOT).equals(f.name())) ? typed : f.name();
    }
}
