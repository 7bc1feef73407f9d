/*
 * Builds the rows of the admin quest list and the detail line for a selected row. The constructor
 * reads the AdminCtx once: it tallies errors and warnings per quest from issues aimed at the
 * "quests" tab, collects quest ids with pending changes, and maps each quest to a chapter and to a
 * giver NPC from the dialog profiles. all() turns every draft quest plus every deleted quest id
 * into a Row. detail() resolves a Row against the draft again to get type, location, reward
 * summary, icon rarity, source badge and per-language translation flags. The lookup maps hold the
 * state from construction time.
 */
package com.draterel.quests.ui.qadmin.quests;

import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Change;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.PoolDraft;
import com.draterel.quests.admin.QuestSource;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.citizen.QuestNPCProfile;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.qadmin.AdminCtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Baut die Zeilen der Quest-Liste und die Detailzeile der gewaehlten Zeile.
 */
final class QuestRows {
    private final AdminCtx c;
    private final AdminDraft d;
    private final String lang;
    record Detail(String typeLabel, String where, String rewards, String icon, String rarity,
                   String srcText, String srcColor, String srcLine, List<Boolean> languages) {}

    /**
     * Keyed by quest id. Only ERROR and WARNING issues raise a count, but any other issue aimed at
     * the quests tab still creates a zero entry.
     */
    private final java.util.Map<String, int[]> issueCounts = new HashMap<>(); // [errors, warnings]
    /**
     * Quest ids with at least one change entry; row() treats these as dirty even when the quest is
     * not new.
     */
    private final Set<String> changed = new HashSet<>();
    /**
     * Quest id to chapter id; putIfAbsent keeps the first chapter in d.chapters() order that lists
     * the quest.
     */
    private final java.util.Map<String, String> chapterOf = new HashMap<>();
    /**
     * Quest id to the map key of the profile that gives it.
     */
    private final java.util.Map<String, String> giverOf = new HashMap<>();

    QuestRows(AdminCtx c) {
        this.c = c;
        this.d = c.draft();
        this.lang = c.language();
        for (Issue i : c.issues()) {
            JumpTarget t = i.target();
            // Skips issues that have no target, belong to another tab or carry no object id, so
            // they never count toward a quest.
            if (t == null || !"quests".equals(t.tab()) || t.objectId() == null) continue;
            int[] n = issueCounts.computeIfAbsent(t.objectId(), k -> new int[2]);
            if (i.severity() == Severity.ERROR) n[0]++;
            else if (i.severity() == Severity.WARNING) n[1]++;
        }
        for (Change ch : c.changes()) {
            if (ch.kind() == Kind.QUEST && ch.objectId() != null) changed.add(ch.objectId());
        }
        for (Chapter ch : d.chapters()) {
            for (String q : ch.getQuests()) chapterOf.putIfAbsent(q, ch.getId());
        }
        // Eintrag mit offer gewinnt; sonst bleibt der zuerst gefundene Geber.
        for (java.util.Map.Entry<String, QuestNPCProfile> e : d.profiles().entrySet()) {
            QuestNPCProfile p = e.getValue();
            if (p == null || p.quests == null) continue;
            for (QuestNPCProfile.QuestDialogEntry q : p.quests) {
                if (q == null || q.questId == null) continue;
                // When several entries carry an offer, each one overwrites the previous, so the
                // last one reached in profile iteration order is kept.
                if (q.offer != null || !giverOf.containsKey(q.questId)) giverOf.put(q.questId, e.getKey());
            }
        }
    }

    /** Alle Quests des Drafts plus die geloeschten Ids. */
    List<QuestListModel.Row> all() {
        List<QuestListModel.Row> out = new ArrayList<>();
        // The counter keeps running into the deleted ids, so deleted rows get order values after
        // all draft quests and no two rows share one.
        int order = 0;
        for (QuestDefinition q : d.quests()) out.add(row(q, order++));
        // geloeschte Quests als Basis-Zeilen ohne Zaehler
        for (String id : d.deleted(Kind.QUEST)) {
            // The id also serves as the display name. The row has an empty type, no chapter, BASE
            // source and zero counts, is flagged changed and deleted but not new, and is
            // searchable only by its lowercased id.
            out.add(new QuestListModel.Row(id, id, "", null, QuestListModel.Source.BASE, true, false, true,
                    0, 0, 0, 0, id.toLowerCase(Locale.ROOT), order++));
        }
        return out;
    }

    private QuestListModel.Row row(QuestDefinition q, int order) {
        String id = q.getId();
        String name = d.displayName(Kind.QUEST, id, lang);
        // Only story quests get a chapter, and a chapter that lists the quest wins over the
        // quest's own chapter field; every other type gets null.
        String chapter = "story".equals(q.getType()) ? chapterOf.getOrDefault(id, q.getChapter()) : null;
        // A quest without issues gets a fresh zero array, so it shows 0 errors and 0 warnings.
        int[] iss = issueCounts.getOrDefault(id, new int[2]);
        String key = AdminDraft.nameKey(Kind.QUEST, id);
        int langs = d.translations().languages().size();
        int translated = d.translations().translatedCount(key);
        boolean isNew = d.isNew(Kind.QUEST, id);
        String giver = giverOf.get(id);
        // Suchtext = Anzeigename + Id + Geber-NPC + Kapitelname
        StringBuilder hay = new StringBuilder(name).append(' ').append(id);
        if (giver != null) hay.append(' ').append(npcName(giver));
        if (chapter != null) hay.append(' ').append(d.displayName(Kind.CHAPTER, chapter, lang));
        // A new quest always counts as changed, even without an entry in the change list.
        return new QuestListModel.Row(id, name, q.getType(), chapter, source(d.questSource(id)),
                isNew || changed.contains(id), isNew, false,
                iss[0], iss[1], translated, langs,
                hay.toString().toLowerCase(Locale.ROOT), order);
    }

    /** QuestSource-Typ → Listensource. */
    static QuestListModel.Source source(QuestSource s) {
        // A quest without a known source is shown as new.
        if (s == null) return QuestListModel.Source.NEW;
        return switch (s.type()) {
            // Story quests from the base set are shown with the same BASE source as other base
            // quests.
            case BASE, BASE_STORY -> QuestListModel.Source.BASE;
            case PACK -> QuestListModel.Source.PACK;
            case CUSTOM -> QuestListModel.Source.CUSTOM;
            case NEW -> QuestListModel.Source.NEW;
        };
    }

    /** Grundansicht der Detailzeile zur gewaehlten Zeile. */
    Detail detail(QuestListModel.Row r) {
        QuestDefinition q = d.quest(r.id());
        // Deleted rows and ids that are no longer in the draft both get the deleted badge, empty
        // texts and no language flags.
        if (r.deleted() || q == null) {
            return new Detail("", "", "", null, null,
                    c.t("qadmin.quests.src.deleted"), "#f18da0ff", "#9a3346ff",
                    List.of());
        }
        String srcText;
        String srcColor;
        String srcLine;
        // The order of checks sets precedence: draft state, then custom, then pack. BASE rows and
        // non-dirty NEW rows get no badge and empty colors.
        if (r.dirty()) {                  // Entwurfsstand geht vor Herkunft
            srcText = c.t(r.isNew() ? "qadmin.quests.src.new" : "qadmin.quests.src.draft");
            srcColor = "#e9d3a0ff";
            srcLine = "#8a7444ff";
        } else if (r.source() == QuestListModel.Source.CUSTOM) {
            srcText = c.t("qadmin.quests.src.custom");
            srcColor = "#d4af6aff";
            srcLine = "#6a5428ff";
        } else if (r.source() == QuestListModel.Source.PACK) {
            srcText = c.t("qadmin.quests.src.pack");
            srcColor = "#7fb8f0ff";
            srcLine = "#1f4a73ff";
        } else {
            srcText = "";
            srcColor = "";
            srcLine = "";
        }
        // Copies the status values in the map's own order, one flag per language, into a list the
        // Detail record holds.
        List<Boolean> langs = new ArrayList<>(
                d.translations().status(AdminDraft.nameKey(Kind.QUEST, r.id())).values());
        return new Detail(typeLabel(q.getType()), where(q, r), rewards(q),
                Items.valid(q.getIcon()), rarity(q.getDifficulty()), srcText, srcColor, srcLine,
                langs);
    }

    String typeLabel(String type) {
        // A missing type is labelled like a side quest.
        String t = type == null ? "side" : type;
        return switch (t) { // qadmin.type.* = ein Schlüssel pro Typcode
            case "daily", "weekly", "story", "side", "hub" -> c.t("qadmin.type." + t);
            // Unknown type codes are shown unchanged instead of as a translation key.
            default -> t;
        };
    }

    /** story → Kapitel, daily/weekly → Pool, sonst der Quest-Geber. */
    private String where(QuestDefinition q, QuestListModel.Row r) {
        String type = q.getType();
        String giver = giverOf.get(q.getId());
        String npc = giver != null ? npcName(giver) : null;
        if ("story".equals(type)) {
            // Uses the chapter id already resolved for the row, so a story quest in a chapter with
            // a giver reads, e.g., "Chapter · Giver".
            String ch = r.chapterId() != null ? d.displayName(Kind.CHAPTER, r.chapterId(), lang)
                    : c.t("qadmin.quests.where.no_chapter");
            return npc != null ? ch + " · " + npc : ch;
        }
        if ("daily".equals(type) || "weekly".equals(type)) {
            // Pool-Angabe nur, wenn die Quest wirklich im Pool liegt.
            PoolDraft pool = d.poolFor(q.getId());
            String poolName = c.t("daily".equals(type) ? "qadmin.quests.where.daily"
                    : "qadmin.quests.where.weekly");
            // poolFor can return a pool without this quest, so membership is checked again before
            // showing the weight.
            if (pool != null && pool.contains(q.getId())) {
                return c.t("qadmin.quests.where.pool", poolName, pool.weight(q.getId()));
            }
            // Nicht im Pool: ausdruecklich melden statt leer lassen.
            return c.t("qadmin.quests.where.not_in_pool", poolName);
        }
        // For side, hub and unknown types the giver NPC is shown; without one, the book label is
        // used.
        return npc != null ? npc : c.t("qadmin.quests.where.book"); // Quest-Geber aus den Dialogprofilen
    }

    /** Kurzfassung der Rewards. */
    private String rewards(QuestDefinition q) {
        List<String> parts = new ArrayList<>();
        int tokens = 0, lootbags = 0;
        boolean title = false;
        boolean achievement = false;
        boolean xp = false;
        boolean command = false;
        List<String> items = new ArrayList<>();
        // A null reward list counts as empty and leads to the dash summary.
        List<Reward> rewards = q.getRewards() != null ? q.getRewards() : List.of();
        for (Reward rw : rewards) {
            if (rw == null || rw.getType() == null) continue;
            switch (rw.getType()) {
                case "quest_tokens" -> tokens += rw.getAmount();
                case "item" -> items.add(itemText(rw));
                // Each currency reward adds its own part and is not summed. currencyAmount is used
                // when positive, otherwise amount.
                case "currency" -> parts.add(c.t("qadmin.quests.rw.currency",
                        rw.getCurrencyAmount() > 0 ? rw.getCurrencyAmount() : rw.getAmount()));
                case "lootbag" -> lootbags++;
                case "title" -> title = true;
                case "achievement" -> achievement = true;
                case "command" -> command = true;
                case "mmo_xp", "rpg_xp", "endless_xp", "leveling_xp" -> xp = true;
                default -> { /* unbekannte Reward-Typen bleiben ungezaehlt */ }
            }
        }
        // Tokens are summed over all token rewards and inserted at index 0, ahead of currency
        // parts added during the loop; e.g. 5 and 3 tokens plus one currency reward give "8 tokens
        // · currency".
        if (tokens > 0) parts.add(0, c.t("qadmin.quests.rw.tokens", tokens));
        // One item is shown by name with its amount; two or more collapse into a count.
        if (items.size() == 1) parts.add(items.get(0));
        else if (items.size() > 1) parts.add(c.t("qadmin.quests.rw.items", items.size()));
        if (lootbags == 1) parts.add(c.t("qadmin.quests.rw.lootbag"));
        else if (lootbags > 1) parts.add(c.t("qadmin.quests.rw.lootbags", lootbags));
        if (title) parts.add(c.t("qadmin.quests.rw.title"));
        if (achievement) parts.add(c.t("qadmin.quests.rw.achievement"));
        if (xp) parts.add(c.t("qadmin.quests.rw.xp"));
        if (command) parts.add(c.t("qadmin.quests.rw.command"));
        // With no countable reward, or only unknown types, the summary is a dash.
        return parts.isEmpty() ? "–" : String.join(" · ", parts);
    }

    /** Item-Reward als „3× Name" (Anzahl nur ab 2), Name ueber ShopText. */
    private String itemText(Reward rw) {
        String id = rw.getItemId();
        String name;
        try { // Fallback auf die Id, falls ShopText nicht verfuegbar ist
            // An item reward without an id is shown as "?".
            name = id != null ? ShopText.itemName(id, c.playerRef()) : "?";
        } catch (LinkageError | RuntimeException e) { name = id != null ? id.replace('_', ' ') : "?"; }
        int amount = rw.getAmount();
        // An amount of 3 gives "3× Name"; an amount of 1 or less gives just the name.
        return amount > 1 ? amount + "× " + name : name;
    }

    /** Schwierigkeit → Seltenheitsstufe des Icons. */
    static String rarity(String difficulty) {
        // A missing difficulty, "easy" or any unknown value maps to common.
        if (difficulty == null) return "common";
        return switch (difficulty) {
            case "medium" -> "rare";
            case "hard" -> "epic";
            case "legendary" -> "legendary";
            default -> "common";
        };
    }

    /**
     * Name des Quest-Gebers (Fallback die Citizen-Id). Uebersetzt nur, wenn der Name als
     * Schluessel in der Sprachdatei existiert.
     */
    String npcName(String citizenId) { return npcName(c, citizenId); }

    /** Statische Variante mit explizitem Kontext. */
    static String npcName(AdminCtx c, String citizenId) {
        QuestNPCProfileService svc = c.plugin().getProfileService();
        // Without a profile service the citizen id itself is used as the name; a null speaker also
        // falls back to the id.
        String name = svc != null ? svc.speakerFor(citizenId) : citizenId;
        if (name == null) return citizenId;
        QuestI18n i18n = QuestI18n.getInstance();
        // The speaker name is used as a translation key, and only if the language file has it is
        // it replaced by the translated text.
        return i18n.has(name) ? i18n.get(name) : name;
    }
}
