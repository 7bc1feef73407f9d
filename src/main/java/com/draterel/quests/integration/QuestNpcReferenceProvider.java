/*
 * Finds every quest-side place that names a given citizen and turns each place into a localized
 * CitizenReference. find collects the plugin's quest config, profile service and trigger manager,
 * any of which may be null. It passes the citizen's profile, quest definitions and NPC_INTERACT
 * triggers to NpcReferences.find, along with deliveryNpc as a per-quest lookup. Each returned hit
 * is then mapped through reference. Every kind except the profile goes through named, which builds
 * a capped list of quest names.
 */
package com.draterel.quests.integration;

import com.draterel.core.citizen.CitizenReference;
import com.draterel.core.citizen.CitizenReferenceProvider;
import com.draterel.core.i18n.I18nContext;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.trigger.QuestTrigger;
import com.draterel.quests.trigger.QuestTriggerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Quests side of the citizen references: every place a quests NPC-ref field names
 * this villager -- starts_quests / turn_in_at, objective target_npc and deliver
 * target, the NPC_INTERACT trigger's citizen -- plus the villager's quest-profile
 * file.
 *
 * Reported under sources prefixed {@code quests.}.
 */
final class QuestNpcReferenceProvider implements CitizenReferenceProvider {

    /**
     * Upper bound handed to NpcReferences.join, which limits how many quest names appear in one
     * reference's detail text.
     */
    private static final int MAX_NAMES = 4;

    private final QuestPlugin plugin;

    QuestNpcReferenceProvider(QuestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<CitizenReference> find(String citizenId) {
        List<CitizenReference> out = new ArrayList<>();
        // A null id gives an empty, still mutable list instead of an exception.
        if (citizenId == null) return out;

        QuestConfig config = plugin.getQuestConfig();
        QuestNPCProfileService profiles = plugin.getProfileService();
        QuestTriggerManager triggers = plugin.getTriggerManager();

        // A missing service becomes null or an empty list rather than ending the search, so the
        // remaining sources are still checked. Definitions and triggers are passed as HookText
        // copies.
        List<NpcReferences.Hit> hits = NpcReferences.find(
                citizenId,
                profiles != null ? profiles.getProfile(citizenId) : null,
                profiles != null ? profiles.getProfileFileName(citizenId) : null,
                config != null ? HookText.copy(config.getQuestDefinitions()) : List.of(),
                triggers != null ? HookText.copy(triggers.getTriggersOfType(QuestTrigger.TriggerType.NPC_INTERACT)) : List.of(),
                profiles != null ? questId -> deliveryNpc(profiles, questId) : null);

        // The language is read once, so all references from one call share the same language.
        String lang = I18nContext.get();
        for (NpcReferences.Hit hit : hits) {
            out.add(reference(hit, citizenId, config, lang));
        }
        return out;
    }

    /** The quest's turn-in citizen, else its dialog citizen. */
    private static String deliveryNpc(QuestNPCProfileService profiles, String questId) {
        // A turn-in citizen takes precedence; the dialog citizen is used only when
        // findTurnInCitizenId returns null.
        String npc = profiles.findTurnInCitizenId(questId);
        return npc != null ? npc : profiles.findDialogCitizenId(questId);
    }

    private static CitizenReference reference(NpcReferences.Hit hit, String citizenId,
                                              QuestConfig config, String lang) {
        // The switch has no default branch, so any new Hit kind needs its own case here.
        return switch (hit.kind()) {
            // With no file name on the hit, the detail falls back to the citizen id, e.g. "smith"
            // shows as "smith.json".
            case PROFILE -> new CitizenReference("quests.profile",
                    HookText.t(lang, "npcref.profile"),
                    HookText.t(lang, "npcref.profile.detail",
                            hit.file() != null ? hit.file() : citizenId + ".json", hit.count()), false);
            case STARTS -> named("quests.starts", "npcref.starts", hit, config, lang);
            case TURN_IN -> named("quests.turn_in", "npcref.turn_in", hit, config, lang);
            case TALK -> named("quests.objective.talk", "npcref.talk", hit, config, lang);
            case DELIVER -> named("quests.objective.deliver", "npcref.deliver", hit, config, lang);
            case TRIGGER -> named("quests.trigger", "npcref.trigger", hit, config, lang);
        };
    }

    private static CitizenReference named(String source, String key, NpcReferences.Hit hit,
                                          QuestConfig config, String lang) {
        // Ids become localized quest names in hit order, and join then trims the list to
        // MAX_NAMES.
        List<String> names = new ArrayList<>(hit.ids().size());
        for (String id : hit.ids()) {
            names.add(HookText.questName(config, id, lang));
        }
        return new CitizenReference(source, HookText.t(lang, key),
                NpcReferences.join(names, MAX_NAMES), false);
    }
}
