package com.draterel.quests.admin;

/**
 * The kind of content object an id belongs to.
 *
 * <p>An object id is only unique inside a {@code Kind} ('main' can exist as a
 * quest and a chapter), so kind and id together form the address.</p>
 */
public enum Kind {
    QUEST,
    CHAPTER,
    POOL,
    SETTINGS,
    /**
     * Issue.concerns never matches TRANSLATION or FACT findings.
     */
    TRANSLATION,
    PROFILE,
    FACT
}
