/*
 * Holds the settings of one event trigger: the event type, what the trigger does when it fires, an
 * optional fact condition and optional target ids. All fields are optional, and the has-style
 * methods treat null and empty strings alike as "not set". The type is stored as text and resolved
 * to the enum when requested, so unrecognised text still loads. Instances are filled either by the
 * no-argument constructor plus field population, or through the nested builder.
 */
package com.draterel.quests.trigger;

/**
 * Defines an event-based trigger that can start, complete, or modify quests.
 */
public class QuestTrigger {

    private String id;
    private String type;
    private String startsQuest;
    private String completesObjective;
    private String condition;
    private String setsFact;
    /**
     * Left null means the getter reports true, so a trigger that only names a fact sets it to
     * true.
     */
    private Object setsFactValue;
    private String zoneId;
    private String npcId;
    private String itemId;
    private String questId;
    private String blockId;
    private String dialogId;
    private String target;  // Generic target field
    private String value;   // Generic value field for multi-purpose triggers

    public enum TriggerType {
        FIRST_JOIN,
        ZONE_ENTER,
        ZONE_EXIT,
        NPC_INTERACT,
        ITEM_OBTAIN,
        ITEM_USE,
        QUEST_COMPLETE,
        BLOCK_INTERACT,
        DIALOG_COMPLETE,
        DIALOG_CHOICE,
        CUSTOM
    }

    public QuestTrigger() {
    }

    public String getId() {
        return id;
    }

    public TriggerType getTriggerType() {
        // Both an absent type and an unknown name fall back to CUSTOM instead of failing. Matching
        // ignores case, so "zone_enter" resolves to ZONE_ENTER.
        if (type == null) {
            return TriggerType.CUSTOM;
        }
        try {
            return TriggerType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return TriggerType.CUSTOM;
        }
    }

    public String getType() {
        return type;
    }

    public String getStartsQuest() {
        return startsQuest;
    }

    public String getCompletesObjective() {
        return completesObjective;
    }

    public String getCondition() {
        return condition;
    }

    public String getSetsFact() {
        return setsFact;
    }

    public Object getSetsFactValue() {
        return setsFactValue != null ? setsFactValue : true;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getNpcId() {
        return npcId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getQuestId() {
        return questId;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getTarget() {
        return target;
    }

    public String getValue() {
        return value;
    }

    /**
     * Get the parsed questId:objectiveId pair for completesObjective.
     * Format: "questId:objectiveId"
     * @return String[2] with [questId, objectiveId] or null if not set
     */
    public String[] parseCompletesObjective() {
        // The split limit of 2 keeps everything after the first colon together. For example,
        // "q1:talk" gives ["q1", "talk"], and "q1:a:b" gives ["q1", "a:b"].
        if (completesObjective == null || !completesObjective.contains(":")) {
            return null;
        }
        String[] parts = completesObjective.split(":", 2);
        return parts.length == 2 ? parts : null;
    }

    public boolean startsQuest() {
        // An empty string counts as unset, so a trigger with startsQuest "" starts nothing.
        return startsQuest != null && !startsQuest.isEmpty();
    }

    public boolean completesObjective() {
        return completesObjective != null && !completesObjective.isEmpty();
    }

    public boolean setsFact() {
        return setsFact != null && !setsFact.isEmpty();
    }

    @Override
    public String toString() {
        // Only id, type, startsQuest and condition are printed; the target ids and fact settings
        // are left out.
        return "QuestTrigger{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", startsQuest='" + startsQuest + '\'' +
                ", condition='" + condition + '\'' +
                '}';
    }

    /**
     * Builder for programmatic trigger creation.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance, and build returns that same object, so
         * calling setters after build still changes the built trigger.
         */
        private final QuestTrigger trigger = new QuestTrigger();

        public Builder id(String id) {
            trigger.id = id;
            return this;
        }

        public Builder type(TriggerType type) {
            // The type is stored as the lower-cased enum name, and getTriggerType upper-cases it
            // back, so the value round-trips.
            trigger.type = type.name().toLowerCase();
            return this;
        }

        public Builder startsQuest(String questId) {
            trigger.startsQuest = questId;
            return this;
        }

        public Builder completesObjective(String questId, String objectiveId) {
            // Joined with a colon so that parseCompletesObjective can split it back into the quest
            // id and the objective id.
            trigger.completesObjective = questId + ":" + objectiveId;
            return this;
        }

        public Builder condition(String condition) {
            trigger.condition = condition;
            return this;
        }

        public Builder setsFact(String factKey, Object value) {
            trigger.setsFact = factKey;
            trigger.setsFactValue = value;
            return this;
        }

        public Builder zoneId(String zoneId) {
            trigger.zoneId = zoneId;
            return this;
        }

        public Builder npcId(String npcId) {
            trigger.npcId = npcId;
            return this;
        }

        public Builder itemId(String itemId) {
            trigger.itemId = itemId;
            return this;
        }

        public Builder questId(String questId) {
            trigger.questId = questId;
            return this;
        }

        public Builder blockId(String blockId) {
            trigger.blockId = blockId;
            return this;
        }

        public Builder dialogId(String dialogId) {
            trigger.dialogId = dialogId;
            return this;
        }

        public Builder typeString(String type) {
            // Stores the raw text unchecked; a value that names no enum constant resolves to
            // CUSTOM when read back.
            trigger.type = type;
            return this;
        }

        public QuestTrigger build() {
            return trigger;
        }
    }
}
