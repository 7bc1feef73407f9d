/*
 * Loads quests, chapters and daily and weekly pools in two layers, merges them, and also turns an
 * edited full state back into the custom files. readUnderlay builds the base layer from configs/
 * (falling back to resources from the given class loader when a file is absent, fails to parse or
 * holds no entries), then adds pack files and extra custom_quests_ files from custom/. readCustom
 * reads the five fixed custom_ files into a CustomLayer, and merge applies its disabled ids and
 * replacements on top of the underlay. customFiles runs the other way: it diffs a complete desired
 * state against the underlay and emits JSON only for changes and removals. All reading, comparing
 * and writing share one Gson instance.
 */
package com.draterel.quests.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.draterel.quests.chapter.Chapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class ContentFiles {

    /**
     * Fixed names of the custom layer. readPacks skips every file starting with custom_, and the
     * glob custom_quests_*.json does not match custom_quests.json, because the glob needs an
     * underscore right after quests.
     */
    public static final String CUSTOM_QUESTS = "custom_quests.json";
    public static final String CUSTOM_STORY_QUESTS = "custom_story_quests.json";
    public static final String CUSTOM_CHAPTERS = "custom_chapters.json";
    public static final String CUSTOM_DAILY_POOL = "custom_daily_pool.json";
    public static final String CUSTOM_WEEKLY_POOL = "custom_weekly_pool.json";

    /**
     * Base layer before custom edits. quests keeps load order, and a later source with the same id
     * replaces an entry in place through putQuest. baseQuestIds and baseStoryQuestIds record only
     * ids read from quests.json and story_quests.json. questPack maps ids to the pack label they
     * came from, and questExtraFile maps them to an extra file label.
     */
    public static final class Underlay {
        public final List<QuestDefinition> quests = new ArrayList<>();
        public final Set<String> baseQuestIds = new LinkedHashSet<>();
        public final Set<String> baseStoryQuestIds = new LinkedHashSet<>();
        public final Map<String, String> questPack = new HashMap<>();
        public final Map<String, String> questExtraFile = new HashMap<>();
        public final List<Chapter> chapters = new ArrayList<>();
        public final Set<String> baseChapterIds = new LinkedHashSet<>();
        public final Map<String, String> chapterPack = new HashMap<>();
        public final Pool daily = new Pool();
        public final Pool weekly = new Pool();
        public final Map<String, QuestConfig.PackInfo> packInfo = new LinkedHashMap<>();

        /**
         * Linear scan that returns the first match or null; id must not be null because equals is
         * called on it.
         */
        public QuestDefinition quest(String id) {
            for (QuestDefinition q : quests) if (id.equals(q.getId())) return q;
            return null;
        }

        public Chapter chapter(String id) {
            for (Chapter c : chapters) if (id.equals(c.getId())) return c;
            return null;
        }
    }

    /**
     * ids keeps insertion order, and weights is sparse: an id with no stored weight counts as 1.
     */
    public static final class Pool {
        public final List<String> ids = new ArrayList<>();
        public final Map<String, Integer> weights = new HashMap<>();

        /**
         * With weights {a=5}, weight("a") is 5 and weight("b") is 1.
         */
        public int weight(String id) {
            Integer w = weights.get(id);
            return w != null ? w : 1;
        }
    }

    /**
     * The disabled sets hold ids to drop from the underlay, and the lists and pools hold added or
     * replacing entries.
     */
    public static final class CustomLayer {
        public final Set<String> disabledQuests = new LinkedHashSet<>();
        public final List<QuestDefinition> quests = new ArrayList<>();
        public final Set<String> disabledChapters = new LinkedHashSet<>();
        public final List<Chapter> chapters = new ArrayList<>();
        public final Set<String> disabledDaily = new LinkedHashSet<>();
        public final Pool daily = new Pool();
        public final Set<String> disabledWeekly = new LinkedHashSet<>();
        public final Pool weekly = new Pool();
    }

    /**
     * Output of merge; the overridden sets record custom ids that also exist in the underlay.
     */
    public static final class Merged {
        public final List<QuestDefinition> quests = new ArrayList<>();
        public final List<Chapter> chapters = new ArrayList<>();
        public final Pool daily = new Pool();
        public final Pool weekly = new Pool();
        public final Set<String> overriddenQuests = new HashSet<>();
        public final Set<String> overriddenChapters = new HashSet<>();
        public final Set<String> disabledDaily = new HashSet<>();
        public final Set<String> disabledWeekly = new HashSet<>();
    }

    /**
     * Order matters: default quests, then story quests, chapters and pools, then packs, then extra
     * quest files, so a later source wins on a repeated id. Each default file is read only when
     * its flag in cfg is set.
     */
    public static Underlay readUnderlay(Path dataFolder, QuestConfig.ConfigData cfg,
                                        ClassLoader jar, Consumer<String> warn) {
        Path configs = dataFolder.resolve("configs");
        Underlay u = new Underlay();
        if (cfg.loadDefaultQuests) {
            // readQuests already returns unique ids, so a plain add cannot create duplicates here.
            for (QuestDefinition q : readQuests(configs.resolve("quests.json"), "quests.json", jar, warn)) {
                u.quests.add(q);
                u.baseQuestIds.add(q.getId());
            }
        }
        if (cfg.loadDefaultStoryQuests) {
            for (QuestDefinition q : readQuests(configs.resolve("story_quests.json"), "story_quests.json", jar, warn)) {
                // A story quest reusing a default quest id replaces that quest at its position.
                putQuest(u.quests, q);
                u.baseStoryQuestIds.add(q.getId());
            }
        }
        if (cfg.loadDefaultChapters) {
            for (Chapter c : readChapters(configs.resolve("chapters.json"), "chapters.json", jar, warn)) {
                u.chapters.add(c);
                u.baseChapterIds.add(c.getId());
            }
        }
        if (cfg.loadDefaultDailyPool) {
            readPool(configs.resolve("daily_pool.json"), "daily_pool.json", jar, warn, u.daily);
        }
        if (cfg.loadDefaultWeeklyPool) {
            readPool(configs.resolve("weekly_pool.json"), "weekly_pool.json", jar, warn, u.weekly);
        }
        // Packs load before extra files, so extra files can replace pack quests and their
        // disabled_base_ids can remove them.
        if (cfg.useCustomContent) {
            readPacks(dataFolder.resolve("custom"), u, warn);
            readExtraQuestFiles(dataFolder.resolve("custom"), u, warn);
        }
        return u;
    }

    /**
     * A null or missing folder yields an empty layer. Both quest files feed the same disabled set
     * and quest list; the story file is read second, so its quest replaces one with the same id
     * from custom_quests.json.
     */
    public static CustomLayer readCustom(Path customFolder, Consumer<String> warn) {
        CustomLayer c = new CustomLayer();
        if (customFolder == null || !Files.isDirectory(customFolder)) return c;
        for (String name : List.of(CUSTOM_QUESTS, CUSTOM_STORY_QUESTS)) {
            CustomQuestsFile data = read(customFolder.resolve(name), CustomQuestsFile.class, warn);
            if (data == null) continue;
            if (data.disabled_base_ids != null) c.disabledQuests.addAll(nonNull(data.disabled_base_ids));
            if (data.quests == null) continue;
            for (QuestDefinition q : data.quests) {
                // Entries without an id are dropped, because every later step keys on the id.
                if (q == null || q.getId() == null) continue;
                normalize(q);
                putQuest(c.quests, q);
            }
        }
        // Chapters are not passed through normalize, unlike quests.
        CustomChaptersFile chapters = read(customFolder.resolve(CUSTOM_CHAPTERS), CustomChaptersFile.class, warn);
        if (chapters != null) {
            if (chapters.disabled_base_ids != null) c.disabledChapters.addAll(nonNull(chapters.disabled_base_ids));
            if (chapters.chapters != null) {
                for (Chapter ch : chapters.chapters) {
                    if (ch == null || ch.getId() == null) continue;
                    putChapter(c.chapters, ch);
                }
            }
        }
        readCustomPool(customFolder.resolve(CUSTOM_DAILY_POOL), c.disabledDaily, c.daily, warn);
        readCustomPool(customFolder.resolve(CUSTOM_WEEKLY_POOL), c.disabledWeekly, c.weekly, warn);
        return c;
    }

    /**
     * The underlay goes into a LinkedHashMap, so replacing an existing key keeps its position and
     * new ids append. Example: underlay [a, b, c], disabled {b}, custom [c', d] gives [a, c', d]
     * with overriddenQuests {c}.
     */
    public static Merged merge(Underlay u, CustomLayer c) {
        Merged m = new Merged();
        Map<String, QuestDefinition> quests = new LinkedHashMap<>();
        for (QuestDefinition q : u.quests) quests.put(q.getId(), q);
        for (String id : c.disabledQuests) quests.remove(id);
        for (QuestDefinition q : c.quests) {
            // The underlay check also counts ids that were disabled: with disabled {c} and custom
            // [c'], c is still marked overridden, and c' lands at the end because its key was
            // removed first.
            if (quests.containsKey(q.getId()) || u.quest(q.getId()) != null) m.overriddenQuests.add(q.getId());
            // The replacement inherits the pack label of the base quest; this mutates the custom
            // layer's own object.
            String pack = u.questPack.get(q.getId());
            if (pack != null) q.setSourceFile(pack);
            quests.put(q.getId(), q);
        }
        m.quests.addAll(quests.values());

        Map<String, Chapter> chapters = new LinkedHashMap<>();
        for (Chapter ch : u.chapters) chapters.put(ch.getId(), ch);
        for (String id : c.disabledChapters) chapters.remove(id);
        for (Chapter ch : c.chapters) {
            // Only the underlay is checked here, so a disabled chapter that is re-added still
            // counts as overridden.
            if (u.chapter(ch.getId()) != null) m.overriddenChapters.add(ch.getId());
            String pack = u.chapterPack.get(ch.getId());
            if (pack != null) ch.setSourceFile(pack);
            chapters.put(ch.getId(), ch);
        }
        m.chapters.addAll(chapters.values());

        mergePool(u.daily, c.disabledDaily, c.daily, m.daily);
        mergePool(u.weekly, c.disabledWeekly, c.weekly, m.weekly);
        m.disabledDaily.addAll(c.disabledDaily);
        m.disabledWeekly.addAll(c.disabledWeekly);
        return m;
    }

    /**
     * Base ids not disabled are copied in order with any explicit weight, then custom ids append
     * if new, and a custom weight overwrites. Custom ids bypass the disabled set: base [a=2, b,
     * c], disabled {b}, custom [b=4, d] gives [a, c, b, d] with weights a=2 and b=4.
     */
    private static void mergePool(Pool base, Set<String> disabled, Pool custom, Pool out) {
        for (String id : base.ids) {
            if (disabled.contains(id) || out.ids.contains(id)) continue;
            out.ids.add(id);
            if (base.weights.containsKey(id)) out.weights.put(id, base.weights.get(id));
        }
        for (String id : custom.ids) {
            if (!out.ids.contains(id)) out.ids.add(id);
            if (custom.weights.containsKey(id)) out.weights.put(id, custom.weights.get(id));
        }
    }

    /**
     * quests, chapters and the pools are the full desired state. Entries equal to the underlay are
     * left out, and underlay entries absent from the lists are written as disabled ids, so reading
     * the result back with readCustom and merging reproduces that state.
     */
    public static CustomFiles customFiles(Underlay u, List<QuestDefinition> quests, List<Chapter> chapters,
                                          Pool daily, Pool weekly) {
        List<QuestDefinition> custom = new ArrayList<>();
        List<QuestDefinition> customStory = new ArrayList<>();
        Set<String> present = new HashSet<>();
        for (QuestDefinition q : quests) {
            if (q == null || q.getId() == null) continue;
            present.add(q.getId());
            QuestDefinition under = u.quest(q.getId());
            // sameJson compares serialized trees, so a separate but field-equal object still
            // counts as unchanged.
            if (under != null && sameJson(under, q)) continue;
            ("story".equals(q.getType()) ? customStory : custom).add(q);
        }
        List<String> disabled = new ArrayList<>();
        List<String> disabledStory = new ArrayList<>();
        // A missing base quest is disabled in the story file when it came from story_quests.json
        // or has type "story"; otherwise it is disabled in the plain file.
        for (QuestDefinition q : u.quests) {
            if (present.contains(q.getId())) continue;
            (u.baseStoryQuestIds.contains(q.getId()) || "story".equals(q.getType()) ? disabledStory : disabled).add(q.getId());
        }

        List<Chapter> customChapters = new ArrayList<>();
        Set<String> presentChapters = new HashSet<>();
        for (Chapter c : chapters) {
            if (c == null || c.getId() == null) continue;
            presentChapters.add(c.getId());
            Chapter under = u.chapter(c.getId());
            if (under != null && sameJson(under, c)) continue;
            customChapters.add(c);
        }
        List<String> disabledChapters = new ArrayList<>();
        for (Chapter c : u.chapters) if (!presentChapters.contains(c.getId())) disabledChapters.add(c.getId());

        CustomQuestsFile qf = new CustomQuestsFile(
                "Admin-created/modified quests. NOT overwritten on updates.", disabled, custom);
        CustomQuestsFile sf = new CustomQuestsFile(
                "Admin-created/modified story quests. NOT overwritten on updates.", disabledStory, customStory);
        CustomChaptersFile cf = new CustomChaptersFile(disabledChapters, customChapters);
        // The five strings are passed in the record's component order, which byFileName maps to
        // the custom file names.
        return new CustomFiles(GSON.toJson(qf), GSON.toJson(sf), GSON.toJson(cf),
                GSON.toJson(poolFile(u.daily, daily, quests, "daily")),
                GSON.toJson(poolFile(u.weekly, weekly, quests, "weekly")));
    }

    /**
     * An entry is written only for ids new to the base or whose effective weight differs, so a
     * missing weight and an explicit 1 count as equal. Example: base [a, b=3], pool [a, b=5, c]
     * gives entries b=5 and c=1. Disabled ids are base ids missing from the pool, plus every quest
     * of this type that is not in the pool, even if it was never in the base.
     */
    private static CustomPoolFile poolFile(Pool base, Pool pool, List<QuestDefinition> quests, String type) {
        List<PoolEntry> entries = new ArrayList<>();
        for (String id : pool.ids) {
            if (base.ids.contains(id) && base.weight(id) == pool.weight(id)) continue;
            entries.add(new PoolEntry(id, pool.weight(id)));
        }
        Set<String> disabled = new LinkedHashSet<>();
        for (String id : base.ids) {
            if (!pool.ids.contains(id)) disabled.add(id);
        }
        for (QuestDefinition q : quests) {
            if (q == null || !type.equals(q.getType())) continue;
            if (!pool.ids.contains(q.getId())) disabled.add(q.getId());
        }
        return new CustomPoolFile(
                "Admin-created/modified " + type + " pool entries. NOT overwritten on updates.",
                new ArrayList<>(disabled), entries);
    }

    /**
     * Returns ids of quests of the given type that are neither in the pool nor disabled, in quest
     * order; adding each to present keeps a repeated quest id from appearing twice.
     */
    public static List<String> missingFromPool(List<QuestDefinition> quests, String type,
                                               Collection<String> pool, Set<String> disabled) {
        Set<String> present = new HashSet<>(pool);
        List<String> out = new ArrayList<>();
        for (QuestDefinition q : quests) {
            if (q == null || q.getId() == null || !type.equals(q.getType())) continue;
            if (present.contains(q.getId()) || disabled.contains(q.getId())) continue;
            present.add(q.getId());
            out.add(q.getId());
        }
        return out;
    }

    /**
     * Returns null when the file is absent or parses, otherwise the parse error text. The target
     * shape follows the name: custom_chapters* gives the chapters shape, *_pool.json gives the
     * pool shape, and anything else gives the quests shape. String.valueOf turns a null message
     * into "null", so a non-null result always signals failure.
     */
    public static String problem(Path file) {
        if (file == null || !Files.exists(file)) return null;
        String name = file.getFileName().toString();
        Class<?> shape = name.startsWith("custom_chapters") ? CustomChaptersFile.class
                : name.endsWith("_pool.json") ? CustomPoolFile.class : CustomQuestsFile.class;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            GSON.fromJson(reader, shape);
            return null;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Two nulls are equal, and one null against a value is not.
     */
    public static boolean sameJson(Object a, Object b) {
        JsonElement x = a == null ? null : GSON.toJsonTree(a);
        JsonElement y = b == null ? null : GSON.toJsonTree(b);
        return Objects.equals(x, y);
    }

    /**
     * Rewrites objective type names in place and skips null objectives and null types.
     */
    public static void normalize(QuestDefinition q) {
        if (q.getObjectives() == null) return;
        for (var o : q.getObjectives()) {
            if (o == null || o.getType() == null) continue;
            o.setType(normalizeObjectiveType(o.getType()));
            o.getTargets();
        }
    }

    /**
     * For example, "talk_to_npc" becomes "interact_npc", and any unlisted type is returned
     * unchanged.
     */
    static String normalizeObjectiveType(String type) {
        return switch (type) {
            case "talk_to_npc" -> "interact_npc";
            case "zones_discovered" -> "zone_discovered";
            default -> type;
        };
    }

    /**
     * Replaces the entry with the same id in place, or appends; each call is a linear scan, and
     * the list entries must have non-null ids.
     */
    private static void putQuest(List<QuestDefinition> list, QuestDefinition q) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getId().equals(q.getId())) { list.set(i, q); return; }
        list.add(q);
    }

    private static void putChapter(List<Chapter> list, Chapter c) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getId().equals(c.getId())) { list.set(i, c); return; }
        list.add(c);
    }

    /**
     * The file on disk is preferred; if it is absent, fails to parse or lacks a quests array, the
     * resource of the same name is used. A repeated id keeps the first position with the last
     * content.
     */
    private static List<QuestDefinition> readQuests(Path file, String resource, ClassLoader jar, Consumer<String> warn) {
        QuestsFile data = Files.exists(file) ? read(file, QuestsFile.class, warn) : null;
        if (data == null || data.quests == null) data = readResource(resource, QuestsFile.class, jar, warn);
        List<QuestDefinition> out = new ArrayList<>();
        if (data == null || data.quests == null) return out;
        for (QuestDefinition q : data.quests) {
            if (q == null || q.getId() == null) continue;
            normalize(q);
            putQuest(out, q);
        }
        return out;
    }

    /**
     * Same disk-then-resource fallback as readQuests, without normalization.
     */
    private static List<Chapter> readChapters(Path file, String resource, ClassLoader jar, Consumer<String> warn) {
        ChaptersFile data = Files.exists(file) ? read(file, ChaptersFile.class, warn) : null;
        if (data == null || data.chapters == null) data = readResource(resource, ChaptersFile.class, jar, warn);
        List<Chapter> out = new ArrayList<>();
        if (data == null || data.chapters == null) return out;
        for (Chapter c : data.chapters) {
            if (c == null || c.getId() == null) continue;
            putChapter(out, c);
        }
        return out;
    }

    /**
     * The pool array takes priority, and questIds is read only when pool is absent or empty.
     * Unlike readCustomPool, the first occurrence of an id wins and later duplicates are ignored.
     */
    private static void readPool(Path file, String resource, ClassLoader jar, Consumer<String> warn, Pool out) {
        PoolFile data = Files.exists(file) ? read(file, PoolFile.class, warn) : null;
        // A disk file with both lists empty is treated like a missing one and falls back to the
        // resource.
        if (data == null || isEmpty(data)) data = readResource(resource, PoolFile.class, jar, warn);
        if (data == null) return;
        if (data.pool != null && !data.pool.isEmpty()) {
            for (PoolEntry e : data.pool) {
                if (e == null || e.quest_id == null || out.ids.contains(e.quest_id)) continue;
                out.ids.add(e.quest_id);
                putWeight(out, e, warn);
            }
        } else if (data.questIds != null) {
            for (String id : data.questIds) {
                if (id == null || out.ids.contains(id)) continue;
                out.ids.add(id);
                out.weights.put(id, 1);
            }
        }
    }

    /**
     * A null weight stores nothing, so an earlier weight for the same id stays in place, and zero
     * is stored as given.
     */
    private static void putWeight(Pool out, PoolEntry e, Consumer<String> warn) {
        if (e.weight == null) return;
        if (e.weight < 0) {
            // No weight is stored, so Pool.weight falls back to 1
            warn.accept("Pool entry " + e.quest_id + " has the negative weight " + e.weight + " - using 1");
            return;
        }
        out.weights.put(e.quest_id, e.weight);
    }

    private static boolean isEmpty(PoolFile f) {
        return (f.pool == null || f.pool.isEmpty()) && (f.questIds == null || f.questIds.isEmpty());
    }

    /**
     * No resource fallback here, and a repeated id updates the weight: entries [a=2, a=5] give ids
     * [a] with weight 5.
     */
    private static void readCustomPool(Path file, Set<String> disabled, Pool out, Consumer<String> warn) {
        CustomPoolFile data = Files.exists(file) ? read(file, CustomPoolFile.class, warn) : null;
        if (data == null) return;
        if (data.disabled_base_ids != null) disabled.addAll(nonNull(data.disabled_base_ids));
        if (data.pool == null) return;
        for (PoolEntry e : data.pool) {
            if (e == null || e.quest_id == null) continue;
            if (!out.ids.contains(e.quest_id)) out.ids.add(e.quest_id);
            putWeight(out, e, warn);
        }
    }

    /**
     * Reads every .json file in custom/ not named custom_*, sorted by path so a later name wins on
     * a shared id. The label is the file name with ".json" removed, and if the scan fails, all
     * packs are skipped after one warning.
     */
    private static void readPacks(Path customFolder, Underlay u, Consumer<String> warn) {
        if (!Files.isDirectory(customFolder)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.list(customFolder)) {
            files = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(p -> !p.getFileName().toString().startsWith("custom_"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            warn.accept("Failed to scan custom/ folder: " + e.getMessage());
            return;
        }
        for (Path file : files) {
            String label = file.getFileName().toString().replace(".json", "");
            PackFile pack = read(file, PackFile.class, warn);
            if (pack == null) continue;
            // Pack info is keyed by the same label that is recorded for the pack's quests and
            // chapters.
            if (pack._pack_info != null) u.packInfo.put(label, pack._pack_info);
            if (pack.quests != null) {
                for (QuestDefinition q : pack.quests) {
                    if (q == null || q.getId() == null) continue;
                    normalize(q);
                    q.setSourceFile(label);
                    putQuest(u.quests, q);
                    u.questPack.put(q.getId(), label);
                }
            }
            if (pack.chapters != null) {
                for (Chapter c : pack.chapters) {
                    if (c == null || c.getId() == null) continue;
                    c.setSourceFile(label);
                    putChapter(u.chapters, c);
                    u.chapterPack.put(c.getId(), label);
                }
            }
        }
    }

    /**
     * Processes every custom_quests_*.json file, then every custom_story_quests_*.json file, each
     * sorted by name. A file's disabled_base_ids removes quests loaded so far, including pack
     * quests, but leaves the base id sets untouched; a later file can add the id back.
     */
    private static void readExtraQuestFiles(Path customFolder, Underlay u, Consumer<String> warn) {
        if (!Files.isDirectory(customFolder)) return;
        for (String prefix : List.of("custom_quests_", "custom_story_quests_")) {
            for (Path file : sortedMatches(customFolder, prefix + "*.json")) {
                CustomQuestsFile data = read(file, CustomQuestsFile.class, warn);
                if (data == null) continue;
                String label = file.getFileName().toString().replace(".json", "");
                if (data.disabled_base_ids != null) {
                    Set<String> disabled = new HashSet<>(nonNull(data.disabled_base_ids));
                    u.quests.removeIf(q -> disabled.contains(q.getId()));
                }
                if (data.quests == null) continue;
                for (QuestDefinition q : data.quests) {
                    if (q == null || q.getId() == null) continue;
                    normalize(q);
                    putQuest(u.quests, q);
                    u.questExtraFile.put(q.getId(), label);
                }
            }
        }
    }

    /**
     * An IO error returns whatever was collected so far, unsorted and without a warning.
     */
    private static List<Path> sortedMatches(Path folder, String glob) {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, glob)) {
            for (Path p : stream) out.add(p);
        } catch (IOException e) {
            return out;
        }
        out.sort(Comparator.comparing(path -> path.getFileName().toString()));
        return out;
    }

    /**
     * A missing file returns null silently, while any read or parse exception is reported through
     * warn and also yields null.
     */
    private static <T> T read(Path file, Class<T> type, Consumer<String> warn) {
        if (file == null || !Files.exists(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (Exception e) {
            warn.accept("Failed to load " + file.getFileName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A null loader or a missing resource yields null without a warning; only read or parse errors
     * are reported.
     */
    private static <T> T readResource(String resource, Class<T> type, ClassLoader jar, Consumer<String> warn) {
        if (jar == null) return null;
        try (InputStream is = jar.getResourceAsStream(resource)) {
            if (is == null) return null;
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, type);
            }
        } catch (Exception e) {
            warn.accept("Failed to load " + resource + " from JAR: " + e.getMessage());
            return null;
        }
    }

    /**
     * Drops null ids so that the disabled sets never contain null.
     */
    private static List<String> nonNull(List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String s : ids) if (s != null) out.add(s);
        return out;
    }

    /**
     * Field names match the JSON keys Gson reads.
     */
    private static final class QuestsFile { List<QuestDefinition> quests; }

    private static final class ChaptersFile { List<Chapter> chapters; }

    private static final class PackFile {
        List<QuestDefinition> quests;
        List<Chapter> chapters;
        QuestConfig.PackInfo _pack_info;
    }

    /**
     * Accepts either a plain questIds array or a pool array of {quest_id, weight} objects.
     */
    private static final class PoolFile {
        List<String> questIds;
        List<PoolEntry> pool;
    }

    /**
     * weight is an Integer, so an absent key stays null and falls back to 1; the no-arg
     * constructor lets Gson build entries.
     */
    static final class PoolEntry {
        String quest_id;
        Integer weight;

        PoolEntry() {}

        PoolEntry(String questId, int weight) {
            this.quest_id = questId;
            this.weight = weight;
        }
    }

    /**
     * Empty lists become null, so the default Gson settings omit those keys from the written file.
     */
    private static final class CustomQuestsFile {
        String _info; List<String> disabled_base_ids; List<QuestDefinition> quests;

        CustomQuestsFile() {}

        CustomQuestsFile(String info, List<String> disabled, List<QuestDefinition> quests) {
            this._info = info;
            this.disabled_base_ids = disabled.isEmpty() ? null : disabled;
            this.quests = quests.isEmpty() ? null : quests;
        }
    }

    /**
     * _info has a default value, so both parsed and written chapter files carry it.
     */
    private static final class CustomChaptersFile {
        String _info = "Admin-created/modified chapters. NOT overwritten on updates.";
        List<String> disabled_base_ids; List<Chapter> chapters;

        CustomChaptersFile() {}

        CustomChaptersFile(List<String> disabled, List<Chapter> chapters) {
            this.disabled_base_ids = disabled.isEmpty() ? null : disabled;
            this.chapters = chapters.isEmpty() ? null : chapters;
        }
    }

    private static final class CustomPoolFile {
        String _info; List<String> disabled_base_ids; List<PoolEntry> pool;

        CustomPoolFile() {}

        CustomPoolFile(String info, List<String> disabled, List<PoolEntry> pool) {
            this._info = info;
            this.disabled_base_ids = disabled.isEmpty() ? null : disabled;
            this.pool = pool.isEmpty() ? null : pool;
        }
    }

    public record CustomFiles(String quests, String storyQuests, String chapters, String dailyPool, String weeklyPool) {
        public Map<String, String> byFileName() {
            Map<String, String> out = new LinkedHashMap<>();
            out.put(CUSTOM_QUESTS, quests);
            out.put(CUSTOM_STORY_QUESTS, storyQuests);
            out.put(CUSTOM_CHAPTERS, chapters);
            out.put(CUSTOM_DAILY_POOL, dailyPool);
            out.put(CUSTOM_WEEKLY_POOL, weeklyPool);
            return out;
        }
    }

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Only static members, so no instances.
     */
    private ContentFiles() {}
}
