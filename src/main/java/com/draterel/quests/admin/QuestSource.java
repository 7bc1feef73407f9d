package com.draterel.quests.admin;

/**
 * Origin of a quest or chapter id in the draft, plus whether it is
 * overridden — a structured status, not translated text.
 */
public record QuestSource(Type type, String file, boolean overridden) {

    public enum Type {
        /** base-game quest or chapter */
        BASE,
        /** base story quest */
        BASE_STORY,
        /** installed content pack; {@link #file()} names the pack file */
        PACK,
        /** admin-created */
        CUSTOM,
        /** new, not yet saved */
        NEW
    }

    /** NEW + not overridden — the shared source for new entries. */
    public static final QuestSource NEW = new QuestSource(Type.NEW, null, false);

    /**
     * True for both base kinds. PACK, CUSTOM and NEW are not base.
     */
    public boolean isBase() {
        return type == Type.BASE || type == Type.BASE_STORY;
    }
}
