/*
 * Implements the start_quest dialog action by checking the typed quest id and opening that quest
 * for the player. validate resolves the id through StartQuestRules.check against the quest config,
 * and warn flags quests that also auto-start. run asks QuestService.startQuest. On refusal, it
 * collects the player's quest state, lets StartQuestRules.failure choose one reason, and sends
 * that reason to the player as a colored chat line. lockText rewrites a quest id inside the lock
 * sentence into the quest's display name.
 */
package com.draterel.quests.integration;

import com.hypixel.hytale.server.core.Message;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.book.LockedOffer;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.service.QuestService;
import com.draterel.quests.util.Quotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog action: <code>{@value #ID}</code> -- opens a quest for the player.
 *
 * A refusal is reported to the player as a chat line, not only in the log.
 */
final class StartQuestActionType implements DialogActionType {

    static final String ID = "start_quest";

    /**
     * Hex color applied to the refusal chat line.
     */
    private static final String REASON_COLOR = "#F18DA0";

    private final QuestPlugin plugin;

    StartQuestActionType(QuestPlugin plugin) { this.plugin = plugin; }

    @Override public String id()    { return ID; }
    @Override public String owner() { return "quests"; }
    @Override public Kind kind()    { return Kind.OTHER; }
    @Override public Timing timing() { return Timing.NOW; }

    @Override public String label(String lang) {
        return HookText.t(lang, "dialogaction.start_quest");
    }

    @Override public String valueHint(String lang) {
        return HookText.t(lang, "dialogaction.start_quest.hint");
    }

    @Override
    public String note(String lang) {
        return HookText.t(lang, "dialogaction.start_quest.note");
    }

    /**
     * Both objects are required: validate, warn and describe read the config, and run needs the
     * service.
     */
    @Override public String unavailable(String lang) {
        return plugin.getQuestConfig() == null || plugin.getQuestService() == null
                ? HookText.t(lang, "dialogaction.unavailable") : null;
    }

    @Override public String validate(String value, String lang) {
        QuestConfig config = plugin.getQuestConfig();
        if (config == null) return null;   // reported by unavailable() instead
        // The questIds supplier runs only for an unknown id, so the full id list is built only
        // when a suggestion is needed.
        StartQuestRules.Check check = StartQuestRules.check(value, config::getQuestById,
                () -> questIds(config));
        if (check.ok()) return null;
        // MISSING means a null or blank value. Any other failure is UNKNOWN, and a loose match
        // such as "Wolf-Hunt" against "wolf_hunt" is offered as a hint.
        if (check.problem() == StartQuestRules.Problem.MISSING) {
            return HookText.t(lang, "dialogaction.start_quest.missing");
        }
        return check.suggestion() != null
                ? HookText.t(lang, "dialogaction.start_quest.unknown_hint", check.questId(), check.suggestion())
                : HookText.t(lang, "dialogaction.start_quest.unknown", check.questId());
    }

    @Override
    public String warn(String value, String lang) {
        QuestConfig config = plugin.getQuestConfig();
        String id = StartQuestRules.questId(value);
        // With no config or a blank value there is no warning; validate reports the blank case.
        if (config == null || id == null) return null;
        // Not fatal, but the author should know the quest also opens itself.
        return StartQuestRules.warning(config.getQuestById(id)) == StartQuestRules.Warning.AUTO_START
                ? HookText.t(lang, "dialogaction.start_quest.auto_start") : null;
    }

    @Override
    public boolean run(DialogActionContext ctx, String value) {
        QuestService service = plugin.getQuestService();
        String id = StartQuestRules.questId(value);
        // These failures return false without any chat message.
        if (service == null || id == null || ctx.player() == null) return false;

        // A successful start ends here without any chat line.
        if (service.startQuest(ctx.player(), id)) return true;

        // Tell the player in chat why the start was refused.
        String reason = refusal(service, ctx, id);
        // The reason is sent only when a player reference exists; the action reports false either
        // way.
        if (reason != null && ctx.playerRef() != null) {
            ctx.playerRef().sendMessage(Message.raw(reason).color(REASON_COLOR));
        }
        return false;
    }

    /**
     * Why this particular start was refused, or {@code null} when nothing should
     * be shown (unknown quest, or player data not in memory). Every line names
     * the quest.
     */
    private String refusal(QuestService service, DialogActionContext ctx, String id) {
        QuestConfig config = plugin.getQuestConfig();
        // Data is null when the player is not loaded in memory, and lockReason is consulted only
        // when data exists.
        PlayerQuestData data = service.getPlayerData(ctx.playerId());
        LockedOffer lock = data != null ? service.lockReason(ctx.playerId(), id) : null;
        // Known-and-loaded is checked first, then active, completed and locked. For example, a
        // quest that is both active and locked reports ACTIVE.
        StartQuestRules.Failure why = StartQuestRules.failure(
                config != null && config.getQuestById(id) != null,
                data != null,
                data != null && data.hasActiveQuest(id),
                service.isQuestCompletedForPlayer(ctx.playerId(), id),
                lock != null && lock.reasonKey() != null);
        String lang = ctx.language();
        // The resolved name is passed into every message, so each refusal line identifies the
        // quest.
        String name = HookText.questName(config, id, lang);
        return switch (why) {
            // Unknown id or no player data loaded.
            case SILENT    -> null;
            case ACTIVE    -> HookText.t(lang, "dialogaction.start_quest.fail.active", name);
            case COMPLETED -> HookText.t(lang, "dialogaction.start_quest.fail.completed", name);
            case LOCKED    -> HookText.t(lang, "dialogaction.start_quest.fail.locked",
                              name, lockText(config, lock, lang));
            // Any other refusal reuses the quest book's generic start-failed sentence.
            case OTHER     -> HookText.t(lang, "questbook.status.start_failed", name);
        };
    }

    /**
     * The quest-book lock sentence, with any quest-id arg swapped for the quest's
     * name.
     */
    private static String lockText(QuestConfig config, LockedOffer lock, String lang) {
        // The args are copied into a new map, so rewriting "quest" leaves the lock's own map
        // unchanged.
        Map<String, Object> args = new HashMap<>(lock.reasonArgs());
        Object quest = args.get("quest");
        if (quest != null) {
            args.put("quest", HookText.questName(config, String.valueOf(quest), lang));
        }
        return HookText.named(lang, lock.reasonKey(), args);
    }

    @Override public String describe(String value, String lang) {
        String id = StartQuestRules.questId(value);
        // A blank value describes as the label followed by empty quotes.
        if (id == null) return label(lang) + " " + Quotes.of("");
        // Name first, id in parens when it differs from the name.
        String name = HookText.questName(plugin.getQuestConfig(), id, lang);
        // For example, name "Wolf Hunt" with id "wolf_hunt" gives the label, then "Wolf Hunt",
        // then (wolf_hunt). When questName returns the id itself, no parentheses are added.
        return label(lang) + " " + Quotes.of(name) + (name.equals(id) ? "" : " (" + id + ")");
    }

    /**
     * Null definitions and null ids are skipped, so suggest only compares real ids.
     */
    private static List<String> questIds(QuestConfig config) {
        List<String> ids = new ArrayList<>();
        for (QuestDefinition q : HookText.copy(config.getQuestDefinitions())) {
            if (q != null && q.getId() != null) ids.add(q.getId());
        }
        return ids;
    }
}
