package com.draterel.quests.ui.qadmin.stats;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.citizen.QuestNPCProfileService;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.config.TierConfig;
import com.draterel.quests.config.TierDefinition;
import com.draterel.quests.localization.QuestI18n;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.book.QuestFacts;
import com.draterel.quests.ui.book.Ui;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.Bind;
import com.draterel.quests.ui.qadmin.QaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The detail column of the stats view plus the problem cards (icon, rarity ring, type, kind and
 * the links to the pages that can fix a problem).
 *
 * <p>Nothing here owns state. {@link #render} writes the selected quest's header, the stat rows and
 * the action buttons; {@link #problemCard} paints one problem card under an element prefix.
 */
public final class StatsDetail {

    private StatsDetail() {}

    /** Paints the selected quest's header, the stat rows and the action buttons. */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, StatsData d,
            StatsModel.Row r, Locale locale, int barWidth) {
        ui.set("#DSec.Text", c.t("qadmin.stats.detail"));
        ui.set("#DNone.Visible", r == null);
        ui.set("#DBody.Visible", r != null);
        if (r == null) {
            ui.set("#DNone.Text", c.t("qadmin.stats.detail.none"));
            return;
        }
        // The definition can be missing. icon, rarity and tierName each return null or an empty
        // string for a null definition instead of throwing.
        QuestDefinition def = d.defs.get(r.id());
        String rarity = rarity(def);

        Ui.icon(ui, "#DIcon", icon(d, r.id()));
        Ui.ring(ui, "#DRar", rarity);
        // Names are cut to 30 characters here and to 40 on a problem card.
        ui.set("#DName.Text", QaUi.ellipsis(r.meta().name(), 30));
        ui.set("#DId.Text", r.id());
        ui.set("#DType.Text", StatsView.typeLabel(c, r.meta().type()));
        ui.set("#DTier.Text", tierName(c, def));

        // the stat rows
        ui.set("#DStarted.Text", c.t("qadmin.stats.detail.started", StatsView.n(r.counts().started(), locale)));
        // Bar slots 0 and 1 map to the #DB0 and #DB1 elements. Both bars use started as the whole,
        // so completed and abandoned are shares of the same starts.
        bar(ui, c, 0, c.t("qadmin.stats.detail.completed"), r.counts().completed(), r.counts().started(), locale, barWidth);
        bar(ui, c, 1, c.t("qadmin.stats.detail.abandoned"), r.counts().abandoned(), r.counts().started(), locale, barWidth);
        ui.set("#DAvgKey.Text", c.t("qadmin.stats.detail.avg"));
        ui.set("#DAvg.Text", duration(c, r.averageMs()));
        ui.set("#DFastKey.Text", c.t("qadmin.stats.detail.fast"));
        ui.set("#DFast.Text", duration(c, r.counts().fastestMs()));
        ui.set("#DNote.Text", c.t("qadmin.stats.detail.note"));

        // A null kind means the row has no problem, so the whole problem block stays hidden.
        boolean flagged = r.kind() != null;
        ui.set("#DProb.Visible", flagged);
        if (flagged) {
            // kindLook returns a fixed order: index 0 is the text color, 1 the line color and 2
            // the dot texture.
            String[] look = kindLook(r.kind());
            QaUi.color(ui, "#DProbLine", look[1]);
            QaUi.texture(ui, "#DProbDot", look[2]);
            ui.set("#DProbLabel.Text", kindLabel(c, r.kind()));
            ui.set("#DProbLabel.Style.TextColor", look[0]);
            ui.set("#DProbText.Text", problemText(c, d, r, locale));
        }

        ui.set("#DEdit.Text", c.t("qadmin.stats.detail.edit"));
        ui.set("#DPlayers.Text", c.t("qadmin.stats.detail.players"));
        // Only the button's visibility depends on mayAdmin. The click binding below is made either
        // way.
        ui.set("#DPlayers.Visible", c.mayAdmin());
        // Action arguments take the form "verb:questId". The stats page splits them on the colon.
        Bind.click(ev, "#DEdit", Bind.action("stats", "edit:" + r.id()));
        Bind.click(ev, "#DPlayers", Bind.action("stats", "players:" + r.id()));
    }

    /**
     * One problem card under an element prefix: kind mark, identity, problem sentence, the “look”
     * action, and up to two links that hide themselves when {@link #links} returns a shorter list.
     */
    static void problemCard(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, StatsData d,
            StatsModel.Row r, String prefix, boolean selected) {
        QuestDefinition def = d.defs.get(r.id());
        String[] look = kindLook(r.kind());
        // A selected card gets a gold outline and a lighter fill. Unselected cards use the dark
        // pair.
        QaUi.color(ui, prefix + "#PbLine", selected ? "#c9a45cff" : "#1a212dff");
        QaUi.color(ui, prefix + "#PbFill", selected ? "#151c27ff" : "#0f141dff");

        Ui.icon(ui, prefix + "#PbIcon", icon(d, r.id()));
        Ui.ring(ui, prefix + "#PbRar", rarity(def));
        QaUi.color(ui, prefix + "#PbKind", look[1]);
        ui.set(prefix + "#PbKindLabel.Text", kindLabel(c, r.kind()));
        ui.set(prefix + "#PbKindLabel.Style.TextColor", look[0]);
        ui.set(prefix + "#PbName.Text", QaUi.ellipsis(r.meta().name(), 40));
        ui.set(prefix + "#PbType.Text", StatsView.typeLabel(c, r.meta().type()));

        ui.set(prefix + "#PbLookLabel.Text", c.t("qadmin.stats.look"));
        Bind.click(ev, prefix + "#PbLook", Bind.action("stats", "sel:" + r.id()));
        // The card builds its own locale from the admin's language rather than taking one as a
        // parameter like render does.
        ui.set(prefix + "#PbText.Text", problemText(c, d, r, BookModel.localeOf(c.language())));

        List<Link> links = links(c, d, r);
        // The layout has exactly two link slots, #PbL0 and #PbL1. links() yields at most two
        // entries, and an unused slot is hidden with no click bound.
        for (int i = 0; i < 2; i++) {
            boolean on = i < links.size();
            ui.set(prefix + "#PbL" + i + ".Visible", on);
            if (on) {
                Link l = links.get(i);
                ui.set(prefix + "#PbL" + i + "Label.Text", l.label());
                Bind.click(ev, prefix + "#PbL" + i, Bind.action("stats", l.verb() + ":" + l.arg()));
            }
        }
    }

    // --- the problem sentences ----------------------------------------------------------------------------------------------------------------

    /**
     * One full sentence per problem kind, built from the same numbers the row shows. For a high
     * abort rate it also names the abort rate of all quests of the same type.
     */
    static String problemText(AdminCtx c, StatsData d, StatsModel.Row r, Locale locale) {
        // Rows without a problem give an empty sentence. The switch below would throw on a null
        // kind.
        if (r.kind() == null) return "";
        return switch (r.kind()) {
            case HIGH_ABORT -> {
                String text = c.t("qadmin.stats.prob.high",
                        StatsView.n(r.counts().abandoned(), locale), StatsView.n(r.counts().started(), locale),
                        StatsModel.percent(r.abortRate()),
                        StatsModel.percent(StatsModel.typeAbortRate(d.rows, r.meta().type())));
                // a story quest sits in a chapter — say so in the same sentence
                Chapter ch = chapterOf(c, r.id());
                // A chapter is only named for story quests. Other types in a chapter get no extra
                // clause.
                if (r.meta().type() == StatsModel.Type.STORY && ch != null) {
                    text += " " + c.t("qadmin.stats.prob.high_story", ch.getName(c.language()));
                }
                yield text;
            }
            case NEVER_STARTED -> {
                StringBuilder sb = new StringBuilder(c.t("qadmin.stats.prob.never"));
                String giver = giver(c, r.id());
                if (giver != null) {
                    // If no citizen name resolves, the raw citizen id is shown instead.
                    String name = QuestFacts.citizenName(giver);
                    sb.append(' ').append(c.t("qadmin.stats.prob.never_giver", name != null ? name : giver));
                }
                String pre = firstPrerequisite(d.defs.get(r.id()));
                if (pre != null) {
                    StatsModel.Row pr = StatsModel.find(d.rows, pre);
                    // find() falls back to the first row when the id is absent. The id check stops
                    // that fallback row's completions from being reported as the prerequisite's.
                    int done = pr != null && pr.id().equals(pre) ? pr.counts().completed() : 0;
                    sb.append(' ').append(c.t("qadmin.stats.prob.never_prereq",
                            nameOf(d, pre, c), StatsView.n(done, locale)));
                }
                yield sb.toString();
            }
            case NOT_IN_POOL ->
                    c.t("qadmin.stats.prob.pool", StatsView.typeLabel(c, r.meta().type()));
        };
    }

    // --- the problem links --------------------------------------------------------------------------------------------------------------------

    /** What a problem link opens: its label, the action verb and the verb's argument. */
    record Link(String label, String verb, String arg) {}

    /**
     * The links a problem offers: its own editor, and the page that can fix it (the giver's NPC,
     * the quest's chapter, or — for a pool quest — the pool browser).
     */
    static List<Link> links(AdminCtx c, StatsData d, StatsModel.Row r) {
        List<Link> out = new ArrayList<>(2);
        String edit = c.t("qadmin.stats.link.editor");
        // The caller must pass a flagged row. Switching on a null kind throws
        // NullPointerException.
        switch (r.kind()) {
            case HIGH_ABORT -> {
                out.add(new Link(edit, "edit", r.id()));
                Chapter ch = chapterOf(c, r.id());
                // For daily and weekly quests the pool browser takes the second slot even when a
                // chapter exists. chapterOf runs either way.
                if (r.meta().type().pool()) {
                    out.add(new Link(c.t("qadmin.stats.link.pools"), "pools", r.id()));
                } else if (ch != null) {
                    out.add(new Link(c.t("qadmin.stats.link.chapter"), "chapter", ch.getId()));
                }
            }
            case NEVER_STARTED -> {
                String giver = giver(c, r.id());
                if (giver != null) {
                    String name = QuestFacts.citizenName(giver);
                    // The NPC link comes first when there is a giver. Without one the editor link
                    // is the only entry.
                    out.add(new Link(c.t("qadmin.stats.link.npc", name != null ? name : giver), "npc", giver));
                }
                out.add(new Link(edit, "edit", r.id()));
            }
            case NOT_IN_POOL -> {
                out.add(new Link(c.t("qadmin.stats.link.pools"), "pools", r.id()));
                out.add(new Link(edit, "edit", r.id()));
            }
        }
        return out;
    }

    // --- kind look / labels -------------------------------------------------------------------------------------------------------------------

    /** The label next to a problem's colored dot. */
    static String kindLabel(AdminCtx c, StatsModel.Kind kind) {
        return c.t(switch (kind) {
            case HIGH_ABORT -> "qadmin.stats.kind.high";
            case NEVER_STARTED -> "qadmin.stats.kind.never";
            case NOT_IN_POOL -> "qadmin.stats.kind.pool";
        });
    }

    /** {text color, line color, dot texture} of one kind. */
    static String[] kindLook(StatsModel.Kind kind) {
        // Callers read these arrays by position, so the element order must stay {text, line, dot}.
        return switch (kind) {
            case HIGH_ABORT -> new String[] {"#f18da0ff", "#5a2a35ff", "Quests/dot-danger.png"};
            case NEVER_STARTED -> new String[] {"#8fb3e8ff", "#2a3a55ff", "Quests/dot-rare.png"};
            case NOT_IN_POOL -> new String[] {"#e0a23cff", "#6a4e1cff", "Quests/dot-legendary.png"};
        };
    }

    static String kindDot(StatsModel.Kind kind) {
        return kindLook(kind)[2];
    }

    // --- formatting ---------------------------------------------------------------------------------------------------------------------------

    /** A duration as days and hours, hours and minutes, minutes, or the zero mark. */
    public static String duration(AdminCtx c, long millis) {
        // Values of zero or below, and durations that round to zero, show the none mark. Days drop
        // the minutes and hours drop nothing finer than minutes, so at most two units appear. For
        // example, 1 day 3 hours 20 minutes shows as days and hours only.
        StatsModel.Duration d = StatsModel.duration(millis);
        if (d.zero()) return c.t("qadmin.stats.dur.none");
        if (d.days() > 0) {
            return d.hours() > 0
                    ? c.t("qadmin.stats.dur.dh", d.days(), d.hours())
                    : c.t("qadmin.stats.dur.d", d.days());
        }
        if (d.hours() > 0) {
            return d.minutes() > 0
                    ? c.t("qadmin.stats.dur.hm", d.hours(), d.minutes())
                    : c.t("qadmin.stats.dur.h", d.hours());
        }
        return c.t("qadmin.stats.dur.m", d.minutes());
    }

    // --- quest meta lookups -------------------------------------------------------------------------------------------------------------------

    static String icon(StatsData d, String questId) {
        QuestDefinition def = d.defs.get(questId);
        return def != null ? QuestFacts.questIcon(def) : null;
    }

    /** The rarity ring of a quest, from its difficulty and tier. */
    public static String rarity(QuestDefinition def) {
        if (def == null) return null;
        TierDefinition tier = TierConfig.getInstance().getTierByDifficulty(def.getDifficulty());
        // A difficulty with no configured tier is ranked with ordinal 0.
        return BookModel.rarityOf(def.getDifficulty(), tier != null ? tier.getOrdinal() : 0);
    }

    /** The tier name (difficulty key preferred, config name fallback). */
    public static String tierName(AdminCtx c, QuestDefinition def) {
        if (def == null) return "";
        // A null difficulty looks up the "easy" translation key. The tier lookup below still
        // receives the null.
        String diff = def.getDifficulty() == null ? "easy" : def.getDifficulty().toLowerCase(Locale.ROOT);
        String key = "questbook.difficulty." + diff;
        // A translation for the difficulty wins. After that comes the configured tier's name, and
        // last the lowercased difficulty itself.
        if (QuestI18n.getInstance().has(key)) return c.t(key);
        TierDefinition tier = TierConfig.getInstance().getTierByDifficulty(def.getDifficulty());
        return tier != null ? tier.getLocalizedName(c.language()) : diff;
    }

    private static Chapter chapterOf(AdminCtx c, String questId) {
        ChapterManager cm = c.plugin().getChapterManager();
        // A null chapter manager is treated the same as the quest having no chapter.
        return cm != null ? cm.getChapterForQuest(questId) : null;
    }

    /** The dialog citizen that hands the quest out, if any. */
    private static String giver(AdminCtx c, String questId) {
        QuestNPCProfileService profiles = c.plugin().getProfileService();
        return profiles != null ? profiles.findDialogCitizenId(questId) : null;
    }

    /** The first prerequisite quest, if any. */
    private static String firstPrerequisite(QuestDefinition def) {
        if (def == null || def.getPrerequisites() == null) return null;
        List<String> q = def.getPrerequisites().getQuests();
        // Only the first listed prerequisite is reported. A null or empty list counts as none.
        return q == null || q.isEmpty() ? null : q.get(0);
    }

    private static String nameOf(StatsData d, String questId, AdminCtx c) {
        QuestDefinition def = d.defs.get(questId);
        // Unknown prerequisite ids are shown as the raw id.
        return def != null ? def.getLocalizedName(c.language()) : questId;
    }

    /** One bar — label, counter, percent, fill. */
    private static void bar(UICommandBuilder ui, AdminCtx c, int i, String label, int part, int whole,
            Locale locale, int width) {
        String p = "#DB" + i;
        ui.set(p + "Label.Text", label);
        ui.set(p + "Val.Text", StatsView.n(part, locale));
        // With no starts the percent shows a dash rather than 0 %. The fill also goes to 0 through
        // fraction().
        ui.set(p + "Pct.Text", whole > 0
                ? c.t("qadmin.stats.pct", StatsModel.percent(StatsModel.rate(part, whole))) : "\u2013");
        Ui.fill(ui, p + "Fill", StatsModel.fraction(part, whole), width);
    }
}
