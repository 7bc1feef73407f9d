/*
 * Validates one citizen's profile in an admin draft by handing ProfileChecks a DraftTexts view of
 * the draft's translations, the draft's quest lookup and a Names resolver for display text. issues
 * converts each finding into an admin Issue, while raw returns the same findings unconverted.
 * Names resolves NPC names through the plugin's profile service and QuestI18n, quest names from
 * the draft when one is given or else from saved translations and quest config, and phase names
 * from i18n keys. npcName and savedQuestName fall back to the raw id whenever the plugin, the
 * service or the text is missing.
 */
package com.draterel.quests.ui.qprofile;

import com.draterel.quests.QuestPlugin;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestI18n;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs {@link ProfileChecks} against a Profile Studio draft and turns the findings into admin issues.
 */
public final class ProfileValidation {

    /** Prefix of the message keys of the profile checks. */
    public static final String KEY_PREFIX = "qprofile.check.";

    private ProfileValidation() {
    }

    /**
     * Runs the same check call as raw, then maps the findings through convert against the same
     * profile.
     */
    public static List<Issue> issues(AdminDraft draft, String citizenId, String language) {
        QuestNPCProfile p = draft.profile(citizenId);
        return convert(citizenId, p, ProfileChecks.issues(citizenId, p,
                new DraftTexts(draft.translations()), draft::hasQuest, names(draft, language)));
    }

    /** The unconverted check results. */
    public static List<ProfileIssue> raw(AdminDraft draft, String citizenId, String language) {
        return ProfileChecks.issues(citizenId, draft.profile(citizenId),
                new DraftTexts(draft.translations()), draft::hasQuest, names(draft, language));
    }

    /**
     * Keeps the order of the findings, and an empty list yields an empty list. The error flag
     * selects ERROR, otherwise WARNING. The message key is prefixed, so a check key "x" becomes
     * "qprofile.check.x". Each finding's jump is resolved to a field of profile p.
     */
    static List<Issue> convert(String citizenId, QuestNPCProfile p, List<ProfileIssue> found) {
        List<Issue> out = new ArrayList<>(found.size());
        for (ProfileIssue i : found) {
            out.add(new Issue(i.error() ? Severity.ERROR : Severity.WARNING,
                    KEY_PREFIX + i.key(),
                    i.args().toArray(),
                    JumpTarget.profile(citizenId, ProfileJumps.toField(i.jump(), p))));
        }
        return out;
    }

    /**
     * draft may be null: only quest() reads it, and it falls back to saved quest names in that
     * case. npc() ignores both draft and language.
     */
    public static ProfileChecks.Names names(AdminDraft draft, String language) {
        return new ProfileChecks.Names() {
            @Override public String npc(String citizenId) {
                return npcName(citizenId);
            }

            @Override public String quest(String questId) {
                if (questId == null) return "";
                // With a draft, its name is used; otherwise the saved quest's name.
                if (draft != null) return draft.displayName(Kind.QUEST, questId, language);
                return savedQuestName(questId, language);
            }

            @Override public String phase(Phase phase) {
                // The key is built as "qprofile.phase." plus the phase's key and looked up without
                // the language argument.
                return QuestI18n.getInstance().get("qprofile.phase." + phase.key());
            }
        };
    }

    /** The NPC's speaker name, translated when it is a key; the citizen id as fallback. */
    public static String npcName(String citizenId) {
        if (citizenId == null) return "";
        QuestPlugin plugin = QuestPlugin.getInstance();
        QuestNPCProfileService svc = plugin != null ? plugin.getProfileService() : null;
        // If the plugin or its profile service is unavailable, the citizen id itself is used as
        // the name.
        String name = svc != null ? svc.speakerFor(citizenId) : citizenId;
        if (name == null || name.isBlank()) return citizenId;
        QuestI18n i18n = QuestI18n.getInstance();
        // A speaker that is itself a known i18n key is translated; any other speaker is shown as
        // written.
        return i18n.has(name) ? i18n.get(name) : name;
    }

    /**
     * Tries the i18n key first, so quest id "q1" looks up "quest.q1.name". It then tries the
     * configured quest's localized name in the language and finally returns the id itself.
     */
    private static String savedQuestName(String questId, String language) {
        QuestI18n i18n = QuestI18n.getInstance();
        String key = "quest." + questId + ".name";
        if (i18n.has(key)) return i18n.get(key);
        QuestPlugin plugin = QuestPlugin.getInstance();
        QuestDefinition q = plugin != null && plugin.getQuestConfig() != null
                ? plugin.getQuestConfig().getQuestById(questId) : null;
        String name = q != null ? q.getLocalizedName(language) : null;
        return name != null && !name.isBlank() ? name : questId;
    }
}
