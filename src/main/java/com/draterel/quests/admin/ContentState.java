package com.draterel.quests.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The quest content as ONE in-memory unit — settings, quests, chapters, the
 * daily and weekly pools and the NPC profiles. {@link #copy()} makes a deep copy
 * through a GSON round-trip.
 *
 * <p>Transient: {@link #questSources} / {@link #chapterSources} — which source
 * each quest and chapter came from.
 */
final class ContentState {

    /** Deep-copy engine and JSON form of the parts. */
    static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .serializeSpecialFloatingPointValues()
            .create();

    QuestConfig.ConfigData settings = new QuestConfig.ConfigData();
    List<QuestDefinition> quests = new ArrayList<>();
    List<Chapter> chapters = new ArrayList<>();
    PoolDraft daily = new PoolDraft("daily");
    PoolDraft weekly = new PoolDraft("weekly");

    /** The NPC profiles, keyed by id. */
    TreeMap<String, QuestNPCProfile> profiles = new TreeMap<>();

    /**
     * Transient fields are skipped by GSON, so copy() must carry the source maps over by hand.
     */
    transient Map<String, QuestSource> questSources = new HashMap<>();

    /** Chapter → source attribution. */
    transient Map<String, QuestSource> chapterSources = new HashMap<>();

    /** GSON round-trip deep copy, sources carried over. */
    ContentState copy() {
        // Field values that GSON cannot round-trip will not survive the copy. NaN and Infinity
        // floats do survive, because they are enabled above.
        ContentState c = GSON.fromJson(GSON.toJson(this), ContentState.class);
        // New maps, but the QuestSource values are shared with this state.
        c.questSources = new HashMap<>(questSources);
        c.chapterSources = new HashMap<>(chapterSources);
        // Normalizing the copy means a state read from hand-edited JSON still gets empty parts
        // instead of nulls.
        c.normalize();
        return c;
    }

    /**
     * Replace missing parts with empty ones and drop null or id-less entries,
     * so the pipeline never NPEs on data a human broke in the file.
     */
    void normalize() {
        if (settings == null) settings = new QuestConfig.ConfigData();
        if (quests == null) quests = new ArrayList<>();
        if (chapters == null) chapters = new ArrayList<>();
        if (daily == null) daily = new PoolDraft("daily");
        if (weekly == null) weekly = new PoolDraft("weekly");
        if (profiles == null) profiles = new TreeMap<>();
        if (questSources == null) questSources = new HashMap<>();
        if (chapterSources == null) chapterSources = new HashMap<>();
        // Entries without an id are dropped first, so quest() and questIndex() can compare ids
        // without null checks.
        quests.removeIf(q -> q == null || q.getId() == null);
        for (QuestDefinition q : quests) {
            normalize(q);
        }
        chapters.removeIf(c -> c == null || c.getId() == null);
        for (QuestNPCProfile p : profiles.values()) {
            // Only non-null profiles are fixed; a null value stays in the map.
            if (p != null && p.quests == null) p.quests = new ArrayList<>();
        }
    }

    static void normalize(QuestDefinition q) {
        if (q.getObjectives() == null) q.setObjectives(new ArrayList<>());
        if (q.getRewards() == null) q.setRewards(new ArrayList<>());
        // Null objectives are skipped here and removed below, so every remaining objective has its
        // parent quest id set.
        for (Objective o : q.getObjectives()) {
            if (o == null) continue;
            o.getTargets(); // touch the targets so they are initialised
            o.setParentQuestId(q.getId());
        }
        q.getObjectives().removeIf(o -> o == null);
        q.getRewards().removeIf(r -> r == null);
    }

    QuestDefinition quest(String id) {
        if (id == null) return null;
        for (QuestDefinition q : quests) {
            if (id.equals(q.getId())) return q;
        }
        return null;
    }

    /** -1 when not part of this state. */
    int questIndex(String id) {
        for (int i = 0; i < quests.size(); i++) {
            // Relies on normalize() having removed id-less quests; a null id here would throw.
            if (quests.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    Chapter chapter(String id) {
        if (id == null) return null;
        for (Chapter c : chapters) {
            if (id.equals(c.getId())) return c;
        }
        return null;
    }

    List<Chapter> chaptersSorted() {
        List<Chapter> out = new ArrayList<>(chapters);
        // List.sort is stable, so chapters with the same order keep their list order.
        out.sort(Comparator.comparingInt(Chapter::getOrder));
        return out;
    }

    PoolDraft pool(String id) {
        if ("daily".equals(id)) return daily;
        if ("weekly".equals(id)) return weekly;
        // Any id other than "daily" or "weekly", including null, gets no pool.
        return null;
    }

    /** The settings as a {@link JsonElement}. */
    JsonElement settingsJson() {
        return GSON.toJsonTree(settings);
    }

    static JsonElement json(Object o) {
        // A null object gives Java null, not JsonNull.
        return o == null ? null : GSON.toJsonTree(o);
    }

    /** {id → weight} view of a pool for diffing. */
    static Map<String, Integer> poolMap(PoolDraft p) {
        // A TreeMap sorts by id, so two pools with the same entries give equal maps in the same
        // order.
        Map<String, Integer> out = new TreeMap<>();
        for (String id : p.ids()) out.put(id, p.weight(id));
        return out;
    }
}
