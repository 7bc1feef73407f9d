/*
 * Turns quest definitions plus a BookSource's player data into ready-to-draw Entry records. entry
 * combines objective lines built from the active progress, the state chosen by BookModel, NPC
 * start and turn-in flags and the giver from the plugin's profile service, a rarity from the tier
 * config, an icon, and a sort position. The language is fixed at construction from QuestI18n. The
 * order index is built on the first order call and reused for the life of the instance, so ids not
 * in the config at that moment sort last.
 */
package com.draterel.quests.ui.book;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.quests.QuestPlugin;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierConfig;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.data.PlayerQuestData;
import com.draterel.quests.data.QuestProgress;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.localization.QuestLocalization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Berechnet aus einer {@link BookSource} eine zeichenfertige {@link Entry} pro Quest: Ziele, Stand,
 * Zustand, Rarity, Icon, Reihenfolge.
 */
public final class QuestFacts {

    /** Ein Ziel mit Marker, Text und Fortschrittszahlen. */
    public record ObjectiveLine(String id, String text, int have, int need, String icon, boolean locked) {
        /**
         * Because objectives() sets need to at least 1, an objective counts as done only once have
         * reaches a positive need.
         */
        public boolean done() { return have >= need; }
    }

    /** Vollständig berechnete Anzeige-Daten einer Quest. */
    public record Entry(QuestDefinition def, BookModel.State state, List<ObjectiveLine> objectives,
                        double progress, int objectivesDone, boolean tracked,
                        boolean npcStart, boolean npcClaim, String giverId, String rarity,
                        String icon, int order) {
        /**
         * The id comes straight from the definition.
         */
        public String id() { return def.getId(); }
    }

    /** Ersatz-Icons nach Ziel-Typ. */
    private static final Map<String, String> TYPE_ICONS = Map.ofEntries(
            Map.entry("kills", "Weapon_Sword_Iron"),
            Map.entry("player_kills", "Weapon_Sword_Iron"),
            Map.entry("damage_dealt", "Weapon_Sword_Iron"),
            Map.entry("damage_taken", "Weapon_Sword_Iron"),
            Map.entry("blocks_mined", "Tool_Pickaxe_Iron"),
            Map.entry("blocks_chopped", "Tool_Hatchet_Iron"),
            Map.entry("blocks_dug", "Tool_Pickaxe_Iron"),
            Map.entry("items_crafted", "Bench_WorkBench"),
            Map.entry("distance_traveled", "Tool_Map"),
            Map.entry("zone_discovered", "Tool_Map"),
            Map.entry("zones_discovered", "Tool_Map"),
            Map.entry("interact_npc", "Tool_Map"));

    private final QuestPlugin plugin;
    private final BookSource source;
    private final PlayerQuestData data;
    private final String lang;
    /**
     * Stays null until order is first called, then maps each quest id to its position in the
     * config list.
     */
    private Map<String, Integer> orderIndex;

    public QuestFacts(QuestPlugin plugin, Player player, PlayerQuestData data) {
        // Wraps the live player in a BookSource so both constructors work through the same
        // interface.
        this(plugin, BookSource.live(plugin, player, data));
    }

    /** Variante über eine beliebige {@link BookSource}. */
    public QuestFacts(QuestPlugin plugin, BookSource source) {
        this.plugin = plugin;
        this.source = source;
        this.data = source.data();
        // The language is read once here; every name, description and objective text from this
        // instance uses it.
        this.lang = QuestI18n.getInstance().getShortLanguage();
    }

    public String lang() { return lang; }

    public Entry entry(QuestDefinition def) {
        QuestProgress progress = data.getQuestProgress(def.getId());
        boolean active = data.hasActiveQuest(def.getId());
        // Progress only counts while the quest is active; inactive quests, completed ones
        // included, get objectives at 0 with nothing locked.
        List<ObjectiveLine> lines = objectives(def, active ? progress : null);
        int[] have = new int[lines.size()];
        int[] need = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) { have[i] = lines.get(i).have(); need[i] = lines.get(i).need(); }

        // A quest without objectives is never all done, since allDone needs at least one line.
        boolean allDone = !lines.isEmpty() && BookModel.countDone(have, need) == lines.size();
        // Completion and startability are asked only for inactive quests, and startability only
        // when not completed, so the service is not called for cases that cannot apply.
        boolean completed = !active && source.completed(def);
        boolean startable = !active && !completed && source.startable(def);
        BookModel.State state = BookModel.state(active, allDone, completed, startable);
        // A completed quest is no longer active, so its objectives show 0. The fraction and the
        // done count are therefore forced to full.
        double fraction = state == BookModel.State.COMPLETED
                ? 1.0
                : BookModel.questProgress(have, need);

        return new Entry(def, state, lines, fraction,
                state == BookModel.State.COMPLETED ? lines.size() : BookModel.countDone(have, need),
                active && data.isTracked(def.getId()), npcStart(def.getId()), npcClaim(def.getId()),
                giverId(def.getId()), rarity(def), questIcon(def), order(def.getId()));
    }

    /** Ziele mit Stand; bei sequentiellen Quests mit Stand sind noch nicht freigeschaltete Ziele gesperrt. */
    public List<ObjectiveLine> objectives(QuestDefinition def, QuestProgress progress) {
        List<ObjectiveLine> lines = new ArrayList<>();
        if (def.getObjectives() == null) return lines;
        for (Objective obj : def.getObjectives()) {
            int have = progress != null ? progress.getObjectiveProgress(obj.getId()) : 0;
            // Locking applies only to sequential quests that have progress; each objective is
            // checked against that progress by the definition.
            boolean locked = def.isSequential() && progress != null && !def.isObjectiveUnlocked(obj.getId(), progress);
            // Values are clamped: 12 kills on a 10-kill objective show 10 of 10, and a count of 0
            // gives need 1 with have 0, so that line never reads as done.
            lines.add(new ObjectiveLine(obj.getId(), objectiveText(obj),
                    Math.min(have, obj.getCount()), Math.max(1, obj.getCount()),
                    objectiveIcon(obj, def), locked));
        }
        return lines;
    }

    public String name(QuestDefinition def) { return def.getLocalizedName(lang); }

    /** Lange Beschreibung der Quest; leer, wenn keine vorhanden ist. */
    public String description(QuestDefinition def) {
        String d = def.getLocalizedDescription(lang);
        return d != null ? d : "";
    }

    /** Zieltext: die in der Pack-Config erzählte Beschreibung, sonst generisch aus Typ + Ziel. */
    public String objectiveText(Objective obj) {
        String desc = obj.getDescription(lang);
        // An empty narrated description falls back to the generic text built from the objective
        // type and target just like a missing one.
        return desc != null && !desc.isEmpty()
                ? desc
                : QuestLocalization.formatObjective(obj.getType(), obj.getTargetDisplay(), lang);
    }

    /** Buch-Typ-Tab als i18n-Schlüssel. */
    public static String typeKey(QuestDefinition def) {
        // The tab is derived from the quest type through BookModel, so types that share a tab
        // share this key.
        return "questbook.type." + BookModel.tabOfType(def.getType()).id();
    }

    public String rarity(QuestDefinition def) {
        TierDefinition tier = TierConfig.getInstance().getTierByDifficulty(def.getDifficulty());
        // Without a matching tier the ordinal passed to rarityOf is 0, alongside the raw
        // difficulty.
        return BookModel.rarityOf(def.getDifficulty(), tier != null ? tier.getOrdinal() : 0);
    }

    /** Belohnungsmultiplikator der Quest. */
    public double multiplier(QuestDefinition def) {
        return plugin.getQuestService().getRewardMultiplier(def.getId());
    }

    /** Tier-Anzeigename: i18n-Schlüssel, sonst Name aus der TierConfig, sonst die Schwierigkeit selbst. */
    public String difficultyName(QuestDefinition def) {
        QuestI18n i18n = QuestI18n.getInstance();
        // A null difficulty is treated as easy, and the value is lowercased with Locale.ROOT, so
        // Hard looks up questbook.difficulty.hard; the final fallback is this lowercased text.
        String d = def.getDifficulty() == null ? "easy" : def.getDifficulty().toLowerCase(Locale.ROOT);
        String key = "questbook.difficulty." + d;
        if (i18n.has(key)) return i18n.get(key);
        // The tier lookup gets the raw difficulty, not the lowercased value used for the key.
        TierDefinition tier = TierConfig.getInstance().getTierByDifficulty(def.getDifficulty());
        return tier != null ? tier.getLocalizedName(lang) : d;
    }

    /** Vorschau-Icon der Quest: iconItem, sonst das Icon des ersten Ziels. */
    public static String questIcon(QuestDefinition def) {
        String icon = Items.valid(def.getIconItem());
        if (icon != null) return icon;
        if (def.getObjectives() != null && !def.getObjectives().isEmpty()) {
            // The definition is passed as null so the first objective can fall back only to its
            // type icon and not back to the quest icon that was just rejected.
            return objectiveIcon(def.getObjectives().get(0), null);
        }
        return null;
    }

    /** Icon eines einzelnen Ziels; Fallback nach Ziel-Typ, zuletzt das Quest-Icon. */
    public static String objectiveIcon(Objective obj, QuestDefinition def) {
        List<String> targets = obj.getTargets();
        if (targets != null) {
            for (String t : targets) {
                // Blank and any targets are skipped; wildcard targets are resolved with
                // Items.firstMatching, others validated directly, and the first target that yields
                // an icon wins.
                if (t == null || t.isBlank() || "any".equalsIgnoreCase(t)) continue;
                String icon = t.contains("*") ? Items.firstMatching(t) : Items.valid(t);
                if (icon != null) return icon;
            }
        }
        // Types missing from TYPE_ICONS give a null lookup here; the quest's own icon is the last
        // resort, and only when a definition was passed.
        String fallback = Items.valid(TYPE_ICONS.get(obj.getType()));
        if (fallback != null) return fallback;
        return def != null ? Items.valid(def.getIconItem()) : null;
    }

    public boolean npcStart(String questId) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        if (profiles == null) return false;
        // Every profile is scanned; a quest counts as NPC-started when any dialog entry for it
        // carries an offer.
        for (QuestNPCProfile profile : profiles.getAllProfiles().values()) {
            if (profile.quests == null) continue;
            for (QuestNPCProfile.QuestDialogEntry e : profile.quests) {
                if (questId.equals(e.questId) && e.offer != null) return true;
            }
        }
        return false;
    }

    public boolean npcClaim(String questId) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        return profiles != null && profiles.hasNpcTurnIn(questId);
    }

    public String giverId(String questId) {
        QuestNPCProfileService profiles = plugin.getProfileService();
        if (profiles == null) return null;
        String turnIn = profiles.findTurnInCitizenId(questId);
        // A turn-in NPC is preferred over the NPC whose dialog mentions the quest.
        return turnIn != null ? turnIn : profiles.findDialogCitizenId(questId);
    }

    public static String citizenName(String citizenId) {
        if (citizenId == null) return null;
        CitizenService cs = CitizenService.getInstance();
        CitizenData citizen = cs != null ? cs.getCitizen(citizenId) : null;
        if (citizen == null) return null;
        String name = citizen.getDisplayName();
        QuestI18n i18n = QuestI18n.getInstance();
        // The display name is used as an i18n key when one exists, otherwise it is shown as is.
        return name != null && i18n.has(name) ? i18n.get(name) : name;
    }

    /** NPC-Standort aus der Lang-Datei (`npc.<id>.place`); leer, wenn keiner gepflegt ist. */
    public static String place(String citizenId) {
        if (citizenId == null) return "";
        QuestI18n i18n = QuestI18n.getInstance();
        String key = "npc." + citizenId + ".place";
        return i18n.has(key) ? i18n.get(key) : "";
    }

    public int order(String questId) {
        if (orderIndex == null) {
            orderIndex = new HashMap<>();
            List<QuestDefinition> all = plugin.getQuestConfig().getQuestDefinitions();
            // Each id gets its position in the config list; putIfAbsent keeps the first position
            // for a duplicate id, and ids not found return Integer.MAX_VALUE so they sort after
            // all known quests.
            for (int i = 0; i < all.size(); i++) orderIndex.putIfAbsent(all.get(i).getId(), i);
        }
        return orderIndex.getOrDefault(questId, Integer.MAX_VALUE);
    }
}
