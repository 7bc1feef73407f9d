/*
 * Turns quest, chapter, objective, fact, date and ledger data into display strings for the Players
 * tab, mostly through the context's translator and its language. Lookups fall back to the raw id
 * via String.valueOf when the quest config, chapter manager or definition is missing, so an
 * unknown id shows as its own text, or "null", instead of failing. The ledger renderer reuses the
 * name, objective, number and value helpers, so a change to any of them also changes ledger rows.
 */
package com.draterel.quests.ui.qadmin.players;

import com.draterel.quests.chapter.Chapter;
import com.draterel.quests.chapter.ChapterManager;
import com.draterel.quests.config.Objective;
import com.draterel.quests.config.QuestDefinition;
import com.draterel.quests.localization.QuestLocalization;
import com.draterel.quests.service.players.PlayerOp;
import com.draterel.quests.ui.book.BookModel;
import com.draterel.quests.ui.qadmin.AdminCtx;
import com.draterel.quests.ui.qadmin.stats.StatsModel;

import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

/**
 * Read-only text for the Players tab, composed in the admin's language.
 */
final class PlayerText {

    private PlayerText() {}

    /**
     * Returns null for a null id or when no quest config is loaded; callers treat null as unknown
     * and fall back to the id.
     */
    static QuestDefinition quest(final AdminCtx c, final String questId) {
        return questId == null || c.plugin().getQuestConfig() == null
                ? null : c.plugin().getQuestConfig().getQuestById(questId);
    }

    static String questName(final AdminCtx c, final String questId) {
        final QuestDefinition d = quest(c, questId);
        // String.valueOf turns a null id into the text "null" rather than throwing.
        return d != null ? d.getLocalizedName(c.language()) : String.valueOf(questId);
    }

    static String chapterName(final AdminCtx c, final String chapterId) {
        final ChapterManager cm = c.plugin().getChapterManager();
        final Chapter ch = cm != null ? cm.getChapter(chapterId) : null;
        return ch != null ? ch.getName(c.language()) : String.valueOf(chapterId);
    }

    /** Quest type word, using the {@code stats.type.*} keys of the Stats tab. */
    static String type(final AdminCtx c, final String questType) {
        return c.t("qadmin.stats.type." + StatsModel.Type.of(questType).name().toLowerCase(Locale.ROOT));
    }

    /** Localized objective text: the authored line when present, else synthesized. */
    static String objective(final AdminCtx c, final Objective o) {
        final String lang = c.language();
        final String authored = o.getDescription(lang);
        // An empty authored line counts as absent, so the synthesized text is used.
        if (authored != null && !authored.isEmpty()) return authored;
        // the synthesized text takes the short language code only
        final String short2 = lang != null && lang.contains("-")
                ? lang.substring(0, lang.indexOf('-')) : lang;
        // For example "de-DE" becomes "de"; a language without a hyphen, or null, passes through
        // unchanged.
        return QuestLocalization.formatObjective(o.getType(), o.getTargetDisplay(), short2);
    }

    /**
     * Formats with the locale derived from the admin's language; used for amounts in ledger rows
     * and for day counts.
     */
    static String n(final AdminCtx c, final long value) {
        return BookModel.formatNumber(value, BookModel.localeOf(c.language()));
    }

    /**
     * The date pattern is itself a translated string, so each language picks its own layout; times
     * use the server's default zone.
     */
    static String date(final AdminCtx c, final long millis) {
        return PlayersModel.dateTime(millis, c.t("qadmin.settings.gen.date_pattern"),
                BookModel.localeOf(c.language()), ZoneId.systemDefault());
    }

    static String ago(final AdminCtx c, final long millis) {
        // PlayersModel.ago buckets the elapsed time against the current clock; only the day unit
        // chooses between singular and plural keys, while minutes and hours pass the amount to one
        // key.
        final PlayersModel.Ago a = PlayersModel.ago(System.currentTimeMillis(), millis);
        return switch (a.unit()) {
            case NOW -> c.t("qadmin.players.ago.now");
            case MINUTES -> c.t("qadmin.players.ago.min", a.amount());
            case HOURS -> c.t("qadmin.players.ago.h", a.amount());
            case DAYS -> c.t(a.amount() == 1 ? "qadmin.players.ago.day" : "qadmin.players.ago.days", a.amount());
        };
    }

    static String days(final AdminCtx c, final int days) {
        // The singular key is used only for exactly 1, so 0 and 2 both take the plural form; the
        // count is passed already formatted.
        return c.t(days == 1 ? "qadmin.players.day" : "qadmin.players.days", n(c, days));
    }

    /** A fact value rendered for display. Booleans get words, text gets quotes. */
    static String value(final AdminCtx c, final String raw) {
        // Numbers pass through exactly as stored, without locale formatting.
        return switch (ModalInputs.typeOf(raw)) {
            case BOOL -> c.t("true".equalsIgnoreCase(raw) ? "qadmin.players.yes" : "qadmin.players.no");
            case NUMBER -> raw;
            case TEXT -> c.t("qadmin.players.quoted", raw);
        };
    }

    /** Colour a value by its type: green for true, red for false, bone otherwise. */
    static String valueColor(final String raw) {
        // The true test is case-insensitive, as in value(), so "TRUE" reads as yes and shows
        // green.
        if (ModalInputs.typeOf(raw) != ModalInputs.FactType.BOOL) return "#e9d3a0ff";
        return "true".equalsIgnoreCase(raw) ? "#43c98bff" : "#f18da0ff";
    }

    /** One fact source in words. */
    static String source(final AdminCtx c, final FactCatalog.Source s, final boolean reads) {
        // The reads flag picks the reading wording (prerequisite, unlock) over the writing wording
        // for quests and chapters; the other kinds read the same either way.
        return switch (s.kind()) {
            case "quest" -> c.t(reads ? "qadmin.players.src.quest_prereq" : "qadmin.players.src.quest",
                    questName(c, s.id()));
            case "chapter" -> c.t(reads ? "qadmin.players.src.chapter_unlock" : "qadmin.players.src.chapter_done",
                    chapterName(c, s.id()));
            case "chapter-complete" -> c.t("qadmin.players.src.auto");
            case "trigger" -> c.t("qadmin.players.src.trigger", questName(c, s.id()));
            case "dialog" -> c.t("qadmin.players.src.dialog", s.id());
            case "npc", "profile" -> c.t("qadmin.players.src.npc", s.id());
            // Unknown kinds fall back to kind and id joined by a space, or the id alone when the
            // kind is empty.
            default -> s.kind().isEmpty() ? s.id() : s.kind() + " " + s.id();
        };
    }

    /** Writers/readers, at most two, with an honest remainder count. */
    static String sources(final AdminCtx c, final List<FactCatalog.Source> list, final boolean reads) {
        // An empty list shows an en dash placeholder.
        if (list.isEmpty()) return "–";
        final StringBuilder out = new StringBuilder();
        final int shown = Math.min(2, list.size());
        for (int i = 0; i < shown; i++) {
            if (i > 0) out.append(" · ");
            out.append(source(c, list.get(i), reads));
        }
        // Example: five sources show the first two joined by a middle dot, then " +3".
        if (list.size() > shown) out.append(" +").append(list.size() - shown);
        return out.toString();
    }

    /** One ledger row describing what an op did, in the admin's language. */
    static String op(final AdminCtx c, final PlayerOp op) {
        // A null op or kind renders as an empty row. The key comes from the enum name, so
        // FORCE_START maps to qadmin.players.op.log.force_start.
        if (op == null || op.kind() == null) return "";
        final String key = "qadmin.players.op.log." + op.kind().name().toLowerCase(Locale.ROOT);
        return switch (op.kind()) {
            case START, FORCE_START, RESET, RELEASE, RESTORE_QUEST -> c.t(key, questName(c, op.questId()));
            // The "no_rewards" marker is the value PlayersActions.ops sets when rewards are
            // switched off.
            case FORCE_COMPLETE -> c.t("no_rewards".equals(op.value()) ? key + "_no_rewards" : key,
                    questName(c, op.questId()));
            case SET_PROGRESS -> c.t(key, questName(c, op.questId()),
                    objectiveName(c, op.questId(), op.objectiveId()), n(c, op.amount()));
            case SET_STREAK -> c.t(key, n(c, op.amount()));
            case GIVE_TOKENS, TAKE_TOKENS -> c.t(key, n(c, op.amount()));
            case SET_FACT -> c.t(key, op.key(), value(c, op.value()));
            case DELETE_FACT -> c.t(key, op.key());
            case DELIVER_PENDING -> c.t(key);
            // Kinds without a dedicated key show their raw enum name.
            default -> op.kind().name();
        };
    }

    /**
     * Falls back to the objective id, or "null", when the quest or objective cannot be resolved.
     */
    private static String objectiveName(final AdminCtx c, final String questId, final String objectiveId) {
        final QuestDefinition d = quest(c, questId);
        final Objective o = d == null || objectiveId == null ? null : d.getObjective(objectiveId);
        return o != null ? objective(c, o) : String.valueOf(objectiveId);
    }
}
