/*
 * Turns an AdminDraft into UI commands and event bindings for the pool-administration screen.
 * render drives, in order, the summary header, the daily and weekly columns, the list of families
 * missing from each pool, and a seeded rotation preview. Each part writes selector values through
 * UICommandBuilder and binds clicks or inputs to "pools:" event strings through Bind. State is
 * shared with PoolsTab: its shown signatures decide when row lists are rebuilt, askClear picks
 * which column shows the clear confirmation, focus highlights a row, and seed drives the preview.
 */
package com.draterel.quests.ui.qadmin.pools;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.admin.AdminDraft;
import com.draterel.quests.admin.Issue;
import com.draterel.quests.admin.Kind;
import com.draterel.quests.admin.PoolDraft;
import com.draterel.quests.admin.Severity;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.localization.QuestLocalization;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Renders the Pools tab: the two fixed column editors (daily, weekly), the
 * "not in a pool" side column, the rotation preview.
 */
final class PoolsView {

    /** Tier colors, indexed by tier position. */
    static final String[] TIER_COLORS = {
        "#9aa3b5ff", "#3a9bf0ff", "#a66bf5ff", "#f0b13cff"
    };

    /**
     * Fixed count of tier slots (#PoT0–3, #Th0–3, #W0–3), matching the four TIER_COLORS entries;
     * loops stop here, so any configured tier past the fourth gets no header or cell.
     */
    private static final int MAX_TIERS = 4;
    /**
     * Fixed preview rows per rotation column; picks beyond this are folded into the last row as a
     * "more" count.
     */
    private static final int ROT_ROWS = 6;
    /**
     * UI documents appended once per row when a pool list or the out-of-pool list is rebuilt.
     */
    private static final String ROW_DOC = "Pages/QuestAdmin/QaPoolsRow.ui";
    private static final String OUT_DOC = "Pages/QuestAdmin/QaPoolsOutRow.ui";

    /**
     * The row signature each list was last built for. A list's elements are
     * rebuilt only when this signature changes, i.e. when the families
     * themselves change — never on a weight edit.
     */
    static final class Shown {
        /**
         * A null signature never equals a built list, not even an empty one, so null always forces
         * the next render to rebuild that list.
         */
        List<String> daily;    // first-quest id per row, null = not built
        List<String> weekly;
        List<String> out;

        /**
         * Nulling all three signatures makes the next render clear and re-append every list.
         */
        void reset() {
            daily = null;
            weekly = null;
            out = null;
        }
    }

    private PoolsView() {
    }

    /**
     * push forces input values to be rewritten in both columns; without it, values are written
     * only into rows appended by this render.
     */
    static void render(PoolsTab tab, UICommandBuilder ui, UIEventBuilder ev,
                       AdminCtx c, boolean push) {
        AdminDraft d = c.draft();
        List<String> tiers = tierIds(d);
        header(ui, ev, c, d, tiers);
        column(tab, ui, ev, c, d, d.dailyPool(), "#PoD", tiers, push);
        column(tab, ui, ev, c, d, d.weeklyPool(), "#PoW", tiers, push);
        outOfPool(tab, ui, ev, c, d, tiers);
        rotation(tab, ui, ev, c, d);
    }

    // --- header --------------------------------------------------------------

    private static void header(UICommandBuilder ui, UIEventBuilder ev,
                               AdminCtx c, AdminDraft d, List<String> tiers) {
        ui.set("#PoTitle.Text", c.t("qadmin.pools.title"));
        ui.set("#PoNewLabel.Text", c.t("qadmin.pools.new"));
        ui.set("#PoSub.Text", c.t("qadmin.pools.sub"));

        // tierIds falls back to "common" when no tier is defined, so a slot can exist without a
        // TierDefinition; that slot is labelled with the raw id.
        List<TierDefinition> defs = tierDefs(d);
        for (int t = 0; t < MAX_TIERS; t++) {
            boolean has = t < tiers.size();
            ui.set("#PoT" + t + ".Visible", has);
            if (has) {
                String label = t < defs.size()
                    ? defs.get(t).getLocalizedName(c.language()) : tiers.get(t);
                ui.set("#PoT" + t + "Label.Text", label);
            }
        }

        // Review chip — made from the draft's findings.
        int err = 0;
        // Only issues concerning the daily or weekly pool are counted; severities other than ERROR
        // and WARNING are ignored. Errors take precedence, so exactly one of the three chip icons
        // is visible.
        int warn = 0;
        for (Issue i : d.validate()) {
            if (!i.concerns(Kind.POOL, "daily") && !i.concerns(Kind.POOL, "weekly")) continue;
            if (i.severity() == Severity.ERROR) err++;
            else if (i.severity() == Severity.WARNING) warn++;
        }
        ui.set("#PoChkErr.Visible", err > 0);
        ui.set("#PoChkWarn.Visible", err == 0 && warn > 0);
        ui.set("#PoChkOk.Visible", err == 0 && warn == 0);
        ui.set("#PoChkLabel.Text", checkLabel(c, err, warn));
        ui.set("#PoChkLabel.Style.TextColor",
            err > 0 ? "#f18da0ff" : warn > 0 ? "#e0a23cff" : "#43c98bff");
        Bind.click(ev, "#PoChkBtn", "pools:check");
    }

    /** The summary wording of the Review chip. */
    static String checkLabel(AdminCtx c, int err, int warn) {
        // For example, err=2 and warn=1 uses the errors key with both counts; warnings alone use
        // the warnings key with only the warning count.
        if (err > 0) return c.t("qadmin.pools.check.errors", err, warn);
        if (warn > 0) return c.t("qadmin.pools.check.warnings", warn);
        return c.t("qadmin.pools.check.ok");
    }

    // --- one column ----------------------------------------------------------

    private static void column(PoolsTab tab, UICommandBuilder ui,
                               UIEventBuilder ev, AdminCtx c, AdminDraft d,
                               PoolDraft pool, String x, List<String> tiers,
                               boolean push) {
        String id = pool.id();
        boolean daily = pool.isDaily();
        QuestConfig.ConfigData s = d.settings();
        // A negative configured count is clamped to 0, so the per-player figure and the chance
        // math never go negative.
        int perPlayer = Math.max(0, daily ? s.dailyQuestCount : s.weeklyQuestCount);
        // A missing quest must drop out of the math everywhere at once.
        Predicate<String> exists = d::hasQuest;
        // weights keeps the pool's id order. total, drawable and zero are all computed with the
        // same exists filter as the rows, so the footer and the chances agree.
        Map<String, Integer> weights = weights(pool);
        List<PoolModel.Family> fams = PoolModel.families(pool.ids(), tiers);
        int total = PoolModel.totalWeight(weights, exists);
        int drawable = PoolModel.drawable(weights, exists);
        int zero = PoolModel.zeroWeights(weights, exists);

        ui.set(x + "Title.Text", c.t("qadmin.pools." + id + ".title"));
        ui.set(x + "Meta.Text", c.t("qadmin.pools.meta",
            pool.size(), perPlayer, resetText(c, s, daily)));

        // Clear — calm link, inline confirmation.
        ui.set(x + "ClearLabel.Text", c.t("qadmin.pools.clear"));
        ui.set(x + "ClearLabel.Style.TextColor",
            pool.size() > 0 ? "#938f86ff" : "#5f6470ff");
        Bind.click(ev, x + "Clear", "pools:clear:" + id);
        // askClear holds the id of the pool awaiting confirmation, so at most one column shows the
        // inline prompt.
        boolean ask = id.equals(tab.askClear);
        ui.set(x + "Ask.Visible", ask);
        if (ask) {
            ui.set(x + "AskText.Text", c.t("qadmin.pools.clear.ask",
                pool.size(), c.t("qadmin.pools." + id + ".title")));
            ui.set(x + "AskNoLabel.Text", c.t("qadmin.pools.cancel"));
            ui.set(x + "AskYes.Text", c.t("qadmin.pools.clear.do"));
            Bind.click(ev, x + "AskNo", "pools:clearno");
            Bind.click(ev, x + "AskYes", "pools:clearyes:" + id);
        }

        // Column headers.
        ui.set(x + "ThQuest.Text", c.t("qadmin.pools.th.quest"));
        ui.set(x + "ThChance.Text", c.t("qadmin.pools.th.chance"));
        for (int t = 0; t < MAX_TIERS; t++) {
            ui.set(x + "Th" + t + ".Visible", t < tiers.size());
        }

        // The list — structure only when it changed, fields every time.
        List<String> sig = new ArrayList<>();
        for (PoolModel.Family f : fams) sig.add(f.first());
        List<String> before = daily ? tab.shown.daily : tab.shown.weekly;
        boolean rebuild = !Objects.equals(before, sig);
        String list = x + "List";
        if (rebuild) {
            ui.clear(list);
            for (int i = 0; i < fams.size(); i++) ui.append(list, ROW_DOC);
            if (daily) {
                tab.shown.daily = sig;
            } else {
                tab.shown.weekly = sig;
            }
        }
        // Rows are addressed as List[i], matching the order of fams. Freshly appended rows have no
        // value yet, so a rebuild forces setValues like push does.
        for (int i = 0; i < fams.size(); i++) {
            row(ui, ev, c, d, pool, fams.get(i), list + "[" + i + "]", tiers,
                total, perPlayer, push || rebuild, tab.focus);
        }
        ui.set(x + "Empty.Visible", fams.isEmpty());
        if (fams.isEmpty()) ui.set(x + "Empty.Text", c.t("qadmin.pools.empty"));

        // Footer.
        PoolModel.State st = PoolModel.state(drawable, zero, perPlayer);
        String noun = c.t("qadmin.pools." + id + ".noun");
        String text = switch (st) {
            case EMPTY -> c.t("qadmin.pools.state.empty", noun);
            case ALL_ZERO -> c.t("qadmin.pools.state.allZero", noun);
            case TOO_SMALL -> c.t("qadmin.pools.state.small", drawable, perPlayer, noun);
            // Uses the singular key when exactly one quest has zero weight.
            case ZERO -> c.t(zero == 1 ? "qadmin.pools.state.zero.one"
                : "qadmin.pools.state.zero", zero);
            case OK -> c.t("qadmin.pools.state.ok", drawable, perPlayer, noun);
        };
        boolean ok = st == PoolModel.State.OK;
        ui.set(x + "ChkOk.Visible", ok);
        ui.set(x + "ChkWarn.Visible", !ok);
        ui.set(x + "Chk.Text", text);
        ui.set(x + "Chk.Style.TextColor", ok ? "#43c98bff" : "#e0a23cff");
    }

    // --- one row --------------------------------------------------------------

    private static void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                            AdminDraft d, PoolDraft pool, PoolModel.Family f,
                            String r, List<String> tiers, int total,
                            int perPlayer, boolean setValues, String focus) {
        // The family is identified by its first quest; a quest absent from the draft passes a null
        // icon.
        QuestDefinition q = d.quest(f.first());
        Ui.icon(ui, r + " #FIcon", q != null ? QuestFacts.questIcon(q) : null);
        ui.set(r + " #FName.Text", familyName(d, f, c.language()));
        ui.set(r + " #FSub.Text", familySub(c, d, f));
        // Highlight the family that holds the focused quest.
        ui.set(r + " #FSel.Visible", focus != null && f.ids().contains(focus));

        // The family weight sums only positive weights of its quests that still exist in the
        // draft. Zero or negative weights add nothing, and hidden tier slots are skipped.
        int famWeight = 0;
        for (int t = 0; t < MAX_TIERS; t++) {
            String cell = r + " #W" + t;
            String qid = f.questIds()[t];
            boolean show = t < tiers.size();
            ui.set(cell + ".Visible", show);
            if (!show) continue;

            boolean has = qid != null;
            ui.set(cell + "In.Visible", has);
            ui.set(cell + "None.Visible", !has);
            int w = has ? pool.weight(qid) : 0;
            if (has && d.hasQuest(qid)) famWeight += Math.max(0, w);

            // The zero badge shows for w <= 0. The changed badge shows only for a positive weight
            // that differs from the saved weight of the same pool and quest.
            ui.set(cell + "Zero.Visible", has && w <= 0);
            ui.set(cell + "Chg.Visible",
                has && w > 0 && d.savedPoolWeight(pool.id(), qid) != w);

            if (has) {
                // Only write the value when asked, so a field being typed in
                // is left alone.
                if (setValues) ui.set(cell + "In.Value", String.valueOf(w));
                Bind.input(ev, cell + "In", "pools:in:w:" + pool.id() + ":" + qid);
            }
        }

        // For example, 12.6 becomes "13" through Math.round. Anything above 0 but below 1 uses the
        // "low" wording, so a tiny chance is never rounded to 0. Exactly 0 shows a literal "0 %".
        double pc = PoolModel.chancePercent(famWeight, total, perPlayer);
        String chance = pc >= 1 ? c.t("qadmin.pools.chance", Math.round(pc))
            : pc > 0 ? c.t("qadmin.pools.chance.low") : "0 %";
        ui.set(r + " #FChance.Text", chance);
        ui.set(r + " #FRmLabel.Text", "×");
        // The remove event names the pool and the family's first quest id, so removal acts on the
        // whole family.
        Bind.click(ev, r + " #FRm", "pools:rm:" + pool.id() + ":" + f.first());
    }

    // --- not in a pool ---------------------------------------------------------

    private static void outOfPool(PoolsTab tab, UICommandBuilder ui,
                                  UIEventBuilder ev, AdminCtx c, AdminDraft d,
                                  List<String> tiers) {
        // One row per family that is missing from a pool, for each pool.
        List<String[]> rows = new ArrayList<>(); // {firstQuestId, poolId}
        // rows and fams are parallel lists. A family missing from both pools appears twice, once
        // per pool, daily rows first.
        List<PoolModel.Family> fams = new ArrayList<>();
        for (String poolId : List.of("daily", "weekly")) {
            for (PoolModel.Family f : PoolModel.families(d.notInPool(poolId), tiers)) {
                rows.add(new String[] { f.first(), poolId });
                fams.add(f);
            }
        }

        ui.set("#PoOutSec.Text", c.t("qadmin.pools.out.title"));
        ui.set("#PoOutCount.Text", rows.isEmpty() ? ""
            : c.t("qadmin.pools.out.count", rows.size()));
        // The add-all button is shown only when there is more than one row to add.
        ui.set("#PoOutAll.Visible", rows.size() > 1);
        ui.set("#PoOutAllLabel.Text", c.t("qadmin.pools.out.all"));
        Bind.click(ev, "#PoOutAll", "pools:addall");

        // The signature holds first ids only, without the pool id. A row whose pool changes while
        // its ids stay the same is not re-appended, but its fields are still rewritten below.
        List<String> sig = new ArrayList<>();
        for (String[] r : rows) sig.add(r[0]);
        if (!Objects.equals(tab.shown.out, sig)) {
            ui.clear("#PoOutList");
            for (int i = 0; i < rows.size(); i++) ui.append("#PoOutList", OUT_DOC);
            tab.shown.out = sig;
        }
        for (int i = 0; i < rows.size(); i++) {
            String r = "#PoOutList[" + i + "]";
            PoolModel.Family f = fams.get(i);
            boolean daily = "daily".equals(rows.get(i)[1]);
            QuestDefinition q = d.quest(f.first());
            Ui.icon(ui, r + " #OIcon", q != null ? QuestFacts.questIcon(q) : null);
            ui.set(r + " #OName.Text", familyName(d, f, c.language()));
            int n = f.ids().size();
            // Removed only in the draft while some variant is still in the
            // saved pool.
            boolean removedNow = false;
            List<String> saved = d.savedPoolIds(rows.get(i)[1]);
            for (String id : f.ids()) removedNow |= saved.contains(id);
            ui.set(r + " #OSub.Text", c.t(
                n == 1 ? "qadmin.pools.out.sub.one" : "qadmin.pools.out.sub",
                n, c.t(daily ? "qadmin.pools.type.daily" : "qadmin.pools.type.weekly"),
                c.t(removedNow ? "qadmin.pools.out.state.draft" : "qadmin.pools.out.state.kept")));
            ui.set(r + " #OSub.Style.TextColor", removedNow ? "#d4af6aff" : "#5f6470ff");
            ui.set(r + " #OAddLabel.Text", c.t("qadmin.pools.out.add",
                c.t("qadmin.pools." + rows.get(i)[1] + ".title")));
            // The add event carries only the family's first quest id.
            Bind.click(ev, r + " #OAdd", "pools:add:" + f.first());
        }
        ui.set("#PoOutEmpty.Visible", rows.isEmpty());
        if (rows.isEmpty()) ui.set("#PoOutEmpty.Text", c.t("qadmin.pools.out.empty"));

        // Counts every draft quest whose type is neither "daily" nor "weekly"; these belong to
        // neither pool.
        long side = d.quests().stream()
            .filter(q -> !"daily".equals(q.getType()) && !"weekly".equals(q.getType()))
            .count();
        ui.set("#PoOutNote.Text", c.t("qadmin.pools.out.note", side));
    }

    // --- rotation preview --------------------------------------------------------

    private static void rotation(PoolsTab tab, UICommandBuilder ui,
                                 UIEventBuilder ev, AdminCtx c, AdminDraft d) {
        ui.set("#PoRotSec.Text", c.t("qadmin.pools.rot.title"));
        ui.set("#PoRotNewLabel.Text", c.t("qadmin.pools.new"));
        ui.set("#PoRotRollLabel.Text", c.t("qadmin.pools.rot.roll"));
        Bind.click(ev, "#PoRotRoll", "pools:roll");

        // Each pool gets its own seed derived from tab.seed. For example, seed 1 gives 1*9973+17 =
        // 9990 for daily and 1*7919+3 = 7922 for weekly. The same tab.seed always produces the
        // same preview on re-render.
        QuestConfig.ConfigData s = d.settings();
        rotColumn(ui, c, d, d.dailyPool(), "D", Math.max(0, s.dailyQuestCount),
            // Independent streams: the two pools must not roll in lockstep.
            tab.seed * 9973L + 17L);
        rotColumn(ui, c, d, d.weeklyPool(), "W", Math.max(0, s.weeklyQuestCount),
            tab.seed * 7919L + 3L);
        ui.set("#PoRotNote.Text", c.t("qadmin.pools.rot.note"));
    }

    private static void rotColumn(UICommandBuilder ui, AdminCtx c,
                                  AdminDraft d, PoolDraft pool, String x,
                                  int count, long seed) {
        // Rolls count picks from the pool's weights, excluding quests that no longer exist in the
        // draft.
        List<String> picked = PoolModel.roll(weights(pool), count, seed, d::hasQuest);
        ui.set("#PoRot" + x + "Label.Text", c.t("qadmin.pools.rot." + pool.id(), count));
        List<String> tiers = tierIds(d);
        for (int i = 0; i < ROT_ROWS; i++) {
            String r = "#PoRotRow" + x + i;
            boolean show = i < picked.size();
            ui.set(r + ".Visible", show);
            if (!show) continue;
            String qid = picked.get(i);
            QuestDefinition q = d.quest(qid);
            Ui.icon(ui, r + "Icon", q != null ? QuestFacts.questIcon(q) : null);
            String name = d.displayName(Kind.QUEST, qid, c.language());
            // The last visible row says how many more there are — never a
            // silent truncation.
            ui.set(r + "Name.Text", i == ROT_ROWS - 1 && picked.size() > ROT_ROWS
                ? c.t("qadmin.pools.rot.more", picked.size() - ROT_ROWS + 1) : name);
            // The tier index from PoolModel.tierOf selects the name color from TIER_COLORS.
            ui.set(r + "Name.Style.TextColor", TIER_COLORS[PoolModel.tierOf(qid, tiers)]);
        }
        ui.set("#PoRot" + x + "Empty.Visible", picked.isEmpty());
        // Two wordings: the pool has entries but nothing was picked, or the pool has no entries at
        // all.
        if (picked.isEmpty()) {
            ui.set("#PoRot" + x + "Empty.Text", c.t(pool.size() > 0
                ? "qadmin.pools.rot.none" : "qadmin.pools.rot.empty"));
        }
    }

    // --- tiers --------------------------------------------------------------------

    /** The configured tiers that have an id; empty when none are configured. */
    static List<TierDefinition> tierDefs(AdminDraft d) {
        // A missing tier system or tier list yields an empty list. Null entries and entries
        // without an id are dropped, and configured order is kept.
        QuestConfig.TierSystemConfig ts = d.settings().tierSystem;
        if (ts == null || ts.tiers == null) return List.of();
        List<TierDefinition> out = new ArrayList<>();
        for (TierDefinition t : ts.tiers) {
            if (t != null && t.getId() != null) out.add(t);
        }
        return out;
    }

    /**
     * Never empty: with no usable tier it holds "common", so every family has at least one tier
     * column and index 0 always exists.
     */
    static List<String> tierIds(AdminDraft d) {
        List<String> out = new ArrayList<>();
        for (TierDefinition t : tierDefs(d)) out.add(t.getId());
        if (out.isEmpty()) out.add("common");
        return out;
    }

    // --- data access -----------------------------------------------------------------

    static Map<String, Integer> weights(PoolDraft pool) {
        // Keeps pool order; if ids repeat, the later put overwrites the earlier one with the same
        // id's weight.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String id : pool.ids()) out.put(id, pool.weight(id));
        return out;
    }

    /** The family containing {@code questId}, or {@code null}. */
    static PoolModel.Family familyOf(List<String> ids, String questId, List<String> tiers) {
        // Recomputes the families from ids on every call and returns the first family that lists
        // questId.
        for (PoolModel.Family f : PoolModel.families(ids, tiers)) {
            if (f.ids().contains(questId)) return f;
        }
        return null;
    }

    /**
     * A family's display name — the first tier's quest if there is one, else
     * the first quest's name without a trailing parenthesized suffix.
     */
    static String familyName(AdminDraft d, PoolModel.Family f, String lang) {
        // Slot 0 is the first tier. When the family has no quest there, the first quest's name is
        // trimmed instead.
        if (f.questIds()[0] != null) {
            return d.displayName(Kind.QUEST, f.questIds()[0], lang);
        }
        String n = d.displayName(Kind.QUEST, f.first(), lang);
        // For example, "Gather Wood (Hard)" becomes "Gather Wood". cut > 0 keeps a name that
        // starts with " (" whole, and a name not ending in ")" is left as is.
        int cut = n.lastIndexOf(" (");
        return cut > 0 && n.endsWith(")") ? n.substring(0, cut) : n;
    }

    /**
     * The row's subline: category and the single objective with its range —
     * what actually distinguishes two quests in the same pool. Multi-objective
     * families say how many goals instead of pretending one target covers them.
     */
    static String familySub(AdminCtx c, AdminDraft d, PoolModel.Family f) {
        QuestDefinition q = d.quest(f.first());
        // A family whose first quest is gone shows a "missing" line naming that id.
        if (q == null) return c.t("qadmin.pools.missing", f.first());
        List<String> parts = new ArrayList<>();
        String cat = q.getCategory();
        // Localize by key, fall back to the raw label rather than rendering
        // the key itself.
        if (cat != null && !cat.isBlank()) {
            // The category is lowercased into the key. A lookup that returns the key itself counts
            // as untranslated, so the raw category is shown instead.
            String key = "qadmin.pools.cat." + cat.toLowerCase(Locale.ROOT);
            String label = c.t(key);
            parts.add(label.equals(key) ? cat : label);
        }
        List<Objective> objs = q.getObjectives();
        // Only single-objective quests get the objective text and count range; zero or null
        // objectives add nothing.
        if (objs != null && objs.size() == 1) {
            Objective o = objs.get(0);
            parts.add(QuestLocalization.formatObjective(
                o.getType(), o.getTargetDisplay(), shortLang(c.language())));
            // The count range across the family's single-objective variants.
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (String id : f.ids()) {
                QuestDefinition v = d.quest(id);
                if (v != null && v.getObjectives() != null && v.getObjectives().size() == 1) {
                    int n = v.getObjectives().get(0).getCount();
                    min = Math.min(min, n);
                    max = Math.max(max, n);
                }
            }
            if (max > 0) parts.add(min == max ? String.valueOf(max) : min + "–" + max);
        } else if (objs != null && objs.size() > 1) {
            parts.add(c.t("qadmin.pools.goals", objs.size()));
        }
        // Parts are joined with " · ", so a quest with no category and no objectives yields an
        // empty string.
        return String.join(" · ", parts);
    }

    /** The language code without its region part; "en" when none is set. */
    static String shortLang(String lang) {
        // For example, "en-US" becomes "en". A dash at index 0 leaves the string whole.
        if (lang == null || lang.isBlank()) return "en";
        int dash = lang.indexOf('-');
        return dash > 0 ? lang.substring(0, dash) : lang;
    }

    // --- reset time ----------------------------------------------------------------------

    private static String resetText(AdminCtx c, QuestConfig.ConfigData s, boolean daily) {
        // A null reset time becomes empty text. The daily wording needs only the time, so it
        // returns before any day parsing.
        String time = s.dailyResetTime == null ? "" : s.dailyResetTime;
        if (daily) return c.t("qadmin.pools.reset.daily", time);
        String day;
        try {
            // The configured day is uppercased and parsed as a DayOfWeek; for example "monday"
            // becomes MONDAY, rendered as a full name in the UI language. A value that is not a
            // weekday name, including "null" from String.valueOf, falls back to the raw text.
            day = DayOfWeek.valueOf(String.valueOf(s.weeklyResetDay).toUpperCase(Locale.ROOT))
                .getDisplayName(TextStyle.FULL, Locale.forLanguageTag(c.language()));
        } catch (IllegalArgumentException e) {
            day = String.valueOf(s.weeklyResetDay);
        }
        return c.t("qadmin.pools.reset.weekly", day, time);
    }
}
