package com.draterel.quests.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.quests.citizen.QuestNPCProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The world a content commit runs in — everything the pipeline needs that lives
 * OUTSIDE the admin page: the data folder to write into, the live store to diff
 * against, the reload, and the lookups the gates use.
 *
 * <p>{@link LiveContentContext} binds all of this to the running plugin.
 */
public interface ContentContext {

    /** The writable plugin data folder (backups land under {@code backups/} here). */
    Path dataFolder();

    /** A copy of the live store, read right now. */
    ContentState captureLive();

    /** The loader bundled resources are read from. */
    ClassLoader jarResources();

    /** The current translations. */
    TranslationSource translations();

    /** Reload the translations. */
    void reloadTranslations();

    /** The id sets the gates check references against. */
    ContentLookup lookup();

    /** The per-profile file a save writes to. */
    Path profileFile(String profileId);

    /** Persist ONE NPC profile; returns a message. */
    String saveProfile(QuestNPCProfile profile, PlayerRef by);

    /** Delete ONE NPC profile; returns a message. */
    String deleteProfile(String profileId, PlayerRef by);

    /** Reload the live state. */
    void reloadLive();

    /** Non-quest dialog graphs that mention quests. */
    List<DialogUse> coreDialogUses();

    /** Live player counts for a quest. */
    References.PlayerCounts playerCounts(String questId);

    /** The quests bound to each global trigger right now. */
    Map<String, List<String>> globalTriggerQuests();

    /** Called when a commit finished. */
    void afterCommit(Map<String, String> renames, List<String> writtenFiles, String backupId);

    /** One mention of a quest in a non-quest dialog graph. */
    record DialogUse(String dialogId, String nodeId, String kind, String value) {
    }
}
