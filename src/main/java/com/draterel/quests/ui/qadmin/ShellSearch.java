package com.draterel.quests.ui.qadmin;

import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.FactInfo;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.NpcProfileRow;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.settings.SettingsSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The global search at the shell level: gathering every surface's candidates
 * from the running state, and opening a hit on the surface that owns it
 * (editor, chapter panel, profile tab, settings section).
 */
final class ShellSearch {

    private static final Logger LOGGER = Logger.getLogger("QuestBook Admin");

    private ShellSearch() {}

    /** The result groups for {@code query}; empty below the minimum length or
     *  with no matches. */
    static List<GlobalSearch.Group> hits(AdminShell c, String query) {
        // The check comes before gathering candidates, so a short query never walks the draft or
        // the NPC list.
        if (!GlobalSearch.active(query)) return List.of();
        // Candidates never carry SETTING, so search() yields no settings group, and the one added
        // below always comes last.
        List<GlobalSearch.Group> groups = new ArrayList<>(
                GlobalSearch.search(query, candidates(c)));
        // The settings surface rides along as its own group (its hits' id
        // encodes tab + section for the single open path below).
        List<GlobalSearch.Hit> settings = new ArrayList<>();
        try {
            // Settings labels are resolved through the player's translations via c.t.
            for (SettingsSearch.Hit hit : SettingsSearch.find(query, key -> c.t(key))) {
                settings.add(new GlobalSearch.Hit(GlobalSearch.Kind.SETTING,
                        hit.tab() + "|" + (hit.section() != null ? hit.section() : ""),
                        hit.label(), hit.sub(), null));
                // This uses the same cap GlobalSearch applies to the other kinds.
                if (settings.size() >= GlobalSearch.Kind.SETTING.limit) break;
            }
        } catch (RuntimeException e) {
            // A failure here drops only the settings group; the other groups still return.
            LOGGER.fine("Quest admin search: settings search failed: " + e);
        }
        if (!settings.isEmpty()) groups.add(new GlobalSearch.Group(GlobalSearch.Kind.SETTING, List.copyOf(settings)));
        return groups;
    }

    /** Every searchable entity in the running state — the candidates the pure
     *  {@link GlobalSearch#search} filters: draft quests and chapters, NPC
     *  profiles when the profile service runs, and known facts. */
    private static List<GlobalSearch.Hit> candidates(AdminShell c) {
        AdminDraft d = c.draft();
        String lang = c.language();
        List<GlobalSearch.Hit> out = new ArrayList<>();
        // Draft order is kept, so with a capped group the earliest matching quests are shown.
        for (QuestDefinition q : d.quests()) {
            String id = q.getId();
            out.add(new GlobalSearch.Hit(GlobalSearch.Kind.QUEST, id,
                    d.displayName(Kind.QUEST, id, lang),
                    c.t("qadmin.search.quest_sub", ShellText.typeLabel(c, q.getType()), id),
                    Items.valid(q.getIcon())));
        }
        for (Chapter ch : d.chapters()) {
            String id = ch.getId();
            out.add(new GlobalSearch.Hit(GlobalSearch.Kind.CHAPTER, id,
                    d.displayName(Kind.CHAPTER, id, lang),
                    c.t("qadmin.search.chapter_sub", ch.getQuests().size(), id),
                    null));
        }
        QuestNPCProfileService profiles = c.plugin().getProfileService();
        if (profiles != null) {
            try {
                for (NpcProfileRow r : profiles.adminList()) {
                    // There is no default: a new status value needs its own key here.
                    String key = switch (r.status()) {
                        case PROFILE   -> "qadmin.search.npc_profile";
                        case NO_PROFILE -> "qadmin.search.npc_none";
                        case ORPHANED  -> "qadmin.search.npc_orphan";
                    };
                    out.add(new GlobalSearch.Hit(GlobalSearch.Kind.NPC, r.citizenId(),
                            npcName(r.name()),
                            c.t(key, r.entries(), r.citizenId()),
                            null));
                }
            } catch (RuntimeException e) {
                LOGGER.fine("Quest admin search: NPC list unavailable: " + e);
            }
        }
        for (FactInfo f : d.knownFacts()) {
            out.add(new GlobalSearch.Hit(GlobalSearch.Kind.FACT, f.name(), f.name(),
                    c.t("qadmin.search.fact_sub", f.setBy().size(), f.readBy().size()),
                    null));
        }
        return out;
    }

    /** An NPC's display name: a name that is a bundle key is resolved through
     *  {@link QuestI18n}; other names pass through. */
    private static String npcName(String name) {
        if (name == null) return "";
        QuestI18n i18n = QuestI18n.getInstance();
        return i18n.has(name) ? i18n.get(name) : name;
    }

    /** Open the surface that owns {@code h}: a quest opens its editor, a
     *  chapter its chapter panel, an NPC the profile tab, a setting its tab and
     *  section, and a fact jumps to one of its referrers. */
    static boolean open(AdminShell c, GlobalSearch.Hit h) {
        // Every hit kind is handled, and the result is always true.
        switch (h.kind()) {
            case QUEST   -> c.openTab(AdminTabs.EDITOR, h.id());
            case CHAPTER -> c.openTab("chapters", h.id());
            case NPC     -> c.openTab("profiles", h.id());
            case SETTING -> {
                // The hit id packs tab + section ("tab|section").
                int bar = h.id().indexOf('|');
                // An id without a bar is taken whole as the tab, and an empty section opens the
                // tab with a null argument.
                String tab = bar < 0 ? h.id() : h.id().substring(0, bar);
                String section = bar < 0 ? "" : h.id().substring(bar + 1);
                c.openTab(tab, section.isEmpty() ? null : section);
            }
            case FACT    -> openFact(c, h.id());
        }
        return true;
    }

    /** Jump from a fact to one contributor: the first of its writers, else its
     *  readers, that still exists in the draft — quests and triggers to the
     *  editor, chapters to the chapter panel; a status line when none can be
     *  opened. */
    private static void openFact(AdminShell c, String fact) {
        for (FactInfo f : c.draft().knownFacts()) {
            if (!f.name().equals(fact)) continue;
            // Writers are tried before readers.
            if (openSource(c, f.setBy()) || openSource(c, f.readBy())) return;
            // The status line appears only when the fact exists but has no openable source. An
            // unknown fact name does nothing.
            c.status(c.t("qadmin.search.fact_nowhere", fact), Tone.MUTED);
            return;
        }
    }

    /** Open the first openable owner in {@code sources} (format {@code kind:id});
     *  {@code true} when one existed. */
    private static boolean openSource(AdminShell c, List<String> sources) {
        for (String s : sources) {
            int colon = s.indexOf(':');
            // Entries without a colon are skipped. Only the first colon splits, so an id may
            // contain more.
            if (colon < 0) continue;
            String kind = s.substring(0, colon);
            String id = s.substring(colon + 1);
            switch (kind) {
                case "quest", "trigger" -> {
                    // A source that no longer exists is passed over, and the loop tries the next
                    // one.
                    if (c.draft().hasQuest(id)) { c.openTab(AdminTabs.EDITOR, id); return true; }
                }
                case "chapter", "chapter-complete" -> {
                    if (c.draft().chapter(id) != null) { c.openTab("chapters", id); return true; }
                }
                default -> { /* other source kinds have no admin surface to open */ }
            }
        }
        return false;
    }
}
