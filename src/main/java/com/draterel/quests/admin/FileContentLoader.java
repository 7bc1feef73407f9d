/*
 * Loads quest content from a data directory into a ContentState and reads custom language files.
 * load reads settings first, because they steer how the underlay is read and whether the custom
 * layer is read at all. It then merges the layers, builds the daily and weekly pools, tags each
 * quest and chapter with its source, and reads NPC profiles. Finally it normalizes the state and
 * returns a copy. customTexts and readSettings can also be called on their own.
 */
package com.draterel.quests.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.ProfileFiles;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.config.ContentFiles;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Builds {@link ContentState} from disk: settings, the merged content layers,
 * pools, sources and NPC profiles, normalized on top.
 */
final class FileContentLoader {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private FileContentLoader() {}

    /**
     * Reads the whole content stack into a fresh, normalized {@link ContentState}
     * with every {@link QuestSource} resolved.
     */
    static ContentState load(Path data, ClassLoader jar, Consumer<String> warn) throws IOException {
        QuestConfig.ConfigData cfg = readSettings(data.resolve("config.json"));
        ContentFiles.Underlay underlay = ContentFiles.readUnderlay(data, cfg, jar, warn);
        // With custom content off, an empty CustomLayer is merged, so only the underlay feeds the
        // result.
        ContentFiles.CustomLayer custom = cfg.useCustomContent
                ? ContentFiles.readCustom(data.resolve("custom"), warn)
                : new ContentFiles.CustomLayer();
        ContentFiles.Merged merged = ContentFiles.merge(underlay, custom);

        ContentState st = new ContentState();
        st.settings = cfg;
        // Copying into new lists keeps later edits to the state from changing the merged lists.
        st.quests = new ArrayList<>(merged.quests);
        st.chapters = new ArrayList<>(merged.chapters);

        // Pools: the listed ids first, then quests of that pool type not yet listed.
        List<String> daily = new ArrayList<>(merged.daily.ids);
        // Ids found by missingFromPool are appended after the listed ones. The listed ids and the
        // disabled set are passed in, so the listed order stays first.
        daily.addAll(ContentFiles.missingFromPool(merged.quests, "daily", daily, merged.disabledDaily));
        List<String> weekly = new ArrayList<>(merged.weekly.ids);
        weekly.addAll(ContentFiles.missingFromPool(merged.quests, "weekly", weekly, merged.disabledWeekly));
        // Weights are taken for the combined list, so appended ids also get pool.weight(id).
        st.daily = new PoolDraft("daily", daily, weights(daily, merged.daily));
        st.weekly = new PoolDraft("weekly", weekly, weights(weekly, merged.weekly));

        // Provenance resolution (override flags from the merge).
        for (QuestDefinition q : st.quests) {
            String id = q.getId();
            boolean over = merged.overriddenQuests.contains(id);
            QuestSource src;
            // The checks run in order (base story, base, pack, custom), and the first match wins.
            // Custom quests always carry override false, and their file is questExtraFile.get(id),
            // which is null when the id has no entry.
            if (underlay.baseStoryQuestIds.contains(id)) {
                src = new QuestSource(QuestSource.Type.BASE_STORY, null, over);
            } else if (underlay.baseQuestIds.contains(id)) {
                src = new QuestSource(QuestSource.Type.BASE, null, over);
            } else if (underlay.questPack.containsKey(id)) {
                src = new QuestSource(QuestSource.Type.PACK, underlay.questPack.get(id), over);
            } else {
                src = new QuestSource(QuestSource.Type.CUSTOM,
                        underlay.questExtraFile.get(id), false);
            }
            st.questSources.put(id, src);
        }
        for (Chapter c : st.chapters) {
            String id = c.getId();
            boolean over = merged.overriddenChapters.contains(id);
            QuestSource src;
            if (underlay.baseChapterIds.contains(id)) {
                src = new QuestSource(QuestSource.Type.BASE, null, over);
            } else if (underlay.chapterPack.containsKey(id)) {
                src = new QuestSource(QuestSource.Type.PACK, underlay.chapterPack.get(id), over);
            } else {
                // Custom chapters get no file and override false, unlike custom quests.
                src = new QuestSource(QuestSource.Type.CUSTOM, null, false);
            }
            st.chapterSources.put(id, src);
        }

        // NPC profiles (a citizen's own file wins over other files; files read alphabetically).
        Path profDir = data.resolve("quest_npc_profiles");
        if (Files.isDirectory(profDir)) {
            try (Stream<Path> s = Files.list(profDir)) {
                // Sorting makes the alphabetically first file win among files that aren't the
                // citizen's own. Example: a.json and b.json both for citizen 7 keep a.json's
                // profile, but 7.json replaces it whatever its position.
                for (Path f : s.filter(ProfileFiles::isProfileFile).sorted().toList()) {
                    QuestNPCProfile p = ProfileFiles.read(f);
                    // Profiles that fail to read or lack a citizen id are skipped.
                    if (p == null || p.citizenId == null) continue;
                    boolean own = f.getFileName().toString().equals(p.citizenId + ".json");
                    if (own || !st.profiles.containsKey(p.citizenId)) st.profiles.put(p.citizenId, p);
                }
            }
        }

        // Normalization runs before copying, so the returned state is the normalized one. The
        // instance built here is not handed out.
        st.normalize();
        return st.copy();
    }

    /**
     * The custom language files as a lang -> key -> value map.
     */
    static Map<String, Map<String, String>> customTexts(Path data) throws IOException {
        // TreeMap keeps languages sorted by tag.
        Map<String, Map<String, String>> out = new TreeMap<>();
        Path dir = data.resolve("localization");
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.toList()) {
                String n = f.getFileName().toString();
                // Only a language-tag-shaped name (letters, digits, hyphens) is accepted.
                if (!n.startsWith("custom_") || !n.endsWith(".json")) continue;
                // For example, custom_de-AT.json gives "de-AT", and custom_.json gives "", which
                // the next check rejects.
                String lang = n.substring("custom_".length(), n.length() - ".json".length());
                // Accepts two or three letters with an optional hyphen and two to eight letters or
                // digits: "en" and "en-US" pass, "english" does not.
                if (!lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) continue;
                Map<String, String> m = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                        (Type) new TypeToken<LinkedHashMap<String, String>>() {}.getType());
                // Gson returns null for an empty file, which becomes an empty map.
                out.put(lang, m != null ? m : new LinkedHashMap<>());
            }
        }
        return out;
    }

    static QuestConfig.ConfigData readSettings(Path file) throws IOException {
        // A missing config file gives default settings; an empty one also falls back to defaults.
        if (!Files.exists(file)) return new QuestConfig.ConfigData();
        QuestConfig.ConfigData cfg = GSON.fromJson(
                Files.readString(file, StandardCharsets.UTF_8), QuestConfig.ConfigData.class);
        return cfg != null ? cfg : new QuestConfig.ConfigData();
    }

    /**
     * LinkedHashMap keeps the weights in pool order.
     */
    private static Map<String, Integer> weights(List<String> ids, ContentFiles.Pool pool) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String id : ids) out.put(id, pool.weight(id));
        return out;
    }
}
