package com.draterel.quests.ui.qadmin.chapters;

import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.JumpTarget;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.Outcome;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.Prerequisites;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Tone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every mutation of the chapters tab — navigation, pane inputs, the
 * unlock-mode buttons, renaming, creating and deleting chapters, and the
 * quest chain inside a chapter. All of it writes through the
 * {@link AdminDraft}; reward actions are routed to the tab's rewards half.
 */
final class ChapterActions {

    private ChapterActions() {}

    /** Returns whether the view should rebuild. */
    static boolean handle(ChaptersTab t, String action, String value, AdminCtx c) {
        AdminDraft d = c.draft();
        // Limit 4 keeps any further colons inside the last part, e.g. "in:lang:name:de" gives p[3]
        // = "de".
        String[] p = action.split(":", 4);
        Chapter ch = t.current(d);
        // These actions need no selected chapter. Every other action falls through and, with none
        // selected, only rebuilds.
        switch (p[0]) {
            // Keystrokes never rebuild the view.
            case "in" -> { input(t, ch, p, value, c); return false; }
            case "sel" -> {
                // An unknown chapter id still rebuilds but keeps the current selection.
                if (p.length > 1 && d.chapter(p[1]) != null) {
                    t.select(p[1]);
                    t.panel = ChaptersTab.Panel.EDIT;
                    t.focusField = null;
                }
                return true;
            }
            case "add" -> { addChapter(t, c); return true; }
            case "check" -> { c.openTab("check", "all"); return true; }
            // Unparsable values read as 0, and the tab index is held to 0..2.
            case "tab" -> { t.tab = p.length > 1 ? clamp(parse(p[1]), 0, 2) : 0;
                t.panel = ChaptersTab.Panel.EDIT; return true; }
            case "back" -> { t.panel = ChaptersTab.Panel.EDIT; t.rewards.leave(); return true; }
            default -> { }
        }
        if (ch == null) {
            return true;
        }
        return chapterAction(t, ch, p, c);
    }

    /**
     * Returns true to rebuild. Unknown actions return false, and reward actions decide for
     * themselves.
     */
    private static boolean chapterAction(ChaptersTab t, Chapter ch, String[] p, AdminCtx c) {
        AdminDraft d = c.draft();
        String id = ch.getId();
        switch (p[0]) {
            case "left", "right" -> {
                d.moveChapter(id, "left".equals(p[0]) ? -1 : 1);
                c.status(c.t("qadmin.chapters.status.moved", ChaptersTab.shortName(c, id)), Tone.GOLD);
            }
            case "q" -> questAction(t, ch, p, c);
            case "fixchain" -> fixChain(ch, c);
            case "fixorder" -> fixOrder(c);
            case "insert" -> { t.panel = ChaptersTab.Panel.PICK_QUEST; t.pickQuery = ""; }
            case "fact" -> { t.panel = ChaptersTab.Panel.PICK_FACT; t.pickQuery = ""; }
            case "pick" -> pick(t, ch, p, c);
            // Clicking the open language again closes it; clicking another one switches to it.
            case "fold" -> t.langOpen = p.length > 1 && !p[1].equals(t.langOpen) ? p[1] : null;
            case "cat" -> { if (p.length > 1 && ChaptersView.CATEGORIES.contains(p[1])) {
                ch.setCategory(p[1]); } }
            case "auto" -> ch.setAutoChain(!ch.isAutoChain());
            case "hidden" -> ch.setHidden(!ch.isHidden());
            case "mode" -> setMode(t, ch, p.length > 1 ? parse(p[1]) : 0, c);
            case "op" -> writeRule(ch, rule(ch).withEq(p.length > 1 && "eq".equals(p[1])));
            case "val" -> writeRule(ch, rule(ch).withValue(p.length > 1 && "t".equals(p[1])));
            case "req" -> {
                if (p.length > 1 && d.chapter(p[1]) != null && !p[1].equals(id)) {
                    // Builds on effective() so the first toggle turns a pending empty CHAPTERS
                    // pick into a stored rule. A chapter can never require itself.
                    writeRule(ch, effective(t, ch).toggleChapter(p[1]));
                    keepPending(t, ch, UnlockRule.Mode.CHAPTERS);
                    syncInputError(t, id, c);
                }
            }
            case "del" -> {
                // The last remaining chapter cannot be deleted. The delete panel opens with
                // take-over selected.
                if (d.chapters().size() < 2) {
                    c.status(c.t("qadmin.chapters.status.lastChapter"), Tone.WARN);
                } else {
                    t.panel = ChaptersTab.Panel.DELETE;
                    t.delTakeOver = true;
                }
            }
            case "delmode" -> t.delTakeOver = p.length > 1 && "take".equals(p[1]);
            case "delok" -> delete(t, ch, c);
            case "rw" -> { return t.rewards.handle(t, p, ch, c); }
            default -> { return false; }
        }
        return true;
    }

    /** Pane text fields — fire on every keystroke, so work stays silent. The
     *  quest-picker's search box (pickQuery) works without a selected chapter. */
    private static void input(ChaptersTab t, Chapter ch, String[] p, String value, AdminCtx c) {
        // A null value is treated as empty text.
        String v = value == null ? "" : value;
        if (p.length < 2) {
            return;
        }
        // Checked before the chapter test because the picker search must work with no chapter
        // selected.
        if ("pickq".equals(p[1])) {
            t.pickQuery = v;
            return;
        }
        if (ch == null) {
            return;
        }
        AdminDraft d = c.draft();
        switch (p[1]) {
            case "id" -> typeId(t, ch, v.trim(), c);
            case "name" -> {
                d.translations().set(c.language(),
                        AdminDraft.nameKey(Kind.CHAPTER, ch.getId()), v);
                // The id follows the name only while it has never been typed, and a blank name
                // leaves it alone.
                if (t.idFollowsName.contains(ch.getId()) && !v.isBlank()) {
                    String slug = ChapterGraph.slug(v);
                    if (!slug.isEmpty() && !slug.equals(ch.getId())) {
                        // Every id except this chapter's own counts as taken, so uniqueId only has
                        // to avoid the other chapters.
                        Set<String> taken = new HashSet<>();
                        for (Chapter o : d.chapters()) {
                            if (o != ch) {
                                taken.add(o.getId());
                            }
                        }
                        renameNew(t, ch.getId(), ChapterGraph.uniqueId(slug, taken), c, true);
                    }
                }
            }
            case "desc" -> d.translations().set(c.language(),
                    AdminDraft.descriptionKey(Kind.CHAPTER, ch.getId()), v);
            case "lang" -> {
                if (p.length < 4) {
                    return;
                }
                String key = "name".equals(p[2])
                        ? AdminDraft.nameKey(Kind.CHAPTER, ch.getId())
                        : AdminDraft.descriptionKey(Kind.CHAPTER, ch.getId());
                d.translations().set(p[3], key, v);
            }
            case "sets" -> typeFact(t, ch, v.trim(), c);
            case "rw" -> t.rewards.input(t, p, v, ch, c);
            default -> { }
        }
    }

    /** Types a new chapter's ID itself: valid + free applies now; partial
     *  input is kept pending so nothing is dropped while mid-typing. */
    private static void typeId(ChaptersTab t, Chapter ch, String typed, AdminCtx c) {
        AdminDraft d = c.draft();
        // Only never-saved chapters may change id here.
        if (!d.isNew(Kind.CHAPTER, ch.getId())) {
            return;
        }
        t.idFollowsName.remove(ch.getId()); // a typed id wins over the auto-name
        // Typing the current id back clears any pending text.
        if (typed.equals(ch.getId())) {
            t.pendingId = null;
        } else if (AdminDraft.isValidId(typed) && d.isIdFree(Kind.CHAPTER, typed)) {
            t.pendingId = null;
            renameNew(t, ch.getId(), typed, c, false);
        } else {
            t.pendingId = typed; // kept — applied once valid + free
        }
    }

    /** Renames a never-saved chapter's id, carrying over the pending unlock
     *  marker and, while it follows the id, its completion fact and readers. */
    private static void renameNew(ChaptersTab t, String oldId, String newId, AdminCtx c, boolean byName) {
        AdminDraft d = c.draft();
        Outcome o = d.rename(Kind.CHAPTER, oldId, newId, true);
        if (!o.ok()) {
            return;
        }
        // The pending mode and its input error are keyed by id. The old key is cleared and the
        // error re-flagged under the new id; otherwise a stale error would stay on the old one.
        UnlockRule.Mode pending = t.pendingMode.remove(oldId);
        if (pending != null) {
            d.setInputError(inputKey(oldId), null);
            t.pendingMode.put(newId, pending);
            syncInputError(t, newId, c);
        }
        if (byName) {
            t.idFollowsName.remove(oldId);
            t.idFollowsName.add(newId);
        }
        // the chapter's own completion fact follows the id too, and every
        // FACT-mode chapter reading it is rewritten to the new name
        if (t.factFollowsId.remove(oldId)) {
            t.factFollowsId.add(newId);
            Chapter ch = d.chapter(newId);
            if (ch != null) {
                String oldFact = ch.getSetsFact();
                // e.g. new id "forest" gives "forest_completed". The readers found by the old fact
                // are rewritten to it.
                String newFact = newId + "_completed";
                ch.setSetsFact(newFact);
                ChapterGraph.renameFact(ChaptersTab.nodes(d), newId, oldFact, newFact)
                        .forEach((readerId, rule) -> {
                            Chapter r = d.chapter(readerId);
                            if (r != null) {
                                writeRule(r, rule);
                            }
                        });
            }
        }
        t.sel = newId;
        // When the rename came from the name field, the id field keeps showing what it showed
        // before.
        t.idShown = byName ? t.idShown : newId;
    }

    /** Types the chapter's completion FACT itself: any text is stored while
     *  mid-typing, and the FACT-mode readers follow the name once it is valid. */
    private static void typeFact(ChaptersTab t, Chapter ch, String typed, AdminCtx c) {
        AdminDraft d = c.draft();
        String old = ch.getSetsFact();
        t.factFollowsId.remove(ch.getId());
        // Readers are looked up once, by the fact as it was when typing began for this chapter,
        // and reused for every later keystroke. After the first keystroke the old fact no longer
        // matches them.
        if (t.factPull == null || !ch.getId().equals(t.factPullOf)) {
            t.factPull = old == null || old.isBlank() ? List.of()
                    : ChapterGraph.factReaders(ChaptersTab.nodes(d), old, ch.getId());
            t.factPullOf = ch.getId();
        }
        // Empty text stores no fact (null). Invalid text is still stored so nothing typed is lost.
        ch.setSetsFact(typed.isEmpty() ? null : typed);
        if (!UnlockRule.validFactName(typed)) {
            return; // readers catch up once the name is valid again
        }
        for (String readerId : t.factPull) {
            Chapter r = d.chapter(readerId);
            if (r == null) {
                continue;
            }
            UnlockRule rule = rule(r);
            // Readers that have switched away from FACT mode are left alone.
            if (rule.mode() == UnlockRule.Mode.FACT) {
                writeRule(r, rule.withFact(typed));
            }
        }
    }

    /** New chapter: id suggested from the default display name, unlocked by
     *  the last chapter's completion fact, and selected. */
    private static void addChapter(ChaptersTab t, AdminCtx c) {
        AdminDraft d = c.draft();
        List<Chapter> all = d.chapters();
        Chapter last = all.isEmpty() ? null : all.get(all.size() - 1);
        String name = c.t("qadmin.chapters.new.name");
        String id = d.suggestId(Kind.CHAPTER, name, "");
        // When the suggested id is unusable, fall back to new_chapter made unique against every
        // existing id.
        if (!AdminDraft.isValidId(id) || !d.isIdFree(Kind.CHAPTER, id)) {
            Set<String> taken = new HashSet<>();
            for (Chapter o : all) {
                taken.add(o.getId());
            }
            id = ChapterGraph.uniqueId("new_chapter", taken);
        }
        Outcome o = d.createChapter(id, name, c.language());
        if (!o.ok()) {
            c.status(c.t(o.key(), o.args()), Tone.BAD);
            return;
        }
        Chapter ch = d.chapter(id);
        if (ch != null) {
            if (last != null) {
                // The very first chapter gets no unlock rule. Later ones are unlocked by the
                // previous last chapter's completion fact.
                writeRule(ch, UnlockRule.afterFact(ChapterGraph.completionFact(ChaptersTab.node(last))));
            }
            ch.setSetsFact(id + "_completed");
        }
        t.idFollowsName.add(id); // the id follows the name until typed
        t.factFollowsId.add(id); // the fact follows the id until typed
        t.select(id);
        t.tab = 0;
        t.panel = ChaptersTab.Panel.EDIT;
        c.status(last != null
                ? c.t("qadmin.chapters.status.created", ChaptersTab.shortName(c, last.getId()))
                : c.t("qadmin.chapters.status.createdFirst"), Tone.GOLD);
    }

    /** Removes the chapter; dependents get their rerouted unlock rules, which
     *  are restored if the delete fails. */
    private static void delete(ChaptersTab t, Chapter ch, AdminCtx c) {
        AdminDraft d = c.draft();
        String id = ch.getId();
        String name = ChaptersTab.shortName(c, id);
        List<ChapterGraph.Node> nodes = ChaptersTab.nodes(d);
        // The reroute and the index are computed before the delete, while the chapter is still in
        // the graph.
        Map<String, UnlockRule> next = ChapterGraph.afterDelete(nodes, id, t.delTakeOver);
        int idx = ChapterGraph.indexOf(nodes, id);
        Map<String, UnlockRule> before = new LinkedHashMap<>();
        // Old rules are kept so a failed delete can put every dependent back.
        next.forEach((depId, rule) -> {
            Chapter dep = d.chapter(depId);
            if (dep == null) {
                return; // not in the draft: nothing to reroute
            }
            before.put(depId, rule(dep));
            writeRule(dep, rule);
        });
        Outcome o = d.delete(Kind.CHAPTER, id, false);
        if (!o.ok()) {
            before.forEach((depId, rule) -> {
                Chapter dep = d.chapter(depId);
                if (dep != null) {
                    writeRule(dep, rule);
                }
            });
            c.status(c.t(o.key(), o.args()), Tone.BAD);
            return;
        }
        t.pendingMode.remove(id);
        d.setInputError(inputKey(id), null);
        d.markEdited();
        List<Chapter> rest = d.chapters();
        if (!rest.isEmpty()) {
            // Select what now sits at the deleted position, or the new last chapter. Deleting
            // index 2 of 3 selects index 1; an index of -1 selects the first.
            t.select(rest.get(Math.min(Math.max(0, idx), rest.size() - 1)).getId());
        }
        t.panel = ChaptersTab.Panel.EDIT;
        t.tab = 0;
        c.status(c.t("qadmin.chapters.status.deleted", name), Tone.GOLD);
    }

    // ---- the drafted unlock rule ⇄ stored condition ----

    /** The chapter's drafted rule, read back from its stored condition. */
    static UnlockRule rule(Chapter ch) {
        return UnlockRule.parse(ch.getUnlockCondition(), ch.getRequiredChapters());
    }

    /** Writes the rule onto the chapter. The stored values only change on a
     *  real difference; a null condition with nothing stored stays untouched. */
    static void writeRule(Chapter ch, UnlockRule rule) {
        String cond = rule.toCondition();
        String old = ch.getUnlockCondition();
        boolean oldBlank = old == null || old.isBlank();
        // A null condition never overwrites a blank one, so "" does not turn into null. Only a
        // real difference is written.
        if ((cond != null || !oldBlank) && !Objects.equals(cond, old)) {
            ch.setUnlockCondition(cond);
        }
        List<String> req = rule.toRequiredChapters();
        if (!req.equals(ch.getRequiredChapters())) {
            // Stores a fresh list rather than the one the rule handed out.
            ch.setRequiredChapters(new ArrayList<>(req));
        }
    }

    /** Switches the unlock mode; CUSTOM resets to a clean start, FACT/CHAPTERS
     *  seed a default off the previous chapter. An empty pick stays pending
     *  and is flagged as an input error. */
    private static void setMode(ChaptersTab t, Chapter ch, int mode, AdminCtx c) {
        AdminDraft d = c.draft();
        List<ChapterGraph.Node> nodes = ChaptersTab.nodes(d);
        int i = ChapterGraph.indexOf(nodes, ch.getId());
        // The first chapter has no predecessor, so FACT/CHAPTERS get nothing to seed from.
        ChapterGraph.Node prev = i > 0 ? nodes.get(i - 1) : null;
        // Any value other than 1 or 2, including an unparsable one read as 0, means NONE.
        UnlockRule.Mode m = switch (mode) {
            case 1 -> UnlockRule.Mode.CHAPTERS;
            case 2 -> UnlockRule.Mode.FACT;
            default -> UnlockRule.Mode.NONE;
        };
        UnlockRule r = rule(ch);
        // A CUSTOM condition is dropped rather than carried into the new mode.
        if (r.mode() == UnlockRule.Mode.CUSTOM) {
            r = UnlockRule.none();
        }
        writeRule(ch, r.withMode(m,
                prev != null ? ChapterGraph.completionFact(prev) : null,
                prev != null ? prev.id() : null));
        keepPending(t, ch, m);
        syncInputError(t, ch.getId(), c);
    }

    /** Remembers an empty pick until a value arrives; any real rule replaces it. */
    private static void keepPending(ChaptersTab t, Chapter ch, UnlockRule.Mode wanted) {
        // Pending only while a non-NONE mode is wanted but the stored rule still reads as NONE,
        // i.e. the pick is empty.
        if (wanted != UnlockRule.Mode.NONE && rule(ch).mode() == UnlockRule.Mode.NONE) {
            t.pendingMode.put(ch.getId(), wanted);
        } else {
            t.pendingMode.remove(ch.getId());
        }
    }

    /** The key under which {@link #syncInputError} draft-flags a chapter. */
    static String inputKey(String chapterId) {
        // e.g. chapter "forest" gives "chapters:forest:unlock".
        return "chapters:" + chapterId + ":unlock";
    }

    /** Flags a pending empty unlock rule as an input error on the draft, or
     *  clears the flag. Never touches the stored rule. */
    static void syncInputError(ChaptersTab t, String chapterId, AdminCtx c) {
        UnlockRule.Mode pending = t.pendingMode.get(chapterId);
        AdminDraft d = c.draft();
        if (pending == UnlockRule.Mode.FACT) {
            d.setInputError(inputKey(chapterId), new Issue(Severity.ERROR,
                    "qadmin.chapters.input.factMissing",
                    new Object[] {ChaptersTab.shortName(c, chapterId)},
                    JumpTarget.chapter(chapterId, "unlock"), true));
        } else if (pending == UnlockRule.Mode.CHAPTERS) {
            d.setInputError(inputKey(chapterId), new Issue(Severity.ERROR,
                    "qadmin.chapters.input.chapterMissing",
                    new Object[] {ChaptersTab.shortName(c, chapterId)},
                    JumpTarget.chapter(chapterId, "requiredChapters"), true));
        } else {
            d.setInputError(inputKey(chapterId), null);
        }
    }

    /** The rule the panel actually shows: the stored one when there is any,
     *  else the pending empty instance of the picked mode. Toggling just
     *  builds on it — the first toggle drafts it. */
    static UnlockRule effective(ChaptersTab t, Chapter ch) {
        UnlockRule stored = rule(ch);
        if (stored.mode() != UnlockRule.Mode.NONE) {
            return stored;
        }
        UnlockRule.Mode pending = t.pendingMode.get(ch.getId());
        if (pending == UnlockRule.Mode.FACT) {
            // These are display placeholders only; nothing is written until a toggle or pick
            // drafts them.
            return UnlockRule.afterFact("");
        }
        if (pending == UnlockRule.Mode.CHAPTERS) {
            return UnlockRule.afterChapters(List.of());
        }
        return stored;
    }

    /** The mechanical chapter-order fix for every chapter; the fixed rules
     *  are drafted onto the chapters. */
    private static void fixOrder(AdminCtx c) {
        AdminDraft d = c.draft();
        Map<String, UnlockRule> fix = ChapterGraph.fixOrder(ChaptersTab.nodes(d));
        fix.forEach((id, rule) -> {
            Chapter ch = d.chapter(id);
            if (ch != null) {
                writeRule(ch, rule);
            }
        });
        c.status(c.t("qadmin.chapters.status.fixedOrder", fix.size()), Tone.GOLD);
    }

    // ---- quest linking — the chain, drafted across quest prerequisites ----

    /** Quest row actions: move up/down in the chapter, remove it from the
     *  chapter, or open it in the editor. */
    private static void questAction(ChaptersTab t, Chapter ch, String[] p, AdminCtx c) {
        if (p.length < 3) {
            return;
        }
        AdminDraft d = c.draft();
        String q = p[2];
        switch (p[1]) {
            case "up" -> { d.moveQuestInChapter(ch.getId(), q, -1); t.hlQuest = q; }
            case "down" -> { d.moveQuestInChapter(ch.getId(), q, 1); t.hlQuest = q; }
            case "rm" -> {
                d.setQuestChapter(q, null, -1);
                c.status(c.t("qadmin.chapters.status.questOut", questName(c, q)), Tone.GOLD);
                // A removed quest must not stay highlighted.
                if (q.equals(t.hlQuest)) {
                    t.hlQuest = null;
                }
            }
            case "edit" -> c.openTab("editor", q);
            default -> { }
        }
    }

    /** The wrong-chain fix: every late quest keeps only its chain-compatible
     *  prerequisites, rerouted to the direct chain neighbor — drafted onto
     *  the existing quests. */
    private static void fixChain(Chapter ch, AdminCtx c) {
        AdminDraft d = c.draft();
        // Computed from the chapter's current quest order against the draft's prerequisites.
        Map<String, List<String>> fix = ChainModel.fixLate(ch.getQuests(), q -> prerequisites(d, q));
        fix.forEach((questId, pre) -> {
            QuestDefinition q = d.quest(questId);
            if (q == null) {
                return;
            }
            Prerequisites p = q.getPrerequisites();
            if (p == null) {
                // A quest without a prerequisites object gets one so the new list has a place to
                // live.
                p = new Prerequisites();
                q.setPrerequisites(p);
            }
            // Stores a fresh copy of the computed list.
            p.setQuests(new ArrayList<>(pre));
        });
        c.status(c.t("qadmin.chapters.status.fixedChain", fix.size()), Tone.GOLD);
    }

    /** A quest's prerequisite quests; missing ones read as an empty list. */
    static List<String> prerequisites(AdminDraft d, String questId) {
        QuestDefinition q = d.quest(questId);
        Prerequisites p = q != null ? q.getPrerequisites() : null;
        // A missing quest, prerequisites object or quest list all read as an empty list. Otherwise
        // the stored list itself is returned.
        return p != null && p.getQuests() != null ? p.getQuests() : List.of();
    }

    /** Picker results — "q:id" places the quest, "f:fact" picks the unlock fact.
     *  Reward type/lootbag/achievement results are routed to the rewards half. */
    private static void pick(ChaptersTab t, Chapter ch, String[] p, AdminCtx c) {
        if (p.length < 3) {
            return;
        }
        AdminDraft d = c.draft();
        if ("q".equals(p[1])) {
            // Read before the move so the status can name the chapter the quest came from.
            String from = d.chapterOf(p[2]);
            Outcome o = d.setQuestChapter(p[2], ch.getId(), -1);
            if (!o.ok()) {
                c.status(c.t(o.key(), o.args()), Tone.BAD);
                return;
            }
            t.hlQuest = p[2];
            t.panel = ChaptersTab.Panel.EDIT;
            // A quest that had no chapter, or was already in this one, reports as a plain insert.
            c.status(from != null && !from.equals(ch.getId())
                    ? c.t("qadmin.chapters.status.questMoved", questName(c, p[2]), ChaptersTab.shortName(c, from))
                    : c.t("qadmin.chapters.status.questIn", questName(c, p[2])), Tone.GOLD);
        } else if ("t".equals(p[1])) {
            t.rewards.pickType(t, ch, p[2], c);
        } else if ("l".equals(p[1])) {
            t.rewards.pickLootbag(t, ch, p[2], c);
        } else if ("a".equals(p[1])) {
            t.rewards.pickAchievement(t, ch, p[2], c);
        } else if ("f".equals(p[1])) {
            if (!UnlockRule.validFactName(p[2])) {
                return; // invalid fact names are ignored
            }
            writeRule(ch, UnlockRule.afterFact(p[2]));
            // Clears the pending FACT mode once the written rule reads back as more than NONE.
            keepPending(t, ch, UnlockRule.Mode.FACT);
            syncInputError(t, ch.getId(), c);
            t.panel = ChaptersTab.Panel.EDIT;
            t.tab = 1;
            c.status(c.t("qadmin.chapters.status.factPicked", p[2]), Tone.GOLD);
        }
    }

    /** A quest's current display name, via the draft's translations. */
    static String questName(AdminCtx c, String questId) {
        return c.draft().displayName(Kind.QUEST, questId, c.language());
    }

    private static int parse(String s) {
        // Any unparsable text, null included, reads as 0.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        // e.g. clamp(5, 0, 2) = 2 and clamp(-1, 0, 2) = 0.
        return Math.max(lo, Math.min(hi, v));
    }
}
