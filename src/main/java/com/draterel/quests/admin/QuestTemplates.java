package com.draterel.quests.admin;

import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Starter quest templates for the create wizard.
 *
 * <p>Template names/descriptions are i18n keys
 * ({@code qadmin.content.template.<id>.name/.desc}).</p>
 */
public final class QuestTemplates {

    /** Upper bound for suggested quest ids. */
    public static final int MAX_ID_LENGTH = 64;

    public enum Template {
        DAILY_COLLECT("collect"),
        WEEKLY_MINE("mine"),
        HUNT("hunt"),
        DELIVERY("deliver"),
        STORY("story"),
        EMPTY("empty");

        private final String id;

        Template(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public String nameKey() {
            return "qadmin.content.template." + id + ".name";
        }

        public String descKey() {
            return "qadmin.content.template." + id + ".desc";
        }

        public static Template byId(String id) {
            for (Template t : values()) {
                // Case-sensitive match on the short id. Unknown ids and null both return null.
                if (t.id.equals(id)) return t;
            }
            return null;
        }
    }

    private QuestTemplates() {}

    public static List<Template> all() {
        return List.of(Template.values());
    }

    /** Builds a new quest from the template with the given id: type,
     *  category, difficulty and icon, plus the template's objective and
     *  rewards. Never touches the live config. */
    public static QuestDefinition build(Template template, String id) {
        QuestDefinition q = new QuestDefinition();
        q.setId(id);
        q.setObjectives(new ArrayList<>());
        q.setRewards(new ArrayList<>());
        // The switch has no default, so a null template throws NullPointerException.
        switch (template) {
            case DAILY_COLLECT -> {
                base(q, "daily", "gathering", "easy", "Furniture_Crude_Chest_Small");
                q.getObjectives().add(objective("obj_1", "items_collected", null, 15));
                q.getRewards().add(tokens(3));
            }
            case WEEKLY_MINE -> {
                base(q, "weekly", "gathering", "medium", "Tool_Pickaxe_Iron");
                q.getObjectives().add(objective("obj_1", "blocks_mined", "any", 300));
                q.getRewards().add(tokens(8));
                Reward bag = new Reward();
                bag.setType("lootbag");
                bag.setLootbagId("ore_bundle_common");
                q.getRewards().add(bag);
            }
            case HUNT -> {
                base(q, "side", "combat", "easy", "Weapon_Sword_Iron");
                q.getObjectives().add(objective("obj_1", "kills", "any_mob", 10));
                q.getRewards().add(tokens(10));
            }
            case DELIVERY -> {
                base(q, "side", "mixed", "easy", "Furniture_Crude_Chest_Small");
                q.getObjectives().add(objective("obj_1", "deliver", null, 10));
                q.getRewards().add(tokens(8));
            }
            case STORY -> {
                base(q, "story", "main", "medium", "Tool_Map");
                q.setSequential(true);
                q.getObjectives().add(objective("obj_1", "interact_npc", null, 1));
                q.getRewards().add(tokens(10));
            }
            // EMPTY has no objective, no reward and no icon.
            case EMPTY -> base(q, "side", "mixed", "easy", null);
        }
        return q;
    }

    /**
     * Derives a definition id from a display name: slug rules (lowercase,
     * ASCII-folded, non-alphanumerics to underscore, collapsed runs,
     * trimmed ends) plus an optional type prefix, disambiguated against
     * {@code taken} with _2, _3, … The result never exceeds
     * {@link #MAX_ID_LENGTH}: the base is truncated first, and collision
     * suffixes still fit the same bound.
     */
    public static String suggestId(String name, String typePrefix, Predicate<String> taken) {
        String slug = slug(name);
        // A name that slugs to nothing (null, blank, or symbols only) falls back to "quest".
        if (slug.isEmpty()) slug = "quest";
        String prefix = typePrefix == null || typePrefix.isBlank()
            ? "" : slug(typePrefix) + "_";
        String base = prefix + slug;
        if (base.length() > MAX_ID_LENGTH) {
            base = base.substring(0, MAX_ID_LENGTH);
        }
        String candidate = base;
        // The bare base is tried first, then base_2, base_3, and so on. Each suffix is cut from
        // the base, not the previous candidate. At 64 characters, "_2" leaves a 62-character stem.
        // A null predicate means no disambiguation.
        for (int n = 2; taken != null && taken.test(candidate); n++) {
            String suffix = "_" + n;
            String stem = base.length() + suffix.length() > MAX_ID_LENGTH
                ? base.substring(0, MAX_ID_LENGTH - suffix.length()) : base;
            candidate = stem + suffix;
        }
        return candidate;
    }

    /**
     * Slug rule for quest ids. A small German umlaut fold (ae/oe/ue/ss)
     * makes {@code "Eisernes Rätsel der Schlucht"} →
     * {@code eisernes_raetsel_der_schlucht}; other diacritics are stripped
     * by generic NFD folding (e.g. {@code Café} → {@code cafe}).
     */
    static String slug(String text) {
        if (text == null) return "";
        // Umlauts are replaced before NFD, because NFD would turn "ä" into "a" plus a mark and
        // strip it to "a". Lowercasing first also covers capital umlauts. Locale.ROOT keeps
        // lowercasing independent of the server locale.
        String s = text.trim().toLowerCase(Locale.ROOT)
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
            .replace("ß", "ss");
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "");       // strip combining marks (accents)
        s = s.replaceAll("[^a-z0-9]+", "_").replaceAll("_+", "_");
        // Runs are already collapsed, so at most one underscore remains at each end.
        if (s.startsWith("_")) s = s.substring(1);
        if (s.endsWith("_")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static void base(QuestDefinition q, String type, String category, String difficulty, String icon) {
        q.setType(type);
        q.setCategory(category);
        q.setDifficulty(difficulty);
        // A null icon leaves the definition's own default.
        if (icon != null) q.setIcon(icon);
    }

    private static Objective objective(String id, String type, String target, int count) {
        Objective o = new Objective();
        o.setId(id);
        o.setType(type);
        // The target is wrapped in a mutable list so editors can add more targets later. A null
        // target leaves targets unset.
        if (target != null) o.setTargets(new ArrayList<>(List.of(target)));
        o.setCount(count);
        return o;
    }

    private static Reward tokens(int amount) {
        Reward r = new Reward();
        r.setType("quest_tokens");
        r.setAmount(amount);
        return r;
    }
}
