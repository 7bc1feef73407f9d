package com.draterel.quests.admin;

import java.util.List;

/**
 * Every place that pins a content id (or a fact name). Recomputed on demand from the
 * editor {@code work} state.
 */
public record References(
        Kind kind,
        String id,
        List<Ref> refs,
        PlayerCounts players
) {

    /**
     * A null list becomes empty, and any list is copied into an unmodifiable one, where a null
     * element makes List.copyOf throw. Null players become NONE.
     */
    public References {
        refs = refs == null ? List.of() : List.copyOf(refs);
        players = players == null ? PlayerCounts.NONE : players;
    }

    /** Only the references marked as editable. */
    public List<Ref> editable() {
        return refs.stream().filter(Ref::editable).toList();
    }

    /**
     * The stream count is narrowed to int.
     */
    public int count(Type type) {
        return (int) refs.stream().filter(r -> r.type() == type).count();
    }

    public boolean isEmpty() {
        return refs.isEmpty();
    }

    public enum Type {
        CHAPTER,
        POOL_DAILY,
        POOL_WEEKLY,
        PREREQUISITE,
        NEXT_QUEST,
        TRIGGER,
        GLOBAL_TRIGGER,
        NPC_ENTRY,
        NPC_REQUIRES,
        NPC_OBJECTIVE,
        CORE_DIALOG,
        TRANSLATION,
        REQUIRED_CHAPTER,
        FACT_READ,
        FACT_SET
    }

    /**
     * ownerKind and target are null for places outside the editor, such as global triggers and
     * core dialogs.
     */
    public record Ref(
            Type type,
            Kind ownerKind,
            String ownerId,
            String detail,
            JumpTarget target,
            boolean editable
    ) {
    }

    /** Saved-state player counts for a quest id ({@link #NONE} when not available). */
    public record PlayerCounts(int active, int completed, boolean exact) {
        /**
         * exact false marks the counts as unavailable rather than a real zero.
         */
        public static final PlayerCounts NONE = new PlayerCounts(0, 0, false);
    }
}
