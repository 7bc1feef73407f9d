package com.draterel.quests.trigger;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.facts.FactsDatabase;
import com.draterel.quests.service.QuestService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Manages event-based triggers that can start, complete, or modify quests.
 * Integrates with FactsDatabase for condition evaluation.
 */
public class QuestTriggerManager {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Triggers");

    private final QuestPlugin plugin;
    private final FactsDatabase factsDatabase;

    /**
     * Immutable snapshot of the registered triggers, indexed for event dispatch.
     * The index buckets triggers by trigger type plus the most selective target id
     * (zone / npc / quest / dialog), so each lookup only touches the triggers that
     * could possibly match.
     * <p>
     * The index is rebuilt copy-on-write (a new instance per registration) behind a
     * volatile reference, so lookups stay lock-free while a reload replaces it.
     */
    private record Index(
            List<QuestTrigger> all,
            Map<QuestTrigger.TriggerType, List<QuestTrigger>> byType,
            Map<String, List<QuestTrigger>> byZone,
            Map<String, List<QuestTrigger>> byNpc,
            Map<String, List<QuestTrigger>> byQuestComplete,
            Map<String, List<QuestTrigger>> byDialog) {

        static final Index EMPTY = new Index(List.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());

        /**
         * Returns a new index equal to this one plus the given triggers.
         * Preserves the original registration order within every bucket.
         */
        Index with(List<QuestTrigger> added) {
            List<QuestTrigger> all2 = new ArrayList<>(all);
            Map<QuestTrigger.TriggerType, List<QuestTrigger>> type2 = mutable(byType);
            Map<String, List<QuestTrigger>> zone2 = mutable(byZone);
            Map<String, List<QuestTrigger>> npc2 = mutable(byNpc);
            Map<String, List<QuestTrigger>> quest2 = mutable(byQuestComplete);
            Map<String, List<QuestTrigger>> dialog2 = mutable(byDialog);
            // There is no deduplication. A trigger added twice sits twice in every bucket and
            // fires twice per event.
            for (QuestTrigger t : added) {
                all2.add(t);
                QuestTrigger.TriggerType type = t.getTriggerType();
                type2.computeIfAbsent(type, k -> new ArrayList<>()).add(t);
                if (t.getZoneId() != null) {
                    // Zone and NPC keys are lower-cased here and at lookup, so those matches
                    // ignore case; quest and dialog keys below are case-sensitive. These two
                    // buckets take triggers of any type that carries the id, so dispatchers must
                    // still filter by type.
                    zone2.computeIfAbsent(t.getZoneId().toLowerCase(), k -> new ArrayList<>()).add(t);
                }
                if (t.getNpcId() != null) {
                    npc2.computeIfAbsent(t.getNpcId().toLowerCase(), k -> new ArrayList<>()).add(t);
                }
                // Only QUEST_COMPLETE triggers enter this bucket. A questId on any other type is
                // not indexed.
                if (t.getQuestId() != null && type == QuestTrigger.TriggerType.QUEST_COMPLETE) {
                    quest2.computeIfAbsent(t.getQuestId(), k -> new ArrayList<>()).add(t);
                }
                if (t.getDialogId() != null
                        && (type == QuestTrigger.TriggerType.DIALOG_COMPLETE
                            || type == QuestTrigger.TriggerType.DIALOG_CHOICE)) {
                    // Only dialog-typed triggers enter this bucket, and both kinds share it keyed
                    // by dialogId.
                    dialog2.computeIfAbsent(t.getDialogId(), k -> new ArrayList<>()).add(t);
                }
            }
            // Every call copies all buckets of the current index, so one registration costs time
            // proportional to all triggers already held. Earlier snapshots are never modified,
            // which keeps lock-free readers consistent; prefer registerTriggers for batches.
            return new Index(List.copyOf(all2), frozen(type2), frozen(zone2), frozen(npc2),
                    frozen(quest2), frozen(dialog2));
        }

        private static <K> Map<K, List<QuestTrigger>> mutable(Map<K, List<QuestTrigger>> source) {
            Map<K, List<QuestTrigger>> out = new HashMap<>();
            source.forEach((k, v) -> out.put(k, new ArrayList<>(v)));
            return out;
        }

        /**
         * List.copyOf rejects null elements, and valid() and registerTrigger keep null triggers
         * out.
         */
        private static <K> Map<K, List<QuestTrigger>> frozen(Map<K, List<QuestTrigger>> source) {
            Map<K, List<QuestTrigger>> out = new HashMap<>();
            source.forEach((k, v) -> out.put(k, List.copyOf(v)));
            return Collections.unmodifiableMap(out);
        }
    }

    /**
     * volatile publishes each new snapshot to dispatching threads without locking; only writers
     * synchronize. Dispatch already in progress keeps iterating the snapshot it read.
     */
    private volatile Index index = Index.EMPTY;

    // Track first-join to prevent re-firing
    private final Set<UUID> firstJoinProcessed = ConcurrentHashMap.newKeySet();

    public QuestTriggerManager(QuestPlugin plugin, FactsDatabase factsDatabase) {
        this.plugin = plugin;
        this.factsDatabase = factsDatabase;
    }

    /**
     * Register a trigger. Triggers are indexed by type and target for efficient lookups.
     */
    public void registerTrigger(QuestTrigger trigger) {
        if (trigger == null || trigger.getId() == null) {
            LOGGER.warning("Cannot register null trigger or trigger without ID");
            return;
        }
        // The lock serializes the read-modify-write of index, so two concurrent registrations
        // cannot overwrite each other's additions.
        synchronized (this) {
            index = index.with(List.of(trigger));
        }

        QuestTrigger.TriggerType type = trigger.getTriggerType();
        LOGGER.fine("Registered trigger: " + trigger.getId() + " (type=" + type + ")");
    }

    /**
     * Register multiple triggers at once.
     */
    public void registerTriggers(List<QuestTrigger> triggerList) {
        if (triggerList == null) {
            return;
        }
        List<QuestTrigger> valid = valid(triggerList);
        synchronized (this) {
            index = index.with(valid);
        }
        LOGGER.info("Registered " + valid.size() + " triggers");
    }

    /**
     * Atomically replace the whole trigger set with a single fully re-indexed
     * snapshot, so concurrent dispatch never observes a half-cleared index.
     */
    public void replaceTriggers(List<QuestTrigger> triggerList) {
        // Unlike registerTriggers, a null list is not ignored here: it installs an empty index and
        // removes every trigger.
        List<QuestTrigger> valid = valid(triggerList);
        synchronized (this) {
            index = Index.EMPTY.with(valid);
        }
        LOGGER.info("Registered " + valid.size() + " triggers");
    }

    private static List<QuestTrigger> valid(List<QuestTrigger> triggerList) {
        List<QuestTrigger> out = new ArrayList<>();
        if (triggerList == null) {
            return out;
        }
        for (QuestTrigger t : triggerList) {
            if (t == null || t.getId() == null) {
                LOGGER.warning("Cannot register null trigger or trigger without ID");
                continue;
            }
            out.add(t);
        }
        return out;
    }

    /**
     * Clear all registered triggers.
     */
    public void clearTriggers() {
        synchronized (this) {
            index = Index.EMPTY;
        }
    }

    /**
     * Called when a player joins the server for the first time.
     * Fires all FIRST_JOIN triggers.
     */
    public void onFirstJoin(Player player, UUID playerId) {
        // Check if already processed
        if (firstJoinProcessed.contains(playerId)) {
            return;
        }

        // Check if player has any completed quests (not first time)
        PlayerQuestData data = plugin.getQuestService().getPlayerData(playerId);
        // Players with any completed quest are marked without firing. The set lives only in memory
        // and survives disconnect, so FIRST_JOIN fires at most once per player per manager
        // instance unless reset or forced.
        if (data != null && !data.getCompletedQuests().isEmpty()) {
            firstJoinProcessed.add(playerId);
            return;
        }

        // First join - process triggers
        firstJoinProcessed.add(playerId);

        // The player is already marked, so a trigger that throws is not retried on the next join.
        LOGGER.info("[STORYLINE] Processing first join triggers for: " + player.getPlayerRef().getUsername());

        // This reads the snapshot current at join time. FIRST_JOIN triggers registered later never
        // fire for an already marked player.
        List<QuestTrigger> firstJoinTriggers = index.byType().get(QuestTrigger.TriggerType.FIRST_JOIN);
        if (firstJoinTriggers == null || firstJoinTriggers.isEmpty()) {
            LOGGER.info("[STORYLINE] No FIRST_JOIN triggers registered!");
            return;
        }

        LOGGER.info("[STORYLINE] Found " + firstJoinTriggers.size() + " FIRST_JOIN triggers");

        for (QuestTrigger trigger : firstJoinTriggers) {
            LOGGER.info("[STORYLINE] Executing trigger: " + trigger.getId());
            executeTrigger(player, playerId, trigger);
        }
    }

    /**
     * Called when a player enters a zone.
     * Fires ZONE_ENTER triggers bound to this zone and those without a zone.
     */
    public void onZoneEnter(Player player, UUID playerId, String zoneId) {
        if (zoneId == null) {
            return;
        }

        LOGGER.fine("Zone enter: " + player.getPlayerRef().getUsername() + " -> " + zoneId);

        // Check zone-specific triggers
        List<QuestTrigger> zoneTriggers = index.byZone().get(zoneId.toLowerCase());

        if (zoneTriggers != null) {
            for (QuestTrigger trigger : zoneTriggers) {
                // The zone bucket also holds ZONE_EXIT and other types that carry a zoneId; only
                // ZONE_ENTER fires here.
                if (trigger.getTriggerType() == QuestTrigger.TriggerType.ZONE_ENTER) {
                    executeTrigger(player, playerId, trigger);
                }
            }
        }

        // Check generic zone triggers (no specific zoneId); zone-bound ones were handled above
        List<QuestTrigger> genericTriggers = index.byType().get(QuestTrigger.TriggerType.ZONE_ENTER);
        if (genericTriggers != null) {
            for (QuestTrigger trigger : genericTriggers) {
                // A trigger with no zoneId fires on every zone the player enters.
                if (trigger.getZoneId() != null) {
                    continue;
                }
                executeTrigger(player, playerId, trigger);
            }
        }
    }

    /**
     * Called when a player interacts with an NPC.
     */
    public void onNpcInteract(Player player, UUID playerId, String npcId) {
        if (npcId == null) {
            return;
        }

        LOGGER.fine("NPC interact: " + player.getPlayerRef().getUsername() + " -> " + npcId);

        List<QuestTrigger> npcTriggers = index.byNpc().get(npcId.toLowerCase());

        if (npcTriggers != null) {
            for (QuestTrigger trigger : npcTriggers) {
                // The NPC bucket also holds other types that carry an npcId; only NPC_INTERACT
                // fires here.
                if (trigger.getTriggerType() == QuestTrigger.TriggerType.NPC_INTERACT) {
                    executeTrigger(player, playerId, trigger);
                }
            }
        }
    }

    /**
     * Called when a quest is completed.
     * Checks for triggers waiting on QUEST_COMPLETE to chain other quests.
     */
    public void onQuestComplete(Player player, UUID playerId, String questId) {
        if (questId == null) {
            return;
        }

        LOGGER.fine("Quest complete trigger check: " + player.getPlayerRef().getUsername() + " -> " + questId);

        // This lookup is case-sensitive, unlike the zone and NPC lookups.
        List<QuestTrigger> questTriggers = index.byQuestComplete().get(questId);

        if (questTriggers != null) {
            for (QuestTrigger trigger : questTriggers) {
                executeTrigger(player, playerId, trigger);
            }
        }
    }

    /**
     * Called when a dialog completes.
     * Checks for triggers waiting on DIALOG_COMPLETE.
     */
    public void onDialogComplete(Player player, UUID playerId, String dialogId) {
        if (dialogId == null) {
            return;
        }

        LOGGER.fine("Dialog complete: " + player.getPlayerRef().getUsername() + " -> " + dialogId);

        // This lookup is case-sensitive, unlike the zone and NPC lookups.
        List<QuestTrigger> dialogTriggers = index.byDialog().get(dialogId);

        if (dialogTriggers != null) {
            for (QuestTrigger trigger : dialogTriggers) {
                if (trigger.getTriggerType() == QuestTrigger.TriggerType.DIALOG_COMPLETE) {
                    executeTrigger(player, playerId, trigger);
                }
            }
        }
    }

    /**
     * Called when a dialog choice is made.
     * Checks for triggers waiting on DIALOG_CHOICE.
     */
    public void onDialogChoice(Player player, UUID playerId, String dialogId, int choiceIndex) {
        if (dialogId == null) {
            return;
        }

        LOGGER.fine("Dialog choice: " + player.getPlayerRef().getUsername() + " -> " + dialogId + " choice=" + choiceIndex);

        List<QuestTrigger> dialogTriggers = index.byDialog().get(dialogId);

        if (dialogTriggers != null) {
            for (QuestTrigger trigger : dialogTriggers) {
                // choiceIndex is only logged. Every DIALOG_CHOICE trigger for the dialog fires
                // whichever choice was picked.
                if (trigger.getTriggerType() == QuestTrigger.TriggerType.DIALOG_CHOICE) {
                    executeTrigger(player, playerId, trigger);
                }
            }
        }
    }

    /**
     * Called when a player obtains an item.
     */
    public void onItemObtain(Player player, UUID playerId, String itemId) {
        if (itemId == null) {
            return;
        }

        // Item triggers are not indexed by item, so every ITEM_OBTAIN trigger is scanned and
        // compared ignoring case. A trigger without an itemId never fires here.
        List<QuestTrigger> itemTriggers = index.byType().get(QuestTrigger.TriggerType.ITEM_OBTAIN);

        if (itemTriggers != null) {
            for (QuestTrigger trigger : itemTriggers) {
                if (trigger.getItemId() != null && trigger.getItemId().equalsIgnoreCase(itemId)) {
                    executeTrigger(player, playerId, trigger);
                }
            }
        }
    }

    /**
     * Execute a trigger's actions.
     */
    private void executeTrigger(Player player, UUID playerId, QuestTrigger trigger) {
        // Check condition if present
        if (trigger.getCondition() != null && !trigger.getCondition().isEmpty()) {
            // One condition gates all three actions together, and a trigger with no condition
            // always acts.
            if (!factsDatabase.checkCondition(playerId, trigger.getCondition())) {
                LOGGER.fine("Trigger " + trigger.getId() + " condition not met: " + trigger.getCondition());
                return;
            }
        }

        LOGGER.info("Executing trigger: " + trigger.getId() + " for " + player.getPlayerRef().getUsername());

        QuestService questService = plugin.getQuestService();

        // Start quest if specified
        if (trigger.startsQuest()) {
            // Actions run in a fixed order: start quest, complete objective, set fact. So one
            // trigger can start a quest and complete its objective in the same call, and the fact
            // is still set when the quest could not start.
            String questId = trigger.getStartsQuest();
            if (questService.canStartQuest(player, questId)) {
                boolean started = questService.startQuest(player, questId);
                if (started) {
                    LOGGER.info("Trigger " + trigger.getId() + " started quest: " + questId);
                }
            } else {
                LOGGER.fine("Cannot start quest " + questId + " (already active/completed or prerequisites not met)");
            }
        }

        // Complete objective if specified
        if (trigger.completesObjective()) {
            String[] parts = trigger.parseCompletesObjective();
            if (parts != null) {
                String questId = parts[0];
                String objectiveId = parts[1];
                PlayerQuestData data = questService.getPlayerData(playerId);
                // The objective is only completed while its quest is active for the player;
                // otherwise the step is skipped without logging.
                if (data != null && data.hasActiveQuest(questId)) {
                    QuestDefinition quest = plugin.getQuestConfig().getQuestById(questId);
                    if (quest != null) {
                        Objective objective = quest.getObjective(objectiveId);
                        if (objective != null) {
                            // This adds exactly the missing amount. Count 5 with progress 2 gives
                            // 3, which brings progress to 5. An objective already at or past its
                            // count is left alone.
                            int remaining = objective.getCount() - data.getQuestProgress(questId).getObjectiveProgress(objectiveId);
                            if (remaining > 0) {
                                questService.updateObjectiveProgress(player, questId, objectiveId, remaining);
                                LOGGER.info("Trigger " + trigger.getId() + " completed objective: " + questId + ":" + objectiveId);
                            }
                        }
                    }
                }
            }
        }

        // Set fact if specified
        if (trigger.setsFact()) {
            factsDatabase.setPlayerFact(playerId, trigger.getSetsFact(), trigger.getSetsFactValue());
            LOGGER.info("Trigger " + trigger.getId() + " set fact: " + trigger.getSetsFact() + " = " + trigger.getSetsFactValue());
        }
    }

    /**
     * Build and register the auto-start triggers carried by quest definitions.
     */
    public void registerQuestDefinitionTriggers(List<QuestDefinition> quests) {
        List<QuestTrigger> built = buildQuestDefinitionTriggers(quests);
        registerTriggers(built);
        if (!built.isEmpty()) {
            LOGGER.info("Registered " + built.size() + " triggers from quest definitions");
        }
    }

    /**
     * Derive the auto-start triggers carried by quest definitions. Each quest's
     * inline {@code trigger} block is converted into a runtime {@link QuestTrigger}
     * that starts its quest; a generic {@code target} fills in the type-specific
     * id when that id is not set.
     * <p>
     * Pure builder — does not register anything.
     */
    public List<QuestTrigger> buildQuestDefinitionTriggers(List<QuestDefinition> quests) {
        List<QuestTrigger> out = new ArrayList<>();
        if (quests == null) {
            return out;
        }
        for (QuestDefinition quest : quests) {
            // A null element in quests throws NullPointerException here.
            if (quest.getTrigger() != null) {
                QuestTrigger questTrigger = quest.getTrigger();
                String target = questTrigger.getTarget();
                // The id comes from the quest id, so quest "q1" gives "quest_q1_trigger". The
                // inline trigger's own id and startsQuest are ignored, and it always starts the
                // enclosing quest. The type passes through the parsed enum, so an unknown type
                // string is stored as "custom".
                QuestTrigger.Builder builder = QuestTrigger.builder()
                        .id("quest_" + quest.getId() + "_trigger")
                        .type(questTrigger.getTriggerType())
                        .startsQuest(quest.getId())
                        .condition(questTrigger.getCondition());
                String zone = questTrigger.getZoneId();
                String npc = questTrigger.getNpcId();
                String item = questTrigger.getItemId();
                String block = questTrigger.getBlockId();
                String dialog = questTrigger.getDialogId();
                String questRef = questTrigger.getQuestId();

                // Map the generic target onto the id field matching the trigger type
                if (target != null && !target.isBlank()) {
                    // An explicit type-specific id takes precedence; target only fills one that is
                    // unset. FIRST_JOIN and CUSTOM have no matching field, so their target is
                    // dropped.
                    switch (questTrigger.getTriggerType()) {
                        case ZONE_ENTER, ZONE_EXIT -> {
                            if (zone == null) {
                                zone = target;
                            }
                        }
                        case NPC_INTERACT -> {
                            if (npc == null) {
                                npc = target;
                            }
                        }
                        case ITEM_OBTAIN, ITEM_USE -> {
                            if (item == null) {
                                item = target;
                            }
                        }
                        case BLOCK_INTERACT -> {
                            if (block == null) {
                                block = target;
                            }
                        }
                        case DIALOG_COMPLETE, DIALOG_CHOICE -> {
                            if (dialog == null) {
                                dialog = target;
                            }
                        }
                        case QUEST_COMPLETE -> {
                            if (questRef == null) {
                                questRef = target;
                            }
                        }
                        default -> {
                        }
                    }
                }

                if (zone != null) {
                    builder.zoneId(zone);
                }
                if (npc != null) {
                    builder.npcId(npc);
                }
                if (item != null) {
                    builder.itemId(item);
                }
                if (block != null) {
                    builder.blockId(block);
                }
                if (dialog != null) {
                    builder.dialogId(dialog);
                }
                if (questRef != null) {
                    builder.questId(questRef);
                }
                // Blank fact keys are dropped here, although setsFact() only treats null or empty
                // as unset.
                if (questTrigger.getSetsFact() != null && !questTrigger.getSetsFact().isBlank()) {
                    builder.setsFact(questTrigger.getSetsFact(), questTrigger.getSetsFactValue());
                }
                // Only a value containing a colon is copied; any other completesObjective value is
                // dropped.
                String[] objective = questTrigger.parseCompletesObjective();
                if (objective != null) {
                    builder.completesObjective(objective[0], objective[1]);
                }
                out.add(builder.build());
            }
        }
        return out;
    }

    /**
     * Force-fire FIRST_JOIN triggers for a player, regardless of history.
     *
     * <p>Unlike {@link #onFirstJoin}, this method:
     * <ul>
     *   <li>does NOT check whether the player has already completed quests</li>
     *   <li>does NOT skip if the player already joined this session</li>
     *   <li>removes the existing tracking entry, re-marks it, then fires triggers</li>
     * </ul>
     *
     * @param player the player to fire triggers for
     * @param playerId the player's UUID
     */
    public void forceFirstJoin(Player player, UUID playerId) {
        // Reset tracking so triggers are allowed to fire again
        firstJoinProcessed.remove(playerId);

        // Removing and then re-adding leaves the player marked either way, so later onFirstJoin
        // calls stay suppressed. Conditions and canStartQuest checks still apply in
        // executeTrigger.
        LOGGER.info("[STORYLINE] Force-firing FIRST_JOIN triggers for: " + player.getPlayerRef().getUsername());

        // Mark as processed again (so subsequent normal onFirstJoin calls won't re-fire)
        firstJoinProcessed.add(playerId);

        List<QuestTrigger> firstJoinTriggers = index.byType().get(QuestTrigger.TriggerType.FIRST_JOIN);
        if (firstJoinTriggers == null || firstJoinTriggers.isEmpty()) {
            LOGGER.warning("[STORYLINE] No FIRST_JOIN triggers registered — nothing to force-fire.");
            return;
        }

        for (QuestTrigger trigger : firstJoinTriggers) {
            LOGGER.info("[STORYLINE] Force-executing trigger: " + trigger.getId());
            executeTrigger(player, playerId, trigger);
        }
    }

    /**
     * Get all triggers of a specific type for inspection.
     */
    public List<QuestTrigger> getTriggersOfType(QuestTrigger.TriggerType type) {
        // The returned list is an unmodifiable snapshot, and later registrations do not change a
        // list already returned.
        return index.byType().getOrDefault(type, Collections.emptyList());
    }

    /**
     * Get total registered trigger count.
     */
    public int getTriggerCount() {
        return index.all().size();
    }

    /**
     * Reset first-join tracking for a player (debug/admin use).
     */
    public void resetFirstJoinStatus(UUID playerId) {
        // After this, the next onFirstJoin runs the full check again, including the
        // completed-quests test.
        firstJoinProcessed.remove(playerId);
    }

    /**
     * Called when a player disconnects.
     */
    public void onPlayerDisconnect(UUID playerId) {
        // no-op: first-join tracking is kept after disconnect
    }
}
