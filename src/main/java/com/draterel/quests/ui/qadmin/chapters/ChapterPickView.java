/*
 * Renders two panels of the admin chapters tab: a searchable picker whose rows come from one of
 * five sources chosen by t.panel (quests, reward types, lootbags, achievements or facts), and a
 * confirmation that lists what deleting a chapter touches. Both panels first build a list of plain
 * row records. They then compare a signature of those rows with the one kept in t.shown, and clear
 * and re-append the row templates only when it differs. Every row's fields are then written by
 * index on each call. Clicks are bound as string action ids such as "chapters:pick:q:<id>", which
 * other code handles.
 */
package com.draterel.quests.ui.qadmin.chapters;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.lootbag.LootbagDefinition;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.FactInfo;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.References;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.Reward;
import com.draterel.quests.ui.book.Items;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;
import com.draterel.quests.ui.qadmin.editor.Achievements;
import com.draterel.quests.ui.qadmin.editor.model.RewardTypes;
import com.draterel.quests.ui.qadmin.rewards.RewardEdits;
import com.draterel.quests.ui.qadmin.rewards.RewardLookups;
import com.draterel.quests.util.Quotes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The shared picker and the delete confirmation.
 */
final class ChapterPickView {

    /**
     * Each picker row template holds both a header part and an item part; line() shows one and
     * hides the other.
     */
    private static final String PICK_DOC = "Pages/QuestAdmin/QaChaptersPickRow.ui";
    private static final String USE_DOC = "Pages/QuestAdmin/QaChaptersUseRow.ui";

    /**
     * A row of the picker: header rows use only text, muted switches the name to the dim colour,
     * and disabled rows are drawn but get no click binding.
     */
    private record Line(boolean head, String text, String id, String sub, String icon, boolean mono,
                        String chip, boolean selected, boolean disabled, String action, boolean muted) {
        /**
         * Leaves muted false; only typeLines passes muted explicitly.
         */
        Line(boolean head, String text, String id, String sub, String icon, boolean mono,
             String chip, boolean selected, boolean disabled, String action) {
            this(head, text, id, sub, icon, mono, chip, selected, disabled, action, false);
        }

        static Line head(String text) {
            return new Line(true, text, null, null, null, false, null, false, false, null);
        }
    }

    /**
     * One row of the delete panel: dot selects which of three dot nodes ("ok", "warn" or "muted")
     * is visible, and choice shows the take-over/clear pills.
     */
    private record Use(String dot, String head, String text, boolean choice) {}

    private ChapterPickView() {}

    /**
     * Writes the query field's value only when push is true, so on other redraws the field keeps
     * its current text.
     */
    static void picker(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev,
                       AdminCtx c, boolean push) {
        // A null query becomes empty, which turns off filtering in every source below.
        String q = t.pickQuery == null ? "" : t.pickQuery.trim().toLowerCase(Locale.ROOT);
        // k is the key segment for the title, subtitle, placeholder and footer texts; any panel
        // not listed falls to "fact", matching the default row source.
        String k = switch (t.panel) {
            case PICK_QUEST -> "quest";
            case PICK_RTYPE -> "rtype";
            case PICK_LOOTBAG -> "lootbag";
            case PICK_ACH -> "ach";
            default -> "fact";
        };
        List<Line> lines = switch (t.panel) {
            case PICK_QUEST -> questLines(c, ch, q);
            case PICK_RTYPE -> typeLines(t, c, ch, q);
            case PICK_LOOTBAG -> lootbagLines(t, ch, q);
            case PICK_ACH -> achLines(t, c, ch, q);
            default -> factLines(c, ch, q);
        };

        String p = "qadmin.chapters.pick." + k;
        ui.set("#ChPickTitle.Text", c.t(p + ".title"));
        ui.set("#ChPickSub.Text", c.t(p + ".sub", ChaptersTab.shortName(c, ch.getId())));
        QaUi.pill(ui, "#ChPickBack", c.t("qadmin.chapters.back"), false);
        Bind.click(ev, "#ChPickBack", "chapters:back");
        if (push) {
            ui.set("#ChPickQ.Value", t.pickQuery == null ? "" : t.pickQuery);
        }
        ui.set("#ChPickQ.PlaceholderText", c.t(p + ".ph"));
        Bind.input(ev, "#ChPickQ", "chapters:in:pickq");

        // The signature holds only the header/item flag, text and id, so a change in sub, chip or
        // selection alone reuses the existing rows. Header texts carry counts, so a new count
        // forces a rebuild.
        List<String> sig = new ArrayList<>();
        for (Line l : lines) {
            sig.add((l.head() ? "h:" : "e:") + l.text() + "|" + l.id());
        }
        if (!Objects.equals(t.shown.pick, sig)) {
            ui.clear("#ChPickList");
            for (int i = 0; i < lines.size(); i++) {
                ui.append("#ChPickList", PICK_DOC);
            }
            t.shown.pick = sig;
        }
        // Runs on every call because reused rows still need their fields refreshed.
        for (int i = 0; i < lines.size(); i++) {
            line(ui, ev, "#ChPickList[" + i + "]", lines.get(i));
        }
        // True when no item rows exist, even if there are headers: questLines always adds its
        // "free" header, so a query matching nothing yields one header and none is true.
        boolean none = lines.stream().noneMatch(l -> !l.head());
        ui.set("#ChPickNone.Visible", none);
        if (none) {
            // A non-empty q implies pickQuery is non-null, so the trim here cannot hit null.
            ui.set("#ChPickNone.Text", q.isEmpty() ? c.t("qadmin.chapters.pick.empty")
                    : c.t("qadmin.chapters.pick.none", t.pickQuery.trim()));
        }
        ui.set("#ChPickFoot.Text", c.t(p + ".foot"));
    }

    /**
     * r is the selector of one appended row; mono rows show the KMono node instead of KName and
     * keep their own colour.
     */
    private static void line(UICommandBuilder ui, UIEventBuilder ev, String r, Line l) {
        ui.set(r + " #KHead.Visible", l.head());
        ui.set(r + " #KItem.Visible", !l.head());
        if (l.head()) {
            ui.set(r + " #KHeadLabel.Text", l.text());
            return;
        }
        ui.set(r + " #KName.Visible", !l.mono());
        ui.set(r + " #KMono.Visible", l.mono());
        ui.set(r + (l.mono() ? " #KMono.Text" : " #KName.Text"), l.text());
        if (!l.mono()) {
            ui.set(r + " #KName.Style.TextColor", l.muted() ? "#938f86ff" : "#eef0f4ff");
        }
        ui.set(r + " #KSub.Text", l.sub() != null ? l.sub() : "");
        ui.set(r + " #KIconBox.Visible", l.icon() != null);
        if (l.icon() != null) {
            Ui.icon(ui, r + " #KIcon", l.icon());
        }
        ui.set(r + " #KChip.Visible", l.chip() != null);
        if (l.chip() != null) {
            ui.set(r + " #KChipLabel.Text", l.chip());
        }
        ui.set(r + " #KSel.Visible", l.selected());
        ui.set(r + " #KDim.Visible", l.disabled());
        // A disabled row or a row without an action stays visible but clickable nothing.
        if (l.action() != null && !l.disabled()) {
            Bind.click(ev, r + " #KBtn", l.action());
        }
    }

    /**
     * Skips daily and weekly quests and those already in ch. It splits the rest into quests in no
     * chapter and quests in another chapter, which carry a move chip. The free header is always
     * added, even with zero entries; the others header appears only when some quest sits
     * elsewhere.
     */
    private static List<Line> questLines(AdminCtx c, Chapter ch, String q) {
        AdminDraft d = c.draft();
        List<Line> free = new ArrayList<>();
        List<Line> moved = new ArrayList<>();
        for (QuestDefinition def : d.quests()) {
            String type = def.getType();
            if ("daily".equals(type) || "weekly".equals(type)) {
                continue;
            }
            if (ch.getQuests().contains(def.getId())) {
                continue;
            }
            String name = ChapterActions.questName(c, def.getId());
            // The query is matched against name and id joined by a space, so typing either part
            // finds the quest.
            if (!q.isEmpty() && !(name + " " + def.getId()).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            String in = d.chapterOf(def.getId());
            String icon = QuestFacts.questIcon(def);
            String action = "chapters:pick:q:" + def.getId();
            if (in == null) {
                String kind = c.t("side".equals(type) ? "qadmin.chapters.pick.kind.side"
                        : "qadmin.chapters.pick.kind.story");
                free.add(new Line(false, name, def.getId(),
                        kind + " · " + ChaptersView.questSub(c, def), icon, false, null, false, false, action));
            } else {
                moved.add(new Line(false, name, def.getId(),
                        c.t("qadmin.chapters.pick.in", ChaptersTab.shortName(c, in)), icon,
                        false, c.t("qadmin.chapters.pick.move"), false, false, action));
            }
        }
        List<Line> out = new ArrayList<>();
        out.add(Line.head(c.t("qadmin.chapters.pick.free", free.size())));
        out.addAll(free);
        if (!moved.isEmpty()) {
            out.add(Line.head(c.t("qadmin.chapters.pick.others", moved.size())));
            out.addAll(moved);
        }
        return out;
    }

    /**
     * current is the type of the reward at t.rewards.slot. A slot out of range, such as -1, gives
     * null, and then no row is marked selected.
     */
    private static List<Line> typeLines(ChaptersTab t, AdminCtx c, Chapter ch, String q) {
        List<Reward> rewards = ch.getRewards();
        String current = t.rewards.slot >= 0 && t.rewards.slot < rewards.size()
                ? rewards.get(t.rewards.slot).getType() : null;
        List<Line> out = new ArrayList<>();
        for (RewardTypes.Type rt : RewardTypes.all()) {
            String id = rt.id();
            String name = c.t("qadmin.editor.rw.type." + id);
            String sub = c.t("qadmin.editor.rw.desc." + id);
            // Filtering uses the normal description, before it is replaced below, so the no-plugin
            // and lock notes are not searchable.
            if (!q.isEmpty() && !(name + " " + id + " " + sub).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            // An XP type whose plugin lookup fails is muted and noted but still clickable. The
            // command type without console permission is disabled. When both apply, the lock chip
            // and lock note win.
            boolean missing = rt.isXp() && !RewardLookups.xpPlugin(id);
            boolean locked = "command".equals(id) && !c.mayConsole();
            String chip = locked ? c.t("qadmin.editor.rw.chip_locked")
                    : missing ? c.t("qadmin.editor.rw.chip_no_plugin") : null;
            if (missing) {
                sub = c.t("qadmin.editor.rw.desc_no_plugin", rt.plugin());
            }
            if (locked) {
                sub = c.t("qadmin.editor.rw.lock_note");
            }
            out.add(new Line(false, name, id, sub, null, false, chip, id.equals(current),
                    locked, "chapters:pick:t:" + id, missing));
        }
        return out;
    }

    /**
     * Lootbags are sorted by display name ignoring case. Each sub reads "rarity · key", so the
     * query can match name, rarity or key.
     */
    private static List<Line> lootbagLines(ChaptersTab t, Chapter ch, String q) {
        List<Reward> rewards = ch.getRewards();
        String current = t.rewards.slot >= 0 && t.rewards.slot < rewards.size()
                ? rewards.get(t.rewards.slot).getLootbagId() : null;
        List<Map.Entry<String, LootbagDefinition>> all = new ArrayList<>(RewardLookups.lootbags().entrySet());
        all.sort((a, b) -> a.getValue().getName().compareToIgnoreCase(b.getValue().getName()));
        List<Line> out = new ArrayList<>();
        for (Map.Entry<String, LootbagDefinition> e : all) {
            LootbagDefinition def = e.getValue();
            String sub = def.getRarity() + " · " + e.getKey();
            if (!q.isEmpty() && !(def.getName() + " " + sub).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(new Line(false, def.getName(), e.getKey(), sub, def.getIcon(), false, null,
                    e.getKey().equals(current), false, "chapters:pick:l:" + e.getKey()));
        }
        return out;
    }

    private static List<Line> achLines(ChaptersTab t, AdminCtx c, Chapter ch, String q) {
        List<Reward> rewards = ch.getRewards();
        // The selection compares against the value stored in the current slot's reward; every row
        // uses the same scroll icon.
        String current = t.rewards.slot >= 0 && t.rewards.slot < rewards.size()
                ? RewardEdits.valueOf(rewards.get(t.rewards.slot)) : null;
        List<Line> out = new ArrayList<>();
        for (String id : Achievements.ids(c)) {
            String name = RewardLookups.achievementName(c, id);
            if (!q.isEmpty() && !(name + " " + id).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(new Line(false, name, id, id, Items.valid("Deco_Scroll"), false, null,
                    id.equals(current), false, "chapters:pick:a:" + id));
        }
        return out;
    }

    /**
     * Collects fact names in first-seen order. For each chapter it adds its sets-fact, when the
     * name is valid, then its automatic completion fact. Known facts then add any setters not
     * already listed. Sources are tagged "chapter:<id>" or "chapter-complete:<id>" and later
     * turned into labels.
     */
    private static List<Line> factLines(AdminCtx c, Chapter ch, String q) {
        AdminDraft d = c.draft();
        UnlockRule current = ChapterActions.rule(ch);
        Map<String, List<String>> facts = new LinkedHashMap<>();
        for (Chapter o : d.chapters()) {
            if (o.getSetsFact() != null && UnlockRule.validFactName(o.getSetsFact())) {
                facts.computeIfAbsent(o.getSetsFact(), k -> new ArrayList<>()).add("chapter:" + o.getId());
            }
            // The automatic fact is added without the validFactName check that the other two
            // sources apply.
            facts.computeIfAbsent(ChapterGraph.autoFact(o.getId()), k -> new ArrayList<>())
                    .add("chapter-complete:" + o.getId());
        }
        for (FactInfo f : d.knownFacts()) {
            if (!UnlockRule.validFactName(f.name())) {
                continue;
            }
            // A known fact with an empty setBy still gets an entry; with no sources at all, its
            // sub becomes the read-only text.
            List<String> src = facts.computeIfAbsent(f.name(), k -> new ArrayList<>());
            for (String s : f.setBy()) {
                if (!src.contains(s)) {
                    src.add(s);
                }
            }
        }
        List<Line> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : facts.entrySet()) {
            String name = e.getKey();
            List<String> by = new ArrayList<>();
            boolean own = false;
            for (String s : e.getValue()) {
                by.add(ChapterEditorView.source(c, s));
                // own is true when this chapter sets the fact itself; such rows are disabled, so
                // they cannot be picked as its unlock fact.
                own |= s.equals("chapter:" + ch.getId()) || s.equals("chapter-complete:" + ch.getId());
            }
            String sub = by.isEmpty() ? c.t("qadmin.chapters.pick.fact.readOnly")
                    : c.t("qadmin.chapters.pick.fact.setBy", String.join(", ", by));
            if (own) {
                sub = sub + " " + c.t("qadmin.chapters.pick.fact.own");
            }
            // Filtering happens after the sub is built, so a query can match setter labels or the
            // own note.
            if (!q.isEmpty() && !(name + " " + sub).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            // Marked selected only when the chapter's rule is in FACT mode and names this fact.
            out.add(new Line(false, name, name, sub, null, true, null,
                    current.mode() == UnlockRule.Mode.FACT && name.equals(current.fact()),
                    own, "chapters:pick:f:" + name));
        }
        return out;
    }

    /**
     * Adds Use rows in a fixed order: quest chain; readers, if any; the "ok" row only when there
     * are neither readers nor outside references; outside references, if any; texts; players.
     */
    static void delete(ChaptersTab t, Chapter ch, UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        AdminDraft d = c.draft();
        String id = ch.getId();
        List<ChapterGraph.Node> nodes = ChaptersTab.nodes(d);
        ChapterGraph.Node me = ChapterGraph.find(nodes, id);

        ui.set("#ChDelTitle.Text", c.t("qadmin.chapters.del.title", ChaptersTab.name(c, id)));
        ui.set("#ChDelSub.Text", c.t("qadmin.chapters.del.sub"));

        List<Use> uses = new ArrayList<>();

        List<String> quests = ch.getQuests();
        if (quests.isEmpty()) {
            uses.add(new Use("muted", c.t("qadmin.chapters.del.chain", 0),
                    c.t("qadmin.chapters.del.chain.empty"), false));
        } else {
            List<String> names = new ArrayList<>();
            // Names at most the first three quests and appends an ellipsis when there are more;
            // for example, five quests give "A, B, C …".
            for (int i = 0; i < Math.min(3, quests.size()); i++) {
                names.add(ChapterActions.questName(c, quests.get(i)));
            }
            String list = String.join(", ", names) + (quests.size() > 3 ? " …" : "");
            uses.add(new Use("muted", c.t("qadmin.chapters.del.chain", quests.size()),
                    c.t("qadmin.chapters.del.chain.keep", list), false));
        }

        // Chapters in the graph that read this one; their row is the only one with choice set.
        List<String> readers = ChapterGraph.readers(nodes, id);
        if (!readers.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String r : readers) {
                names.add(Quotes.of(ChaptersTab.shortName(c, r)));
            }
            uses.add(new Use("warn", c.t("qadmin.chapters.del.readers", String.join(", ", names)),
                    c.t("qadmin.chapters.del.readers.text", ChapterGraph.completionFact(me)), true));
        }

        References refs = d.references(Kind.CHAPTER, id);
        List<String> outside = new ArrayList<>();
        // Counts dialog references and fact reads whose owner is not a chapter, labelling each by
        // owner id, or by detail when there is no owner id.
        for (References.Ref r : refs.refs()) {
            if (r.type() == References.Type.CORE_DIALOG
                    || (r.type() == References.Type.FACT_READ && r.ownerKind() != Kind.CHAPTER)) {
                outside.add(r.ownerId() != null ? r.ownerId() : r.detail());
            }
        }
        if (readers.isEmpty() && outside.isEmpty()) {
            uses.add(new Use("ok", c.t("qadmin.chapters.del.noReaders"),
                    c.t("qadmin.chapters.del.noReaders.text"), false));
        }
        if (!outside.isEmpty()) {
            String list = String.join(", ", outside.subList(0, Math.min(3, outside.size())))
                    + (outside.size() > 3 ? " …" : "");
            uses.add(new Use("warn", c.t("qadmin.chapters.del.outside", outside.size()),
                    c.t("qadmin.chapters.del.outside.text", list), false));
        }

        uses.add(new Use("muted", c.t("qadmin.chapters.del.texts"),
                c.t("qadmin.chapters.del.texts.text"), false));

        // With zero completions, the row shows the generic text instead of a count.
        int done = refs.players().completed();
        uses.add(new Use("muted", c.t("qadmin.chapters.del.players"),
                done > 0 ? c.t("qadmin.chapters.del.players.count", done)
                        : c.t("qadmin.chapters.del.players.text"), false));

        // The signature uses head texts only; several include counts, so a changed count also
        // rebuilds the list.
        List<String> sig = new ArrayList<>();
        for (Use u : uses) {
            sig.add(u.head());
        }
        if (!Objects.equals(t.shown.uses, sig)) {
            ui.clear("#ChUseList");
            for (int i = 0; i < uses.size(); i++) {
                ui.append("#ChUseList", USE_DOC);
            }
            t.shown.uses = sig;
        }

        // Label of the take-over pill: the "free" text when this chapter's unlock mode is NONE,
        // otherwise a short form of its unlock rule.
        String take = me.unlock().mode() == UnlockRule.Mode.NONE
                ? c.t("qadmin.chapters.del.take.free")
                : c.t("qadmin.chapters.del.take", ChaptersView.unlockShort(c, nodes, me));
        for (int i = 0; i < uses.size(); i++) {
            Use u = uses.get(i);
            String r = "#ChUseList[" + i + "]";
            ui.set(r + " #UDotOk.Visible", "ok".equals(u.dot()));
            ui.set(r + " #UDotWarn.Visible", "warn".equals(u.dot()));
            ui.set(r + " #UDotMuted.Visible", "muted".equals(u.dot()));
            ui.set(r + " #UHead.Text", u.head());
            ui.set(r + " #UText.Text", u.text());
            ui.set(r + " #UChoices.Visible", u.choice());
            if (u.choice()) {
                // The two pills mirror t.delTakeOver, so exactly one of them is highlighted.
                QaUi.pill(ui, r + " #UC0", take, t.delTakeOver);
                QaUi.pill(ui, r + " #UC1", c.t("qadmin.chapters.del.clear"), !t.delTakeOver);
                Bind.click(ev, r + " #UC0", "chapters:delmode:take");
                Bind.click(ev, r + " #UC1", "chapters:delmode:clear");
            }
        }

        ui.set("#ChDelNote.Text", c.t("qadmin.chapters.del.note"));
        ui.set("#ChDelCancelLabel.Text", c.t("qadmin.chapters.cancel"));
        ui.set("#ChDelOk.Text", c.t("qadmin.chapters.del.ok"));
        // Cancel sends the same action as the picker's back button.
        Bind.click(ev, "#ChDelCancel", "chapters:back");
        Bind.click(ev, "#ChDelOk", "chapters:delok");
    }
}
