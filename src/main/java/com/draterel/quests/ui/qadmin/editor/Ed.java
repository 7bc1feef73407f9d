package com.draterel.quests.ui.qadmin.editor;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.shop.view.ShopText;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierConfig;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.qadmin.AdminCtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared context of an editing session inside one editor view.
 *
 * Everything the fields need that does not belong to a single field:
 * the draft, name lookups for items, NPCs and quests, the tier factor
 * and the issues of the edited quest. Nothing here is static - an editor
 * view always talks about exactly one quest of one player session.
 */
final class Ed {

    final AdminCtx        c;
    final AdminDraft      d;
    final EditorState     st;
    final String          id;
    final QuestDefinition q;
    final String          lang;
    private List<Issue>   issues;

    Ed(AdminCtx c, EditorState st) {
        this.c  = c;
        this.d  = c.draft();
        this.st = st;
        this.id = st.questId;
        this.q  = id != null ? d.quest(id) : null;
        // The UI language falls back to "en-US" when the context has none.
        this.lang = c.language() != null ? c.language() : "en-US";
    }

    PlayerRef viewer() { return c.playerRef(); }

    String t(String key, Object... args) { return c.t(key, args); }

    /** The language part before the dash, lower case: "de", "en", "fr" ... */
    String shortLang() {
        String l = textLang();
        int dash = l.indexOf('-');
        // Example: "de-DE" gives "de". A string with no dash, or one starting with a dash, is only
        // lower-cased, so "EN" gives "en".
        return (dash > 0 ? l.substring(0, dash) : l).toLowerCase(Locale.ROOT);
    }

    /** Language in which descriptions are currently being worked on. */
    String textLang() { return st.textLang != null ? st.textLang : lang; }

    // ---- name lookups ----

    String itemName(String itemId)     { return ShopText.itemName(itemId, viewer()); }
    boolean itemExists(String itemId)  { return ShopText.exists(itemId); }

    /** NPC name; falls back to the ID when no name is known, empty for no ID. */
    String npcName(String citizenId) {
        if (citizenId == null || citizenId.isBlank()) return "";
        String n = QuestFacts.citizenName(citizenId);
        return n == null || n.isBlank() ? citizenId : n;
    }

    boolean npcExists(String citizenId) { return QuestFacts.citizenName(citizenId) != null; }

    /** The name of another quest for labels; unknown quests stay their ID. */
    String questName(String questId) {
        if (questId == null) return "";
        // Quests unknown to the draft are labelled by their id. Names always use the UI language,
        // not textLang.
        return d.hasQuest(questId) ? d.displayName(Kind.QUEST, questId, lang) : questId;
    }

    // ---- quest context ----

    /** Our own name, always in the UI language. */
    String name() { return q == null ? id : d.displayName(Kind.QUEST, id, lang); }

    /** Tier multiplier for the displayed amounts; 1 when there is no quest,
     *  the tier system is off or the difficulty has no tier. */
    double factor() {
        if (q == null) return 1.0;
        QuestConfig cfg = c.plugin().getQuestConfig();
        // With the tier system off, or no config, amounts are shown unscaled.
        if (cfg == null || !cfg.isTierSystemEnabled()) return 1;
        TierDefinition tier =
            TierConfig.getInstance().getTierByDifficulty(q.getDifficulty());
        return tier != null ? tier.getMultiplier() : 1.0;
    }

    /** Issues of this quest, cached until the next edit. */
    List<Issue> issues() {
        // A null value means stale. edited() resets it, and the list is then rebuilt from
        // c.issues() on the next call.
        if (issues == null) {
            List<Issue> mine = new ArrayList<>();
            // A quest id missing from the draft yields an empty, cached list.
            if (q != null) {
                for (Issue i : c.issues()) {
                    if (i.concerns(Kind.QUEST, id)) mine.add(i);
                }
            }
            issues = mine;
        }
        return issues;
    }

    /** Issues of a field, including everything below it
     *  ("field:..." or "field...."). */
    List<Issue> issuesAt(String field) {
        List<Issue> out = new ArrayList<>();
        for (Issue i : issues()) {
            String f = i.target() != null ? i.target().field() : null;
            if (f == null) continue;
            // The separator is required so that a field "obj" matches "obj", "obj:2" and
            // "obj.item" but not "objective".
            if (f.equals(field) || f.startsWith(field + ":") || f.startsWith(field + ".")) {
                out.add(i);
            }
        }
        return out;
    }

    /** Heaviest problem severity in a field, null = clean. */
    Severity worst(String field) {
        Severity w = null;
        for (Issue i : issuesAt(field)) {
            if (i.severity() == Severity.ERROR) return Severity.ERROR;
            if (i.severity() == Severity.WARNING) w = Severity.WARNING;
            else if (w == null) w = Severity.INFO;
        }
        return w;
    }

    /** Text of the most important problem in a field, null = clean. */
    String issueText(String field) {
        Issue best = null;
        for (Issue i : issuesAt(field)) {
            // A lower ordinal wins, so this relies on Severity being declared from most to least
            // severe. On ties the first issue is kept.
            if (best == null || i.severity().ordinal() < best.severity().ordinal()) best = i;
        }
        return best == null ? null : t(best.key(), best.args());
    }

    /** Issue count of a severity - optionally only in one section. */
    int count(Severity s, String section) {
        int n = 0;
        for (Issue i : issues()) {
            // Issues without a target are never counted, even when section is null.
            if (i.severity() != s || i.target() == null) continue;
            if (section == null || section.equals(i.target().section())) n++;
        }
        return n;
    }

    /** Is the focus on this field or one of its "field:..." entries? */
    boolean focused(String field) {
        String f = st.focus;
        // Unlike issuesAt, only ":" children count here, not "." ones.
        return f != null && (f.equals(field) || f.startsWith(field + ":"));
    }

    /** Called after any edit: clears the focus and the cached issues and
     *  marks the draft as edited. */
    void edited() {
        // Clearing the focus and the cache together keeps the field highlights in line with the
        // edited draft.
        st.focus = null;
        issues = null;
        d.markEdited();
    }

    /** Daily or weekly quest. */
    boolean periodic() { return q != null && (q.isDaily() || q.isWeekly()); }
}
